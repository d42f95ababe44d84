package com.bravanix.stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the device key store: a security provider named "AndroidKeyStore" with a key store
 * of secret keys and an HmacSHA256 key generator that takes the alias from the
 * KeyGenParameterSpec it is given and keeps the key under it. Installed by the Harness, as Android
 * installs its provider before the app runs.
 */
public final class StubKeyStore extends Provider {
    static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public StubKeyStore() {
        super("AndroidKeyStore", "1.0", "stand-in device key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.HmacSHA256", HmacGenerator.class.getName());
    }

    public static void install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new StubKeyStore());
    }

    public static final class HmacGenerator extends KeyGeneratorSpi {
        private String alias;
        private SecureRandom random = new SecureRandom();

        @Override protected void engineInit(SecureRandom r) { throw new IllegalStateException("KeyGenParameterSpec required"); }
        @Override protected void engineInit(int size, SecureRandom r) { throw new IllegalStateException("KeyGenParameterSpec required"); }
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r) throws java.security.InvalidAlgorithmParameterException {
            try {
                // Read by name: the spec's class may come from another Robolectric sandbox.
                alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
            } catch (Exception e) {
                throw new java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            if (r != null) random = r;
        }
        @Override protected SecretKey engineGenerateKey() {
            byte[] k = new byte[32];
            random.nextBytes(k);
            SecretKey key = new SecretKeySpec(k, "HmacSHA256");
            KEYS.put(alias, key);
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
            SecretKey k = KEYS.get(alias);
            return k == null ? null : new KeyStore.SecretKeyEntry(k);
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return KEYS.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            KEYS.put(alias, (SecretKey) key);
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream out, char[] password) { throw new UnsupportedOperationException(); }
        @Override public void engineLoad(InputStream in, char[] password) {}
    }
}
