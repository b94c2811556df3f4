/*
 * Keeps a microphone-typed foreground service running for the length of a call, with an ongoing
 * low-importance notification and a partial wake lock. Callers use the static start and stop
 * helpers. onStartCommand must promote the service to the foreground before doing anything else,
 * or the service stops itself. The wake lock is created once, reacquired on every start and
 * released in onDestroy.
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
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

public class CallService extends Service {

    static final String CH = "tordebex_call";
    static final int NOTE_ID = 6007;
    private PowerManager.WakeLock wake;
    static void start(Context ctx, boolean video) {
        // Returns silently without record-audio permission, so that call gets no service and no
        // notification.
        if (ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return;
        Intent i = new Intent(ctx, CallService.class).putExtra("video", video);
        // Any exception from starting the service is swallowed, so the caller is never told that
        // it did not run.
        try { ctx.startForegroundService(i); } catch (Exception ignored) {}
    }

    static void stop(Context ctx) {
        try { ctx.stopService(new Intent(ctx, CallService.class)); } catch (Exception ignored) {}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as a voice call.
        boolean video = intent != null && intent.getBooleanExtra("video", false);
        Notification n = note(video);
        try {
            // API 30 and up passes the microphone type explicitly, API 29 uses the types declared
            // in the manifest, and older versions have no type argument.
            if (Build.VERSION.SDK_INT >= 30) {

                startForeground(NOTE_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else if (Build.VERSION.SDK_INT >= 29) {

                startForeground(NOTE_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
            } else {
                startForeground(NOTE_ID, n);
            }
        } catch (Exception e) {
            // If promotion fails, the service stops instead of running in the background, and
            // not-sticky keeps the system from recreating it.
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            if (wake == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tordebex:call");
                // Without reference counting, repeated starts never stack acquisitions, and one
                // release frees the lock.
                wake.setReferenceCounted(false);
            }
            // 4 × 60 × 60 × 1000 = 14,400,000 ms, which is four hours. This bounds the lock if
            // onDestroy never runs, and each start restarts the timer.
            wake.acquire(4 * 60 * 60 * 1000L);
        } catch (Exception ignored) {}
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        try { if (wake != null && wake.isHeld()) wake.release(); } catch (Exception ignored) {}
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    private Notification note(boolean video) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created only on first use; later calls find it and leave it unchanged.
        if (nm.getNotificationChannel(CH) == null) {
            NotificationChannel ch = new NotificationChannel(CH, "Ongoing call", NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        // Tapping brings the existing MainActivity forward instead of stacking a new copy.
        PendingIntent tap = PendingIntent.getActivity(this, 7,
            new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = new Notification.Builder(this, CH);
        b.setSmallIcon(getApplicationInfo().icon)
         .setContentTitle(video ? "Tordebex video call" : "Tordebex voice call")
         .setContentText("Call in progress · tap to return")
         .setOngoing(true).setOnlyAlertOnce(true)
         .setUsesChronometer(true).setWhen(System.currentTimeMillis())
         .setContentIntent(tap);
        b.setCategory(Notification.CATEGORY_CALL);
        return b.build();
    }
}
