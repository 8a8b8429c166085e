/*
 * Response with a single push key read from push_key, null if the JSON omits it.
 */
package eu.valtavik.sapporo.data.model.ResponseModels;

import com.google.gson.annotations.SerializedName;

public class GetPushKeyResponseModel extends ResponseModel {

    @SerializedName("push_key")
    private String pushKey;

    public String getPushKey(){
        return pushKey;
    }
}
