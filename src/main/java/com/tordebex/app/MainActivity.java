/*
 * Runs the web app inside one WebView and links it to the phone through a JavaScript bridge
 * object, custom WebView and Chrome clients, and static methods that reach the live instance
 * through the current field. The stored server address drives most of it: it is loaded at start,
 * compared with request origins to decide what is served from local files or kept inside the view,
 * and moved by followServer() when a server's /api/app-config names a new address. Native results
 * go back to the page as script run on the UI thread, mostly through js() and event(). One-shot
 * handoffs, such as shared content and notification actions, wait in volatile fields until the
 * page takes them. Call state reported by the page drives audio routing, the proximity lock,
 * phone-call hold detection and picture-in-picture.
 */
package com.tordebex.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.telecom.DisconnectCause;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

/** Hosts the Tordebex web app in a WebView and bridges it to Android features. */
public class MainActivity extends Activity {

    /**
     * Asked by followServer() when the current server gives no answer, and accepted as a move
     * target without being asked a second time.
     */
    private static final String HOME_SERVER = "https://app-server.example";
    /**
     * The address stored when nothing else is set. It is also the input hint, the target of both
     * one-time migrations, and the one origin whose certificate errors are always refused. Both
     * constants hold the same address here, but the code reads them for different jobs.
     */
    private static final String DEFAULT_SERVER = "https://app-server.example";
    /**
     * Main preferences file. It holds the "server" address, the "certSha256" pin and the one-time
     * migration flags.
     */
    private static final String PREFS = "tordebex";
    /**
     * Channel id created in createChannel() and used by every notification builder in this class
     * on API 26+.
     */
    private static final String CHANNEL = "messages";
    /** Local-network, localhost and quick-tunnel addresses. */
    private static boolean isTemporary(String server) {
        // A string without a scheme, such as a bare host and port, may parse with no host. It then
        // counts as temporary, so the migration replaces it.
        String host = Uri.parse(server).getHost();
        if (host == null) return true;
        // The last pattern covers only 172.16 to 172.31. For example, 172.20.x.x matches while
        // 172.32.x.x and 172.15.x.x do not. Each check works on the host text alone, with no DNS
        // lookup.
        return host.endsWith(".trycloudflare.com") || host.equals("localhost")
            || host.startsWith("10.") || host.startsWith("192.168.")
            || host.matches("172\\.(1[6-9]|2\\d|3[01])\\..*");
    }
    /** Addresses on sslip.io. */
    private static boolean onOldAddress(String server) {
        // Nothing stored means there is nothing to move off.
        if (server == null) return false;
        String host = Uri.parse(server).getHost();
        // A suffix test, so every subdomain under that name also counts.
        return host != null && host.endsWith("sslip.io");
    }
    /** Asks a server which address the app should use: null when it can't be
     *  reached or isn't a Tordebex server, empty when it names no valid address. */
    private static String configuredServer(String from) {
        // A null result means "no usable answer" and lets followServer() try the home server. An
        // empty result means the server replied but named nothing valid.
        HttpURLConnection con = null;
        try {
            // The path is appended straight to the address, so the address must carry no trailing
            // slash. askServer() and the connect-link handler both strip one.
            con = (HttpURLConnection) new URL(from + "/api/app-config").openConnection();
            // Six-second limits keep the background check short. Caching is off so a changed
            // answer is seen on the next check.
            con.setConnectTimeout(6000); con.setReadTimeout(6000); con.setUseCaches(false);
            // Any status other than 200 is treated like an unreachable server.
            if (con.getResponseCode() != 200) return null;
            InputStream in = con.getInputStream(); java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            // Reading stops once at least 8192 bytes are held. Because the size is checked before
            // each read, at most one more 2048-byte chunk is added after that. A zero-length read
            // also ends the loop.
            byte[] b = new byte[2048]; int n; while ((n = in.read(b)) > 0 && out.size() < 8192) out.write(b, 0, n);
            JSONObject config = new JSONObject(out.toString("UTF-8"));
            // A reply whose "app" field is not "tordebex" is treated as a foreign server.
            if (!"tordebex".equals(config.optString("app"))) return null;
            String mobile = config.optString("server", "");
            // Only https with a host made of letters, digits, dots and hyphens and an optional
            // port passes. An address with a path, a query or a trailing slash comes back as the
            // empty string. A network or JSON failure lands in the catch and gives null.
            return mobile.matches("https://[A-Za-z0-9.-]+(:\\d+)?") ? mobile : "";
        } catch (Exception e) { return null; }
        finally { if (con != null) con.disconnect(); }
    }

    /** Follows the address the current server (or the home server) points to,
     *  once the new address confirms itself. */
    private volatile boolean following = false;
    /**
     * Makes at most three network checks on a new thread and switches the stored address only when
     * the target itself replies as a valid server.
     */
    private void followServer() {
        if (following) return; following = true;
        // Captured before the thread starts, so the switch can later be cancelled if the user
        // changed servers in the meantime.
        final String from = prefs.getString("server", DEFAULT_SERVER);
        new Thread(() -> {
            try {
                String mobile = configuredServer(from), canonical = HOME_SERVER;
                // The home server is asked only when the current one gave no answer at all and is
                // not already home. If home replies but names nothing valid, home itself becomes
                // the target. For example, current unreachable and home answering "" gives mobile
                // = HOME_SERVER.
                if (mobile == null && !from.equals(canonical)) { String home = configuredServer(canonical); if (home != null) mobile = home.isEmpty() ? canonical : home; }
                // Stops when there is no answer, no valid address, or the address already in use.
                if (mobile == null || mobile.isEmpty() || mobile.equals(from)) return;
                // The new address must answer /api/app-config itself before the app moves to it.
                // The home address is the only target accepted without this second request.
                String verifyFrom = mobile.equals(canonical) ? mobile : configuredServer(mobile); if (verifyFrom == null) return;
                final String target = mobile;
                // Back on the UI thread, the move is dropped when the stored server no longer
                // equals the one that was asked.
                runOnUiThread(() -> { if (!from.equals(prefs.getString("server", ""))) return;
                    // The old certificate pin is removed because it belongs to another server.
                    // errorShown is reset so a failure at the new address shows its own dialog.
                    prefs.edit().putString("server", target).remove("certSha256").apply(); errorShown = false; web.loadUrl(target); });
            } finally { following = false; }
        }).start();
    }
    /**
     * Request codes tell the results apart in onActivityResult() and onRequestPermissionsResult().
     * REQ_MEDIA is also used when the file chooser asks for the camera, but that result is acted
     * on only while a WebView media request is pending.
     */
    private static final int REQ_FILE = 1, REQ_MEDIA = 2, REQ_GEO = 3, REQ_NOTIFY = 4;
    private static final int REQ_CONTACTS = 5, REQ_SIM = 6;
    private static final int REQ_FOLDER = 11, REQ_RESTORE = 12, REQ_SAVEAS = 13;
    private static final int REQ_SETUP = 14;
    private static final int REQ_SCREEN = 15;
    /**
     * Limit per shared file, 200 × 1024 × 1024 bytes. It applies both to the size a provider
     * reports and to the bytes actually copied.
     */
    private static final long SHARE_MAX_BYTES = 209715200L;
    /**
     * Files beyond this many accepted ones are counted as skipped, not copied.
     */
    private static final int SHARE_MAX_FILES = 30;

    /**
     * The ShareWebView made in onCreate(). Static hooks null-check it because a service may call
     * in before or after the activity has one.
     */
    private WebView web;
    private SharedPreferences prefs;
    /**
     * The chooser callback WebView is waiting on. It must be answered once, so a new chooser first
     * answers any old one with null.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * WebView camera or microphone request held while the Android permission dialog is open.
     */
    private PermissionRequest pendingMedia;
    /**
     * Geolocation callback and its origin, held while the location permission dialog is open.
     */
    private GeolocationPermissions.Callback geoCallback;
    private String geoOrigin;
    /**
     * Time of the last back press the page did not handle, for the two-second double-press exit.
     */
    private long lastBack = 0;
    /** Files last returned by the file picker; trimVideo() looks for its source among them. */
    private Uri[] lastPicked = null;
    /**
     * The fullscreen video view laid over the window, and the callback that must be told when it
     * goes away.
     */
    private View fullView = null;
    private WebChromeClient.CustomViewCallback fullCallback = null;
    /**
     * Limits the app to one "can't reach" dialog. It is cleared when a page finishes, when the
     * user retries and when the server changes.
     */
    private boolean errorShown = false;
    /**
     * Incremented for each notification so none replaces another. downloadedNotice() also uses it
     * as the PendingIntent request code so every notice keeps its own open intent.
     */
    private int notifyId = 100;
    /**
     * A static initialiser, so this is when the class was loaded in the current process. It
     * changes only in a new process.
     */
    static final long STARTED_AT = System.currentTimeMillis();
    /** The live activity, for static callbacks from services. */
    private static volatile MainActivity current;
    /**
     * Written by takeNotificationIntent() and cleared by the bridge's takeIntent(), so each action
     * reaches the page once.
     */
    private volatile String pendingIntent = null;  // {"openChat":..}|{"callId":..,"answer":bool}|{"uid":..}
    /** Backup file picked for restore. */
    private Uri restoreUri   = null;
    /** JSON describing content shared into the app, until the page takes it. */
    private volatile String pendingShare = null;
    /**
     * Shared by the call-state listener, the audio-mode poll and holdFromPhone(), so a hold or
     * release is reported to the page once whichever source sees it first.
     */
    private boolean heldByPhone = false;     // our call is on hold for a phone call
    /**
     * Runs holdTick on the main thread. watchPhoneCall() removes pending ticks before every change
     * so only one poll loop exists.
     */
    private final Handler holdWatch = new Handler(android.os.Looper.getMainLooper());

    /**
     * Indexed by the value routeType() returns. Index 0 is the empty id for devices that are not
     * offered.
     */
    private static final String[] ROUTE_IDS = { "", "speaker", "earpiece", "bluetooth", "headset" };
    /** Live listener object, typed Object so this compiles on every API level. */
    private Object commListener = null;
    /** Set by the page while a call, and a video call, is in progress. */
    private volatile boolean inCall = false, inVideoCall = false;
    /**
     * Created on first use and kept for the activity's lifetime.
     */
    private PowerManager.WakeLock proxLock;
    /**
     * MediaStore entry made for a camera photo before the chooser opens. It is deleted whenever
     * the result does not use it.
     */
    private Uri cameraUri;

    /** Passes a SIM logout to the page. */
    static void onSimLogout(String reason) {
        // String.valueOf turns a null reason into the text "null". JSONObject.quote then makes any
        // reason a valid JavaScript string literal.
        MainActivity me = current;
        if (me != null) me.js("window.TordebexOnSimLogout && window.TordebexOnSimLogout("
            + JSONObject.quote(String.valueOf(reason)) + ")");
    }

    /** Screen-share state from ScreenShareService into the page. */
    static void screenShareEvent(String type, int at, int total) {
        // Returns quietly when no activity or view exists. The script runs on the UI thread, where
        // evaluateJavascript must be called, and errors are swallowed.
        MainActivity a = current; if (a == null || a.web == null) return;
        a.runOnUiThread(() -> { try { a.web.evaluateJavascript(
            "window.NXScreenShare&&NXScreenShare.on('" + type + "'," + at + "," + total + ")", null); } catch (Exception ignore) {} });
    }
    /**
     * Returns false when nothing can take the frame. Otherwise done runs exactly once: after the
     * script finishes, or at once when the call throws.
     */
    static boolean screenShareFrame(String data, Runnable done) {
        MainActivity a = current; if (a == null || a.web == null) return false;
        a.runOnUiThread(() -> { try { a.web.evaluateJavascript(
            "window.NXScreenShare&&NXScreenShare.frame('" + data + "')", v -> done.run()); } catch (Exception e) { done.run(); } });
        return true;
    }

