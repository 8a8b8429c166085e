/*
 * Request body for the removeMessages action, listing message ids to remove, optional user ids and
 * a fromAll flag.
 */
package eu.valtavik.sapporo.data.model.RequestModels;

public class DeleteAlarmsRequest extends ActionModel {

    @Override
    protected String getAction() {
        return "removeMessages";
    }

	private long[] ids;
	private long[] userIds;
    private boolean fromAll;

    /**
     * Leaves userIds null.
     */
    public DeleteAlarmsRequest(long[] ids, boolean fromAll) {
        this(ids, null, fromAll);
	}

	public DeleteAlarmsRequest(long[] ids, long[] userIds, boolean fromAll) {
        this.ids = ids;
        this.fromAll = fromAll;
		this.userIds = userIds;
	}
}
