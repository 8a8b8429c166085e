/*
 * Registers a JCA provider named AndroidKeyStore that serves two services: a KeyStore and an AES
 * KeyGenerator. Both are backed by one static map of secret keys. AesGenerator makes AES keys with
 * the JDK and files each one under the alias of its KeyGenParameterSpec. Store reads, lists, adds
 * and deletes entries in that same map, so keys live only in this process's memory. install has to
 * run before the app asks for KeyStore.getInstance("AndroidKeyStore"), and HostInstrumentation
 * runs it before Application.onCreate.
 */
package eu.valtavik.sapporo.host;

import android.security.keystore.KeyGenParameterSpec;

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

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * The device's "AndroidKeyStore" provider, which Robolectric leaves out: secret keys made by its AES
 * KeyGenerator from a KeyGenParameterSpec, kept in memory under the spec's alias.
 */
public final class HostKeyStore extends Provider {
    /**
     * The map is shared by all Store and generator instances. ConcurrentHashMap rejects null, so a
     * null alias throws NullPointerException.
     */
    private static final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

    private HostKeyStore() {
        // Lookups such as KeyStore.getInstance(type, "AndroidKeyStore") find the provider by this
        // name.
        super("AndroidKeyStore", "1.0", "in-memory AndroidKeyStore");
        // JCA builds these classes by name through their public no-argument constructors, which is
        // why both nested classes are public and static.
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    static void install() {
        // addProvider appends at the lowest preference and returns -1 without adding when a
        // provider of the same name is already present. A repeated install therefore keeps the
        // first instance.
        Security.addProvider(new HostKeyStore());
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        /**
         * Set only by the spec-taking engineInit, which has to run before a key is generated.
         */
        private KeyGenParameterSpec spec;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("needs a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            // Any other spec type fails here with ClassCastException.
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("needs a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            try {
                // Names SunJCE so the key material comes from the JDK's generator rather than from
                // this provider's own KeyGenerator.AES entry.
                KeyGenerator aes = KeyGenerator.getInstance("AES", "SunJCE");
                // A spec without a key size gives a non-positive value and falls back to 256. For
                // example, setKeySize(128) yields a 128-bit key.
                aes.init(spec.getKeySize() > 0 ? spec.getKeySize() : 256);
                SecretKey key = aes.generateKey();
                // Generating again under the same alias replaces the earlier key.
                keys.put(spec.getKeystoreAlias(), key);
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            // The password is ignored, and an unknown alias gives null.
            return keys.get(alias);
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            SecretKey key = keys.get(alias);
            return key == null ? null : new KeyStore.SecretKeyEntry(key);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            // Only secret keys are kept, so there are never certificates or chains.
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // No creation time is stored. A present alias reports the current time.
            return keys.containsKey(alias) ? new Date() : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Only SecretKey entries fit the map, and other key types fail the cast.
            keys.put(alias, (SecretKey) key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            keys.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            // Enumerates a live view of the concurrent map's keys.
            return Collections.enumeration(keys.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return keys.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return keys.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return keys.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }

        /**
         * The KeyStore API requires load before use, and there is nothing to read, so this
         * succeeds without doing anything.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }
}
