/*
 * Request body for the addUsersToChat action, naming one target chat and the user ids to add; the
 * two constructors choose the target the same way and differ only in how the ids arrive.
 */
package eu.valtavik.sapporo.data.model.RequestModels;

import eu.valtavik.sapporo.data.model.User;

import java.util.List;

public class AddUsersToChatRequestModel extends ActionModel {
    private Long message_id;
    private Long group_id;
    private long[] ids;

    @Override
    protected String getAction() {
        return "addUsersToChat";
    }

    public AddUsersToChatRequestModel(long message_id, long group_id, List<User> users) {
        // A group_id of 0 selects the message instead: (5, 0, ids) sets only message_id=5, while
        // (5, 7, ids) sets only group_id=7 and leaves message_id null.
        if (group_id == 0) this.message_id = message_id;
        else this.group_id = group_id;

        // Copies each user's id in list order, so an empty list gives an empty array.
        ids = new long[users.size()];
        for (int i = 0; i < users.size(); i++) {
            ids[i] = users.get(i).getId();
        }
    }

	public AddUsersToChatRequestModel(long message_id, long group_id, long[] ids) {
		if (group_id == 0) this.message_id = message_id;
		else this.group_id = group_id;

		this.ids = ids;
	}
}
