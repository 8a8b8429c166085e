/*
 * Request body for the getMessageChatData action, naming one message by id.
 */
package eu.valtavik.sapporo.data.model.RequestModels;

public class GetMessageChatData extends ActionModel {
	private final long id;

	public GetMessageChatData(long id) {
		this.id = id;
	}

	@Override
	protected String getAction() {
		return "getMessageChatData";
	}
}
