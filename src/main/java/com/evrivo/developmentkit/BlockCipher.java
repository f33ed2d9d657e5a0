/*
 * Gathers the SDK's cryptographic helpers as static methods over the platform's JCA providers. A
 * background key generation derives the device's default key from DeviceBytes and empties the two
 * reader key slots. getDefaultKey derives the key again on demand when the static state has been
 * lost. Reader sessions use the CMAC cryptogram with hex card keys, card fields use AES-CBC under
 * a key digested from text, and wrap and transform turn key material into reported or stored
 * forms. The AES and HMAC helpers return null instead of throwing on any failure, so callers must
 * check their results.
 */
package com.evrivo.developmentkit;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The card SDK's cryptography: AES for card fields, reader sessions and server requests,
 * SHA-256 digests, HMAC-SHA256 and AES-CMAC (CmacAes) cryptograms, and the card keys that a reader
 * session is computed with (the default key, derived from the device, and the primary and
 * secondary keys that readers set).
 */
final class BlockCipher {
    /** The value of a key slot or card field that holds nothing. */
    static final String emptyValue = "";
    /** The secret the card store's check digest is keyed with. */
    static final String secret = PrefNames.name(12, 16);

    /**
     * Reader key slots: index 0 is the primary key, index 1 the secondary; null until set or
     * emptied, and read only through the synchronized getters.
     */
    private static final String[] entries = new String[2];
    /**
     * Hex of the default key; null until it has been derived.
     */
    private static String defaultKey;

    private BlockCipher() {
    }

    // ---- key generation and card keys

    /**
     * Makes this device's default card key on its own thread, reporting 11 (which starts the
     * device key's worker) and then 55 for the emptied reader key slots.
     */
    static void startKeyGeneration(GenThreadCallback callback, Context context) {
        Context appContext = context.getApplicationContext();
        // The callbacks run on this new thread, not the caller's: 11 comes after the default key
        // is set, and 55 after the slots are emptied.
        new Thread(() -> {
            defaultKey = deviceKey(appContext);
            callback.onGenThreadCompleted(11);
            clearEntries();
            callback.onGenThreadCompleted(55);
        }).start();
    }

    private static String deviceKey(Context context) {
        // SHA-256 of the device bytes, cut to 16 bytes and given as 32 hex characters.
        return Util.toHex(deriveKey(DeviceBytes.deviceBytes(context)), false);
    }

    /** Sets reader key slot 0 (primary) or 1 (secondary) to a hex key. */
    static synchronized void setEntry(byte slot, String hexKey) {
        // Any other slot number is ignored.
        if (slot == 0 || slot == 1) {
            entries[slot] = hexKey;
        }
    }

    /** The default key; after a restart it is derived from the device again. */
    static synchronized String getDefaultKey() {
        ArcBlue arcBlue = ArcBlue.peekInstance();
        // Derives the key only when it is missing and an ArcBlue instance exists; otherwise the
        // stored value or the empty value is returned.
        if (defaultKey == null && arcBlue != null) {
            defaultKey = deviceKey(arcBlue.appContext);
        }
        return defaultKey == null ? emptyValue : defaultKey;
    }

    static synchronized String getPrimaryKey() {
        return entries[0] == null ? emptyValue : entries[0];
    }

    static synchronized String getSecondaryKey() {
        return entries[1] == null ? emptyValue : entries[1];
    }

    /** Empties the reader key slots. */
    private static synchronized void clearEntries() {
        // Fills the slots with the empty value rather than null; the getters map both to the empty
        // value.
        Arrays.fill(entries, emptyValue);
    }

    /**
     * Ends a reader session. The reader key slots are not the session's: they stay until a frame
     * 37 sets them again, and only a key generation empties them.
     */
    static void clear() {
    }

    /** The prefix of the per-device key that card data is MACed with. */
    static String keyPrefix() {
        return PrefNames.name(13, 8);
    }

    // ---- digests and MACs

    /** SHA-256; no data (null) digests as empty data. */
    static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data == null ? new byte[0] : data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** SHA-256 of the text, as lowercase hex. */
    static String digest(String text) {
        // Example: "abc" becomes 64 lowercase hex characters.
        return Util.toHex(digest(text.getBytes(StandardCharsets.UTF_8)), true);
    }

    /** HMAC-SHA256 of the content under the key (32 bytes). */
    static byte[] digest(String key, String content) {
        return hmac(key.getBytes(StandardCharsets.UTF_8), content.getBytes(StandardCharsets.UTF_8));
    }

