/*
 * Builds the getAcknowledgements query for one message. The first constructor asks for
 * acknowledgements from a start time without locations or skills; the second sends start_time -1
 * and lets the caller choose locations and skills. Removed users are excluded and chat aliases
 * requested in both cases.
 */
package eu.valtavik.sapporo.data.model.RequestModels;

import com.google.gson.annotations.SerializedName;

public class GetAcknowledgementsRequest extends ActionModel {

	@Override
	protected String getAction() {
		return "getAcknowledgements";
	}

	@SuppressWarnings("unused") // Part of API
	private boolean response_listener = true;
	private boolean exclude_removed_users = true;
	@SerializedName("fetch_chat_alias")
	private boolean fetchChatAlias = true;
	private long id;
	@SuppressWarnings("unused") // Part of API
	private long start_time;
	@SuppressWarnings("unused") // Part of API
	private boolean locations;
	@SuppressWarnings("unused") // Part of API
	private boolean skills;

	/**
	 * Locations and skills are off in this form.
	 */
	public GetAcknowledgementsRequest(final long messageId, final long startTime) {
		this.id = messageId;
		this.start_time = startTime;
        this.skills = false;
        this.locations = false;
	}

    public GetAcknowledgementsRequest(final long messageId, final boolean locations, final boolean skills) {
        // Sends -1 rather than a real start time in this form.
        this.start_time = -1;
        this.id = messageId;
        this.skills = skills;
        this.locations = locations;
    }

	public long getId() {
		return id;
	}

	/**
	 * Lets a built request point at another message while keeping its other settings.
	 */
	public void setId(long id) {
		this.id = id;
	}
}
