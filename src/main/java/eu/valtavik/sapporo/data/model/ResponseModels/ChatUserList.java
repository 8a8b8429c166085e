/*
 * Gson-mapped response wrapping a list of chat users; getUsers returns a new empty list when the
 * field is absent.
 */
package eu.valtavik.sapporo.data.model.ResponseModels;

import eu.valtavik.sapporo.data.model.ChatUser;

import java.util.ArrayList;
import java.util.List;

public class ChatUserList extends ResponseModel {

    private List<ChatUser> userList;

    public List<ChatUser> getUsers() {
        return userList == null ? new ArrayList<ChatUser>() : userList;
    }
}
