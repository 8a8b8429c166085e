/*
 * Gson-mapped response with chat messages, a flag read from expired_messages_removed and a time
 * limit read from message_time_limit.
 */
package eu.valtavik.sapporo.data.model.ResponseModels;

import com.google.gson.annotations.SerializedName;

import eu.valtavik.sapporo.data.model.ChatMessage;

import java.util.ArrayList;
import java.util.List;

public class ChatMessageList extends ResponseModel {

    private List<ChatMessage> messages;

    @SerializedName("expired_messages_removed")
    private boolean hasExpiredMessages;

    @SerializedName("message_time_limit")
    private long messageTimeLimit;

    public List<ChatMessage> getMessages() {
        // A fresh empty list is returned when messages is null, so adding to that list does not
        // change this object.
        return messages == null ? new ArrayList<ChatMessage>() : messages;
    }

    public void setMessages(List<ChatMessage> messages) {
        this.messages = messages;
    }

    public boolean hasExpiredMessages() {
        return hasExpiredMessages;
    }

    public long getMessageTimeLimit() {
        return messageTimeLimit;
    }
}
