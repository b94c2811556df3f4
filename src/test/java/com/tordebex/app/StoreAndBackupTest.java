package com.tordebex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreAndBackupTest {
    private final Context c = RuntimeEnvironment.getApplication();

    @Test public void mediaReadsBackWholeAndFromAnyOffsetAndSealsRefuseChanges() throws Exception {
        byte[] plain = new byte[100_000];
        for (int i = 0; i < plain.length; i++) plain[i] = (byte) (i * 31);
        byte[] key = TordebexCrypto.dataKey(c);
        File f = new File(c.getFilesDir(), "m");
        try (FileOutputStream os = new FileOutputStream(f)) {
            assertEquals(plain.length, TordebexCrypto.encryptStream(key, new ByteArrayInputStream(plain), os));
        }
        assertEquals(plain.length + 16, f.length());
        for (long off : new long[]{ 0, 16, 33_337 }) try (InputStream in = TordebexCrypto.openMedia(key, f, off)) {
            byte[] want = java.util.Arrays.copyOfRange(plain, (int) off, plain.length);
            assertArrayEquals(want, in.readAllBytes());
        }
        String sealed = TordebexCrypto.seal("tok".getBytes());
        assertEquals("tok", new String(TordebexCrypto.unseal(sealed)));
        char[] ch = sealed.toCharArray();
        ch[20] = ch[20] == 'A' ? 'B' : 'A';
        try { TordebexCrypto.unseal(new String(ch)); fail(); } catch (Exception expected) {}
    }

    @Test public void uploadNamesArePlainFileNames() {
        assertEquals("a.jpg", LocalStore.uploadName("/uploads/a.jpg"));
        assertNull(LocalStore.uploadName("/uploads/../x"));
        assertNull(LocalStore.uploadName("/uploads/a/b"));
        assertNull(LocalStore.uploadName("/uploads/.hidden"));
        assertNull(LocalStore.uploadName("/other/a.jpg"));
    }

    @Test public void backupRestoresIntoAnEmptyStoreAndRefusesAWrongPassword() throws Exception {
        SyncService.saveSession(c, "http://127.0.0.1:1", "tok", "personal", 5, "Me");
        LocalStore s = LocalStore.get(c, 5);
        s.putChats(new JSONArray("[{\"id\":3,\"name\":\"Chat\"}]"));
        s.putMessages(new JSONArray("[{\"id\":1,\"chatId\":3,\"text\":\"hi\",\"file\":\"/uploads/p.jpg\"},{\"id\":2,\"chatId\":3,\"text\":\"yo\"}]"));
        try (FileOutputStream os = new FileOutputStream(s.mediaFile("p.jpg"))) {
            s.markMedia("p.jpg", TordebexCrypto.encryptStream(TordebexCrypto.dataKey(c), new ByteArrayInputStream("pic".getBytes()), os));
        }
        BackupManager.setPassword(c, "pw");
        BackupManager.create(c, null);
        File made = new File(new File(c.getFilesDir(), "backups/u5"), "latest" + BackupManager.EXT);
        if (!made.exists()) made = new File(BackupManager.folder(c).listFiles()[0].getPath());
        c.deleteDatabase("tordebex-u5.db");
        try { BackupManager.restore(c, Uri.fromFile(made), "bad", null); fail(); }
        catch (Exception e) { assertTrue(e.getCause() instanceof BackupManager.WrongPassword); }
        BackupManager.restore(c, Uri.fromFile(made), "pw", null);
        LocalStore back = LocalStore.get(c, 5);
        assertEquals(2, back.count("msgs"));
        assertEquals("yo", back.messages(3, 0, 10).getJSONObject(1).getString("text"));
        try (InputStream in = TordebexCrypto.openMedia(TordebexCrypto.dataKey(c), back.mediaFile("p.jpg"), 0)) {
            assertEquals("pic", new String(in.readAllBytes()));
        }
    }
}
