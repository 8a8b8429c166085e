/*
 * Request body for the getChatGroup action, naming the group by id.
 */
package eu.valtavik.sapporo.data.model.RequestModels;

/**
 * The only request here that passes its own type to ActionModel.
 */
public class GetChatGroupRequestModel extends ActionModel<GetChatGroupRequestModel> {
	private final long id;

	@Override protected String getAction() {
		return "getChatGroup";
	}

	public GetChatGroupRequestModel(long id) {
		this.id = id;
	}
}
