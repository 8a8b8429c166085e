/*
 * Request body for the createChatTopic action, posting a topic text into either a message chat or
 * a group chat.
 */
package eu.valtavik.sapporo.data.model.RequestModels;

public class CreateChatTopicRequest extends ActionModel {

    @Override
    protected String getAction() {
        return "createChatTopic";
    }

    private Long message_id;
    private Long group_id;
    private String text;

    /**
     * Without the flag the id is taken as a message id.
     */
    public CreateChatTopicRequest(Long id, String text) {
        this(id, text, false);
    }

    public CreateChatTopicRequest(Long id, String text, boolean group) {
        // Only one of group_id and message_id is set; the other stays null.
        if (group) {
            this.group_id = id;
        } else {
            this.message_id = id;
        }

        this.text = text;
    }
}
