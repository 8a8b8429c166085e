/*
 * Sends the setChatDataController action with a company id, serialized under the company_id key,
 * beside the chat id.
 */
package eu.valtavik.sapporo.data.model.RequestModels;

import com.google.gson.annotations.SerializedName;

public class SetChatDataControllerRequest extends ActionModel {
//  { "action":"setChatDataController", "company_id":3, "id": 8122
    @SerializedName("company_id")
    private long companyId;

    private long id;

    @Override
    protected String getAction() {
        return "setChatDataController";
    }

    public SetChatDataControllerRequest(long companyId, long id) {
        this.companyId = companyId;
        this.id = id;
    }
}
