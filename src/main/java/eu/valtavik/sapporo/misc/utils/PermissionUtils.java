/*
 * Works out which runtime permissions and system exemptions the app still lacks, builds the
 * settings intents that ask for them, and checks per-company save and staff rights against the
 * active companies list. Static helpers each query one system service, setting or SDK level.
 * defaultPermissionUtils wraps them as BooleanSupplier fields of an instance, and
 * shouldShowMessageListWarning ORs those fields together. The suppliers run lazily, on every
 * query, so answers follow the current system state rather than the state at construction. The
 * unused-app-restrictions check is asynchronous and answers through a callback, so callers pass
 * its result into defaultPermissionUtils as a fixed boolean.
 */
package eu.valtavik.sapporo.misc.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;
import androidx.core.content.PackageManagerCompat;
import androidx.core.content.UnusedAppRestrictionsConstants;

import com.google.common.util.concurrent.ListenableFuture;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.bluetooth_buttons.BluetoothButtonsService;
import eu.valtavik.sapporo.data.model.ListCompany;
import eu.valtavik.sapporo.data.model.UserResponse;
import eu.valtavik.sapporo.interfaces.TypedCallback;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.utils.permissions.CapturePermissionUtils;
import eu.valtavik.sapporo.ui.views.ThemeColorDialogBuilder;

import java.lang.reflect.Method;
import java.util.List;
import java.util.function.BooleanSupplier;

import timber.log.Timber;

public class PermissionUtils {

    /**
     * Each supplier is called again on every query; no result is cached in the instance.
     */
    private final BooleanSupplier needsBypassUnusedAppExceptionGetter;
    private final BooleanSupplier needsExactAlarmPermissionsGetter;
    private final BooleanSupplier needsIgnoringBatteryOptionsGetter;
    private final BooleanSupplier needsNotificationsPermissionGetter;
    private final BooleanSupplier needsFullscreenIntentPermissionGetter;
    private final BooleanSupplier canDrawOverOtherApps;
    /**
     * These three, together with canDrawOverOtherApps, feed only
     * needsCanDrawOverOtherAppsPermission.
     */
    private final BooleanSupplier areNotificationOneClickButtonsInUse;
    private final BooleanSupplier areBluetoothButtonsInUse;
    private final BooleanSupplier hasOneClicksWithPriorityMeet;
    /**
     * Delegate for the microphone and camera checks used in shouldShowMessageListWarning.
     */
    private final CapturePermissionUtils capturePermissionUtils;

    /**
     * An id of zero or less means no owning company and is allowed. Otherwise the company must be
     * in the active list with both public-storage and local saving enabled. For example, company 7
     * with public save on and local save off gives false, and an id missing from the list also
     * gives false.
     */
    public static boolean isSavingToPublicStorageAllowedForItem(Context context, long attachmentsCompanyId) {
        if (attachmentsCompanyId <= 0) {
            return true;
        }

        ListCompany[] companies = UserResponse.activeCompanies(context);

        for (ListCompany c : companies) {
            if (attachmentsCompanyId == c.getId()) {
                return c.isPublicStorageSaveEnabled() && c.isLocalSaveEnabled();
            }
        }
        return false;
    }

    /**
     * Same lookup as the public-storage check, but only the local-save flag decides.
     */
    public static boolean isLocalSaveAllowedForCompany(Context context, long attachmentsCompanyId) {
        if (attachmentsCompanyId <= 0) {
            return true;
        }

        ListCompany[] companies = UserResponse.activeCompanies(context);

        for (ListCompany c : companies) {
            if (attachmentsCompanyId == c.getId()) {
                return c.isLocalSaveEnabled();
            }
        }
        return false;
    }

    /**
     * The default here is the opposite of the two save checks: an id of zero or less yields false,
     * not true.
     */
    public static boolean hasStaffPermissionsForCompany(Context context, long companyId) {
        if (companyId <= 0) {
            return false;
        }

        ListCompany[] companies = UserResponse.activeCompanies(context);
        for (ListCompany c : companies) {
            if (companyId == c.getId()) {
                return c.isStaff;
            }
        }
        return false;
    }

