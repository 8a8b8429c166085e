/*
 * Stores one generated key in SharedPreferences, encrypted through a KeyStorerCryptor, under a
 * preference name equal to the key's creation time in milliseconds. A separate "key_name"
 * preference records which entry is current. generateKey changes only the in-memory name, so
 * saveKeyName must follow to persist the new name and drop the previous entry. keyExpired reads
 * the key's age from that name. The second constructor lets the preferences, cryptor and clock be
 * replaced.
 */
package eu.valtavik.sapporo.misc;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import eu.valtavik.sapporo.interfaces.KeyStorer;
import eu.valtavik.sapporo.interfaces.KeyStorerCryptor;
import eu.valtavik.sapporo.interfaces.TimeGetter;

import java.util.Date;

import timber.log.Timber;

public class KeyStorerImpl implements KeyStorer {

    /**
     * 90 days: 1000 * 60 * 60 * 24 * 90 = 7,776,000,000 ms, which exceeds the int range, so the L
     * on the first factor keeps the whole product in long arithmetic.
     */
    public static final long expirationMillis = 1000L * 60 * 60 * 24 * 90;
    private static final String SHARED_PREFERENCES_NAME = "eu.valtavik.sapporo.misc.KeyStorerImpl";
    private final Context context;
    private final PreferencesHelper.PreferenceFetcher preferenceFetcher;
    private final KeyStorerCryptor keyStorerCryptor;
    private final TimeGetter timeGetter;
    private String keyName;

    /**
     * This constructor saves key in internal storage of device, encrypted with KeystoreCryptor
     */
    public KeyStorerImpl(Context context) {
        this(context, ctx -> ctx.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE), new KeyStorerCryptor() {
            @Override
            public String encrypt(String data) {
                return KeystoreCryptor.encrypt(data);
            }

            @Override
            public String decrypt(String data) {
                return KeystoreCryptor.decrypt(data);
            }
        }, () -> new Date().getTime());
    }

    public KeyStorerImpl(Context context, PreferencesHelper.PreferenceFetcher preferenceFetcher, KeyStorerCryptor keyStorerCryptor, TimeGetter timeGetter) {
        this.context = context;
        this.preferenceFetcher = preferenceFetcher;
        this.keyStorerCryptor = keyStorerCryptor;
        this.timeGetter = timeGetter;
        // Until saveKeyName has run once, the name falls back to "encryption_key", which
        // keyExpired always reports as expired.
        this.keyName = preferenceFetcher.getPreferences(context).getString("key_name", "encryption_key");
    }

    @Override
    public void clearKey() {
        // Removes every entry in the preference file, including key_name, but leaves the in-memory
        // keyName unchanged.
        preferenceFetcher.getPreferences(context).edit().clear().apply();
    }

    @Override
    public String getKey() {
        String keyEncrypted = preferenceFetcher.getPreferences(context).getString(keyName, null);
        // If nothing is stored under keyName, null reaches decrypt; with the default cryptor,
        // KeystoreCryptor.decrypt returns null input unchanged.
        return keyStorerCryptor.decrypt(keyEncrypted);
    }

    @Override
    public void generateKey() {
        String key = KeyStorer.generateRandomKey();
        String keyEncrypted = keyStorerCryptor.encrypt(key);
        // the key name holds the creation time, used by keyExpired()
        this.keyName = timeGetter.getTime() + "";
        preferenceFetcher.getPreferences(context).edit().putString(keyName, keyEncrypted).apply();
    }

    @Override
    public void saveKeyName() {
        SharedPreferences preferences = preferenceFetcher.getPreferences(context);
        String oldKeyName = preferences.getString("key_name", null);
        if (keyName.equals(oldKeyName)) {
            Timber.i("Current key matches old, no need to save");
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        // The previous key entry is removed in the same edit that switches the name, so only one
        // encrypted key remains in the file.
        if (!TextUtils.isEmpty(oldKeyName)) {
            editor.remove(oldKeyName);
            Timber.d("Removing key %s from preferences", oldKeyName);
        }

        editor.putString("key_name", keyName).apply();
        Timber.d("Saved new key");
    }

    @Override
    public boolean keyExpired() {
        if ("encryption_key".equals(this.keyName)) {
            // default name carries no creation time, treat as expired
            return true;
        }
        long createdAt;
        try {
            createdAt = Long.parseLong(this.keyName);
        } catch (Exception e) {
            Timber.w(e);
            return true;
        }

        // Example: a keyName of "1000" expires once the clock passes 1000 + 7,776,000,000 =
        // 7,776,001,000 ms.
        return timeGetter.getTime() > createdAt + expirationMillis;
    }
}
