/*
 * SecappException carrying a caller-supplied error message, with no error code.
 */
package eu.valtavik.sapporo.exceptions;

public class BadStatusCodeException extends SecappException {

    public BadStatusCodeException(String error) {
        super(error);
    }

}
