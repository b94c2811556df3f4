package com.tordebex.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.TordebexStandIn;

/** The stand-in server for one test, the app started against it, and its bridge as the page calls it. */
final class Fixture {
    final TordebexStandIn server = new TordebexStandIn();
    final String url;

    Fixture() throws Exception { this(false); }

    Fixture(boolean https) throws Exception {
        server.start(0, https ? 0 : -1);
        url = "http://127.0.0.1:" + server.port(0);
    }

    void stop() { server.stop(); }

    /** The stand-in's self-signed HTTPS certificate, as a handshake shows it. */
    X509Certificate cert() throws Exception {
        X509Certificate[] seen = new X509Certificate[1];
        SSLContext peek = SSLContext.getInstance("TLS");
        peek.init(null, new X509TrustManager[]{ new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) {}
            public void checkServerTrusted(X509Certificate[] chain, String type) { seen[0] = chain[0]; }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        } }, null);
        try (SSLSocket s = (SSLSocket) peek.getSocketFactory().createSocket("127.0.0.1", server.port(1))) { s.startHandshake(); }
        return seen[0];
    }

    static WebView web(Activity a) {
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Answers the first-run dialog with an address. */
    static void answer(String address) {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText input = (EditText) ((LinearLayout) shadowOf(d).getView()).getChildAt(1);
        input.setText(address);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** MainActivity started for the first time, its server set to the stand-in. */
    ActivityController<MainActivity> open() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        answer(url);
        return c;
    }

    /** Calls a method of the activity's TordebexAndroid bridge, as the page's script does. */
    static Object call(Activity a, String name, Object... args) throws Exception {
        Object bridge = shadowOf(web(a)).getJavascriptInterface("TordebexAndroid");
        for (Method m : bridge.getClass().getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        throw new NoSuchMethodException(name);
    }

    static String lastJs(Activity a) { return shadowOf(web(a)).getLastEvaluatedJavascript(); }

    /** Runs the main looper until the condition holds, for up to 20 s. */
    static void await(String what, BooleanSupplier done) throws InterruptedException {
        long until = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < until) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            Thread.sleep(25);
        }
        assertTrue(what, done.getAsBoolean());
    }

    /** POSTs to one of the stand-in's admin paths; GET /admin/log when body is null. */
    String admin(String pathAndQuery, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url + "/admin/" + pathAndQuery).openConnection();
        if (body != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) { os.write(body); }
        }
        try (InputStream in = c.getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    String admin(String pathAndQuery, String json) throws Exception { return admin(pathAndQuery, json.getBytes(StandardCharsets.UTF_8)); }

    /** What the app reported to the stand-in, one request a line. */
    String log() throws Exception {
        org.json.JSONArray a = new org.json.JSONArray(admin("log", (byte[]) null));
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < a.length(); i++) b.append(a.getString(i)).append('\n');
        return b.toString();
    }

    /** Waits until the stand-in's log has an entry containing text. */
    void awaitLog(String text) throws InterruptedException {
        String[] seen = { "" };
        try { await("stand-in log has " + text, () -> { try { return (seen[0] = log()).contains(text); } catch (Exception e) { return false; } }); }
        catch (AssertionError e) { throw new AssertionError(e.getMessage() + " in " + seen[0]); }
    }

    /** Asks the app's WebView client for a GET of url, as the WebView does. */
    static WebResourceResponse fetch(Activity a, String url, Map<String, String> headers) {
        WebResourceRequest r = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
        return shadowOf(web(a)).getWebViewClient().shouldInterceptRequest(web(a), r);
    }

    /** The next service the app started of that class, started as Android would, or null. */
    static Intent nextStarted(Class<?> service) {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getName())) return i;
        return null;
    }
}
