package eu.valtavik.sapporo.service;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Keeps callbacks in static lists, so they outlive any one service instance. The service keeps
 * running while a continuous callback is registered. A single callback is dropped once it has got
 * a location or an error.
 */
public class LocationService extends Service {
    public static final long DEFAULT_LOCATION_UPDATE_DELAY = 45 * 1000;
    private static boolean running = false;
    private static final List<LocationService.Callback> singleCallbacks = new ArrayList<>();
    /**
     * Keyed by Context, so each context holds one continuous callback, and registering again
     * replaces the earlier one.
     */
    private static final Map<Context, LocationService.Callback> continuousCallbacks = new HashMap<>();

    public static void getOne(Context context, LocationService.Callback callback) {
        //When we get a single not continuous locationRequest we need to get the updates for this "one time" only.
        Timber.i("Handle simple location fetch ");
        // Added before the start attempt. If startService throws, the callback still receives the
        // error and is taken out of the queue.
        singleCallbacks.add(callback);

        // running only turns true inside start(), after the provider and permission checks. Until
        // then, each call issues another startService, which only delivers one more
        // onStartCommand.
        if (!running) {
            Intent service = new Intent(context, LocationService.class);

            try {
                context.startService(service);
            } catch (Exception e) {
                callback.got(e);
                singleCallbacks.remove(callback);
            }

        }
    }

    public static void getUpdates(Context context, LocationService.Callback callback) {
        continuousCallbacks.put(context, callback);

        if (!running) {
            Intent service = new Intent(context, LocationService.class);
            context.startService(service);
        }
    }

    /**
     * Stops the service only when neither kind of callback is waiting. running is cleared first,
     * so the next request starts the service again.
     */
    public static void removeUpdates(Context context) {
        continuousCallbacks.remove(context);

        if (continuousCallbacks.isEmpty() && singleCallbacks.isEmpty() && running) {
            running = false;
            Intent service = new Intent(context, LocationService.class);
            context.stopService(service);
        }
    }

    private LocationManager _locationManager;
    private Location _lastData;
    private boolean attached = false;


    private final Handler stopLocationUpdatesHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted once per service instance and never rescheduled, so it fires at most once. _lastData
     * is still null if no fix has arrived, which sends the listener down its null branch.
     */
    private final Runnable onLocationChangedRunnable = () -> {
        //Failsafe: after the delay, dispatch whatever location we have so far
        Timber.i("Timer Launched. Using latest Location if any.");
        //This will call the rest of the logic, dispatching the location to its listeners
        this.locationListener.onLocationChanged(_lastData);
    };

    @Override
    public void onCreate() {
        super.onCreate();
        _locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Timber.i("LocationService woke up!");
        // 45 * 1000 = 45,000 ms after creation.
        stopLocationUpdatesHandler.postDelayed(onLocationChangedRunnable, DEFAULT_LOCATION_UPDATE_DELAY);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        start();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.i("LocationService going down!");

        // Updates are removed only if start() got as far as registering the listener.
        if(attached){
            attached = false;
            _locationManager.removeUpdates(locationListener);
        }

        // Cleared here as well, so a stop from stopSelf() also lets the next getOne/getUpdates
        // restart the service.
        running = false;

        stopLocationUpdatesHandler.removeCallbacks(onLocationChangedRunnable);
    }

    private void start() {
        Timber.i("Starting location service...");

        // Get list of providers
        List<String> providers = _locationManager.getProviders(true);

        // Check if we have no providers
        if (providers.isEmpty()) {
            handleError(new Throwable("No location providers found!"));
            return;
        }

        // Check for permissions
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            handleError(new Throwable("Location permission denied!"));
            return;
        }

        // onStartCommand runs on every startService. This guard keeps the listener from being
        // registered twice per provider.
        if (!running) {
            running = true;
            attached = true;

            for (String provider : providers) {
                // At most one update per second and per metre of movement, from every enabled
                // provider.
                _locationManager.requestLocationUpdates(provider, 1000, 1, locationListener);
            }
        }
    }

    /**
     * Single callbacks are told and cleared. Continuous callbacks are told but stay registered, so
     * the service stops only when none exist.
     */
    private void handleError(Throwable throwable) {
        for (LocationService.Callback singleCallback : singleCallbacks) {
            //Notify the single callbacks of the error in fetching the location
            singleCallback.got(throwable);
        }
        singleCallbacks.clear();
        for (LocationService.Callback callback : continuousCallbacks.values()) {
            //Notify the continuous callbacks of the error
            callback.got(throwable);
        }

        if (continuousCallbacks.isEmpty()) {
            //No one is listening for a fix, stop the service
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location == null) {
                Timber.w("Received null location update");
                if (continuousCallbacks.isEmpty() && singleCallbacks.isEmpty()) {
                    //In case we received no data about our location, and no one is requiring a new one,
                    //we stop the service gracefully
                    Timber.i("No more listeners, stopping service.");
                    //No one is listening for a fix, stop the service
                    stopSelf();
                }
            } else {
                _lastData = location;

                //Dispatch the Actual Location to the single callbacks and clear their queue.
                for (int i = singleCallbacks.size() - 1; i >= 0; i--) {
                    if (singleCallbacks.get(i).acceptLocationFromProvider(location.getProvider())) {
                        //The callback is interested in this location provider
                        singleCallbacks.get(i).got(location);
                        singleCallbacks.remove(i);
                    }
                }

                //Dispatch the Actual Location to the continuous callbacks.
                for (LocationService.Callback callback : continuousCallbacks.values()) {
                    if (callback.acceptLocationFromProvider(location.getProvider())) {
                        callback.got(location);
                    }
                }

                //Single callbacks are removed once served, so once no callback of either kind waits we stop the service
                if (continuousCallbacks.isEmpty() && singleCallbacks.isEmpty()) {
                    stopSelf();
                }
            }
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };


    /**
     * Receives locations or errors from the service.
     */
    public interface Callback {
        /**
         * Gets the name from Location.getProvider(). Returning false leaves the callback waiting
         * for a fix from another provider.
         */
        boolean acceptLocationFromProvider(String provider);

        void got(Location location);

        void got(Throwable throwable);
    }
}
