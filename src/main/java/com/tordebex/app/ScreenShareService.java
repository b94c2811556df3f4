/*
 * Shares the screen with the page during a call. start hands the grant the user gave
 * (createScreenCaptureIntent's result) to this foreground service, which captures the screen
 * through the MediaProjection into an ImageReader and passes each frame to the page as a base64
 * JPEG through MainActivity.screenShareFrame, one at a time: a new frame is taken only when the
 * page is done with the previous one. State changes go to the page through screenShareEvent.
 */
package com.tordebex.app;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class ScreenShareService extends Service {
    static final String CH = "screen_share";
    static final int NOTE_ID = 6007;
    /** Longest side of a shared frame, in pixels. */
    private static final int MAX_SIDE = 960;

    static volatile boolean running = false;

    private MediaProjection projection;
    private VirtualDisplay display;
    private ImageReader reader;
    private HandlerThread thread;
    /** A frame is with the page and not yet done. */
    private volatile boolean busy = false;
    private int frames = 0;

    static void start(Activity a, int resultCode, Intent data) {
        Intent i = new Intent(a, ScreenShareService.class).putExtra("code", resultCode).putExtra("data", data);
        try { a.startForegroundService(i); } catch (Exception e) { MainActivity.screenShareEvent("error", 0, 0); }
    }

    static void stop(Context c) {
        try { c.stopService(new Intent(c, ScreenShareService.class)); } catch (Exception ignored) {}
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (running || intent == null) return START_NOT_STICKY;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel(CH, "Screen sharing", NotificationManager.IMPORTANCE_LOW));
        Notification n = new Notification.Builder(this, CH)
            .setSmallIcon(getApplicationInfo().icon)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Sharing your screen")
            .setOngoing(true).build();
        try {
            startForeground(NOTE_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            running = true;
            MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            Intent data = intent.getParcelableExtra("data");
            projection = data == null ? null : mpm.getMediaProjection(intent.getIntExtra("code", 0), data);
            if (projection == null) throw new IllegalStateException("No screen grant");
            capture();
            MainActivity.screenShareEvent("started", 0, 0);
        } catch (Exception e) {
            MainActivity.screenShareEvent("error", 0, 0);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void capture() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float scale = Math.min(1f, MAX_SIDE / (float) Math.max(dm.widthPixels, dm.heightPixels));
        int w = Math.max(1, Math.round(dm.widthPixels * scale)), h = Math.max(1, Math.round(dm.heightPixels * scale));
        thread = new HandlerThread("tordebex-screen");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        projection.registerCallback(new MediaProjection.Callback() {
            @Override public void onStop() { stopSelf(); }
        }, handler);
        reader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(r -> frame(r, w, h), handler);
        display = projection.createVirtualDisplay("tordebex-share", w, h, dm.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, handler);
    }

    private void frame(ImageReader r, int w, int h) {
        try (Image img = r.acquireLatestImage()) {
            if (img == null || busy) return;
            Image.Plane plane = img.getPlanes()[0];
            ByteBuffer px = plane.getBuffer();
            int stride = plane.getRowStride() / plane.getPixelStride();
            Bitmap padded = Bitmap.createBitmap(stride, h, Bitmap.Config.ARGB_8888);
            padded.copyPixelsFromBuffer(px);
            Bitmap bmp = Bitmap.createBitmap(padded, 0, 0, w, h);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 60, jpeg);
            busy = true;
            if (!MainActivity.screenShareFrame(Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP), () -> busy = false))
                busy = false;
            else MainActivity.screenShareEvent("frame", ++frames, 0);
        } catch (Exception ignored) {}
    }

    @Override public void onDestroy() {
        try { if (display != null) display.release(); } catch (Exception ignored) {}
        try { if (reader != null) reader.close(); } catch (Exception ignored) {}
        try { if (projection != null) projection.stop(); } catch (Exception ignored) {}
        if (thread != null) thread.quitSafely();
        if (running) MainActivity.screenShareEvent("stopped", frames, frames);
        running = false;
        super.onDestroy();
    }
}
