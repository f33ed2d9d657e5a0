/*
 * Wraps an AES key kept in a platform key store. generateKey creates it under a fixed alias, and
 * encrypt and decrypt load the store, fetch that key and run AES/CBC/PKCS7Padding with a fixed IV,
 * returning hex or null. The provider name, alias and IV text are assembled once during class
 * initialization from Util.charTable and Util.lookup. Until generateKey has stored the key,
 * encrypt and decrypt return null, and with the same key and IV, equal inputs always give equal
 * output.
 */
package com.evrivo.developmentkit;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

final class KeyStoreCipher
{
    /**
     * Static fields are set in declaration order during class initialization, so provider, alias
     * and iv are ready before any method here runs.
     */
    private static final String provider = buildProvider();
    private static final String alias = buildAlias();
    private static byte[] iv = Util.fromHex(buildIv());

    static void generateKey() {
        try {
            KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, provider);
            // Randomized encryption is turned off because encrypt supplies its own IV; with it on,
            // the keystore rejects a caller-supplied IV in encrypt mode. The 128-bit key serves
            // both directions.
            KeyGenParameterSpec p = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setKeySize(128)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .setRandomizedEncryptionRequired(false)
                    .build();

            g.init(p);
            g.generateKey();
        }
        catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException ex) {
            // On failure no key is created, so unless one was stored earlier, encrypt and decrypt
            // return null.
            ex.printStackTrace();
        }
    }

    /**
     * Both encrypt and decrypt are static synchronized, so they share the class lock and never run
     * at once.
     */
    static synchronized String encrypt(byte[] d) throws IllegalStateException {

        byte[] encrypted = null;

        try {
            KeyStore ks = KeyStore.getInstance(provider);

            // A KeyStore must be loaded before use; the platform store takes null as its load
            // parameter.
            ks.load(null);

            String keyAlias = alias;
            if (!ks.containsAlias(keyAlias)) return null;

            SecretKey k = ((SecretKey) ks.getKey(keyAlias, null));

            Cipher c = Cipher.getInstance("AES/CBC/PKCS7Padding");

            c.init(Cipher.ENCRYPT_MODE, k, new IvParameterSpec(iv));

            encrypted = c.doFinal(d);
        }
        catch (InvalidAlgorithmParameterException | IOException | CertificateException |
                IllegalBlockSizeException | InvalidKeyException | NoSuchAlgorithmException |
                NoSuchPaddingException | UnrecoverableKeyException | KeyStoreException | BadPaddingException ex) {}

        // Every listed exception leaves encrypted null, so failures come back as null rather than
        // as an error; IllegalStateException is not caught here.
        return encrypted == null ? null : Util.toHex(encrypted, false);
    }

    // The strings below are assembled from indexes into the shared character table.
    private static String buildIv() {

        // Collects 32 table indexes. AES-CBC needs a 16-byte IV, so Util.fromHex must turn these
        // 32 characters into 16 bytes. d counts the entries, and the loop appends only those, with
        // i sized for 100.
        int d = 0;

        StringBuilder b = new StringBuilder(100);
        int[] i = new int[100];
        char[] c = Util.charTable();

        i[d++] = Util.lookup(35) * 14 + 3;       //1
        i[d++] = Util.lookup(52) + 1;            //2
        i[d++] = Util.lookup(115) * 16 + 1;      //3

        i[d++] = Util.lookup(135) * 15 + 1;      //4
        i[d++] = Util.lookup(117) * 1 - 4;       //5
        i[d++] = Util.lookup(30) * 1 - 1;        //6

        i[d++] = Util.lookup(35) * 14 + 3;
        i[d++] = Util.lookup(35) * 14 + 3;
        i[d++] = Util.lookup(70) * 15 + 0;

        i[d++] = Util.lookup(72) * 16 + 2;
        i[d++] = Util.lookup(36) * 1 - 2;
        i[d++] = Util.lookup(36) * 1 - 2;

        i[d++] = Util.lookup(72) * 16 + 2;
        i[d++] = Util.lookup(55) * 16 + 0;
        i[d++] = Util.lookup(15) * 14 + 2;

        i[d++] = Util.lookup(135) * 15 + 1;
        i[d++] = Util.lookup(52) + 1;
        i[d++] = Util.lookup(33) * 1 - 3;

        i[d++] = Util.lookup(115) * 16 + 1;
        i[d++] = Util.lookup(115) * 16 + 1;
        i[d++] = Util.lookup(17) * 15 + 2;

        i[d++] = Util.lookup(72) * 16 + 3;
        i[d++] = Util.lookup(113) * 1 - 0;
        i[d++] = Util.lookup(117) * 1 - 4;

        i[d++] = Util.lookup(135) * 15 + 1;
        i[d++] = Util.lookup(17) * 15 + 2;
        i[d++] = Util.lookup(30) * 1 - 1;

        i[d++] = Util.lookup(30) * 1 - 1;
        i[d++] = Util.lookup(55) * 16 + 0;
        i[d++] = Util.lookup(72) * 16 + 3;

        i[d++] = Util.lookup(115) * 16 + 1;
        i[d++] = Util.lookup(115) * 16 + 1;

        for (int j = 0; j < d; j++) b.append(c[i[j]]);

        return b.toString();
    }

    /**
     * Thirteen indexes give the alias under which generateKey stores the key and encrypt and
     * decrypt look it up, so all three see the same string.
     */
    private static String buildAlias() {

        int d = 0;

        StringBuilder b = new StringBuilder(100);
        int[] i = new int[100];
        char[] c = Util.charTable();

        i[d++] = Util.lookup(15) * 3;
        i[d++] = Util.lookup(48) * 12 + 2;
        i[d++] = Util.lookup(117) * 1 - 4;
        i[d++] = Util.lookup(140) * 7 + 2;
        i[d++] = Util.lookup(102) * 11 + 0;
        i[d++] = Util.lookup(60) * 2 + 2;
        i[d++] = Util.lookup(140) * 7 + 2;
        i[d++] = Util.lookup(48) * 12 + 2;
        i[d++] = Util.lookup(117) * 1 - 4;
        i[d++] = Util.lookup(94) * 9 + 1;
        i[d++] = Util.lookup(94) * 8 + 2;
        i[d++] = Util.lookup(99) * 6 + 2;
        i[d++] = Util.lookup(102) * 11 + 0;

        for (int j = 0; j < d; j++) b.append(c[i[j]]);

        return b.toString();
    }

    /**
     * Fifteen indexes give the name passed to both KeyGenerator.getInstance and
     * KeyStore.getInstance, so the key is generated in the same store that is later searched.
     */
    private static String buildProvider() {

        int d = 0;

        StringBuilder b = new StringBuilder(100);
        int[] i = new int[100];
        char[] c = Util.charTable();

        i[d++] = Util.lookup(117) * 1 - 4;
        i[d++] = Util.lookup(72) * 10 - 1;
        i[d++] = Util.lookup(100) * 7 + 1;
        i[d++] = Util.lookup(109) * 11 - 1;
        i[d++] = Util.lookup(42) * 10 + 0;
        i[d++] = Util.lookup(94) * 8 + 2;
        i[d++] = Util.lookup(100) * 7 + 1;
        i[d++] = Util.lookup(60) * 2 + 2;
        i[d++] = Util.lookup(140) * 7 + 2;
        i[d++] = Util.lookup(48) * 12 + 2;
        i[d++] = Util.lookup(42) * 4 + 2;
        i[d++] = Util.lookup(24) * 11 + 1;
        i[d++] = Util.lookup(42) * 10 + 0;
        i[d++] = Util.lookup(109) * 11 - 1;
        i[d++] = Util.lookup(140) * 7 + 2;

        for (int j = 0; j < d; j++) b.append(c[i[j]]);

        return b.toString();
    }

    /**
     * Mirrors encrypt with the same key, IV and padding, and returns the plaintext as hex. Input
     * whose padding fails to check throws BadPaddingException and gives null, as does input that
     * is not a whole number of blocks.
     */
    static synchronized String decrypt(byte[] d) {

        byte[] decrypted = null;

        try {
            KeyStore ks = KeyStore.getInstance(provider);

            ks.load(null);

            String keyAlias = alias;
            if (!ks.containsAlias(keyAlias)) return null;

            SecretKey k = (SecretKey) ks.getKey(keyAlias, null);

            Cipher c = Cipher.getInstance("AES/CBC/PKCS7Padding");

            c.init(Cipher.DECRYPT_MODE, k, new IvParameterSpec(iv));

            decrypted = c.doFinal(d);

        }
        catch (InvalidAlgorithmParameterException | KeyStoreException | UnrecoverableKeyException |
                NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException |
                CertificateException | IOException | IllegalArgumentException |
                BadPaddingException | IllegalBlockSizeException ex) {}

        return decrypted == null ? null : Util.toHex(decrypted, false);
    }
}
