/*
 * Request body for the deleteChatMessages action, listing the chat message ids to delete.
 */
package eu.valtavik.sapporo.data.model.RequestModels;

public class DeleteChatMessagesRequest extends ActionModel {

    @Override
    protected String getAction() {
        return "deleteChatMessages";
    }

    private final Long[] ids;

    public DeleteChatMessagesRequest(Long[] ids) {
        this.ids = ids;
    }

}
