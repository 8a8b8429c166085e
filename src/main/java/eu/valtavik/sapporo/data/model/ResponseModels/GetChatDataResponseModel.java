/*
 * Gson-mapped chat data giving a company id from company_id and a name from
 * data_controller_company_name, each exposed through a getter.
 */
package eu.valtavik.sapporo.data.model.ResponseModels;

import com.google.gson.annotations.SerializedName;

public class GetChatDataResponseModel extends ResponseModel {

    @SerializedName("company_id")
    private long companyId;

    @SerializedName("data_controller_company_name")
    private String dataControllerCompanyName;

    public String getDataControllerCompanyName() {
        return dataControllerCompanyName;
    }

    public long getCompanyId() {
        return companyId;
    }
}
