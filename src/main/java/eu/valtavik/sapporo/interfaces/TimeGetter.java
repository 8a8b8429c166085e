package eu.valtavik.sapporo.interfaces;

/**
 * A class for getting the current system time.
 */
public interface TimeGetter {

    /**
     * This methods return the current time.
     * @return the time in milliseconds from Unix epoch.
     */
    long getTime();
}
