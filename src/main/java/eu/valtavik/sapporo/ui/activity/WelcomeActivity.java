/*
 * Builds and runs a sequence of onboarding screens that ask for the permissions and system
 * exemptions the app still lacks. The static intent method prepares the launch Intent
 * asynchronously. onCreate reads that Intent's extras, asks each build method for a screen, and
 * hands the ordered list to the base activity; a build method returns null when its screen isn't
 * needed. Each screen carries an action that opens a permission prompt or a settings page. The
 * results come back through onRequestPermissionsResult and onActivityResult, which can rewrite a
 * screen, chain further settings pages, drop the exact-alarm screen, or end the sequence in lite
 * mode through endAction.
 */
package eu.valtavik.sapporo.ui.activity;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.IntentCompat;

import eu.valtavik.sapporo.Poller;
import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.app.SecappApplication;
import eu.valtavik.sapporo.databinding.ActivityWelcomeBinding;
import eu.valtavik.sapporo.interfaces.TypedCallback;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.utils.NotificationUtils;
import eu.valtavik.sapporo.misc.utils.PermissionUtils;
import eu.valtavik.sapporo.misc.utils.permissions.CapturePermissionUtils;
import eu.valtavik.sapporo.ui.fragment.FirstLaunchFragment;

import io.reactivex.rxjava3.functions.Action;

import timber.log.Timber;

public class WelcomeActivity extends LaunchScreenActivity {

    /**
     * Extra keys written by intent() and read back in onCreate; both sides must use the same
     * constants.
     */
    private static final String EXTRA_LITE = "extra_lite";
    private static final String EXTRA_MANUAL = "manual";
    private static final String EXTRA_FIRST_LAUNCH = "extra_first_launch";
    private static final String EXTRA_NEEDS_APP_HIBERNATION = "extra_needs_app_hibernation";

    /**
     * Request codes tell the two result callbacks which prompt a result belongs to, so each value
     * must stay distinct from the others.
     */
    public static final int BATTERY_REQUEST_CODE = 103;
    public static final int DND_REQUEST_CODE = 102;
    public static final int LOCATION_REQUEST_CODE = 101;
    public static final int BACKGROUND_LOCATION_REQUEST_CODE = 104;
    public static final int FULLSCREEN_INTENT_REQUEST_CODE = 107;
    public static final int APP_HIBERNATION_REQUEST_CODE = 105;
    public static final int MICROPHONE_REQUEST_CODE = 112;
    public static final int CAMERA_REQUEST_CODE = 113;
    public static final int NOTIFICATIONS_REQUEST_CODE = 106;
    /**
     * Three codes for the chained manufacturer settings screens; onActivityResult uses them to
     * decide which screen in the chain to open next.
     */
    public static final int HUAWEI_REQUEST_CODE_BootStartActivity = 108;
    public static final int HUAWEI_REQUEST_CODE_StartupNormalAppListActivity = 109;
    public static final int HUAWEI_REQUEST_CODE_ProtectActivity = 110;

    public static final int SLEEP_STANDBY_REQUEST_CODE = 111;

    /**
     * Kept in a field rather than a local because onRequestPermissionsResult rewrites this screen
     * after a foreground location grant.
     */
    private FirstLaunchFragment locationFrag = null;
    // Set on Huawei phones
    private boolean huaweiMode = false;
    /**
     * In lite mode the welcome and final screens are left out, and a result arriving on the last
     * page runs endAction directly.
     */
    private boolean liteMode = false;
    /**
     * Together with firstLaunch, decides in onCreate whether a short sequence is shown or the
     * activity closes.
     */
    private boolean manual = false;
    private boolean firstLaunch = false;
    /**
     * -1 means the exact-alarm screen is not in the list; otherwise it holds that screen's
     * position, so onActivityResult can remove it.
     */
    private int exactAlarmsFragIndex = -1;

