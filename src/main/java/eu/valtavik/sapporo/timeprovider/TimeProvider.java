package eu.valtavik.sapporo.timeprovider;

/**
 * Custom time provider, which can be used to mock time
 */
public interface TimeProvider {
    /**
     * Milliseconds since the Unix epoch, the same contract as System.currentTimeMillis().
     */
    long currentTimeMillis();
}
