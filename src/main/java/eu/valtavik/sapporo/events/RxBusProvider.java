/*
 * Hands every caller the same static RxBus, created at class load.
 */
package eu.valtavik.sapporo.events;

public class RxBusProvider {
    private static RxBus mBus = new RxBus();

    public static RxBus getInstance() {
        return mBus;
    }
}
