/*
 * Downloads, verifies and installs a newer build of the running app, and receives the installer's
 * result. download fetches an https APK on a worker thread, hashes it while saving, then checks
 * package name, version code and signers before keeping it as update.apk and recording its build
 * under "ready". ready and install read that state. install streams the cached file into a
 * PackageInstaller session whose result is broadcast back to onReceive on this class. Failures are
 * stored under "last_error" for lastError.
 */
package com.tordebex.app;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;

public class SelfUpdate extends BroadcastReceiver {

  /**
   * Version codes carry this offset: build subtracts it and check adds it back, so build 42 is
   * version code 30000042.
   */
  static final int VERSION_BASE = 30000000;

  private static final String PREFS = "tordebex_update";

  // 同時に 1 件のみダウンロードする
  private static volatile boolean busy = false;

  static volatile boolean allowWhenHidden = false;

  /**
   * Receives "downloading", "ready" (with the build as text) or "error" (with a message); during a
   * download it is called on the worker thread.
   */
  interface Listener { void on(String event, String value); }

  // この端末に入っているアプリのビルド番号
  static int build(Context context) {
    try {
      final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      // getLongVersionCode exists from API 28; older releases fall back to the int field.
      final long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
      // Codes at or below the offset give 0, e.g. 30000042 gives 42 and 30000000 gives 0; a lookup
      // failure also gives 0.
      return code > VERSION_BASE ? (int) (code - VERSION_BASE) : 0;
    } catch (Exception exception) {
      return 0;
    }
  }

  // 非マーケット配布のインストール許可があるか
  static boolean canInstall(Context context) {
    // install refuses to start while this is false.
    return context.getPackageManager().canRequestPackageInstalls();
  }

  // 許可画面を開く
  static void openPermission(Context context) {
    try {
      final Intent intent = new Intent(
        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Uri.parse("package:" + context.getPackageName()));
      // Needed because the context may not be an activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
    } catch (Exception exception) {
      // If no activity handles the per-app screen, the general security settings are tried, and a
      // second failure is swallowed.
      try {
        final Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
      } catch (Exception ignored) {}
    }
  }

  private static File apkFile(Context context) {
    // There is only one cached APK path, so each kept download replaces the previous one.
    return new File(context.getCacheDir(), "update.apk");
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  // 既に受け取り済みで、インストールを待っている版がある場合は、その版を返す
  static int ready(Context context) {
    final int version = prefs(context).getInt("ready", 0);
    // A recorded build counts only while it is newer than the installed one and its file exists;
    // once build 42 is installed, a recorded 42 is cleared along with the file.
    if (version > build(context) && apkFile(context).exists()) {
      return version;
    } else if (version != 0) {
      prefs(context).edit().remove("ready").apply();
      apkFile(context).delete();
    }
    return 0;
  }

  // ダウンロードと検証をする
  static void download(Context context, final String url, final String sha256, final int version, final Listener listener) {
    // The application context is kept because the worker thread outlives the caller.
    final Context app = context.getApplicationContext();
    // ダウンロード中か、既に同じか新しい版が動いている場合は何もしない
    if (busy || version <= build(app)) {
      // Even when skipping, a file already verified for exactly this build is reported as ready.
      if (ready(app) == version) listener.on("ready", String.valueOf(version));
      return;
    }
    // 既に同じ内容を受け取り済みの場合は再度受け取らない
    if (ready(app) == version) {
      listener.on("ready", String.valueOf(version));
      return;
    }
    if (url == null || !url.startsWith("https://")) {
      listener.on("error", "not https");
      return;
    }
    // Cleared in the finally block whether the download succeeds or fails.
    busy = true;
    new Thread(() -> {
      // Bytes go to a separate part file, so update.apk only ever holds a file that passed every
      // check.
      final File part = new File(app.getCacheDir(), "update.part");
      final File apk = apkFile(app);
      try {
        listener.on("downloading", String.valueOf(version));
        // リダイレクトは https の範囲だけ認める
        String current = url;
        HttpURLConnection connection = null;
        // At most five hops; each Location is resolved against the current URL, so a relative
        // "/a.apk" keeps the host.
        for (int hops = 0; hops < 5; hops += 1) {
          connection = (HttpURLConnection) new URL(current).openConnection();
          connection.setConnectTimeout(20000);
          connection.setReadTimeout(60000);
          // Automatic redirects are off so each target is checked for https before it is
          // contacted.
          connection.setInstanceFollowRedirects(false);
          final int code = connection.getResponseCode();
          if (code >= 300 && code < 400 && connection.getHeaderField("Location") != null) {
            current = new URL(new URL(current), connection.getHeaderField("Location")).toString();
            connection.disconnect();
            if (!current.startsWith("https://")) throw new Exception("redirect away from https");
            // The fifth answer may not be a redirect as well.
            if (hops == 4) throw new Exception("too many redirects");
            continue;
          }
          if (code != 200) throw new Exception("HTTP " + code);
          break;
        }
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = connection.getInputStream();
             OutputStream output = new FileOutputStream(part)) {
          final byte[] buffer = new byte[65536];
          long total = 0;
          int read;
          // The digest takes exactly the bytes written, so it describes the saved file.
          while ((read = input.read(buffer)) > 0) {
            output.write(buffer, 0, read);
            digest.update(buffer, 0, read);
            total += read;
            // The limit is 314572800 bytes; exceeding it lands in the catch, which deletes the
            // part file.
            if (total > 300 * 1024 * 1024) throw new Exception("too big");
          }
        }
        final StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte give 64 characters; the expected value is trimmed and
        // compared ignoring case.
        for (byte b : digest.digest()) hex.append(String.format("%02x", b));
        if (sha256 == null || !hex.toString().equalsIgnoreCase(sha256.trim())) {
          throw new Exception("checksum does not match");
        }
        // 同じアプリで同じ署名か、申告された版と同じか、を確認する
        final String problem = check(app, part, version);
        if (problem != null) throw new Exception(problem);
        if (apk.exists()) apk.delete();
        if (!part.renameTo(apk)) throw new Exception("could not keep the file");
        // "ready" is written only after the rename succeeds, so it never points at an unverified
        // file.
        prefs(app).edit().putInt("ready", version).apply();
        listener.on("ready", String.valueOf(version));
      } catch (Exception exception) {
        part.delete();
        // A null message reaches the listener as the text "null".
        listener.on("error", String.valueOf(exception.getMessage()));
      } finally {
        busy = false;
      }
    }).start();
  }

