/*
 * Response giving an expiry in seconds and an auto_reset flag as final fields set by the
 * constructor, plus a public constant string TEMPLATE_NOT_FOUND.
 */
package eu.valtavik.sapporo.data.model.ResponseModels;

import com.google.gson.annotations.SerializedName;

public class StartDmwResponse extends ResponseModel {
    public static final String TEMPLATE_NOT_FOUND = "templatenotfound";

    @SerializedName("expire_seconds")
    public final int expireSeconds;
    @SerializedName("auto_reset")
    public final boolean autoReset;

    public StartDmwResponse(int expire_seconds, boolean auto_reset) {
        this.expireSeconds = expire_seconds;
        this.autoReset = auto_reset;
    }


}
