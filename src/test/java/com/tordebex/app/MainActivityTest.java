package com.tordebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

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

    @Before public void up() throws Exception { fx = new Fixture(); }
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
}
