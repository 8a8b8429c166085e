/*
 * Publishes connectivity as a LiveData Boolean that emits only on change. The constructor records
 * the starting state without posting it, so observers get nothing until the first change. While
 * the LiveData has active observers, each network event schedules a re-check one second later on
 * the main looper. A newer event replaces any pending check, so a burst of events collapses into
 * one.
 */
package eu.valtavik.sapporo.networkwatcher;

import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import timber.log.Timber;

public class NetworkWatcher extends LiveData<Boolean> {

    /**
     * Milliseconds passed to postDelayed.
     */
    private static final int CHECK_CONNECTION_DELAY = 1000;

    private final IConnectivityManager connectivityManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Null until the first check; the wrapper type lets the first check be told apart from later
     * ones.
     */
    private Boolean lastConnectedState;
    /**
     * The pending delayed check, or null when none is queued.
     */
    private Runnable runnable;

    public NetworkWatcher(IConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
        // Seeds lastConnectedState so later checks only post real changes.
        checkConnection();
    }

    public NetworkWatcher(ConnectivityManager connectivityManager) {
        this(new ConnectivityManagerSystemImpl(connectivityManager));
    }

    @Override
    protected void onActive() {
        super.onActive();

        Timber.i("NetworkWatcher is active, registering network callback");
        connectivityManager.watchConnection(new IConnectionStateListener() {
            @Override
            public void onConnectionRestored() {
                // The passed flag is only logged; the actual state is re-read when the check runs.
                delayedCheckConnection(true);
            }

            @Override
            public void onConnectionLost() {
                delayedCheckConnection(false);
            }
        });
    }

    @Override
    protected void onInactive() {
        super.onInactive();

        Timber.i("NetworkWatcher is inactive, unregistering network callback");
        connectivityManager.stopWatchingConnection();
    }

    public boolean isConnected() {
        return connectivityManager.isConnected();
    }

    /**
     * Delays the check for active connection.
     */
    private void delayedCheckConnection(boolean initialValue) {
        Timber.i("Delaying network check, initial value: %b", initialValue);
        // Example: a loss at 0 ms and a restore at 400 ms give one check at 1400 ms.
        if (runnable != null) {
            Timber.i("Clearing previous runnable");
            mainHandler.removeCallbacks(runnable);
        }
        // remove the previously scheduled connection check and add another one
        runnable = () -> {
            // Cleared before checking so the next event does not try to remove a check that
            // already ran.
            runnable = null;
            try {
                checkConnection();
            } catch (Exception e) { // just in case
                Timber.e(e, "Error checking network connection");
            }
        };
        mainHandler.postDelayed(runnable, CHECK_CONNECTION_DELAY);
    }

    /**
     * Checks if the connections status is different from the last one and if so, updates the stored value and pushes the result to observers.
     */
    private void checkConnection() {
        boolean newConnectedState = isConnected();
        Timber.d("Network connected: %b", newConnectedState);
        // The first result is stored but not posted.
        if (lastConnectedState == null) {
            Timber.i("Set the initial network value for: %b", newConnectedState);
            lastConnectedState = newConnectedState;
        } else {
            if (!lastConnectedState.equals(newConnectedState)) {
                lastConnectedState = newConnectedState;
                Timber.i("Network value changed: %b", newConnectedState);
                // postValue hands the value to the main thread, so observers see it even though
                // the call is not synchronous.
                postValue(newConnectedState);
            } else {
                Timber.i("Network value did not change: %b", newConnectedState);
            }
        }
    }
}
