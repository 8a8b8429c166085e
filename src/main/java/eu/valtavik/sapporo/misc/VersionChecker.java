/*
 * Runs in-app updates from the Play store in flexible mode and decides when to offer an available
 * update to the user. The constructor registers an install-state listener. checkVersion then
 * queries update info and either shows a "ready" prompt, clears or starts the first-noticed
 * timestamp kept in default shared preferences, or shows the update banner. The banner appears
 * once a fixed delay has passed since the update was first noticed, or straight away when the
 * installed version is stale enough. Paths that end without starting an update flow unregister the
 * listener; after the banner is shown it stays registered to report download progress.
 */
package eu.valtavik.sapporo.misc;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.app.SecappApplication;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;

import java.util.Date;

import timber.log.Timber;

public class VersionChecker {

    /**
     * Request code passed to startUpdateFlowForResult, so the activity can recognise the result of
     * the update flow.
     */
    public static final int REQUEST_CODE = 2892;

    public static final String updateAvailableKey = "updateAvailable";
    public static final int updateSoftLimit = 5; // days
    /**
     * 1000 * 60 * 60 * 24 * 5 = 432,000,000 ms, which still fits in an int.
     */
    public static final int updateSoftLimitMillis = 1000 * 60 * 60 * 24 * updateSoftLimit;
    public static final int updateHardLimit = 30; // days

    private Activity activity;
    private AppUpdateManager appUpdateManager;

    private boolean didShowStartedMessage;
    private InstallStateUpdatedListener listener;

    private final boolean isReleaseVersion;

    /**
     * True only when the recorded installer package is the Play store's. Any error while reading
     * it, including a missing installer, counts as not a store install.
     */
    public static boolean isStoreVersion(Context context) {
        try {
            String install = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            Timber.i("This package was installed by: %s", install);
            return "com.android.vending".equals(install);
        } catch(Throwable e) {
            Timber.w(e, "Couldn't check installer");
            return false;
        }
    }

    /**
     * Order of checks: version codes at or below 525 never show the banner; staleness of 30 or
     * more days always shows it; otherwise the first call stores the current time and returns
     * false, and later calls return true only after the five-day soft limit has passed.
     */
    public static boolean checkVersionShouldShowDialog(int availableVersionCode, Integer clientVersionStalenessDays, SharedPreferences sharedPreferences) {
        if(availableVersionCode <= 525) {
            Timber.i("Versioncode not over current: %d -- %d", availableVersionCode, 525);
            return false;
        }
        if(clientVersionStalenessDays != null && clientVersionStalenessDays >= updateHardLimit) {
            Timber.i("StalenessDays over hard limit! %d -- %d", clientVersionStalenessDays, updateHardLimit);
            return true;
        }

        long now = new Date().getTime();
        long updateNoticedTime = updateNoticedAt(sharedPreferences);
        if(updateNoticedTime < 0) {
            // Starts the soft-limit clock. It stays set until clearUpdateAvailable removes it when
            // no update is available, so a later update starts a new five-day wait.
            sharedPreferences.edit().putLong(updateAvailableKey, now).apply();
            Timber.i("Set up update noticed for version %d", availableVersionCode);
            return false;
        }

        return now > updateNoticedTime + updateSoftLimitMillis;
    }

    /**
     * -1 means no update has been noticed yet.
     */
    public static long updateNoticedAt(SharedPreferences sharedPreferences) {
        return sharedPreferences.getLong(updateAvailableKey, -1);
    }


    public VersionChecker(Activity activity) {
        isReleaseVersion = true;

        appUpdateManager = AppUpdateManagerFactory.create(SecappApplication.get());
        didShowStartedMessage = false;
        this.activity = activity;
        // Reacts to install states for this instance's activity. The "started downloading" notice
        // is shown at most once per instance, DOWNLOADED offers a restart, and FAILED shows an
        // error. Any other state is only logged.
        listener = state -> {
            Timber.i("New state: %d", state.installStatus());
            View view = activity.findViewById(android.R.id.content);
            // Without a content view no snackbar can be shown.
            if (view == null) {
                // no view to show messages in, but the downloaded update can still be applied
                if(state.installStatus() == InstallStatus.DOWNLOADED) {
                    applyUpdate();
                }
                return;
            }
            if(state.installStatus() == InstallStatus.DOWNLOADING || state.installStatus() == InstallStatus.PENDING) {
                if(!didShowStartedMessage) {
                    didShowStartedMessage = true;
                    Snackbar.make(view, R.string.update_started_downloading, 5000)
                            .setBackgroundTint(ThemeUtils.getThemeBackgroundColor(activity))
                            .show();
                }
            } else if(state.installStatus() == InstallStatus.DOWNLOADED) {
                presentPendingUpdate();
            } else {
                Timber.w("Got install status %d with error code %d", state.installStatus(), state.installErrorCode());
                if(state.installStatus() == InstallStatus.FAILED) {
                    Snackbar.make(view, R.string.update_failed, Snackbar.LENGTH_LONG).show();
                }
            }
        };
        appUpdateManager.registerListener(listener);
    }

