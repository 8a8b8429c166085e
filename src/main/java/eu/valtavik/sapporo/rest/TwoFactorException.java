/*
 * Checked exception carrying a request id, with or without a message, which getRequestId returns
 * unchanged.
 */
package eu.valtavik.sapporo.rest;

public class TwoFactorException extends Exception {
    private final String requestId;

    public TwoFactorException(String requestId) {
        this.requestId = requestId;
    }

    public TwoFactorException(String requestId, String message) {
        super(message);
        this.requestId = requestId;
    }

    public String getRequestId() {
        return requestId;
    }
}