  // 受け取ったファイルが、この端末のアプリと同じ相手からのものか確認する
  private static String check(Context context, File file, int version) {
    // Returns null when the file passes, otherwise a short reason that download throws.
    final PackageManager pm = context.getPackageManager();
    // The same flags read both the installed app and the archive, so their signer arrays are
    // comparable.
    final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
      ? PackageManager.GET_SIGNING_CERTIFICATES
      : PackageManager.GET_SIGNATURES;
    final PackageInfo info = pm.getPackageArchiveInfo(file.getAbsolutePath(), flags);
    if (info == null) return "not an Android app";
    if (!context.getPackageName().equals(info.packageName)) return "a different app";
    final long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    // The archive must carry exactly the announced build plus the offset: announced 43 requires
    // 30000043.
    if (code != (long) version + VERSION_BASE) return "not the expected build";
    // 署名が一致するか。これが同じなら、同じ相手からの新しい版である
    try {
      final Signature[] mine = signers(pm.getPackageInfo(context.getPackageName(), flags));
      final Signature[] theirs = signers(info);
      // Every archive signer must appear among the installed app's signers; a missing or empty set
      // is a mismatch.
      if (mine == null || theirs == null || mine.length == 0 || !sameSet(mine, theirs)) {
        return "signed with a different key";
      }
    } catch (Exception exception) {
      return "could not read the signature";
    }
    return null;
  }

  private static Signature[] signers(PackageInfo info) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      if (info.signingInfo == null) return null;
      // With several signers the current content signers are used; with one, the certificate
      // history, which can include earlier certificates of a rotated key.
      return info.signingInfo.hasMultipleSigners()
        ? info.signingInfo.getApkContentsSigners()
        : info.signingInfo.getSigningCertificateHistory();
    }
    return info.signatures;
  }

  /**
   * Checks only that every entry of b appears in a by encoded bytes; extra entries in a are
   * allowed.
   */
  private static boolean sameSet(Signature[] a, Signature[] b) {
    for (Signature x : b) {
      boolean found = false;
      for (Signature y : a) if (Arrays.equals(x.toByteArray(), y.toByteArray())) { found = true; break; }
      if (!found) return false;
    }
    return true;
  }

  // Android にインストールさせる
  static boolean install(Context context) {
    final Context app = context.getApplicationContext();
    // Starts only when a verified build is pending and install permission is granted.
    if (ready(app) == 0 || !canInstall(app)) return false;
    try {
      final PackageInstaller installer = app.getPackageManager().getPackageInstaller();
      final PackageInstaller.SessionParams params =
        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
      params.setAppPackageName(app.getPackageName());
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // The system may still ask the user, which arrives at onReceive as pending user action.
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
      }
      final File apk = apkFile(app);
      params.setSize(apk.length());
      final int sessionId = installer.createSession(params);
      try (PackageInstaller.Session session = installer.openSession(sessionId)) {
        try (InputStream input = new FileInputStream(apk);
             OutputStream output = session.openWrite("tordebex.apk", 0, apk.length())) {
          final byte[] buffer = new byte[65536];
          int read;
          while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
          // Flushes the written bytes to the session before commit.
          session.fsync(output);
        }
        // An explicit intent to this receiver; on API 31+ it must be mutable so the installer can
        // add status extras.
        final PendingIntent callback = PendingIntent.getBroadcast(
          app, 7,
          new Intent(app, SelfUpdate.class).setAction("com.tordebex.app.UPDATE_STATUS"),
          PendingIntent.FLAG_UPDATE_CURRENT
            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
        session.commit(callback.getIntentSender());
      } catch (Exception exception) {
        // A session that could not be written or committed is dropped with its staged data.
        installer.abandonSession(sessionId);
        throw exception;
      }
      prefs(app).edit().putLong("started", System.currentTimeMillis()).apply();
      // True means the session was committed, not that installation finished; the outcome arrives
      // in onReceive.
      return true;
    } catch (Exception exception) {
      prefs(app).edit().putString("last_error", String.valueOf(exception.getMessage())).apply();
      return false;
    }
  }

  // インストールの結果
  @Override public void onReceive(Context context, Intent intent) {
    // A missing status counts as failure.
    final int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      // The system supplies a confirmation activity, launched as a new task from this receiver.
      final Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
      if (confirm != null) {
        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try { context.startActivity(confirm); } catch (Exception ignored) {}
      }
    } else if (status != PackageInstaller.STATUS_SUCCESS) {
      // A missing installer message is stored as "null".
      prefs(context).edit().putString("last_error",
        String.valueOf(intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE))).apply();
    }
  }

  // 前回の失敗理由を返す
  static String lastError(Context context) {
    // Empty when nothing has been recorded.
    return prefs(context).getString("last_error", "");
  }
}
