/*
 * Turns push delivery on: asks Firebase messaging for this phone's token and hands it to
 * SyncService.uploadPushToken. SyncService loads this class by reflection.
 */
package com.tordebex.app;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

public final class Push {
    private Push() {}

    public static void start(Context c) {
        final Context app = c.getApplicationContext();
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> SyncService.uploadPushToken(app, token));
    }
}