    /** HMAC-SHA256 of the value under the key. */
    static byte[] mac(String value, String key) {
        // The same HMAC as digest(String, String), but the arguments come the other way round: the
        // value first, then the key.
        return hmac(key.getBytes(StandardCharsets.UTF_8), value.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.length == 0 ? new byte[1] : key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (Exception e) {
            // Any failure, including a missing algorithm, yields null instead of an exception.
            return null;
        }
    }

    /** AES-CMAC of the data under a card key given as hex. */
    static byte[] cryptogram(String hexKey, byte[] data) {
        // Util.fromHex turns a 32-character card key into 16 bytes before CmacAes runs.
        return CmacAes.cmacDigest(Util.fromHex(hexKey), data);
    }

    /** A 16-byte AES key from a secret or key material (the first half of its SHA-256). */
    static byte[] deriveKey(byte[] secretBytes) {
        // The SHA-256 digest is cut to its first 16 bytes, which makes an AES-128 key.
        return Util.copyRange(digest(secretBytes), 0, 16);
    }

    // ---- AES

    private static byte[] crypt(int mode, String transformation, byte[] key, byte[] data, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            SecretKeySpec spec = new SecretKeySpec(key, "AES");
            if (iv == null) {
                cipher.init(mode, spec);
            } else {
                // Only the first 16 bytes of the IV are used, so a longer array also works as the
                // IV.
                cipher.init(mode, spec, new IvParameterSpec(Util.copyRange(iv, 0, 16)));
            }
            // doFinal runs over the whole input; in the NoPadding modes the data must be a
            // multiple of 16 bytes, or the call fails and null comes back.
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    /** AES-CBC with the padding named by the suffix ("/NoPadding", "/ISO10126Padding"). */
    static byte[] encrypt(byte[] key, byte[] data, byte[] iv, String paddingSuffix) {
        return crypt(Cipher.ENCRYPT_MODE, "AES/CBC" + paddingSuffix, key, data, iv);
    }

    static byte[] decrypt(byte[] key, byte[] data, byte[] iv, String paddingSuffix) {
        return crypt(Cipher.DECRYPT_MODE, "AES/CBC" + paddingSuffix, key, data, iv);
    }

    /** AES-ECB of whole blocks, as a reader session chains them. */
    static byte[] encrypt(byte[] key, byte[] data) {
        return crypt(Cipher.ENCRYPT_MODE, "AES/ECB/NoPadding", key, data, null);
    }

    static byte[] decrypt(byte[] key, byte[] data) {
        return crypt(Cipher.DECRYPT_MODE, "AES/ECB/NoPadding", key, data, null);
    }

    static byte[] encryptBlock(byte[] key, byte[] block) {
        // Cuts the input to its first 16 bytes, so exactly one block goes in and one comes out.
        return encrypt(key, Util.copyRange(block, 0, 16));
    }

    /**
     * A card field encrypted under a card key given as text: AES-CBC with PKCS#5 padding and a
     * random IV, stored as the IV's hex followed by the ciphertext's hex.
     */
    static String encrypt(String key, String plain) {
        // A fresh random IV for each call means the same field encrypts differently every time.
        byte[] iv = Util.randomBytes(16);
        byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, "AES/CBC/PKCS5Padding", fieldKey(key),
                plain.getBytes(StandardCharsets.UTF_8), iv);
        // Layout: 32 hex characters of IV, then the ciphertext's hex. A 5-byte field pads to 16
        // bytes, which gives 64 characters in all.
        return encrypted == null ? null : Util.toHex(iv, false) + Util.toHex(encrypted, false);
    }

    /** The plain field; under another key, null or (when the padding happens to fit) other text. */
    static String decrypt(String key, String encrypted) {
        // 64 characters is the shortest stored form: 32 for the IV and 32 for one ciphertext
        // block.
        if (encrypted == null || encrypted.length() < 64) {
            return null;
        }
        byte[] plain = crypt(Cipher.DECRYPT_MODE, "AES/CBC/PKCS5Padding", fieldKey(key),
                Util.fromHex(encrypted.substring(32)), Util.fromHex(encrypted.substring(0, 32)));
        return plain == null ? null : new String(plain, StandardCharsets.UTF_8);
    }

    private static byte[] fieldKey(String key) {
        // The UTF-8 bytes of the key text are digested, so key text of any length gives a 16-byte
        // AES key.
        return deriveKey(key.getBytes(StandardCharsets.UTF_8));
    }

    // ---- key material

    /** AES-CBC of the 16-byte key under itself with the IV: the seed a worker reports. */
    static byte[] wrap(byte[] key, byte[] iv) {
        // The key serves as both the AES key and the plaintext. If the encryption fails, the seed
        // falls back to the SHA-256 of the key followed by the IV.
        byte[] wrapped = encrypt(key, key, iv, "/NoPadding");
        return wrapped == null ? digest(Util.concat(key, iv)) : wrapped;
    }

    /** HMAC-SHA256 of the data under the key given as hex. */
    static byte[] transformHex(String hexKey, byte[] data) {
        return hmac(Util.fromHex(hexKey), data);
    }

    /** The key encrypted under the data's digest (AES-ECB), for the platform key store. */
    static byte[] transform(byte[] key, byte[] data) {
        // The data is digested into an AES key, and the first 16 bytes of the key are encrypted
        // under it as one ECB block.
        return encrypt(deriveKey(data), Util.copyRange(key, 0, 16));
    }
}
