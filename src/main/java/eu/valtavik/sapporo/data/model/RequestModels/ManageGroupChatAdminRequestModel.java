/*
 * Grants or revokes admin privileges for a list of users in one conversation, serialized under the
 * user_ids and enable_admin_privileges keys.
 */
package eu.valtavik.sapporo.data.model.RequestModels;

import com.google.gson.annotations.SerializedName;

public class ManageGroupChatAdminRequestModel extends ActionModel {
    @Override
    protected String getAction() {
        return "manageGroupChatAdmin";
    }

    private final long id;

    @SerializedName("user_ids")
    private final long[] userIds;

    @SerializedName("enable_admin_privileges")
    private final boolean enableAdminPrivileges;

    public ManageGroupChatAdminRequestModel(long conversationId, long[] userIdsArray, boolean isAdmin) {
        id = conversationId;
        // The array is kept by reference, so later changes to the caller's array show up in this
        // request.
        userIds = userIdsArray;
        enableAdminPrivileges = isAdmin;
    }

}
