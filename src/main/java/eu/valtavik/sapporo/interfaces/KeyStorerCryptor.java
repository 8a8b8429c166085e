package eu.valtavik.sapporo.interfaces;

/**
 * An interface to turn cleartext into cryptext and vice versa
 */
public interface KeyStorerCryptor {

    /**
     * decrypt is meant to reverse encrypt and return the original text.
     */
    String encrypt(final String text);

    String decrypt(final String text);
}
