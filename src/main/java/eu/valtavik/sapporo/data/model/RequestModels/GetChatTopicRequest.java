package eu.valtavik.sapporo.data.model.RequestModels;

public class GetChatTopicRequest extends ActionModel<GetChatTopicRequest> {
    private Long message_id;
    private Long group_id;

    @Override
    protected String getAction() {
        return "getChatTopics";
    }

    /**
     * The id goes to group_id for a group chat and to message_id otherwise.
     */
    public GetChatTopicRequest(long id, boolean group) {
        if (group) {
            group_id = id;
        } else {
            message_id = id;
        }
    }
}
