/*
 * Computes and checks an HMAC-SHA256 over the payload hash and a few metadata fields, using a key
 * kept in AndroidKeyStore under ALIAS and created on first use. sign and signMeta write
 * officialSha256, cacheHmacVersion and cacheHmac into the given object, and verify recomputes the
 * code and compares it. Only the fields read by canonical are covered, so other keys such as etag
 * can change without affecting verification. Failures come back as null or false.
 */
package com.bravanix.shell;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;

import org.json.JSONObject;

/** Assinatura local do cache verificado da Tape. */
final class TapeCacheHmac {
    /**
     * If this entry is lost, key() makes a new key and every stored cacheHmac stops matching.
     */
    private static final String ALIAS = "bravanix-tape-cache-hmac-v1";
    private static final String VERSION = "1";
    private TapeCacheHmac() {}

    /**
     * Hashes html rather than trusting any officialSha256 already in meta; returns the Base64
     * code, or null and leaves cacheHmac absent.
     */
    static String sign(JSONObject meta, byte[] html) {
        try {
            String shaHex = TapeVerifier.sha256(html);
            meta.put("officialSha256", shaHex);
            meta.put("cacheHmacVersion", 1);
            String mac = hmac(canonical(shaHex, meta));
            if (mac != null) meta.put("cacheHmac", mac);
            return mac;
        } catch (Throwable t) { return null; }
    }

    /**
     * With no payload to hash, it signs over the officialSha256 already stored in meta.
     */
    static String signMeta(JSONObject meta) {
        try {
            if (meta == null || !meta.has("officialSha256")) return null;
            meta.put("cacheHmacVersion", 1);
            String mac = hmac(canonical(meta.optString("officialSha256", ""), meta));
            if (mac != null) meta.put("cacheHmac", mac);
            return mac;
        } catch (Throwable t) { return null; }
    }

    static boolean verify(Context ctx, byte[] html, JSONObject meta) {
        try {
            if (ctx == null || html == null || meta == null) return false;
            String stored = meta.optString("cacheHmac", "");
            if (stored.isEmpty()) return false;  // Sem HMAC: não autentica.
            String shaHex = TapeVerifier.sha256(html);
            // Case-insensitive so hex in either case matches; a mismatch rejects before the
            // keystore is used.
            if (!shaHex.equalsIgnoreCase(meta.optString("officialSha256", ""))) return false;
            String expected = hmac(canonical(shaHex, meta));
            if (expected == null) return false;
            byte[] a = stored.getBytes(StandardCharsets.UTF_8);
            byte[] b = expected.getBytes(StandardCharsets.UTF_8);
            // MessageDigest.isEqual's timing does not depend on where the two codes differ.
            return MessageDigest.isEqual(a, b);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * The constant VERSION, not the stored cacheHmacVersion, is signed. Metadata without the chain
     * fields gives "1\n<hash>\n\n-1\n-1\n0" through the defaults.
     */
    private static String canonical(String shaHex, JSONObject meta) {
        return VERSION + "\n" + shaHex + "\n"
                + meta.optString("chainHash", "") + "\n"
                + meta.optLong("chainSize", -1) + "\n"
                + meta.optLong("chunks", -1) + "\n"
                + meta.optLong("chainCheckedAt", 0);
    }

    /**
     * Base64 with NO_WRAP keeps the code on one line.
     */
    private static String hmac(String value) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(key());
            return Base64.encodeToString(mac.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Throwable t) { return null; }
    }

    /**
     * Reuses the stored key when the alias holds a secret-key entry; otherwise generates a new
     * HMAC-SHA256 key under the same alias.
     */
    private static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (ks.containsAlias(ALIAS)) {
            KeyStore.Entry entry = ks.getEntry(ALIAS, null);
            if (entry instanceof KeyStore.SecretKeyEntry)
                return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                ALIAS, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build();
        KeyGenerator kg = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore");
        kg.init(spec);
        return kg.generateKey();
    }
}
