/*
 * One account's messages, chats and media on the phone: the SQLite database tordebex-u<uid>.db and
 * the encrypted media files under files/u<uid>. Messages and chats are kept as the server's JSON,
 * with the ids they are looked up by. Each /uploads/ path a message names is listed in media as
 * missing until the work loop fetches it (markMedia) or the server no longer has it (markGone).
 */
package com.tordebex.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class LocalStore {
    private static final Map<Long, LocalStore> open = new HashMap<>();
    /** A plain file name: no folder, no leading dot. */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_-][A-Za-z0-9._-]*");
    /** Media states. */
    private static final int MISSING = 0, HAVE = 1, GONE = 2;

    interface Each { void on(JSONObject m) throws IOException; }

    private final Context ctx;
    private final long uid;
    private final SQLiteOpenHelper helper;

    private LocalStore(Context c, long uid) {
        this.ctx = c;
        this.uid = uid;
        helper = new SQLiteOpenHelper(c, "tordebex-u" + uid + ".db", null, 1) {
            @Override public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE msgs(id INTEGER PRIMARY KEY, chatId INTEGER, json TEXT)");
                db.execSQL("CREATE INDEX msgs_chat ON msgs(chatId, id)");
                db.execSQL("CREATE TABLE chats(id INTEGER PRIMARY KEY, json TEXT)");
                db.execSQL("CREATE TABLE media(name TEXT PRIMARY KEY, at INTEGER, size INTEGER, state INTEGER)");
                db.execSQL("CREATE TABLE meta(k TEXT PRIMARY KEY, v TEXT)");
            }
            @Override public void onUpgrade(SQLiteDatabase db, int from, int to) {}
        };
    }

    /** The store of one account; opened again after deleteLocalData removed its database. */
    static synchronized LocalStore get(Context c, long uid) {
        Context app = c.getApplicationContext();
        LocalStore s = open.get(uid);
        if (s != null && !app.getDatabasePath("tordebex-u" + uid + ".db").exists()) {
            s.helper.close();
            s = null;
        }
        if (s == null) { s = new LocalStore(app, uid); s.db(); open.put(uid, s); }
        return s;
    }

    /** The name in "/uploads/<name>", or null when the path is anything else. */
    static String uploadName(String path) {
        if (path == null || !path.startsWith("/uploads/")) return null;
        String name = path.substring(9);
        return NAME.matcher(name).matches() ? name : null;
    }

    private SQLiteDatabase db() { return helper.getWritableDatabase(); }

    void putMessages(JSONArray msgs) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (int i = 0; i < msgs.length(); i++) {
                JSONObject m = msgs.optJSONObject(i);
                if (m == null) continue;
                ContentValues v = new ContentValues();
                v.put("id", m.optLong("id"));
                v.put("chatId", m.optLong("chatId"));
                v.put("json", m.toString());
                db.insertWithOnConflict("msgs", null, v, SQLiteDatabase.CONFLICT_REPLACE);
                for (Iterator<String> k = m.keys(); k.hasNext(); ) {
                    String name = uploadName(m.optString(k.next()));
                    if (name == null) continue;
                    ContentValues mv = new ContentValues();
                    mv.put("name", name);
                    mv.put("at", m.optLong("createdAt", System.currentTimeMillis()));
                    mv.put("size", 0);
                    mv.put("state", MISSING);
                    db.insertWithOnConflict("media", null, mv, SQLiteDatabase.CONFLICT_IGNORE);
                }
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /** The whole chat list replaces the stored one. */
    void putChats(JSONArray chats) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            db.delete("chats", null, null);
            for (int i = 0; i < chats.length(); i++) {
                JSONObject ch = chats.optJSONObject(i);
                if (ch == null) continue;
                ContentValues v = new ContentValues();
                v.put("id", ch.optLong("id"));
                v.put("json", ch.toString());
                db.insertWithOnConflict("chats", null, v, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    JSONObject chat(long chatId) {
        try (Cursor c = db().rawQuery("SELECT json FROM chats WHERE id = ?", new String[]{ String.valueOf(chatId) })) {
            return c.moveToFirst() ? new JSONObject(c.getString(0)) : null;
        } catch (org.json.JSONException e) { return null; }
    }

    JSONArray chats() {
        JSONArray out = new JSONArray();
        try (Cursor c = db().rawQuery("SELECT json FROM chats ORDER BY id", null)) {
            while (c.moveToNext()) out.put(new JSONObject(c.getString(0)));
        } catch (org.json.JSONException ignored) {}
        return out;
    }

    /** The newest limit messages of a chat with ids below before (0: no bound), oldest first. */
    JSONArray messages(long chatId, long before, int limit) {
        JSONArray out = new JSONArray();
        try (Cursor c = db().rawQuery("SELECT json FROM (SELECT id, json FROM msgs WHERE chatId = ? AND id < ?"
                + " ORDER BY id DESC LIMIT ?) ORDER BY id", new String[]{ String.valueOf(chatId),
                String.valueOf(before > 0 ? before : Long.MAX_VALUE), String.valueOf(limit) })) {
            while (c.moveToNext()) out.put(new JSONObject(c.getString(0)));
        } catch (org.json.JSONException ignored) {}
        return out;
    }

    void eachMessage(Each each) throws IOException {
        try (Cursor c = db().rawQuery("SELECT json FROM msgs ORDER BY id", null)) {
            while (c.moveToNext()) each.on(new JSONObject(c.getString(0)));
        } catch (org.json.JSONException e) { throw new IOException(e); }
    }

    long count(String table) {
        return DatabaseUtils.queryNumEntries(db(), "chats".equals(table) ? "chats" : "msgs");
    }

    /** Up to max media still to fetch, newest first: {name, time in ms}. */
    List<String[]> missingMedia(int max) {
        List<String[]> out = new ArrayList<>();
        try (Cursor c = db().rawQuery("SELECT name, at FROM media WHERE state = ? ORDER BY at DESC LIMIT ?",
                new String[]{ String.valueOf(MISSING), String.valueOf(max) })) {
            while (c.moveToNext()) out.add(new String[]{ c.getString(0), String.valueOf(c.getLong(1)) });
        }
        return out;
    }

    void markMedia(String name, long size) { setMedia(name, size, HAVE); }
    void markGone(String name) { setMedia(name, 0, GONE); }

    private void setMedia(String name, long size, int state) {
        ContentValues v = new ContentValues();
        v.put("size", size);
        v.put("state", state);
        if (db().update("media", v, "name = ?", new String[]{ name }) == 0) {
            v.put("name", name);
            v.put("at", System.currentTimeMillis());
            db().insert("media", null, v);
        }
    }

    File mediaFile(String name) {
        File dir = new File(ctx.getFilesDir(), "u" + uid);
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, name);
    }

    List<String> mediaNames() {
        List<String> out = new ArrayList<>();
        try (Cursor c = db().rawQuery("SELECT name FROM media WHERE state = ? ORDER BY name",
                new String[]{ String.valueOf(HAVE) })) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }

    long sizeOnPhone() {
        return DatabaseUtils.longForQuery(db(), "SELECT IFNULL(SUM(size), 0) FROM media WHERE state = ?",
                new String[]{ String.valueOf(HAVE) });
    }

    long metaLong(String key) {
        try (Cursor c = db().rawQuery("SELECT v FROM meta WHERE k = ?", new String[]{ key })) {
            return c.moveToFirst() ? Long.parseLong(c.getString(0)) : 0;
        } catch (NumberFormatException e) { return 0; }
    }

    void setMeta(String key, String value) {
        ContentValues v = new ContentValues();
        v.put("k", key);
        v.put("v", value);
        db().insertWithOnConflict("meta", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
