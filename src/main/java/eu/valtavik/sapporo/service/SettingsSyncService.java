/*
 * Runs user-settings work queued through JobIntentService: startSync pushes a status string to the
 * server, and updateUser reloads and saves the user record. Both share one job id, so onHandleWork
 * handles their intents one after another on a background thread. onCreate builds the StatusClient
 * only for an authenticated client with an API; otherwise the field stays null and status syncs
 * are skipped.
 */
package eu.valtavik.sapporo.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.rest.RetrofitClient;
import eu.valtavik.sapporo.rest.SecappAPI;
import eu.valtavik.sapporo.userstatus.StatusClient;
import eu.valtavik.sapporo.userstatus.UserStatus;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import timber.log.Timber;

/**
 * An {@link JobIntentService} subclass for handling asynchronous task requests
 * in the background.
 */
public class SettingsSyncService extends JobIntentService {
    /**
     * Both actions are enqueued under this id, so they share one work queue.
     */
    public static final int SYNC_USER_JOB_ID = 2;

    // Actions which this service handles
    private static final String ACTION_SYNC = "eu.valtavik.sapporo.service.action.SYNC";
    private static final String ACTION_UPDATE = "eu.valtavik.sapporo.service.action.UPDATE";

    // Action extras
    private static final String EXTRA_STATUS = "eu.valtavik.sapporo.service.extra.STATUS";

    /**
     * Null when onCreate found no usable API; otherwise built once per service instance from
     * preferences and the REST API.
     */
    private StatusClient statusClient;

    public SettingsSyncService() {
        super();
    }

    /**
     * Starts this service to sync the given user status. If
     * the service is already performing a task this action will be queued.
     *
     */
    public static void startSync(Context context, String status) {
        final Intent intent = new Intent(context, SettingsSyncService.class);
        intent.setAction(ACTION_SYNC);
        intent.putExtra(EXTRA_STATUS, status);

        enqueueWork(context, SettingsSyncService.class, SYNC_USER_JOB_ID, intent);
    }

    /**
     * Starts this service to reload and save the user data. If
     * the service is already performing a task this action will be queued.
     *
     */
    public static void updateUser(Context context) {
        final Intent intent = new Intent(context, SettingsSyncService.class);
        intent.setAction(ACTION_UPDATE);
        enqueueWork(context, SettingsSyncService.class, SYNC_USER_JOB_ID, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        RetrofitClient client = RetrofitClient.getInstance(this);

        // Without authentication or an API there is nothing to call; statusClient stays null,
        // which syncUserStatus checks for.
        if(!client.isAuthenticated() || client.getApi() == null) {
            Timber.w("Not authenticated or client has no viable api, stopping service");
            stopSelf();
            return;
        }

        SharedPreferences sp = new PreferencesHelper().getPreferences(this);
        SecappAPI api = client.getApi();

        statusClient = new StatusClient(sp, api);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        final String action = intent.getAction();
        // Intents with any other action, or none, are ignored.
        if (ACTION_SYNC.equals(action)) {
            final String status = intent.getStringExtra(EXTRA_STATUS);
            syncUserStatus(status);
        } else if (ACTION_UPDATE.equals(action)) {
            updateUserData();
        }
    }

    /**
     * Sync status of this device.
     */
    private void syncUserStatus(String status) {
        if(statusClient == null) {
            Timber.w("Status client is null, cannot sync");
            return;
        }

        UserStatus uStatus = UserStatus.defaultStatus(status);

        try {
            // get() blocks this background thread until the status update finishes, so a failure
            // surfaces here as an exception instead of being lost.
            statusClient.setStatus(uStatus).get();
            Timber.d("Settings sync'd");
        } catch (Exception e) {
            // A toast needs the main looper, so the failure message is posted there instead of
            // being shown from the worker thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(SettingsSyncService.this,
                            getString(R.string.updating_user_info_failed), Toast.LENGTH_SHORT)
                            .show();
                }
            });

            Timber.e("Settings sync failed: %s", e.getMessage());
        }
    }

    private void updateUserData() {
        if(!RetrofitClient.getInstance(this).isAuthenticated()) {
            return;
        }

        // Saving happens in map on the io thread before the switch to the main thread, so only the
        // log line runs on the UI thread; errors are only logged.
        RetrofitClient.getInstance(this).getApi().getUser()
                .subscribeOn(Schedulers.io())
                .map(userResponse -> {
                    userResponse.save(SettingsSyncService.this);
                    return userResponse;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> Timber.i("User loaded!"), Timber::e);
    }
}
