/*
 * Watches network connectivity while the fragment is resumed and forwards each change to subclass
 * hooks. A true state calls onConnectionRestored. A false state calls onConnectionLost through a
 * wrapper that logs an IllegalStateException instead of letting it escape. onResume creates a
 * NetworkWatcher and observes it with the view lifecycle owner only when none is held, and onPause
 * removes those observers and drops the watcher, so a resume/pause pair attaches and detaches one
 * watcher. The visible flag mirrors the last setMenuVisibility value so subclasses can tell
 * whether they are the page being shown.
 */
package eu.valtavik.sapporo.ui.fragment;

import android.content.Context;
import android.net.ConnectivityManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.trello.rxlifecycle4.components.support.RxFragment;

import eu.valtavik.sapporo.misc.utils.NetworkUtils;
import eu.valtavik.sapporo.networkwatcher.NetworkWatcher;

import timber.log.Timber;

public abstract class ConnectivityActionListenerFragment extends RxFragment {

    protected NetworkWatcher networkWatcher;
    /**
     * Written only by setMenuVisibility; ContactListFragment reads it to decide whether error
     * toasts are shown.
     */
    protected boolean visible = false;

    @Override
    public void onResume() {
        super.onResume();

        Context context = getContext();
        // Without a context no ConnectivityManager can be obtained, so no watcher is attached on
        // this resume.
        if (context == null)
            return;

        // The null check keeps a second observer from being registered if onResume runs again
        // without an onPause in between.
        if (networkWatcher == null) {
            Timber.i("Attaching network watcher");

            try {
                ConnectivityManager connectivityManager = NetworkUtils.getConnectivityManager(context);
                networkWatcher = new NetworkWatcher(connectivityManager);
                networkWatcher.observe(
                        getViewLifecycleOwner(), networkState -> {
                            if (networkState) {
                                ConnectivityActionListenerFragment.this.onConnectionRestored();
                            } else {
                                ConnectivityActionListenerFragment.this.onConnectionLostWithCheck();
                            }
                        }
                );
            } catch (Exception e) {
                Timber.e(e, "Error observing network changes");
                // Resetting the field lets the next onResume try to attach again instead of
                // treating a half-built watcher as attached.
                networkWatcher = null;
            }
        }
    }

    abstract void onConnectionLost();

    abstract void onConnectionRestored();

    @Override
    public void onPause() {
        super.onPause();

        if (networkWatcher != null) {
            Timber.i("Removing network watcher");
            // Observers are removed for the same view lifecycle owner used in onResume, and the
            // field is cleared so the next resume builds a fresh watcher.
            networkWatcher.removeObservers(getViewLifecycleOwner());
            networkWatcher = null;
        }
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        this.visible = visible;
    }

    /**
     * Lost-connection callbacks can arrive after the fragment has left its activity; an
     * IllegalStateException thrown by the subclass hook is logged here rather than propagated.
     */
    private void onConnectionLostWithCheck() {
        try {
            onConnectionLost();
        } catch (IllegalStateException e) {
            Timber.e(e, "Activity not attached");
        }
    }

    protected void setSubtitle(String subtitle) {
        FragmentActivity activity = getActivity();

        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setSubtitle(subtitle);
            }
        }
    }
}
