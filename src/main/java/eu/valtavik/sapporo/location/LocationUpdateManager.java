package eu.valtavik.sapporo.location;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import timber.log.Timber;

public class LocationUpdateManager {

    /**
     * Request the Android OS for the last known location.
     * We benefit from the probably good location cached in the OS.
     *
     * @param context context
     */
    public static void updateLastKnownLocationIfNewerAvailable(Context context) {
        // Does nothing unless the app setting, device mode and fine permission all allow location.
        if (LocationPermissionManager.isLocationAllowed(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) {
                Timber.w("LocationManager is null!");
                return;
            }

            Location lastKnownLocation = null;
            try {
                // The passive provider returns the cached fix without starting a new one. A
                // SecurityException here is treated like having no fix.
                lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            } catch (SecurityException e) {
                Timber.e(e);
            }

            if (lastKnownLocation == null) {
                Timber.w("Got a null location!");
                return;
            }

            boolean sendUpdate = true;

            Location previousLocation = LocationPreferences.getAndroidLocation(context);
            if (previousLocation != null) {
                // Equal timestamps count as not newer, so the same fix is not stored and sent
                // again.
                if (previousLocation.getTime() >= lastKnownLocation.getTime()) {
                    // stored location is not older
                    sendUpdate = false;
                }
            }

            if (sendUpdate) {
                // OS location is newer than the stored one: store and send it
                LocationPreferences.storeLocation(context, lastKnownLocation);

                // Stored before sending, so a repeated call sees this time and skips the fix.
                LocationUpdateSender.handleLocation(context, new eu.valtavik.sapporo.data.model.Location(lastKnownLocation));
            }
        }
    }
}
