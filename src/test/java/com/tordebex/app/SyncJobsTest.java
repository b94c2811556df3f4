package com.tordebex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import com.google.firebase.messaging.RemoteMessage;

/** Jobs that run through the app's services: sync, local media and store, push, calls, rider location, SIM check. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Fixture fx;
    private ServiceController<SyncService> sync;

    @Before public void up() throws Exception { fx = new Fixture(); }

    @After public void down() {
        if (sync != null) sync.destroy();
        fx.stop();
    }

    /** A session the stand-in knows, stored as the page's setSession stores it, with no page open. */
    private void session(long uid) throws Exception {
        fx.admin("session?token=t" + uid + "&uid=" + uid, "");
        SyncService.saveSession(app, fx.url, "t" + uid, "personal", uid, "Me");
    }

    /** Runs the SyncService the app asked Android to start. */
    private void runSync() {
        Intent i = Fixture.nextStarted(SyncService.class);
        assertNotNull("SyncService started", i);
        sync = Robolectric.buildService(SyncService.class, i).create().startCommand(0, 1);
    }

    @Test public void sessionSyncsChatsMessagesAndMediaThatThePageReadsAndDeletes() throws Exception {
        long uid = 21;
        fx.admin("session?token=tok21&uid=21", "");
        fx.admin("chat?uid=21", "{\"id\":3,\"name\":\"Ann\"}");
        fx.admin("message?uid=21", "{\"chatId\":3,\"text\":\"pic\",\"file\":\"/uploads/p.jpg\"}");
        byte[] pic = new byte[5000];
        for (int i = 0; i < pic.length; i++) pic[i] = (byte) i;
        fx.admin("upload?name=p.jpg", pic);
        MainActivity a = fx.open().get();
        Fixture.call(a, "setSession", fx.url, "tok21", "21", "Phone", "12");
        runSync();
        LocalStore s = LocalStore.get(app, uid);
        Fixture.await("message and media synced", () -> s.count("msgs") == 1 && s.mediaNames().contains("p.jpg"));

        WebResourceResponse whole = Fixture.fetch(a, fx.url + "/uploads/p.jpg", Collections.emptyMap());
        assertEquals(200, whole.getStatusCode());
        assertEquals("image/jpeg", whole.getMimeType());
        assertArrayEquals(pic, whole.getData().readAllBytes());
        WebResourceResponse part = Fixture.fetch(a, fx.url + "/uploads/p.jpg", Map.of("Range", "bytes=100-199"));
        assertEquals(206, part.getStatusCode());
        assertEquals("bytes 100-199/5000", part.getResponseHeaders().get("Content-Range"));
        assertArrayEquals(java.util.Arrays.copyOfRange(pic, 100, 200), part.getData().readAllBytes());

        fx.admin("message?uid=21", "{\"chatId\":3,\"text\":\"later\"}");
        Fixture.await("later message polled", () -> s.count("msgs") == 2);
        assertEquals("Ann", new JSONArray((String) Fixture.call(a, "localChats")).getJSONObject(0).getString("name"));
        JSONArray msgs = new JSONArray((String) Fixture.call(a, "localMessages", "3", "0", 50));
        assertEquals("later", msgs.getJSONObject(1).getString("text"));

        Fixture.call(a, "deleteLocalData");
        assertFalse(app.getDatabasePath("tordebex-u21.db").exists());
        assertFalse(new File(app.getFilesDir(), "u21").exists());
        assertNull(SyncService.token(app));
    }

    @Test public void mediaRangesFromTheEndOrToTheEndAreServedAndOnesPastItAreLeftToTheServer() throws Exception {
        MainActivity a = fx.open().get();
        session(26);
        LocalStore s = LocalStore.get(app, 26);
        byte[] clip = new byte[5000];
        for (int i = 0; i < clip.length; i++) clip[i] = (byte) (i * 7);
        try (java.io.FileOutputStream os = new java.io.FileOutputStream(s.mediaFile("v.mp4"))) {
            s.markMedia("v.mp4", TordebexCrypto.encryptStream(TordebexCrypto.dataKey(app), new java.io.ByteArrayInputStream(clip), os));
        }
        String[][] cases = { { "bytes=-10", "4990-4999" }, { "bytes=4000-", "4000-4999" }, { "bytes=10-99999", "10-4999" } };
        for (String[] c : cases) {
            WebResourceResponse r = Fixture.fetch(a, fx.url + "/uploads/v.mp4", Map.of("Range", c[0]));
            assertEquals(c[0], "bytes " + c[1] + "/5000", r.getResponseHeaders().get("Content-Range"));
            String[] ends = c[1].split("-");
            assertArrayEquals(c[0], java.util.Arrays.copyOfRange(clip, Integer.parseInt(ends[0]), Integer.parseInt(ends[1]) + 1),
                r.getData().readAllBytes());
        }
        assertNull(Fixture.fetch(a, fx.url + "/uploads/v.mp4", Map.of("Range", "bytes=5000-")));
        assertNull(Fixture.fetch(a, fx.url + "/uploads/none.mp4", Collections.emptyMap()));
    }

    @Test public void aSessionTheServerRefusesIsSignedOut() throws Exception {
        SyncService.saveSession(app, fx.url, "unknown", "personal", 27, "Me");
        SyncService.start(app);
        runSync();
        Fixture.await("token dropped", () -> SyncService.token(app) == null);
    }

    @Test public void pushTokenIsRegisteredAndACallPushRingsUntilItEnds() throws Exception {
        session(22);
        TordebexPushService push = Robolectric.setupService(TordebexPushService.class);
        push.onNewToken("fcm-1");
        fx.awaitLog("/api/push/fcm-token uid=22 {\"token\":\"fcm-1\"");

        push.onMessageReceived(new RemoteMessage.Builder("x").addData("type", "call").addData("callId", "p1")
            .addData("fromName", "Bo").build());
        fx.awaitLog("/api/push/received uid=22 {\"callId\":\"p1\"}");
        Fixture.await("ringing", Ringer::ringing);
        push.onMessageReceived(new RemoteMessage.Builder("x").addData("type", "call_end").addData("callId", "p1").build());
        Fixture.await("ring stopped", () -> !Ringer.ringing());
    }

    @Test public void callsRingThroughTelecomAndAreAnsweredOrDeclined() throws Exception {
        SyncService.appVisible = false;   // a fresh process: no page on screen
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        session(23);
        SyncService.start(app);
        runSync();
        fx.admin("call?uid=23&callId=k1&name=Cy&video=false", "");
        // Telecom here permits no self-managed call, so the app rings and posts its own call card.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Fixture.await("call card", () -> shadowOf(nm).getNotification(SyncService.CALL_ID) != null);
        assertTrue(Ringer.ringing());
        Notification card = shadowOf(nm).getNotification(SyncService.CALL_ID);
        assertEquals("Cy", card.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Notification.CATEGORY_CALL, card.category);
        // Telecom hands the incoming call to the app's connection service.
        TordebexConnectionService cs = Robolectric.setupService(TordebexConnectionService.class);
        android.telecom.Connection k1 = incoming(cs, "k1");
        k1.onAnswer();
        Intent answered = shadowOf(app).getNextStartedActivity();
        assertEquals("k1", answered.getStringExtra("callId"));
        assertTrue(answered.getBooleanExtra("answer", false));

        fx.admin("end-call?callId=k1", "");
        fx.admin("call?uid=23&callId=k2&name=Cy&video=true", "");
        android.telecom.Connection k2 = incoming(cs, "k2");
        k2.onReject();
        Intent decline = Fixture.nextStarted(SyncService.class);
        assertEquals("decline", decline.getAction());
        Robolectric.buildService(SyncService.class, decline).create().startCommand(0, 2);
        fx.awaitLog("/api/push/calls/k2/decline uid=23");
    }

    /** The connection Telecom gets from the app's service for an incoming call. */
    private static android.telecom.Connection request(TordebexConnectionService cs, String callId) {
        android.os.Bundle inner = new android.os.Bundle();
        inner.putString("callId", callId);
        inner.putString("name", "Cy");
        android.os.Bundle ex = new android.os.Bundle();
        ex.putBundle(android.telecom.TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, inner);
        android.telecom.PhoneAccountHandle h = TordebexConnectionService.handle(cs);
        return cs.onCreateIncomingConnection(h, new android.telecom.ConnectionRequest(h, null, ex));
    }

    private static android.telecom.Connection incoming(TordebexConnectionService cs, String callId) {
        android.telecom.Connection c = request(cs, callId);
        assertEquals(android.telecom.Connection.STATE_RINGING, c.getState());
        return c;
    }

    @Test public void aSecondCallIsRefusedWhileOneIsOnScreenAndALeftoverIsClosed() throws Exception {
        MainActivity a = fx.open().get();
        TordebexConnectionService cs = Robolectric.setupService(TordebexConnectionService.class);
        android.telecom.Connection first = incoming(cs, "b1");
        first.onAnswer();
        Fixture.call(a, "setInCall", true, false);
        android.telecom.Connection second = request(cs, "b2");
        assertEquals(android.telecom.DisconnectCause.BUSY, second.getDisconnectCause().getCode());
        assertSame(first, TordebexConnectionService.current);

        Fixture.call(a, "setInCall", false, false);
        ShadowLooper.idleMainLooper();
        assertNull(TordebexConnectionService.current);
        android.telecom.Connection third = incoming(cs, "b3");
        third.onAnswer();
        android.telecom.Connection fourth = incoming(cs, "b4");
        assertEquals(android.telecom.Connection.STATE_DISCONNECTED, third.getState());
        assertSame(fourth, TordebexConnectionService.current);
        fourth.onAbort();
    }

    @Test public void riderLocationPostsTheFixAndStops() throws Exception {
        session(24);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity a = fx.open().get();
        Fixture.call(a, "riderLocation", true, true);
        Intent i = Fixture.nextStarted(RiderLocationService.class);
        assertTrue(i.getBooleanExtra("job", false));
        ServiceController<RiderLocationService> rider = Robolectric.buildService(RiderLocationService.class, i).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(13.25);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        fx.awaitLog("/api/rider/loc uid=24 {\"lat\":52.5,\"lng\":13.25,\"bg\":true}");

        Fixture.call(a, "riderLocation", false, false);
        assertEquals(RiderLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        rider.destroy();
        assertFalse(RiderLocationService.running);

        // Started with location off, it posts once the rider turns location on.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Fixture.call(a, "riderLocation", true, true);
        rider = Robolectric.buildService(RiderLocationService.class, Fixture.nextStarted(RiderLocationService.class)).create().startCommand(0, 1);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        fix.setLatitude(48.125);
        shadowOf(lm).simulateLocation(fix);
        fx.awaitLog("/api/rider/loc uid=24 {\"lat\":48.125,");
        rider.destroy();
    }

    @Test public void openingTheAppClearsMessageNotificationsAndLeavesOtherNotices() throws Exception {
        SyncService.appVisible = false;
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        session(29);
        SyncService.start(app);
        runSync();
        Fixture.await("polling", () -> SyncService.prefs(app).contains("pollSince_u29"));
        fx.admin("message?uid=29", "{\"chatId\":4,\"text\":\"hi\"}");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Fixture.await("message notification", () -> notice(nm, "hi") != null);
        Robolectric.setupService(TordebexPushService.class).onMessageReceived(new RemoteMessage.Builder("x")
            .addData("type", "delivery").addData("title", "Order").addData("body", "ready").addData("orderId", "o1").build());
        fx.open();
        assertNull(notice(nm, "hi"));
        assertNotNull(notice(nm, "ready"));
    }

    private static Notification notice(NotificationManager nm, String text) {
        for (Notification n : shadowOf(nm).getAllNotifications())
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) return n;
        return null;
    }

    @Test public void simCheckLogsOutWhenTheServerSaysSo() throws Exception {
        MainActivity a = fx.open().get();
        session(25);
        fx.admin("sim?uid=25&answer=loggedOut", "");
        SimGuard.run(app, 0);
        fx.awaitLog("/api/sim/check uid=25");
        assertNull(SyncService.token(app));
        Fixture.await("page told", () -> Fixture.lastJs(a).contains("window.TordebexOnSimLogout(\"server\")"));
    }

    @Test public void simCheckKeepsANumberTheServerAcceptsAndLogsOutOnASimLogoutCode() throws Exception {
        MainActivity a = fx.open().get();
        session(28);
        SimGuard.run(app, 0);
        assertNotNull(SyncService.token(app));
        fx.admin("sim?uid=28&answer=sim_logout", "");
        SimGuard.run(app, 0);
        assertNull(SyncService.token(app));
        Fixture.await("page told", () -> Fixture.lastJs(a).contains("window.TordebexOnSimLogout(\"missing\")"));
    }
}
