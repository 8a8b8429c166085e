/*
 * Reports a location fix less accurate than wanted; Locale.ENGLISH keeps a dot as the decimal
 * separator in the message.
 */
package eu.valtavik.sapporo.exceptions;

import java.util.Locale;

public class AccuracyException extends SecappException {
    public AccuracyException(float desiredAccuracy, float accuracy) {
        super(String.format(Locale.ENGLISH,"Location accuracy was too low. Desired accuracy: %f, actual accuracy: %f",
                                desiredAccuracy, accuracy));
    }
}
