/*
 * Action request removeUsers carrying the ids array as given; the field keeps a reference, not a
 * copy.
 */
package eu.valtavik.sapporo.data.model.RequestModels;

public class DeleteUsersRequest extends ActionModel<DeleteUsersRequest> {
    private final long[] ids;

    @Override
    protected String getAction() {
        return "removeUsers";
    }

    public DeleteUsersRequest(long[] ids) {
        this.ids = ids;
    }
}
