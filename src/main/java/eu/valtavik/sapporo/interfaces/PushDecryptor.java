/*
 * Decrypts a map of push parameters, and its checked exceptions mark unencrypted input, an
 * unsupported version or a missing key.
 */
package eu.valtavik.sapporo.interfaces;

import java.util.Map;

public interface PushDecryptor {
    Map<String, String> decrypt(Map<String, String> params) throws DecryptorException;

    /**
     * The base type, so catching it covers every decryption failure.
     */
    class DecryptorException extends Exception {
        public DecryptorException(Throwable cause) {
            super(cause);
        }

        public DecryptorException() {
        }
    }

    class NotEncrypted extends DecryptorException {
    }

    class UnsupportedVersion extends DecryptorException {
    }

    class NoKey extends DecryptorException {
    }
}