    public static boolean hasDoNotDisturbAccess(Context context) {
        return hasDoNotDisturbAccess((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * True once the user has granted Do Not Disturb policy access to this app.
     */
    public static boolean hasDoNotDisturbAccess(NotificationManager notificationManager) {
        return notificationManager.isNotificationPolicyAccessGranted();
    }

    public static Intent requestDoNotDisturbIntent() {
        return new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
    }

    /**
     * The user grants access on the settings screen. The result arrives under requestCode, so
     * callers recheck with hasDoNotDisturbAccess rather than trusting the result code.
     */
    public static void requestDoNotDisturbAccess(final Activity activity, final int requestCode) {
        Intent googleSettings = requestDoNotDisturbIntent();
        activity.startActivityForResult(googleSettings, requestCode);
    }

    /**
     * Full-screen intents need no grant below Android 14. The version guard also keeps
     * canUseFullScreenIntent, an API 34 method, from being reached on older systems through this
     * path.
     */
    public static boolean needsFullScreenIntentPermission(final Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return false;
        }

        return !hasFullScreenIntentPermission(context);
    }

    public static boolean hasFullScreenIntentPermission(final Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return notificationManager.canUseFullScreenIntent();
    }

    public static Intent requestFullScreenPermissionIntent(final Context context) {
        // The package: URI points the settings screen at this app's own entry.
        Uri uri = Uri.parse("package:" + context.getPackageName());

        return new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, uri);
    }

    public static boolean isIgnoringBatteryOptions(final Context context) {
        final String packageName = context.getPackageName();
        final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // A missing PowerManager counts as ignoring optimizations, so the battery supplier in
        // defaultPermissionUtils then reports nothing needed.
        return powerManager == null || powerManager
                .isIgnoringBatteryOptimizations(packageName);
    }

    public static boolean needsNotificationsPermission(final Context context) {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so older systems never
        // need it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return false;
        }
        return context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns the EMUI major version on Huawei devices and null on every other device, or when the
     * property can't be read or parsed. The property is read through the hidden SystemProperties
     * class by reflection. Any exception, including a NumberFormatException from a non-numeric
     * leading part, is logged and leaves the result null.
     */
    public static Integer checkEmuiVersion() {

        if (!"huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
            Timber.i("Not a huawei: %s", Build.MANUFACTURER);
            /**
             * mobile not fabricated by huawei
             */
            return null;
        }
        Integer emuiVersion = null;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Timber.i("Class found !");
            Method get = c.getMethod("get", String.class);
            Timber.i("Method found !");
            Object object = get.invoke(c, "ro.build.version.emui");
            Timber.i("emui version found !");
            if (object instanceof String) {
                String ver = object.toString();
                Timber.i("emui version string %s", ver);
                // The prefix is 10 characters long, so for example EmotionUI_9.1.0 becomes 9.1.0,
                // splits on dots, and parses to 9.
                if (ver.startsWith("EmotionUI_")) {
                    ver = ver.substring(10);
                }
                String[] split = ver.split("\\.");
                if (split.length > 0) {
                    emuiVersion = Integer.parseInt(split[0]);
                    Timber.i("emui version parsed %d", emuiVersion);
                }
            }

        } catch (Exception e) {
            Timber.w(e);
        }

        return emuiVersion;
    }

    public static void requestBatteryPermissions(final Activity activity, final int requestCode) {
        activity.startActivityForResult(requestBatteryPermissionsIntent(activity), requestCode);
    }

    /**
     * On Huawei devices below Android 10, this opens the general battery optimization list with no
     * package data. Everywhere else it opens the direct request for this package.
     */
    public static Intent requestBatteryPermissionsIntent(final Context context) {
        Intent googleBatteryOptimizationIntent = new Intent();

        if ("huawei".equalsIgnoreCase(Build.MANUFACTURER) && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            googleBatteryOptimizationIntent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        } else {
            googleBatteryOptimizationIntent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            googleBatteryOptimizationIntent.setData(Uri.parse("package:" + context.getPackageName()));
        }
        return googleBatteryOptimizationIntent;
    }


    /**
     * A device or profile owner among the active admins answers false at once, synchronously.
     * Otherwise the answer arrives later on the main thread.
     */
    public static void needsBypassUnusedAppException(final Context context, final TypedCallback<Boolean> callback) {
        if (appIsInstalledInWorkProfile(context)) {
            callback.call(false);
            return;
        }
        getStatusOfBypassUnusedAppException(context, callback);
    }

