/*
 * Bridges Tordebex calls to Android Telecom through a self-managed phone account. The app calls the
 * static entry points (incoming, outgoing, end, endRinging, answered, routeVia), and Telecom calls
 * back into onCreate*Connection and into CallConn. Each new connection is stored in the shared
 * static current, and any previous one is finished when it is replaced. Changes to current are
 * posted to a main-looper handler, so they run in order on that thread. ownChangeAt marks state
 * changes the app made itself, so a hold Telecom asks for within 4 s is undone. wantedRoute keeps
 * a requested audio route to apply once the call turns active.
 */
package com.tordebex.app;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;

/* Self-managed Telecom connection for Tordebex calls: incoming and outgoing legs, hold handling
 * from the phone, and audio routing through the connection. At most one connection is kept
 * in `current`. */
public class TordebexConnectionService extends ConnectionService {

    /**
     * The one live connection, or null. It is read from any thread, written by the onCreate
     * callbacks, and cleared by finish.
     */
    static volatile CallConn current;
    private static final Handler main = new Handler(Looper.getMainLooper());
    /** Call id for which the app's own call UI was already shown. */
    static volatile String uiShownFor = null;

    /**
     * Every call builds the same component and id, so registration, addNewIncomingCall and
     * placeCall all name one account.
     */
    static PhoneAccountHandle handle(Context c) {
        return new PhoneAccountHandle(
                new ComponentName(c, TordebexConnectionService.class), "tordebex");
    }

    /** Register the self-managed phone account. */
    private static boolean register(Context c) {
        // Registration is repeated before every incoming or outgoing request. Any exception is
        // reported as false, and callers then give up on that request.
        try {
            TelecomManager tm = (TelecomManager) c.getSystemService(Context.TELECOM_SERVICE);
            tm.registerPhoneAccount(PhoneAccount.builder(handle(c), c.getString(R.string.app_name))
                    .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                    .build());
            return true;
        } catch (Exception e) { return false; }
    }

