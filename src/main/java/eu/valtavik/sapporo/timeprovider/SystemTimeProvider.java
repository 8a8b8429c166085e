/*
 * Supplies the real wall-clock time in milliseconds through the TimeProvider interface.
 */
package eu.valtavik.sapporo.timeprovider;

public class SystemTimeProvider implements TimeProvider {

    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
