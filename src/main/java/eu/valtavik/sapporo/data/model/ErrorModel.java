/*
 * Gson fills the three fields; the JSON key error_code lands in errorCode through SerializedName,
 * while status and error match their field names.
 */
package eu.valtavik.sapporo.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * Envelope of an upload response; status 1 means success.
 */
public class ErrorModel {
    private int status;
    private String error;
    @SerializedName("error_code")
    private String errorCode;

    public int getStatus() {
        return status;
    }

    public String getError() {
        return error;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
