package com.dorrovia.android.itelmobile.utils;

import android.util.Base64;

import com.dorrovia.android.itelmobile.util.log.ItelLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password hashes and keys for the signed-in user, and AES encryption of strings and files.
 * Encrypted data starts with its random 16-byte IV. Strings travel as Base64 without line breaks.
 */
public final class EncryptionUtils {

    private static final ItelLogger log = ItelLogger.getLogger();

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final String KEY_DERIVATION = "PBKDF2WithHmacSHA1";
    private static final int KEY_ITERATIONS = 1000;
    private static final int HASH_ITERATIONS = 10000;
    private static final int KEY_LENGTH_BITS = 256;
    private static final int IV_LENGTH = 16;

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Returns the given number of random bytes as Base64.
     */
    public static String generateSalt(final int length) {
        final byte[] salt = new byte[length];
        RANDOM.nextBytes(salt);
        return toBase64(salt);
    }

    /**
     * PBKDF2 of the password with the salt, as Base64. The same inputs always give the same hash.
     */
    public static String getHash(final String password, final String salt) {
        try {
            final KeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(UTF_8), HASH_ITERATIONS, KEY_LENGTH_BITS);
            return toBase64(SecretKeyFactory.getInstance(KEY_DERIVATION).generateSecret(spec).getEncoded());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * An AES key derived from the password and the salt with PBKDF2, the same for the same
     * inputs.
     */
    public static SecretKey getSecretKey(final String password, final String salt) {
        try {
            final KeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(UTF_8), KEY_ITERATIONS, KEY_LENGTH_BITS);
            final byte[] keyBytes = SecretKeyFactory.getInstance(KEY_DERIVATION).generateSecret(spec).getEncoded();
            return new SecretKeySpec(keyBytes, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String encrypt(final SecretKey key, final String value) {
        try {
            final byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            final byte[] encrypted = getCipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(value.getBytes(UTF_8));
            final byte[] result = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, result, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return toBase64(result);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns null when the value is null, or can't be decrypted with this key.
     */
    public static String decrypt(final SecretKey key, final String encryptedValue) {
        if (encryptedValue == null) {
            return null;
        }
        try {
            final byte[] data = Base64.decode(encryptedValue, Base64.NO_WRAP);
            final byte[] iv = new byte[IV_LENGTH];
            System.arraycopy(data, 0, iv, 0, IV_LENGTH);
            final byte[] decrypted = getCipher(Cipher.DECRYPT_MODE, key, iv).doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(decrypted, UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException | IndexOutOfBoundsException e) {
            log.e(e, "Failed to decrypt value");
            return null;
        }
    }

    /**
     * Encrypts everything the input holds into the output with the key string, then closes the
     * output.
     */
    public static void encryptStream(final String key, final InputStream is, final OutputStream os) throws IOException {
        final OutputStream encrypted = encryptedStream(key, os);
        try {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = is.read(buffer)) != -1) {
                encrypted.write(buffer, 0, count);
            }
            encrypted.close();
        } finally {
            IOUtils.closeSilently(encrypted);
        }
    }

    /**
     * Whatever is written to the returned stream reaches the output encrypted with the key
     * string. Closing it completes the data and closes the output.
     */
    public static OutputStream encryptedStream(final String key, final OutputStream os) throws IOException {
        final byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        try {
            final Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, getStreamKey(key), iv);
            os.write(iv);
            return new CipherOutputStream(os, cipher);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads back a file written through encryptedStream or encryptStream with the same key string.
     */
    public static InputStream decryptedStream(final String key, final File file) throws IOException {
        final InputStream is = new FileInputStream(file);
        final byte[] iv = new byte[IV_LENGTH];
        int read = 0;
        while (read < IV_LENGTH) {
            final int count = is.read(iv, read, IV_LENGTH - read);
            if (count == -1) {
                IOUtils.closeSilently(is);
                throw new IOException("Encrypted file is too short: " + file.getAbsolutePath());
            }
            read += count;
        }
        try {
            return new CipherInputStream(is, getCipher(Cipher.DECRYPT_MODE, getStreamKey(key), iv));
        } catch (GeneralSecurityException e) {
            IOUtils.closeSilently(is);
            throw new IOException(e);
        }
    }

    /**
     * The AES key for the key string: the SHA-256 of its characters.
     */
    private static SecretKey getStreamKey(final String key) throws GeneralSecurityException {
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(UTF_8)), "AES");
    }

    private static Cipher getCipher(final int mode, final SecretKey key, final byte[] iv) throws GeneralSecurityException {
        final Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(mode, key, new IvParameterSpec(iv));
        return cipher;
    }

    private static String toBase64(final byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private EncryptionUtils() {
        // intentionally empty
    }
}
