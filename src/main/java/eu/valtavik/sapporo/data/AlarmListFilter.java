package eu.valtavik.sapporo.data;

/**
 * Process-wide holder of the alarm list options, which is currently only the sort mode.
 */
public class AlarmListFilter {

    public enum SortMode {
        DATE,
        REPORT_DEADLINE_ASC,
        REPORT_DEADLINE_DESC
    }

    // Instance variables
    private static volatile AlarmListFilter instance;
    private SortMode activeSortMode;


    /**
     * Returns the singleton instance.
     * @return the singleton instance.
     */
    public static AlarmListFilter getInstance() {
        if (instance == null) {
            // The second check under the class lock keeps two threads from each creating an
            // instance.
            synchronized (AlarmListFilter.class) {
                if (instance == null) {
                    instance = new AlarmListFilter();
                }
            }
        }
        return instance;
    }


    private AlarmListFilter() {
        setToDefaults();
    }

    public void setToDefaults() {
        activeSortMode = SortMode.DATE;
    }


    /**
     * Method to get the active sort mode for alarm list.
     *
     * @return The sort mode.
     */
    public SortMode getActiveSortMode() {
        return activeSortMode;
    }

    /**
     * Method to set the active sort mode for alarm list.
     * @param newSortMode The new sort mode for alarm list.
     */
    public void setActiveSortMode(final SortMode newSortMode) {
        this.activeSortMode = newSortMode;
    }

    /**
     * Returns the number of active filters, counting a non-default sort mode.
     *
     * @return Number of active filters
     */
    public int getActiveFilterCount() {
        int count = 0;
        // DATE is the default set by setToDefaults, so only another sort mode counts. The result
        // is always 0 or 1.
        if (getActiveSortMode() != SortMode.DATE) {
            count++;
        }

        return count;
    }
}