    /**
     * Call after construction, because the listener registered there must exist to track the
     * download this may start.
     */
    public void checkVersion() {
        if(!isStoreVersion(activity)) {
            Timber.w("Not a store version, not checking update!");
            unregister();
            return;
        }

        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnFailureListener(e -> {
            Timber.w(e);
            unregister();
        });
        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
            int status = appUpdateInfo.installStatus();
            // An update downloaded in an earlier session is offered for restart before
            // availability or limits are checked.
            if(status == InstallStatus.DOWNLOADED) {
                presentPendingUpdate();
                return;
            }

            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
            if(appUpdateInfo.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE) {
                // Clearing the timestamp here means the soft-limit wait starts again the next time
                // an update appears.
                clearUpdateAvailable(sharedPreferences);
                Timber.i("Update not available");
                unregister();
                return;
            }

            // Only flexible updates are supported; when that type is not allowed, nothing is
            // shown.
            if(!appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                Timber.w("Update can't be done FLEXIBLE: %s", appUpdateInfo.toString());
                unregister();
                return;
            }
            int versionCode = appUpdateInfo.availableVersionCode();

            Integer clientVersionStaleDays = appUpdateInfo.clientVersionStalenessDays();
            if (!checkVersionShouldShowDialog(versionCode, clientVersionStaleDays, sharedPreferences)) {
                Timber.i("Update available, but should not be shown yet. Version: %d, Staleness days: %d, Update noticed at: %d",
                        versionCode,
                        clientVersionStaleDays,
                        updateNoticedAt(sharedPreferences));
                unregister();
                return;
            }
            Timber.i("Update available, showing banner! Version: %d, Staleness days: %d, Update noticed at: %d",
                    versionCode,
                    clientVersionStaleDays,
                    updateNoticedAt(sharedPreferences));
            // The listener is deliberately left registered on this path so that download and
            // install states reach it after the user starts the flow.
            presentUpdateRequired(appUpdateInfo);
        });
    }

    private void clearUpdateAvailable(SharedPreferences sharedPreferences) {
        if(sharedPreferences.contains(updateAvailableKey)) {
            sharedPreferences.edit().remove(updateAvailableKey).apply();
        }
    }

    /**
     * Idempotent: the listener is set to null after unregistering, so repeated calls do nothing.
     */
    private void unregister() {
        if(listener == null) {
            return;
        }
        appUpdateManager.unregisterListener(listener);
        listener = null;
    }

    /**
     * The indefinite banner stays until the user acts, and its action starts the flexible flow for
     * this exact AppUpdateInfo.
     */
    private void presentUpdateRequired(AppUpdateInfo appUpdateInfo) {
        Snackbar.make(getView(), R.string.update_available, Snackbar.LENGTH_INDEFINITE)
                .setActionTextColor(ContextCompat.getColor(activity, R.color.white))
                .setBackgroundTint(ThemeUtils.getThemeBackgroundColor(activity))
                .setAction(R.string.show, view -> {
                    Timber.i("Showing update dialog");
                    try {
                        // A SendIntentException is only logged; the banner is already dismissed
                        // and is not shown again in this call.
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, activity, REQUEST_CODE);
                    } catch (IntentSender.SendIntentException e) {
                        Timber.w(e);
                    }
                })
                .show();
    }

    /**
     * Shown once the update has downloaded; restarting calls completeUpdate, which installs the
     * update and restarts the app.
     */
    private void presentPendingUpdate() {
        Snackbar.make(getView(), R.string.update_is_ready, Snackbar.LENGTH_INDEFINITE)
                .setActionTextColor(ContextCompat.getColor(activity, R.color.white))
                .setBackgroundTint(ThemeUtils.getThemeBackgroundColor(activity))
                .setAction(R.string.restart, view -> {
                    applyUpdate();
                })
                .show();
    }

    private void applyUpdate() {
        appUpdateManager.completeUpdate();
    }

    /**
     * Prefers the listings coordinator so the snackbar is attached there when that layout is
     * present, and falls back to the activity's content view.
     */
    private View getView() {
        View view = activity.findViewById(R.id.listingsCoordinator);
        if(view != null) {
            return view;
        }
        return activity.findViewById(android.R.id.content);
    }


}
