/*
 * Request body for the closeUserSession action, naming the session key to end.
 */
package eu.valtavik.sapporo.data.model.RequestModels;

import com.google.gson.annotations.SerializedName;

public class CloseSessionRequestModel extends ActionModel {
	/**
	 * Static, so Gson leaves it out of the body; it is shared by all instances.
	 */
	public static String okhttpTag = "closeSession";

	@Override
	protected String getAction() {
		return "closeUserSession";
	}

	@SerializedName("session_key")
	private String sessionKey;

	public CloseSessionRequestModel(String sessionKey) {
		this.sessionKey = sessionKey;
	}
}
