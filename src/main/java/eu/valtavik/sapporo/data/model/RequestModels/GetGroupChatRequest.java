/*
 * Action request getChatGroup that carries one id, set once in the constructor.
 */
package eu.valtavik.sapporo.data.model.RequestModels;

public class GetGroupChatRequest extends ActionModel<GetGroupChatRequest> {
    private final long id;

    @Override
    protected String getAction() {
        return "getChatGroup";
    }

    public GetGroupChatRequest(long id) {
        this.id = id;
    }
}
