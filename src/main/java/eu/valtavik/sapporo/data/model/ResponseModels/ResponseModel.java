package eu.valtavik.sapporo.data.model.ResponseModels;

/**
 * Envelope of every API response. Status 1 means OK; other values carry error, error_code and,
 * for some calls, a call-specific meaning.
 */
public class ResponseModel {
    private int status;
    private String error;
    private String error_code;
    private String warning;
    private int tokenExpiredIn;

    public int getStatus() {
        return status;
    }

    public boolean isOK() {
        return status == 1;
    }

    public String getError() {
        return error;
    }

    public String getError_code() {
        return error_code;
    }

    public String getWarning() {
        return warning;
    }

    public int getTokenExpiredIn() {
        return tokenExpiredIn;
    }

    public Throwable collectError() {
        return new Exception("status " + status + ", " + error_code + ": " + error);
    }

    public void throwIfBad() throws RuntimeException {
        if (!isOK()) {
            throw new RuntimeException(collectError());
        }
    }
}
