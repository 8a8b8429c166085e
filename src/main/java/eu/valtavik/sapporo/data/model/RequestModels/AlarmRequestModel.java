/*
 * Builds the getMessages query for the alarm list, with defaults that ask for whole threads of
 * root messages plus ack counts. Every constructor first runs the Context one, which sets
 * automations from the user's highest privilege and the order from the active sort mode. The other
 * constructors then narrow the query to a page start, an explicit id list or a start time.
 */
package eu.valtavik.sapporo.data.model.RequestModels;

import android.content.Context;

import eu.valtavik.sapporo.data.AlarmListFilter;
import eu.valtavik.sapporo.misc.PreferencesHelper;

public class AlarmRequestModel extends ListRequestModel {
    @Override
    protected String getAction() {
        return "getMessages";
    }

    private String keywords;
    /**
     * These default flags hold for the plain and paging constructors; the id and start_time
     * constructors turn off children, roots_only and full_threads.
     */
    private boolean ack_counts = true;
    private boolean show_recipients = false;
    private boolean my_acks = true;
    private boolean unread_chat_messages = true;

    private boolean children = true;
	private boolean roots_only = true;
	private boolean full_threads = true;
    private boolean automations = false;
    private Long start_time;
    private String order_by;
	private Long[] ids;
    private String order;

    private Long last_id;
    private Long start_end;

    /**
     * Reads the stored privilege and the singleton filter's sort mode, so the result depends on
     * their state when the request is built.
     */
    public AlarmRequestModel(final Context context) {
        this.automations = getAutomations(PreferencesHelper.getHighestPrivilege(context));
        this.setOrder(AlarmListFilter.getInstance().getActiveSortMode());
	}

	public AlarmRequestModel(final Context context, int start) {
        this(context);
        this.start = start;
    }

	/**
	 * Fetches exactly the given messages as single items: thread expansion is switched off and the
	 * page count matches the id count, e.g. three ids give count 3.
	 */
	public AlarmRequestModel(final Context context, Long[] ids) {
        this(context);
		this.ids = ids;
		roots_only = false;
		children = false;
		full_threads = false;
		setCount(ids.length);
	}

    /**
     * Asks for messages by start time rather than by page, again without thread expansion.
     */
    public AlarmRequestModel(final Context context, Long start_time) {
        this(context);

        this.start_time = start_time;

        roots_only = false;
        children = false;
        full_threads = false;
    }

    public void setKeywords(String keywords) {

        this.keywords = keywords;
    }

    /**
     * Only the two report deadline modes send an explicit order; every other mode sets both fields
     * to null.
     */
    private void setOrder(final AlarmListFilter.SortMode sortMode) {
        switch (sortMode) {
            case REPORT_DEADLINE_ASC:
                this.order_by = "report_deadline";
                this.order = "asc";
                return;

            case REPORT_DEADLINE_DESC:
                this.order_by = "report_deadline";
                this.order = "desc";
                return;

            default:
                this.order_by = null;
                this.order = null;
        }

    }

    /**
     * Any privilege of 1 or more enables automations, e.g. 0 gives false and 2 gives true.
     */
    public static boolean getAutomations(final int highestPrivilege) {
        return highestPrivilege >= 1;
    }
}
