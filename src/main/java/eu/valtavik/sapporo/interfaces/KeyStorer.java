package eu.valtavik.sapporo.interfaces;

import java.security.SecureRandom;

/**
 * Key storage
 */
public interface KeyStorer {

    /**
     * Interface fields are implicitly public static final constants.
     */
    final String LEGACY_KEY_NAME = "encryption_key";
    final String KEY_NAME = "key_name";

    /**
     * Returns a random 32-character alphanumeric key.
     */
    static String generateRandomKey() {
        String characters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        int length = characters.length();
        SecureRandom random = new SecureRandom();
        StringBuilder builder = new StringBuilder();
        // 32 draws from 62 symbols give about 190 bits (32 × 5.95).
        for (int i = 0; i < 32; i++) {
            builder.append(characters.charAt(random.nextInt(length)));
        }
        return builder.toString();
    }

    /**
     * @return the current key
     */
    String getKey();

    /**
     * Generates a new key.
     */
    void generateKey();

    /**
     * Saves the key name.
     */
    void saveKeyName();

    /**
     * Used to know if a key has expired
     */
    boolean keyExpired();


    /**
     * Removes the stored key.
     */
    void clearKey();
}
