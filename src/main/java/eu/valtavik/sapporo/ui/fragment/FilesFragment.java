/*
 * Hosts the files list as the only pane of an MdoRootFragment and connects it to sync broadcasts.
 * While resumed, it listens through LocalBroadcastManager. A sync failure shows a toast and hides
 * the progress bar, and a change notice makes the list update its files. syncData also delegates
 * to the list. The sync menu icon shows whether the current category's root job needs an update.
 */
package eu.valtavik.sapporo.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.model.mdo.MdoItem;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;

public class FilesFragment extends MdoRootFragment {
    FilesListFragment filesListFragment;
    /**
     * Guards registration so onResume and onPause never register the receiver twice or unregister
     * it when it was never registered.
     */
    private boolean broadcastReceiverRegistered = false;

    public FilesFragment() {
        super();
    }

    /**
     * Keeps the company ID in the arguments under "company_id", so it survives when the system
     * recreates the fragment through the no-argument constructor.
     */
    public FilesFragment(long companyId) {
        super();

        Bundle bundle = new Bundle();
        bundle.putLong("company_id", companyId);
        setArguments(bundle);
    }

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("mdo_files_sync_failed".equals(action)) {
                Toast.makeText(context, context.getString(R.string.notification_sync_failed), Toast.LENGTH_SHORT).show();
                hideLoading();
            } else if ("mdo_files_changed".equals(action)) {
                // Update task list
                filesListFragment.updateFiles();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per onCreate; getFirstFragment, syncData and the receiver all use this
        // instance, so they rely on onCreate having run.
        filesListFragment = FilesListFragment.newInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = getContext();
        // Registers only while attached and not yet registered; the flag is set first and cleared
        // again in onPause.
        if (context != null && !broadcastReceiverRegistered) {
            broadcastReceiverRegistered = true;
            IntentFilter intentFilter = new IntentFilter("mdo_files_sync_failed");
            intentFilter.addAction("mdo_files_changed");
            LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Context context = getContext();
        if (broadcastReceiverRegistered && context != null) {
            broadcastReceiverRegistered = false;
            LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        setUpSyncButton(menu);
    }

    @Override
    Fragment getFirstFragment() {
        return filesListFragment;
    }

    @Override
    Fragment getSecondFragment() {
        // Returns null: this screen supplies only the first fragment.
        return null;
    }

    @Override
    void syncData() {
        filesListFragment.updateFiles();
    }

    @Override
    public void hideLoading() {
        // Returns early once the view binding is gone, e.g. after the view is destroyed.
        if (binding == null) {
            return;
        }
        binding.bigProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Sets up the "sync" action button
     */
    private void setUpSyncButton(final Menu menu) {
        // syncButton and currentCategory are inherited. Without a current category the item is
        // just made visible with its existing icon.
        syncButton = menu.findItem(R.id.action_sync);
        if (syncButton == null) {
            return;
        }

        if (currentCategory != null) {
            MdoItem mainCategory = currentCategory.getRootJob();
            // Shows the problem icon when the root job reports something needing an update, then
            // tints the icon with the theme foreground color.
            syncButton.setIcon(mainCategory.somethingNeedsUpdate() ? R.drawable.ic_sync_problem_24dp : R.drawable.ic_sync_24dp);
            ThemeUtils.setThemeColorToDrawable(syncButton.getIcon(), ThemeUtils.getThemeForegroundColor(getContext()));
        }

        syncButton.setVisible(true);
    }
}
