/*
 * Request body for the listChatUsers action, naming the chat whose users to list through the same
 * id fields the chat type selects.
 */
package eu.valtavik.sapporo.data.model.RequestModels;

import eu.valtavik.sapporo.data.model.Chat;

public class GetChatUserListRequest extends ActionModel {

    @Override
    protected String getAction() {
        return "listChatUsers";
    }

    private Long pam;
    private Long user1, user2;
    private Long group;

    public GetChatUserListRequest(Chat chat) {
        // Only the ids for the chat's type are set; other types leave all fields null.
        if (chat.getType() == Chat.ChatType.ONE_TO_ONE) {
            this.user1 = chat.getUser1();
            this.user2 = chat.getUser2();
        } else if (chat.getType() == Chat.ChatType.MESSAGE) {
            this.pam = chat.getId();
        } else if (chat.getType() == Chat.ChatType.GROUP) {
            this.group = chat.getGroupId();
        }
    }

    /**
     * Names a message chat directly by its id.
     */
    public GetChatUserListRequest(long pam_id)
    {
        this.pam = pam_id;
    }
}
