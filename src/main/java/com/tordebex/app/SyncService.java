/*
 * Runs a background Android service that keeps a connection to the app's server while the screen
 * is off. It also holds the static helpers the rest of the app calls for sessions, stored
 * accounts, notifications and push registration. onStartCommand may promote the service to the
 * foreground, then starts two threads. pollLoop long-polls /api/push/poll and turns each answer
 * into call and message notifications. workLoop pages messages and chats into LocalStore, fetches
 * missing media and runs due backups about once a minute. Both loops share the stop flag and the
 * wake monitor, so poke() cuts either wait short and stopAll() ends both.
 */
package com.tordebex.app;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telecom.DisconnectCause;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Keeps Tordebex receiving messages and calls while the app is closed. One service, two loops:
 * - poll: a long-poll to the server that returns as soon as a message or an incoming call arrives;
 * - work: once a minute, syncs messages, chats and missing media into the local store and runs due backups.
 * The foreground notification sits on its own low-importance channel the user can switch off in the
 * system notification settings.
 */
public class SyncService extends Service {
  /**
   * Every key this class reads or writes (server, token, uid, accts, pollSince*, fcmToken,
   * pushServer, media, lastPush) lives in this one private preferences file.
   */
  static final String PREFS = "tordebex_local";
  static final String CH_BG = "background", CH_MSG = "messages", CH_CALL = "calls_v197";
  static final String CH_OFFER = "rider_offers_ring";
  /**
   * CALL_ID is a single fixed id, so posting a new call card replaces any earlier one instead of
   * stacking a second.
   */
  static final int FG_ID = 6001, CALL_ID = 6002, BACKUP_ID = 6003;
  /**
   * Volatile so both loop threads see a stop from stopAll or onDestroy; it is set back to false
   * only when a fresh poll thread is created in onStartCommand.
   */
  private volatile boolean stop = false;
  /**
   * Created at most once per service instance: onStartCommand checks for null, so repeated start
   * commands reuse the running threads.
   */
  private Thread pollThread, workThread;
  /**
   * Monitor that both loops wait on in sleep(); poke() calls notifyAll on it to end an idle wait
   * early.
   */
  private final Object wake = new Object();
  /** Message ids we already showed as a popup — so the lock-screen notification doesn't duplicate them. */
  static final Set<Long> handled = ConcurrentHashMap.newKeySet();
  /** Live state shared with the app. */
  static volatile SyncService running = null;
  /**
   * Readable state that the loops update and info() reports while an instance is running.
   */
  static volatile String status = "Starting";
  /**
   * Set from the app; it picks a plain or a foreground start, suppresses message notifications and
   * leaves the active account's call UI to the open app.
   */
  static volatile boolean appVisible = false;
  /** When the app last had something on screen — older than a minute with nothing to receive = the service
   *  stands down on its own (push mode only). */
  static volatile long lastActive = 0;
  /** The call whose incoming-call UI is currently up. */
  static volatile String shownCall = null;
  /** Calls that ring for a stored account other than the active one: call id → that account's uid. */
  static final Map<String, Long> callFor = new ConcurrentHashMap<>();
  /** Recent notification lines per chat id. */
  private final Map<Long, List<String>> lines = new HashMap<>();
  /** The call id the poll loop is currently ringing for. */
  private String ringing = null;

  /**
   * Every helper goes through this, so all state shares one MODE_PRIVATE preferences file.
   */
  static SharedPreferences prefs(Context c){ return c.getSharedPreferences(PREFS, MODE_PRIVATE); }

  // The phone stores the SESSION TOKEN encrypted — it is, by itself, enough to log the user in anywhere.
  static void saveSession(Context c, String server, String token, String edition, long uid, String name){
    // The whole save sits in one try: if sealing fails, nothing below runs and the stored session
    // stays as it was.
    try {
      // The token is sealed before any write, so the plain token never reaches the preferences
      // file.
      String sealed = TordebexCrypto.seal(token.getBytes(StandardCharsets.UTF_8));
      // Read before the edit below overwrites uid; the pollSince check at the end compares against
      // this value.
      long prevUid = prefs(c).getLong("uid", 0);
      prefs(c).edit().putString("server", server).putString("token", sealed)
        .putString("edition", edition).putLong("uid", uid).putString("name", name).apply();
      // Keep this account in the LOCAL list too, next to the active pointer above.
      putAccount(c, uid, sealed, name, edition, null);
      // Called only after both the active pointer and the account list hold the new session.
      SimGuard.ensure(c);
      // Another account took over: the old shared poll position means nothing here.
      if (prevUid != 0 && prevUid != uid) prefs(c).edit().remove("pollSince").apply();
    } catch (Exception e) {}
  }
  /**
   * Reads the uid first because the removals below are keyed by it.
   */
  static void clearSession(Context c){
    long oldUid = uid(c);
    // Runs before the token is removed below; unregisterPush gets the token string itself, so its
    // background request still authenticates after the preference is gone.
    unregisterPush(c, token(c));   // while this session's token is still known
    removeAccount(c, oldUid);
    // The legacy shared poll position and this account's own one go with the session.
    prefs(c).edit().remove("token").remove("pollSince").remove("pollSince_u" + oldUid).apply();
    // The running instance is stopped only after its token is gone, so a loop that wakes up finds
    // no session.
    if (running != null) running.stopAll();
    // Everything this account put in the tray must leave with it.
    ((NotificationManager) c.getSystemService(NOTIFICATION_SERVICE)).cancelAll();
  }

  // ─── Multiple local accounts ──────────────────────────────────────────────────────────────────────────
  // One phone, several Tordebex accounts: each token is sealed on its own. Storage layout:
  //   accts = { "<uid>": { t: sealedToken, n: name, e: edition, p: phoneEnd } }.
  // Every reader treats a missing or unreadable list as EMPTY, never as broken.

  static synchronized JSONObject accounts(Context c){
    // Synchronized on the class so putAccount's read, change and write cannot interleave with
    // removeAccount in this process; a parse failure gives an empty map.
    try {
      return new JSONObject(prefs(c).getString("accts", "{}"));
    } catch (Exception e){ return new JSONObject(); }
  }
  /**
   * Merges into any existing entry: a null argument keeps the stored value, so saveSession passing
   * a null phoneEnd leaves a known phone ending in place. uid 0 is ignored.
   */
  static synchronized void putAccount(Context c, long uid, String sealedToken, String name, String edition, String phoneEnd){
    if (uid == 0) return;
    try {
      JSONObject all = accounts(c);
      JSONObject a = all.optJSONObject(String.valueOf(uid));
      if (a == null) a = new JSONObject();
      if (sealedToken != null) a.put("t", sealedToken);
      if (name != null) a.put("n", name);
      if (edition != null) a.put("e", edition);
      if (phoneEnd != null) a.put("p", phoneEnd);
      all.put(String.valueOf(uid), a);
      prefs(c).edit().putString("accts", all.toString()).apply();
    } catch (Exception e){}
  }
  /**
   * Removing a uid that is not stored leaves the map unchanged, though the map is still written
   * back.
   */
  static synchronized void removeAccount(Context c, long uid){
    JSONObject all = accounts(c);
    all.remove(String.valueOf(uid));
    prefs(c).edit().putString("accts", all.toString()).apply();
  }
  /**
   * uid 0 never counts as stored, so a call with no account can't match an empty key.
   */
  static boolean hasAccount(Context c, long uid){ return uid != 0 && accounts(c).has(String.valueOf(uid)); }

