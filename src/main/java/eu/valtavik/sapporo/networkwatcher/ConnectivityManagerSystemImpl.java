/*
 * Adapts Android's ConnectivityManager to IConnectivityManager. It reports whether the active
 * network has validated internet access. It also registers a single stored callback that forwards
 * network availability and loss to a listener until it is unregistered.
 */
package eu.valtavik.sapporo.networkwatcher;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import timber.log.Timber;

public class ConnectivityManagerSystemImpl implements IConnectivityManager {
    private final ConnectivityManager connectivityManager;

    /**
     * Held so stopWatchingConnection unregisters the same instance that was registered.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    public ConnectivityManagerSystemImpl(ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
    }

    @Override
    public boolean isConnected() {
        Network network = connectivityManager.getActiveNetwork();

        // With no default network the device counts as offline.
        if (network == null) {
            Timber.w("No active network found");
            return false;
        }

        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);

        // Both INTERNET and VALIDATED are required, so a network that has internet capability but
        // has not passed validation counts as disconnected.
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    @Override
    public void watchConnection(IConnectionStateListener connectionState) {
        networkCallback = createNetworkCallback(connectionState);
        NetworkRequest networkRequest = createDefaultNetworkRequest();
        registerNetworkCallback(networkRequest, networkCallback);
    }

    @Override
    public void stopWatchingConnection() {
        try {
            // Failures are logged instead of thrown; in that case the field is not cleared.
            connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        } catch (Exception e) {
            Timber.e(e, "Error unregistering network callback");
        }
    }

    /**
     * The callback fires per network matching the request and passes no network details to the
     * listener.
     */
    protected ConnectivityManager.NetworkCallback createNetworkCallback(IConnectionStateListener connectionState) {
        return new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                connectionState.onConnectionRestored();
            }

            @Override
            public void onLost(Network network) {
                connectionState.onConnectionLost();
            }
        };
    }

    /**
     * Matches only networks that report validated internet, the same two capabilities isConnected
     * checks.
     */
    protected NetworkRequest createDefaultNetworkRequest() {
        return new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                .build();
    }

    private void registerNetworkCallback(NetworkRequest request, ConnectivityManager.NetworkCallback callback) {
        try {
            // If registration throws, the error is logged and no connection events arrive.
            connectivityManager.registerNetworkCallback(request, callback);
        } catch (Exception e) {
            Timber.e(e, "Failed to register network callback");
        }
    }
}
