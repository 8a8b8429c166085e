/*
 * Receives network-restored and network-lost events.
 */
package eu.valtavik.sapporo.networkwatcher;

public interface IConnectionStateListener {
    void onConnectionRestored();
    void onConnectionLost();
}
