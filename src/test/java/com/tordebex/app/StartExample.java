package com.tordebex.app;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start, as the README runs it (not part of the suite): the real MainActivity under
 *  Robolectric, its first-run dialog answered with -Dserver, and the URL its WebView loaded. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test public void start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fixture.answer(System.getProperty("server", "http://127.0.0.1:8080"));
        System.out.println("Loaded: " + shadowOf(Fixture.web(a)).getLastLoadedUrl());
    }
}
