package eu.valtavik.sapporo.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.LocationSource.OnLocationChangedListener;
import com.google.android.gms.maps.model.LatLng;

import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.utils.NetworkUtils;

import io.reactivex.rxjava3.core.Observable;

import timber.log.Timber;

/**
 * LocationProvider.class is mainly static class helper
 * provides locations in format of Android Location.class.
 *
 * For asynchronous single location fetching, only {@link #fetchLocationOnce(Context, int)} needs to be called.
 * For continuous and repeated location fetching, use {@link LocationUpdater}
 */

public class LocationProvider implements LocationListener,
        android.location.LocationListener {


    // ********************* STATIC VARIABLES FROM LOCATION PROVIDERS **************************

    // Custom Accuracy Values
    public static final int DEFAULT_LOCATION_VERY_LOW_ACCURACY = 10000;
    /**
     * Accuracy limits are in metres, matching Location.getAccuracy().
     */
    public static final int DEFAULT_LOCATION_LOW_ACCURACY = 2000;
    public static final int DEFAULT_LOCATION_MEDIUM_ACCURACY = 500;
    public static final int DEFAULT_LOCATION_HIGH_ACCURACY = 200;

    // Wait Timer Constants
    public static final long FIVE_SECONDS = 5000;
    public static final long TEN_SECONDS = 10000;
    /**
     * 10 min is 600000 ms and 1 h is 3600000 ms.
     */
    public static final int MIN_KEEPALIVE_INTERVAL_MILLIS = 10 * 60 * 1000;
    public static final long DEFAULT_LOCATION_UPDATE_INTERVAL = 60 * 60 * 1000;

    // Providers Values
    public static final int GOOGLE_API_PROVIDER_VALUE = 0;
    public static final int GPS_PROVIDER_VALUE = 2;

    // Provider String Constants
    public static final String GPS_PROVIDER = LocationManager.GPS_PROVIDER;
    /**
     * Expiration durations are in milliseconds.
     */
    public static final long DEFAULT_LOCATION_EXPIRATION = 30000;
    public static final long DEFAULT_MIN_EXPIRATION = 10;
    public static final long HIGH_ACCURACY_EXPIRATION = 40000;

    // App Constants
    public static final int GOOGLE_API_CLIENT_REQUEST_CODE = 3001;
    public static final String MAP_FRAGMENT_UPDATE = "update_map_fragment";

    /**
     * Static helper function to ask user for permission.
     * User is able to enable or decline requested locations.
     *
     * @param activity The parent activity for location check for callback answer.
     */
    public static void checkAndAskLocationPermission(final Activity activity) {
        // This request only feeds the settings check, so its 10 ms expiration never limits a real
        // fetch.
        LocationRequest mLocationRequest = LocationRequest.create()
                .setExpirationDuration(DEFAULT_MIN_EXPIRATION)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(activity)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest)
                .setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient,
                        builder.build());

        // Status codes other than these three are left without action.
        result.setResultCallback(result1 -> {
            mGoogleApiClient.disconnect();
            final Status status = result1.getStatus();

            switch (status.getStatusCode()) {
                case LocationSettingsStatusCodes.SUCCESS:

                    LocationUpdater.queueWork(activity, true);
                    break;

                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                    try {
                        // Show the dialog by calling startResolutionForResult(),
                        // and check the result in onActivityResult().
                        status.startResolutionForResult(
                                activity,
                                GOOGLE_API_CLIENT_REQUEST_CODE);

                    } catch (IntentSender.SendIntentException e) {
                        Timber.e("Could not open location settings dialog: " + e.getMessage());
                    }
                    break;

                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:

                    // When settings cannot be changed, location is turned off in the app. The
                    // updater is still queued so it runs with that new state.
                    LocationPreferences.setLocationAllowed(activity, false);
                    LocationPreferences.setLocationsDisabledByUser(activity, true);
                    LocationUpdater.queueWork(activity, true);
                    break;
            }
        });
    }

    /**
     * Check whether the device has permission for using the location
     * The permission check has two phases:
     * First it checks that the app has permission. The user can decline the permission but then
     * the app cannot use the location.
     * The second phase checks if the location is enabled in the app AND the device's Android
     * settings. The user has two qualified options: enable or disable location in the app's settings
     * via the user interface. The user can also quick-switch the device setting to enable/disable.
     * Only when the user has allowed location in the app's setting AND the Android device position is
     * enabled, the app can use the devices location. This is checked using the method
     * isLocationEnabledOnDevice().
     * If the device has location disabled, no request can be sent to Android location and the app
     * has to consider that no location is available.
     *
     * @param context    the given context
     * @param permission provided permission that is checked
     * @return true if user has permission to use device's GPS
     */
    public static boolean isLocationAllowed(final Context context, final String permission) {
        if (context == null) {
            return false;
        }

        // First check: does the user have the feature enabled in the app.
        if (!PreferencesHelper.isLocationsEnabledNow(context) ||
                !isLocationEnabledOnDevice(context)) {
            return false;
        }

        // Second check: are the permissions granted
        if (ContextCompat.checkSelfPermission(context, permission) !=
                PackageManager.PERMISSION_GRANTED) {
            Timber.d("Permission denied by user: " + permission);
            return false;
        }

        return true;
    }

    /**
     * Returns latest location
     * If no latest location is found or requested permission is not allowed returns null.
     *
     * @param context Context to use
     * @return Latest valid Android Location or null
     */
    public static Location getLatestLocation(final Context context) {
        Timber.i("Getting the latest location.");

        if (isLocationAllowed(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return LatestLocation.INSTANCE.getLatestLocation(context);
        }
        return null;
    }

    /**
     * Fetching latest location with default threshold values from the cache
     * If no latest location is found or requested permission is not allowed returns null.
     * @param context Context to use
     * @return Latest valid Android Location with default threshold values or null
     */
    public static Location getLatestLocationWithDefaultFiltering(final Context context) {
        Timber.i("Getting the latest location with default filtering.");

        if (isLocationAllowed(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            Location latestLocation = LatestLocation.INSTANCE.getLatestLocation(context);
            // Default filtering accepts fixes at most 1 h old with accuracy up to 10000 m. For
            // example, a 59 min old fix at 800 m passes, but a 2 h old fix fails.
            if (isLatestLocationApprovable(
                    latestLocation,
                    DEFAULT_LOCATION_UPDATE_INTERVAL,
                    DEFAULT_LOCATION_VERY_LOW_ACCURACY)) {
                return latestLocation;
            }
        }
        return null;
    }

    /**
     * Possible to request single update with given priority
     *
     * @param context the context to use
     * @param priority priority of the requested location
     */
    public static void fetchLocationOnce(final Context context, final int priority) {
        Timber.i("Fetching location.");

        LocationFetcher.INSTANCE.fetchLocationOnce(context, priority);
    }

    /**
     * Stores given location to the cache
     * @param context the context to use
     * @param location location to be stored
     */
    public static void storeLocation(final Context context, final Location location) {
        Timber.i("Storing location.");

        LatestLocation.INSTANCE.storeLocation(context, location);
    }

    /**
     * Possible to stop requesting location updates for devices.
     *
     * @param context {@link Context}
     */
    public static void stopLocationUpdates(final Context context) {
        Timber.i("Removing location updates.");

        LocationFetcher.INSTANCE.removeLocationUpdates(context);
    }

    /**
     * Reads the last known passive location and stores the newer one of it and the cached location.
     *
     * @param context {@link Context}
     */
    public static void updateLastKnownLocation(final Context context) {
        if (!isLocationAllowed(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return;
        }

        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            Timber.w("LocationManager is null!");
            return;
        }

        Location location = null;
        try {
            // The passive provider returns the last fix any provider produced, without starting a
            // new search. A SecurityException leaves location null.
            location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        } catch (SecurityException se) {
            Timber.e(se);
        }

        if (location == null) {
            Timber.w("Got a null location!");
            return;
        }

        // This reads the field directly, so a fix only persisted in preferences is not compared
        // against.
        Location currentLocation = LatestLocation.INSTANCE.location;
        // The newer fix by timestamp wins, and on a tie the in-memory one is kept. Either branch
        // stores, so the kept fix is re-persisted and offered to the sender again.
        if (currentLocation == null || currentLocation.getTime() < location.getTime()) {
            LatestLocation.INSTANCE.storeLocation(context, location);
        } else {
            LatestLocation.INSTANCE.storeLocation(context, currentLocation);
        }
    }


    /**
     * Returns rxjava based observable location based on last know location.
     *
     * @param context {@link Context}
     * @return {@link Observable<Location>}
     */
    public static Observable<Location> getLocationObservable(final Context context) {
        return Observable.create(emitter -> {
                    // The check runs on every subscription. Without a cached or persisted fix,
                    // subscribers receive a NullPointerException through onError.
                    if (LatestLocation.INSTANCE.getLatestLocation(context) != null) {
                        emitter.onNext(LatestLocation.INSTANCE.getLatestLocation(context));
                    } else {
                        emitter.onError(new NullPointerException("Found no latest location."));
                    }
                    emitter.onComplete();
                }
        );
    }

    /**
     * Null in, null out.
     */
    public static LatLng alterLocationToLatLng(final Location location) {
        if (location == null) {
            return null;
        } else {
            return new LatLng(location.getLatitude(), location.getLongitude());
        }
    }

    public static void refreshLocationService(final Context context) {
        // This uses the stored interval, so only a missing location permission or setting can
        // change it below.
        refreshLocationService(context, LocationPreferences.getLocationUpdateInterval(context));
    }

    public static void refreshLocationService(final Context context, long interval) {
        // Without location access the updater runs no more often than every 10 min (600000 ms).
        // For example, a 60000 ms interval becomes 600000 ms. This raised value is the one
        // compared and persisted below.
        if (!isLocationAllowed(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            interval = Math.max(interval, MIN_KEEPALIVE_INTERVAL_MILLIS);
        }

        // Example: last start at T with a 1 h interval, so the updater becomes due only after T +
        // 3600000 ms.
        boolean shouldStartUpdaterService =
                (LocationPreferences.getLastLocationServiceStartTime(context) + interval) <
                        System.currentTimeMillis();

        int priority = LocationPreferences.getLocationUpdatePriority(context);

        // Unchanged priority and interval only start the updater once the interval has elapsed.
        // Any change is persisted and starts the updater at once.
        if ((priority == LocationPreferences.getLocationCurrentPriority(context)
                && interval == LocationPreferences.getLocationUpdateInterval(context))) {
            if (shouldStartUpdaterService) {
                Timber.i("Location update interval reached. Start location updater.");
                LocationUpdater.queueWork(context, false);
            }
        } else {
            Timber.v("Changing location settings. Interval = " + interval
                    + ", Priority = " + priority);

            LocationPreferences.setLocationUpdatePriority(context, priority);
            LocationPreferences.setLocationUpdateInterval(context, interval);

            LocationUpdater.queueWork(context, false);
        }
    }

    /**
     * Sets the listener that is informed about found locations.
     *
     * @param context                   {@link Context}
     * @param newLocationSourceListener listener to be informed
     */
    public static void setOnLocationChangedListener(
            final Context context,
            final OnLocationChangedListener newLocationSourceListener) {
        LocationFetcher.INSTANCE.setOnLocationChangedListener(context, newLocationSourceListener);
    }

    private static class LatestLocation {

        private static final LatestLocation INSTANCE = new LatestLocation();

        Location location = null;

        /**
         * Return latest valid Location.
         * Method first try to ask latest location from context.
         * If no valid (or none) location is found return null.
         *
         * @param context Context that is used during location search.
         * @return location (lat, long) or null
         */
        Location getLatestLocation(final Context context) {
            // Preferences are read only while the in-memory cache is empty; afterwards the cached
            // fix is returned.
            if (location == null) {
                location = LocationPreferences.getAndroidLocation(context);
            }

            return location;
        }

        /**
         * Method for storing location.
         * This method is intended to store locations after LocationPoviders obtains new location.
         *
         * @param location that needs to be stored
         */
        void storeLocation(final Context context, final Location location) {
            // A null location is ignored, and the cached one is kept.
            if (location != null) {
                this.location = location;
                sendLocationUpdate(context, location);
                LocationPreferences.storeLocation(context, this.location);
            }
        }

        /**
         * Send location update only if the time of the location is later than the last
         * time we uploaded a location.
         *
         * @param context  Android context
         * @param location to send
         */
        private void sendLocationUpdate(final Context context, final Location location) {
            //Make sure location is newer than the stored one
            if (location.getTime() > LocationPreferences.getLocationUpdateTimestamp(context)) {
                // Only fixes strictly newer than the last upload timestamp are sent; an equal
                // timestamp is skipped.
                eu.valtavik.sapporo.data.model.Location loc
                        = new eu.valtavik.sapporo.data.model.Location(location);
                LocationUpdateSender.handleLocation(context, loc);
            }
        }
    }

    /**
     * The enum gives one shared LocationProvider, created lazily on first use.
     */
    private enum LocationFetcher {
        INSTANCE;

        private LocationProvider locationProvider = null;

        private boolean initialized = false;

        void fetchLocationOnce(final Context context, final int priority) {

            if (isLocationAllowed(context, Manifest.permission.ACCESS_FINE_LOCATION)) {

                Timber.i("Fetch location once.");

                if (!initialized) {
                    initialize(context);
                }

                // A fetch already in progress absorbs this call, and the newly requested priority
                // is dropped.
                if (!locationProvider.isUpdating()) {
                    LocationPreferences.setLocationUpdateRunning(context, true);
                    // The Google API is always asked for here; updateLocation switches to GPS only
                    // when no data connection is available.
                    locationProvider.updateLocation(GOOGLE_API_PROVIDER_VALUE,
                            priority);
                }
            }
        }

        void removeLocationUpdates(final Context context) {
            // The updater service is stopped even if no provider was ever created.
            context.stopService(new Intent(context, LocationUpdater.class));
            LocationPreferences.setLocationUpdateRunning(context, false);

            // locationProvider is null until a fetch or listener registration has initialized it.
            if (locationProvider != null) {
                locationProvider.stopLocationUpdates();
            }
        }

        void setOnLocationChangedListener(
                final Context context,
                final OnLocationChangedListener newLocationSourceListener) {
            if (!initialized) {
                initialize(context);
            }

            locationProvider.setLocationSourceListener(newLocationSourceListener);
        }

        private void initialize(final Context context) {
            locationProvider = new LocationProvider(context);
            initialized = true;
        }

    }


    /**
     * Method to check if Device's Location Settings is enabled or not
     *
     * @param context Context to use
     * @return true if Device's Location Services is enable, otherwise returns false.
     */
    public static boolean isLocationEnabledOnDevice(final Context context) {
        boolean isLocationEnabledOnDevice;
        try {
            isLocationEnabledOnDevice = Settings.Secure.getInt(context.getContentResolver(),
                    Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Settings.SettingNotFoundException snfe) {
            Timber.e(snfe, "We got an exception while checking location setting");
            isLocationEnabledOnDevice = false;
        }

        if (!isLocationEnabledOnDevice) {
            Timber.d("Location is not enabled on device!");
        }

        return isLocationEnabledOnDevice;
    }

    /**
     * Method to check if location is acceptable
     *
     * @param location current location
     * @return true if accuracy and age of given location are within the given limits, false otherwise.
     */
    private static boolean isLatestLocationApprovable(final Location location,
                                                      final long timeLimit,
                                                      final float accuracyLimit) {
        // An accuracy of 0.0 means the fix carries no accuracy, so it is rejected rather than read
        // as perfect. Age is measured against the wall clock, so a fix timestamped in the future
        // always passes the age test.
        return location != null
                && location.getAccuracy() != 0.0f
                && location.getAccuracy() <= accuracyLimit
                && (System.currentTimeMillis() - location.getTime()) <= timeLimit;
    }

    /* ********************************* LocationProvider **************************************** */

    // Location Update Constants
    public static final long DEFAULT_LOCATION_UPDATE_DELAY = 45000;

    private boolean blockNonAccurateValues;
    private boolean onlyOnce;
    private long timeLimit;
    private float accuracyLimit;
    private int locationPriority;
    private boolean updatingLocation;
    private Context context;
    private Location latestLocation;

    private long timer;

    private Handler handler;
    private OnLocationChangedListener locationSourceListener;

    private LocationFromGoogleAPI googleAPIProvider;
    private boolean initialized;
    private android.location.LocationListener locationListener;
    private LocationManager mLocationManager;


    /**
     * Defaults allow a last-known fix at most 45 s old and at most 200 m inaccurate.
     */
    LocationProvider(final Context context) {
        super();
        this.context = context;
        this.updatingLocation = false;
        this.googleAPIProvider = null;
        this.latestLocation = null;
        this.handler = null;
        this.timer = 0;
        this.blockNonAccurateValues = false;
        this.onlyOnce = true;
        this.timeLimit = DEFAULT_LOCATION_UPDATE_DELAY;
        this.accuracyLimit = DEFAULT_LOCATION_HIGH_ACCURACY;
        this.locationSourceListener = null;
        this.mLocationManager = null;
        this.initialized = false;
    }

    /**
     * Location changes listener
     *
     * @param location received location with updated coordinates
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            Timber.d("Found new location: " +
                    "\nProvider:" + location.getProvider() + "" +
                    "\nAccuracy:" + location.getAccuracy());

            latestLocation = location;
            // Only a fix strictly better than accuracyLimit (in metres) is taken at once. Any
            // other fix stays in latestLocation, so the waiting timer can still fall back to it.
            // For example, a 250 m fix during a high accuracy fetch (limit 200 m) is only kept.
            if (location.getAccuracy() < accuracyLimit) {
                updateStaticLocation(location);
            } else {
                Timber.d("accuracy was smaller than accuracy limit, accuracy: %f, accuracy limit: %f",
                        location.getAccuracy(), accuracyLimit);
            }
        }
    }

    /**
     * The framework listener callbacks are required by the interface and deliberately do nothing.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * Location checker
     *
     * Checks location. If location success, send the location
     *
     * @param location Given Android location to be checked
     * @return true if location success, false otherwise
     */
    private boolean checkLocation(final Location location) {
        // Stored before validation, even when null or rejected, so the timeout runnable falls back
        // to the most recent candidate.
        latestLocation = location;
        if (location != null
                && isDifferentThanCurrentLocation(location)
                && isLatestLocationApprovable(
                location,
                timeLimit,
                accuracyLimit)) {

            // This check is inclusive, while onLocationChanged is strict. A last-known fix of
            // exactly 200 m at high accuracy passes here, but the same value from an update does
            // not. The fix must also be at most timeLimit old, 45 s by default.
            updateStaticLocation(location);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Requests one time update form given API.
     *
     * @param provider value for provider.
     * @param priority for setting locations priority
     */
    private void updateLocation(final int provider, final int priority) {

        Timber.i("Request Location Update ONCE.");

        updatingLocation = true;
        onlyOnce = true;

        this.locationPriority = LocationPreferences.checkLocationPriority(priority);

        // The accuracy limit follows the checked priority, for example 500 m for balanced power.
        accuracyLimit = getAccuracyLimit(this.locationPriority);

        // The timer starts before any request, so a fetch that yields nothing still ends after 45
        // s. This holds when the GPS path returns early too, and when the Google API client never
        // connects.
        startWaitingTimer();

        // With no data connection, GPS is used whatever provider was requested.
        if (NetworkUtils.isDataConnectionAvailable(context)) {
            switch (provider) {
                case GPS_PROVIDER_VALUE:
                    updateLocationUsingGPS();
                    break;
                // Unknown provider values fall through to the Google API.
                default:
                case GOOGLE_API_PROVIDER_VALUE:
                    updateLocationFromGoogleAPI(locationPriority);
                    break;
            }
        } else {
            updateLocationUsingGPS();
        }
    }

    /**
     * Stop location updates and timer
     */
    private void stopLocationUpdates() {

        final Intent intent = new Intent(context, LocationUpdater.class);
        context.stopService(intent);

        Timber.d("Removing Location Updates.");

        // Clearing the flag lets the next fetchLocationOnce start a new request.
        updatingLocation = false;
        stopWaitingTimer();

        if (googleAPIProvider != null) {
            googleAPIProvider.stopLocationUpdates();
        }

        removeLocationUpdates();
    }

    private void setLocationSourceListener(
            OnLocationChangedListener newLocationSourceListener) {
        locationSourceListener = newLocationSourceListener;
    }

    /**
     * Remove all location updates
     *
     * @return true if on positive result, false otherwise
     */
    private boolean removeLocationUpdates() {

        // Only the GPS path initializes the LocationManager, so this returns false if GPS was
        // never used.
        if (initialized) {
            mLocationManager.removeUpdates(locationListener);
            return true;
        }

        return false;
    }

    private boolean isUpdating() {
        return updatingLocation;
    }

    /**
     * Requests location from the Google API with the given priority
     *
     * @param priority priority of the location to be updated
     */
    private synchronized void updateLocationFromGoogleAPI(final int priority) {
        Timber.i("Updating location from Google API");

        if (googleAPIProvider == null) {
            googleAPIProvider = new LocationFromGoogleAPI(this);
        }

        googleAPIProvider.createLocationRequest(context, priority);
    }

    /**
     * Get accuracy limit corresponding to the provider's value
     *
     * @param locationPriority Integer value for location's priority
     * @return accuracy limit that corresponds to priority value
     */
    private static float getAccuracyLimit(final int locationPriority) {
        // Unknown priorities get the strictest limit, 200 m.
        switch (locationPriority) {
            case LocationRequest.PRIORITY_HIGH_ACCURACY:
                return DEFAULT_LOCATION_HIGH_ACCURACY;
            case LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY:
                return DEFAULT_LOCATION_MEDIUM_ACCURACY;
            case LocationRequest.PRIORITY_LOW_POWER:
                return DEFAULT_LOCATION_LOW_ACCURACY;
            case LocationRequest.PRIORITY_NO_POWER:
                return DEFAULT_LOCATION_VERY_LOW_ACCURACY;
            default:
                break;
        }

        return DEFAULT_LOCATION_HIGH_ACCURACY;
    }

    // ****************************************************************************************
    //  GoogleAPIProvider
    // ****************************************************************************************

    private static class LocationFromGoogleAPI implements
            GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener {

        private LocationRequest mLocationRequest;
        private GoogleApiClient mGoogleApiClient = null;
        private Context context;
        private LocationProvider locationListener;

        private long updateInterval;
        private long fastestInterval;
        private int priority;
        private boolean onlyOnce;

        /**
         * Constructor for Class
         */
        LocationFromGoogleAPI(final LocationProvider listener) {
            super();
            locationListener = listener;
        }

        /**
         * Google Api Client Connection callbacks
         *
         * @param bundle Bundle to be handled
         */
        @Override
        public void onConnected(Bundle bundle) {
            Timber.i("Connected to GoogleApiClient");

            Location location;

            // isLocationAllowed checks the app setting and the device setting as well as the
            // coarse permission.
            if (isLocationAllowed(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                try {
                    location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                } catch (SecurityException se) {
                    Timber.e(se);
                    location = null;
                }
            } else {
                location = null;
            }

            // If the fused last-known fix is accepted, no updates are requested at all. Otherwise
            // updates start now that the client is connected.
            if (locationListener.checkLocation(location)) {
                // The location is non-null here, because checkLocation only returns true for a
                // non-null fix.
                Timber.d("Got passive location: " + location.getAccuracy());
            } else {
                startLocationUpdates();
            }
        }

        /**
         * Function will try to reconnect
         */
        @Override
        public void onConnectionSuspended(int cause) {
            Timber.v("Connection suspended: " + cause);
            // Reconnecting runs onConnected again, which re-checks the last fix and re-requests
            // updates.
            mGoogleApiClient.connect();
        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            // Log the error
            Timber.d("Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
        }

        /**
         * Initialize method for Class values using LocationProvider constants.
         *
         * @param context  Context to use
         * @param priority priority of the location to be updated
         */
        void createLocationRequest(final Context context, final int priority) {
            this.context = context;
            this.priority = priority;

            // Update every 10 s, but accept updates as often as every 5 s.
            this.updateInterval = TEN_SECONDS;
            this.fastestInterval = FIVE_SECONDS;
            this.onlyOnce = true;

            buildGoogleApiClient();
        }

        /**
         * Stop location updates
         */
        void stopLocationUpdates() {
            Timber.v("GoogleAPI - Stopping LocationUpdates");

            if (mGoogleApiClient != null
                    && mGoogleApiClient.isConnected()) {
                Timber.v("APIClient was connected.");
                // This unregisters the LocationProvider that was passed as listener. If the client
                // is not connected, nothing is removed or disconnected.
                LocationServices.FusedLocationApi.removeLocationUpdates(
                        mGoogleApiClient,
                        locationListener);
                mGoogleApiClient.disconnect();
            }
        }

        /**
         * Google Api Client Builder
         * builds the GoogleApiClient if needed and then the location request
         */
        private synchronized void buildGoogleApiClient() {

            Timber.v("Building GoogleApiClient");

            // The client is built once and then reused, keeping the context from the first call.
            if (mGoogleApiClient == null) {
                Timber.v("Initializing GoogleApiClient");

                mGoogleApiClient = new GoogleApiClient.Builder(context)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();
            }

            buildLocationRequest();
        }

        /**
         * Builder for location request
         */
        private void buildLocationRequest() {

            Timber.v("GoogleAPI - Building LocationRequest. Priority = " + priority);

            // The request object is reused; priority, expiration and intervals are overwritten on
            // every fetch.
            if (mLocationRequest == null) {
                Timber.v("Initializing LocationRequest");

                mLocationRequest = new LocationRequest();
            }

            mLocationRequest.setPriority(priority);

            final long waitDuration = checkWaitDuration(priority);

            // Both expirations, 40 s for high accuracy and 30 s otherwise, are shorter than the 45
            // s timer. The fused request has therefore expired before the timer falls back.
            if (onlyOnce) {
                mLocationRequest.setExpirationDuration(waitDuration);
            }

            mLocationRequest.setInterval(updateInterval);
            mLocationRequest.setFastestInterval(fastestInterval);

            startLocationUpdates();
        }

        /**
         * Start location updates
         * Connects the client first if it is not connected yet.
         */
        private void startLocationUpdates() {
            // The first call, from buildLocationRequest, usually just connects. onConnected then
            // calls this method again, and that second call actually requests updates.
            if (mGoogleApiClient != null
                    && !mGoogleApiClient.isConnected()) {

                mGoogleApiClient.connect();

            } else if (mGoogleApiClient != null) {

                if (isLocationAllowed(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                    Timber.d("GoogleAPI - Starting LocationUpdates");

                    try {
                        LocationServices.FusedLocationApi.requestLocationUpdates(
                                mGoogleApiClient,
                                mLocationRequest,
                                locationListener);
                    } catch (SecurityException se) {
                        Timber.e(se);
                    }
                }
            }
        }

        /**
         * Returns how long the location request may run for the given priority.
         *
         * @param priority priority of the location request
         * @return expiration duration in milliseconds
         */
        private long checkWaitDuration(final int priority) {
            // Only high accuracy gets the longer 40 s window; low power and no power fall to the
            // default 30 s.
            switch (priority) {
                case LocationRequest.PRIORITY_HIGH_ACCURACY:
                    return HIGH_ACCURACY_EXPIRATION;
                case LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY:
                default:
                    return DEFAULT_LOCATION_EXPIRATION;
            }
        }
    }


    // ****************************************************************************************
    // Custom Methods
    // ****************************************************************************************

    private boolean isDifferentThanCurrentLocation(final Location location) {
        Location currentLocation = LatestLocation.INSTANCE.getLatestLocation(context);

        // A fix counts as new if its timestamp differs, or if it is strictly more accurate than
        // the cached one. For example, with the same time, cached 50 m against new 30 m is new,
        // but cached 30 m against new 50 m is not.
        return currentLocation == null
                || (currentLocation.getTime() != location.getTime())
                || !(currentLocation.getAccuracy() <= location.getAccuracy());
    }

    /**
     * Handles the after-location-found process:
     * - Use the given location
     * - Stop counting for the duration of the location
     *
     * @param location which will be used
     */
    private void updateStaticLocation(final Location location) {

        Timber.d("Sending locations onlyOnce = " + onlyOnce);

        stopWaitingTimer();

        // This is the elapsed time since the fetch started its waiting timer.
        long duration = (System.currentTimeMillis() - timer);

        Timber.d("Location found. " +
                "Provider: " + location.getProvider() +
                ".\nSearch took " + duration + " ms");

        LatestLocation.INSTANCE.storeLocation(context, location);

        // Update Map
        if (locationSourceListener != null) {
            locationSourceListener.onLocationChanged(location);
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(MAP_FRAGMENT_UPDATE));
        }

        // Stop location updates if only one time is needed
        if (onlyOnce) {
            stopLocationUpdates();
        }
    }

    /**
     * Start timer.
     * Each time timer is started a new Handler is created with the mainThreadsLooper, after
     * resetting the previous timer.
     * When the timer runs out, the latest found location is used if there is one.
     */
    private void startWaitingTimer() {
        // The start time is taken before the old handler is cleared. At most one timeout stays
        // pending, and updateStaticLocation measures its search duration from here.
        timer = System.currentTimeMillis();
        stopWaitingTimer();
        // The main Looper makes the timeout run on the main thread, whatever thread started the
        // fetch.
        handler = new Handler(Looper.getMainLooper());

        Runnable timeLimitRunnable = () -> {
            Timber.d("Timer Launched. Using latest Location if any.");

            // When the 45 s wait ends, the latest fix is used whatever its accuracy, unless
            // blockNonAccurateValues is set. Without a usable fix, a keep-alive is sent and all
            // updates are stopped.
            if (latestLocation != null
                    && !blockNonAccurateValues) {

                updateStaticLocation(latestLocation);

            } else {
                LocationUpdater.handleKeepAlive(context);
                stopLocationUpdates();
            }
        };

        handler.postDelayed(timeLimitRunnable, DEFAULT_LOCATION_UPDATE_DELAY);
    }

    /**
     * Removes/stops timer
     */
    private void stopWaitingTimer() {
        if (handler != null) {
            // A null token removes every pending callback and message on this handler.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Initialize method for Class values using LocationProvider constants.
     *
     * @param context  Context to use
     * @param listener listener for listening locations
     */
    private void initialize(final Context context, final android.location.LocationListener listener) {

        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        locationListener = listener;

        this.initialized = true;
    }

    /**
     * For GPS Update
     */
    @SuppressLint("MissingPermission")
    private synchronized void updateLocationUsingGPS() {
        final PackageManager packageManager = context.getPackageManager();

        // Without GPS hardware no request is made, and the pending timer later sends a keep-alive.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
            Timber.i("The device doesn't have a GPS!");
            return;
        }

        if (isLocationAllowed(context, Manifest.permission.ACCESS_FINE_LOCATION)) {

            if (!this.initialized) {
                // This instance is registered as the framework listener, so GPS fixes arrive in
                // onLocationChanged.
                this.initialize(context, LocationProvider.this);
            }

            Timber.v("Update location ONCE using GPS.");

            // A null Looper delivers the callback on the calling thread's Looper.
            mLocationManager.requestSingleUpdate(
                    GPS_PROVIDER,
                    locationListener,
                    null);
        }
    }



}
