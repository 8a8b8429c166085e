package eu.valtavik.sapporo.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;

import timber.log.Timber;

/**
 * A class that provides cached location data with validation.
 *
 */

public class CachedLocationClient {
    private final Context context;

    public CachedLocationClient(Context context) {
        this.context = context;
    }

    /**
     * Retrieves a cached {@link Location} if location services are available and valid.
     *
     * @return The cached {@link Location} or {@code null} if no valid or approvable location is available.
     */
    @SuppressLint("MissingPermission")
    public Location getValidatedLocation() {
        // Both getters return null rather than a stale fix unless the app setting, device location
        // mode and fine-location permission all allow access.
        if (!LocationPermissionManager.isLocationAllowed(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return null;
        }

        Location cachedLocation = LocationPreferences.getAndroidLocation(context);
        // The limits passed are the one-hour default interval (3,600,000 ms) and 10000f. A null
        // cached location also reaches the validator, and the result is null either way.
        if (LocationValidator.isLocationApprovable(cachedLocation, LocationPreferences.DEFAULT_LOCATION_UPDATE_INTERVAL, 10000f)) {
            return cachedLocation;
        }

        if (cachedLocation != null) {
            // Age is measured against wall-clock time, so a fix stamped in the future logs a
            // negative age.
            Timber.d("Location filtered out - accuracy: %f, age: %d ms",
                    cachedLocation.getAccuracy(),
                    System.currentTimeMillis() - cachedLocation.getTime());
        }
        return null;
    }

    /**
     * Retrieves the basic cached {@link Location} without strict validation.
     *
     * @return The cached {@link Location} or {@code null} if location services are not permitted.
     */
    @SuppressLint("MissingPermission")
    public Location getCachedLocation() {
        if (!LocationPermissionManager.isLocationAllowed(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return null;
        }
        // No age or accuracy check here, so callers get whatever was last stored.
        return LocationPreferences.getAndroidLocation(context);
    }
}
