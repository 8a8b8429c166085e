/*
 * Gson-mapped result of creating a session: the user id and session key, two-factor request
 * details (request id, code expiry, remaining tries), a password-change session key and a push
 * key. No setters are exposed, so the values are only read after deserialisation.
 */
package eu.valtavik.sapporo.data.model.ResponseModels;

import com.google.gson.annotations.SerializedName;

public class CreateSessionResponseModel extends ResponseModel {

    /**
     * Numeric fields stay 0 and strings stay null when the JSON omits their keys, since Gson
     * leaves unmatched fields untouched.
     */
    @SerializedName("user_id")
    private long userId;

    @SerializedName("session_key")
    private String sessionKey;

    @SerializedName("two_factor_request_id")
    private String twoFactorRequestId;

    @SerializedName("two_factor_code_expires")
    private long twoFactoreCodeExpires;

    @SerializedName("two_factor_tries_left")
    private int twoFactorTriesLeft;

    @SerializedName("password_change_session_key")
    private String passwordChangeSessionKey;

    @SerializedName("push_key")
    private String pushKey;

    public long getUserId() {
        return userId;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getTwoFactorRequestId() {
        return twoFactorRequestId;
    }

    public long getTwoFactoreCodeExpires() {
        return twoFactoreCodeExpires;
    }

    public int getTwoFactorTriesLeft() {
        return twoFactorTriesLeft;
    }

    public String getPasswordChangeSessionKey() {
        return passwordChangeSessionKey;
    }

    public String getPushKey() {
        return pushKey;
    }
}
