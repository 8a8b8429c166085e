/*
 * Gson-mapped company id and company name, read from company_id and company_name and returned by
 * getters.
 */
package eu.valtavik.sapporo.data.model.ResponseModels;

import com.google.gson.annotations.SerializedName;

public class SetChatDataControllerResponse extends ResponseModel {

    @SerializedName("company_id")
    private long companyId;

    @SerializedName("company_name")
    private String companyName;

    public long getCompanyId() {
        return companyId;
    }

    public String getCompanyName() {
        return companyName;
    }
}
