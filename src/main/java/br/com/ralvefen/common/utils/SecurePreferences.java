/*
 * Offers string storage where callers use plain names and the file only ever sees digests and
 * ciphertext. Every instance derives its key anew in the constructor, so instances made at
 * different times agree as long as the device id stays the same. put and removeValue commit
 * synchronously, and getString hides every decoding failure behind null.
 */
package br.com.ralvefen.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One shared preferences file for every instance. Keys are stored as SHA-256 hex, values AES
 * encrypted with a random IV in front, under a key derived from the package name and ANDROID_ID.
 */
public class SecurePreferences {

    private static final String FILE = "ralvefen_secure_prefs";
    private static final String CIPHER = "AES/CBC/PKCS5Padding";

    private final SharedPreferences prefs;
    private final SecretKeySpec key;

    public SecurePreferences(Context context) {
        prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // AES-128 key: the first 16 of the 32 digest bytes; a null device id adds nothing to the
        // hashed text.
        key = new SecretKeySpec(Arrays.copyOf(sha256(context.getPackageName() + (id == null ? "" : id)), 16), "AES");
    }

    public boolean containsKey(String k) {
        return prefs.contains(hash(k));
    }

    /**
     * Returns null when the key is absent or its value can't be decrypted.
     */
    public String getString(String k) {
        String v = prefs.getString(hash(k), null);
        if (v == null)
            return null;
        try {
            byte[] all = Base64.decode(v, Base64.NO_WRAP);
            Cipher c = Cipher.getInstance(CIPHER);
            // The first 16 stored bytes are the IV; a shorter value throws here and reads as null.
            c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(all, 0, 16));
            return new String(c.doFinal(all, 16, all.length - 16), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    public void put(String k, String value) {
        // A null value deletes the entry, since there is nothing to encrypt.
        if (value == null) {
            removeValue(k);
            return;
        }
        try {
            byte[] iv = new byte[16];
            // A fresh IV on every write makes two writes of the same value store different text.
            new SecureRandom().nextBytes(iv);
            Cipher c = Cipher.getInstance(CIPHER);
            c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] enc = c.doFinal(value.getBytes("UTF-8"));
            byte[] all = new byte[16 + enc.length];
            System.arraycopy(iv, 0, all, 0, 16);
            System.arraycopy(enc, 0, all, 16, enc.length);
            prefs.edit().putString(hash(k), Base64.encodeToString(all, Base64.NO_WRAP)).commit();
        } catch (Exception e) {
            // Failures here, unlike in getString, reach the caller as unchecked exceptions.
            throw new RuntimeException(e);
        }
    }

    public void removeValue(String k) {
        prefs.edit().remove(hash(k)).commit();
    }

    private static String hash(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : sha256(s))
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static byte[] sha256(String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