  /** Session token for any STORED account (null when it isn't on this phone). The active account without a
   *  stored entry falls back to the active session token. */
  static String tokenOf(Context c, long uid){
    // Example: the active uid with no entry in accts returns the active session token; any other
    // unknown uid returns null.
    JSONObject a = accounts(c).optJSONObject(String.valueOf(uid));
    if (a == null) return uid == uid(c) ? token(c) : null;
    // A failed unseal gives null, the same result callers see for an account that is not stored.
    try { return new String(TordebexCrypto.unseal(a.optString("t")), StandardCharsets.UTF_8); }
    catch (Exception e){ return null; }
  }
  /** The local label for an account — no API call. */
  static String accountName(Context c, long uid){
    // A missing entry counts as empty name and empty phone ending.
    JSONObject a = accounts(c).optJSONObject(String.valueOf(uid));
    String n = a == null ? "" : a.optString("n", "");
    String p = a == null ? "" : a.optString("p", "");
    // Examples: n="Work", p="42" gives "Work (…42)"; n="", p="42" gives "number ending 42"; both
    // empty gives "your other account".
    return n.isEmpty() ? (p.isEmpty() ? "your other account" : ("number ending " + p)) : (p.isEmpty() ? n : (n + " (\u2026" + p + ")"));
  }
  /** Where the downloaded files of one account live — "Tordebex/<name>-<phone ending>" under the app's first
   *  external media folder, or its external files folder as the fallback; created if missing. */
  static File accountDir(Context c, long uid){
    // Without a stored entry, the active session's name and phoneEnd preferences are used instead.
    JSONObject a = accounts(c).optJSONObject(String.valueOf(uid));
    String n = a == null ? prefs(c).getString("name", "") : a.optString("n", "");
    String p = a == null ? prefs(c).getString("phoneEnd", "") : a.optString("p", "");
    // A folder name has no business holding a path character or an emoji.
    String seg = n.replaceAll("[^\\p{L}\\p{N} ._-]", "").trim() + (p.isEmpty() ? "" : ("-" + p));
    // Example: name "Work/Home" with phone ending "42" becomes "WorkHome-42"; a name that strips
    // to nothing and no phone ending becomes "Account-" plus the uid.
    if (seg.trim().isEmpty()) seg = "Account-" + uid;
    File base;
    // A throwing call or an empty array both leave base null so the fallback below applies.
    try { File[] m = c.getExternalMediaDirs(); base = (m != null && m.length > 0) ? m[0] : null; }
    catch (Exception e){ base = null; }
    if (base == null) base = c.getExternalFilesDir(null);
    // The folder is built under base as Tordebex, then the cleaned segment.
    File d = new File(new File(base, "Tordebex"), seg.trim());
    if (!d.exists()) d.mkdirs();
    return d;
  }

  /** Drops THIS device's push registration on the server, with the session's own token — after logout the
   *  shared push token must not keep ringing for a session that no longer exists here. */
  private static void unregisterPush(Context c, String sessionToken){
    String fcm = prefs(c).getString("fcmToken", null);
    String server = prefs(c).getString("server", null);
    // All three are needed; without a push token, a session token or a server nothing is sent.
    if (fcm == null || sessionToken == null || server == null) return;
    // Runs on its own thread so clearSession doesn't wait on the network.
    new Thread(() -> {
      try {
        HttpURLConnection conn = (HttpURLConnection) new URL(server + "/api/push/fcm-token").openConnection();
        // A DELETE that still carries a JSON body naming the push token, which is why output is
        // enabled.
        conn.setRequestMethod("DELETE");
        conn.setConnectTimeout(15000); conn.setReadTimeout(20000); conn.setDoOutput(true);
        conn.setRequestProperty("Authorization", "Bearer " + sessionToken);
        conn.setRequestProperty("Content-Type", "application/json");
        try (OutputStream os = conn.getOutputStream()){ os.write(new JSONObject().put("token", fcm).toString().getBytes(StandardCharsets.UTF_8)); }
        // Reading the response code is what sends the request; the code itself is ignored.
        conn.getResponseCode(); conn.disconnect();
      } catch (Exception e){}
    }, "tordebex-push-off").start();
  }
  /**
   * Returns null when no token is stored or it fails to unseal; callers treat null as signed out.
   */
  static String token(Context c){
    String s = prefs(c).getString("token", null);
    if (s == null) return null;
    try { return new String(TordebexCrypto.unseal(s), StandardCharsets.UTF_8); } catch (Exception e){ return null; }
  }
  static long uid(Context c){ return prefs(c).getLong("uid", 0); }
  /** Push is compiled in, a push token exists AND the server said it will push. */
  static boolean pushMode(Context c){
    // All three must hold; a missing pushServer flag counts as false.
    return pushBuilt() && prefs(c).getString("fcmToken", null) != null && prefs(c).getBoolean("pushServer", false);
  }
  /**
   * The default is the opposite of pushMode: with push armed, background polling stays off unless
   * the user stored "background" = true.
   */
  static boolean enabled(Context c){ return prefs(c).getBoolean("background", !pushMode(c)); }

  /**
   * Example: signed in, push armed and no "background" preference means enabled is false, but
   * pushMode still lets the start go through.
   */
  static void start(Context c){
    if (token(c) == null || uid(c) == 0) return;
    if (!enabled(c) && !pushMode(c)) return;
    // Resets the one-minute idle clock that pollLoop uses to decide when to stand down in push
    // mode.
    lastActive = System.currentTimeMillis();
    Intent i = new Intent(c, SyncService.class);
    // While the app is on screen a plain start is enough; otherwise the service has to go foreground.
    if (appVisible){                                // the user is looking — no foreground notification
      // With fg false, onStartCommand skips startForeground.
      i.putExtra("fg", false);
      // If the plain start throws, control falls through to the foreground start below instead of
      // giving up.
      try { c.startService(i); return; } catch (Exception e){}
    }
    i.putExtra("fg", true);
    // A failure here is swallowed; the service simply does not run.
    try { c.startForegroundService(i); } catch (Exception e){}
  }

  /** The app just left the screen: keep the service going while background delivery is enabled or a call
   *  is still ringing. */
  static void appHidden(Context c){
    // Read once into a local so a concurrent onDestroy clearing running can't null it between
    // checks.
    SyncService s = running;
    if (s == null) return;
    // start() re-checks the session and flips to a foreground start because appVisible is now
    // false.
    if (enabled(c) || s.ringing != null) start(c);
  }
  /** The app came back to the screen: the foreground state (and its persistent notification) ends. */
  static void appShown(){
    SyncService s = running;
    // Returns when nothing is running or the service never went foreground.
    if (s == null || !s.foreground) return;
    try { s.stopForeground(true); } catch (Exception e){}
    // Only leave the foreground state — NOT the process.
    s.foreground = false;
  }
  /** Something to deliver right now — interrupt the idle wait. */
  static void poke(){ SyncService s = running; if (s != null) synchronized (s.wake){ s.wake.notifyAll(); } }

