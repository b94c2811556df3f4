package com.tordebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;

import java.security.cert.X509Certificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Fixture fx;

    @Before public void up() throws Exception { fx = new Fixture(true); }
    @After public void down() { fx.stop(); }

    @Test public void firstRunAsksForTheServerAndAConnectLinkSwitchesIt() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf(Fixture.web(c.get())).getLastLoadedUrl());
        Fixture.answer(fx.url + "/");
        assertEquals(fx.url, shadowOf(Fixture.web(c.get())).getLastLoadedUrl());

        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tordebex://connect?server=https%3A%2F%2Fother.example%2Fx")));
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("https://other.example", shadowOf(Fixture.web(c.get())).getLastLoadedUrl());
    }

    /** What the app's WebView client did with a certificate error, once it answered. */
    private static final class Answer extends SslErrorHandler {
        String did = "asked";
        @Override public void proceed() { did = "proceed"; }
        @Override public void cancel() { did = "cancel"; }
    }

    private static Answer sslError(MainActivity a, String url, X509Certificate cert) {
        Answer h = new Answer();
        shadowOf(Fixture.web(a)).getWebViewClient().onReceivedSslError(Fixture.web(a), h, new SslError(SslError.SSL_UNTRUSTED, cert, url));
        return h;
    }

    @Test public void aCertificateErrorIsRefusedOnTordebexsOwnServerAndPinnedOnceTrustedOnASelfHostedOne() throws Exception {
        X509Certificate cert = fx.cert();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("cancel", sslError(a, "https://app-server.example/", cert).did);

        String own = "https://127.0.0.1:" + fx.server.port(1);
        Fixture.answer(own);
        Answer first = sslError(a, own + "/", cert);
        assertEquals("asked", first.did);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("proceed", first.did);
        assertEquals("proceed", sslError(a, own + "/", cert).did);
    }
}
