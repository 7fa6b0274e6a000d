/*
 * Helpers for hashing and symmetric encryption of strings. encrypt and decrypt turn any key string
 * into an AES key by taking its SHA-256 digest, and carry ciphertext as Base64 text. sha256Hex
 * hashes a String as it is and any other object through its JSON encoding, giving 64 lowercase hex
 * digits. deriveKey and sha256WithSalt both mix in ActivityUtils.getUserId(), while hmacSha256Hex
 * keys its MAC with bytes from the BaseApplication instance.
 */
package in.fortytwo42.iam.utils;

import android.util.Base64;
import android.util.Log;

import in.fortytwo42.iam.BaseApplication;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import json.JsonEncoder;

public abstract class CryptoHelper {
    private static final String TAG = "l";
    /**
     * Reverses encrypt, so the key must be the same string used there; the decrypted bytes become
     * a String in the platform default charset.
     */
    public static String decrypt(String encrypted, String key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Key aesKey = getAesKey(key);
        byte[] encryptedBytes = Base64.decode(encrypted, Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, aesKey);
        return new String(cipher.doFinal(encryptedBytes));
    }

    public static String encrypt(String plainText, String key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Key aesKey = getAesKey(key);
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, aesKey);
        return Base64.encodeToString(cipher.doFinal(plainText.getBytes()), Base64.DEFAULT);
    }

    /**
     * The token becomes a 64-character hex string, and encrypt hashes that string again to get the
     * key, so decrypting needs sha256Hex(token) as the key.
     */
    public static String encryptPin(String token, String plainText) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return encrypt(plainText, sha256Hex(token));
    }

    /**
     * Null input yields an empty string, not a MAC; otherwise the result is zero-padded hex, so a
     * MAC whose first byte is 0x00 still starts with "00".
     */
    public static String hmacSha256Hex(String data) throws GeneralSecurityException {
        if (data == null) {
            return "";
        }
        byte[] keyBytes =  BaseApplication.getInstance().getKeyBytes();
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "HmacSHA256");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(secretKeySpec);
            // Unlike the other methods here, the input bytes use UTF-8 explicitly rather than the
            // platform default charset.
            return String.format("%064x", new BigInteger(1, mac.doFinal(data.getBytes("UTF-8"))));
        } catch (UnsupportedEncodingException e) {
            throw new GeneralSecurityException(e);
        }
    }

    /**
     * The 32-byte SHA-256 digest gives a 256-bit AES key; a null key string gives a null Key.
     */
    private static Key getAesKey(String key) {
        byte[] sha256Digest = sha256Digest(key);
        return sha256Digest != null ? new SecretKeySpec(sha256Digest, "AES") : null;
    }

    /**
     * The user id bytes serve as salt, so the same password gives different keys per user; 128
     * bits means a 16-byte result, or null if the algorithm is unavailable.
     */
    public static byte[] deriveKey(String password) {

        byte[] salt = ActivityUtils.getUserId().getBytes();
        try {
            // Derive a key from the password with PBKDF2WithHmacSHA1
            PBEKeySpec keySpec = new PBEKeySpec(
                    password.toCharArray(),
                    salt,
                    1, // 1 is iteration count
                    128);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(
                    "PBKDF2WithHmacSHA1");
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            return secretKey.getEncoded();
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            Log.e(TAG, "Error " + e);
        }
        return null;
    }
    
    /**
     * Returns null both for null text and for a missing algorithm, so callers must check.
     */
    private static byte[] sha256Digest(String text) {
        if (text != null) {
            try {
                return MessageDigest.getInstance("SHA-256").digest(text.getBytes());
            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, "" + e);
            }
        }
        return null;
    }

    /**
     * A String is hashed directly without JSON encoding; if encoding fails, the empty string's
     * hash is returned.
     */
    public static String sha256Hex(Object obj) {
        if (obj == null) {
            return "";
        }
        String json = obj instanceof String ? (String) obj : toJson(obj);
        try {
            return toHex(MessageDigest.getInstance("SHA-256").digest(json.getBytes()));
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "" + e);
            return "";
        }
    }

    /**
     * Lowercasing first makes inputs that differ only in case hash the same; null passes through
     * unchanged.
     */
    public static String sha256WithSalt(String str) {
        if (str != null) {
            str = str.toLowerCase();
            String str2 = "awdvhuklijngrdxa" + ActivityUtils.getUserId() + str;
            str = sha256Hex(str2);
        }
        return str;
    }

    /**
     * Returns an empty string instead of throwing when encoding fails.
     */
    public static String toJson(Object obj) {
        try {
            return new JsonEncoder().encode(obj);
        } catch (IOException e) {
            Log.e(TAG, "" + e);
            return "";
        }
    }

    /**
     * "%064x" sets a minimum width, so 32-byte digests always give exactly 64 digits.
     */
    private static String toHex(byte[] bytes) {
        return String.format("%064x", new BigInteger(1, bytes));
    }
}