  /**
   * Not bindable; the service only runs through start commands.
   */
  @Override public IBinder onBind(Intent intent){ return null; }

  /**
   * True only after startForeground succeeded, so stopForeground is called only when there is
   * something to undo.
   */
  volatile boolean foreground = false;
  @Override public int onStartCommand(Intent intent, int flags, int startId){
    // Makes sure every channel exists before any notification below is posted.
    channels(this);
    // A null intent, from a sticky restart, or a missing extra both mean a foreground start; only
    // start() while the app is visible sends false.
    boolean fg = intent == null || intent.getBooleanExtra("fg", true);
    if (fg){
      Notification.Builder b = new Notification.Builder(this, CH_BG)
        .setSmallIcon(getApplicationInfo().icon)
        .setContentTitle("Background connection")
        .setContentText("Keeps calls and messages coming while " + getString(R.string.app_name) + " is closed")
        // A tap opens the app.
        .setContentIntent(openApp(0, null))
        .setOngoing(true).setShowWhen(false)
        .setCategory("service").setPriority(Notification.PRIORITY_MIN).setOnlyAlertOnce(true);
      // A button straight to this channel's system settings, where the notification can be switched off.
      Intent hide = new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS")
        .putExtra("android.provider.extra.APP_PACKAGE", getPackageName())
        .putExtra("android.provider.extra.CHANNEL_ID", CH_BG)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // Request code 61 keeps this PendingIntent apart from the other ones this class creates.
      b.addAction(new Notification.Action.Builder(null, "Hide this notification",
        PendingIntent.getActivity(this, 61, hide, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build());
      // On API 31+ the system may briefly delay showing this notification.
      if (Build.VERSION.SDK_INT >= 31) b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_DEFERRED);
      try {
        // From API 34 a foreground service type must be named; remote messaging is used here.
        if (Build.VERSION.SDK_INT >= 34) startForeground(FG_ID, b.build(), android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
        else startForeground(FG_ID, b.build());
        // Set only after startForeground returned without throwing.
        foreground = true;
      } catch (Exception e){
        // Not allowed to go foreground right now: give up quietly.
        stopSelf(); return START_NOT_STICKY;
      }
    }
    // The app is already on screen: no need to stay in the foreground.
    if (foreground && appVisible){ try { stopForeground(true); } catch (Exception e){} foreground = false; }
    // The decline button on the incoming-call card answers no screen at all: stop the ring and tell the server.
    if (intent != null && "decline".equals(intent.getAction())){
      // Also reached through the decline PendingIntent, which starts the service as a foreground
      // service; the missing "fg" extra then defaults to true above.
      String callId = intent.getStringExtra("callId");
      // The account is looked up before the call UI is torn down; 0 means the active account.
      long uidFor = callUid(callId);
      cancelIncomingCall(this, null);
      // The decline POST runs off the main thread with that account's token.
      new Thread(() -> postAs(getApplicationContext(), uidFor, "/api/push/calls/" + callId + "/decline")).start();
    }
    // Checked after the decline so the decline request has already been dispatched; without an
    // active token the service stops and asks not to be restarted.
    if (token(this) == null){ stopSelf(); return START_NOT_STICKY; }
    // Publishes this instance for the static helpers (poke, appShown, appHidden,
    // clearMessageNotifications).
    running = this; SimGuard.listen(getApplicationContext());
    // stop is reset only here, together with creating the thread, so a new poll thread starts with
    // a cleared flag.
    if (pollThread == null){ stop = false; pollThread = new Thread(this::pollLoop, "tordebex-poll"); pollThread.start(); }
    if (workThread == null){ workThread = new Thread(this::workLoop, "tordebex-sync"); workThread.start(); }
    // START_STICKY asks the system to restart the service after it is killed, and that comes back
    // as a null intent.
    return START_STICKY;
  }

  /**
   * Sets stop and wakes both loops; each still finishes the HTTP request it is in before it sees
   * the flag.
   */
  void stopAll(){ stop = true; poke(); try { stopForeground(true); } catch (Exception e){} stopSelf(); }

  @Override public void onDestroy(){
    // Same stop and wake as stopAll, for a service the system destroys.
    stop = true; poke();
    if (running == this) running = null;   // only clear our own name, never another instance's
    super.onDestroy();
  }

  // ─── Notification channels ────────────────────────────────────────────────────────────────────────────
  static void channels(Context c){
    NotificationManager nm = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
    // Minimum importance keeps the persistent notice silent and out of the status bar.
    NotificationChannel bg = new NotificationChannel(CH_BG, "Background connection", NotificationManager.IMPORTANCE_MIN);
    bg.setShowBadge(false); nm.createNotificationChannel(bg);
    // High importance so message notifications can alert.
    NotificationChannel msg = new NotificationChannel(CH_MSG, "Messages and calls", NotificationManager.IMPORTANCE_HIGH);
    msg.enableVibration(true); nm.createNotificationChannel(msg);
    // The previous call channel id.
    try { nm.deleteNotificationChannel("calls_v26"); } catch (Exception e){}
    // Calls get their own high-importance channel with public lock-screen visibility.
    NotificationChannel call = new NotificationChannel(CH_CALL, "Incoming calls", NotificationManager.IMPORTANCE_HIGH);
    call.setSound(null, null); call.enableVibration(false); // our ringer plays the sound itself
    // Do Not Disturb is not bypassed.
    call.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC); call.setBypassDnd(false);
    nm.createNotificationChannel(call);
  }

  // ─── The poll (push) loop ─────────────────────────────────────────────────────────────────────────────
  private HttpURLConnection conn(String method, String path, int read) throws Exception {
    // The server is read on every request; without one this throws, and the loops report it as
    // waiting for internet.
    String server = prefs(this).getString("server", null);
    if (server == null) throw new Exception("no server");
    HttpURLConnection c = (HttpURLConnection) new URL(server + path).openConnection();
    c.setRequestMethod(method); c.setConnectTimeout(15000); c.setReadTimeout(read); c.setUseCaches(false);
    // The token is read per request, so a new session is used on the next call without restarting
    // the service.
    String tok = token(this);
    if (tok != null) c.setRequestProperty("Authorization", "Bearer " + tok);
    c.setRequestProperty("X-Tordebex-Edition", prefs(this).getString("edition", "personal"));
    c.setRequestProperty("User-Agent", "TordebexAndroid/1.8 (background)");
    return c;
  }

  /**
   * Carries the status code so the loops can tell a 401 sign-out from other failures.
   */
  static class HttpError extends Exception { final int code; HttpError(int c){ super("HTTP "+c); code=c; } }

  /**
   * Default read timeout of 30 seconds.
   */
  String http(String method, String path, String body) throws Exception { return http(method, path, body, 30000); }
  String http(String method, String path, String body, int read) throws Exception {
    HttpURLConnection c = conn(method, path, read);
    try {
      if (body != null){
        c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream os = c.getOutputStream()){ os.write(body.getBytes(StandardCharsets.UTF_8)); }
      }
      // Any status of 400 or above is thrown as HttpError before the body is read.
      int code = c.getResponseCode();
      if (code >= 400) throw new HttpError(code);
      try (InputStream is = c.getInputStream()){
        // The body is collected in 16 KiB chunks.
        ByteArrayOutputStream b = new ByteArrayOutputStream(); byte[] buf = new byte[16384]; int n;
        while ((n = is.read(buf)) > 0) b.write(buf, 0, n);
        // Decoded as UTF-8; the connection is closed in finally on every path.
        return b.toString("UTF-8");
      }
    } finally { c.disconnect(); }
  }

