/*
 * Response with message acknowledgements and an acknowledgement-count timestamp; getAcks never
 * returns null, and getNonEmptyAcks builds on it to drop acknowledgements whose response is empty.
 */
package eu.valtavik.sapporo.data.model.ResponseModels;

import com.google.gson.annotations.SerializedName;

import eu.valtavik.sapporo.data.model.MessageAcknowledgement;

import java.util.ArrayList;
import java.util.List;

public class MessageAcknowledgementListContainer extends ResponseModel {

    private List<MessageAcknowledgement> acks;

    @SerializedName("ack_count_timestamp")
    private long ackCountTimestamp;

    public List<MessageAcknowledgement> getAcks() {
        return acks == null ? new ArrayList<MessageAcknowledgement>() : acks;
    }

    public void setAcks(List<MessageAcknowledgement> acks) {
        this.acks = acks;
    }

    /**
     * Builds a new list, keeping only entries whose getResponse() is not the empty string;
     * responses "ok", "" and "seen" leave two entries.
     */
    public List<MessageAcknowledgement> getNonEmptyAcks() {
        List<MessageAcknowledgement> nonEmptyAcks = new ArrayList<>();
        for (MessageAcknowledgement messageAcknowledgement : getAcks()) {
            if (!messageAcknowledgement.getResponse().equals(""))
                nonEmptyAcks.add(messageAcknowledgement);
        }
        return nonEmptyAcks;
    }

    public long getAckCountTimestamp() {
        return ackCountTimestamp;
    }
}
