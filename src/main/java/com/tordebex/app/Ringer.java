/*
 * Plays the app's own ringing for one call at a time and records how it went. The public methods
 * post their work to the main looper, and player, tone, vib, timeout, ringingId and rec are only
 * changed inside those posted tasks. start builds a fresh JSON record of ringer mode, ring volume
 * and interruption filter, starts tone and vibration, and schedules a 50 s timeout and a 3 s
 * check. stopNow releases everything, and send reports the record through SyncService.reportRing.
 * log appends timestamped events, each tagged with whether sound is playing.
 */
package com.tordebex.app;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;

/* The app's own ring: tone and vibration, plus a record of what happened (ringer mode, volume,
 * player used, events) that is reported to the server. */
final class Ringer {
    private Ringer() {}

    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Ringtone usage, so both the sound and the vibration follow the ring settings and not the
     * media volume.
     */
    private static final AudioAttributes RING = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();

    private static MediaPlayer player;
    private static Ringtone tone;
    private static Vibrator vib;
    private static Runnable timeout;
    private static String ringingId;          // id of the ringing call, null = not ringing
    /**
     * The elapsedRealtime when the ring started. Event times in log are offsets from it.
     */
    private static long startedAt;
    /**
     * Kept after stopping, so a later send can still report.
     */
    private static Context appCtx;
    private static JSONObject rec;            // ring record → sent to the server

    /** Start the ring. If the same id is already ringing, it doesn't restart. */
    static void start(Context ctx, String callId, String source) {
        final Context app = appCtx = ctx.getApplicationContext();
        // A null or empty id becomes "?", which stop treats as matching any id.
        final String id = (callId == null || callId.isEmpty()) ? "?" : callId;
        main.post(() -> {
            // A repeated start for the same id only logs. The sound is not restarted, and the
            // timeout keeps its first deadline.
            if (id.equals(ringingId)) { log("start-again", source); return; } // already ringing this one
            // Any other ring is stopped first. stopNow does not call send, and rec is replaced
            // just below.
            stopNow("new-call");
            ringingId = id; startedAt = SystemClock.elapsedRealtime();
            rec = new JSONObject();
            try { rec.put("call", id).put("src", source).put("sdk", Build.VERSION.SDK_INT)
                    .put("brand", Build.BRAND + " " + Build.MODEL)
                    .put("events", new JSONArray()); } catch (Exception ignore) {}

            AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
            // Without an AudioManager the mode counts as normal, so both tone and vibration are
            // tried.
            int mode = am == null ? AudioManager.RINGER_MODE_NORMAL : am.getRingerMode();
            try {
                rec.put("mode", mode == AudioManager.RINGER_MODE_NORMAL ? "ring" : mode == AudioManager.RINGER_MODE_VIBRATE ? "vibrate" : "silent");
                // Stored as "current/max", for example "5/7".
                if (am != null) rec.put("ringVol", am.getStreamVolume(AudioManager.STREAM_RING) + "/" + am.getStreamMaxVolume(AudioManager.STREAM_RING));
                NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                // -1 marks a missing NotificationManager.
                rec.put("dnd", nm == null ? -1 : nm.getCurrentInterruptionFilter());
            } catch (Exception ignore) {}

            // Tone only in normal mode; vibration unless silent.
            if (mode == AudioManager.RINGER_MODE_NORMAL) playTone(app);
            // Example: RINGER_MODE_VIBRATE skips playTone and only vibrates. RINGER_MODE_SILENT
            // skips both, so the record gets no "player" entry.
            if (mode != AudioManager.RINGER_MODE_SILENT) vibrate(app);

            log("started", source);
            // Kept in a field so stopNow can remove it. When it fires, it stops the ring but does
            // not send the record.
            timeout = () -> stopNow("timeout-50s");
            main.postDelayed(timeout, 50_000);
            // After 3 s, log whether it is sounding and report the record.
            main.postDelayed(() -> { if (id.equals(ringingId)) { log("check-3s", null); send(); } }, 3000);
        });
    }

    static void start(Context ctx, String callId) { start(ctx, callId, "app"); }

    /** Stop the ring. An id other than the ringing one is ignored (unless the ringing id is unknown). */
    static void stop(String callId, String by) {
        main.post(() -> {
            // With nothing ringing this returns without sending, so a late stop does not report
            // the last record again.
            if (ringingId == null) return;
            // Example: while "a" rings, stop("b") is only logged as ignored. While "?" rings,
            // stop("b") stops it. stop(null) stops any ring.
            if (callId != null && !callId.equals(ringingId) && !"?".equals(ringingId)) { log("stop-ignored:" + by, null); return; }
            stopNow(by);
            // The record is sent after stopNow, so it ends with the stopped event.
            send();
        });
    }
    static void stop(String callId) { stop(callId, "app"); }

    static boolean ringing() { return ringingId != null; }

    /** Adds an event to the ring record, if that call (or any, for a null id) is ringing. */
    static void note(String callId, String ev) {
        main.post(() -> {
            if (ringingId != null && (callId == null || callId.equals(ringingId))) log(ev, null);
        });
    }

