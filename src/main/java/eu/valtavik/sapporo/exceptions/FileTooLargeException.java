/*
 * SecappException built from a plain message; its error code stays null.
 */
package eu.valtavik.sapporo.exceptions;

public class FileTooLargeException extends SecappException {

    public FileTooLargeException(final String msg) {
        super(msg);
    }
}
