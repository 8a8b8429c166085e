/*
 * Gson-mapped response carrying Alarm entries and an acknowledgement-count timestamp, with list()
 * exposing the same entries through the generic ListResponseModel contract.
 */
package eu.valtavik.sapporo.data.model.ResponseModels;

import com.google.gson.annotations.SerializedName;

import eu.valtavik.sapporo.data.Alarm;

import java.util.List;

public class AlarmResponseModel extends ListResponseModel<Alarm> {

    private List<Alarm> messages;

    @SerializedName("ack_count_timestamp")
    private long ackCountTimestamp;

    public List<Alarm> getMessages() {
        return messages;
    }

    public void setMessages(List<Alarm> messages) {
        this.messages = messages;
    }

    /**
     * Returns messages unchanged, so it is null when the JSON had no messages field.
     */
    public List<Alarm> list() {
        return messages;
    }

    public long getAckCountTimestamp() {
        return ackCountTimestamp;
    }
}