    private static void playTone(Context ctx) {
        Uri def = null;
        try { def = RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE); } catch (Exception ignore) {}
        // Candidates are tried in this order, and nulls are skipped. firstBuiltIn is queried even
        // when an earlier candidate works.
        Uri[] cand = { Settings.System.DEFAULT_RINGTONE_URI, def, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), firstBuiltIn(ctx) };
        // First try MediaPlayer with each candidate, then Ringtone.
        for (Uri u : cand) {
            if (u == null) continue;
            // Each candidate gets a new player, and a failed one is released before the next is
            // tried.
            MediaPlayer mp = new MediaPlayer();
            try {
                mp.setAudioAttributes(RING);
                mp.setDataSource(ctx, u);
                mp.setLooping(true);
                // prepare is synchronous, so a bad source fails here and the loop moves on to the
                // next candidate.
                mp.prepare();
                mp.start();
                // player is set only after start succeeds, so stopNow only sees a started player.
                player = mp;
                put("player", "media:" + shortUri(u));
                return;
            } catch (Exception e) {
                try { mp.release(); } catch (Exception ignore) {}
                put("err:" + shortUri(u), e.getClass().getSimpleName());
            }
        }
        for (Uri u : cand) {
            if (u == null) continue;
            try {
                Ringtone r = RingtoneManager.getRingtone(ctx, u);
                if (r != null) {
                    r.setAudioAttributes(RING);
                    // Ringtone.setLooping exists from API 28. Below that, the fallback tone plays
                    // once.
                    if (Build.VERSION.SDK_INT >= 28) r.setLooping(true);
                    r.play();
                    tone = r;
                    put("player", "ringtone:" + shortUri(u));
                    return;
                }
            } catch (Exception e) { put("err2:" + shortUri(u), e.getClass().getSimpleName()); }
        }
        // This entry is recorded when neither path could play a sound.
        put("player", "none");
    }

    private static Uri firstBuiltIn(Context ctx) {
        try {
            RingtoneManager rm = new RingtoneManager(ctx);
            rm.setType(RingtoneManager.TYPE_RINGTONE);
            // Position 0 is the first entry of the ringtone list. An empty list or any exception
            // gives null; the cursor is closed either way.
            try (Cursor cur = rm.getCursor()) {
                if (cur != null && cur.moveToFirst()) return rm.getRingtoneUri(0);
            }
        } catch (Exception ignore) {}
        return null;
    }

    /* One-second vibration, one-second pause, repeated. */
    private static void vibrate(Context ctx) {
        try {
            vib = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            if (vib == null || !vib.hasVibrator()) { vib = null; put("vibrate", "no-vibrator"); return; }
            // The pattern is delay, on and off in milliseconds, and repeat index 0 loops the whole
            // pattern until cancel.
            long[] pat = { 0, 1000, 1000 };
            vib.vibrate(VibrationEffect.createWaveform(pat, 0), RING);
            put("vibrate", "on");
        } catch (Exception e) { vib = null; put("vibrate", "err:" + e.getClass().getSimpleName()); }
    }

    private static void stopNow(String by) {
        if (ringingId != null) log("stopped:" + by, null);
        // Removing the pending timeout keeps an old timeout from stopping a later ring.
        if (timeout != null) { main.removeCallbacks(timeout); timeout = null; }
        // player is cleared even when stop or release throws, so the next start begins without it.
        try { if (player != null) { player.stop(); player.release(); } } catch (Exception ignore) {}
        player = null;
        try { if (tone != null) tone.stop(); } catch (Exception ignore) {}
        tone = null;
        try { if (vib != null) vib.cancel(); } catch (Exception ignore) {}
        vib = null;
        // ringingId is cleared last, so the stop event above is still logged while it is set.
        ringingId = null;
        // rec is kept so that send() after stopping still has the record.
    }

    private static void put(String k, Object v) { try { if (rec != null) rec.put(k, v); } catch (Exception ignore) {} }
    private static void log(String ev, String by) {
        try {
            if (rec == null) return;
            // Example: a ring started at 10000 ms elapsed and logged at 13000 ms gives "3000ms
            // check-3s [sound on]" while a player is playing.
            long ms = SystemClock.elapsedRealtime() - startedAt;
            boolean sound = false;
            try { if (player != null && player.isPlaying()) sound = true;
                  else if (tone != null && tone.isPlaying()) sound = true; } catch (Exception ignore) {}
            // Events logged after ringingId is cleared carry no sound tag.
            rec.getJSONArray("events").put(ms + "ms " + ev + (by != null ? " by " + by : "") + (ringingId == null ? "" : (sound ? " [sound on]" : " [no sound]")));
        } catch (Exception ignore) {}
    }
    private static void send() {
        // Nothing is sent before the first start.
        if (appCtx == null || rec == null) return;
        SyncService.reportRing(appCtx, rec.toString());
    }
    /**
     * Caps the URI text used in record keys and values at 60 characters.
     */
    private static String shortUri(Uri u) { String s = String.valueOf(u); return s.length() > 60 ? s.substring(0, 60) : s; }
}
