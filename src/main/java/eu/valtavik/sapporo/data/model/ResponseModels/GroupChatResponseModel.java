/*
 * Immutable group chat details: id, name, an edit_privileges flag, and the data controller
 * company's name and id. The owner flag is a boxed Boolean, so it can hold null, unlike the
 * primitive editPrivileges.
 */
package eu.valtavik.sapporo.data.model.ResponseModels;

import com.google.gson.annotations.SerializedName;

public class GroupChatResponseModel extends ResponseModel {
    @SerializedName("data_controller_company_name")
    public final String dataControllerCompanyName;

    /**
     * The company id is a String here, while the other chat data responses carry company ids as
     * long.
     */
    @SerializedName("data_controller_company_id")
    public final String dataControllerCompanyId;

    @SerializedName("chat_owner_and_in_data_controller_company")
    public final Boolean chatOwnerAndInDataControllerCompany;

    public final long id;
    public final String name;
    @SerializedName("edit_privileges")
    public final boolean editPrivileges;

    public GroupChatResponseModel(String dataControllerCompanyName, String dataControllerCompanyId, Boolean chatOwnerAndInDataControllerCompany, long id, String name, boolean editPrivileges) {
        this.dataControllerCompanyName = dataControllerCompanyName;
        this.dataControllerCompanyId = dataControllerCompanyId;
        this.chatOwnerAndInDataControllerCompany = chatOwnerAndInDataControllerCompany;
        this.id = id;
        this.name = name;
        this.editPrivileges = editPrivileges;
    }
}
