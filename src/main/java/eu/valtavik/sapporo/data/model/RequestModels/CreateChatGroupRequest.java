/*
 * Action request createChatGroup whose only payload is the group name, fixed when the request is
 * built.
 */
package eu.valtavik.sapporo.data.model.RequestModels;

public class CreateChatGroupRequest extends ActionModel<CreateChatGroupRequest> {
    private final String name;

    @Override
    protected String getAction() {
        return "createChatGroup";
    }

    public CreateChatGroupRequest(String name) {
        this.name = name;
    }
}