    /**
     * True when any active device admin's package is a profile owner or a device owner app. A null
     * context, service or admin list gives false.
     */
    public static boolean appIsInstalledInWorkProfile(Context context) {
        if (context == null) {
            return false;
        }
        final DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (devicePolicyManager == null) {
            return false;
        }
        final List<ComponentName> componentNameList = devicePolicyManager.getActiveAdmins();
        if (componentNameList == null) {
            return false;
        }

        for (ComponentName componentName : componentNameList) {

            final String packageName = componentName.getPackageName();

            if (devicePolicyManager.isProfileOwnerApp(packageName) || devicePolicyManager.isDeviceOwnerApp(packageName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Do Not Disturb may be changed only when no such owner admin was found.
     */
    public static boolean isAbleToModifyDnd(Context context) {
        return !appIsInstalledInWorkProfile(context);
    }

    /**
     * Maps the restriction status to "needs exemption". The listener runs on the main executor
     * after the future completes, so get() does not block there.
     */
    private static void getStatusOfBypassUnusedAppException(final Context context, final TypedCallback<Boolean> callback) {
        final ListenableFuture<Integer> future = PackageManagerCompat.getUnusedAppRestrictionsStatus(context);
        future.addListener(() -> {
            final int appRestrictionsStatus;
            try {
                appRestrictionsStatus = future.get();
                switch (appRestrictionsStatus) {
                    case UnusedAppRestrictionsConstants.FEATURE_NOT_AVAILABLE:
                    case UnusedAppRestrictionsConstants.DISABLED:
                        // unused app restrictions feature is not available on the device and user does not
                        // need to be offered the opportunity to disable it for this device.
                        callback.call(false);
                        // Returning here keeps the fallback call(true) after the switch from
                        // firing a second time.
                        return;

                    case UnusedAppRestrictionsConstants.API_30_BACKPORT:
                    case UnusedAppRestrictionsConstants.API_30:
                    case UnusedAppRestrictionsConstants.API_31:
                        // unused app restrictions feature is enabled
                        callback.call(true);
                        return;
                }
            } catch (Exception e) {
                Timber.e(e);
            }
            // Any other status, or an exception from get(), falls through to here, so an unknown
            // state is reported as needing the exemption.
            callback.call(true);
        }, ContextCompat.getMainExecutor(context));
    }

    /**
     * Only the three listed permissions get localized labels; any other name is returned
     * unchanged.
     */
    public static String translatedPermission(Context context, String permission) {
        switch (permission) {
            case Manifest.permission.BLUETOOTH_CONNECT:
                return context.getString(R.string.permission_BLUETOOTH_CONNECT);
            case Manifest.permission.BLUETOOTH_SCAN:
                return context.getString(R.string.permission_BLUETOOTH_SCAN);
            case Manifest.permission.ACCESS_FINE_LOCATION:
                return context.getString(R.string.permission_ACCESS_FINE_LOCATION);
            default:
                return permission;
        }
    }

    public static boolean hasReadExternalStoragePermission(final Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }


    public static boolean hasExactAlarmPermissions(final Context context) {
        final AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Below Android 12, exact alarms need no grant. The short-circuit keeps
        // canScheduleExactAlarms from being called on older systems.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmMgr.canScheduleExactAlarms();
    }

    public static boolean needsExactAlarmPermissions(final Context context) {
        return !hasExactAlarmPermissions(context);
    }

    /**
     * Builds a fresh default instance on every call, so each call re-queries the system.
     */
    public static boolean shouldShowMessageListWarning(final Context context, final boolean needsBypassUnusedAppException) {
        return defaultPermissionUtils(context, needsBypassUnusedAppException).shouldShowMessageListWarning();
    }

    /**
     * All eight checks are evaluated before the OR, so every supplier runs each time, even when an
     * earlier one is already true.
     */
    public boolean shouldShowMessageListWarning() {
        final boolean needsBypassUnusedAppException = needsBypassUnusedAppExceptionGetter.getAsBoolean();
        final boolean needsExactAlarmPermissions = needsExactAlarmPermissionsGetter.getAsBoolean();
        final boolean needsIgnoringBatteryOptions = needsIgnoringBatteryOptionsGetter.getAsBoolean();
        final boolean needsNotificationsPermission = needsNotificationsPermissionGetter.getAsBoolean();
        final boolean needsFullscreenIntentPermission = needsFullscreenIntentPermissionGetter.getAsBoolean();
        final boolean needsDrawOverOtherAppsPermission = needsCanDrawOverOtherAppsPermission();
        final boolean needsMicrophonePermission = capturePermissionUtils.needsMicrophonePermission();
        final boolean needsCameraPermission = capturePermissionUtils.needsCameraPermission();

        return needsBypassUnusedAppException ||
                needsExactAlarmPermissions ||
                needsIgnoringBatteryOptions ||
                needsNotificationsPermission ||
                needsFullscreenIntentPermission ||
                needsDrawOverOtherAppsPermission ||
                needsMicrophonePermission ||
                needsCameraPermission;
    }

    public static PermissionUtils defaultPermissionUtils(final Context context, final boolean needsBypassUnusedAppException) {
        // The bypass flag is captured as a constant because its real source is the asynchronous
        // check. The other lambdas re-query the context on each getAsBoolean.
        return new PermissionUtils(() -> needsBypassUnusedAppException,
                () -> needsExactAlarmPermissions(context),
                () -> !isIgnoringBatteryOptions(context),
                () -> needsNotificationsPermission(context),
                () -> needsFullScreenIntentPermission(context),
                canDrawOverOtherAppsSupplier(context),
                areNotificationOneClickButtonsInUseSupplier(context),
                areBluetoothButtonsInUseSupplier(context),
                hasOneClicksWithPriorityMeet(context),
                CapturePermissionUtils.defaultPermissionUtils(context));
    }

    /**
     * The overlay setting is read when the supplier runs, not when it is created.
     */
    public static BooleanSupplier canDrawOverOtherAppsSupplier(final Context context) {
        return () -> android.provider.Settings
                .canDrawOverlays(context);
    }

    public static BooleanSupplier areNotificationOneClickButtonsInUseSupplier(final Context context) {
        return () -> new PreferencesHelper().isOneClickStickyNotificationEnabled(context);
    }

    public static BooleanSupplier areBluetoothButtonsInUseSupplier(final Context context) {
        return () -> BluetoothButtonsService.shouldRun(context);
    }

    public static BooleanSupplier hasOneClicksWithPriorityMeet(final Context context) {
        return () -> new PreferencesHelper().hasOneClickWithPriorityMeetInCompanyWithVideoCalls(context);
    }

    /**
     * Suppliers are stored as given. A null one fails only when it is first queried.
     */
    public PermissionUtils(final BooleanSupplier needsBypassUnusedAppExceptionGetter,
                    final BooleanSupplier needsExactAlarmPermissionsGetter,
                    final BooleanSupplier needsIgnoringBatteryOptionsGetter,
                    final BooleanSupplier needsNotificationsPermissionGetter,
                    final BooleanSupplier needsFullscreenIntentPermissionGetter,
                    final BooleanSupplier canDrawOverOtherApps,
                    final BooleanSupplier areNotificationOneClickButtonsInUse,
                    final BooleanSupplier areBluetoothButtonsInUse,
                    final BooleanSupplier hasOneClicksWithPriorityMeet,
                    final CapturePermissionUtils capturePermissionUtils) {
        this.needsBypassUnusedAppExceptionGetter = needsBypassUnusedAppExceptionGetter;
        this.needsExactAlarmPermissionsGetter = needsExactAlarmPermissionsGetter;
        this.needsIgnoringBatteryOptionsGetter = needsIgnoringBatteryOptionsGetter;
        this.needsNotificationsPermissionGetter = needsNotificationsPermissionGetter;
        this.needsFullscreenIntentPermissionGetter = needsFullscreenIntentPermissionGetter;
        this.canDrawOverOtherApps = canDrawOverOtherApps;
        this.areNotificationOneClickButtonsInUse = areNotificationOneClickButtonsInUse;
        this.areBluetoothButtonsInUse = areBluetoothButtonsInUse;
        this.hasOneClicksWithPriorityMeet = hasOneClicksWithPriorityMeet;
        this.capturePermissionUtils = capturePermissionUtils;
    }

    public boolean canDrawOverOtherApps() {
        return canDrawOverOtherApps.getAsBoolean();
    }

    public boolean needsCanDrawOverOtherAppsPermission() {
        // The overlay permission is needed only when it is missing, a priority-meet one-click
        // exists, and either notification one-click buttons or Bluetooth buttons are in use. For
        // example, overlays denied, priority meet on and Bluetooth only gives true, while priority
        // meet off gives false whatever else holds. When overlays are granted, the short-circuit
        // skips the other suppliers.
        return !canDrawOverOtherApps() && hasOneClicksWithPriorityMeet.getAsBoolean() &&
                (areNotificationOneClickButtonsInUse.getAsBoolean() || areBluetoothButtonsInUse.getAsBoolean());
    }

    /**
     * Explains the request in a dialog first. Only the OK button launches this app's overlay
     * settings screen, whose result goes to the launcher's registered callback; Cancel just
     * dismisses the dialog.
     */
    public void requestCanDrawOverOtherAppsPermission(Context context, ActivityResultLauncher<Intent> startCanDrawOverOtherAppsProcedure) {
        new ThemeColorDialogBuilder(context)
                .setTitle(R.string.draw_over_other_apps_title)
                .setMessage(R.string.draw_over_other_apps_description)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + context.getPackageName()));
                    startCanDrawOverOtherAppsProcedure.launch(intent);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

}