    /**
     * Explicit component intents for manufacturer settings screens; they are only started after
     * isIntentLaunchable confirms they resolve to an exported activity.
     */
    private final Intent huaweiIntentBootStartActivity = new Intent().setComponent(
            new ComponentName(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.bootstart.BootStartActivity"));
    private final Intent huaweiIntentStartupNormalAppListActivity = new Intent().setComponent(
            new ComponentName(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
    private final Intent huaweiIntentProtectActivity = new Intent().setComponent(
            new ComponentName(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity"));

    /**
     * Shared by shouldShowSleepStandbyOptimizationFragment, which checks that it resolves, and by
     * the sleep-standby screen's action, which launches it.
     */
    private final Intent batterySettingsIntent = new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);

    /**
     * The Intent is delivered through the callback rather than returned, because the hibernation
     * extra is only known once the asynchronous check answers.
     */
    public static void intent(final Context context, final boolean lite, final boolean manual,
                              final @NonNull TypedCallback<Intent> callback) {
        final Intent intent = new Intent(context, WelcomeActivity.class);
        intent.putExtra(EXTRA_LITE, lite);
        intent.putExtra(EXTRA_MANUAL, manual);
        // A recorded first-launch version of 0 is treated as this being the first run.
        final boolean firstLaunch = PreferencesHelper.firstLaunchVersionRan(context) == 0;
        intent.putExtra(EXTRA_FIRST_LAUNCH, firstLaunch);

        // callback.call runs only inside this lookup, so the caller receives the Intent once, with
        // all four extras set.
        PermissionUtils.needsBypassUnusedAppException(context, needsAppHibernationBypass -> {
            intent.putExtra(EXTRA_NEEDS_APP_HIBERNATION, needsAppHibernationBypass);
            callback.call(intent);
        });

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        final String appName = SecappApplication.appName();

        // Case-insensitive manufacturer match; huaweiMode only gates buildHuaweiFragment.
        if ("huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
            huaweiMode = true;
        }


        // Read the launch options
        boolean needsHibernationBypass = false;
        // Without these extras every option stays false, which gives a full, non-lite, non-manual,
        // update-style sequence.
        if (getIntent() != null) {
            liteMode = getIntent().getBooleanExtra(EXTRA_LITE, false);
            manual = getIntent().getBooleanExtra(EXTRA_MANUAL, false);
            firstLaunch = getIntent().getBooleanExtra(EXTRA_FIRST_LAUNCH, false);
            needsHibernationBypass = getIntent().getBooleanExtra(EXTRA_NEEDS_APP_HIBERNATION, false);
        }

        // All screens are built before any is added, and the order of the adds below fixes the
        // page order. Each builder returns null when its permission is already held or its screen
        // doesn't apply.
        final FirstLaunchFragment notificationsFragment = buildNotificationFragment();
        final FirstLaunchFragment dndFragment = buildDndBypassFragment();
        final FirstLaunchFragment fullscreenNotificationFragment = buildFullscreenNotificationFragment();
        final FirstLaunchFragment exemptFrag = buildBatteryExemptFragment();
        final FirstLaunchFragment overlayPermissionFrag = buildDrawOverOtherAppsFragment();
        final FirstLaunchFragment microphoneFrag = buildMicrophoneFragment();
        final FirstLaunchFragment cameraFrag = buildCameraFragment();
        final FirstLaunchFragment huaweiFrag = buildHuaweiFragment();
        final FirstLaunchFragment sleepStandbyOptFrag = buildSleepStandbyOptimizationFragment();
        final FirstLaunchFragment hibernationFrag = buildHibernationFragment(needsHibernationBypass);
        locationFrag = buildLocationFragment();
        final FirstLaunchFragment exactAlarmsFrag = buildExactAlarmFragment();

        // The closing screen ends the whole sequence through endAction.
        final FirstLaunchFragment fin = FirstLaunchFragment.newInstance(
                getString(R.string.title_ready),
                getString(R.string.ready_description, appName));
        fin.setFunction(endAction);

        // A first launch gets the full introduction; otherwise the screen explains that new
        // permissions are needed after an update.
        final String welcomeDescription = this.firstLaunch
                ? getString(R.string.permissions_description, appName, appName)
                : getString(R.string.permissions_description_update);
        final String welcomeTitle = this.firstLaunch
                ? getString(R.string.welcome_to_secapp, appName)
                : getString(R.string.welcome);
        final FirstLaunchFragment welcomeFJSS = FirstLaunchFragment.newInstance(welcomeTitle, welcomeDescription);

        // Assemble the screens for the sequence
        if (!liteMode) {
            fragmentList.add(welcomeFJSS);
        }
        if (notificationsFragment != null) {
            fragmentList.add(notificationsFragment);
        }
        if (dndFragment != null) {
            fragmentList.add(dndFragment);
        }
        if (fullscreenNotificationFragment != null) {
            fragmentList.add(fullscreenNotificationFragment);
        }
        if (exemptFrag != null) {
            fragmentList.add(exemptFrag);
        }
        if (overlayPermissionFrag != null) {
            fragmentList.add(overlayPermissionFrag);
        }
        if (microphoneFrag != null) {
            fragmentList.add(microphoneFrag);
        }

        if (cameraFrag != null) {
            fragmentList.add(cameraFrag);
        }

        if (huaweiFrag != null) {
            fragmentList.add(huaweiFrag);
        }

        if (sleepStandbyOptFrag != null) {
            fragmentList.add(sleepStandbyOptFrag);
        }

        if (hibernationFrag != null) {
            fragmentList.add(hibernationFrag);
        }

        if (locationFrag != null) {
            fragmentList.add(locationFrag);
        }
        if (exactAlarmsFrag != null) {
            // The size is read before the add, so it equals the position this screen will occupy.
            // For example, welcome plus two permission screens gives index 3.
            exactAlarmsFragIndex = fragmentList.size();
            fragmentList.add(exactAlarmsFrag);
        }

        if (!liteMode) {
            // A size of 1 here means no permission screen was added, so the welcome screen gets
            // the no-permissions text and ends the sequence itself instead of being followed by
            // the final screen.
            if (fragmentList.size() == 1) {
                // Only the welcome screen: it ends the sequence itself
                welcomeFJSS.setDescription(getString(R.string.welcome_screen_no_permissions_required));
                welcomeFJSS.setFunction(endAction);
            } else {
                fragmentList.add(fin);
            }
        }

        // Nothing worth showing: close
        if (fragmentList.isEmpty() || (firstLaunch || !manual) && !liteMode && fragmentList.size() <= 2) {
            finish();
        }

        // Set the fragments to be inflated
        setFragments(fragmentList);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // From SDK 30 background location must be asked for separately, after the foreground
        // grant. So a granted location result turns the same screen into a background-location
        // request and skips the base-class handling for this result.
        if (android.os.Build.VERSION.SDK_INT >= 30 && requestCode == LOCATION_REQUEST_CODE
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locationFrag.updateContent(
                    getString(R.string.background_location_title),
                    getString(R.string.background_location_rationale, SecappApplication.appName()),
                    R.drawable.ic_location_plus);
            locationFrag.setFunction(() -> requestPermissions(
                    new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                    WelcomeActivity.BACKGROUND_LOCATION_REQUEST_CODE));
            return;
        }

        // A denied notification permission sends the user to this app's notification settings,
        // where it can still be switched on.
        if (requestCode == NOTIFICATIONS_REQUEST_CODE && grantResults.length > 0
                && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            // Open app notifications settings
            startActivity(new Intent()
                    .setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
            return;
        }

        // run() on an RxJava Action may throw a checked Throwable, so it is caught here and logged
        // instead of propagating out of the callback.
        if (liteMode && isLastPage()) {
            try {
                endAction.run();
            } catch (Throwable throwable) {
                // Don't crash
                Timber.e(throwable);
            }
            return;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Walk through the Huawei settings screens one after another
        if (requestCode == HUAWEI_REQUEST_CODE_BootStartActivity
                && isIntentLaunchable(huaweiIntentStartupNormalAppListActivity)) {
            Timber.i("Launching huaweiIntent_StartupNormalAppListActivity from onActivityResult");
            startActivityForResult(huaweiIntentStartupNormalAppListActivity, HUAWEI_REQUEST_CODE_StartupNormalAppListActivity);
            return;
        }

        // Continues the chain of settings screens. A result from the first screen opens the
        // app-list screen when it can be launched, and otherwise opens the protect screen. A
        // result from the app-list screen then opens the protect screen. A result from the protect
        // screen falls through to the code below.
        if ((requestCode == HUAWEI_REQUEST_CODE_BootStartActivity || requestCode == HUAWEI_REQUEST_CODE_StartupNormalAppListActivity)
        && isIntentLaunchable(huaweiIntentProtectActivity)) {
            Timber.i("Launching huaweiIntent_ProtectActivity from onActivityResult");
            startActivityForResult(huaweiIntentProtectActivity, HUAWEI_REQUEST_CODE_ProtectActivity);
            return;
        }

        // Returning from the battery settings can leave exact-alarm permission granted, in which
        // case the exact-alarm screen is no longer needed.
        if (requestCode == BATTERY_REQUEST_CODE) {
            if (PermissionUtils.hasExactAlarmPermissions(this)) {
                if (exactAlarmsFragIndex > -1) {
                    // Removing the screen from the list and notifying the adapter at the same
                    // index keeps the pager in step with the list.
                    fragmentList.remove(exactAlarmsFragIndex);

                    if (mViewPager.getAdapter() != null) {
                        mViewPager.getAdapter().notifyItemRemoved(exactAlarmsFragIndex);
                    }

                    // Resetting the index stops a later battery result from removing a second
                    // screen at the stale position.
                    exactAlarmsFragIndex = -1;
                }
                NotificationUtils.dismissNotification(this, 13L);
            }
        }

        // Lite mode has no final screen, so any result arriving on the last page finishes the
        // sequence here.
        if (liteMode && isLastPage()) {
            try {
                endAction.run();
            } catch (Throwable throwable) {
                // Don't crash
                Timber.e(throwable);
            }
            return;
        }


        // Results not consumed above, including the end of the settings chain and the hibernation,
        // DND, full-screen and sleep-standby results, go to the base activity.
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * MATCH_DEFAULT_ONLY resolves the Intent as startActivity would. Requiring exported rejects
     * another app's activity that this app could not start.
     */
    private boolean isIntentLaunchable(final Intent intent) {
        final ActivityInfo info = intent.resolveActivityInfo(getPackageManager(), PackageManager.MATCH_DEFAULT_ONLY);
        return (null != info && info.exported);
    }

    /**
     * The result comes back to onActivityResult under APP_HIBERNATION_REQUEST_CODE, which has no
     * branch of its own there and reaches the base handling.
     */
    private void promptHibernationBypass() {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT < 30 && Poller.checkPlayServices(getApplicationContext())) {
            // On SDK 29 and below, with Google Play Services installed, open the "Verify Apps" panel
            intent.setClassName("com.google.android.gms", "com.google.android.gms.security.settings.VerifyAppsSettingsActivity");
        } else {
            // From SDK 30, or when checkPlayServices reports false, the library-built Intent for
            // the app's unused-app restriction settings is used instead.
            intent = IntentCompat.createManageUnusedAppRestrictionsIntent(this, this.getPackageName());
        }

        startActivityForResult(intent, APP_HIBERNATION_REQUEST_CODE);
    }

    @Nullable
    private FirstLaunchFragment buildNotificationFragment() {
        // Skipped when PermissionUtils reports that no notification permission needs to be asked
        // for.
        if (!PermissionUtils.needsNotificationsPermission(this)) {
            return null;
        }

        final FirstLaunchFragment firstLaunchFragment = FirstLaunchFragment.newInstance(
                getString(R.string.notifications_title),
                getString(R.string.notifications_description),
                R.drawable.ic_notifications);
        firstLaunchFragment.setFunction(() -> {
            // POST_NOTIFICATIONS is a runtime permission only from SDK 33, so below that the
            // action does nothing.
            if (android.os.Build.VERSION.SDK_INT >= 33) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATIONS_REQUEST_CODE);
            }
        });

        return firstLaunchFragment;
    }

    @Nullable
    private FirstLaunchFragment buildDndBypassFragment() {
        final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        boolean needsAccessPolicy = PermissionUtils.isAbleToModifyDnd(this);
        // Skipped when the service is missing, when policy access is already granted, or when
        // isAbleToModifyDnd returns false.
        if (nm == null || nm.isNotificationPolicyAccessGranted() || !needsAccessPolicy) {
            return null;
        }
        final FirstLaunchFragment firstLaunchFragment = FirstLaunchFragment.newInstance(
                getString(R.string.dnd_bypass_title),
                getString(R.string.dnd_bypass_description,
                        SecappApplication.appName(),
                        SecappApplication.appName()),
                R.drawable.ic_dnd);
        firstLaunchFragment.setFunction(() -> PermissionUtils.requestDoNotDisturbAccess(this, DND_REQUEST_CODE));
        return firstLaunchFragment;
    }

    @Nullable
    private FirstLaunchFragment buildFullscreenNotificationFragment() {
        // Full-screen intent permission became user-controlled in SDK 34, so older devices never
        // get this screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return null;
        }

        if (PermissionUtils.hasFullScreenIntentPermission(this)) {
            // already has fullscreen permission, don't prompt them
            Timber.i("The application already has fullscreen intent permission.");
            return null;
        }

        final Intent fullScreenPermissionIntent = PermissionUtils.requestFullScreenPermissionIntent(this);
        // Whether the dedicated settings page exists is decided once here. It picks both the body
        // text and the action's target, which falls back to the general settings.
        final boolean canGrantIntent = fullScreenPermissionIntent.resolveActivity(getPackageManager()) != null;

        final String appName = SecappApplication.appName();
        final String whatDoesApp = getString(R.string.fullscreen_notification_body, appName);
        final String bodyTextFragment = canGrantIntent
                ? getString(R.string.fullscreen_notification_body_can_grant)
                : getString(R.string.fullscreen_notification_body_cant_grant);

        final String bodyText = whatDoesApp + "\n" + bodyTextFragment;

        final FirstLaunchFragment firstLaunchFragment = FirstLaunchFragment.newInstance(
                getString(R.string.fullscreen_notification_title),
                bodyText,
                R.drawable.ic_notifications);
        firstLaunchFragment.setFunction(() -> {
            if (canGrantIntent) {
                startActivityForResult(fullScreenPermissionIntent, FULLSCREEN_INTENT_REQUEST_CODE);
            } else {
                startActivityForResult(new Intent(Settings.ACTION_SETTINGS), FULLSCREEN_INTENT_REQUEST_CODE);
            }
        });
        return firstLaunchFragment;
    }

    @Nullable
    private FirstLaunchFragment buildBatteryExemptFragment() {
        // Already exempt from battery optimisation: no screen.
        if (PermissionUtils.isIgnoringBatteryOptions(this)) {
            return null;
        }

        final String desc = getString(R.string.power_save_description);

        final FirstLaunchFragment firstLaunchFragment = FirstLaunchFragment.newInstance(
                getString(R.string.power_save_title), desc,
                R.drawable.ic_battery_full);
        // The result returns under BATTERY_REQUEST_CODE, where onActivityResult rechecks
        // exact-alarm permission.
        firstLaunchFragment.setFunction(() -> PermissionUtils.requestBatteryPermissions(this, BATTERY_REQUEST_CODE));
        return firstLaunchFragment;
    }

    @Nullable
    private FirstLaunchFragment buildDrawOverOtherAppsFragment() {
        // The false argument is passed as-is to defaultPermissionUtils.
        final PermissionUtils permissionUtils = PermissionUtils.defaultPermissionUtils(this, false);
        if (!permissionUtils.needsCanDrawOverOtherAppsPermission()) {
            return null;
        }

        final FirstLaunchFragment firstLaunchFragment = FirstLaunchFragment.newInstance(
                getString(R.string.draw_over_other_apps_title),
                getString(R.string.draw_over_other_apps_description),
                R.drawable.ic_overlay_permission);

        // registerForActivityResult must be called before the activity reaches STARTED. It is safe
        // here because the builders run from onCreate.
        ActivityResultLauncher<Intent> activitySettingsLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> { /* don't care with the result */ }
        );

        // The package URI opens the overlay setting for this app rather than the full app list.
        firstLaunchFragment.setFunction(() -> activitySettingsLauncher.launch(new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()))));
        return firstLaunchFragment;
    }

    @Nullable
    private FirstLaunchFragment buildMicrophoneFragment() {
        // Skipped when CapturePermissionUtils reports that the microphone permission is not
        // needed.
        final CapturePermissionUtils capturePermissionUtils = CapturePermissionUtils.defaultPermissionUtils(this);
        if (!capturePermissionUtils.needsMicrophonePermission()) {
            return null;
        }

        final FirstLaunchFragment firstLaunchFragment = FirstLaunchFragment.newInstance(
                getString(R.string.microphone_title),
                getString(R.string.microphone_description),
                R.drawable.ic_mic_24dp);
        // The result arrives in onRequestPermissionsResult, matches none of its special cases, and
        // goes to the base handling unless lite mode is on its last page.
        firstLaunchFragment.setFunction(() -> ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        MICROPHONE_REQUEST_CODE));
        return firstLaunchFragment;
    }

