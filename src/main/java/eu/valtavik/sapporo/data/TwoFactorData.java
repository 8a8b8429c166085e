/*
 * Immutable pair of a request id and a code, both fixed in the constructor and then only read.
 */
package eu.valtavik.sapporo.data;

public class TwoFactorData {
    private final String requestId;
    private final String code;

    public TwoFactorData(String requestId, String code) {
        this.requestId = requestId;
        this.code = code;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getCode() {
        return code;
    }
}
