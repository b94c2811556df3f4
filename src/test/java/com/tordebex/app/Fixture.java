package com.tordebex.app;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import standin.TordebexStandIn;

/** The stand-in server for one test, and the app's WebView. */
final class Fixture {
    final TordebexStandIn server = new TordebexStandIn();
    final String url;

    Fixture() throws Exception {
        server.start(0, -1);
        url = "http://127.0.0.1:" + server.port(0);
    }

    static WebView web(Activity a) {
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    void stop() { server.stop(); }
}
