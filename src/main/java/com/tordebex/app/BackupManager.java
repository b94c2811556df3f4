/*
 * Makes and restores password-encrypted backups of one logged-in account's chats, messages, media
 * and saved keys, and keeps its backup settings in SharedPreferences. A backup file starts with a
 * plain header (MAGIC, a four-byte manifest length and the manifest JSON). After it comes a zip
 * stream that ChunkOut cuts into AES-GCM chunks, each bound to the SHA-256 of that header. create
 * writes the file in app storage, copies it to the account's Backups folder and to any chosen
 * document folder, and keeps the newest five in each. restore reads the header, derives the key
 * from the manifest's salt and rounds, then unzips through ChunkIn. Both hold LOCK and report
 * steps through the static progress string, which they clear when they finish.
 */
package com.tordebex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class BackupManager {
    /**
     * File suffix used when naming, listing and pruning backups in every storage place.
     */
    static final String EXT = ".mitrikabackup";
    /**
     * Exact ASCII bytes that open every backup; readHeader compares this many bytes before it
     * trusts anything else.
     */
    static final String MAGIC = "TORDEBEX-BACKUP-1\n";
    /**
     * How many backups each folder keeps; pruning sorts newest first and deletes from index KEEP
     * on, so a folder with seven keeps five.
     */
    static final int KEEP = 5;
    /**
     * Serializes create and restore, so two runs never share the working file or the store.
     */
    private static final Object LOCK = new Object();
    /**
     * Current step text, or null when no create or restore is in its try block; runIfDue treats
     * non-null as busy, and addInfo reports it to the UI.
     */
    static volatile String progress = null;

    private static SharedPreferences prefs(Context c) { return SyncService.prefs(c); }

    /**
     * Suffixes a preference key with the logged-in uid, so uid 7 stores "bpw" as "bpw_u7"; keys
     * written without acc, such as freq and time, are shared by every account on the phone.
     */
    static String acc(Context c, String key) { return key + "_u" + SyncService.uid(c); }
    private static String accGet(Context c, String key) {
        SharedPreferences p = prefs(c);
        // Uses the unsuffixed key only when there is no per-account value and the current uid is
        // the one recorded as legacyOwner, so another account never inherits it.
        String v = p.getString(acc(c, key), null);
        if (v == null && p.getString("legacyOwner","").equals(String.valueOf(SyncService.uid(c))))
            v = p.getString(key, null);
        return v;
    }
    static void claimLegacy(Context c) {
        SharedPreferences p = prefs(c);
        // Records the first nonzero uid as owner of the older unsuffixed values; once legacyOwner
        // is set, later calls change nothing.
        if (p.getString("legacyOwner", null) == null && SyncService.uid(c) != 0)
            p.edit().putString("legacyOwner", String.valueOf(SyncService.uid(c))).apply();
    }

    static void setPassword(Context c, String pw) throws Exception {
        // Stores the password sealed by TordebexCrypto under the per-account key.
        prefs(c).edit().putString(acc(c,"bpw"),
                TordebexCrypto.seal(pw.getBytes(StandardCharsets.UTF_8))).apply();
    }

    static String password(Context c) {
        String v = accGet(c, "bpw");
        // Returns null both when no password is set and when the sealed value cannot be unsealed,
        // so callers cannot tell these cases apart.
        if (v == null) return null;
        try { return new String(TordebexCrypto.unseal(v), StandardCharsets.UTF_8); }
        catch (Exception e) { return null; }
    }

    // Phone-local setting. The key itself rides inside the backup.
    static void setKeys(Context c, String keysJson) throws Exception {
        // A null or empty value deletes the stored keys instead of sealing an empty string.
        if (keysJson == null || keysJson.isEmpty())
            prefs(c).edit().remove(acc(c,"keys")).apply();
        else prefs(c).edit().putString(acc(c,"keys"),
                TordebexCrypto.seal(keysJson.getBytes(StandardCharsets.UTF_8))).apply();
    }

    // ---- backup folder (Files app: On my phone) -----------------------------

    private static String keys(Context c) {
        String v = accGet(c, "keys");
        // Same pattern as password(): null when the keys are absent or cannot be unsealed, and
        // create then leaves keys.json out of the zip.
        if (v == null) return null;
        try { return new String(TordebexCrypto.unseal(v), StandardCharsets.UTF_8); }
        catch (Exception e) { return null; }
    }

    /** The Backups directory inside the account's folder, created if missing. */
    static File folder(Context c) {
        File f = new File(SyncService.accountDir(c, SyncService.uid(c)), "Backups");
        // mkdirs failure is not checked; a later write into the folder fails instead.
        if (!f.exists()) f.mkdirs();
        return f;
    }

    /** Path as the Files app shows it. */
    static String folderLabel(Context c) {
        // Drops only the leading primary shared-storage prefix; any path outside it is returned
        // unchanged.
        return folder(c).getAbsolutePath().replaceFirst("^/storage/emulated/0/", "");
    }

    static void setSchedule(Context c, String freq, String time) {
        // Zeroing nextBackup makes next() recompute the due time from the new schedule on its next
        // call.
        prefs(c).edit().putString("freq", freq).putString("time", time)
                .putLong("nextBackup", 0).apply();
    }

    static void addInfo(Context c, JSONObject j) throws Exception {
        SharedPreferences p = prefs(c);
        j.put("freq", p.getString("freq", "daily"));
        j.put("time", p.getString("time", "02:00"));
        // Reports only whether a sealed password exists, never the password itself.
        j.put("hasPassword", accGet(c,"bpw") != null);
        j.put("lastBackup", p.getLong(acc(c,"lastBackup"), 0));
        j.put("lastName", p.getString(acc(c,"lastName"), ""));
        j.put("lastSize", p.getLong(acc(c,"lastSize"), 0));
        j.put("lastWhere", p.getString(acc(c,"lastWhere"), ""));
        j.put("lastError", p.getString(acc(c,"lastError"), ""));
        j.put("backupFolder", folderLabel(c));
        // Calling next() here can also store a freshly computed due time as a side effect.
        j.put("nextBackup", next(c));
        j.put("folder", p.getString("folderName", ""));
        j.put("progress", progress != null ? progress : "");
    }

    static long next(Context c) {
        SharedPreferences p = prefs(c);
        String freq = p.getString("freq", "daily");
        // Returns 0 (no backup due) when the schedule is off or the account has no password,
        // because create would throw without one.
        if ("off".equals(freq) || accGet(c, "bpw") == null) return 0;
        long n = p.getLong("nextBackup", 0);
        // A zero due time means it was reset or never set; it is rebuilt from the shared
        // lastBackup and then cached.
        if (n == 0) {
            n = SyncService.nextTime(p.getString("time", "02:00"), freq,
                    p.getLong("lastBackup", 0));
            p.edit().putLong("nextBackup", n).apply();
        }
        return n;
    }

    /** If an auto backup is due and none is running, run it. */
    static void runIfDue(Context c) {
        long due = next(c);
        // Skips when nothing is scheduled, when the time has not come, or when progress shows a
        // run in its try block.
        if (due == 0 || System.currentTimeMillis() < due || progress != null) return;
        try { create(c, null); }
        catch (Exception e) {
            // Try again in an hour rather than at once.
            prefs(c).edit()
                    .putString(acc(c,"lastError"), e.getMessage() == null ? "Backup failed" : e.getMessage())
                    .putLong("nextBackup", System.currentTimeMillis() + 3600_000).apply();
        }
    }

    // ---- create --------------------------------------------------------------

    /**
     * Build a backup into the Backups folder (newest five kept). Streams messages and
     * media, so memory stays flat.
     */
    static JSONObject create(Context c, Progress progress) throws Exception {
        synchronized (LOCK) {
            String pw = password(c);
            // Checks run before any file is touched, so a missing password or login leaves nothing
            // behind.
            if (pw == null) throw new Exception("Set a backup password first");
            long uid = SyncService.uid(c);
            if (uid == 0) throw new Exception("Log in first");
            LocalStore store = LocalStore.get(c, uid);
            SharedPreferences p = prefs(c);
            String edition = p.getString("edition", "personal");

            String stamp = new SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.US).format(new Date());
            String tag = p.getString("phoneEnd", "");
            // Example: edition "business" with phoneEnd "1234" gives
            // "Tordebex-Business-Backup-1234-" plus the yyyy-MM-dd_HHmm stamp plus EXT; an empty
            // phoneEnd drops the tag and its dash.
            String name = ("business".equals(edition) ? "Tordebex-Business-Backup-"
                    : "enterprise".equals(edition) ? "Tordebex-Enterprise-Backup-"
                    : "Tordebex-Backup-") + (tag.isEmpty() ? "" : tag + "-") + stamp + EXT;
            // Working file in private app storage; on success it becomes latest.mitrikabackup, and
            // the finally block deletes it if anything fails first.
            File out = new File(new File(c.getFilesDir(), "backups/u" + uid), "making" + EXT);
            out.getParentFile().mkdirs();

            List<String> media = store.mediaNames();
            byte[] dataKey = TordebexCrypto.dataKey(c);
            try {
                step(progress, "Preparing");
                // A fresh 16-byte salt for each backup, so the same password yields a different
                // key for every file.
                byte[] salt = TordebexCrypto.random(16);
                JSONObject manifest = new JSONObject();
                manifest.put("app", "tordebex");
                manifest.put("v", 1);
                manifest.put("edition", edition);
                manifest.put("userId", uid);
                manifest.put("name", p.getString("name", ""));
                manifest.put("phoneEnd", p.getString("phoneEnd", ""));
                manifest.put("createdAt", System.currentTimeMillis());
                manifest.put("messages", store.count("msgs"));
                manifest.put("chats", store.count("chats"));
                manifest.put("files", media.size());
                manifest.put("kdf", "PBKDF2-SHA256");
                // The round count is stored in the manifest so restore derives the key with the
                // same count; restore falls back to 210000 only if the field is absent.
                manifest.put("rounds", 210000);
                manifest.put("salt", Base64.encodeToString(salt, Base64.NO_WRAP));
                // These exact bytes are written in clear and hashed into every chunk's associated
                // data, so they must not be re-serialized between the header write and the hash.
                byte[] manifestBytes = manifest.toString().getBytes(StandardCharsets.UTF_8);
                byte[] pwKey = TordebexCrypto.passwordKey(pw, salt, 210000);

                try (FileOutputStream fos = new FileOutputStream(out)) {
                    fos.write(MAGIC.getBytes(StandardCharsets.US_ASCII));
                    // DataOutputStream writes the length as four big-endian bytes straight to fos,
                    // which restore reads back with readInt.
                    new DataOutputStream(fos).writeInt(manifestBytes.length);
                    fos.write(manifestBytes);

                    // From here on every byte goes into 1 MiB plaintext chunks encrypted with the
                    // password key and tied to this header's hash.
                    ChunkOut chunks = new ChunkOut(fos, pwKey, sha(manifestBytes));
                    ZipOutputStream zip = new ZipOutputStream(chunks);
                    // Fastest deflate level keeps the time spent on large media short at the cost
                    // of a bigger file.
                    zip.setLevel(Deflater.BEST_SPEED);
                    put(zip, "manifest.json", manifest.toString().getBytes(StandardCharsets.UTF_8));
                    put(zip, "chats.json", store.chats().toString().getBytes(StandardCharsets.UTF_8));
                    String keys = keys(c);
                    if (keys != null) put(zip, "keys.json", keys.getBytes(StandardCharsets.UTF_8));

                    step(progress, "Messages");
                    zip.putNextEntry(new ZipEntry("messages.jsonl"));
                    // Streams one JSON object per line, so memory does not grow with the number of
                    // messages.
                    store.eachMessage(m -> {
                        zip.write(m.toString().getBytes(StandardCharsets.UTF_8));
                        zip.write('\n');
                    });
                    zip.closeEntry();

                    int n = 0;
                    for (String mediaName : media) {
                        // Posts progress on items 1, 11, 21 and so on instead of every file.
                        if (++n % 10 == 1) step(progress, "Photos and files " + n + " of " + media.size());
                        File f = store.mediaFile(mediaName);
                        // Media listed in the store but missing on disk is skipped without an
                        // entry.
                        if (!f.exists()) continue;
                        zip.putNextEntry(new ZipEntry("media/" + mediaName));
                        // Media is read through TordebexCrypto.openMedia with this phone's data key
                        // and stored in the zip under media/<name>.
                        try (InputStream is = TordebexCrypto.openMedia(dataKey, f, 0)) { copy(is, zip); }
                        zip.closeEntry();
                    }
                    // finish writes the zip's central directory but does not close ChunkOut;
                    // chunks.close then seals the last chunk as final.
                    zip.finish();
                    chunks.close();
                }
                step(progress, "Saving");
                long size = out.length();
                List<String> where = new ArrayList<>();
                // A failed copy to the account folder records a warning but does not fail the
                // backup.
                try { saveToAccountFolder(c, out, name); where.add(folderLabel(c)); }
                catch (Exception e) {
                    p.edit().putString(acc(c,"lastError"), "Couldn't copy to " + folderLabel(c) + ": " + e.getMessage()).apply();
                }
                String folderUri = p.getString("folder", null);
                if (folderUri != null) {
                    try {
                        // Copies to a user-chosen document tree if one was saved; failure records
                        // a warning but does not fail the backup.
                        saveToFolder(c, android.net.Uri.parse(folderUri), out, name);
                        where.add(p.getString("folderName", "your folder"));
                    } catch (Exception e) {
                        p.edit().putString(acc(c,"lastError"),
                                "Couldn't copy to " + p.getString("folderName", "your folder") + ": " + e.getMessage()).apply();
                    }
                }
                // Every copy tried was saved; counted before the fallback text below is added.
                boolean allSaved = where.size() == (folderUri == null ? 1 : 2);
                File latest = new File(out.getParentFile(), "latest" + EXT);
                // The previous latest copy is deleted first; the rename below throws if it cannot
                // take its place.
                if (latest.exists()) latest.delete();
                if (!out.renameTo(latest)) throw new IOException("Couldn't keep the backup");
                // Fallback text for the UI when neither folder copy succeeded.
                if (where.isEmpty()) where.add("the app (use Upload to save it elsewhere)");

                long now = System.currentTimeMillis();
                String freq = p.getString("freq", "daily");
                // Per-account keys hold the result shown to the user, while the shared lastBackup
                // and nextBackup drive the phone-wide schedule.
                SharedPreferences.Editor e = p.edit()
                        .putLong(acc(c,"lastBackup"), now).putString(acc(c,"lastName"), name)
                        .putLong(acc(c,"lastSize"), size).putString(acc(c,"lastWhere"), TextUtils.join(" and ", where))
                        .putLong("lastBackup", now)
                        .putLong("nextBackup", "off".equals(freq) ? 0
                                : SyncService.nextTime(p.getString("time", "02:00"), freq, now));
                // A folder that didn't get its copy keeps its warning.
                if (allSaved) e.putString(acc(c,"lastError"), "");
                e.apply();
                // The result mirrors what was saved: name, size in bytes, places joined with " and
                // ", and the manifest's counts.
                JSONObject r = new JSONObject();
                r.put("name", name);
                r.put("size", size);
                r.put("where", TextUtils.join(" and ", where));
                r.put("messages", manifest.getLong("messages"));
                r.put("files", media.size());
                return r;
            } finally {
                // Clears the shared progress whether create returned or threw, so runIfDue no
                // longer sees a run.
                BackupManager.progress = null;
                if (out.exists()) out.delete();
            }
        }
    }

    static interface Progress { void step(String what); }
    /**
     * Updates the shared progress string before calling the optional callback.
     */
    private static void step(Progress pr, String what) { progress = what; if (pr != null) pr.step(what); }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[65536];
        // Copies in 64 KiB pieces until read returns -1 or 0, and closes neither stream.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    }

    static byte[] sha(byte[] b) throws Exception { return MessageDigest.getInstance("SHA-256").digest(b); }

    /** The newest backup kept in app storage, or null. */
    static File latest(Context c) {
        // Same path that create renames its finished file to, under the current uid.
        File f = new File(new File(c.getFilesDir(), "backups/u" + SyncService.uid(c)), "latest" + EXT);
        return f.exists() ? f : null;
    }

    // ---- backup folders -------------------------------------------------------

    /** Copies into the account's Backups folder, keeping the newest five. */
    private static void saveToAccountFolder(Context c, File out, String name) throws Exception {
        File dir = folder(c);
        try (InputStream in = new FileInputStream(out);
             OutputStream os = new FileOutputStream(new File(dir, name))) {
            copy(in, os);
        }
        // Lists every file with the backup suffix in the folder, including the one just copied.
        File[] old = dir.listFiles((d, n) -> n.endsWith(EXT));
        if (old != null && old.length > KEEP) {
            // Sorts newest first by modification time, so indexes KEEP and above are the oldest
            // and get deleted.
            Arrays.sort(old, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (int i = KEEP; i < old.length; i++) old[i].delete();
        }
    }

    /** Moves backups left in Downloads into their owner's account folder, or into "Older backups". */
    static int moveOldBackups(Context c) {
        // MediaStore.Downloads and RELATIVE_PATH exist only from Android 10, so older versions
        // move nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return 0;
        int moved = 0;
        android.content.ContentResolver cr = c.getContentResolver();
        String rel = Environment.DIRECTORY_DOWNLOADS + "/Tordebex/Backups/";
        try (Cursor cur = cr.query(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                new String[]{android.provider.MediaStore.Downloads._ID, android.provider.MediaStore.Downloads.DISPLAY_NAME},
                android.provider.MediaStore.Downloads.RELATIVE_PATH + " = ?", new String[]{rel}, null)) {
            while (cur != null && cur.moveToNext()) {
                String nm = cur.getString(1);
                if (nm == null || !nm.endsWith(EXT)) continue;
                android.net.Uri u = android.content.ContentUris.withAppendedId(
                        android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, cur.getLong(0));
                long owner = 0;
                // The owner is read from the clear header; an unreadable file keeps owner 0 and
                // goes to Older backups.
                try { owner = peek(c, u).optLong("userId", 0); } catch (Exception ignore) {}
                File dest;
                if (owner != 0 && SyncService.hasAccount(c, owner))
                    dest = new File(SyncService.accountDir(c, owner), "Backups");
                else
                    dest = new File(SyncService.accountDir(c, SyncService.uid(c)).getParentFile(), "Older backups");
                dest.mkdirs();
                try (InputStream in = cr.openInputStream(u);
                     OutputStream os = new FileOutputStream(new File(dest, nm))) {
                    copy(in, os);
                }
                // The Downloads copy is deleted only after the stream copy returned; an exception
                // jumps to the outer catch, ends the loop and keeps the count moved so far.
                cr.delete(u, null, null);
                moved++;
            }
        } catch (Exception ignore) {}
        return moved;
    }

    static int countOldDownloads(Context c) { return oldDownloads(c, false); }
    static int deleteOldDownloads(Context c) { return oldDownloads(c, true); }
    /**
     * Shared by the count and delete entry points so both use the same match.
     */
    private static int oldDownloads(Context c, boolean withDelete) {
        int n = 0;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return n;
        android.content.ContentResolver cr = c.getContentResolver();
        try (Cursor cur = cr.query(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                new String[]{android.provider.MediaStore.Downloads._ID},
                android.provider.MediaStore.Downloads.RELATIVE_PATH + " LIKE ?",
                new String[]{Environment.DIRECTORY_DOWNLOADS + "/Tordebex/%"}, null)) {
            while (cur != null && cur.moveToNext()) {
                // Counts each matching row even when its delete throws, so the delete variant's
                // result counts matches, not removals.
                n++;
                if (withDelete) try {
                    cr.delete(android.content.ContentUris.withAppendedId(
                            android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, cur.getLong(0)), null, null);
                } catch (Exception ignore) {}
            }
        } catch (Exception ignore) {}
        return n;
    }

    /** Copies into Downloads/Tordebex/Backups, keeping the newest five. */
    private static void saveToDownloads(Context c, File out, String name) throws Exception {
        android.content.ContentResolver cr = c.getContentResolver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String rel = Environment.DIRECTORY_DOWNLOADS + "/Tordebex/Backups/";
            android.content.ContentValues cv = new android.content.ContentValues();
            cv.put(android.provider.MediaStore.Downloads.DISPLAY_NAME, name);
            cv.put(android.provider.MediaStore.Downloads.MIME_TYPE, "application/octet-stream");
            cv.put(android.provider.MediaStore.Downloads.RELATIVE_PATH, rel);
            // IS_PENDING 1 hides the item from other apps until the copy completes and the flag is
            // set back to 0.
            cv.put(android.provider.MediaStore.Downloads.IS_PENDING, 1);
            android.net.Uri uri = cr.insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
            // insert returns null when MediaStore refuses the row, so nothing is copied.
            if (uri == null) throw new IOException("no space in Downloads");
            try (InputStream in = new FileInputStream(out);
                 OutputStream os = cr.openOutputStream(uri)) { copy(in, os); }
            cv.clear();
            cv.put(android.provider.MediaStore.Downloads.IS_PENDING, 0);
            cr.update(uri, cv, null, null);
            try (Cursor cur = cr.query(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    new String[]{android.provider.MediaStore.Downloads._ID, android.provider.MediaStore.Downloads.DISPLAY_NAME},
                    android.provider.MediaStore.Downloads.RELATIVE_PATH + " = ? AND " + android.provider.MediaStore.Downloads.DISPLAY_NAME + " LIKE ?",
                    new String[]{rel, "%" + EXT}, android.provider.MediaStore.Downloads.DATE_ADDED + " DESC")) {
                int n = 0;
                while (cur != null && cur.moveToNext()) {
                    if (++n > KEEP) cr.delete(android.content.ContentUris.withAppendedId(
                            android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, cur.getLong(0)), null, null);
                }
            } catch (Exception ignore) {}
        } else {
            // Before Android 10 the public Downloads directory is written as plain files.
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Tordebex/Backups");
            if (!dir.exists() && !dir.mkdirs()) throw new IOException("no folder");
            try (InputStream in = new FileInputStream(out);
                 OutputStream os = new FileOutputStream(new File(dir, name))) { copy(in, os); }
            // Same newest-five pruning by modification time as the account folder.
            File[] old = dir.listFiles((d, f) -> f.endsWith(EXT));
            if (old != null && old.length > KEEP) {
                Arrays.sort(old, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
                for (int i = KEEP; i < old.length; i++) old[i].delete();
            }
        }
    }

    private static void saveToFolder(Context c, android.net.Uri tree, File out, String name) throws Exception {
        android.content.ContentResolver cr = c.getContentResolver();
        String doc = DocumentsContract.getTreeDocumentId(tree);
        android.net.Uri dir = DocumentsContract.buildDocumentUriUsingTree(tree, doc);
        // Creates the file at the top of the chosen tree, not in a subfolder.
        android.net.Uri file = DocumentsContract.createDocument(cr, dir, "application/octet-stream", name);
        // A null document URI means the provider refused to create the file.
        if (file == null) throw new IOException("the folder refused the file");
        try (InputStream in = new FileInputStream(out);
             OutputStream os = cr.openOutputStream(file)) { copy(in, os); }
        // Keep the newest five — ours only, never the user's own files
        android.net.Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, doc);
        List<Object[]> mine = new ArrayList<>();
        try (Cursor cur = cr.query(children,
                new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_LAST_MODIFIED}, null, null, null)) {
            while (cur != null && cur.moveToNext()) {
                String nm = cur.getString(1);
                // Only names starting with "Tordebex" and ending with the backup suffix are
                // candidates for pruning.
                if (nm != null && nm.startsWith("Tordebex") && nm.endsWith(EXT))
                    mine.add(new Object[]{cur.getString(0), cur.getLong(2)});
            }
        } catch (Exception ignore) {}
        // Newest first by the provider's last-modified time; a query failure just leaves fewer
        // candidates, so less is pruned.
        mine.sort((a, b) -> Long.compare((Long) b[1], (Long) a[1]));
        for (int i = KEEP; i < mine.size(); i++) {
            try { DocumentsContract.deleteDocument(cr,
                    DocumentsContract.buildDocumentUriUsingTree(tree, (String) mine.get(i)[0])); }
            catch (Exception ignore) {}
        }
    }

    // ---- peek and restore ------------------------------------------------------

    static String displayName(Context c, android.net.Uri uri) {
        // Asks the provider for the name the user sees; the size column is queried but not read.
        try (Cursor cur = c.getContentResolver().query(uri,
                new String[]{android.provider.OpenableColumns.DISPLAY_NAME,
                        android.provider.OpenableColumns.SIZE}, null, null, null)) {
            if (cur != null && cur.moveToFirst()) return cur.getString(0);
        } catch (Exception ignore) {}
        // When the provider has no name, the URI's last path segment is shown instead.
        return uri.getLastPathSegment();
    }

    private static JSONObject readHeader(DataInputStream in, byte[][] outHeader) throws Exception {
        byte[] magic = new byte[MAGIC.length()];
        in.readFully(magic);
        // Reads exactly MAGIC.length() bytes, so a short file throws EOFException before this
        // comparison.
        if (!MAGIC.equals(new String(magic, StandardCharsets.US_ASCII)))
            throw new Exception("This is not a Tordebex backup file");
        int len = in.readInt();
        // Accepts manifest lengths from 1 to 65536 bytes; 0 or 70000 means damage, and the cap
        // keeps a bad length from allocating a huge array.
        if (len <= 0 || len > 64 * 1024) throw new Exception("This backup file is damaged");
        byte[] manifest = new byte[len];
        in.readFully(manifest);
        // Hands back the raw bytes so the caller can hash exactly what was on disk.
        outHeader[0] = manifest;
        return new JSONObject(new String(manifest, StandardCharsets.UTF_8));
    }

    /** Read the manifest without the password. The MAC proves it only once decrypted. */
    static JSONObject peek(Context c, android.net.Uri uri) throws Exception {
        try (InputStream is = c.getContentResolver().openInputStream(uri)) {
            byte[][] h = new byte[1][];
            JSONObject m = readHeader(new DataInputStream(is), h);
            // The salt is removed before the manifest reaches the UI, and the display name is
            // added.
            m.remove("salt");
            m.put("fileName", displayName(c, uri));
            return m;
        }
    }

    /**
     * Restore from a backup file. Returns counts, the manifest's edition, user and date,
     * and any saved keys.
     */
    static JSONObject restore(Context c, android.net.Uri uri, String pw, Progress pr) throws Exception {
        synchronized (LOCK) {
            long uid = SyncService.uid(c);
            if (uid == 0) throw new Exception("Log in first");
            LocalStore store = LocalStore.get(c, uid);
            // Restored media is encrypted again with this phone's data key, not kept as it was in
            // the zip.
            byte[] dataKey = TordebexCrypto.dataKey(c);
            JSONObject result = new JSONObject();
            try {
                try (InputStream is = c.getContentResolver().openInputStream(uri)) {
                    DataInputStream din = new DataInputStream(is);

                    byte[][] header = new byte[1][];
                    JSONObject manifest = readHeader(din, header);
                    step(pr, "Checking the password");
                    byte[] pwKey = TordebexCrypto.passwordKey(pw,
                            Base64.decode(manifest.getString("salt"), Base64.NO_WRAP), manifest.optInt("rounds", 210000));

                    // Chunk 0's tag checks the password, and every chunk is bound to this header.
                    ZipInputStream zip = new ZipInputStream(new ChunkIn(din, pwKey, sha(header[0])));
                    int messages = 0, files = 0;

                    JSONArray buf = new JSONArray();
                    // manifest.json and any unknown entry fall through all branches and are
                    // skipped as the next entry is read.
                    for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                        String entry = e.getName();
                        if (entry.equals("chats.json")) {
                            store.putChats(new JSONArray(readAll(zip)));
                        } else if (entry.equals("keys.json")) {
                            // Keys are held in the result and stored only after the whole zip was
                            // read.
                            result.put("keys", readAll(zip));
                        } else if (entry.equals("messages.jsonl")) {
                            step(pr, "Messages");
                            BufferedReader r = new BufferedReader(new InputStreamReader(zip, StandardCharsets.UTF_8));
                            for (String line; (line = r.readLine()) != null; ) {
                                if (line.isEmpty()) continue;
                                // Blank lines are skipped; each other line must be one JSON
                                // object, or the restore throws.
                                buf.put(new JSONObject(line));
                                messages++;
                                // Writes messages in batches of 300; 650 lines give batches of
                                // 300, 300 and a final 50.
                                if (buf.length() >= 300) {
                                    store.putMessages(buf); buf = new JSONArray();
                                    step(pr, "Messages: " + messages);
                                }
                            }
                            if (buf.length() > 0) { store.putMessages(buf); buf = new JSONArray(); }
                        } else if (entry.startsWith("media/")) {
                            String fn = entry.substring(6);
                            // A media name that LocalStore.uploadName rejects is skipped and not
                            // counted.
                            if (LocalStore.uploadName("/uploads/" + fn) == null) continue;
                            files++;
                            if (files % 10 == 1) step(pr, "Photos and files: " + files);
                            File dest = store.mediaFile(fn);
                            // Writes to a .part file first, so an interrupted restore never leaves
                            // a half-written file under the real name.
                            File tmp = new File(dest.getPath() + ".part");
                            long plain;
                            try (OutputStream os = new FileOutputStream(tmp)) {
                                // Re-encrypted with this phone's data key
                                plain = TordebexCrypto.encryptStream(dataKey, new NoClose(zip), os);
                            }
                            // The media is marked in the store with its plain size only when the
                            // rename succeeds.
                            if (tmp.renameTo(dest)) store.markMedia(fn, plain);
                            else tmp.delete();
                        }
                    }
                    result.put("messages", messages);
                    result.put("files", files);
                    result.put("edition", manifest.optString("edition"));
                    result.put("userId", manifest.optLong("userId"));
                    result.put("createdAt", manifest.optLong("createdAt"));
                    // Replaces the phone's saved keys only when the backup carried a keys.json
                    // entry.
                    if (result.has("keys")) setKeys(c, result.getString("keys"));
                }
                return result;
            } finally {
                // Clears progress whether restore succeeded or threw, for example on a wrong
                // password.
                progress = null;
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        // Reads only up to the end of the current zip entry and decodes it as UTF-8.
        copy(new NoClose(in), b);
        return b.toString("UTF-8");
    }

    /** Keeps the zip stream open when a reader closes its input. */
    private static class NoClose extends java.io.FilterInputStream {
        NoClose(InputStream in) { super(in); }
        /**
         * Doing nothing on close lets code that closes its input leave the shared zip stream open
         * for the next entry.
         */
        @Override public void close() {}
    }

    /** Header hash, chunk index and final flag, bound into each chunk's tag. */
    private static byte[] aad(byte[] header, long index, boolean fin) {
        // With a 32-byte SHA-256 header hash this is 41 bytes: hash, eight-byte big-endian index,
        // then 1 for the final chunk or 0.
        return ByteBuffer.allocate(header.length + 9).put(header).putLong(index).put((byte) (fin ? 1 : 0)).array();
    }

    /**
     * Buffers plaintext into 1 MiB chunks and writes each as a four-byte ciphertext length, a
     * 12-byte IV and the GCM ciphertext with its 16-byte tag.
     */
    static final class ChunkOut extends OutputStream {
        private final OutputStream out;
        private final SecretKeySpec key;
        private final byte[] header;
        /**
         * Chunk size; a full chunk becomes 1048592 bytes of ciphertext, within the 2097152 that
         * ChunkIn accepts.
         */
        private final byte[] buf = new byte[1048576];
        private int len = 0;
        private long index = 0;
        private boolean closed = false;

        ChunkOut(OutputStream out, byte[] keyBytes, byte[] header) { this.out = out; this.key = new SecretKeySpec(keyBytes, "AES"); this.header = header; }

        @Override public void write(int b) throws IOException {
            // A full buffer is sealed only when one more byte arrives, so data ending on a chunk
            // boundary lets close seal the last full chunk as final.
            if (len == buf.length) flushChunk(false);
            buf[len++] = (byte) b;
        }
        @Override public void write(byte[] b, int off, int n) throws IOException {
            // Example: writing 2.5 MiB seals two 1 MiB middle chunks, and close seals the
            // remaining half MiB as the final one.
            while (n > 0) {
                if (len == buf.length) flushChunk(false);
                int room = Math.min(n, buf.length - len);
                System.arraycopy(b, off, buf, len, room);
                len += room; off += room; n -= room;
            }
        }
        private void flushChunk(boolean fin) throws IOException {
            try {
                // A new random IV for each chunk, since the key stays the same across all chunks
                // of the file.
                byte[] iv = TordebexCrypto.random(12);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
                // Index and final flag in the associated data let the reader detect reordered,
                // dropped or truncated chunks.
                cipher.updateAAD(aad(header, index++, fin));
                byte[] ct = cipher.doFinal(buf, 0, len);
                DataOutputStream d = new DataOutputStream(out);
                // Written directly to out, so chunks follow the header in the order they were
                // sealed.
                d.writeInt(ct.length);
                d.write(iv);
                d.write(ct);
                len = 0;
            } catch (IOException e) { throw e; }
            catch (Exception e) { throw new IOException(e); }
        }
        @Override public void close() throws IOException {
            // Guards against sealing a second final chunk if close is called twice.
            if (closed) return;
            closed = true;
            flushChunk(true);      // final even when empty, or truncation goes unnoticed
            out.flush();           // not out.close(): the caller owns the file stream
        }
    }

    static class WrongPassword extends Exception {
        /**
         * Reaches callers as the cause of an IOException thrown by ChunkIn, not thrown directly.
         */
        WrongPassword() { super("Wrong backup password"); }
    }

    static final class ChunkIn extends InputStream {
        private final DataInputStream in;
        private final SecretKeySpec key;
        private final byte[] header;
        /**
         * Starts empty, so the first read pulls and decrypts chunk 0.
         */
        private byte[] buf = new byte[0];
        private int pos = 0;
        private long index = 0;
        private boolean done = false;

        ChunkIn(DataInputStream in, byte[] keyBytes, byte[] header) { this.in = in; this.key = new SecretKeySpec(keyBytes, "AES"); this.header = header; }

        private boolean fill() throws IOException {
            // Loops while the current chunk is used up; a decrypted empty chunk leaves pos equal
            // to buf.length and the loop goes on.
            while (pos >= buf.length) {
                // After the final chunk, reads report end of stream; bytes after it are never
                // read.
                if (done) return false;
                byte[] iv = new byte[12];
                byte[] ct;
                try {
                    int n = in.readInt();
                    // Accepts 16 bytes (an empty chunk's tag alone) up to 2097152, so a bad length
                    // cannot force a huge allocation.
                    if (n < 16 || n > 2097152) throw new IOException("This backup file is damaged");
                    in.readFully(iv);
                    ct = new byte[n];
                    in.readFully(ct);
                } catch (EOFException e) { throw new IOException("This backup file is incomplete (it may still be downloading or copying)"); }
                byte[] pt = null;
                // Try as a middle chunk, then as the final one: the flag is only bound into the tag.
                for (int t = 0; t < 2 && pt == null; t++) try {
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
                    cipher.updateAAD(aad(header, index, t == 1));
                    pt = cipher.doFinal(ct);
                    // Only a tag that checks as the final chunk sets done.
                    if (t == 1) done = true;
                } catch (AEADBadTagException e) { /* try the other answer */ }
                    catch (Exception e) { throw new IOException(e); }
                // Failing both tries on chunk 0 means a wrong key, which also happens when the
                // header or salt was altered; later failures mean the file is damaged.
                if (pt == null) throw index == 0 ? new IOException(new WrongPassword())
                        : new IOException("This backup file is damaged");
                // Expects the next chunk to carry the next index in its associated data.
                index++;
                buf = pt; pos = 0;
            }
            return true;
        }
        /**
         * Returns the byte as 0 to 255, or -1 at the end.
         */
        @Override public int read() throws IOException { return fill() ? (buf[pos++] & 0xFF) : -1; }
        @Override public int read(byte[] b, int off, int n) throws IOException {
            if (!fill()) return -1;
            // Returns at most what is left of the current chunk, so a read can deliver fewer bytes
            // than asked even before the end.
            int room = Math.min(n, buf.length - pos);
            System.arraycopy(buf, pos, b, off, room);
            pos += room;
            return room;
        }
    }
}
