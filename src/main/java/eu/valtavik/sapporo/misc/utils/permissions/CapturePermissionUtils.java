/*
 * Decides whether the app still needs microphone or camera permission for capture features. Each
 * condition is held as a BooleanSupplier and evaluated on every query, not at construction, so
 * answers follow the current permission and preference state. The static factory wires the
 * suppliers to Android permission checks, the Bluetooth buttons service and stored preferences. A
 * permission is needed only when it is missing and capture is required.
 */
package eu.valtavik.sapporo.misc.utils.permissions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import eu.valtavik.sapporo.bluetooth_buttons.BluetoothButtonsService;
import eu.valtavik.sapporo.misc.PreferencesHelper;

import java.util.function.BooleanSupplier;

public class CapturePermissionUtils {

    private final BooleanSupplier hasMicrophonePermission;
    private final BooleanSupplier hasCameraPermission;
    private final BooleanSupplier hasOneClicksWithPriorityMeet;
    private final BooleanSupplier bleButtonInUse;
    private final BooleanSupplier notificationOneClickInUse;

    /**
     * Suppliers are stored as given, so any of them can be replaced by a fixed answer.
     */
    public CapturePermissionUtils(BooleanSupplier hasMicrophonePermission, BooleanSupplier hasCameraPermission, BooleanSupplier hasOneClicksWithPriorityMeet, BooleanSupplier bleButtonInUse, BooleanSupplier notificationOneClickInUse) {
        this.hasMicrophonePermission = hasMicrophonePermission;
        this.hasCameraPermission = hasCameraPermission;
        this.hasOneClicksWithPriorityMeet = hasOneClicksWithPriorityMeet;
        this.bleButtonInUse = bleButtonInUse;
        this.notificationOneClickInUse = notificationOneClickInUse;
    }

    public static CapturePermissionUtils defaultPermissionUtils(Context context) {
        return new CapturePermissionUtils(
                microphonePermissionGranted(context),
                cameraPermissionGranted(context),
                hasOneClicksWithPriorityMeet(context),
                bleButtonInUse(context),
                notificationOneClickInUse(context));
    }

    /**
     * Example: microphone not granted, BLE button off, sticky notification on and a priority-meet
     * one-click present gives true; if the microphone is granted the result is false whatever the
     * rest.
     */
    public boolean needsMicrophonePermission() {
        return !hasMicrophonePermission() && requiresCapturePermissions();
    }

    public boolean needsCameraPermission() {
        return !hasCameraPermission() && requiresCapturePermissions();
    }

    /**
     * Both button sources are evaluated before the priority-meet check, which runs only when one
     * of them is true.
     */
    public boolean requiresCapturePermissions() {
        boolean canShowButton = bleButtonInUse.getAsBoolean() || notificationOneClickInUse.getAsBoolean();
        // if we can show a button, check if any groups have access to video calls
        return canShowButton && hasOneClicksWithPriorityMeet.getAsBoolean();
    }

    public boolean hasMicrophonePermission() {
        return hasMicrophonePermission.getAsBoolean();
    }

    public boolean hasCameraPermission() {
        return hasCameraPermission.getAsBoolean();
    }

    public static BooleanSupplier microphonePermissionGranted(Context context) {
        // Compares the current grant against PERMISSION_GRANTED at each call, so a permission
        // revoked later is seen on the next query.
        return () -> ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public static BooleanSupplier cameraPermissionGranted(Context context) {
        return () -> ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public static BooleanSupplier hasOneClicksWithPriorityMeet(Context context) {
        // A new PreferencesHelper is created each time the supplier is evaluated.
        return () -> new PreferencesHelper().hasOneClickWithPriorityMeetInCompanyWithVideoCalls(context);
    }

    public static BooleanSupplier bleButtonInUse(Context context) {
        return () -> BluetoothButtonsService.shouldRun(context);
    }

    public static BooleanSupplier notificationOneClickInUse(Context context) {
        return () -> new PreferencesHelper().isOneClickStickyNotificationEnabled(context);
    }
}