  // The server signed this device out: drop the stored session token and stop.
  private void signedOut(HttpError e){
    // Only 401 counts as a sign-out; other HTTP errors just go through the caller's backoff.
    if (e.code != 401) return;
    status = "Logged out";
    // Only the active token is removed; the stored account list is left as is.
    prefs(this).edit().remove("token").apply();
    stopAll();
  }

  private void pollLoop(){
    // Backoff after failures doubles from 2 s up to a 60 s cap (2, 4, 8, 16, 32, 60, 60...) and
    // drops back to 2 s after any good answer.
    long delay = 2000;
    PowerManager.WakeLock wl = null;
    while (!stop){
      try {
        // Per-account position, falling back to the legacy shared one until it moves.
        long since = prefs(this).getLong("pollSince_u" + uid(this), prefs(this).getLong("pollSince", -1));
        // ring carries the call this loop is already ringing for, if any.
        String path = "/api/push/poll?wait=25" + (since >= 0 ? ("&since="+since) : "") + (ringing != null ? ("&ring="+ringing) : "");
        // The 40-second read timeout gives the server's held request room to answer before the
        // client gives up.
        JSONObject r = new JSONObject(http("GET", path, null, 40000));
        // Keep the CPU awake while the answer is handled.
        wl = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tordebex:notify");
        wl.acquire(15000);
        status = "Connected";
        // Falls back to max(since, 0), so once an answer arrives the per-account key exists and
        // the legacy fallback is no longer read.
        prefs(this).edit().putLong("pollSince_u" + uid(this), r.optLong("lastId", Math.max(since, 0))).apply();
        // Calls are handled first, and an empty or missing calls array stops any ringing.
        handleCalls(r.optJSONArray("calls"));
        JSONArray msgs = r.optJSONArray("messages");
        if (msgs != null && msgs.length() > 0){
          // Wake the work loop so the new messages get synced now.
          poke();
          // Runs on its own thread because notifyMessages sleeps 2.5 s before posting, which must
          // not delay the next poll.
          new Thread(() -> notifyMessages(msgs)).start();
        }
        if (wl.isHeld()) wl.release();
        delay = 2000;
        // New messages, a ringing call or a visible app each push the idle clock forward.
        if ((msgs != null && msgs.length() > 0) || ringing != null || appVisible) lastActive = System.currentTimeMillis();
        // Stands down only if background polling is off, push is armed, the app is hidden, nothing
        // rings, and a minute has passed since lastActive.
        if (!enabled(this) && pushMode(this) && !appVisible && ringing == null
            && System.currentTimeMillis() - lastActive > 60000){
          // Nothing to receive for a minute, push armed on the server: stand down until the next push.
          status = "Push"; stopAll(); return;
        }
      } catch (HttpError e){
        // A 401 stops the service through signedOut; other codes keep retrying with the growing
        // delay.
        signedOut(e); sleep(delay); delay = Math.min(delay*2, 60000);
      } catch (Exception e){
        // Any other failure, including a read timeout or bad JSON, is reported as no connection.
        status = "Waiting for internet";
        // Releases a lock left held if the failure came after it was acquired.
        if (wl != null && wl.isHeld()) wl.release();
        sleep(delay); delay = Math.min(delay*2, 60000);
      }
    }
  }

  /**
   * Waits up to ms on the wake monitor; poke() ends it early, and an interrupt simply ends the
   * wait.
   */
  private void sleep(long ms){ synchronized (wake){ try { wake.wait(ms); } catch (InterruptedException e){} } }

  // Without the permission on Android 13+ nothing can be posted.
  private boolean canNotify(){
    // Below API 33 no runtime permission is needed.
    return Build.VERSION.SDK_INT < 33 || checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
  }

