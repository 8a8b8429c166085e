/*
 * Request body for the changePassword action, pairing the new password with the session key issued
 * for the change.
 */
package eu.valtavik.sapporo.data.model.RequestModels;

import com.google.gson.annotations.SerializedName;

public class ChangePasswordRequest extends ActionModel {
    @Override
    protected String getAction() {
        return "changePassword";
    }

    @SerializedName("new_password")
    private String newPassword;

    /**
     * This key is separate from the login session key and is sent as password_change_session_key.
     */
    @SerializedName("password_change_session_key")
    private String sessionKey;

    public ChangePasswordRequest(String newPassword, String sessionKey) {
        this.newPassword = newPassword;
        this.sessionKey = sessionKey;
    }
}
