package eu.valtavik.sapporo.data.model.RequestModels;

/**
 * Base of the paged list requests: start offset and page size.
 */
public abstract class ListRequestModel extends ActionModel<ListRequestModel> {
    protected int start = 0;
    protected int count = 10;

    public int getCount() {
        return count;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
