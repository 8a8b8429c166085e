/*
 * Builds a group-listing request carrying the listGroups2 action, paging bounds, a keyword filter
 * and two flags.
 */
package eu.valtavik.sapporo.data.model.RequestModels;

public class GroupRequestModel extends ListRequestModel {
    @Override
    protected String getAction() {
        return "listGroups2";
    }
    private String keywords = "";
    private boolean get_counts = true;
    private boolean get_type = false;

    /**
     * Sets start and count, inherited from ListRequestModel, alongside the filter fields.
     */
    public GroupRequestModel(int start, int count, String keywords, boolean get_counts, boolean get_type) {
        this.start = start;
        this.count = count;
        this.keywords = keywords;
        this.get_counts = get_counts;
        this.get_type = get_type;
    }

    /**
     * Leaves start and count at ListRequestModel's own initial values.
     */
    public GroupRequestModel(String keywords, boolean get_counts, boolean get_type) {
        this.keywords = keywords;
        this.get_counts = get_counts;
        this.get_type = get_type;
    }


    public GroupRequestModel() {
        super();
    }
}
