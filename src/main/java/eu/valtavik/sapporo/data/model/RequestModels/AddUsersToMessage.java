/*
 * Request body for the addUsersToMessage action, carrying one message id and the user ids to
 * attach, sent under the keys message_id and user_ids.
 */
package eu.valtavik.sapporo.data.model.RequestModels;

import com.google.gson.annotations.SerializedName;

import eu.valtavik.sapporo.data.model.User;

import java.util.List;

public class AddUsersToMessage extends ActionModel {
	@SerializedName("message_id")
	final long messageId;
	@SerializedName("user_ids")
	final long[] userIds;

	@Override protected String getAction() {
		return "addUsersToMessage";
	}

	public AddUsersToMessage(final long messageId, final long[] userIds) {
		this.messageId = messageId;
		this.userIds = userIds;
	}

	public AddUsersToMessage(final long messageId, final List<User> users) {
		this.messageId = messageId;

		// Reading the size once keeps the array length and the loop bound equal; users.get(i) is
		// called per index, in list order.
		int size = users.size();
		this.userIds = new long[size];

		for (int i = 0; i < size; i++) userIds[i] = users.get(i).getId();
	}
}
