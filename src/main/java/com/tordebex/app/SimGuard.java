/*
 * Keeps every signed-in account tied to a SIM that is in the phone, by running a background check
 * about once an hour. An alarm or a subscription-change callback leads to onReceive, which hands
 * the work to run on its own thread. run reads the active subscriptions through simJson and
 * compares each account's stored fingerprint (written by bound). It then asks the server through
 * ask and calls logOut for any account that still has a reason. schedule records the next due time
 * in preferences so ensure can repair a lost or stale alarm, and listener and lastRun are shared
 * between the main-thread callback and the worker.
 */
package com.tordebex.app;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks in the background that every signed-in number still has its SIM in
 * this phone.
 *
 * An alarm fires roughly hourly; the worker reads the SIM set and asks the
 * server ({@code POST /api/sim/check}). A number is logged out when the SIM
 * permission is missing, when its bound SIM is not present, or when the server
 * says so.
 */
public class SimGuard extends BroadcastReceiver {
    static final String ACTION = "com.tordebex.app.SIM_CHECK";
    private static final int NOTE_ID = 7342;
    /**
     * HOUR is the normal interval. RETRY and MAX_TRIES limit rechecks when the SIM list comes back
     * empty: up to six extra runs 20 seconds apart, about two minutes in all.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    private static final long RETRY = 20 * 1000L;
    private static final int MAX_TRIES = 6;

    /**
     * Every SIM read below depends on this grant, and without it run gives each account the reason
     * "permission".
     */
    static boolean permitted(Context c) {
        return c.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /** {permission, sims:[...]}. Nothing read (sims empty) without the grant. */
    static JSONObject simJson(Context c) {
        JSONObject out = new JSONObject();
        JSONArray arr = new JSONArray();
        boolean perm = permitted(c);
        // Any JSON or telephony failure drops to the outer catch, which still stores the entries
        // collected so far, so callers always find a "sims" array.
        try {
            out.put("permission", perm);
            if (perm) {
                SubscriptionManager sm = (SubscriptionManager) c.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                List<SubscriptionInfo> subs = null;
                try {
                    // A null list or a SecurityException both leave subs null, which produces an
                    // empty "sims" array.
                    subs = sm != null ? sm.getActiveSubscriptionInfoList() : null;
                } catch (SecurityException e) { subs = null; }
                if (subs != null) {
                    for (SubscriptionInfo s : subs) {
                        JSONObject o = new JSONObject();
                        // Each value goes through String.valueOf, so a null carrier name or MCC
                        // becomes the text "null". fp compares these strings as they are.
                        o.put("subId", String.valueOf(s.getSubscriptionId()));
                        o.put("slot", s.getSimSlotIndex());
                        o.put("carrier", String.valueOf(s.getCarrierName()));
                        // From API 29 the string MCC/MNC getters and the card and carrier IDs are
                        // used. Older releases use the integer MCC/MNC and store no cardId, so fp
                        // sees an empty field there.
                        if (Build.VERSION.SDK_INT >= 29) {
                            o.put("mcc", String.valueOf(s.getMccString()));
                            o.put("mnc", String.valueOf(s.getMncString()));
                            o.put("carrierId", String.valueOf(s.getCarrierId()));
                            o.put("cardId", String.valueOf(s.getCardId()));
                        } else {
                            o.put("mcc", String.valueOf(s.getMcc()));
                            o.put("mnc", String.valueOf(s.getMnc()));
                        }
                        o.put("country", String.valueOf(s.getCountryIso()));
                        String num = null;
                        try {
                            // A refused number read leaves num null, and the "number" key is left
                            // out instead of failing the whole entry.
                            num = Build.VERSION.SDK_INT >= 33 ? sm.getPhoneNumber(s.getSubscriptionId()) : s.getNumber();
                        } catch (SecurityException ignored) { }
                        if (num != null && !num.isEmpty()) o.put("number", num);
                        arr.put(o);
                    }
                }
            }
            out.put("sims", arr);
        } catch (Exception e) {
            try { out.put("sims", arr); } catch (Exception ig) { }
        }
        return out;
    }

    /**
     * Fingerprint of one SIM. For example, subId "3", cardId "1", mcc "310" and mnc "260" give
     * "3|1|310|260". A missing key gives an empty field, as in "3||310|260".
     */
    private static String fp(JSONObject s) {
        return s.optString("subId") + "|" + s.optString("cardId") + "|" + s.optString("mcc") + "|" + s.optString("mnc");
    }

    /** The account's number was entered while this SIM was in: remember it. */
    static void bound(Context c, long uid, String simJsonStr) {
        // uid 0 stores nothing. Unparseable JSON is swallowed, which keeps any earlier binding
        // stored under simBound_u<uid>.
        if (uid == 0) return;
        try { SyncService.prefs(c).edit().putString("simBound_u" + uid, fp(new JSONObject(simJsonStr))).apply(); } catch (Exception ignored) { }
    }

    /**
     * The request code is fixed and FLAG_UPDATE_CURRENT is set, so only one check alarm exists:
     * each schedule replaces the last one and its attempt extra.
     */
    private static PendingIntent pi(Context c, int attempt) {
        return PendingIntent.getBroadcast(c, 7340,
                new Intent(c, SimGuard.class).setAction(ACTION).putExtra("attempt", attempt),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Sets the next check alarm and remembers when it is due. */
    static void schedule(Context c, long delayMs, int attempt) {
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            // The alarm runs on the elapsed-realtime clock and may fire while idle. simNextAt is
            // stored in wall-clock time so that ensure can compare it with currentTimeMillis.
            am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + delayMs, pi(c, attempt));
            SyncService.prefs(c).edit().putLong("simNextAt", System.currentTimeMillis() + delayMs).apply();
        } catch (Exception ignored) { }
    }

    static void ensure(Context c) {
        JSONObject accounts = SyncService.accounts(c);
        // The single-session token is consulted only when the accounts map is empty. With neither
        // there is nothing to guard, so no alarm is set.
        String tok = accounts.length() > 0 ? null : SyncService.token(c);
        if (accounts.length() == 0 && tok == null) return;
        // Reschedule when the stored next check is missing, stale or too far ahead.
        long next = SyncService.prefs(c).getLong("simNextAt", 0);
        long now = System.currentTimeMillis();
        // With now = T, a stored time before T−5 min (missed) or after T+61 min (clock jump)
        // triggers a reschedule. An existing but bad time gets a check in 5 s, while no stored
        // time waits a full hour.
        if (next == 0 || next < now - 5 * 60 * 1000L || next > now + HOUR + 60 * 1000L) {
            schedule(c, next != 0 ? 5000L : HOUR, 0);
        }
        listen(c.getApplicationContext());
    }

    /**
     * Non-null only after registration has succeeded, so at most one callback is registered per
     * process.
     */
    private static Object listener;
    /** Re-check whenever the SIM set changes. */
    static void listen(Context app) {
        // The field is checked twice: here to avoid needless posts, and again on the main thread
        // where it is written, because two posts can be queued before either one runs.
        if (listener != null) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) return;
            try {
                SubscriptionManager sm = (SubscriptionManager) app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                SubscriptionManager.OnSubscriptionsChangedListener l = new SubscriptionManager.OnSubscriptionsChangedListener() {
                    @Override
                    public void onSubscriptionsChanged() {
                        // Ignore changes right after a run of our own.
                        if (SystemClock.elapsedRealtime() - lastRun > 30000) schedule(app, 10000, 0);
                    }
                };
                sm.addOnSubscriptionsChangedListener(l);
                // Set only after registration succeeds, so after a failure a later listen call
                // tries again.
                listener = l;
            } catch (Exception ignored) { }
        });
    }

    /**
     * elapsedRealtime at the start of the latest run. It is written on the worker thread and read
     * by the main-thread callback.
     */
    private static volatile long lastRun;

    @Override
    public void onReceive(Context c, Intent intent) {
        final Context app = c.getApplicationContext();
        final int attemptIn = intent != null ? intent.getIntExtra("attempt", 0) : 0;
        // goAsync keeps the broadcast alive past onReceive while the network call runs on another
        // thread. The finally makes sure finish is called once, even if run throws.
        final PendingResult pr = goAsync();
        new Thread(() -> {
            try { run(app, attemptIn); }
            catch (Exception ignored) { }
            finally { pr.finish(); }
        }, "tordebex-sim").start();
    }

    static void run(Context c, int attemptIn) {
        // Stamped first, so subscription changes caused by this run's own reads are ignored.
        lastRun = SystemClock.elapsedRealtime();
        JSONObject accounts = SyncService.accounts(c);
        String singleTok = accounts.length() > 0 ? null : SyncService.token(c);
        if (accounts.length() == 0 && singleTok == null) return;

        JSONObject si = simJson(c);
        boolean perm = si.optBoolean("permission", false);
        JSONArray sims = si.optJSONArray("sims");
        if (sims == null) sims = new JSONArray();

        // Airplane mode makes an empty list normal, not a removed SIM.
        if (perm && sims.length() == 0) {
            boolean airplane = Settings.Global.getInt(c.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
            if (airplane) { schedule(c, HOUR, 0); return; }
            if (attemptIn < MAX_TRIES) { schedule(c, RETRY, attemptIn + 1); return; }
        }

        // Account keys are parsed as decimal uids, and keys that do not parse are skipped. If no
        // key parses, the single-session uid is used when it is nonzero.
        List<Long> uids = new ArrayList<>();
        for (Iterator<String> it = accounts.keys(); it.hasNext(); ) {
            try { uids.add(Long.parseLong(it.next())); } catch (Exception ignored) { }
        }
        if (uids.isEmpty() && SyncService.uid(c) != 0) uids.add(SyncService.uid(c));

        int checked = 0;
        for (long uid : uids) {
            String tok = SyncService.tokenOf(c, uid);
            // Accounts without a token are neither counted as checked nor logged out.
            if (tok == null) continue;
            String sig = SyncService.prefs(c).getString("simBound_u" + uid, null);
            String reason = null;
            // Local verdict: no permission gives "permission", and a bound fingerprint absent from
            // the list gives "missing". An account with no binding yet gets no local reason.
            if (!perm) reason = "permission";
            else if (sig != null) {
                boolean present = false;
                for (int i = 0; i < sims.length(); i++) if (sig.equals(fp(sims.optJSONObject(i)))) present = true;
                if (!present) reason = "missing";
            }
            // The server is asked even when a local reason exists. "loggedOut" forces a reason,
            // and "ok" clears it and, when "match" is present, rebinds to that SIM. A null reply
            // keeps the local verdict.
            String reply = ask(c, uid, tok, si);
            if (reply != null) {
                try {
                    JSONObject r = new JSONObject(reply);
                    if (r.optBoolean("loggedOut")) reason = r.optString("reason", "missing");
                    else if (r.optBoolean("ok")) {
                        reason = null;
                        JSONObject m = r.optJSONObject("match");
                        if (m != null) SyncService.prefs(c).edit().putString("simBound_u" + uid, fp(m)).apply();
                    }
                } catch (Exception ignored) { }
            }
            if (reason != null) logOut(c, uid, reason); else checked++;
        }
        // The hourly alarm is set again only if at least one account passed. If every account was
        // logged out or skipped, no alarm is set here.
        if (checked > 0) schedule(c, HOUR, 0);
    }

    /** Server's reply, or null when there is none to use. */
    private static String ask(Context c, long uid, String tok, JSONObject si) {
        SharedPreferences p = SyncService.prefs(c);
        String server = p.getString("server", null);
        // Without a stored server base URL nothing is asked, and the local verdict stands.
        if (server == null) return null;
        HttpURLConnection con = null;
        try {
            JSONObject acct = SyncService.accounts(c).optJSONObject(String.valueOf(uid));
            String ed = acct != null ? acct.optString("e", null) : null;
            // The edition header comes from the account's "e" field, then from the global
            // "edition" preference, and defaults to "personal".
            if (ed == null || ed.isEmpty()) ed = SyncService.prefs(c).getString("edition", "personal");
            con = (HttpURLConnection) new URL(server + "/api/sim/check").openConnection();
            con.setRequestMethod("POST");
            con.setConnectTimeout(15000);
            con.setReadTimeout(20000);
            con.setDoOutput(true);
            con.setRequestProperty("Authorization", "Bearer " + tok);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("X-Tordebex-Edition", ed);
            con.setRequestProperty("User-Agent", "TordebexAndroid/2.4.2 (sim check)");
            JSONObject body = new JSONObject().put("sims", si.optJSONArray("sims"))
                    .put("permission", si.optBoolean("permission"));
            try (OutputStream os = con.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = con.getResponseCode();
            // For codes of 400 and above the error stream is read. It may be null, which leaves
            // text empty.
            InputStream is = code >= 400 ? con.getErrorStream() : con.getInputStream();
            String text = "";
            if (is != null) {
                try (InputStream in = is) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] b = new byte[4096];
                    for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
                    text = out.toString("UTF-8");
                }
            }
            // A non-JSON 401 body throws into the catch, which also returns null.
            if (code == 401) { // only a "sim_logout" code counts as a SIM log-out
                JSONObject e = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                if ("sim_logout".equals(e.optString("code"))) {
                    return new JSONObject().put("loggedOut", true).put("reason", "missing").toString();
                }
                return null;
            }
            // Success bodies are returned raw for run to parse, and any other error gives null.
            return code < 400 ? text : null;
        } catch (Exception e) {
            return null;
        } finally {
            if (con != null) con.disconnect();
        }
    }

    static void logOut(Context c, long uid, String reason) {
        // The binding is dropped first, so a later sign-in starts with no stale fingerprint.
        SyncService.prefs(c).edit().remove("simBound_u" + uid).apply();
        // The name is read before the session or account is cleared.
        String name = SyncService.accountName(c, uid);
        // Drop only this number from this device.
        if (uid == SyncService.uid(c)) SyncService.clearSession(c);
        else SyncService.removeAccount(c, uid);

        // Every reason other than "permission", including reasons sent by the server, gets the
        // missing-SIM text.
        String why = "permission".equals(reason)
                ? "Tordebex was not allowed to check the SIM in this phone. Allow it and log in again with an SMS code."
                : "The SIM for " + (name.isEmpty() ? "your Tordebex number" : name)
                  + " is not in this phone. Put it in and log in again with an SMS code."
                  + " Your chats are safe on this phone.";
        try {
            SyncService.channels(c);
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent open = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
            PendingIntent tap = open == null ? null : PendingIntent.getActivity(c, NOTE_ID, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder nb = new Notification.Builder(c, "messages")
                    .setSmallIcon(c.getApplicationInfo().icon)
                    .setContentTitle("Logged out of " + c.getString(R.string.app_name))
                    .setContentText(why)
                    .setStyle(new Notification.BigTextStyle().bigText(why))
                    .setAutoCancel(true);
            if (tap != null) nb.setContentIntent(tap);
            // There is one notification id per account. For example, uid 123456 gives 7342+456 =
            // 7798, and uids with the same last three digits replace each other's notice.
            nm.notify(NOTE_ID + (int) (uid % 1000), nb.build());
        } catch (Exception ignored) { }
        // Reached even if posting the notification failed, because that catch swallows the error.
        MainActivity.onSimLogout(reason);
    }
}
