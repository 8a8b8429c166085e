package eu.valtavik.sapporo.location;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import eu.valtavik.sapporo.misc.PreferencesHelper;

import timber.log.Timber;

/**
 * The {@code LocationPermissionManager} class checks if the application has
 * the required location permissions from the user and whether location services are enabled on the device.
 */

public class LocationPermissionManager {

    /**
     * Checks if the application has the required location permission and if location services are enabled.
     * This method ensures that the application has the necessary permissions granted by the user
     * to access the device's location at the required accuracy level.
     * It also verifies that location services are enabled on the device.
     *
     * @param context The application context.
     * @param locationAccuracy see ACCESS_*permission
     * @return {@code true} if the application has the required location permission and
     * location services are enabled; {@code false} otherwise.
     */
    public static boolean isLocationAllowed(final Context context, final String locationAccuracy) {
        // Returns false for a null context, for isLocationsEnabledNow being false, or for device
        // location being off, all before the permission check. So only actual permission denials
        // are logged.
        if (context != null && PreferencesHelper.isLocationsEnabledNow(context) && isLocationEnabledOnDevice(context)) {
            // The permission string is passed through unchanged, so the caller chooses fine or
            // coarse access.
            if (ContextCompat.checkSelfPermission(context, locationAccuracy) != PackageManager.PERMISSION_GRANTED) {
                Timber.i("Permission denied by user: %s", locationAccuracy);
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks if location services are enabled on the device. This method checks the
     * device's location mode setting to determine if location access is available
     * (e.g., high accuracy, battery saving, or device only).
     *
     * @param context The application context.
     * @return {@code true} if location services are enabled; {@code false} otherwise.
     */
    public static boolean isLocationEnabledOnDevice(final Context context) {
        boolean result = false;

        try {
            // Any mode other than off counts, whatever accuracy mode is set.
            if (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF) {
                result = true;
            }
        } catch (Settings.SettingNotFoundException e) {
            Timber.e(e, "We got an exception while checking location setting");
        }

        if (!result) {
            Timber.d("Location is not enabled on device!");
        }

        return result;
    }
}
