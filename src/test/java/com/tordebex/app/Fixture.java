package com.tordebex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.view.ViewGroup;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.robolectric.shadows.ShadowLooper;

import standin.TordebexStandIn;

/** The stand-in server for one test, and the ways into the app that the page uses. */
final class Fixture {
    final TordebexStandIn server = new TordebexStandIn();
    final String url;

    Fixture() throws Exception {
        server.start(0, -1);
        url = "http://127.0.0.1:" + server.port(0);
    }

    /** POSTs to one of the stand-in's admin paths. */
    String admin(String path, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url + "/admin/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) { os.write(body); }
        try (InputStream in = c.getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    String admin(String path) throws Exception { return admin(path, new byte[0]); }

    /** The stand-in's log, once it holds something that contains want (up to 10 s). */
    String logWith(String want) throws Exception {
        String log = "";
        for (int i = 0; i < 200 && !log.contains(want); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            HttpURLConnection c = (HttpURLConnection) new URL(url + "/admin/log").openConnection();
            c.setRequestMethod("POST");
            try (InputStream in = c.getInputStream()) { log = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        }
        return log;
    }

    static WebView web(Activity a) {
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Calls a method of the page's bridge, as the page's JavaScript does. */
    static Object bridge(Activity a, String name, Object... args) throws Exception {
        Object b = shadowOf(web(a)).getJavascriptInterface("TordebexAndroid");
        for (Method m : b.getClass().getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(b, args);
            }
        throw new NoSuchMethodException(name);
    }

    /** Waits until the check holds, running the main looper meanwhile. */
    static void until(java.util.function.BooleanSupplier check) throws Exception {
        for (int i = 0; i < 200 && !check.getAsBoolean(); i++) { ShadowLooper.idleMainLooper(); Thread.sleep(50); }
    }

    void stop() { server.stop(); }
}
