/*
 * Encrypts and decrypts strings for storage, with a fresh random nonce on each encrypt, so the
 * same text gives a different output every time. Both directions fetch the same AES key through
 * getKey, which creates and stores the key on first use. decrypt takes the first 12 decoded bytes
 * as the nonce and passes the rest, tag included, to the cipher.
 */
package com.zalvomex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.zalvomex.application.AppController;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the stored credentials with AES-GCM under a random key made once per install and kept
 * in the app's private preferences. The output is Base64 of IV + ciphertext. GCM checks its tag,
 * so decrypting plain text or "" throws, which lets callers fall back to the stored text.
 */
public class SimpleCrypto {

    /**
     * encrypt writes this many nonce bytes in front and decrypt reads back the same count, so the
     * two must agree.
     */
    private static final int IV_LENGTH = 12;

    public static String encrypt(String text) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
        byte[] result = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, result, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    public static String decrypt(String encrypted) throws Exception {
        byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length must match the one used by encrypt.
        cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(128, data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), "UTF-8");
    }

    private static synchronized SecretKeySpec getKey() {
        SharedPreferences preferences = AppController.getInstance().getSharedPreferences("simpleCrypto", Context.MODE_PRIVATE);
        String key = preferences.getString("key", null);
        if (key == null) {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            key = Base64.encodeToString(bytes, Base64.NO_WRAP);
            // commit writes before it returns, so the key is stored before any text is encrypted
            // under it. synchronized keeps two first calls from making two different keys.
            preferences.edit().putString("key", key).commit();
        }
        return new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES");
    }
}
