/*
 * Request body for the setCompany action, sending the chosen company under the key company_id.
 */
package eu.valtavik.sapporo.data.model.RequestModels;

import com.google.gson.annotations.SerializedName;

public class ChangeCompanyRequestModel extends ActionModel {
    @Override
    protected String getAction() {
        return "setCompany";
    }

    @SerializedName("company_id")
    public long companyId;

    public ChangeCompanyRequestModel(long companyId) {
        this.companyId = companyId;
    }
}
