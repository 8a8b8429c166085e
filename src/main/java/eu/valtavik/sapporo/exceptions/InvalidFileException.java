/*
 * A SecappException with a message only and a null error code.
 */
package eu.valtavik.sapporo.exceptions;

public class InvalidFileException extends SecappException {

    public InvalidFileException(final String msg) {
        super(msg);
    }
}
