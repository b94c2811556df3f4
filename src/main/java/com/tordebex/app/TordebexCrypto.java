/*
 * The app's own encryption. seal and unseal protect secrets kept in preferences (session tokens,
 * the backup password and keys) with a phone key that lies in the app's no-backup folder, so it
 * never leaves the phone. dataKey is the random key of this phone's media and backups, made once
 * and kept sealed. A media file is a 16-byte IV followed by the AES-CTR ciphertext, exactly the
 * plain length + 16 bytes, so openMedia can start reading at any plain offset.
 */
package com.tordebex.app;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

final class TordebexCrypto {
    private static final SecureRandom RNG = new SecureRandom();
    private static byte[] phoneKey;

    private TordebexCrypto() {}

    static byte[] random(int n) {
        byte[] b = new byte[n];
        RNG.nextBytes(b);
        return b;
    }

    /** The phone key, made at random on first use in the app's no-backup folder. */
    private static synchronized byte[] phoneKey() throws Exception {
        if (phoneKey != null) return phoneKey;
        Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        File f = new File(app.getNoBackupFilesDir(), "tordebex.key");
        if (f.length() != 32) {
            File tmp = new File(f.getPath() + ".part");
            try (OutputStream os = new FileOutputStream(tmp)) { os.write(random(32)); }
            if (!tmp.renameTo(f)) throw new IOException("Cannot keep the phone key");
        }
        phoneKey = Files.readAllBytes(f.toPath());
        return phoneKey;
    }

    /** Base64 of a 12-byte IV and the AES-GCM ciphertext with its tag, under the phone key. */
    static String seal(byte[] plain) throws Exception {
        byte[] iv = random(12);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(phoneKey(), "AES"), new GCMParameterSpec(128, iv));
        byte[] ct = cipher.doFinal(plain);
        byte[] out = new byte[12 + ct.length];
        System.arraycopy(iv, 0, out, 0, 12);
        System.arraycopy(ct, 0, out, 12, ct.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /** Throws on anything seal did not make with this phone's key. */
    static byte[] unseal(String sealed) throws Exception {
        byte[] in = Base64.decode(sealed, Base64.NO_WRAP);
        if (in.length < 12 + 16) throw new IllegalArgumentException("Not a sealed value");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(phoneKey(), "AES"), new GCMParameterSpec(128, in, 0, 12));
        return cipher.doFinal(in, 12, in.length - 12);
    }

    /** This phone's key for media and backups, kept sealed in the local preferences. */
    static synchronized byte[] dataKey(Context c) throws Exception {
        String v = SyncService.prefs(c).getString("dataKey", null);
        if (v != null) return unseal(v);
        byte[] key = random(32);
        SyncService.prefs(c).edit().putString("dataKey", seal(key)).commit();
        return key;
    }

    static byte[] passwordKey(String pw, byte[] salt, int iterations) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(pw.toCharArray(), salt, iterations, 256);
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
    }

    private static Cipher ctr(byte[] key, byte[] iv, long block) throws Exception {
        // The counter of a block is the IV plus the block number, as one 128-bit number.
        byte[] n = new BigInteger(1, iv).add(BigInteger.valueOf(block)).toByteArray();
        byte[] counter = new byte[16];
        int len = Math.min(n.length, 16);
        System.arraycopy(n, n.length - len, counter, 16 - len, len);
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(counter));
        return cipher;
    }

    /** Writes the IV and the encrypted stream; returns the plain length. */
    static long encryptStream(byte[] key, InputStream in, OutputStream out) throws Exception {
        byte[] iv = random(16);
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        out.write(iv);
        byte[] buf = new byte[65536];
        long total = 0;
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(cipher.update(buf, 0, n));
            total += n;
        }
        byte[] last = cipher.doFinal();
        if (last != null) out.write(last);
        return total;
    }

    /** The plain bytes of a media file from the given plain offset on. */
    static InputStream openMedia(byte[] key, File f, long offset) throws Exception {
        FileInputStream fis = new FileInputStream(f);
        try {
            byte[] iv = new byte[16];
            if (fis.read(iv) != 16) throw new IOException("Not a media file");
            long block = offset / 16;
            long skip = 16 * block;
            while (skip > 0) {
                long s = fis.skip(skip);
                if (s <= 0) throw new IOException("Offset past the end");
                skip -= s;
            }
            InputStream in = new CipherInputStream(fis, ctr(key, iv, block));
            for (int rest = (int) (offset % 16); rest > 0; rest--)
                if (in.read() < 0) break;
            return in;
        } catch (Exception e) { fis.close(); throw e; }
    }
}
