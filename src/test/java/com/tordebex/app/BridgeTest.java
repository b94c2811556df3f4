package com.tordebex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowLooper;

/** Jobs of MainActivity and its bridge: sharing in and out, notification taps, the web store, self-update, trim. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private Fixture fx;

    @After public void down() { if (fx != null) fx.stop(); }

    private static Uri shared(MainActivity a, String name, byte[] data) throws Exception {
        File dir = new File(a.getCacheDir(), "share");
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), data);
        return Uri.parse("content://com.tordebex.app.share/" + name);
    }

    private static String takeShared(MainActivity a) throws Exception {
        Fixture.await("share staged and the page told", () -> { try {
            return (Boolean) Fixture.call(a, "sharePending") && Fixture.lastJs(a).contains("event(\"share\"");
        } catch (Exception e) { return false; } });
        return (String) Fixture.call(a, "takeShared");
    }

    @Test public void sharedTextAndFilesReachThePageAndAreServedBack() throws Exception {
        fx = new Fixture();
        ActivityController<MainActivity> c = fx.open();
        MainActivity a = c.get();
        Uri one = shared(a, "one.txt", "first file".getBytes()), two = shared(a, "two.png", new byte[]{ 1, 2, 3 });

        c.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look")
            .putExtra(Intent.EXTRA_STREAM, one));
        JSONObject got = new JSONObject(takeShared(a));
        assertEquals("look", got.getString("text"));
        assertEquals("one.txt", got.getJSONArray("files").getJSONObject(0).getString("name"));

        ArrayList<Uri> many = new ArrayList<>(java.util.List.of(one, two, Uri.parse("file:///sdcard/x.txt")));
        c.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, many));
        got = new JSONObject(takeShared(a));
        JSONArray files = got.getJSONArray("files");
        assertEquals(2, files.length());
        assertEquals(1, got.getInt("skipped"));
        assertEquals("image/png", files.getJSONObject(1).getString("mime"));
        assertEquals(3, files.getJSONObject(1).getLong("size"));
        byte[][] want = { "first file".getBytes(), { 1, 2, 3 } };
        for (int i = 0; i < 2; i++) {
            String u = files.getJSONObject(i).getString("url");
            assertTrue(u, u.startsWith(fx.url + "/__shared/"));
            WebResourceResponse r = Fixture.fetch(a, u, Collections.emptyMap());
            assertEquals(200, r.getStatusCode());
            assertArrayEquals(want[i], r.getData().readAllBytes());
        }
    }

    @Test public void notificationTapsAreHandedToThePage() throws Exception {
        fx = new Fixture();
        ActivityController<MainActivity> c = fx.open();
        MainActivity a = c.get();
        c.newIntent(new Intent().putExtra("openChat", 7L));
        assertEquals("window.TordebexIntent && window.TordebexIntent()", Fixture.lastJs(a));
        assertEquals(7, new JSONObject((String) Fixture.call(a, "takeIntent")).getLong("openChat"));
        assertNull(Fixture.call(a, "takeIntent"));

        c.newIntent(new Intent().putExtra("callId", "c1").putExtra("answer", true));
        JSONObject call = new JSONObject((String) Fixture.call(a, "takeIntent"));
        assertEquals("c1", call.getString("callId"));
        assertTrue(call.getBoolean("answer"));
    }

    @Test public void webStoreKeepsValuesAndSharedFilesReadBackThroughTheProvider() throws Exception {
        fx = new Fixture();
        MainActivity a = fx.open().get();
        Fixture.call(a, "storeSet", "theme", "dark");
        assertEquals("dark", Fixture.call(a, "storeGet", "theme"));
        assertEquals("[\"theme\"]", Fixture.call(a, "storeKeys"));
        Fixture.call(a, "storeRemove", "theme");
        assertNull(Fixture.call(a, "storeGet", "theme"));

        Fixture.call(a, "shareFile", Base64.encodeToString("report".getBytes(), Base64.NO_WRAP), "r.txt", "text/plain");
        Fixture.await("chooser", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri u = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.tordebex.app.share/r.txt", u.toString());
        try (InputStream in = a.getContentResolver().openInputStream(u)) { assertEquals("report", new String(in.readAllBytes())); }
        try {
            a.getContentResolver().openInputStream(Uri.parse("content://com.tordebex.app.share/..%2Fshared_prefs%2Ftordebex.xml"));
            fail();
        } catch (FileNotFoundException expected) {}
    }

    @Test public void selfUpdateRefusesAWrongChecksumAndPlainHttp() throws Exception {
        fx = new Fixture(true);
        MainActivity a = fx.open().get();
        fx.admin("upload?name=app.apk", new byte[]{ 9, 9, 9 });
        SSLSocketFactory was = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(trusting(fx.cert()));
        try {
            Fixture.call(a, "selfUpdate", "https://127.0.0.1:" + fx.server.port(1) + "/files/app.apk", "00".repeat(32), 5);
            Fixture.await("update error", () -> Fixture.lastJs(a).contains("TordebexOnUpdate(\"error\""));
            assertTrue(Fixture.lastJs(a), Fixture.lastJs(a).contains("checksum does not match"));
            assertEquals(0, Fixture.call(a, "updateReady"));
        } finally { HttpsURLConnection.setDefaultSSLSocketFactory(was); }
        Fixture.call(a, "selfUpdate", fx.url + "/files/app.apk", "00", 5);
        Fixture.await("http refused", () -> Fixture.lastJs(a).contains("TordebexOnUpdate(\"error\",\"not https\")"));
    }

    /** A socket factory that trusts the stand-in's self-signed key alone, as a phone's trust store would once it is added. */
    private static SSLSocketFactory trusting(X509Certificate cert) throws Exception {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        ks.setCertificateEntry("standin", (Certificate) cert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx.getSocketFactory();
    }

    @Test public void callControlsKeepTheCallServiceAndRouteTheAudio() throws Exception {
        fx = new Fixture();
        MainActivity a = fx.open().get();
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        for (int type : new int[]{ AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER })
            shadowOf(am).addAvailableCommunicationDevice(AudioDeviceInfoBuilder.newBuilder().setType(type).build(), false);

        Fixture.call(a, "setInCall", true, false);
        ShadowLooper.idleMainLooper();
        Intent call = Fixture.nextStarted(CallService.class);
        assertFalse(call.getBooleanExtra("video", true));
        JSONObject routes = new JSONObject((String) Fixture.call(a, "audioRoutes"));
        assertEquals("earpiece", routes.getString("current"));
        assertEquals(2, routes.getJSONArray("routes").length());
        assertEquals(true, Fixture.call(a, "setAudioRoute", "speaker"));
        ShadowLooper.idleMainLooper();
        assertEquals("speaker", new JSONObject((String) Fixture.call(a, "audioRoutes")).getString("current"));

        Fixture.call(a, "setInCall", false, false);
        ShadowLooper.idleMainLooper();
        assertEquals(CallService.class.getName(), shadowOf(a.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test public void trimWithNothingPickedTellsThePageToPick() throws Exception {
        fx = new Fixture();
        MainActivity a = fx.open().get();
        Fixture.call(a, "trimVideo", "v.mp4", 1000L, 0L, 2000L);
        Fixture.await("trim event", () -> Fixture.lastJs(a).contains("event(\"trim\",{\"error\":\"pick\"})"));
        assertFalse(new File(a.getCacheDir(), "trim").exists());
    }
}
