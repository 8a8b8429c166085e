/*
 * Builds the listUsers query for the contact list: defaults ask for skills, attendance, online
 * state, phone numbers and availability, and the setters narrow it by keywords, filter, excluded
 * ids, an alarm or a set of companies.
 */
package eu.valtavik.sapporo.data.model.RequestModels;

public class ContactRequestModel extends ListRequestModel {
    @Override
    protected String getAction() {
        return "listUsers";
    }

    private String keywords;
    private boolean skills = true;
    private boolean attendance = true;
    private boolean order_by_firstname = false;
    private boolean online = true;
    private boolean phone_number = true;
    private Long alarm_id;
    private String filter;
    private Long[] exclude_ids;
    private boolean last_name_first = true;
	private boolean get_companies;
	private Long[] company_ids;
    private boolean available = true;

    /*
    setOrderByFirstname sets order by firstname (true) or lastname (false)
     */
    public void setOrderByFirstname(boolean order) {
        // Keeps the two flags opposite: true sends order_by_firstname=true and
        // last_name_first=false, false sends the reverse.
        order_by_firstname = order;
        last_name_first = !order;
    }

    /**
     * Writes the inherited paging fields directly.
     */
    @Override
    public void setStart(int val) {
        start = val;
    }

    @Override
    public void setCount(int val) {
        count = val;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public void setSkills(boolean skills) {
        this.skills = skills;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

	public void setExcluded_ids(Long[] excluded_ids) {
        this.exclude_ids = excluded_ids;
    }
	
	/**
	 * Calling with no arguments passes an empty array, not null, so get_companies still becomes
	 * true.
	 */
	public void setCompanyIds(Long... companyIds) {
		// Passing null later clears company_ids but leaves get_companies true if an earlier call
		// set it.
		if (companyIds != null) get_companies = true;
		this.company_ids = companyIds;
	}

    public void setAlarm_id(Long alarm_id) {
        this.alarm_id = alarm_id;
    }
}
