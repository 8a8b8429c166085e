/*
 * Request body for the getUserLocations action, naming the message by a nullable id.
 */
package eu.valtavik.sapporo.data.model.RequestModels;

public class GetUserLocationsRequest extends ActionModel {

	protected Long message_id;

	@Override
	protected String getAction() {
		return "getUserLocations";
	}

	public GetUserLocationsRequest(final Long message_id) {
		this.message_id = message_id;
	}
}
