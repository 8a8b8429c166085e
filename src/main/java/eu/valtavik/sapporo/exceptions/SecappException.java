/*
 * Base exception holding a message and an optional error code: null from the String constructor,
 * copied from the ErrorModel otherwise.
 */
package eu.valtavik.sapporo.exceptions;

import eu.valtavik.sapporo.data.model.ErrorModel;

public class SecappException extends Exception {
    private final String errorCode;

    public SecappException(String detailMessage) {
        super(detailMessage);
        this.errorCode = null;
    }

    public SecappException(ErrorModel error) {
        super(error.getError());
        errorCode = error.getErrorCode();
    }

    public String getErrorCode() {
        return errorCode;
    }

}
