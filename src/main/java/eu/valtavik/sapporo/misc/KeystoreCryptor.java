/*
 * Encrypts and decrypts strings with a 256-bit AES CBC key held in the Android keystore, and can
 * still decrypt values made with an RSA private key stored under the same alias. Each static call
 * builds a fresh instance whose init loads the keystore and creates the AES key if KEY_ALIAS is
 * absent. init then picks the AES entry itself or, when KEY_ALIAS holds an RSA key, a separate AES
 * key under AES_KEY_ALIAS, keeping the RSA key for values without an IV. New output is the Base64
 * IV, the separator, then the Base64 ciphertext. Input that does not split into two parts is
 * treated as Base64 RSA ciphertext.
 */
package eu.valtavik.sapporo.misc;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import timber.log.Timber;

public class KeystoreCryptor {

    /**
     * Joins the IV and ciphertext in _encrypt's output, and _decrypt splits on it. It contains
     * characters outside the Base64 alphabet and no regex metacharacters, so split matches it
     * literally and it cannot occur inside either encoded part.
     */
    private final String ivSeparator = "9aGIar8GaG!€aak70GAVjG8GAFjdDyg";

    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "secapp_session_key";
    private static final String AES_KEY_ALIAS = "secapp_session_key_aes";

    /**
     * Alias that generateKeypair creates. init switches it to AES_KEY_ALIAS only when it must add
     * an AES key next to an RSA entry.
     */
    private String generateAlias = KEY_ALIAS;

    private final String OLD_CRYPTING_MODE = "RSA/ECB/PKCS1PADDING";


    private final String CRYPTING_MODE = "AES/CBC/PKCS7Padding";

    private SecretKey entry;


    private KeyStore.PrivateKeyEntry rsa_entry;

    public static String encrypt(String clearText) {
        // Null and empty strings are returned unchanged without touching the keystore. Any
        // failure, including a missing or wrong key, is logged and returned as null, so callers
        // must treat null as a failed operation.
        if(TextUtils.isEmpty(clearText)) {
            return clearText;
        }
        try {
            return new KeystoreCryptor()._encrypt(clearText);
        } catch (Exception ex) {
            Timber.w(ex);
            return null;
        }
    }

    public static String decrypt(String cipherText) {
        // Same contract as encrypt: empty input comes back as is, and any failure yields null.
        if(TextUtils.isEmpty(cipherText)) {
            return cipherText;
        }
        try {
            return new KeystoreCryptor()._decrypt(cipherText);
        } catch (Exception ex) {
            Timber.w(ex);
            return null;
        }
    }


