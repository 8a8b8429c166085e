/*
 * Removes the given user ids from one group chat, using the field names as the keys shown in the
 * example.
 */
package eu.valtavik.sapporo.data.model.RequestModels;

public class RemoveUsersFromChatRequest  extends ActionModel {
    @Override
    protected String getAction() {
        return "removeUsersFromChat";
    }

    // { "action":"removeUsersFromChat", "group_id":5464, "user_ids": [505, 711] }
    private long[] user_ids;
    private long group_id;

    public RemoveUsersFromChatRequest(final long groupId, final long[] userIds) {
        group_id = groupId;
        // The array is kept by reference, not copied.
        user_ids = userIds;

    }

}
