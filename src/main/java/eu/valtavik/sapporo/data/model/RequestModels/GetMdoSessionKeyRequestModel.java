/*
 * Request body for the getMDOSessionKey action, sending a company id and a device id.
 */
package eu.valtavik.sapporo.data.model.RequestModels;

import com.google.gson.annotations.SerializedName;

public class GetMdoSessionKeyRequestModel extends ActionModel {

    @Override
    protected String getAction() {
        return "getMDOSessionKey";
    }

	@SerializedName("company_id")
	final long companyId;
	final String device_id;

    public GetMdoSessionKeyRequestModel(final long companyId, final String deviceId) {
        this.companyId = companyId;
        this.device_id = deviceId;
    }
}
