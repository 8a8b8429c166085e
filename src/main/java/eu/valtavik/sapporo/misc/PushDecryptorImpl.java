package eu.valtavik.sapporo.misc;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import eu.valtavik.sapporo.interfaces.KeyStorer;
import eu.valtavik.sapporo.interfaces.PushDecryptor;
import eu.valtavik.sapporo.misc.utils.StringUtils;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import timber.log.Timber;

public class PushDecryptorImpl implements PushDecryptor {

    public static final String KEY_ENCRYPTION_VERSION = "encryption_version";
    public static final String KEY_CONTENT = "content";

    /**
     * Returns decrypted data from push data if it is encrypted and data could be decrypted
     * or if no key exists it will just return the data as received
     *
     * @param data    The data received in the push message
     * @param context Context used to create the key storer
     * @return decrypted data or the data as received if it could not be decrypted
     */
    public static Map<String, String> getDecryptedDataFrom(Map<String, String> data, Context context) {
        KeyStorer keyStorer = new KeyStorerImpl(context);
        return getDecryptedDataFrom(data, keyStorer);
    }

    public static Map<String, String> getDecryptedDataFrom(Map<String, String> data, KeyStorer keyStorer) {
        PushDecryptor decryptor = new PushDecryptorImpl(keyStorer);
        return getDecryptedDataFrom(data, decryptor);
    }

    public static Map<String, String> getDecryptedDataFrom(Map<String, String> data, PushDecryptor decryptor) {
        try {
            return decryptor.decrypt(data);
        } catch (PushDecryptor.NotEncrypted notEncrypted) {
            Timber.i("Unencrypted push");
        } catch (PushDecryptor.DecryptorException e) {
            Timber.w(e);
        }
        return data;
    }

    private final KeyStorer keyStorer;

    public PushDecryptorImpl(KeyStorer keyStorer) {
        this.keyStorer = keyStorer;
    }

    @Override
    public Map<String, String> decrypt(Map<String, String> data) throws DecryptorException {
        String version = data.get(KEY_ENCRYPTION_VERSION);
        if (TextUtils.isEmpty(version) || !data.containsKey(KEY_CONTENT)) {
            throw new NotEncrypted();
        }

        int intVersion;
        try {
            intVersion = Integer.parseInt(version);
        } catch (NumberFormatException e) {
            throw new UnsupportedVersion();
        }

        switch (intVersion) {
            case 1:
                return decryptV1(data);
            default:
                throw new UnsupportedVersion();
        }
    }

    /**
     * Get decrypted data from push data when encryption version is 1
     * Expects the content to have the first 12 bytes as a nonce followed by the encrypted data
     *
     * @param data The data received in the push message
     * @return decrypted data or if no data key error
     * @throws DecryptorException - Errors
     */
    private Map<String, String> decryptV1(Map<String, String> data) throws DecryptorException {
        String contentString = data.get(KEY_CONTENT);
        String keyString = keyStorer.getKey();
        if (TextUtils.isEmpty(keyString)) {
            throw new NoKey();
        }
        byte[] keyData = keyString.getBytes(StandardCharsets.US_ASCII);
        byte[] content = StringUtils.hexStringToBytes(contentString);

        int contentLength = content.length;

        byte[] nonceData = new byte[12];
        byte[] encryptedData = new byte[contentLength - 12];
        for (int i = 0; i < contentLength; i++) {
            if (i < 12) {
                nonceData[i] = content[i];
            } else {
                encryptedData[i - 12] = content[i];
            }
        }

        byte[] decryptData;
        try {
            decryptData = decrypt(encryptedData, nonceData, keyData);
        } catch (InvalidKeyException | InvalidAlgorithmParameterException | BadPaddingException | IllegalBlockSizeException | NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new DecryptorException(e);
        }

        String jsonString = new String(decryptData); // Should be default charset

        return new Gson().fromJson(jsonString, new TypeToken<HashMap<String, String>>() {
        }.getType());
    }

    private byte[] decrypt(byte[] encryptedData, byte[] nonceData, byte[] keyData) throws InvalidKeyException, InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException, NoSuchPaddingException {
        Cipher aesGCM = Cipher.getInstance("AES/GCM/NoPadding");
        GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, nonceData);

        SecretKeySpec key = new SecretKeySpec(keyData, "AES");
        aesGCM.init(Cipher.DECRYPT_MODE, key, gcmParameterSpec);

        return aesGCM.doFinal(encryptedData);
    }
}