  // Opens the app and, when a chat id is given, lands the user on THAT chat.
  private PendingIntent openApp(long openChat, String callId){
    Intent main = new Intent(this, MainActivity.class);
    // SINGLE_TOP reuses a MainActivity already on top instead of stacking another one.
    main.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    if (openChat > 0) main.putExtra("openChat", openChat);
    // Request code chatId % 100000 gives each chat its own PendingIntent, so FLAG_UPDATE_CURRENT
    // does not overwrite another chat's openChat extra; chat 0 gives code 0, the code the
    // foreground notice uses.
    return PendingIntent.getActivity(this, (int)(openChat % 100000), main, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  // One notification per chat with its last few lines; skipped while the app is on screen.
  private void notifyMessages(JSONArray msgs){
    // Give the app a moment to mark what it already showed as a popup.
    try { Thread.sleep(2500); } catch (InterruptedException e){}
    // Checked after the wait so a permission change during it is seen.
    if (!canNotify()) return;
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // One batch at a time, and never while the lines are being cleared.
    synchronized (lines){
      Map<Long, String> titles = new HashMap<>();
      for (int i = 0; i < msgs.length(); i++){
        JSONObject m = msgs.optJSONObject(i);
        if (m == null) continue;
        long id = m.optLong("id");
        // A visible app skips the message without touching handled; otherwise handled.remove both
        // checks and consumes the id, so a popup suppresses its notification only once.
        if (appVisible || handled.remove(id)) continue;
        long chatId = m.optLong("chatId");
        // Group messages get "sender: " in front, so the inbox lines show who wrote.
        String line = (m.optBoolean("group") ? m.optString("sender") + ": " : "") + m.optString("text");
        List<String> chatLines = lines.get(chatId);
        if (chatLines == null){ chatLines = new ArrayList<>(); lines.put(chatId, chatLines); }
        // The list is trimmed right after to its six newest lines.
        chatLines.add(line);
        while (chatLines.size() > 6) chatLines.remove(0);
        // When one batch holds several messages of a chat, the last one's title wins.
        titles.put(chatId, m.optString("title", getString(R.string.app_name)));
      }
      // Only chats with a message kept in this batch are reposted, each with the lines collected
      // across earlier batches too.
      for (Map.Entry<Long, String> e : titles.entrySet()){
        long chatId = e.getKey();
        List<String> chatLines = lines.get(chatId);
        Notification.InboxStyle style = new Notification.InboxStyle();
        for (String line : chatLines) style.addLine(line);
        // The count is the number of kept lines, at most six, not the chat's unread total.
        if (chatLines.size() > 1) style.setSummaryText(chatLines.size() + " new messages");
        Notification.Builder b = new Notification.Builder(this, CH_MSG)
          .setSmallIcon(getApplicationInfo().icon)
          .setContentTitle(e.getValue())
          .setContentText(chatLines.get(chatLines.size() - 1))
          .setStyle(style).setNumber(chatLines.size())
          .setAutoCancel(true).setCategory(Notification.CATEGORY_MESSAGE)
          .setContentIntent(openApp(chatId, null))
          .setGroup("tordebex-messages").setWhen(System.currentTimeMillis()).setShowWhen(true);
        // Example: chat 123456 gives 23456 + 1000 = 24456; two chats whose ids differ by a multiple
        // of 100000 share one notification. The "msg" tag keeps them apart from the app's other
        // notifications that use the same ids.
        nm.notify("msg", (int)(chatId % 100000) + 1000, b.build());
      }
    }
  }

  /**
   * Empties the collected lines so the next notification per chat starts fresh.
   */
  static void clearMessageNotifications(Context c){
    SyncService s = running;
    if (s != null) synchronized (s.lines){ s.lines.clear(); }
    NotificationManager nm = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
    for (StatusBarNotification n : nm.getActiveNotifications()){
      // Cancels every active notification with the "msg" tag, the ones notifyMessages posts.
      if ("msg".equals(n.getTag())) nm.cancel(n.getTag(), n.getId());
    }
  }

  // The poll answer lists the ringing call first; no call means any ringing stops.
  private void handleCalls(JSONArray calls){
    // Only the first listed call is used.
    JSONObject call = calls != null && calls.length() > 0 ? calls.optJSONObject(0) : null;
    String callId = call == null ? null : call.optString("callId");
    // No call in the answer: the UI is torn down only if this loop was ringing.
    if (callId == null){
      if (ringing != null) cancelIncomingCall(this, null);
      ringing = null;
      return;
    }
    // A call already ringing is not shown again on later polls.
    if (callId.equals(ringing)) return;
    // Recorded before showing, so the next poll sends ring with this id.
    ringing = callId;
    JSONObject from = call.optJSONObject("from");
    showIncomingCall(this, callId, from != null ? from.optString("name", "Tordebex") : "Tordebex", call.optBoolean("video"));
  }

  /** The stored account a call rings for, or 0 for the active one. */
  static long callUid(String callId){
    // A null call id or one not in callFor gives 0, the active account.
    Long u = callId == null ? null : callFor.get(callId);
    return u == null ? 0 : u;
  }

  /**
   * Class-level synchronized, sharing its lock with cancelIncomingCall, so showing and tearing
   * down a call never interleave.
   */
  static synchronized void showIncomingCall(Context c, String callId, String name, boolean video){
    showIncomingCall(c, callId, name, video, 0);
  }
  static synchronized void showIncomingCall(Context c, String callId, String name, boolean video, long forUid){
    // Ignores a null id and the call already on screen, so a poll and a push for the same call
    // show it once.
    if (callId == null || callId.equals(shownCall)) return;
    // Another account counts only when forUid is non-zero, not the active uid, and stored on this
    // phone.
    boolean other = forUid != 0 && forUid != uid(c) && hasAccount(c, forUid);
    if (other){
      callFor.put(callId, forUid);
      // The shown name gets an arrow and the other account's label, to say which account is being
      // called.
      name = name + " \u2192 " + accountName(c, forUid);
    }
    // Set before the ringer starts; from here cancelIncomingCall for any other id is ignored.
    shownCall = callId;
    // The ringer starts even when no notification follows, with a label saying which case applies.
    Ringer.start(c, callId, other ? "incoming(other account)" : appVisible ? "incoming(app open)" : "incoming");
    // The open app shows the call for the active account itself.
    if (appVisible && !other) return;
    // Without notification permission the ringer keeps going but no call card is posted.
    if (Build.VERSION.SDK_INT >= 33 && c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
    // When TordebexConnectionService.incoming returns true, no notification card is posted here.
    if (TordebexConnectionService.incoming(c, callId, name, video)) return;
    postCallUi(c, callId, name, video);
  }

  static void postCallUi(Context c, String callId, String name, boolean video){
    if (callId == null) return;
    // Channels are ensured again because this can be called without the service running.
    channels(c);
    NotificationManager nm = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
    // The open and answer intents differ only in the answer extra; uid is 0 for the active
    // account.
    Intent open = new Intent(c, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
      .putExtra("callId", callId).putExtra("answer", false).putExtra("uid", callUid(callId));
    Intent answer = new Intent(c, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
      .putExtra("callId", callId).putExtra("answer", true).putExtra("uid", callUid(callId));
    // Decline goes to this service, not the activity, so it works without opening any screen.
    Intent decline = new Intent(c, SyncService.class).setAction("decline").putExtra("callId", callId);
    // Request codes 71, 72 and 73 keep the three PendingIntents apart, so FLAG_UPDATE_CURRENT on
    // one does not overwrite another's extras.
    PendingIntent openPi = PendingIntent.getActivity(c, 71, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    PendingIntent answerPi = PendingIntent.getActivity(c, 72, answer, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    PendingIntent declinePi = PendingIntent.getForegroundService(c, 73, decline, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder b = new Notification.Builder(c, CH_CALL)
      .setSmallIcon(c.getApplicationInfo().icon)
      .setContentTitle(name)
      .setContentText(video ? "Incoming video call" : "Incoming voice call")
      .setCategory(Notification.CATEGORY_CALL)
      .setFullScreenIntent(openPi, true).setContentIntent(openPi)
      .setOngoing(true).setAutoCancel(true)
      .setTimeoutAfter(46000).setVisibility(Notification.VISIBILITY_PUBLIC);
    // API 31+ gets the system call layout with built-in decline and answer buttons; older versions
    // get two plain actions.
    if (Build.VERSION.SDK_INT >= 31){
      b.setStyle(Notification.CallStyle.forIncomingCall(
        new Person.Builder().setName(name).setImportant(true).build(), declinePi, answerPi));
    } else {
      b.addAction(new Notification.Action.Builder(null, "Decline", declinePi).build());
      b.addAction(new Notification.Action.Builder(null, "Answer", answerPi).build());
    }
    Notification n = b.build();
    // FLAG_INSISTENT repeats the alert until the notification is cancelled or tapped.
    n.flags |= Notification.FLAG_INSISTENT;
    // The fixed CALL_ID means one call card at most.
    nm.notify(CALL_ID, n);
    // On a locked or dark screen, open the call screen directly when drawing over other apps is allowed.
    try {
      KeyguardManager km = (KeyguardManager) c.getSystemService(KEYGUARD_SERVICE);
      PowerManager pm = (PowerManager) c.getSystemService(POWER_SERVICE);
      // Counts as locked when the keyguard is up or the screen is off.
      boolean locked = (km != null && km.isKeyguardLocked()) || (pm != null && !pm.isInteractive());
      // The activity is launched straight away only with the draw-over-apps permission; failures
      // are ignored.
      if (locked && Settings.canDrawOverlays(c)) c.startActivity(open);
    } catch (Exception e){}
    try {
      ((PowerManager) c.getSystemService(POWER_SERVICE))
        .newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "tordebex:call").acquire(10000);
    } catch (Exception e){}
  }

  /** A call answered on the phone's call screen stays the shown one, so neither a later poll nor a
   *  push shows or rings it again; the poll loop no longer rings for it. */
  static synchronized void markDone(String callId){
    shownCall = callId;
    SyncService s = running;
    if (s != null) s.ringing = null;
  }

  /** Ends the incoming-call UI; a given call id only ends it when it is the call being shown. */
  static synchronized void cancelIncomingCall(Context c, String callId){
    // Example: with call B shown, cancelIncomingCall(c, "A") returns without stopping anything;
    // null always tears down whatever is shown.
    if (callId != null && shownCall != null && !callId.equals(shownCall)) return;
    // Drops the account mapping of this call; a null id leaves callFor as it is.
    if (callId != null) callFor.remove(callId);
    Ringer.stop(callId, "call-cancelled");
    ((NotificationManager) c.getSystemService(NOTIFICATION_SERVICE)).cancel(CALL_ID);
    TordebexConnectionService.end(callId, DisconnectCause.REMOTE);
    // Cleared last, so a later showIncomingCall for the same id is accepted again.
    shownCall = null;
  }

  /** A bodiless POST as the given stored account (0 = the active one). */
  static void postAs(Context c, long forUid, String path){
    try {
      String server = prefs(c).getString("server", null);
      // 0 means the active session; any other uid uses its stored token.
      String tok = forUid == 0 ? token(c) : tokenOf(c, forUid);
      // Nothing is sent without a server or a token, and every failure is swallowed.
      if (server == null || tok == null) return;
      HttpURLConnection conn = (HttpURLConnection) new URL(server + path).openConnection();
      conn.setRequestMethod("POST");
      conn.setConnectTimeout(15000); conn.setReadTimeout(20000);
      conn.setRequestProperty("Authorization", "Bearer " + tok);
      // Reading the response code sends the request; the code is ignored.
      conn.getResponseCode();
      conn.disconnect();
    } catch (Exception e){}
  }

  // A new message for a stored account that is NOT the active one: a tap switches to it.
  static void otherAccountMessage(Context c, long uid, long chatId){
    // Without notification permission on API 33+, nothing is posted.
    if (Build.VERSION.SDK_INT >= 33 && c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
    channels(c);
    Intent main = new Intent(c, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    main.putExtra("uid", uid); main.putExtra("openChat", chatId);
    // One notification per stored account: uid % 9000 offset from 90000, so a new message replaces
    // that account's earlier notice and its chat.
    int id = (int)(90000 + uid % 9000);
    PendingIntent pi = PendingIntent.getActivity(c, id, main, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification n = new Notification.Builder(c, CH_MSG)
      .setSmallIcon(c.getApplicationInfo().icon)
      .setContentTitle("New message \u00b7 " + accountName(c, uid))
      .setContentText("Tap to switch to this account")
      .setAutoCancel(true).setContentIntent(pi).setCategory(Notification.CATEGORY_MESSAGE).build();
    ((NotificationManager) c.getSystemService(NOTIFICATION_SERVICE)).notify(id, n);
  }

  // Delivery-order notices. ring=true uses the rider_offers_ring channel (high importance, the default
  // ringtone) and an insistent notification that times out after 35 seconds; plain notices time out after 5 minutes.
  static void deliveryNotice(Context c, long uid, String title, String text, String tag){
    deliveryNotice(c, uid, title, text, tag, false);
  }
  static void deliveryNotice(Context c, long uid, String title, String text, String tag, boolean ring){
    // Without notification permission on API 33+, nothing is posted.
    if (Build.VERSION.SDK_INT >= 33 && c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
    channels(c);
    String channel = CH_MSG;
    if (ring){
      channel = CH_OFFER;
      // The ring channel is created on first use.
      NotificationManager nm = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
      // Created only when missing; a channel's sound and vibration are fixed once it exists, so
      // changing them here has no effect on phones that already have it.
      if (nm.getNotificationChannel(channel) == null){
        NotificationChannel ch = new NotificationChannel(channel, "New delivery orders (ring)", NotificationManager.IMPORTANCE_HIGH);
        ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
          new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        ch.enableVibration(true);
        // Vibrates 800 ms, pauses 400 ms, three times, starting at once.
        ch.setVibrationPattern(new long[]{0, 800, 400, 800, 400, 800});
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
      }
    }
    Intent main = new Intent(c, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    // The uid extra is added only for a non-active account, so a tap switches accounts only when
    // needed.
    if (uid != 0 && uid != uid(c)) main.putExtra("uid", uid);
    // The same tag maps to the same id, so a newer notice with that tag replaces the older one; a
    // null tag is hashed as the string "null".
    int id = 70000 + Math.abs(String.valueOf(tag).hashCode()) % 9000;
    PendingIntent pi = PendingIntent.getActivity(c, id, main, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder b = new Notification.Builder(c, channel)
      .setSmallIcon(c.getApplicationInfo().icon)
      .setContentTitle(title == null || title.isEmpty() ? "Tordebex Rider" : title)
      .setContentText(text == null ? "" : text)
      .setStyle(new Notification.BigTextStyle().bigText(text == null ? "" : text))
      .setAutoCancel(true).setContentIntent(pi)
      .setCategory(ring ? Notification.CATEGORY_CALL : Notification.CATEGORY_MESSAGE);
    // Ringing notices disappear after 35 seconds, plain ones after 5 minutes.
    b.setTimeoutAfter(ring ? 35000 : 300000);
    Notification n = b.build();
    // Insistent only when ringing, so the channel's ringtone repeats until the notice ends.
    if (ring) n.flags |= Notification.FLAG_INSISTENT;
    ((NotificationManager) c.getSystemService(NOTIFICATION_SERVICE)).notify(id, n);
  }

  /** Sends a ring report (a ready JSON body) to the server with the active session's token. */
  static void reportRing(Context c, String body){
    // The application context is taken so the thread doesn't hold on to the caller's context.
    Context app = c.getApplicationContext();
    new Thread(() -> { try {
      String server = prefs(app).getString("server", null);
      String tok = token(app);
      // Skipped without a server or an active token; failures are swallowed.
      if (server == null || tok == null) return;
      HttpURLConnection conn = (HttpURLConnection) new URL(server + "/api/push/ring-report").openConnection();
      conn.setRequestMethod("POST");
      conn.setConnectTimeout(15000); conn.setReadTimeout(20000); conn.setDoOutput(true);
      conn.setRequestProperty("Authorization", "Bearer " + tok);
      conn.setRequestProperty("X-Tordebex-Edition", prefs(app).getString("edition", "personal"));
      conn.setRequestProperty("Content-Type", "application/json");
      try (OutputStream os = conn.getOutputStream()) {
        os.write(body.getBytes(StandardCharsets.UTF_8));
      }
      conn.getResponseCode();
      conn.disconnect();
    } catch (Exception ignored){} }, "tordebex-ring-report").start();
  }

  // ─── Delivery heartbeat: the phone tells the server a push WAS received. ──
  static void ackPush(Context c, String callId){
    Context app = c.getApplicationContext();
    new Thread(() -> { try {
      // A call id mapped in callFor answers as that stored account; anything else as the active
      // one.
      long forUid = callUid(callId);   // 0 for plain messages: the active account must answer
      String server = prefs(app).getString("server", null);
      String tok = forUid != 0 ? tokenOf(app, forUid) : token(app);
      if (server == null || tok == null) return;
      // When the last push arrived, for the diagnostics in info().
      prefs(app).edit().putLong("lastPush", System.currentTimeMillis()).apply();
      HttpURLConnection conn = (HttpURLConnection) new URL(server + "/api/push/received").openConnection();
      conn.setRequestMethod("POST");
      conn.setConnectTimeout(15000); conn.setReadTimeout(20000); conn.setDoOutput(true);
      conn.setRequestProperty("Authorization", "Bearer " + tok);
      conn.setRequestProperty("X-Tordebex-Edition", prefs(app).getString("edition", "personal"));
      conn.setRequestProperty("Content-Type", "application/json");
      try (OutputStream os = conn.getOutputStream()) {
        // An empty string stands in for a null call id in the body.
        os.write(new JSONObject().put("callId", callId == null ? "" : callId).toString().getBytes(StandardCharsets.UTF_8));
      }
      conn.getResponseCode();
      conn.disconnect();
    } catch (Exception ignored){} }, "tordebex-push-ack").start();
  }

  // ─── FCM delivery (opt-in) ──────────────────────────────────────────────────────────────────────────
  /** Pushes compiled in at all. */
  static boolean pushBuilt(){
    // Checks only that the Push class can be loaded; any throwable means push is not built in.
    try { Class.forName("com.tordebex.app.Push"); return true; } catch (Throwable t){ return false; }
  }

  /** Store the push token and register it on the server for the active account and every stored one. */
  static void uploadPushToken(Context c, String fcm){
    // Empty or null tokens are ignored; otherwise the token is stored at once, before any upload.
    if (fcm == null || fcm.isEmpty()) return;
    prefs(c).edit().putString("fcmToken", fcm).apply();
    Context app = c.getApplicationContext();
    new Thread(() -> {
      JSONObject accs = accounts(app);
      LinkedHashSet<Long> uids = new LinkedHashSet<>();
      // The ordered set puts the active uid first and drops its duplicate key from accts.
      if (uid(app) != 0) uids.add(uid(app));   // the active account first
      Iterator<String> it = accs.keys();
      // Keys that are not numbers are skipped.
      while (it.hasNext()) { try { uids.add(Long.parseLong(it.next())); } catch (Exception ignored){} }
      String server = prefs(app).getString("server", null);
      if (server == null) return;
      for (long u : uids){
        try {
          // The active account without a stored entry still gets its token through tokenOf's
          // fallback.
          String tok = tokenOf(app, u); if (tok == null) continue;
          // Each account sends its own stored edition; the active account without an entry uses
          // the active edition.
          String edition = accs.optJSONObject(String.valueOf(u)) != null
            ? accs.optJSONObject(String.valueOf(u)).optString("e", "personal")
            : prefs(app).getString("edition", "personal");
          HttpURLConnection conn = (HttpURLConnection) new URL(server + "/api/push/fcm-token").openConnection();
          conn.setRequestMethod("POST");
          conn.setConnectTimeout(15000); conn.setReadTimeout(20000); conn.setDoOutput(true);
          conn.setRequestProperty("Authorization", "Bearer " + tok);
          conn.setRequestProperty("X-Tordebex-Edition", edition);
          conn.setRequestProperty("Content-Type", "application/json");
          // `app` tells the server which app package the token belongs to.
          try (OutputStream os = conn.getOutputStream()){
            os.write(new JSONObject().put("token", fcm).put("app", app.getPackageName()).toString().getBytes(StandardCharsets.UTF_8));
          }
          int code = conn.getResponseCode();
          // Only the ACTIVE account's answer decides whether the server pushes. The already-sent record is
          // written even if reading that answer fails — then push stays off.
          if (code < 400 && u == uid(app)){
            boolean on = false;
            try (InputStream is = conn.getInputStream()){
              ByteArrayOutputStream b = new ByteArrayOutputStream(); byte[] buf = new byte[4096]; int n;
              while ((n = is.read(buf)) > 0) b.write(buf, 0, n);
              on = new JSONObject(new String(b.toByteArray(), "UTF-8")).optBoolean("enabled");
            } catch (Exception ignored){}
            // fcmSent pairs the push token with the session token's hash; pushServer stays false
            // unless the answer holds "enabled": true.
            prefs(app).edit().putString("fcmSent", fcm + "|" + tok.hashCode())
              .putBoolean("pushServer", on).apply();
          }
          conn.disconnect();
        } catch (Exception ignored){}
      }
    }, "tordebex-push-token").start();
  }

  /** Turn push delivery on, through the Push class when it is built in. */
  static void startPush(Context c){
    // Calls Push.start(Context) by reflection; any failure, including a missing class, is ignored.
    try { Class.forName("com.tordebex.app.Push").getMethod("start", Context.class).invoke(null, c); }
    catch (Throwable t){}
  }

  // ─── The work loop (messages + media), strictly one page at a time ────────────────────────────────────
  private void workLoop(){
    long recheck = 0;        // every 6 hours the cursor steps back 1000 messages and re-reads them
    long chatsFetched = 0;   // the chat list is refreshed every 30 minutes, or sooner for an unknown chat
    while (!stop){
      try {
        // Fetched each cycle, so after an account switch the next cycle writes to the new
        // account's store.
        LocalStore ls = LocalStore.get(this, uid(this));
        long since = ls.metaLong("syncId");
        // recheck starts at 0, so the first cycle steps back too. Example: syncId 5400 restarts at
        // 4400, and 300 restarts at 0.
        if (System.currentTimeMillis() - recheck > 21600000) { since = Math.max(0, since - 1000); recheck = System.currentTimeMillis(); }
        boolean unknownChats = false;
        for (int pages = 0; pages < 200 && !stop; pages++) { // ~60k messages per cycle at most; the rest waits for the next minute
          JSONObject page = new JSONObject(http("GET", "/api/sync/messages?limit=300&since=" + since, null));
          JSONArray msgs = page.getJSONArray("messages");
          if (msgs.length() > 0) {
            ls.putMessages(msgs);
            // Any message whose chat is missing from the store marks the chat list for fetching
            // after paging.
            for (int i = 0; i < msgs.length(); i++) if (ls.chat(msgs.getJSONObject(i).optLong("chatId")) == null) unknownChats = true;
          }
          // The cursor only moves forward; a page without lastId keeps it.
          since = Math.max(since, page.optLong("lastId", since));
          // The stored syncId only grows, so the step-back above is never saved.
          if (since > ls.metaLong("syncId")) ls.setMeta("syncId", String.valueOf(since));
          // Paging stops when the server reports no more pages.
          if (!page.optBoolean("more")) break;
        }
        // A message for a chat this phone doesn't know brings the chat list along; otherwise names and
        // avatars are refreshed every 30 minutes.
        if (unknownChats || System.currentTimeMillis() - chatsFetched > 1800000){
          // The whole chat list replaces what the store holds through putChats.
          ls.putChats(new JSONArray(http("GET", "/api/sync/chats", null)));
          chatsFetched = System.currentTimeMillis();
        }
        // Media runs after messages so rows synced this cycle can already be fetched.
        downloadMedia(ls);
        BackupManager.runIfDue(this);
        // Reached only when every step above succeeded.
        status = "Up to date";
      } catch (HttpError e){ signedOut(e);
      } catch (Exception e){ status = "Waiting for internet"; }
      // Waits a minute, or less when poke() signals new messages.
      sleep(60000);
    }
  }

  // Whether the active network is unmetered.
  static boolean unmetered(Context c){
    ConnectivityManager cm = (ConnectivityManager) c.getSystemService(CONNECTIVITY_SERVICE);
    Network n = cm.getActiveNetwork();
    NetworkCapabilities nc = n == null ? null : cm.getNetworkCapabilities(n);
    // No active network or no capabilities counts as metered.
    return nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
  }

  // Download cap per loop cycle (~one minute apart).
  private static final long MEDIA_CAP = 200L * 1024 * 1024;

  private void downloadMedia(LocalStore ls) throws Exception {
    // The media preference defaults to "always".
    String policy = prefs(this).getString("media", "always");
    boolean unmetered = unmetered(this);
    byte[] key = TordebexCrypto.dataKey(this);
    // Example: after 190 MiB the budget is still positive, so a following 50 MiB file is fetched
    // and the cycle ends at 240 MiB.
    long budget = MEDIA_CAP; // spent across ALL files of this cycle, not per file
    // At most 40 jobs per cycle; job[0] is the upload path and job[1] a time in milliseconds.
    for (String[] job : ls.missingMedia(40)) {
      if (stop || budget <= 0) break;
      String url = job[0]; long age = System.currentTimeMillis() - Long.parseLong(job[1]);
      // Example: under "wifi" on mobile data, media 3 days old is skipped while media 12 days old
      // is fetched.
      if ("wifi".equals(policy) && !unmetered && age < 10L*24*3600000) continue; // "wifi" waits for Wi-Fi, except for media older than 10 days
      HttpURLConnection c = conn("GET", "/uploads/" + url, 60000);
      try {
        int code = c.getResponseCode();
        // continue still runs the finally block, so the connection is closed.
        if (code == 404 || code == 410) { ls.markGone(url); continue; } // no longer on the server
        // Other errors leave downloadMedia and reach workLoop's catch, where a 401 signs out.
        if (code >= 400) throw new HttpError(code);
        // Written to a .part file first so a broken download never sits at the final name.
        File out = ls.mediaFile(url), tmp = new File(out.getPath() + ".part");
        long size;
        try (InputStream is = c.getInputStream(); FileOutputStream fos = new FileOutputStream(tmp)){
          size = TordebexCrypto.encryptStream(key, is, fos);  // streamed, never buffered whole
        }
        // A failed rename deletes the temp file and leaves the media unmarked and uncharged to the
        // budget.
        if (!tmp.renameTo(out)){ tmp.delete(); continue; }
        // Marked only after the rename, with the byte count encryptStream returned.
        ls.markMedia(url, size); budget -= size;
      } finally { c.disconnect(); }
    }
  }

  // ─── The bridge's live state ──────────────────────────────────────────────────────────────────────────
  static JSONObject info(Context c){
    // An exception stops filling at that point, but the fields already set are still returned.
    JSONObject o = new JSONObject();
    try {
      SharedPreferences p = prefs(c);
      o.put("background", enabled(c));
      o.put("running", running != null);
      // "Off" whenever no instance is running, whatever status last held.
      o.put("status", running != null ? status : "Off");
      o.put("media", p.getString("media", "always"));
      o.put("push", pushBuilt()); o.put("pushToken", p.getString("fcmToken", null) != null);
      o.put("pushMode", pushMode(c));
      o.put("telecom", TordebexConnectionService.wanted());
      o.put("mic", c.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
      o.put("camera", c.checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
      o.put("sdk", Build.VERSION.SDK_INT);
      long uid = uid(c);
      // Store counts appear only when an active uid exists.
      if (uid > 0){
        LocalStore ls = LocalStore.get(c, uid);
        o.put("messages", ls.count("msgs")); o.put("chats", ls.count("chats"));
        o.put("files", ls.mediaNames().size()); o.put("bytes", ls.sizeOnPhone());
        o.put("syncId", ls.metaLong("syncId"));
      }
      // Device maker, for maker-specific background advice.
      o.put("brand", (Build.MANUFACTURER == null ? "" : Build.MANUFACTURER).toLowerCase(Locale.ROOT));
      o.put("overlay", Settings.canDrawOverlays(c));
      o.put("lastPush", p.getLong("lastPush", 0));  // when the last push arrived
      // True when the app is exempt from battery optimisation.
      o.put("batteryFree", ((PowerManager) c.getSystemService(POWER_SERVICE)).isIgnoringBatteryOptimizations(c.getPackageName()));
      o.put("notifications", Build.VERSION.SDK_INT < 33 || c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
      // Full-screen call notifications need a separate grant from API 34 on.
      if (Build.VERSION.SDK_INT >= 34) o.put("fullScreen", ((NotificationManager) c.getSystemService(NOTIFICATION_SERVICE)).canUseFullScreenIntent());
      else o.put("fullScreen", true);   // older versions never ask for it
      // Backup details are added last, into the same object.
      BackupManager.addInfo(c, o);
    } catch (Exception e){}
    return o;
  }

  /** Next run time of a backup scheduled at "HH:MM" (default 02:00), daily/weekly/monthly, given the last run
   *  `base` (0 = never): no earlier than a period minus 3 hours after the last run, and not anchored more than
   *  a day in the past. */
  static long nextTime(String at, String freq, long base){
    int hh = 2, mm = 0;
    // Example: "7" parses hh as 7 and then fails on the minutes, giving 07:00; an unreadable hour
    // keeps 02:00.
    try { String[] hv = at.split(":"); hh = Integer.parseInt(hv[0]); mm = Integer.parseInt(hv[1]); } catch (Exception e){}
    // A month is counted as 30 days.
    long period = "monthly".equals(freq) ? 30L*86400000 : "weekly".equals(freq) ? 7L*86400000 : 86400000;
    // The anchor is never more than one day before now, so an old last run doesn't start the
    // search far in the past.
    long anchor = Math.max(base, System.currentTimeMillis() - 86400000);
    Calendar cal = Calendar.getInstance(); cal.setTimeInMillis(anchor);
    cal.set(Calendar.HOUR_OF_DAY, hh); cal.set(Calendar.MINUTE, mm);
    cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0);
    // Example: daily, last run on day D at 02:05 and now D at 12:00, gives a floor of D+1 at 02:05
    // minus 3 h, that is D at 23:05; the loop moves D 02:00 forward one day, giving D+1 at 02:00.
    // With no run yet, the floor is now.
    long floor = base > 0 ? base + period - 3 * 3600000 : System.currentTimeMillis();
    while (cal.getTimeInMillis() < floor) cal.add(Calendar.DAY_OF_MONTH, 1);
    // Returns the first daily time at the set hour and minute that is not before the floor.
    return cal.getTimeInMillis();
  }
}
