/*
 * Builds the createUserSession login body. The constructor fixes the device description from
 * platform defaults, takes either username and password or an access token, and copies a
 * two-factor request id and code when given. The device token and TOTP token can be set
 * afterwards, and the getters expose the values to code that inspects the request before it is
 * sent.
 */
package eu.valtavik.sapporo.data.model.RequestModels;

import com.google.gson.annotations.SerializedName;

import eu.valtavik.sapporo.data.DeviceData;
import eu.valtavik.sapporo.data.TwoFactorData;

public class CreateSessionRequestModel extends ActionModel {
    @Override
    protected String getAction() {
        return "createUserSession";
    }

    @SerializedName("username")
    private String username;

    @SerializedName("password")
    private String password;

    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("two_factor_request_id")
    private String twoFactorRequestId;
    @SerializedName("two_factor_code")
    private String twoFactorCode;

    @SerializedName("totp_token")
    private String totpToken;

    /**
     * Final and set only by the constructor, so it cannot change after the request is built.
     */
    @SerializedName("encryption_key")
    private final String encryptionKey;

    /**
     * Not final, unlike the device description below, because setDeviceToken can replace it.
     */
    private String device_token;
    private String device_id;

    /**
     * These five values are fixed at construction: type and OS are the literal Android, the rest
     * come from DeviceData.DEFAULTS.
     */
    private final String device_type;
    private final String device_name;
    private final String device_os;
    private final String device_os_version;
    private final String device_model;

    public String getDevice_token() {
        return device_token;
    }

    public String getDevice_id() {
        return device_id;
    }

    public String getDevice_type() {
        return device_type;
    }

    public String getDevice_name() {
        return device_name;
    }

    public String getDevice_os() {
        return device_os;
    }

    public String getDevice_os_version() {
        return device_os_version;
    }

    public String getDevice_model() {
        return device_model;
    }


    /**
     * True only when both parts were copied from a TwoFactorData; a missing or partial set counts
     * as none.
     */
    public boolean hasTwoFactorData() {
        return  twoFactorRequestId != null && twoFactorCode != null;
    }

    public String getTwoFactorRequestId() {
        return twoFactorRequestId;
    }

    public String getTwoFactorCode() {
        return twoFactorCode;
    }

    /**
     * Login request using username and password, or an access token if one is given
     */
    public CreateSessionRequestModel(String username, String password, String device_token,
                                     final String deviceId, final TwoFactorData twoFactorData,
                                     final String accessToken, final String encryption_key) {
        device_type = "Android";
        device_name = DeviceData.DEFAULTS.DEVICE_NAME;
        device_os = "Android";
        device_os_version = DeviceData.DEFAULTS.DEVICE_OS_VERSION;
        device_model = DeviceData.DEFAULTS.DEVICE_MODEL;

        this.device_token = device_token;
        this.device_id = deviceId;
        // A non-null access token wins: username and password are then left null, even when they
        // were passed.
        if (accessToken == null) {
            this.username = username;
            this.password = password;
        } else {
            this.accessToken = accessToken;
        }

        // With null two-factor data both fields stay null.
        if(twoFactorData != null) {
            this.twoFactorRequestId = twoFactorData.getRequestId();
            this.twoFactorCode = twoFactorData.getCode();
        }

        this.encryptionKey = encryption_key;
    }

    /**
     * Replaces the device token chosen at construction.
     */
    public void setDeviceToken(String token) {
        this.device_token = token;
    }

    public String getTotpToken() {
        return totpToken;
    }

    /**
     * Not set by the constructor, so it stays null unless set here.
     */
    public void setTotpToken(String totpToken) {
        this.totpToken = totpToken;
    }
}
