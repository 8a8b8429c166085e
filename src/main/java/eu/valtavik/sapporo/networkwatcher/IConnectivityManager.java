/*
 * Reports connectivity and starts or stops connection-change notifications.
 */
package eu.valtavik.sapporo.networkwatcher;

public interface IConnectivityManager {
    boolean isConnected();
    void watchConnection(IConnectionStateListener connectionState);
    void stopWatchingConnection();
}
