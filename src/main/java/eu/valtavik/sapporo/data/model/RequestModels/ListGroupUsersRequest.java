/*
 * Request for the members of one conversation, filtered by keywords, with no user ids included or
 * excluded.
 */
package eu.valtavik.sapporo.data.model.RequestModels;

public class ListGroupUsersRequest  extends ListRequestModel {
    public static final int MAX_COUNT = 1000;

    @Override
    protected String getAction() {
        return "listGroupUsers";
    }

    private String filter = "selected";
    private long[] include = new long[0];
    private long[] exclude = new long[0];
    private long id;
    private String keywords;

    public ListGroupUsersRequest(long convId, String keywords) {
        // Count is fixed at 1001, one above MAX_COUNT, and a null keywords becomes "".
        count = 1001;
        this.id = convId;
        this.keywords = (keywords == null ? "" : keywords);
    }
}