    @Nullable
    private FirstLaunchFragment buildCameraFragment() {
        // Same pattern as the microphone screen, for the camera permission.
        final CapturePermissionUtils capturePermissionUtils = CapturePermissionUtils.defaultPermissionUtils(this);
        if (!capturePermissionUtils.needsCameraPermission()) {
            return null;
        }

        final FirstLaunchFragment firstLaunchFragment = FirstLaunchFragment.newInstance(
                getString(R.string.camera_title),
                getString(R.string.camera_description),
                R.drawable.ic_action_camera);
        firstLaunchFragment.setFunction(() -> ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA},
                CAMERA_REQUEST_CODE));
        return firstLaunchFragment;
    }

    @Nullable
    private FirstLaunchFragment buildHuaweiFragment() {
        // Only for the manufacturer matched in onCreate, and only from SDK P.
        if (!huaweiMode || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return null;
        }

        Intent huaweiIntent = null;
        int HUAWEI_REQUEST_CODE = 0;
        // Tries the three screens in chain order and keeps the first launchable one with its
        // request code. The starting screen decides where the onActivityResult chain begins.
        if (isIntentLaunchable(huaweiIntentBootStartActivity)) {
            huaweiIntent = huaweiIntentBootStartActivity;
            Timber.i("huaweiIntent_BootStartActivity set on fragment");
            HUAWEI_REQUEST_CODE = WelcomeActivity.HUAWEI_REQUEST_CODE_BootStartActivity;
        } else if (isIntentLaunchable(huaweiIntentStartupNormalAppListActivity)) {
            huaweiIntent = huaweiIntentStartupNormalAppListActivity;
            Timber.i("huaweiIntent_StartupNormalAppListActivity set on fragment");
            HUAWEI_REQUEST_CODE = WelcomeActivity.HUAWEI_REQUEST_CODE_StartupNormalAppListActivity;
        } else if (isIntentLaunchable(huaweiIntentProtectActivity)) {
            huaweiIntent = huaweiIntentProtectActivity;
            Timber.i("huaweiIntent_ProtectActivity set on fragment");
            HUAWEI_REQUEST_CODE = WelcomeActivity.HUAWEI_REQUEST_CODE_ProtectActivity;
        }

        final String appName = SecappApplication.appName();
        final Integer emuiVersion = PermissionUtils.checkEmuiVersion();
        Timber.i("Emui version %d", emuiVersion);
        // When checkEmuiVersion returns 12 or more, this screen is used whether or not any
        // component intent resolved.
        if (emuiVersion != null && emuiVersion >= 12) {
            // On EMUI 12 and above, send the user to the general settings instead
            final FirstLaunchFragment firstLaunchFragment = FirstLaunchFragment.newInstance(
                    getString(R.string.huawei_power_save_title),
                    getString(R.string.huawei_power_save_description_secondary, appName),
                    R.drawable.ic_battery_full);
            firstLaunchFragment.setFunction(null);
            // Next stays disabled until the extra button has opened the settings, so the user
            // can't skip this step.
            firstLaunchFragment.setNextEnabled(false);

            firstLaunchFragment.setExtraButtonString(getString(R.string.open_settings));
            firstLaunchFragment.setExtraButtonOnClick(view1 -> {
                ((ActivityWelcomeBinding) viewBinding).nextButton.setEnabled(true);
                // Request code 0 has no branch in onActivityResult and reaches the base handling.
                startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
            });
            return firstLaunchFragment;
        }

        // Below version 12 (or when the version is unknown), with no launchable screen, there is
        // nothing to open and no screen is shown.
        if (huaweiIntent == null) {
            return null;
        }

        final FirstLaunchFragment finalFrag = FirstLaunchFragment.newInstance(
                getString(R.string.huawei_power_save_title),
                getString(R.string.huawei_power_save_description, appName),
                R.drawable.ic_battery_full);

        // Effectively final copies so the lambda below can capture them.
        final Intent realHuaweiIntent = huaweiIntent;
        final int realHuaweiRequestCode = HUAWEI_REQUEST_CODE;
        finalFrag.setFunction(() -> {
            try {
                startActivityForResult(realHuaweiIntent, realHuaweiRequestCode);
            } catch (Exception e) {
                // A SecurityException swaps the screen to written instructions and removes its
                // action. Other exceptions are swallowed and leave the screen unchanged.
                if (e instanceof SecurityException) {
                    // Not allowed to open the screen: show instructions instead
                    finalFrag.updateContent(getString(R.string.huawei_power_save_title),
                            getString(R.string.huawei_power_save_description_secondary, appName),
                            R.drawable.ic_battery_full);
                    finalFrag.setFunction(null);
                }
            }
        });
        return finalFrag;
    }

    /**
     * Not annotated, but it can return null like the other builders.
     */
    private FirstLaunchFragment buildSleepStandbyOptimizationFragment() {
        if (!shouldShowSleepStandbyOptimizationFragment()) {
            return null;
        }
        final String appName = SecappApplication.appName();
        final FirstLaunchFragment finalFrag = FirstLaunchFragment.newInstance(
                getString(R.string.sleep_standby_optimization),
                getString(R.string.sleep_standby_optimization_instructions, appName, appName),
                R.drawable.ic_bedtime
        );

        // The SLEEP_STANDBY_REQUEST_CODE result has no branch of its own in onActivityResult.
        finalFrag.setFunction(() -> startActivityForResult(batterySettingsIntent, SLEEP_STANDBY_REQUEST_CODE));
        return finalFrag;
    }

    /**
     * needsHibernationBypass comes from the launch extra, which intent() computed before the
     * activity started.
     */
    private FirstLaunchFragment buildHibernationFragment(final boolean needsHibernationBypass) {
        if (!needsHibernationBypass) {
            return null;
        }

        final String hibernationSettingName;
        // Picks the setting name matching the SDK level, checked from newest down. For example,
        // SDK 34 fails the 35 test and gets the SDK 33 name.
        if (Build.VERSION.SDK_INT >= 35) {
            hibernationSettingName = getString(R.string.app_hibernation_setting_name_35);
        } else if (Build.VERSION.SDK_INT >= 33) {
            hibernationSettingName = getString(R.string.app_hibernation_setting_name_33);
        } else if (Build.VERSION.SDK_INT >= 31) {
            hibernationSettingName = getString(R.string.app_hibernation_setting_name_31);
        } else if (Build.VERSION.SDK_INT == 30) {
            hibernationSettingName = getString(R.string.app_hibernation_setting_name_30);
        } else {
            hibernationSettingName = getString(R.string.app_hibernation_setting_name_29_below);
        }
        // The setting name is wrapped in bold tags and placed above the general description.
        final String tokenizedDescription = "<b>"+ hibernationSettingName + "</b>\n\n\n"
                + getString(R.string.app_hibernation_description);

        final FirstLaunchFragment firstLaunchFragment = FirstLaunchFragment.newInstance(
                getString(R.string.app_hibernation_title),
                tokenizedDescription,
                R.drawable.moon);
        // Checks again at tap time: if the bypass is no longer needed, forceNext moves past the
        // screen instead of opening settings.
        firstLaunchFragment.setFunction(() -> PermissionUtils.needsBypassUnusedAppException(this, needsBypass -> {
            if (needsBypass) {
                promptHibernationBypass();
            } else {
                forceNext();
            }
        }));
        return firstLaunchFragment;
    }

    @Nullable
    private FirstLaunchFragment buildLocationFragment() {
        // Only fine location is checked; if it is granted, no location screen is shown, even
        // without background location.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        final FirstLaunchFragment firstLaunchFragment = FirstLaunchFragment.newInstance(
                getString(R.string.location_updates_title),
                getString(R.string.location_permission_desc),
                R.drawable.ic_location);
        firstLaunchFragment.setFunction(() -> {
            // On SDK 29 (Q), background location can be requested together with foreground. From
            // SDK 30 it is requested later from onRequestPermissionsResult, and SDK 28 and below
            // have no separate background permission.
            if (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                requestPermissions(new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION
                        },
                        LOCATION_REQUEST_CODE);
            } else {
                requestPermissions(new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                        },
                        LOCATION_REQUEST_CODE);
            }
        });
        return firstLaunchFragment;
    }

    @Nullable
    private FirstLaunchFragment buildExactAlarmFragment() {
        // When needsExactAlarmPermissions is false, no screen is built and exactAlarmsFragIndex
        // stays -1.
        if (!PermissionUtils.needsExactAlarmPermissions(this)) {
            // already has permission, don't prompt them
            return null;
        }

        // Registered during onCreate for the same lifecycle reason as the overlay launcher.
        ActivityResultLauncher<Intent> snoozeAlarmLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // don't care with the result
                }
        );
        final FirstLaunchFragment firstLaunchFragment = FirstLaunchFragment.newInstance(
                getString(R.string.exact_alarms_title),
                getString(R.string.exact_alarms_description),
                R.drawable.ic_alarm
        );
        firstLaunchFragment.setFunction(() -> {
            // The exact-alarm settings action exists only from SDK 31 (S), so below that tapping
            // does nothing.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                return;
            }
            final Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
            intent.setData(Uri.parse("package:" + getPackageName()));
            snoozeAlarmLauncher.launch(intent);
        });
        return firstLaunchFragment;
    }

    private boolean shouldShowSleepStandbyOptimizationFragment() {
        // Without a battery saver settings screen to open, there is no point showing the
        // instructions.
        if (batterySettingsIntent.resolveActivity(getPackageManager()) == null) {
            return false;
        }

        // Shown only for the two manufacturers named here, each from its own minimum SDK level;
        // every other device gets false.
        if ("oneplus".equalsIgnoreCase(Build.MANUFACTURER)) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
        }
        else if ("oppo".equalsIgnoreCase(Build.MANUFACTURER)) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        }

        return false;
    }

    /**
     * Shared by the final screen, the welcome-only screen and the lite-mode result paths. It
     * reports RESULT_OK to the caller before finishing.
     */
    private final Action endAction = () -> {
        setResult(RESULT_OK);
        finish();
    };

    public static int getWelcomeScreenVersion() {
        return 6;
    }

}
