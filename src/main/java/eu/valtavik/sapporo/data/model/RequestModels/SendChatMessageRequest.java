package eu.valtavik.sapporo.data.model.RequestModels;

import eu.valtavik.sapporo.data.model.Chat;
import eu.valtavik.sapporo.data.model.ChatMessage;

public class SendChatMessageRequest  extends ActionModel{
    // { "action": "createChatMessage", "user1_id": 101, "user2_id": 102, "text": "my message" }
    // or in case of a group_chat:
    // { "action": "createChatMessage", "group_id": 103, "text": "my message" }
    // OR
    // {"action": "createChatMessage", "text":"message text consectetur adipiscing elit", "message_id":101462}
    private Long user1_id;
    private Long user2_id;
    private Long message_id;
    private Long group_id;
    private String text;
    private Long attachment_id;
    private String type;

    private String thread;

    @Override
    protected String getAction() {
        return "createChatMessage";
    }

    // Do not send attachmentID and type if they are not defined
    public SendChatMessageRequest(final Chat currentChat,
                                  final ChatMessage message
    ) {
        // Only one addressing form is filled: both user ids, message_id, or group_id. Any other
        // chat type leaves all four null.
        if (currentChat.getType() == Chat.ChatType.ONE_TO_ONE) {
            user1_id = currentChat.getUser1();
            user2_id = currentChat.getUser2();
        } else if (currentChat.getType() == Chat.ChatType.MESSAGE) {
            message_id = currentChat.getId();
        } else if (currentChat.getType() == Chat.ChatType.GROUP) {
            group_id = currentChat.getGroupId();
        }
        this.text = message.getText();
        if (message.getAttachment() != null)
            this.attachment_id = message.getAttachment().getId();
        // type is set only for location messages; otherwise it stays null.
        if(message.getType() == ChatMessage.Type.location)
            this.type = "location";
        long mainThreadId = message.getMainThread();
        // An id of zero or below means no thread, so thread stays null.
        if (mainThreadId > 0)
            this.thread = String.valueOf(mainThreadId);
    }

}