    /** Reports an incoming call to Telecom; false if it could not be reported. */
    static boolean incoming(Context c, String callId, String name, boolean video) {
        if (!wanted()) return false;
        try {
            Context ctx = c.getApplicationContext();
            if (!register(ctx)) return false;
            TelecomManager tm = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
            PhoneAccountHandle h = handle(ctx);
            // Telecom may refuse a new self-managed incoming call. In that case false is returned
            // and the call is not added.
            if (!tm.isIncomingCallPermitted(h)) return false;
            // The call details travel nested under EXTRA_INCOMING_CALL_EXTRAS. Both
            // incoming-connection callbacks read them back from there, falling back to the
            // top-level bundle.
            Bundle inner = new Bundle();
            inner.putString("callId", callId);
            inner.putString("name", name);
            inner.putBoolean("video", video);
            Bundle ex = new Bundle();
            ex.putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, inner);
            // This only queues the request. Telecom later answers with onCreateIncomingConnection
            // or onCreateIncomingConnectionFailed, so true does not mean the call was accepted.
            tm.addNewIncomingCall(h, ex);
            return true;
        } catch (Exception e) { return false; }
    }

    // Time of the last state change Tordebex made itself; a hold right after it is refused.
    static volatile long ownChangeAt = 0;
    static void ownChange() { ownChangeAt = SystemClock.elapsedRealtime(); }
    /**
     * Example: ownChange at 10000 ms and a hold at 12500 ms gives 2500 < 4000, so onHold refuses
     * it. A hold at 14000 ms gives exactly 4000, which is not below the limit, so it goes through.
     */
    static boolean ownChangeRecently() {
        return SystemClock.elapsedRealtime() - ownChangeAt < 4000;
    }

    /** True while the connection is active, held or dialing. */
    static boolean busy() {
        // current is read once into a local, so a concurrent finish that clears current cannot
        // null it between the check and getState.
        CallConn c = current;
        if (c == null) return false;
        int st = c.getState();
        // STATE_RINGING is not counted, so a call that is only ringing does not make the app busy.
        return st == Connection.STATE_ACTIVE
                || st == Connection.STATE_HOLDING
                || st == Connection.STATE_DIALING;
    }

    static String currentId() { CallConn c = current; return c == null ? null : c.callId; }

    /** Ends the connection with the given cause, only if it belongs to callId (or callId is
     *  null) and it is still ringing. */
    static void endRinging(String callId, int cause) {
        // The work is posted to the main looper, so it runs after any earlier posted change and
        // checks the state as it is at that moment.
        main.post(() -> {
            CallConn c = current;
            if (c == null) return;
            if (callId != null && !callId.equals(c.callId)) return;
            // A connection that was already answered or held is left alone, so this can only end a
            // call that has not been answered.
            if (c.getState() == Connection.STATE_RINGING) c.finish(cause);
        });
    }

    /** Ends the connection with the given cause, only if it belongs to callId (or callId is null). */
    static void end(String callId, int cause) {
        main.post(() -> {
            CallConn c = current;
            if (c == null) return;
            // Unlike endRinging, this ends the connection in any state. A null callId ends
            // whatever connection exists, and a connection with a null callId is only ended by a
            // null argument.
            if (callId == null || callId.equals(c.callId)) c.finish(cause);
        });
    }

    /** Places an outgoing self-managed call while no connection exists; at most one attempt per 5 s. */
    private static volatile long placingSince = 0;
    static void outgoing(Context c) {
        if (!wanted()) return;
        if (current != null) return;                  // leg already busy → don't even ask
        // Example: an attempt at t=1000 ms sets placingSince, so a second call at t=3000 ms sees
        // 2000 < 5000 and returns. Every failure path, and the creation or failure of the
        // connection, resets placingSince to 0, which allows a new attempt at once.
        if (System.currentTimeMillis() - placingSince < 5000) return;  // an attempt already in flight
        // placingSince is set before posting, so a second call made before the posted task runs is
        // also throttled.
        placingSince = System.currentTimeMillis();
        main.post(() -> {
            // current is checked again on the main thread, because a connection may have been
            // created between the first check and this task.
            if (current != null) { placingSince = 0; return; }
            try {
                Context ctx = c.getApplicationContext();
                if (!register(ctx)) { placingSince = 0; return; }
                TelecomManager tm = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
                // isOutgoingCallPermitted exists from API 28. On older versions placeCall is
                // attempted without the check.
                if (Build.VERSION.SDK_INT >= 28 && !tm.isOutgoingCallPermitted(handle(ctx))) {
                    placingSince = 0; return;
                }
                Bundle ex = new Bundle();
                ex.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle(ctx));
                // The address carries no number. Telecom routes the call to this account through
                // EXTRA_PHONE_ACCOUNT_HANDLE and then calls onCreateOutgoingConnection or
                // onCreateOutgoingConnectionFailed.
                tm.placeCall(Uri.fromParts("tordebex", "call", null), ex);
            } catch (Exception | Error e) {
                // Errors are caught as well as exceptions, so nothing thrown by placeCall escapes
                // the posted task. Clearing placingSince lets the next attempt go through at once.
                placingSince = 0;
            }
        });
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle h, ConnectionRequest r) {
        // This counts as an app-made change, so a hold Telecom asks for within 4 s is refused in
        // onHold.
        ownChange();
        CallConn c = new CallConn(getApplicationContext(), null, "Tordebex", false);
        c.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        c.setAudioModeIsVoip(true);
        c.setAddress(Uri.fromParts("tordebex", "call", null), TelecomManager.PRESENTATION_ALLOWED);
        c.setCallerDisplayName("Tordebex", TelecomManager.PRESENTATION_ALLOWED);
        // The connection becomes active before it is returned, with no dialing phase.
        c.setActive();
        CallConn prev = current;
        // Any older connection is cancelled before current is replaced, so at most one connection
        // stays live.
        if (prev != null && prev != c) prev.finish(DisconnectCause.CANCELED);
        current = c;
        placingSince = 0;
        return c;
    }

    @Override
    public void onCreateOutgoingConnectionFailed(PhoneAccountHandle h, ConnectionRequest r) {
        // Clearing the throttle lets outgoing() try again at once instead of waiting out the 5 s.
        placingSince = 0;
    }

    /** Last audio state reported by Telecom. */
    static volatile CallAudioState lastAudio;

    /** Name → CallAudioState route code; 0 = unknown / leave as is. */
    static int routeCode(String r) {
        // Any other name, including null, gives 0, which routeVia and onStateChanged treat as
        // leaving the route unchanged.
        if ("bluetooth".equals(r)) return CallAudioState.ROUTE_BLUETOOTH;
        if ("headset".equals(r)) return CallAudioState.ROUTE_WIRED_HEADSET;
        if ("earpiece".equals(r)) return CallAudioState.ROUTE_EARPIECE;
        if ("speaker".equals(r)) return CallAudioState.ROUTE_SPEAKER;
        return 0;
    }

    /**
     * Holds the last route asked for through routeVia, even when it could not be applied then.
     * CallConn.onStateChanged reapplies it when a connection becomes active.
     */
    static volatile String wantedRoute;
    /** @return true if the route was pushed to an active, dialing or held connection. */
    static boolean routeVia(String route) {
        wantedRoute = route;  // remembered: re-applied at onStateChanged(ACTIVE)
        CallConn c = current;
        if (c == null) return false;
        final int code = routeCode(route);
        // An unknown name is still stored in wantedRoute, but onStateChanged skips it for the same
        // reason.
        if (code == 0) return false;
        int st = c.getState();
        // A ringing connection only keeps the request, and it is applied in onStateChanged once
        // the call turns active.
        if (st != Connection.STATE_ACTIVE && st != Connection.STATE_DIALING
                && st != Connection.STATE_HOLDING) return false;
        // The change is posted to the main thread, and any failure inside setAudioRoute is
        // dropped, so true only means the request was sent.
        main.post(() -> { try { c.setAudioRoute(code); } catch (Exception e) {} });
        return true;
    }
    /** Current route name from the last reported audio state, or null. */
    static String currentRoute() {
        CallConn c = current;
        CallAudioState s = lastAudio;
        // Both a live connection and a reported audio state are needed. A route that routeId does
        // not name also gives null.
        return (c != null && s != null) ? routeId(s.getRoute()) : null;
    }
    /** Makes a held connection active again. */
    static void resumeIfHeld() {
        // Only a held connection changes, so calling this during an active or ringing call does
        // nothing.
        main.post(() -> { CallConn c = current; if (c != null && c.getState() == Connection.STATE_HOLDING) c.setActive(); });
    }
    /** Tordebex answered on its own UI: a ringing connection becomes active. */
    static void answered() { ownChange(); main.post(() -> { CallConn c = current; if (c != null && c.getState() == Connection.STATE_RINGING) c.setActive(); }); }

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle h, ConnectionRequest r) {
        // Extras may arrive nested under EXTRA_INCOMING_CALL_EXTRAS, as incoming() sends them, or
        // at the top level. The nested bundle wins when present.
        Bundle ex = r.getExtras();
        Bundle inner = ex == null ? null : ex.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS);
        Bundle b = inner != null ? inner : ex;
        String callId = b == null ? null : b.getString("callId");
        // A missing bundle or name falls back to "Tordebex". A missing callId stays null, so end
        // and endRinging then match this connection only with a null argument.
        String name = b == null ? "Tordebex" : b.getString("name", "Tordebex");
        boolean video = b != null && b.getBoolean("video");
        CallConn c = new CallConn(getApplicationContext(), callId, name, video);
        c.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        c.setAudioModeIsVoip(true);
        c.setAddress(Uri.fromParts("tordebex", name, null), TelecomManager.PRESENTATION_ALLOWED);
        c.setCallerDisplayName(name, TelecomManager.PRESENTATION_ALLOWED);
        // Only the bidirectional video state is set. An audio call keeps the connection's default
        // video state.
        if (video) c.setVideoState(VideoProfile.STATE_BIDIRECTIONAL);
        /* One call at a time: a new call while another is active, held or dialing is refused if
         * the call screen is open, otherwise the leftover connection is closed. */
        CallConn prev = current;
        // A previous connection that is only ringing skips this block and is cancelled further
        // down instead.
        if (prev != null && prev != c
                && (prev.getState() == Connection.STATE_ACTIVE || prev.getState() == Connection.STATE_HOLDING
                    || prev.getState() == Connection.STATE_DIALING)) {
            // A failed connection with cause BUSY makes Telecom drop the new call, and current
            // keeps the existing call.
            if (MainActivity.inCallNow()) {
                MainActivity.noteIgnored("ring-during-call");
                Ringer.note(callId, "ui:refused(call-on-screen)");
                return Connection.createFailedConnection(new DisconnectCause(DisconnectCause.BUSY));
            }
            // With no call on screen, the old connection is taken as left over and ended with
            // LOCAL. The note labels it held or active; a dialing one is also labelled active.
            int st = prev.getState();
            Ringer.note(callId, "ui:closed-leftover(" + (st == Connection.STATE_HOLDING ? "held" : "active") + ")");
            prev.finish(DisconnectCause.LOCAL);
        }
        // This counts as an app-made change, so a hold Telecom asks for just as this call starts
        // ringing is refused for 4 s.
        ownChange();
        c.setRinging();
        // A ringing prev is cancelled here. One already finished above still has its ring stopped
        // inside finish, which then returns early because the connection is disconnected.
        if (prev != null && prev != c) prev.finish(DisconnectCause.CANCELED);
        // current points to the new call before Telecom shows it, so end, endRinging and answered
        // can reach it right away.
        current = c;
        // Still ringing after 50 s → end it as missed.
        main.postDelayed(() -> { if (current == c && c.getState() == Connection.STATE_RINGING) c.finish(DisconnectCause.MISSED); }, 50_000);
        return c;
    }

    /**
     * Inverse of routeCode. Any route outside these four gives null, which currentRoute passes on.
     */
    static String routeId(int route) {
        switch (route) {
            case CallAudioState.ROUTE_EARPIECE:   return "earpiece";
            case CallAudioState.ROUTE_SPEAKER:    return "speaker";
            case CallAudioState.ROUTE_BLUETOOTH:  return "bluetooth";
            case CallAudioState.ROUTE_WIRED_HEADSET: return "headset";
            default: return null;
        }
    }

    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle h, ConnectionRequest r) {
        // Reads the same nested-or-top-level extras as onCreateIncomingConnection.
        Bundle ex = r.getExtras(); Bundle b = ex == null ? null : ex.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS);
        if (b == null) b = ex; if (b != null) Ringer.note(b.getString("callId"), "ui:android-refused");
        // Telecom refused the call → show the app's own call UI instead.
        if (b != null) { SyncService.postCallUi(getApplicationContext(), b.getString("callId"), b.getString("name", "Tordebex"), b.getBoolean("video")); }
    }

    /**
     * Returns true, so the checks in incoming and outgoing never stop a request.
     */
    static boolean wanted() { return true; }

    /**
     * One Telecom leg for a Tordebex call. It passes Telecom's answer, reject, disconnect, hold and
     * audio callbacks on to the app, and keeps the call id, name and video flag for those
     * hand-offs.
     */
    static class CallConn extends Connection {
        final Context ctx;  final String callId, name;  final boolean video;
        CallConn(Context c, String id, String n, boolean v) {
            ctx = c; callId = id; name = n; video = v;
            // Hold is offered so Telecom can ask to hold this call, and onHold decides whether to
            // accept.
            setConnectionCapabilities(CAPABILITY_HOLD | CAPABILITY_SUPPORT_HOLD | CAPABILITY_MUTE);
        }

        @Override public void onHold() {
            // Calling setActive instead of setOnHold answers the request with a refusal, and the
            // connection stays active.
            if (ownChangeRecently()) {  // hold caused by our own change: refuse it
                setActive(); MainActivity.noteHold("refused-own-call"); return;
            }
            // Only a mobile call may put our connection on hold.
            if (!MainActivity.mobileCallOn(ctx)) { setActive(); MainActivity.noteIgnored("hold-without-mobile-call"); MainActivity.noteHold("refused-no-mobile-call"); return; }
            // Only here does the connection really go on hold. The app is told only when
            // MainActivity.carrierWatched is false.
            setOnHold();
            if (!MainActivity.carrierWatched) MainActivity.holdFromPhone(true, "android-hold");
        }
        @Override public void onUnhold() {
            // Unhold is always accepted, without any mobile-call check.
            setActive();
            if (!MainActivity.carrierWatched) MainActivity.holdFromPhone(false, "android-unhold");
        }

        @Override public void onCallAudioStateChanged(CallAudioState s) {
            // The state is stored before MainActivity.routeChanged runs, so currentRoute already
            // returns the new route during that call.
            lastAudio = s;
            MainActivity.routeChanged();
        }

        @Override public void onStateChanged(int state) {
            // Apply the requested route once the call becomes active.
            if (state == STATE_ACTIVE && wantedRoute != null) {
                // This runs on every change to active, including unhold, so the stored route is
                // applied again after a hold.
                int code = routeCode(wantedRoute);
                if (code != 0) { try { setAudioRoute(code); } catch (Exception e) {} }
            }
        }

        @Override public void onShowIncomingCallUi() {
            // The note tells apart whether uiShownFor already records the app's own UI for this
            // id.
            Ringer.note(callId, uiShownFor != null && uiShownFor.equals(callId) ? "ui:android(after-backup)" : "ui:android");
            SyncService.postCallUi(ctx, callId, name, video);
            try {  // locked or screen off → open the call screen directly
                KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
                PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                // MainActivity is opened directly only when the screen is locked or off. If either
                // manager is missing, its part of the check counts as false. answer=false opens
                // the screen without answering.
                if ((km != null && km.isKeyguardLocked()) || (pm != null && !pm.isInteractive())) {
                    ctx.startActivity(new Intent(ctx, MainActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            .putExtra("callId", callId).putExtra("answer", false)
                            .putExtra("uid", SyncService.callUid(callId)));
                }
            } catch (Exception ex) {}
        }

        @Override public void onAnswer() { onAnswer(VideoProfile.STATE_AUDIO_ONLY); }
        @Override public void onAnswer(int videoState) {
            // A null id stops whatever is ringing, whichever call it belongs to.
            Ringer.stop(null, "answered(phone)");
            // ownChange comes before setActive, so a hold Telecom asks for right after answering
            // is refused.
            ownChange();
            SyncService.markDone(callId);
            setActive();
            Intent intent = new Intent(ctx, MainActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("callId", callId).putExtra("answer", true)
                    .putExtra("uid", SyncService.callUid(callId));
            // The intent carries answer=true, unlike the one in onShowIncomingCallUi. A failure to
            // start it is dropped, and the connection stays active.
            try { ctx.startActivity(intent); } catch (Exception e) {}
        }
        @Override public void onReject() {
            // Decline goes over the server, through the sync service.
            Intent svc = new Intent(ctx, SyncService.class).setAction("decline").putExtra("callId", callId);
            // Any exception starting the service is dropped, and the connection is finished as
            // rejected anyway.
            try { ctx.startForegroundService(svc); } catch (Exception e) {}
            finish(DisconnectCause.REJECTED);
        }
        @Override public void onDisconnect() {
            /* Is a mobile call going on? From the carrier watch if there is one, else from the
             * audio mode. If not, the hang-up is passed on to the app. */
            boolean inCall = MainActivity.carrierBusy();
            // When carrierWatched is false, the audio mode decides: MODE_IN_CALL or MODE_RINGTONE
            // counts as a mobile call. If reading the mode throws, the carrierBusy result is kept.
            if (!MainActivity.carrierWatched) { try {
                AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                int mode = am.getMode();
                inCall = mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_RINGTONE;
            } catch (Exception e) {} }
            // finish runs before the app is told, so current is already cleared for this call when
            // hangupFromPhone runs.
            finish(DisconnectCause.LOCAL);
            if (!inCall) MainActivity.hangupFromPhone();
        }
        @Override public void onSilence() {
            // Only the app's ring stops; the connection keeps ringing.
            Ringer.stop(null, "silenced(phone)");
        }
        @Override public void onAbort() { finish(DisconnectCause.CANCELED); }

        void finish(int cause) {
            // The ring for this id is stopped even when the connection is already disconnected, so
            // repeated finish calls still stop it.
            Ringer.stop(callId, "phone-call-ended:" + cause);
            // A second finish does not disconnect or destroy again.
            if (getState() == Connection.STATE_DISCONNECTED) return;  // already finished
            try { setDisconnected(new DisconnectCause(cause)); } catch (Exception e) {}
            try { destroy(); } catch (Exception e) {}
            // current is cleared only if it still points here, so finishing a replaced connection
            // does not drop the newer one.
            if (current == this) current = null;
        }
    }
}
