/*
 * Runs a location-typed foreground service that posts the device position to the server. start
 * needs fine or coarse location permission. onStartCommand goes foreground, stops when no token
 * exists, and picks the interval: 10 seconds on an order, 60 seconds otherwise. listen registers
 * GPS and network updates on a dedicated HandlerThread, onLocationChanged allows at most one post
 * per interval, and each post runs on a new thread. A location-off notification appears when both
 * providers are disabled and is cleared when one returns.
 */
package com.tordebex.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class RiderLocationService extends Service implements LocationListener {

    static final String CH = "rider_location";
    static final int NOTE_ID = 6005;

    /**
     * Static and volatile so other classes see whether the service is active; onDestroy clears it.
     */
    static volatile boolean running = false;

    private LocationManager lm;
    private HandlerThread thread;
    /**
     * Minimum update gap in milliseconds, which also sets the throttle in onLocationChanged.
     */
    private long interval = 60_000;
    /**
     * Time of the last post; it is only read and written on the location thread.
     */
    private long lastSent = 0;

    static void start(Context ctx, boolean onOrder) {
        if (ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
        Intent i = new Intent(ctx, RiderLocationService.class).putExtra("job", onOrder);
        try { ctx.startForegroundService(i); } catch (Exception ignored) {}
    }

    static void stop(Context ctx) {
        try { ctx.stopService(new Intent(ctx, RiderLocationService.class)); } catch (Exception ignored) {}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean onOrder = intent != null && intent.getBooleanExtra("job", false);
        Notification n = note(onOrder);
        try {
            if (Build.VERSION.SDK_INT >= 29) startForeground(NOTE_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            else startForeground(NOTE_ID, n);
        } catch (Exception e) { stopSelf(); return START_NOT_STICKY; }

        // Without a token, posts cannot be authorised, so the service stops.
        if (SyncService.token(this) == null) { stopSelf(); return START_NOT_STICKY; }

        long want = onOrder ? 10_000 : 60_000;
        // Re-registers only on the first start or when the interval changes, for example from
        // 60,000 to 10,000 ms when an order begins. A repeated start in the same mode keeps the
        // existing listeners.
        if (!running || want != interval) { interval = want; listen(); }
        running = true;
        // Sticky, so the system restarts the service after killing it; that restart carries a null
        // intent, which means the 60-second mode.
        return START_STICKY;
    }

    private void listen() {
        try {
            if (lm == null) lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Created once and reused, so location callbacks run off the main thread.
            if (thread == null) { thread = new HandlerThread("rider-loc"); thread.start(); }
            // Clears earlier registrations so the listener is never registered twice with
            // different intervals.
            lm.removeUpdates(this);
            Looper ld = thread.getLooper();
            // Each provider the phone has is registered, switched on or not, with a 10 m minimum
            // distance, so one turned on later reports onProviderEnabled; updates from both feed
            // the same throttle.
            if (lm.getAllProviders().contains(LocationManager.GPS_PROVIDER))
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 10f, this, ld);
            if (lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, interval, 10f, this, ld);
        } catch (SecurityException e) { stopSelf(); }
        catch (Exception ignored) {}
    }

    @Override
    public void onLocationChanged(Location loc) {
        long now = System.currentTimeMillis();
        // 2000 ms of slack lets a slightly early fix count. With a 10,000 ms interval, a fix 8,500
        // ms after the last post is sent, and one at 7,000 ms is dropped.
        if (now - lastSent < interval - 2000) return;
        lastSent = now;
        double lat = loc.getLatitude(), lng = loc.getLongitude();
        // Each post gets its own thread so network delays never hold up location callbacks.
        new Thread(() -> post(lat, lng)).start();
    }

    @Override public void onProviderEnabled(String p) {
        // Re-registers so the newly enabled provider is used, then removes the location-off
        // warning.
        listen();
        try { ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(6006); } catch (Exception ignored) {}
    }

    @Override public void onProviderDisabled(String p) {
        try {
            // Warns only when both providers are off; if either still works, nothing is shown.
            if (lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) return;
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm.getNotificationChannel("rider_location_off") == null)
                nm.createNotificationChannel(new NotificationChannel("rider_location_off",
                    "Location turned off", NotificationManager.IMPORTANCE_HIGH));
            // Tapping opens the system location settings.
            PendingIntent open = PendingIntent.getActivity(this, 1,
                new Intent("android.settings.LOCATION_SOURCE_SETTINGS"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder b = new Notification.Builder(this, "rider_location_off");
            nm.notify(6006, b.setSmallIcon(getApplicationInfo().icon)
                .setContentTitle("Location is off")
                .setContentText("You won't get delivery orders. Tap to turn location on.")
                .setAutoCancel(true).setContentIntent(open).build());
        } catch (Exception ignored) {}
    }
    @Override public void onStatusChanged(String p, int s, Bundle b) {}

    private void post(double lat, double lng) {
        SharedPreferences p = SyncService.prefs(this);
        String server = p.getString("server", null);
        String tok = SyncService.token(this);
        // With the server address or token missing, nothing can be posted, so the service stops.
        if (server == null || tok == null) { stopSelf(); return; }
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server + "/api/rider/loc").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(10_000);
            c.setReadTimeout(10_000);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("Authorization", "Bearer " + tok);
            c.setRequestProperty("x-tordebex-edition", "rider");
            try (OutputStream os = c.getOutputStream()) {
                // Body is a JSON object with lat, lng and bg set to true.
                os.write(new JSONObject().put("lat", lat).put("lng", lng).put("bg", true)
                    .toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            c.disconnect();
            // 401 means the token was refused, so reporting stops. Other status codes and
            // exceptions are ignored, and the next fix tries again.
            if (code == 401) stopSelf();
        } catch (Exception ignored) {}
    }

    private Notification note(boolean onOrder) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm.getNotificationChannel(CH) == null) {
            NotificationChannel ch = new NotificationChannel(CH, "Location while delivering",
                NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        PendingIntent tap = PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(this, CH);
        return b.setSmallIcon(getApplicationInfo().icon)
            .setContentTitle(onOrder ? "On a delivery" : "Tordebex Rider")
            .setContentText(onOrder ? "Sharing your location with the shop and the customer"
                                    : "Sharing your location so nearby orders reach you")
            .setOngoing(true).setContentIntent(tap).build();
    }

    @Override
    public void onDestroy() {
        // Cleared so that the next start registers listeners afresh.
        running = false;
        try { if (lm != null) lm.removeUpdates(this); } catch (Exception ignored) {}
        // quitSafely lets already queued callbacks finish before the thread ends.
        try { if (thread != null) thread.quitSafely(); } catch (Exception ignored) {}
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