    /** Stays visible to the renderer while the screen is being shared, even when
     *  its window is hidden. */
    static class ShareWebView extends WebView {
        /**
         * Used as the app's only WebView so the override below applies to the page.
         */
        ShareWebView(Context ctx) { super(ctx); }
        @Override protected void onWindowVisibilityChanged(int visibility) {
            // While ScreenShareService reports it is running, any non-visible window state is
            // passed on as VISIBLE, so the renderer keeps drawing frames. At other times the real
            // state passes through.
            super.onWindowVisibilityChanged(visibility != View.VISIBLE && ScreenShareService.running ? View.VISIBLE : visibility);
        }
    }


    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read first because the migrations, serverOrigin() and every bridge call depend on it.
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        /** Dark system bars to match the page. */
        getWindow().setStatusBarColor(Color.parseColor("#0B1026"));
        getWindow().setNavigationBarColor(Color.parseColor("#0B1026"));
        // The view is resized when the keyboard opens, so inputs at the bottom stay visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Created before any notification can be posted on this channel.
        createChannel();
        SyncService.channels(this);
        /** Service worker requests don't pass through the WebViewClient, so
         *  local media is served to them here too. */
        if (Build.VERSION.SDK_INT >= 24) try { android.webkit.ServiceWorkerController.getInstance().setServiceWorkerClient(new android.webkit.ServiceWorkerClient() {
            // localMedia() decides alone. Returning null sends the worker's request to the
            // network. Any failure to install the client is ignored, and the app then runs without
            // it.
            @Override public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) { return localMedia(request); } }); } catch (Exception ignored) {}
        /** A notification tap may have launched us. */
        takeNotificationIntent(getIntent());
        // takeNotificationIntent() ran before the view existed, so it only queued pendingIntent
        // for takeIntent().
        web = new ShareWebView(this);
        // From here on, static hooks from services reach this instance. onDestroy() clears it only
        // if no newer activity replaced it.
        current = this;
        web.setBackgroundColor(Color.parseColor("#0B1026")); // no white flash
        // The WebView is the whole content view. The fullscreen video view is added on top of the
        // decor view instead.
        setContentView(web);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setGeolocationEnabled(true);
        // The page cannot load file: URLs. Content URIs stay readable, which picked and shared
        // files rely on.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        s.setSupportMultipleWindows(false);
        // An https page may not load any http subresource.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        /** Marks the user agent as the Android app. */
        s.setUserAgentString(s.getUserAgentString() + " TordebexAndroid/1.0");
        // Session cookies persist across starts. onPause() flushes them to disk.
        CookieManager.getInstance().setAcceptCookie(true);

        // The global name the page calls. The download script in saveFromPage() calls
        // TordebexAndroid.saveFile through it.
        web.addJavascriptInterface(new Bridge(), "TordebexAndroid");
        web.setWebViewClient(new Client());
        web.setWebChromeClient(new Chrome());
        /** Downloads are fetched by the page and saved through the bridge. */
        web.setDownloadListener((url, ua, cd, mime, length) -> saveFromPage(url, guessName(url, cd), mime));

        // On API 33+ notifications need a runtime grant, so it is asked for at the first start
        // that finds it missing.
        if (Build.VERSION.SDK_INT >= 33) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIFY);
            }
        }

        // Read before the migrations, which write a server address and would otherwise hide a
        // first run.
        boolean firstRun = prefs.getString("server", null) == null;
        /** One-time move off an unset or temporary server address. */
        if (!prefs.getBoolean("moved16", false)) {
            // Each migration flag is stored in the same edit as the change, so it runs once per
            // install. For example, a stored address on a 192.168 network is replaced by the
            // default and its pin dropped.
            String was = prefs.getString("server", null);
            SharedPreferences.Editor e = prefs.edit().putBoolean("moved16", true);
            if (was == null || isTemporary(was)) e.putString("server", DEFAULT_SERVER).remove("certSha256");
            e.apply();
        }
        /** One-time move off sslip.io addresses, in both preference stores. */
        if (!prefs.getBoolean("moved284", false)) {
            SharedPreferences.Editor e = prefs.edit().putBoolean("moved284", true);
            if (onOldAddress(prefs.getString("server", null))) e.putString("server", DEFAULT_SERVER).remove("certSha256");
            e.apply();
            // The sync service keeps its own copy of the address, so the old one is replaced there
            // too. That store has no pin to remove.
            SharedPreferences sp = SyncService.prefs(this);
            if (onOldAddress(sp.getString("server", null))) sp.edit().putString("server", DEFAULT_SERVER).apply();
        }

        // Shared content is staged before any page loads. It waits in pendingShare until the page
        // asks.
        takeShareIntent(getIntent());
        // True also when the link names the server already in use; it is then loaded without a
        // dialog.
        if (handleConnectLink(getIntent())) return;   // page loads after the user's choice
        // On a first run the welcome dialog loads the page only after the user connects.
        if (firstRun) askServer(true); else web.loadUrl(prefs.getString("server", DEFAULT_SERVER));
        // Runs in the background, so the page loads at the stored address while a move is checked.
        followServer();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent() return the newest intent. The handlers are tried in order and the
        // first that claims it stops the rest.
        setIntent(intent);
        if (takeShareIntent(intent)) return;
        if (takeNotificationIntent(intent)) return;
        handleConnectLink(intent);
    }

    /** Handles tordebex://connect?server=… links. Only the address is carried;
     *  the user confirms before the app switches to it. */
    private boolean handleConnectLink(Intent intent) {
        // Accepts the bare app scheme and any scheme beginning with "tordebex-". Every other
        // intent returns false so normal loading goes on.
        Uri data = intent == null ? null : intent.getData();
        String scheme = data == null ? null : data.getScheme();
        if (scheme == null || !(scheme.equals("tordebex") || scheme.startsWith("tordebex-"))) return false;
        if (!"connect".equals(data.getHost())) return false;
        String to = data.getQueryParameter("server");
        if (to == null) return false;
        Uri addr = Uri.parse(to.trim());
        if (!"https".equals(addr.getScheme()) || addr.getAuthority() == null || addr.getAuthority().isEmpty()) {
            // Returning false lets onCreate() load the stored server as usual.
            toast("That link has no valid server address"); return false;
        }
        String server = "https://" + addr.getAuthority();
        // Already the current server, so there is no dialog.
        if (server.equals(prefs.getString("server", ""))) { web.loadUrl(server); return true; }
        // The dialog cannot be dismissed without a choice, so the page always loads afterwards.
        new AlertDialog.Builder(this)
            .setTitle("Connect to this Tordebex server?")
            .setMessage(server + "\n\nOnly continue if you opened this from your own Tordebex server's download page.")
            .setCancelable(false)
            .setPositiveButton("Connect", (d, w) -> {
                // The pin is cleared because it was taken for another server.
                prefs.edit().putString("server", server).remove("certSha256").apply();
                errorShown = false; web.loadUrl(server);
            })
            .setNegativeButton("Cancel", (d, w) -> {
                String was = prefs.getString("server", null);
                // Cancel goes back to the previous server. With none stored, it goes to the
                // non-cancellable welcome dialog.
                if (was == null) askServer(true); else web.loadUrl(was);
            })
            .show();
        return true;
    }

    /** Lets the user type a different server address; empty means the default. */
    private void askServer(boolean first) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // 20 dp in pixels at this screen density.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad / 2, pad, 0);

        TextView note = new TextView(this);
        note.setText("Only needed for testing with a different Tordebex server. Leave empty to use Tordebex's own server.");
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setHint(DEFAULT_SERVER);
        // Prefilled with the current address so small edits are easy.
        input.setText(prefs.getString("server", ""));
        box.addView(note);
        box.addView(input);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle(first ? "Welcome to Tordebex" : "Tordebex server")
            .setView(box)
            .setCancelable(!first)
            .setPositiveButton("Connect", (d, w) -> {
                String v = input.getText().toString().trim();
                if (v.isEmpty()) v = DEFAULT_SERVER;
                if (!v.startsWith("http://") && !v.startsWith("https://")) v = "https://" + v;
                while (v.endsWith("/")) v = v.substring(0, v.length() - 1);
                // Reconnecting to the same address keeps its pin.
                if (!v.equals(prefs.getString("server", ""))) {
                    // A different address is a different server: its pin, if any,
                    // does not mean anything there.
                    prefs.edit().putString("server", v).remove("certSha256").apply();
                }
                // A failure at this address gets its own error dialog.
                errorShown = false;
                web.loadUrl(v);
            });
        if (!first) builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    private String serverOrigin() {
        Uri base = Uri.parse(prefs.getString("server", DEFAULT_SERVER));
        return base.getScheme() + "://" + base.getAuthority();
    }

    /**
     * Returns SHA-256 over the certificate's DER bytes as upper-case hex pairs. Pairs are joined
     * by colons with a line break before every eighth pair, so 32 bytes show as four lines of
     * eight. A null result makes the SSL handler refuse.
     */
    private static String fingerprint(SslCertificate cert) {
        try {
            byte[] der = null;
            // API 29+ gives the X.509 object directly. Older levels read the encoded bytes from
            // the certificate's saved state bundle.
            if (Build.VERSION.SDK_INT >= 29 && cert.getX509Certificate() != null)
                der = cert.getX509Certificate().getEncoded();
            else
                der = SslCertificate.saveState(cert).getByteArray("x509-certificate");
            if (der == null) return null;
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            byte[] h = md.digest(der);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < h.length; i++) {
                if (i > 0) sb.append(i % 8 == 0 ? "\n" : ":");
                sb.append(String.format("%02X", h[i]));
            }
            return sb.toString();
        } catch (Exception e) { return null; }
    }

    /**
     * Maps a device to a ROUTE_IDS index: 1 speaker, 2 earpiece, 3 Bluetooth, 4 wired or USB
     * headset. 0 means the device is never offered.
     */
    private static int routeType(AudioDeviceInfo d) {
        switch (d.getType()) {
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: return 1;
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: return 2;
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO: return 3;
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_USB_HEADSET: return 4;
            default:
                // BLE headsets exist only from API 31, so there they count as Bluetooth.
                return Build.VERSION.SDK_INT >= 31 && d.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET ? 3 : 0;
        }
    }

    /** Every device the call could be routed to right now. The speaker is
     *  always listed, even when the system does not report it. */
    private List<String[]> listRoutes() {
        // Builds the list of {id, name} pairs that audioRoutes() sends to the page and that
        // audioHas() searches.
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        List<String[]> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        List<AudioDeviceInfo> devices = new ArrayList<>();
        // API 31+ lists only devices usable for calls. Older levels list every output, and
        // routeType() filters them.
        if (Build.VERSION.SDK_INT >= 31) devices.addAll(am.getAvailableCommunicationDevices());
        else for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) devices.add(d);
        /** With a wired headset connected, the earpiece is not offered. */
        boolean wired = false; for (AudioDeviceInfo d : devices) if (routeType(d) == 4) wired = true;
        for (AudioDeviceInfo d : devices) {
            int t = routeType(d);
            // One entry per kind: the first Bluetooth device found names the entry, and later
            // devices of that kind are skipped.
            if (t == 0 || seen.contains(ROUTE_IDS[t]) || (t == 2 && wired)) continue;
            seen.add(ROUTE_IDS[t]);
            String name = t == 1 ? "Speaker" : t == 2 ? "Phone earpiece" : t == 4 ? "Wired headset" : "Bluetooth";
            /** Bluetooth devices are named after the product when it is known. */
            if (t == 3 && d.getProductName() != null && d.getProductName().length() > 0) name = d.getProductName().toString();
            out.add(new String[]{ ROUTE_IDS[t], name });
        }
        // Added at the front, so speaker is always first when the system omitted it.
        if (!seen.contains("speaker")) out.add(0, new String[]{ "speaker", "Speaker" });
        /** Phones may leave the earpiece out of the device list; it is added
         *  when the device has telephony and no wired headset. */
        if (!seen.contains("earpiece") && !wired && getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
            out.add(1, new String[]{ "earpiece", "Phone earpiece" });
        return out;
    }

    /** Whether this kind of output is currently available. */
    private boolean audioHas(String id) {
        // Rebuilds the whole route list on every call.
        for (String[] r : listRoutes()) if (r[0].equals(id)) return true;
        return false;
    }

    /**
     * Returns one of the ROUTE_IDS strings, which is what the page and updateProximity() compare
     * against.
     */
    private String currentRoute() {
        /** TordebexConnectionService's route wins while it has one. */
        String owned = TordebexConnectionService.currentRoute();
        if (owned != null) return owned;
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= 31) {
            AudioDeviceInfo d = am.getCommunicationDevice();
            int t = d == null ? 0 : routeType(d);
            // On API 31+, no device or an unmapped one is reported as the earpiece.
            return t != 0 ? ROUTE_IDS[t] : "earpiece";
        }
        // Older levels infer the route from flags: Bluetooth SCO first, then speakerphone, then a
        // headset if one is connected.
        if (am.isBluetoothScoOn()) return "bluetooth";
        if (am.isSpeakerphoneOn()) return "speaker";
        return audioHas("headset") ? "headset" : "earpiece";
    }

    /** Screen-off near the ear, through a proximity wake lock. */
    private void proximity(boolean on) {
        // Failures are ignored, so a device without this lock simply keeps the screen on.
        try {
            if (on) {
                if (proxLock == null) {
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    // On hardware without this lock level nothing is created and later calls do
                    // the same check again.
                    if (!pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return;
                    proxLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "tordebex:ear");
                    // Not reference counted, so repeated acquires are undone by one release.
                    proxLock.setReferenceCounted(false);
                }
                if (!proxLock.isHeld()) proxLock.acquire(4 * 60 * 60 * 1000L);   // backstop, never forever
            } else if (proxLock != null && proxLock.isHeld()) {
                // The screen comes back only once nothing is near the sensor, so it does not light
                // against the ear.
                proxLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
            }
        } catch (Exception ignored) {}
    }

    private void updateProximity() {
        /** Only in a voice call heard through the earpiece. */
        proximity(inCall && !inVideoCall && "earpiece".equals(currentRoute()));
    }

    /** The audio route changed: tell the page and update the proximity lock. */
    static void routeChanged() {
        // Both steps are posted to the UI thread, so this may be called from any thread.
        MainActivity me = current; if (me == null) return;
        me.js("window.TordebexRouteChanged&&window.TordebexRouteChanged()");
        me.runOnUiThread(me::updateProximity);
    }

    /** Listens for communication-device changes on API 31+. */
    private void watchRoute(boolean on) {
        // Older levels have no listener; there the page asks for the route when it needs it.
        if (Build.VERSION.SDK_INT < 31) return;
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        try {
            if (on && commListener == null) {
                // Kept in commListener so the same object can be removed later. The null check
                // stops a second listener being added.
                AudioManager.OnCommunicationDeviceChangedListener l = d -> routeChanged();
                am.addOnCommunicationDeviceChangedListener(getMainExecutor(), l);
                commListener = l;
            } else if (!on && commListener != null) {
                // Cast back because the field is typed Object.
                am.removeOnCommunicationDeviceChangedListener((AudioManager.OnCommunicationDeviceChangedListener) commListener);
                commListener = null;
            }
        } catch (Exception ignored) {}
    }

    /** Switches call audio to the given route; TordebexConnectionService does it
     *  when it can, otherwise the AudioManager is used directly. */
    private boolean routeAudio(String route) {
        // TordebexConnectionService is tried first; only when it declines does the AudioManager
        // change directly.
        if (TordebexConnectionService.routeVia(route)) return true;
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                // Picks the first available device of the wanted kind. It returns false when none
                // matches, and otherwise whatever setCommunicationDevice reports.
                for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
                    int t = routeType(d);
                    if (t != 0 && ROUTE_IDS[t].equals(route)) return am.setCommunicationDevice(d);
                }
                return false;
            }
            // Bluetooth on older levels means speaker off and the SCO link started.
            if ("bluetooth".equals(route)) {
                am.setSpeakerphoneOn(false);
                am.startBluetoothSco();
                am.setBluetoothScoOn(true);
                return true;
            }
            // Every other route stops SCO. Only "speaker" turns the speakerphone on; "headset" and
            // "earpiece" both just turn it off and leave the output to the system.
            am.stopBluetoothSco();
            am.setBluetoothScoOn(false);
            am.setSpeakerphoneOn("speaker".equals(route));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean has(String p) {
        // True only for a current grant.
        return checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Screen capture consent: a grant starts the service; a refusal or missing data tells the
        // page "denied".
        if (req == REQ_SCREEN) {
            if (res == RESULT_OK && data != null) ScreenShareService.start(this, res, data);
            else screenShareEvent("denied", 0, 0);
            return;
        }
        // The three document pickers share one handler, backupResult().
        if (req == REQ_FOLDER || req == REQ_RESTORE || req == REQ_SAVEAS) {
            backupResult(req, res, data); return;
        }
        // Any other request, or a result with no waiting chooser, is ignored.
        if (req != REQ_FILE || fileCallback == null) return;
        Uri[] results = null;
        if (res == RESULT_OK) {
            // Several picked files arrive in ClipData, and a single one in the data URI. With
            // neither, a camera was used and the photo is in the placeholder.
            if (data != null && data.getClipData() != null) {
                int n = data.getClipData().getItemCount();
                results = new Uri[n];
                for (int i = 0; i < n; i++) results[i] = data.getClipData().getItemAt(i).getUri();
            } else if (data != null && data.getData() != null) {
                results = new Uri[] { data.getData() };
            } else if (cameraUri != null) {
                results = new Uri[] { cameraUri };
            }
        } else if (cameraUri != null) {
            // cancelled: drop the placeholder the camera left in MediaStore
            try { getContentResolver().delete(cameraUri, null, null); } catch (Exception ignored) {}
        }
        // A picked file instead of a photo: the placeholder is dropped as well.
        if (res == RESULT_OK && cameraUri != null && (results == null || !Arrays.asList(results).contains(cameraUri)))
            try { getContentResolver().delete(cameraUri, null, null); } catch (Exception ignored) {}
        // Kept so trimVideo() can find the source file among these URIs.
        lastPicked = results;
        // Null tells WebView the pick was cancelled. The callback must be answered once, then
        // cleared.
        fileCallback.onReceiveValue(results);
        fileCallback = null;
        // Reset so the next chooser does not treat an old placeholder as its own.
        cameraUri = null;
    }

    /** Results of the backup folder, restore and save-as pickers, reported to
     *  the page as events. */
    private void backupResult(final int req, int res, Intent data) {
        // A cancelled restore is reported as "restorePicked". Cancelled folder and save-as picks
        // are both reported as a cancelled "folder" event.
        Uri uri = (res == RESULT_OK && data != null) ? data.getData() : null;
        if (uri == null) { /** Cancelled. For a restore, the page is waiting on this. */
            event(req == REQ_RESTORE ? "restorePicked" : "folder", "{\"cancelled\":true}");
            return;
        }
        if (req == REQ_FOLDER) {
            try {
                // A persistable grant keeps the folder usable after restarts. If it cannot be
                // taken, the page gets an error and nothing is stored.
                getContentResolver().takePersistableUriPermission(
                    uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // The URI's last segment is the fallback label when the display name query fails.
                String name = uri.getLastPathSegment();
                try {
                    Uri dir = DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
                    Cursor c = getContentResolver().query(dir, new String[]{ DocumentsContract.Document.COLUMN_DISPLAY_NAME }, null, null, null);
                    if (c != null) { try { if (c.moveToFirst()) name = c.getString(0); } finally { c.close(); } }
                } catch (Exception ignored) {}
                // Stored in the sync service's preferences under "folder" and "folderName".
                SyncService.prefs(this).edit().putString("folder", uri.toString()).putString("folderName", name).apply();
                event("folder", "{\"name\":" + JSONObject.quote(name) + "}");
            } catch (Exception e) {
                event("folder", "{\"error\":\"That folder can't be used for backups. Choose another one.\"}");
            }
        } else if (req == REQ_SAVEAS) {
            // The copy runs off the UI thread. saveBackupAs() opens the picker only when a latest
            // backup exists. Any failure here, including a missing file, ends in the failure
            // toast.
            new Thread(() -> {
                try (InputStream in = new java.io.FileInputStream(BackupManager.latest(this));
                     java.io.OutputStream out = getContentResolver().openOutputStream(uri)) {
                    byte[] buf = new byte[65536]; int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    toast("Backup saved");
                } catch (Exception e) { toast("Couldn't save the backup there"); }
            }).start();
        } else {
            // Kept for restoreBackup(), which runs once the page has the password.
            restoreUri = uri;
            new Thread(() -> {
                // The result of BackupManager.peek is sent as the event body; its message text is
                // sent when it throws.
                try { event("restorePicked", BackupManager.peek(this, uri).toString()); }
                catch (Exception e) { event("restorePicked", "{\"error\":" + JSONObject.quote(e.getMessage() == null ? "Couldn't open this file" : e.getMessage()) + "}"); }
            }).start();
        }
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        if (code == REQ_MEDIA && pendingMedia != null) {
            List<String> granted = new ArrayList<>();
            // Grants only resources whose Android permission is now held. For example, microphone
            // allowed and camera refused grants audio capture alone.
            for (String r : pendingMedia.getResources()) {
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r) && has(Manifest.permission.CAMERA)) granted.add(r);
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r) && has(Manifest.permission.RECORD_AUDIO)) granted.add(r);
            }
            if (granted.isEmpty()) {
                pendingMedia.deny();
                toast("Allow camera and microphone in Settings to make calls");
            } else pendingMedia.grant(granted.toArray(new String[0]));
            pendingMedia = null;
        } else if (code == REQ_GEO && geoCallback != null) {
            // Either location level is enough. Retain is false, so WebView asks again the next
            // time.
            boolean ok = has(Manifest.permission.ACCESS_FINE_LOCATION)
                      || has(Manifest.permission.ACCESS_COARSE_LOCATION);
            geoCallback.invoke(geoOrigin, ok, false);
            if (!ok) toast("Allow location in Settings to share your location");
            geoCallback = null;
        } else if (code == REQ_SETUP) {
            // The page is told after the dialog whatever was granted, and checks the result
            // itself.
            js("window.TordebexOnSetup && window.TordebexOnSetup('perms')");
        } else if (code == REQ_SIM) {
            // SIMs are reported whatever was granted.
            sendSims();
        } else if (code == REQ_CONTACTS) {
            if (has(Manifest.permission.READ_CONTACTS)) sendContacts();
            else { toast("Allow Contacts in Settings to find friends on Tordebex");
                   js("window.TordebexOnContacts && window.TordebexOnContacts(null, 'denied')"); }
        }
    }

    private JSONObject simJson() { return SimGuard.simJson(this); }

    /**
     * The JSON goes as a quoted string, so the page receives text to parse.
     */
    private void sendSims() { js("window.TordebexOnSim && window.TordebexOnSim(" + JSONObject.quote(simJson().toString()) + ")"); }

    /**
     * Can be called from any thread. Before the view exists, the script is dropped.
     */
    private void js(String script) { runOnUiThread(() -> { if (web != null) web.evaluateJavascript(script, null); }); }

    /** Sends up to 3000 contacts with their phone numbers to the page. */
    private void sendContacts() {
        new Thread(() -> {
            JSONArray out = new JSONArray();
            // Rows are grouped by contact id. The linked map keeps the name order from the query.
            Map<String, JSONObject> byId = new java.util.LinkedHashMap<>();
            Uri u = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            String[] cols = {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER };
            try (Cursor c = getContentResolver().query(u, cols,
                    null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE NOCASE ASC")) {
                // The limit counts distinct contacts. Rows without a number are skipped.
                while (c != null && c.moveToNext() && byId.size() < 3000) {
                    String id = c.getString(0), name = c.getString(1), num = c.getString(2);
                    if (num == null) continue;
                    JSONObject row = byId.get(id);
                    if (row == null) {
                        row = new JSONObject();
                        row.put("name", name == null ? "" : name);
                        row.put("phones", new JSONArray());
                        byId.put(id, row);
                    }
                    row.getJSONArray("phones").put(num);
                }
                for (JSONObject row : byId.values()) out.put(row);
                // The array goes in as a JavaScript literal, not as a string.
                js("window.TordebexOnContacts && window.TordebexOnContacts(" + out.toString() + ")");
            } catch (Exception e) {
                js("window.TordebexOnContacts && window.TordebexOnContacts(null, 'error')");
            }
        }).start();
    }

    private android.app.PictureInPictureParams pipParams() {
        // Portrait window shape for the call.
        return new android.app.PictureInPictureParams.Builder()
            .setAspectRatio(new android.util.Rational(9, 16)).build(); // portrait
    }

    /** Treated as started when the microphone permission is granted. */
    private boolean callServiceStarted() {
        return checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED;
    }

    /** Ongoing call notification with a running chronometer. */
    private static final int CALL_NOTIFICATION = 7001;
    /**
     * Cancels, or posts the ongoing call notice. Without notification permission on API 33+
     * nothing is shown.
     */
    private void callNotification(boolean show, boolean isVideo) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (!show) { nm.cancel(CALL_NOTIFICATION); return; }
        if (Build.VERSION.SDK_INT >= 33 && !has(Manifest.permission.POST_NOTIFICATIONS)) return;
        Intent open = new Intent(this, MainActivity.class);
        // Tapping brings the existing activity forward instead of starting a new one. Request code
        // 1 keeps this PendingIntent apart from the message one.
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent back = PendingIntent.getActivity(this, 1, open,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
            ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        b.setSmallIcon(getApplicationInfo().icon)
            .setContentTitle(isVideo ? "Tordebex video call" : "Tordebex voice call")
            .setContentText("Call in progress · tap to return")
            .setOngoing(true).setOnlyAlertOnce(true).setUsesChronometer(true)
            .setWhen(System.currentTimeMillis()).setContentIntent(back);
        b.setCategory(Notification.CATEGORY_CALL);
        nm.notify(CALL_NOTIFICATION, b.build());
    }

    /** A video call goes picture-in-picture when the user leaves the app. */
    @Override protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Only during a video call, and only on API 26+ where picture-in-picture exists.
        if (inCall && inVideoCall && Build.VERSION.SDK_INT >= 26)
            try { enterPictureInPictureMode(pipParams()); } catch (Exception ignored) {}
    }

    @Override public void onPictureInPictureModeChanged(boolean on, Configuration config) {
        super.onPictureInPictureModeChanged(on, config);
        // The page is told whether it is now in the small window.
        if (web != null) web.evaluateJavascript("window.TordebexPip && window.TordebexPip(" + on + ")", null);
    }

    /**
     * Created on every start; recreating an existing channel id is allowed and does not change its
     * importance.
     */
    private void createChannel() {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationChannel c = new NotificationChannel(CHANNEL, "Messages and calls",
                NotificationManager.IMPORTANCE_HIGH);
        c.enableVibration(true);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(c);
    }

    /**
     * Each message notice gets a new id from notifyId, so notices pile up instead of replacing
     * each other.
     */
    private void showNotification(String title, String body) {
        if (Build.VERSION.SDK_INT >= 33 && !has(Manifest.permission.POST_NOTIFICATIONS)) return;
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT, so all message notices share one open intent.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
            ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        b.setSmallIcon(getApplicationInfo().icon)
            .setContentTitle(title).setContentText(body)
            .setStyle(new Notification.BigTextStyle().bigText(body))
            .setAutoCancel(true).setContentIntent(pi);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(notifyId++, b.build());
    }

    /** Notification that opens the downloaded file; it times out after an hour. */
    private void downloadedNotice(String name, Intent open) {
        if (Build.VERSION.SDK_INT >= 33 && !has(Manifest.permission.POST_NOTIFICATIONS)) return;
        try {
            // notifyId is read here and again when posting, before the increment, so the request
            // code and notification id match.
            PendingIntent pi = PendingIntent.getActivity(this, notifyId, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
            b.setSmallIcon(getApplicationInfo().icon)
                .setContentTitle("Downloaded")
                .setContentText(name + " · tap to open")
                .setAutoCancel(true).setContentIntent(pi);
            // Removed by the system after an hour on API 26+; older levels keep it until tapped or
            // cleared.
            if (Build.VERSION.SDK_INT >= 26) b.setTimeoutAfter(3600_000L);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(notifyId++, b.build());
        } catch (Exception ignored) {}
    }

    /** The page fetches the URL itself and hands the bytes to saveFile(). */
    private void saveFromPage(String url, String name, String mime) {
        // The fetch runs inside the page, with the page's own cookies and origin. The FileReader
        // data URL is split at its first comma, and the base64 part goes to saveFile. The blob's
        // type is preferred over the listener's MIME type.
        String q = jsString(url);
        String js = "(async()=>{try{const r=await fetch("+q+");const b=await r.blob();"
            + "const fr=new FileReader();fr.onload=()=>TordebexAndroid.saveFile(String(fr.result).split(',')[1]||'',"
            + jsString(name) + ",b.type||" + jsString(mime == null ? "" : mime) + ");fr.readAsDataURL(b);}"
            + "catch(e){TordebexAndroid.toast('Could not download the file');}})()";
        web.evaluateJavascript(js, null);
    }

    /**
     * Builds a single-quoted JavaScript literal. Backslashes are doubled before quotes are escaped
     * so the added escapes are not doubled again; line feeds become spaces. Null becomes ''.
     */
    private static String jsString(String s) {
        if (s == null) return "''";
        return "'" + s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", " ") + "'";
    }

    private static String guessName(String url, String contentDisposition) {
        if (contentDisposition != null) {
            // For attachment; filename="a b.pdf"; x=1 the value starts with a quote, so it ends at
            // the closing quote found at index 8, and removing quotes gives a b.pdf. An unquoted
            // name ends at the next semicolon.
            int i = contentDisposition.indexOf("filename=");
            if (i >= 0) {
                String v = contentDisposition.substring(i + 9).trim();
                /** The name ends at its closing quote, or unquoted at the next parameter. */
                int end = v.startsWith("\"") ? v.indexOf('"', 1) : v.indexOf(';');
                return (end > 0 ? v.substring(0, end) : v).replace("\"", "").trim();
            }
        }
        // No usable header: the URL's last path segment, or a fixed name when it has none.
        String last = Uri.parse(url).getLastPathSegment();
        return (last == null || last.isEmpty()) ? "tordebex-file" : last;
    }

    /** Writes into the signed-in account's folder, sorted by media type, without
     *  overwriting; returns the path to show the user. */
    private String writeDownload(byte[] data, String name, String mime) throws Exception {
        if (mime == null || mime.isEmpty()) mime = "application/octet-stream";
        String cat = mime.startsWith("image/") ? "Images"
            : mime.startsWith("video/") ? "Videos"
            : mime.startsWith("audio/") ? "Audio" : "Documents";
        File dir = new File(SyncService.accountDir(this, SyncService.uid(this)), cat);
        if (!dir.exists() && !dir.mkdirs()) throw new Exception("no folder");
        File out = new File(dir, name);
        // On a clash the number goes before the extension: a.pdf, then a (1).pdf, a (2).pdf and so
        // on. A name starting with its only dot, like .cfg, has no extension here and becomes .cfg
        // (1).
        int dot = name.lastIndexOf('.'), k = 1;
        while (out.exists() && k < 1000)
            out = new File(dir, (dot > 0 ? name.substring(0, dot) : name) + " (" + k++ + ")" + (dot > 0 ? name.substring(dot) : ""));
        try (FileOutputStream f = new FileOutputStream(out)) { f.write(data); }
        // Indexing the file lets gallery and file apps see it. Failure is ignored since the file
        // is already written.
        try { android.media.MediaScannerConnection.scanFile(this,
            new String[]{ out.getAbsolutePath() }, new String[]{ mime }, null); } catch (Exception ignored) {}
        // The primary storage prefix is removed, so for example /storage/emulated/0/X/Images/a.jpg
        // is shown as X/Images/a.jpg.
        return out.getAbsolutePath().replaceFirst("^/storage/emulated/0/", "");
    }

    /** Key-value store for the page, kept in native preferences. */
    private SharedPreferences webStore() {
        // A separate file, so storeClear() cannot touch the server address or pin.
        return getSharedPreferences("tordebex_webstore", MODE_PRIVATE);
    }
    /** MIME type from the file extension, or application/octet-stream. */
    static String mimeFromName(String name) {
        // The extension is lower-cased before lookup, so Photo.JPG gives image/jpeg. A name with
        // no dot, or only a leading one, gives the generic type.
        int dot = name == null ? -1 : name.lastIndexOf('.');
        String ext = dot > 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase()) : null;
        return ext == null ? "application/octet-stream" : ext;
    }

    /** Content shared into the app (ACTION_SEND / SEND_MULTIPLE): files are
     *  copied into the cache and served to the page under /__shared/; the page
     *  is told with a "share" event and picks it up through takeShared(). */
    private boolean takeShareIntent(Intent intent) {
        // Returns true for any send action, even when nothing in it can be read, so onNewIntent()
        // stops here.
        if (intent == null) return false;
        String action = intent.getAction();
        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) return false;

        ArrayList<Uri> uris = new ArrayList<>();
        // Reading parcelable extras can throw on malformed intents. What was read before the
        // failure is kept.
        try {
            if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                ArrayList<Uri> got = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (got != null) uris.addAll(got);
            } else {
                Uri got = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (got != null) uris.add(got);
            }
            // ClipData is used only when the stream extras gave no URIs.
            if (uris.isEmpty() && intent.getClipData() != null) {
                for (int i = 0; i < intent.getClipData().getItemCount(); i++) {
                    Uri u = intent.getClipData().getItemAt(i).getUri();
                    if (u != null) uris.add(u);
                }
            }
        } catch (Exception e) { }
        CharSequence rawText = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        String sharedText = rawText == null ? null : rawText.toString();
        String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        final String shareType = intent.getType();
        /** Cleared so the same intent is not taken again. */
        intent.setAction(null);
        // Copying may be slow and large, so it runs on its own thread; the result is published
        // through pendingShare.
        new Thread(() -> {
            JSONObject event = new JSONObject();
            File dir = new File(getCacheDir(), "sharedin");
            try {
                if (!dir.exists()) dir.mkdirs();
                // Staged files older than a day are deleted before new ones are added.
                File[] old = dir.listFiles();
                if (old != null) for (File f : old)
                    if (System.currentTimeMillis() - f.lastModified() > 24L * 60L * 60L * 1000L) f.delete();

                JSONArray files = new JSONArray();
                int index = 0, skipped = 0;
                for (Uri u : uris) {
                    // Only content URIs are read. index counts accepted files alone, so the limit
                    // applies to files actually staged.
                    if (index >= SHARE_MAX_FILES || !"content".equals(u.getScheme())) { skipped++; continue; }
                    // -1 means the provider reported no size; the copy loop then enforces the
                    // limit.
                    String realName = null; long realSize = -1L;
                    try (Cursor c = getContentResolver().query(u,
                        new String[]{ OpenableColumns.DISPLAY_NAME,
                                      OpenableColumns.SIZE }, null, null, null)) {
                        if (c != null && c.moveToFirst()) {
                            realName = c.getString(0);
                            if (!c.isNull(1)) realSize = c.getLong(1);
                        }
                    } catch (Exception e) { }

                    String resolvedMime = getContentResolver().getType(u);
                    if (resolvedMime == null) resolvedMime = shareType == null || shareType.endsWith("/*")
                        ? "application/octet-stream" : shareType;
                    // Nameless items become shared-1.ext, shared-2.ext and so on, numbered by
                    // accepted position.
                    if (realName == null || realName.trim().isEmpty()) {
                        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolvedMime);
                        realName = "shared-" + (index + 1) + (ext == null ? "" : "." + ext);
                    }
                    // Too big by reported size: counted in "tooBig" and never copied.
                    if (realSize > SHARE_MAX_BYTES) { event.put("tooBig", event.optInt("tooBig") + 1); continue; }

                    // Characters outside letters, digits, '.', '_' and '-' become underscores, and
                    // only the last 80 are kept so the extension survives. For example, "My
                    // photo.jpg" becomes My_photo.jpg. The time and index prefix keeps names from
                    // clashing.
                    String safe = realName.replaceAll("[^A-Za-z0-9._-]", "_");
                    if (safe.length() > 80) safe = safe.substring(safe.length() - 80);
                    String cacheName = "s" + System.currentTimeMillis() + "_" + index + "_" + safe;
                    File staged = new File(dir, cacheName); long size = 0;
                    boolean tooBig = false;
                    try (InputStream in = getContentResolver().openInputStream(u);
                         FileOutputStream out = new FileOutputStream(staged)) {
                        if (in == null) throw new java.io.IOException("unreadable");
                        byte[] buf = new byte[65536]; int n;
                        // The running total catches files whose real length is larger than
                        // reported, or unknown.
                        while ((n = in.read(buf)) > 0) {
                            size += n;
                            if (size > SHARE_MAX_BYTES) { tooBig = true; break; }
                            out.write(buf, 0, n);
                        }
                    } catch (Exception e) {
                        // An unreadable item leaves no partial file behind and counts as skipped.
                        staged.delete(); skipped++; continue;
                    }
                    if (tooBig) { staged.delete(); event.put("tooBig", event.optInt("tooBig") + 1); continue; }

                    JSONObject f = new JSONObject();
                    // Served on the server's own origin, so localMedia() answers it and the page
                    // reads it without cross-origin limits.
                    f.put("url", serverOrigin() + "/__shared/" + cacheName);
                    f.put("name", realName); f.put("mime", resolvedMime); f.put("size", size);
                    files.put(f); index++;
                }
                event.put("files", files);

                String text = sharedText;
                if (text != null && !text.trim().isEmpty()) {
                    // Shared text is cut to its first 20000 characters.
                    if (text.length() > 20000) text = text.substring(0, 20000);
                    event.put("text", text);
                }
                if (subject != null && !subject.trim().isEmpty())
                    event.put("subject", subject);
                if (skipped > 0) event.put("skipped", skipped);
            } catch (Exception e) {
                try { event.put("error", "Could not read what was shared"); } catch (Exception ignored) {}
            }
            // A second share before the page takes the first replaces it. The event carries no
            // data; the page fetches the details with takeShared().
            pendingShare = event.toString();
            event("share", "{}");
        }).start();
        return true;
    }

    /**
     * The name is quoted, but json goes in raw and must already be a valid JSON or JavaScript
     * value.
     */
    private void event(String name, String json) {
        js("window.TordebexNative && window.TordebexNative.event(" + JSONObject.quote(name) + ","
           + json + ")");
    }

    private static void deleteTree(File f) {
        // Children are removed before their folder, since a folder must be empty to delete.
        if (f == null || !f.exists()) return;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    /** Reads notification extras into pendingIntent and clears them so they are
     *  not handled twice. Returns true when the intent carried any. */
    private boolean takeNotificationIntent(Intent intent) {
        // Returns false when the intent has no chat, call or account extra, and also when reading
        // them throws, so onNewIntent() goes on to the next handler.
        if (intent == null) return false;
        try {
            long openChat = intent.getLongExtra("openChat", 0);
            String callId = intent.getStringExtra("callId");
            /** An account other than the signed-in one is passed on to the page. */
            long uid = intent.getLongExtra("uid", 0);
            if (openChat <= 0 && callId == null && uid == 0) return false;
            JSONObject event = new JSONObject();
            // The account id is passed on only when it differs from the signed-in account.
            if (uid != 0 && uid != SyncService.uid(this)) {
                event.put("uid", uid); intent.removeExtra("uid");
            }
            if (openChat > 0) { event.put("openChat", openChat); intent.removeExtra("openChat"); }
            // A call action removes the incoming-call notice and lets the activity show over the
            // lock screen. setInCall(false) and callUiGone() undo that.
            if (callId != null) {
                event.put("callId", callId);
                event.put("answer", intent.getBooleanExtra("answer", false));
                intent.removeExtra("callId");
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(SyncService.CALL_ID);
                overLock(true);   // show over the keyguard, turn the screen on
            }
            pendingIntent = event.toString();
            // Nudges a loaded page to fetch the action. Before the page is ready, it waits in
            // pendingIntent.
            if (web != null) web.evaluateJavascript("window.TordebexIntent && window.TordebexIntent()", null);
            return true;
        } catch (Exception e) { return false; }
    }

    private void overLock(boolean show) {
        // API 27+ uses the activity methods; older levels set or clear the matching window flags.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(show);
            setTurnScreenOn(show);
        } else if (show) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    /** Serves trimmed videos (/__trim/), shared-in files (/__shared/) and
     *  locally stored uploads (/uploads/, decrypted, with range support) to the
     *  page on the server's own origin. */
    private WebResourceResponse localMedia(WebResourceRequest req) {
        try {
            if (!"GET".equalsIgnoreCase(req.getMethod())) return null;
            Uri url = req.getUrl();
            if (!(url.getScheme() + "://" + url.getAuthority()).equals(serverOrigin())) return null;
            String path = url.getPath();
            if (path != null && path.startsWith("/__trim/")) {
                // Characters outside letters, digits, '.', '_' and '-' are dropped, slashes
                // included, before the name is joined to the trim folder.
                String name = path.substring("/__trim/".length()).replaceAll("[^A-Za-z0-9._-]", "");
                File f = new File(new File(getCacheDir(), "trim"), name);
                if (!f.exists()) return null;
                Map<String,String> headers = new HashMap<>();
                // Each local answer carries the server origin as its allowed origin so page
                // scripts on that origin can read it.
                headers.put("Access-Control-Allow-Origin", serverOrigin());
                headers.put("Content-Length", String.valueOf(f.length()));
                return new WebResourceResponse(
                    name.endsWith(".webm") ? "video/webm" : "video/mp4", null, 200, "OK",
                    headers, new java.io.FileInputStream(f));
            }
            if (path != null && path.startsWith("/__shared/")) {
                String name = path.substring("/__shared/".length()).replaceAll("[^A-Za-z0-9._-]", "");
                File f = new File(new File(getCacheDir(), "sharedin"), name);
                // An empty name after filtering, or no such staged file, goes to the network.
                if (name.isEmpty() || !f.exists()) return null;
                int dot = name.lastIndexOf('.');
                String mime = dot > 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase()) : null;
                Map<String,String> headers = new HashMap<>();
                headers.put("Access-Control-Allow-Origin", serverOrigin());
                headers.put("Content-Length", String.valueOf(f.length()));
                // Shared-in files are never cached by the WebView.
                headers.put("Cache-Control", "no-store");
                return new WebResourceResponse(mime == null ? "application/octet-stream" : mime,
                    null, 200, "OK", headers, new java.io.FileInputStream(f));
            }
            if (path == null || !path.startsWith("/uploads/")) return null;
            String upload = LocalStore.uploadName(path);
            long uid = SyncService.uid(this);
            // No upload name or no signed-in account (uid 0) means no local copy to serve.
            if (upload == null || uid == 0) return null;
            File sealed = LocalStore.get(this, uid).mediaFile(upload);
            if (!sealed.exists() || sealed.length() <= 16) return null;
            // The stored file holds 16 bytes more than the content served. Files of 16 bytes or
            // fewer are left to the network.
            long total = sealed.length() - 16;
            int dot = upload.lastIndexOf('.');
            String mime = dot > 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(upload.substring(dot + 1).toLowerCase()) : null;
            if (mime == null) mime = "application/octet-stream";
            Map<String,String> headers = new HashMap<>();
            headers.put("Accept-Ranges", "bytes");
            // Stored uploads may be cached privately for a year (31536000 seconds).
            headers.put("Cache-Control", "private, max-age=31536000");
            headers.put("Access-Control-Allow-Origin", serverOrigin());
            String range = null;
            for (Map.Entry<String,String> e : req.getRequestHeaders().entrySet())
                if ("range".equalsIgnoreCase(e.getKey())) range = e.getValue();
            // The key is fetched on each request and handed to the decrypting stream.
            byte[] key = TordebexCrypto.dataKey(this);
            if (range != null && range.startsWith("bytes=")) {
                String[] p = range.substring(6).split("-", -1);
                // For bytes=100-199: start 100, end min(199, total-1), length 100. For a suffix
                // such as bytes=-500 with total 2000: start 1500, end 1999. For bytes=100-: end is
                // total-1. Malformed values throw and give null.
                long start = p[0].isEmpty() ? Math.max(0, total - Long.parseLong(p[1])) : Long.parseLong(p[0]);
                long end = p.length > 1 && !p[1].isEmpty() && !p[0].isEmpty()
                    ? Math.min(Long.parseLong(p[1]), total - 1) : total - 1;
                // A start beyond the content, or after the end, goes to the network instead of
                // getting an error reply.
                if (start >= total || start > end) return null;
                long len = end - start + 1;
                // Decryption starts at the requested offset, so earlier bytes are not produced.
                final InputStream dec = TordebexCrypto.openMedia(key, sealed, start);
                headers.put("Content-Range", "bytes " + start + "-" + end + "/" + total);
                headers.put("Content-Length", String.valueOf(len));
                // Caps reads at the range length so the stream ends exactly at end, even though
                // the decrypted stream would go on.
                InputStream sliced = new java.io.FilterInputStream(dec) {
                    long left = len;
                    @Override public int read() throws java.io.IOException {
                        if (left <= 0) return -1; int b = super.read(); if (b >= 0) left--; return b; }
                    @Override public int read(byte[] b, int off, int count) throws java.io.IOException {
                        if (left <= 0) return -1; int n = super.read(b, off, (int)Math.min(count, left));
                        if (n > 0) left -= n; return n; }
                };
                return new WebResourceResponse(mime, null, 206, "Partial Content", headers, sliced);
            }
            headers.put("Content-Length", String.valueOf(total));
            return new WebResourceResponse(mime, null, 200, "OK", headers,
                TordebexCrypto.openMedia(key, sealed, 0));
        } catch (Exception e) { return null; }
    }

    /**
     * Posts to the UI thread, so bridge and worker threads can call it.
     */
    private void toast(String s) { runOnUiThread(() -> Toast.makeText(this, s, Toast.LENGTH_LONG).show()); }

    @Override public void onBackPressed() {
        if (web == null) { super.onBackPressed(); return; }
        // An open fullscreen video is closed first, and the press ends there.
        if (fullView != null) {
            ((ViewGroup) getWindow().getDecorView()).removeView(fullView);
            fullView = null;
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            if (fullCallback != null) { fullCallback.onCustomViewHidden(); fullCallback = null; }
            return;
        }
        // The page's TordebexBack() may take the press. The callback receives the result as JSON
        // text, so a handled press arrives as the string "true".
        web.evaluateJavascript("(function(){try{return window.TordebexBack?!!window.TordebexBack():false}catch(e){return false}})()", v -> {
            if ("true".equals(v)) return;                    // web app handled it
            long now = System.currentTimeMillis();
            // A second press within two seconds sends the task to the background without finishing
            // the activity.
            if (now - lastBack < 2000) moveTaskToBack(true);
            else { lastBack = now; Toast.makeText(this, "Press back again to leave Tordebex", Toast.LENGTH_SHORT).show(); }
        });
    }

    @Override protected void onResume() {
        super.onResume();
        // Sync is told the app is on screen, its message notices are cleared, and it is started if
        // not running.
        SyncService.appVisible = true;
        SyncService.clearMessageNotifications(this);
        SyncService.appShown();
        SyncService.start(this);
        SimGuard.ensure(this);
        web.onResume();
        // The page gets a resume hook, and the server move check runs again.
        web.evaluateJavascript("window.TordebexOnResume && window.TordebexOnResume()", null);
        followServer();
    }

    @Override protected void onPause() {
        super.onPause();
        SyncService.appVisible = false;
        SyncService.appHidden(this);
        // Cookies are written to disk now, so the session survives the process being killed in the
        // background.
        CookieManager.getInstance().flush();
    }

    /** Installs a ready update once the app is off screen, when the user allowed it. */
    @Override protected void onStop() {
        super.onStop();
        // Installs only when the page allowed it through updateAllowed() and SelfUpdate reports an
        // update ready.
        if (SelfUpdate.allowWhenHidden && SelfUpdate.ready(this) > 0)
            SelfUpdate.install(this);
    }

    /**
     * Poll interval for holdTick, used only when the call-state listener cannot run.
     */
    private static final long HOLD_POLL_MS = 1000;

    /** Watches for phone calls during our call: through the call-state
     *  listener when allowed, otherwise by polling the audio mode. */
    private void watchPhoneCall(boolean on) {
        // Pending ticks are removed first so there is never more than one poll loop.
        holdWatch.removeCallbacks(holdTick);
        // Turning off resets the hold flag and unregisters the listener.
        if (!on) { heldByPhone = false; stopCarrierWatch(); return; }
        // The listener is preferred; polling starts only when it could not be registered.
        if (startCarrierWatch()) return;
        holdWatch.postDelayed(holdTick, HOLD_POLL_MS);
    }

    /** Last phone call state seen by the call-state listener. */
    static volatile int carrierState = TelephonyManager.CALL_STATE_IDLE;
    static volatile boolean carrierWatched = false;
    /**
     * Ringing or off-hook counts as busy. It is always false while no listener is registered.
     */
    static boolean carrierBusy() { return carrierWatched && carrierState != TelephonyManager.CALL_STATE_IDLE; }
    static boolean carrierAnswered() { return carrierWatched && carrierState == TelephonyManager.CALL_STATE_OFFHOOK; }
    /** Call-state listener: a TelephonyCallback on API 31+, a PhoneStateListener below. */
    private Object carrierCb = null;

    /**
     * Returns true when a listener is, or now becomes, registered, and false when polling has to
     * be used.
     */
    private boolean startCarrierWatch() {
        if (carrierCb != null) return true;
        // Without phone-state permission the caller falls back to polling the audio mode.
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) return false;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) return false;
        try {
            // Reset before registering so a state left from an earlier call is not compared
            // against.
            carrierState = TelephonyManager.CALL_STATE_IDLE;
            if (Build.VERSION.SDK_INT >= 31) {
                CarrierCallback cb = new CarrierCallback(this);
                // Callbacks run on the main thread, like the rest of the call handling.
                tm.registerTelephonyCallback(getMainExecutor(), cb);
                carrierCb = cb;
            } else {
                PhoneStateListener l = new PhoneStateListener() {
                    @Override public void onCallStateChanged(int state, String num) { onCarrierState(state); } };
                tm.listen(l, PhoneStateListener.LISTEN_CALL_STATE);
                carrierCb = l;
            }
            carrierWatched = true;
            return true;
        } catch (Exception e) { carrierCb = null; carrierWatched = false; return false; }
    }

    private void stopCarrierWatch() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // The stored object's type tells which unregister call matches the way it was
            // registered.
            if (tm != null && carrierCb instanceof PhoneStateListener)
                tm.listen((PhoneStateListener) carrierCb, PhoneStateListener.LISTEN_NONE);
            else if (tm != null && carrierCb != null && Build.VERSION.SDK_INT >= 31)
                tm.unregisterTelephonyCallback((TelephonyCallback) carrierCb);
        } catch (Exception ignored) {}
        carrierCb = null; carrierWatched = false; carrierState = TelephonyManager.CALL_STATE_IDLE;
        // The page is told the phone has stopped ringing so a ring banner cannot stay up.
        js("window.TordebexPhoneRing&&window.TordebexPhoneRing(false)");
    }

    /** During our call: a ringing phone is shown by the page, an answered phone
     *  call puts our call on hold, and it is given back once the phone is idle. */
    void onCarrierState(int state) {
        // The state is saved even outside a call so carrierBusy() stays correct. Only changes
        // during one of our calls reach the page.
        int from = carrierState; carrierState = state;
        if (!inCall) return;
        if (state == from) return;
        // Trace of idle, ringing, off-hook, idle: ring shown; then ring hidden and our call held;
        // then ring hidden, our call released and the connection service asked to resume.
        if (state == TelephonyManager.CALL_STATE_RINGING) {
            js("window.TordebexPhoneRing&&window.TordebexPhoneRing(true)");
            return;
        }
        if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
            js("window.TordebexPhoneRing&&window.TordebexPhoneRing(false)");
            if (!heldByPhone) { heldByPhone = true; callHeld(true); }
            return;
        }
        js("window.TordebexPhoneRing&&window.TordebexPhoneRing(false)");
        // A phone call that ended without a hold on ours still gets the call audio mode put back.
        if (heldByPhone) { heldByPhone = false; callHeld(false); }
        else { restoreCallSound(); }
        TordebexConnectionService.resumeIfHeld();
    }

    /** Puts the audio mode back to in-communication while our call is live. */
    private void restoreCallSound() {
        // Leaves the mode alone when it is already in communication, or while a phone call still
        // holds the in-call mode.
        runOnUiThread(() -> {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (inCall && am.getMode() != AudioManager.MODE_IN_COMMUNICATION
                && am.getMode() != AudioManager.MODE_IN_CALL) am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        });
    }

    /** Fallback without phone-state access: MODE_IN_CALL means a phone call
     *  holds ours. */
    private final Runnable holdTick = new Runnable() {
        @Override public void run() {
            if (!inCall) return;   // posted after the call already ended; stop the loop
            // Without the listener, MODE_IN_CALL is the only sign of a phone call. Each change is
            // reported once through heldByPhone.
            boolean held = ((AudioManager) getSystemService(Context.AUDIO_SERVICE))
                .getMode() == AudioManager.MODE_IN_CALL;
            if (held && !heldByPhone) {
                heldByPhone = true;
                callHeld(true);
            } else if (!held && heldByPhone) {
                heldByPhone = false;
                callHeld(false);
            }
            // Reposts itself until inCall goes false or watchPhoneCall() removes it.
            holdWatch.postDelayed(this, HOLD_POLL_MS);
        }
    };

    static boolean inCallNow() { MainActivity m = current; return m != null && m.inCall; }
    static void noteIgnored(String why) { Ringer.note(null, "ignored:" + why); }
    static void noteHold(String why) { Ringer.note(null, "hold:" + why); }

    /** A mobile call is going on: from the carrier watch if there is one, else from the audio mode. */
    static boolean mobileCallOn(Context c) {
        // With a listener registered its state decides. Otherwise the in-call or ringtone audio
        // mode counts as a phone call.
        if (carrierWatched) return carrierBusy();
        int mode = ((AudioManager) c.getSystemService(Context.AUDIO_SERVICE)).getMode();
        return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_RINGTONE;
    }

    /** Telecom held or gave back our call for a mobile call: the page hears it once each way. */
    static void holdFromPhone(boolean on, String why) {
        MainActivity m = current;
        if (m == null) return;
        noteHold(why);
        // Shares heldByPhone with the listener and the poll, so the page hears each hold and
        // release once however it is detected.
        if (on && !m.heldByPhone) { m.heldByPhone = true; callHeld(true); }
        else if (!on && m.heldByPhone) { m.heldByPhone = false; callHeld(false); }
    }

    /**
     * Asks the page to end the call; it does nothing when no activity is live.
     */
    static void hangupFromPhone() { MainActivity m = current; if (m != null) m.js("window.TordebexHangup&&window.TordebexHangup()"); }

    static void callHeld(boolean on) {
        MainActivity m = current;
        if (m == null) return;
        m.runOnUiThread(() -> {
            /** Leaving hold takes the audio mode back unless a phone call still has it. */
            if (!on && m.inCall) {
                AudioManager am = (AudioManager) m.getSystemService(Context.AUDIO_SERVICE);
                // While a phone call still owns MODE_IN_CALL, the mode is left for it.
                if (am.getMode() != AudioManager.MODE_IN_CALL) am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
            if (m.web != null) m.web.evaluateJavascript(
                "window.TordebexOnHold&&window.TordebexOnHold(" + on + ")", null);
        });
    }

    @Override protected void onDestroy() {
        // Cleared only if this is still the live instance, so a newer activity is not unhooked.
        if (current == this) current = null;
        // Services and listeners tied to this activity are stopped before the view is destroyed.
        ScreenShareService.stop(this);
        CallService.stop(this);
        if (inCall) watchPhoneCall(false);
        watchRoute(false);
        proximity(false);
        if (web != null) web.destroy();
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    private class Client extends WebViewClient {
        /**
         * Same decision as the service worker client, so page and worker requests are served
         * alike.
         */
        @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return localMedia(request);
        }
        /** The page must stay in the app; everything else opens elsewhere. */
        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            Uri u = req.getUrl();
            // Pages on the server's origin stay in the view. Any other URL, whatever its scheme,
            // goes to another app.
            if ((u.getScheme() + "://" + u.getAuthority()).equals(serverOrigin())) return false;
            try { startActivity(new Intent(Intent.ACTION_VIEW, u)); }
            catch (ActivityNotFoundException e) { toast("No app can open this link"); }
            return true;
        }
        /** A self-hosted server uses its own certificate. Instead of silently
         *  trusting ANY certificate, the first certificate the user accepts for
         *  the server is pinned and the SAME one is required afterwards
         *  (trust on first use), with its fingerprint shown for checking.
         *  Tordebex's own server has a valid certificate, so an error there is refused. */
        @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Only one pin is kept for the whole app. It is cleared whenever the server address
            // changes, so it always belongs to the current server.
            String fp = fingerprint(error.getCertificate());
            Uri u = Uri.parse(error.getUrl());
            String origin = u.getScheme() + "://" + u.getAuthority();
            String pinned = prefs.getString("certSha256", null);
            /** Trust only applies to the address currently being opened. */
            if (fp == null || !origin.equals(serverOrigin()) || origin.equals(DEFAULT_SERVER)) { handler.cancel(); return; }
            // The pinned certificate is accepted without asking.
            if (fp.equals(pinned)) { handler.proceed(); return; }
            new AlertDialog.Builder(MainActivity.this)
                .setTitle(pinned == null ? "Trust your Tordebex server?" : "Server certificate changed!")
                .setMessage((pinned == null
                    ? "This server uses its own security certificate (normal for a Tordebex server on your network).\n\n"
                    : "The certificate is different from before. Only continue if you know the server was reinstalled.\n\n")
                    + "Address: " + origin + "\nFingerprint:\n" + fp)
                .setCancelable(false)
                .setPositiveButton("Trust and continue", (d, w) -> {
                    // The accepted fingerprint becomes the pin, so the next time this certificate
                    // is met it passes without a dialog.
                    prefs.edit().putString("certSha256", fp).apply();
                    handler.proceed();
                })
                .setNegativeButton("Cancel", (d, w) -> { handler.cancel(); askServer(false); })
                .show();
        }
        @Override public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
            // Subresource failures are ignored. errorShown stops a dialog for every failed retry.
            if (req.isForMainFrame() && !errorShown) {
                errorShown = true;
                /** Also checks whether the server has moved. */
                followServer();
                new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Can't reach Tordebex")
                    .setMessage("Check that mobile data or Wi-Fi is on, then try again.\n\n" + err.getDescription())
                    .setPositiveButton("Try again", (d, w) -> {
                        errorShown = false;
                        // Retries the stored address, which followServer() may have changed
                        // meanwhile.
                        web.loadUrl(prefs.getString("server", DEFAULT_SERVER));
                    })
                    .show();
            }
        }
        @Override public void onPageFinished(WebView view, String url) {
            // A page that loads re-arms the error dialog for the next failure.
            errorShown = false;
        }
    }

    private class Chrome extends WebChromeClient {
        @Override public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second fullscreen request while one is shown is refused at once.
            if (fullView != null) { callback.onCustomViewHidden(); return; }
            fullView = view; fullCallback = callback;
            view.setBackgroundColor(Color.BLACK);
            ((ViewGroup) getWindow().getDecorView()).addView(view,
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // Bars are hidden and swipes show them only for a moment, in immersive sticky mode.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                  | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        @Override public void onHideCustomView() {
            // Does nothing when no fullscreen view is shown, for example when the back press
            // already closed it.
            if (fullView == null) return;
            ((ViewGroup) getWindow().getDecorView()).removeView(fullView);
            fullView = null;
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            if (fullCallback != null) { fullCallback.onCustomViewHidden(); fullCallback = null; }
        }
        @Override public void onPermissionRequest(PermissionRequest request) {
            // When every needed permission is held, all requested resources are granted, not only
            // camera and microphone. Otherwise the request waits in pendingMedia.
            runOnUiThread(() -> {
                List<String> needed = new ArrayList<>();
                for (String r : request.getResources()) {
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)
                            && !has(Manifest.permission.CAMERA)) needed.add(Manifest.permission.CAMERA);
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)
                            && !has(Manifest.permission.RECORD_AUDIO)) needed.add(Manifest.permission.RECORD_AUDIO);
                }
                if (needed.isEmpty()) request.grant(request.getResources());
                else {
                    pendingMedia = request;
                    requestPermissions(needed.toArray(new String[0]), REQ_MEDIA);
                }
            });
        }
        @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb) {
            if (has(Manifest.permission.ACCESS_FINE_LOCATION)
                    || has(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // Location is already allowed; retain is false, so each page load asks again.
                cb.invoke(origin, true, false);
            } else {
                geoCallback = cb; geoOrigin = origin;
                requestPermissions(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION }, REQ_GEO);
            }
        }
        @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb,
                FileChooserParams params) {
            // A chooser still waiting is answered with null first.
            if (fileCallback != null) fileCallback.onReceiveValue(null);
            fileCallback = cb; cameraUri = null;
            String accept = String.join(",", params.getAcceptTypes());
            boolean imageOk = accept.isEmpty() || accept.contains("image");
            boolean videoOk = accept.contains("video");
            List<Intent> extras = new ArrayList<>();
            if (has(Manifest.permission.CAMERA)) {
                if (imageOk) {
                    ContentValues cv = new ContentValues();
                    cv.put(MediaStore.Images.Media.DISPLAY_NAME,
                            "Tordebex_" + System.currentTimeMillis() + ".jpg");
                    cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    try {
                        // The photo is written into this placeholder. onActivityResult() deletes
                        // it when the user picks something else or cancels.
                        cameraUri = getContentResolver().insert(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                        Intent cam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        cam.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                        extras.add(cam);
                    } catch (Exception e) { cameraUri = null; }
                }
                if (videoOk) extras.add(new Intent(MediaStore.ACTION_VIDEO_CAPTURE));
            } else {
                // Without the camera permission the chooser opens without camera options. The
                // request's result is not acted on, because no WebView media request is waiting.
                requestPermissions(new String[]{ Manifest.permission.CAMERA }, REQ_MEDIA);
            }
            Intent pick = params.createIntent();
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            // Multiple selection is asked for only when the page's input allows it.
            if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE)
                pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            Intent chooser = Intent.createChooser(pick, "Choose");
            if (!extras.isEmpty())
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extras.toArray(new Intent[0]));
            try {
                startActivityForResult(chooser, REQ_FILE);
                return true;
            } catch (ActivityNotFoundException e) {
                // The callback is dropped because returning false tells WebView the chooser did
                // not open.
                fileCallback = null;
                toast("No app to pick files");
                return false;
            }
        }
    }

    /** Call-state callback for API 31+. */
    static class CarrierCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
        final MainActivity m;
        CarrierCallback(MainActivity m) { this.m = m; }
        @Override public void onCallStateChanged(int state) { m.onCarrierState(state); }
    }

    /**
     * WebView runs these methods on a background thread, so any that touch views or start
     * activities post to the UI thread.
     */
    @SuppressWarnings("unused")   // every method is called from the page
    private class Bridge {
        /** Self-update: the page drives checking and installing through SelfUpdate. */
        @JavascriptInterface public int build() { return SelfUpdate.build(MainActivity.this); }

        /**
         * Returns STARTED_AT, which changes only when the class is loaded again in a new process.
         */
        @JavascriptInterface public long startedAt() { return STARTED_AT; }

        @JavascriptInterface public boolean canSelfInstall() { return SelfUpdate.canInstall(MainActivity.this); }
        @JavascriptInterface public void openInstallPermission() { SelfUpdate.openPermission(MainActivity.this); }
        @JavascriptInterface public int updateReady() { return SelfUpdate.ready(MainActivity.this); }
        /**
         * Read by onStop() to decide whether an update may install while the app is hidden.
         */
        @JavascriptInterface public void updateAllowed(boolean on) { SelfUpdate.allowWhenHidden = on; }
        @JavascriptInterface public boolean installUpdate() { return SelfUpdate.install(MainActivity.this); }
        @JavascriptInterface public String updateError() { return SelfUpdate.lastError(MainActivity.this); }

        /** Downloads an update in the background and reports progress to the page. */
        @JavascriptInterface public void selfUpdate(String url, String sha, int version) {
            // Each progress callback reaches the page as two quoted strings, the event name and
            // its value.
            SelfUpdate.download(MainActivity.this, url, sha, version, (event, value) ->
                js("window.TordebexOnUpdate && window.TordebexOnUpdate("
                    + JSONObject.quote(event) + "," + JSONObject.quote(String.valueOf(value)) + ")"));
        }
        // ---- native key-value storage for the page ----
        @JavascriptInterface public String storeKeys() {
            // A JSON array of every stored key.
            JSONArray a = new JSONArray();
            for (String k : webStore().getAll().keySet()) a.put(k);
            return a.toString();
        }
        /**
         * A missing key returns null.
         */
        @JavascriptInterface public String storeGet(String key) { return webStore().getString(key, null); }
        /**
         * Null keys are ignored. A null value removes the key, as SharedPreferences treats it.
         */
        @JavascriptInterface public void storeSet(String key, String value) { if (key != null) webStore().edit().putString(key, value).apply(); }
        @JavascriptInterface public void storeRemove(String key) { if (key != null) webStore().edit().remove(key).apply(); }
        @JavascriptInterface public void storeClear() { webStore().edit().clear().apply(); }

        /** This build's edition, from resources. */
        @JavascriptInterface public String edition() { return getString(R.string.edition); }

        /** Content shared into the app, handed to the page once. */
        @JavascriptInterface public String takeShared() {
            // Read and cleared together, so the page gets the content once and null after that.
            String s = pendingShare; pendingShare = null; return s;
        }
        /**
         * Lets the page check for content without taking it.
         */
        @JavascriptInterface public boolean sharePending() { return pendingShare != null; }

        // ---- SIM binding ----

        @JavascriptInterface public String simState() { return simJson().toString(); }

        /** The page has bound the SIM to the signed-in account. */
        @JavascriptInterface public void simBound(String simInfo) {
            // SimGuard is told the signed-in account and then checked again.
            SimGuard.bound(MainActivity.this, SyncService.uid(MainActivity.this), simInfo);
            SimGuard.ensure(MainActivity.this);
        }

        /** Asks for phone-state and phone-number access, then reports the SIMs. */
        @JavascriptInterface public void requestSimPermission() {
            runOnUiThread(() -> {
                List<String> need = new ArrayList<>();
                if (!has(Manifest.permission.READ_PHONE_STATE)) need.add(Manifest.permission.READ_PHONE_STATE);
                if (!has(Manifest.permission.READ_PHONE_NUMBERS)) need.add(Manifest.permission.READ_PHONE_NUMBERS);
                // When both permissions are held, the SIMs are sent at once. Otherwise they are
                // sent from onRequestPermissionsResult().
                if (need.isEmpty()) sendSims(); else requestPermissions(need.toArray(new String[0]), REQ_SIM);
            });
        }

        // ---- Location ----

        /** Starts or stops the rider location service. */
        @JavascriptInterface public void riderLocation(boolean active, boolean urgent) {
            // urgent is handed to the service only when starting it.
            if (active) RiderLocationService.start(MainActivity.this, urgent);
            else RiderLocationService.stop(MainActivity.this);
        }

        @JavascriptInterface public boolean gpsEnabled() {
            try {
                android.location.LocationManager lm = (android.location.LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // Either satellite or network location counts as on.
                return lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
                    || lm.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
            } catch (Exception e) { return true; }  // assumed on when it can't be checked
        }

        @JavascriptInterface public void openLocationSettings() {
            runOnUiThread(() -> { try {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            } catch (Exception ignore) {} });
        }

        // ---- Biometric unlock ----

        @JavascriptInterface public boolean biometricAvailable() {
            if (Build.VERSION.SDK_INT < 29) return false;
            BiometricManager manager = getSystemService(BiometricManager.class);
            // Uses the API 29 form of canAuthenticate(), which is true only for a usable enrolled
            // biometric.
            return manager != null && manager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
        }

        /** The outcome goes back to window.__tordebexBio. */
        @JavascriptInterface public void biometricPrompt(String title) {
            // Below API 29 the page is told no at once.
            if (Build.VERSION.SDK_INT < 29) { result(false); return; }
            runOnUiThread(() -> {
                Executor executor = getMainExecutor();
                BiometricPrompt prompt = new BiometricPrompt.Builder(MainActivity.this)
                    .setTitle(title == null || title.isEmpty() ? "Unlock Tordebex" : title)
                    .setNegativeButton("Use PIN", executor, (dialog, which) -> result(false))
                    .build();
                // A rejected finger is not reported, so the prompt stays open for another try.
                // Only success, the PIN button or an error ends it.
                prompt.authenticate(new CancellationSignal(), executor, new BiometricPrompt.AuthenticationCallback() {
                    @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult unused) { result(true); }
                    @Override public void onAuthenticationError(int code, CharSequence reason) { result(false); }
                });
            });
        }

        private void result(boolean ok) {
            // Posted to the UI thread because authentication callbacks and bridge calls may arrive
            // off it.
            runOnUiThread(() -> web.evaluateJavascript("window.__tordebexBio&&window.__tordebexBio(" + ok + ")", null));
        }

        /** Shows a native notification. */
        @JavascriptInterface public void notify(String title, String body, String tag) {
            // Posted to the UI thread. The tag argument is not passed on.
            runOnUiThread(() -> showNotification(title, body));
        }

        // ---- Files ----

        /** Saves base64 data to the account folder, then offers to open it. */
        @JavascriptInterface public void saveFile(String base64, String name, String mime) {
            // Saving comes first. When it fails the toast was already shown and nothing opens.
            String savedPath = saveOnly(base64, name, mime);
            if (savedPath == null) return;
            try {
                // Characters not allowed in file names, slashes included, become underscores. For
                // example, a/b:c.txt becomes a_b_c.txt.
                String safe = (name == null || name.isEmpty() ? "tordebex-file" : name).replaceAll("[\\\\/:*?\"<>|]", "_");
                Uri u = cacheShare(base64, safe);
                // A missing or generic MIME type is guessed from the file extension.
                String type = mime == null || mime.isEmpty() || "application/octet-stream".equals(mime) ? mimeFromName(safe) : mime;
                runOnUiThread(() -> {
                    Intent open = new Intent(Intent.ACTION_VIEW);
                    open.setDataAndType(u, type);
                    open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    try { startActivity(open); } catch (ActivityNotFoundException e) {
                        // With no viewer, the user gets the saved path and no download notice is
                        // posted.
                        toast("Saved: " + savedPath + ". No app on this phone opens this kind of file.");
                        return;
                    }
                    // The notice reuses the same open intent, so tapping it later opens the cached
                    // copy.
                    downloadedNotice(safe, open);
                });
            } catch (Exception e) { toast("Saved: " + savedPath); }
        }

        private String saveOnly(String base64, String name, String mime) {
            try {
                // Returns the path shown to the user, or null after a failure. A toast is shown
                // either way.
                byte[] data = Base64.decode(base64, Base64.DEFAULT);
                String safe = (name == null || name.isEmpty() ? "tordebex-file" : name).replaceAll("[\\\\/:*?\"<>|]", "_");
                String savedPath = writeDownload(data, safe, mime);
                toast("Saved: " + savedPath);
                return savedPath;
            } catch (Exception e) { toast("Could not save the file"); return null; }
        }

        /** Writes base64 data into the share cache (entries older than an hour
         *  are cleared) and returns its content URI. */
        private Uri cacheShare(String base64, String name) throws Exception {
            // Files here are reachable through the app's share content URIs.
            File dir = new File(getCacheDir(), "share");
            if (!dir.exists()) dir.mkdirs();
            File[] old = dir.listFiles();
            if (old != null) for (File f : old)
                if (System.currentTimeMillis() - f.lastModified() > 3600_000L) f.delete();
            String safe = (name == null || name.isEmpty() ? "tordebex-file" : name).replaceAll("[\\\\/:*?\"<>|]", "_");
            File file = new File(dir, safe);
            // A file of the same name is overwritten.
            try (FileOutputStream f = new FileOutputStream(file))
                { f.write(Base64.decode(base64, Base64.DEFAULT)); }
            // The name is URI-encoded so spaces and symbols survive in the path.
            return Uri.parse("content://" + getPackageName() + ".share/" + Uri.encode(file.getName()));
        }

        /** Opens the data in another app; saves it when no app can open it. */
        @JavascriptInterface public void openFile(String base64, String name, String mime) {
            try {
                Uri u = cacheShare(base64, name);
                String type = mime == null || mime.isEmpty() || "application/octet-stream".equals(mime) ? mimeFromName(name) : mime;
                runOnUiThread(() -> {
                    Intent open = new Intent(Intent.ACTION_VIEW);
                    open.setDataAndType(u, type);
                    open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    try { startActivity(open); } catch (ActivityNotFoundException e) {
                        toast("No app on this phone opens this kind of file. Saving it to Downloads.");
                        // Falls back to saving, which sanitises the name again and shows its own
                        // toast.
                        saveOnly(base64, name, mime);
                    }
                });
            } catch (Exception e) { toast("Could not open the file"); }
        }

        /** Like openFile, but always shows the app chooser. */
        @JavascriptInterface public void openFileWith(String base64, String name, String mime) {
            try {
                Uri u = cacheShare(base64, name);
                String type = mime == null || mime.isEmpty() || "application/octet-stream".equals(mime) ? mimeFromName(name) : mime;
                runOnUiThread(() -> {
                    Intent open = new Intent(Intent.ACTION_VIEW);
                    open.setDataAndType(u, type);
                    open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The chooser appears even when a default viewer is set.
                    try { startActivity(Intent.createChooser(open, "Open with")); }
                    catch (ActivityNotFoundException e) { toast("No app on this phone opens this kind of file"); }
                });
            } catch (Exception e) { toast("Could not open the file"); }
        }

        /** Trims the picked video matching this size (or name, for a single pick)
         *  into the cache; the page gets a /__trim/ URL in a "trim" event. */
        @JavascriptInterface public void trimVideo(String name, long size, long start, long end) {
            // Snapshot taken on the bridge thread, so a new pick during the trim does not change
            // the source.
            final Uri[] picked = lastPicked;
            new Thread(() -> { try {
                Uri source = null;
                if (picked != null) for (Uri u : picked) {
                    long pickedSize = -1; String pickedName = null;
                    try (Cursor c = getContentResolver().query(u, new String[]{ OpenableColumns.SIZE, OpenableColumns.DISPLAY_NAME }, null, null, null)) {
                        if (c != null && c.moveToFirst()) { pickedSize = c.getLong(0); pickedName = c.getString(1); }
                    } catch (Exception ignore) {}
                    // A matching size picks the file. With a single pick, a matching or unknown
                    // name also picks it. For example, size 5000000 among picks of 3000000 and
                    // 5000000 bytes selects the second.
                    if (pickedSize == size || (picked.length == 1 && (pickedName == null || pickedName.equals(name)))) { source = u; break; }
                }
                // No match is reported as the error "pick".
                if (source == null) { event("trim", "{\"error\":\"pick\"}"); return; }
                File dir = new File(getCacheDir(), "trim");
                if (!dir.exists()) dir.mkdirs();
                File[] old = dir.listFiles();
                if (old != null) for (File f : old)
                    if (System.currentTimeMillis() - f.lastModified() > 3600_000L) f.delete();
                // start and end are multiplied by 1000 before VideoTrim. It returns the output
                // file name, its MIME type and its size, in that order.
                String[] out = VideoTrim.trim(MainActivity.this, source, new File(dir, "v" + System.currentTimeMillis()),
                    start * 1000L, end * 1000L);
                // The URL uses the server origin and /__trim/, so localMedia() serves the result.
                // The size goes in unquoted as a number.
                event("trim", "{\"done\":true,\"url\":" + JSONObject.quote(serverOrigin() + "/__trim/" + out[0]) + ",\"mime\":" + JSONObject.quote(out[1]) + ",\"size\":" + out[2] + "}");
            } catch (Throwable t) {
                event("trim", "{\"error\":" + JSONObject.quote(t.getMessage() == null ? "trim" : t.getMessage()) + "}");
            } }).start();
        }

        @JavascriptInterface public void shareFile(String base64, String name, String mime) {
            try {
                Uri u = cacheShare(base64, name);
                runOnUiThread(() -> {
                    Intent send = new Intent(Intent.ACTION_SEND);
                    // Falls back to the generic type when none is given.
                    send.setType(mime == null || mime.isEmpty() ? "application/octet-stream" : mime);
                    send.putExtra(Intent.EXTRA_STREAM, u);
                    // ClipData with a read grant lets the receiving app open the content URI.
                    send.setClipData(ClipData.newRawUri("Tordebex", u));
                    send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try { startActivity(Intent.createChooser(send, "Share")); }
                    catch (ActivityNotFoundException e) { toast("No app to share with"); }
                });
            } catch (Exception e) { toast("Could not share the file"); }
        }

        // ---- Screen / shell ----

        @JavascriptInterface public void toast(String msg) { MainActivity.this.toast(msg); }

        /** Lets the user enter another server address. */
        @JavascriptInterface public void changeServer() { runOnUiThread(() -> askServer(false)); }

        /** The server the app currently loads. */
        @JavascriptInterface public String server() { return prefs.getString("server", DEFAULT_SERVER); }

        /** FLAG_SECURE keeps this screen out of screenshots, recent-apps
         *  thumbnails and screen recordings. */
        @JavascriptInterface public void setSecure(boolean on) {
            runOnUiThread(() -> {
                // Posted to the UI thread because window flags may only change there.
                if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            });
        }

        // ---- Calls ----

        /** The page reports when a call starts, switches to or from video, or ends. */
        @JavascriptInterface public void setInCall(boolean on, boolean video) {
            // An end report for a call not in progress is ignored.
            if (!on && !inCall) return;
            // Computed before the fields change, so only real changes restart services below.
            boolean changed = on != inCall || video != inVideoCall;
            inCall = on;
            inVideoCall = on && video;
            if (on) {
                // Starting a call stops any ringing and tells the connection service; ending it
                // ends the connection.
                Ringer.stop(null, "answered(page)");
                TordebexConnectionService.answered();
            } else {
                TordebexConnectionService.end(null, DisconnectCause.LOCAL);
            }
            if (on) TordebexConnectionService.outgoing(MainActivity.this);
            // Phone-call watching follows the call on every report, changed or not.
            runOnUiThread(() -> watchPhoneCall(on));
            if (!on) runOnUiThread(() -> overLock(false));
            // The steps below run only when the call started, ended or switched between voice and
            // video.
            if (!changed) return;
            runOnUiThread(() -> {
                if (on) {
                    CallService.start(MainActivity.this, video);
                    // Any fallback call notice is removed first. It is posted again below only
                    // when callServiceStarted() is false.
                    callNotification(false, false);
                    updateProximity();
                } else {
                    CallService.stop(MainActivity.this);
                    callNotification(false, false);
                    proximity(false);
                }
                if (on && !callServiceStarted()) callNotification(true, video);
                if (web != null) {
                    try {
                        // While in a call the renderer has important priority. Otherwise it is
                        // bound, with the priority waived when the view is not visible.
                        web.setRendererPriorityPolicy(on ? WebView.RENDERER_PRIORITY_IMPORTANT
                            : WebView.RENDERER_PRIORITY_BOUND, !on);
                    } catch (Exception ignored) {}
                }
                // Fresh picture-in-picture settings for the current call state.
                try { setPictureInPictureParams(pipParams()); } catch (Exception ignored) {}
            });
        }

        @JavascriptInterface public void startRinging(String callId) {
            // "page" is passed as the source of the request.
            Ringer.start(MainActivity.this, callId, "page");
        }

        @JavascriptInterface public void startScreenShare() {
            runOnUiThread(() -> {
                try {
                    MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                    // The user's consent comes back in onActivityResult() under REQ_SCREEN.
                    startActivityForResult(mpm.createScreenCaptureIntent(), REQ_SCREEN);
                } catch (Exception e) { screenShareEvent("denied", 0, 0); }
            });
        }

        @JavascriptInterface public void stopScreenShare() { ScreenShareService.stop(MainActivity.this); }

        @JavascriptInterface public void stopRinging() { Ringer.stop(null, "page"); }

        @JavascriptInterface public void stopRingingWhy(String why) { Ringer.stop(null, "page:" + why); }

        @JavascriptInterface public void callUiGone() {
            // The call screen closing stops ringing, ends the connection and stops showing over
            // the lock screen.
            Ringer.stop(null, "call-screen-closed");
            TordebexConnectionService.end(null, DisconnectCause.LOCAL);
            runOnUiThread(() -> overLock(false));
        }

        /** Sets up call audio (Bluetooth, then a headset, then speaker or earpiece)
         *  or releases it when the call ends. */
        @JavascriptInterface public void callAudio(boolean on, boolean speaker) {
            runOnUiThread(() -> {
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (on) {
                    // The communication mode is set before a device is chosen.
                    am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    // A connected Bluetooth device wins, then a wired headset. Only without either
                    // does the page's speaker flag choose between speaker and earpiece.
                    String route = audioHas("bluetooth") ? "bluetooth"
                        : audioHas("headset") ? "headset"
                        : speaker ? "speaker" : "earpiece";
                    // Stored so the connection service knows which route the call wants.
                    TordebexConnectionService.wantedRoute = route;
                    routeAudio(route);
                    updateProximity();
                    watchRoute(true);
                } else {
                    // The listener is removed before the device is cleared, so releasing the route
                    // sends no change events to the page.
                    watchRoute(false);
                    TordebexConnectionService.wantedRoute = null;
                    if (Build.VERSION.SDK_INT >= 31) {
                        am.clearCommunicationDevice();
                    } else {
                        am.setSpeakerphoneOn(false);
                        am.stopBluetoothSco();
                        am.setBluetoothScoOn(false);
                    }
                    // Normal mode ends call audio handling. The proximity lock is released too.
                    am.setMode(AudioManager.MODE_NORMAL);
                    proximity(false);
                }
            });
        }

        /** {"current":id,"routes":[{"id":..,"name":..}]} */
        @JavascriptInterface public String audioRoutes() {
            // For example {"current":"speaker","routes":[{"id":"speaker","name":"Speaker"}]}. Ids
            // are fixed words that need no escaping; names are quoted.
            StringBuilder sb = new StringBuilder("{\"current\":\"");
            sb.append(currentRoute());
            sb.append("\",\"routes\":[");
            boolean first = true;
            for (String[] r : listRoutes()) {
                if (!first) sb.append(',');
                first = false;
                sb.append("{\"id\":\"").append(r[0]).append("\",\"name\":")
                    .append(JSONObject.quote(r[1])).append('}');
            }
            return sb.append("]}").toString();
        }

        /** Switches on the UI thread; always reports true. */
        @JavascriptInterface public boolean setAudioRoute(String route) {
            runOnUiThread(() -> {
                // Runs after this method has returned, so the result of routeAudio() never reaches
                // the page.
                routeAudio(route);
                updateProximity();
            });
            return true;
        }

        // ---- Contacts, messaging and sharing ----

        @JavascriptInterface public void readContacts() {
            runOnUiThread(() -> {
                // With permission the contacts are sent now. Otherwise they are sent from
                // onRequestPermissionsResult().
                if (has(Manifest.permission.READ_CONTACTS)) sendContacts();
                else requestPermissions(new String[]{ Manifest.permission.READ_CONTACTS }, REQ_CONTACTS);
            });
        }
        @JavascriptInterface public boolean hasContacts() { return has(Manifest.permission.READ_CONTACTS); }
        @JavascriptInterface public void addToPhoneContacts(final String name, final String phone) {
            runOnUiThread(() -> {
                Intent i = new Intent(ContactsContract.Intents.Insert.ACTION);
                i.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                i.putExtra(ContactsContract.Intents.Insert.NAME, name);
                i.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
                // Asks the contacts app to come back to this app once the contact is saved.
                i.putExtra("finishActivityOnSaveCompleted", true);
                try { startActivity(i); } catch (ActivityNotFoundException e) { toast("No contacts app found"); }
            });
        }

        @JavascriptInterface public void sms(String number, String body) {
            runOnUiThread(() -> {
                Intent i = new Intent(Intent.ACTION_SENDTO,
                    Uri.parse("smsto:" + Uri.encode(number == null ? "" : number, ";,+")));
                i.putExtra("sms_body", body);
                try { startActivity(i); } catch (ActivityNotFoundException e) { toast("No SMS app found"); }
            });
        }

        @JavascriptInterface public void share(String text) {
            runOnUiThread(() -> {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, text);
                // Plain text goes through the system chooser.
                try { startActivity(Intent.createChooser(i, "Invite to Tordebex")); }
                catch (ActivityNotFoundException e) { toast("No app to share with"); }
            });
        }

        @JavascriptInterface public void shareTo(final String pkg, final String text, final String imgBase64, final String subject, final String jid) {
            final Uri imageUri;
            Uri prepared = null;
            try {
                // The image is written to one fixed cache file, replaced each time. If writing
                // fails, the share goes out as text only.
                if (imgBase64 != null && !imgBase64.isEmpty()) {
                    File d = new File(getCacheDir(), "share");
                    if (!d.exists()) d.mkdirs();
                    File f = new File(d, "Tordebex-invitation.png");
                    try (FileOutputStream o = new FileOutputStream(f)) { o.write(Base64.decode(imgBase64, Base64.DEFAULT)); }
                    prepared = Uri.parse("content://" + getPackageName() + ".share/" + f.getName());
                }
            } catch (Exception e) {}
            imageUri = prepared;
            runOnUiThread(() -> {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType(imageUri != null ? "image/png" : "text/plain");
                if (text != null) i.putExtra(Intent.EXTRA_TEXT, text);
                if (subject != null && !subject.isEmpty()) i.putExtra(Intent.EXTRA_SUBJECT, subject);
                if (imageUri != null) { i.putExtra(Intent.EXTRA_STREAM, imageUri); i.setClipData(ClipData.newRawUri("Tordebex", imageUri)); i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); }
                Intent launch;
                if ("email".equals(pkg)) {
                    /** Limit the chooser to email apps. */
                    i.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
                    launch = Intent.createChooser(i, "Send invitation by email");
                } else if (pkg != null && !pkg.isEmpty()) { i.setPackage(pkg);
                    // For packages with that prefix, a recipient id is added with a fixed suffix.
                    if (jid != null && !jid.isEmpty() && pkg.startsWith("com.whatsapp")) i.putExtra("jid", jid + "@s.whatsapp.net");
                    launch = i;
                } else launch = Intent.createChooser(i, "Invite to Tordebex");
                try { startActivity(launch); }
                catch (ActivityNotFoundException empty) { i.setPackage(null); i.removeExtra("jid"); try { startActivity(Intent.createChooser(i, "Invite to Tordebex")); } catch (ActivityNotFoundException none) { toast("No app to share with"); } }
            });
        }

        @JavascriptInterface public boolean hasApp(String pkg) {
            // Any failure, a missing package included, reads as false.
            try { getPackageManager().getPackageInfo(pkg, 0); return true; } catch (Exception e) { return false; }
        }

        @JavascriptInterface public void openUrl(String url) {
            runOnUiThread(() -> {
                // tel: links open the dialer with the number filled in. They do not place the
                // call.
                Intent i = new Intent(url != null && url.startsWith("tel:") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW, Uri.parse(url));
                try { startActivity(i); } catch (ActivityNotFoundException e) { toast("No app can open this link"); }
            });
        }

        /**
         * The task moves to the background; the activity is not finished.
         */
        @JavascriptInterface public void exitApp() { runOnUiThread(() -> moveTaskToBack(true)); }

        // ---- Session and accounts ----

        /** Stores the signed-in session for background sync. */
        @JavascriptInterface public void setSession(String url, String token, String uid, String device, String phoneEnd) {
            // A uid that is not a number stores nothing. The stored server address, not the url
            // argument, is saved with the session.
            long id; try { id = Long.parseLong(uid); } catch (Exception e) { return; }
            SyncService.saveSession(MainActivity.this, prefs.getString("server", DEFAULT_SERVER), token, edition(), id, device);
            // The phone ending is stored both in the sync preferences and in the account record.
            SyncService.prefs(MainActivity.this).edit().putString("phoneEnd", phoneEnd == null ? "" : phoneEnd).apply();
            SyncService.putAccount(MainActivity.this, id, null, null, null, phoneEnd == null ? "" : phoneEnd);
            BackupManager.claimLegacy(MainActivity.this);
            /** One-time move of old backups, off the calling thread. */
            if (!SyncService.prefs(MainActivity.this).getBoolean("moved210", false)) {
                // The flag is written before the thread starts, so the move is tried once even if
                // it fails.
                SyncService.prefs(MainActivity.this).edit().putBoolean("moved210", true).apply();
                final Context ctx = getApplicationContext();
                new Thread(() -> BackupManager.moveOldBackups(ctx), "tordebex-move-backups").start();
            }
            SyncService.start(MainActivity.this);
            // Sync and push start once the session is stored.
            SyncService.startPush(MainActivity.this);
        }
        @JavascriptInterface public void clearSession() {
            // The rider location service is stopped before the session is cleared.
            RiderLocationService.stop(MainActivity.this);
            SyncService.clearSession(MainActivity.this);
        }

        @JavascriptInterface public int oldDownloadsCount() { return BackupManager.countOldDownloads(MainActivity.this); }
        @JavascriptInterface public int deleteOldDownloads() { return BackupManager.deleteOldDownloads(MainActivity.this); }

        @JavascriptInterface public String backupFolder() { return BackupManager.folderLabel(MainActivity.this); }
        @JavascriptInterface public String accountIds() {
            // names() is null when no account is stored, which gives "[]".
            return SyncService.accounts(MainActivity.this).names() == null ? "[]" : SyncService.accounts(MainActivity.this).names().toString();
        }
        /** The signed-in account's folder, as shown to the user. */
        @JavascriptInterface public String accountFolder() {
            try {
                // Shown without the primary storage prefix. Any failure gives an empty string.
                return SyncService.accountDir(MainActivity.this, SyncService.uid(MainActivity.this)).getAbsolutePath()
                    .replaceFirst("^/storage/emulated/0/", "");
            } catch (Exception e) { return ""; }
        }
        /** A message the page has already handled. */
        @JavascriptInterface public void handled(String id) {
            // Ids that are not numbers are ignored.
            try { SyncService.handled.add(Long.parseLong(id)); } catch (Exception ignore) {}
        }
        @JavascriptInterface public String localInfo() { return SyncService.info(MainActivity.this).toString(); }

        /** Hands the pending notification action to the page once. */
        @JavascriptInterface public String takeIntent() { String s = pendingIntent; pendingIntent = null; return s; }

        @JavascriptInterface public void setBackground(boolean enabled) {
            SyncService.prefs(MainActivity.this).edit().putBoolean("background", enabled).apply();
            // Turning off asks a running service to stop everything it started.
            if (enabled) SyncService.start(MainActivity.this);
            else if (SyncService.running != null) SyncService.running.stopAll();
        }
        @JavascriptInterface public void setMediaMode(String mode) {
            // Every mode other than "wifi" is stored as "always". The sync service is poked to
            // pick up the change.
            SyncService.prefs(MainActivity.this).edit().putString("media", "wifi".equals(mode) ? "wifi" : "always").apply();
            SyncService.poke();
        }

        // ---- Backups ----

        @JavascriptInterface public String setBackupPassword(String pass) {
            // An empty string means success; any other result is a message to show.
            if (pass == null || pass.length() < 8) return "Use at least 8 characters";
            try { BackupManager.setPassword(MainActivity.this, pass); return ""; }
            catch (Exception e) { return "Couldn't save the password"; }
        }
        @JavascriptInterface public String getBackupPassword() {
            String p = BackupManager.password(MainActivity.this);
            // An empty string when no password is stored.
            return p == null ? "" : p;
        }
        /** Compares a typed password with the stored one. */
        @JavascriptInterface public boolean checkBackupPassword(String pass) {
            String p = BackupManager.password(MainActivity.this);
            // False when no password is stored, even for an empty typed value.
            return p != null && p.equals(pass);
        }
        @JavascriptInterface public void setBackupKeys(String json) {
            // Failures are ignored; the page is not told.
            try { BackupManager.setKeys(MainActivity.this, json); } catch (Exception ignore) {}
        }
        @JavascriptInterface public void setBackupSchedule(String freq, String time) {
            // An unknown frequency becomes daily. A time not shaped H:MM or HH:MM becomes 02:00.
            if (!Arrays.asList("off", "daily", "weekly", "monthly").contains(freq)) freq = "daily";
            if (time == null || !time.matches("\\d{1,2}:\\d{2}")) time = "02:00";
            BackupManager.setSchedule(MainActivity.this, freq, time);
        }

        @JavascriptInterface public void backupNow() {
            // Runs on its own thread. Each step goes out as a "backup" event, then the final
            // result with done set, or an error.
            new Thread(() -> {
                try {
                    JSONObject r = BackupManager.create(MainActivity.this,
                        step -> event("backup", "{\"step\":" + JSONObject.quote(step) + "}"));
                    r.put("done", true);
                    event("backup", r.toString());
                } catch (Exception e) {
                    event("backup", "{\"error\":" + JSONObject.quote(
                        e.getMessage() == null ? "Backup failed" : e.getMessage()) + "}");
                }
            }).start();
        }

        /** Lets the user pick a backup folder; the result arrives in backupResult(). */
        @JavascriptInterface public void chooseBackupFolder() {
            runOnUiThread(() -> {
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                         | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                // The picked folder arrives in backupResult() under REQ_FOLDER.
                try { startActivityForResult(i, REQ_FOLDER); }
                catch (ActivityNotFoundException e) { toast("This phone can't pick folders"); }
            });
        }
        @JavascriptInterface public void clearBackupFolder() {
            // Only the stored folder is forgotten. The persisted URI grant is left in place.
            SyncService.prefs(MainActivity.this).edit().remove("folder").remove("folderName").apply();
        }

        /** Copies the latest backup into the share cache and hands it to another app. */
        @JavascriptInterface public void uploadBackup() {
            try {
                // Runs on the bridge thread, including the file copy.
                File f = BackupManager.latest(MainActivity.this);
                if (f == null) { toast("Make a backup first"); return; }
                File cache = new File(getCacheDir(), "share");
                cache.mkdirs();
                // The last backup's name, with a default when none is stored.
                String name = SyncService.prefs(MainActivity.this).getString("lastName", "Tordebex-Backup.mitrikabackup");
                File out = new File(cache, name);
                try (java.io.FileInputStream in = new java.io.FileInputStream(f);
                     FileOutputStream o = new FileOutputStream(out)) {
                    byte[] buf = new byte[65536]; int n;
                    while ((n = in.read(buf)) > 0) o.write(buf, 0, n);
                }
                // The copy is offered through the share content URI with a read grant.
                Uri u = Uri.parse("content://" + getPackageName() + ".share/" + Uri.encode(out.getName()));
                runOnUiThread(() -> {
                    Intent s = new Intent(Intent.ACTION_SEND);
                    s.setType("application/octet-stream");
                    s.putExtra(Intent.EXTRA_STREAM, u);
                    s.putExtra(Intent.EXTRA_SUBJECT, name);
                    s.setClipData(ClipData.newRawUri("Tordebex backup", u));
                    s.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try { startActivity(Intent.createChooser(s, "Upload backup to (Drive, OneDrive…)")); }
                    catch (ActivityNotFoundException e) { toast("No app to upload with"); }
                });
            } catch (Exception e) { toast("Couldn't prepare the backup"); }
        }

        /** Saves a copy of the latest backup wherever the user chooses. */
        @JavascriptInterface public void saveBackupAs() {
            // Checked first, so the picker only opens when a backup exists to copy.
            File latest = BackupManager.latest(MainActivity.this);
            if (latest == null) { toast("Make a backup first"); return; }
            runOnUiThread(() -> {
                Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("application/octet-stream");
                i.putExtra(Intent.EXTRA_TITLE, SyncService.prefs(MainActivity.this)
                    .getString("lastName", "Tordebex-Backup.mitrikabackup"));
                try { startActivityForResult(i, REQ_SAVEAS); }
                catch (ActivityNotFoundException e) { toast("No app to save with"); }
            });
        }

        @JavascriptInterface public void pickBackupFile() {
            runOnUiThread(() -> {
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                // The picked file arrives in backupResult(), which stores restoreUri and sends a
                // "restorePicked" event.
                try { startActivityForResult(i, REQ_RESTORE); }
                catch (ActivityNotFoundException e) { toast("No app to pick files"); }
            });
        }

        @JavascriptInterface public void restoreBackup(String pass) {
            Uri u = restoreUri;
            // A restore needs a file picked through pickBackupFile() first.
            if (u == null) { event("restore", "{\"error\":\"Choose the backup file first\"}"); return; }
            new Thread(() -> {
                try {
                    JSONObject r = BackupManager.restore(MainActivity.this, u, pass,
                        step -> event("restore", "{\"step\":" + JSONObject.quote(step) + "}"));
                    r.put("done", true);
                    event("restore", r.toString());
                    // The sync service is poked so it sees the restored data.
                    SyncService.poke();
                } catch (Exception e) {
                    // A wrong password is recognised by the cause's type and flagged in the event.
                    // Other messages lose their "java.io.IOException: " prefix.
                    boolean wrong = e.getCause() instanceof BackupManager.WrongPassword;
                    String msg = wrong ? "Wrong backup password"
                        : e.getMessage() == null ? "Couldn't restore this backup"
                        : e.getMessage().replace("java.io.IOException: ", "");
                    event("restore", "{\"error\":" + JSONObject.quote(msg)
                        + ",\"wrong\":" + wrong + "}");
                }
            }).start();
        }

        // ---- Local message store ----

        /** Up to 500 stored messages of a chat, as a JSON array. */
        @JavascriptInterface public String localMessages(String chat, String before, int limit) {
            try {
                long uid = SyncService.uid(MainActivity.this);
                if (uid == 0) return "[]";
                // The limit is clamped to 1..500, so 0 gives 1 and 1000 gives 500. No account, or
                // a chat or before value that is not a number, gives "[]".
                return LocalStore.get(MainActivity.this, uid)
                    .messages(Long.parseLong(chat), Long.parseLong(before), Math.max(1, Math.min(limit, 500))).toString();
            } catch (Exception e) { return "[]"; }
        }

        @JavascriptInterface public String localChats() {
            String chats = "[]";
            try {
                long uid = SyncService.uid(MainActivity.this);
                // No account, or any failure, gives "[]".
                if (uid != 0) chats = LocalStore.get(MainActivity.this, uid).chats().toString();
            } catch (Exception ignore) {}
            return chats;
        }

        /** Signs out and removes the account's database, files and local backups. */
        @JavascriptInterface public void deleteLocalData() {
            // The id is read before the session is cleared.
            long uid = SyncService.uid(MainActivity.this);
            SyncService.clearSession(MainActivity.this);
            if (uid > 0) {
                // The account's database and its files folder are removed only for a real id.
                deleteDatabase("tordebex-u" + uid + ".db");
                deleteTree(new File(getFilesDir(), "u" + uid));
            }
            // The backups folder and all sync preferences are removed whatever account was signed
            // in.
            deleteTree(new File(getFilesDir(), "backups"));
            SyncService.prefs(MainActivity.this).edit().clear().apply();
        }

        // ---- Battery and system settings ----

        /** On these makers the app settings page is opened instead of the
         *  battery optimisation screen. */
        @JavascriptInterface public void openBatterySettings() {
            runOnUiThread(() -> {
                try {
                    String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
                    // Makers matching this pattern go straight to the app's settings page.
                    if (maker.matches(".*(oppo|realme|vivo|iqoo|xiaomi|redmi|poco|huawei|honor).*")) {
                        openAppSettings();
                        return;
                    }
                    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                    // Already exempt: the system list of exemptions opens. Otherwise the system
                    // asks the user to exempt this package.
                    Intent i = pm.isIgnoringBatteryOptimizations(getPackageName())
                        ? new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                        : new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:" + getPackageName()));
                    startActivity(i);
                } catch (Exception e) {
                    // If no settings screen opens, the user gets the path to follow by hand.
                    toast("Open Settings → Apps → " + getString(R.string.app_name) + " → Battery → Unrestricted");
                }
            });
        }

        /** Opens the first vendor autostart screen that exists, else app settings. */
        @JavascriptInterface public void openAutostartSettings() {
            runOnUiThread(() -> {
                String[][] known = {
                    { "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity" },
                    { "com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity" },
                    { "com.oplus.safecenter", "com.oplus.safecenter.startupapp.view.StartupAppListActivity" },
                    { "com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity" },
                    { "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity" },
                    { "com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager" },
                    { "com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity" },
                    { "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity" },
                    { "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity" } };
                // Each known screen is checked in order. The first that resolves is opened, and
                // unknown ones are skipped.
                for (String[] c : known) {
                    try {
                        Intent i = new Intent().setComponent(new ComponentName(c[0], c[1])).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (getPackageManager().resolveActivity(i, 0) != null) {
                            startActivity(i);
                            return;
                        }
                    } catch (Exception ignore) {}
                }
                // No known screen exists on this phone, so the app settings open instead.
                openAppSettings();
            });
        }

        /** Asks only for what is missing: notifications, microphone, camera. */
        @JavascriptInterface public void requestCallSetup() {
            runOnUiThread(() -> {
                List<String> need = new ArrayList<>();
                if (Build.VERSION.SDK_INT >= 33 && !has(Manifest.permission.POST_NOTIFICATIONS))
                    need.add(Manifest.permission.POST_NOTIFICATIONS);
                if (!has(Manifest.permission.RECORD_AUDIO)) need.add(Manifest.permission.RECORD_AUDIO);
                if (!has(Manifest.permission.CAMERA)) need.add(Manifest.permission.CAMERA);
                // With nothing missing the page is told at once. Otherwise it is told from
                // onRequestPermissionsResult() whatever the user chose.
                if (need.isEmpty()) js("window.TordebexOnSetup && window.TordebexOnSetup('perms')");
                else requestPermissions(need.toArray(new String[0]), REQ_SETUP);
            });
        }

        /** Asks to be exempt from battery optimisation, or reports that it already is. */
        @JavascriptInterface public void requestBatteryExemption() {
            runOnUiThread(() -> {
                try {
                    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                    // Already exempt: the page is told right away. After the request screen the
                    // page is not told.
                    if (pm.isIgnoringBatteryOptimizations(getPackageName())) {
                        js("window.TordebexOnSetup && window.TordebexOnSetup('battery')");
                        return;
                    }
                    startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + getPackageName())));
                } catch (Exception e) { openAppSettings(); }
            });
        }

        @JavascriptInterface public void openAppSettings() {
            runOnUiThread(() -> {
                // When no settings screen opens, the user gets the path to follow by hand.
                try { startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName()))); }
                catch (Exception e) { toast("Open Settings → Apps → " + getString(R.string.app_name)); }
            });
        }
        @JavascriptInterface public void openOverlaySettings() {
            runOnUiThread(() -> {
                // If the overlay screen cannot open, the app settings open.
                try { startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()))); }
                catch (Exception e) { openAppSettings(); }
            });
        }
        /** Asks for the notification permission first; on API 34+ without
         *  full-screen-intent access opens that screen, otherwise the app's
         *  notification settings. */
        @JavascriptInterface public void openNotificationSettings() {
            runOnUiThread(() -> {
                try {
                    // A missing notification permission is asked for first, and no settings screen
                    // opens in that case.
                    if (Build.VERSION.SDK_INT >= 33 && !has(Manifest.permission.POST_NOTIFICATIONS)) {
                        requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, REQ_NOTIFY);
                        return;
                    }
                    Intent i = null;
                    // On API 34+ full-screen intent access is checked before the general
                    // notification settings.
                    if (Build.VERSION.SDK_INT >= 34 && !((NotificationManager)
                        getSystemService(NOTIFICATION_SERVICE)).canUseFullScreenIntent()) {
                        i = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                            Uri.parse("package:" + getPackageName()));
                    } else {
                        i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    }
                    startActivity(i);
                } catch (Exception e) {
                    toast("Open Settings → Apps → " + getString(R.string.app_name) + " → Notifications");
                }
            });
        }

        /**
         * Fixed answers; they do not check the device.
         */
        @JavascriptInterface public boolean canShareScreen() { return true; }

        @JavascriptInterface public boolean hasLocation() { return true; }

        /**
         * A fixed version string, separate from the number that build() reports.
         */
        @JavascriptInterface public String version() { return "2.5"; }
    }
}
