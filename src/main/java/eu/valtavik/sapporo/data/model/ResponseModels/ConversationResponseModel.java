/*
 * ListResponseModel for Chat entries read from the chats field; list() never returns null, falling
 * back to a new empty list.
 */
package eu.valtavik.sapporo.data.model.ResponseModels;

import eu.valtavik.sapporo.data.model.Chat;

import java.util.ArrayList;
import java.util.List;

public class ConversationResponseModel extends ListResponseModel<Chat> {

    private List<Chat> chats;

    @Override
    public List<Chat> list() {
        return chats == null ? new ArrayList<Chat>() : chats;
    }

    public void setChats(List<Chat> chatList) {
        this.chats = chatList;
    }
}
