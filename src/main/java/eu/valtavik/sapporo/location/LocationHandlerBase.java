/*
 * Shared base for location handlers that receives new fixes, forwards them to a LocationStore, and
 * logs errors and stops. onNewLocation sends a fix only when its time is later than the store's
 * update timestamp, then stores it in either case. Subclasses supply only the client and the
 * provider name.
 */
package eu.valtavik.sapporo.location;

import android.Manifest;
import android.content.Context;
import android.location.Location;

import eu.valtavik.sapporo.exceptions.AccuracyException;
import eu.valtavik.sapporo.interfaces.LocationHandler;
import eu.valtavik.sapporo.interfaces.LocationStore;

import timber.log.Timber;

abstract class LocationHandlerBase implements LocationHandler {
    public static final float ACCURACY_LIMIT = 25f;
    private final LocationStore locationStore;

    /**
     * Without an argument the store is a DefaultLocationStore, which routes to LocationPreferences
     * and LocationUpdateSender.
     */
    public LocationHandlerBase() {
        this.locationStore = new DefaultLocationStore();
    }

    public LocationHandlerBase(LocationStore locationStore) {
        this.locationStore = locationStore;
    }

    /**
     * Processes a received {@link Location}: sends it if it is newer than the last stored update,
     * then stores it.
     * @param context The application context.
     * @param location The {@link Location} object containing new location details.
     */
    @Override
    public void onNewLocation(final Context context, final Location location) {
        if (location != null) {
            // Strictly greater: a fix whose time equals the stored timestamp is stored but not
            // sent, so a stored 1000 and a fix at 1000 gives no send.
            if (location.getTime() > locationStore.getLocationUpdatedTimestamp(context)) {
                locationStore.sendLocation(context, location);
            }

            locationStore.storeLocation(context, location);
        }
    }

    @Override
    public void stopped() {
        Timber.i("LocationHandler stopped");
    }

    @Override
    public boolean checkLocationPermission(Context context) {
        return LocationPermissionManager.isLocationAllowed(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    public void gotError(final Throwable throwable) {
        // Accuracy rejections are logged at info level with only their message; any other
        // throwable is a warning with its stack trace.
        if (throwable instanceof AccuracyException) {
            Timber.i(throwable.getMessage());
        } else {
            Timber.w(throwable);
        }
    }

    @Override
    public float accuracyLimit() {
        return ACCURACY_LIMIT;
    }
}