    /**
     * Deleting the aliases makes every stored ciphertext undecryptable. The next encrypt or decrypt
     * creates a new AES key.
     */
    public static void clearKey() {
        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            if (store.containsAlias(KEY_ALIAS)) {
                store.deleteEntry(KEY_ALIAS);
            }
            if (store.containsAlias(AES_KEY_ALIAS)) {
                store.deleteEntry(AES_KEY_ALIAS);
            }

        } catch (Exception ex) {
            Timber.e(ex);
        }
    }

    private KeystoreCryptor() throws Exception {
        init();
    }

    private void init() throws Exception {
        KeyStore ks = KeyStore.getInstance(KEYSTORE);
        // The Android keystore is opened by loading it with null, since it takes no stream or
        // password.
        ks.load(null);

        if (!ks.containsAlias(KEY_ALIAS)) {
            generateKeypair();
        }

        KeyStore.Entry ent = ks.getEntry(KEY_ALIAS, null);
        if (ent instanceof KeyStore.SecretKeyEntry) {
            entry = ((KeyStore.SecretKeyEntry) ent).getSecretKey();
        } else if (ent instanceof KeyStore.PrivateKeyEntry) {
            // key from an older RSA version of this cryptor
            rsa_entry = (KeyStore.PrivateKeyEntry) ent;
            // new values are encrypted with a separate AES key
            if (!ks.containsAlias(AES_KEY_ALIAS)) {
                generateAlias = AES_KEY_ALIAS;
                generateKeypair();
            }
            entry = ((KeyStore.SecretKeyEntry) ks.getEntry(AES_KEY_ALIAS, null)).getSecretKey();
        } else {
            // Reached when the alias holds an entry that is neither a secret key nor a private
            // key.
            throw new Exception("No entry or wrong type entry found");
        }
    }


    private String _encrypt(String clearText) throws Exception {
        // getBytes here and new String in _decrypt both use the platform default charset, so text
        // round-trips on the same device.
        byte[] cleartext = clearText.getBytes();
        // encrypt(byte[]) returns (ciphertext, IV), so iv here holds the ciphertext and enc_text
        // holds the IV. The returned string is therefore Base64 IV + separator + Base64
        // ciphertext, the order _decrypt reads back.
        Pair<byte[], byte[]> iv_enc = encrypt(cleartext);
        byte[] iv = iv_enc.first;
        byte[] enc_text = iv_enc.second;
        String enc_iv = Base64.encodeToString(iv, Base64.DEFAULT);
        String b64_enc_text = Base64.encodeToString(enc_text, Base64.DEFAULT);
        return  b64_enc_text + ivSeparator + enc_iv;
    }

    private String _decrypt(String cipherText) throws Exception {
        String[] parts = cipherText.split(ivSeparator);
        // Without an RSA entry such a string cannot be read, and the exception becomes a null
        // return from the static decrypt.
        if (parts.length != 2) {
            if (rsa_entry == null) {
                throw new InvalidParameterException();
            }
            byte[] b64_rsa_enc_text = Base64.decode(cipherText, Base64.DEFAULT);
            byte[] cleartext = decrypt(b64_rsa_enc_text, null);
            return new String(cleartext);
        }
        // parts[0] is the IV and parts[1] the ciphertext, matching the order _encrypt writes.
        String b64_iv_enc  = parts[0];
        String b64_enc_text = parts[1];
        byte[] iv = Base64.decode(b64_iv_enc, Base64.DEFAULT);
        byte[] b64_enc_text_decoded = Base64.decode(b64_enc_text, Base64.DEFAULT);
        byte[] cleartext = decrypt(b64_enc_text_decoded, iv);
        return new String(cleartext);
    }

    private void generateKeypair() throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {

        // Creates a 256-bit AES secret key under generateAlias, inside the Android keystore. The
        // key is restricted to CBC with PKCS7 padding, which matches CRYPTING_MODE.
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES",
                "AndroidKeyStore");
        keyGenerator.init(new KeyGenParameterSpec.Builder(
                generateAlias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .setKeySize(256)
                .build());
        keyGenerator.generateKey();
    }

    private Pair<byte[], byte[] > encrypt(byte[] cleartext) throws Exception {
        Cipher cipher = Cipher.getInstance(CRYPTING_MODE);
        // No IV is passed, so the keystore cipher generates a random one, which getIV reads back
        // so it can be stored with the ciphertext. By default, keystore keys reject caller-chosen
        // IVs for encryption.
        cipher.init(Cipher.ENCRYPT_MODE, entry);
        byte[] encrypted = cipher.doFinal(cleartext);
        byte iv[] = cipher.getIV();
        return new Pair<>(encrypted, iv);
    }

    private byte[] decrypt(byte[] cipherText, byte[] iv) throws Exception {
        if (iv == null) {
            // old version, rsa decrypt
            Cipher output = Cipher.getInstance(OLD_CRYPTING_MODE);
            output.init(Cipher.DECRYPT_MODE, rsa_entry.getPrivateKey());
            return output.doFinal(cipherText);

        }

        // CBC decryption needs the exact IV produced at encryption time, which _decrypt recovers
        // from the stored string.
        Cipher cipher = Cipher.getInstance(CRYPTING_MODE);
        IvParameterSpec ivspec = new IvParameterSpec(iv);
        cipher.init(Cipher.DECRYPT_MODE, entry, ivspec);
        return cipher.doFinal(cipherText);
    }

}
