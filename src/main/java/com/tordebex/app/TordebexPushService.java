/*
 * Receives push data messages and dispatches them to SyncService according to their type field:
 * call, call_end, delivery or msg. A to field names the target account. Messages for an account
 * not held on this device are dropped, and msg messages for another held account go to
 * otherAccountMessage instead of starting a sync.
 */
package com.tordebex.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class TordebexPushService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        Map<String, String> d = msg.getData();
        if (d == null) return;
        String type = d.get("type");
        String callId = d.get("callId");
        long to = 0;
        // A missing or non-numeric to leaves 0, meaning the message belongs to the current
        // account.
        try { to = Long.parseLong(d.get("to")); } catch (Exception ignored) {}

        boolean otherAccount = to != 0 && to != SyncService.uid(this) && SyncService.hasAccount(this, to);
        if (to != 0 && to != SyncService.uid(this) && !SyncService.hasAccount(this, to)) return;

        if ("call".equals(type)) {
            String from = d.get("fromName");
            // Only the exact string "1" marks a video call.
            boolean video = "1".equals(d.get("video"));
            SyncService.showIncomingCall(this, callId,
                (from == null || from.isEmpty()) ? "Tordebex" : from, video, to);
            // Acknowledges the push, then starts and pokes SyncService so it syncs promptly.
            SyncService.ackPush(this, callId);
            SyncService.start(this);
            SyncService.poke();
        } else if ("call_end".equals(type)) {
            SyncService.cancelIncomingCall(this, callId);
        } else if ("delivery".equals(type)) {
            SyncService.deliveryNotice(this, to, d.get("title"), d.get("body"), d.get("orderId"),
                "offer".equals(d.get("kind")));
        } else if ("msg".equals(type)) {
            if (otherAccount) {
                long c = 0;
                try { c = Long.parseLong(d.get("chatId")); } catch (Exception ignored) {}
                SyncService.otherAccountMessage(this, to, c);
            } else {
                SyncService.start(this);
                SyncService.poke();
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        SyncService.uploadPushToken(this, token);
    }
}
