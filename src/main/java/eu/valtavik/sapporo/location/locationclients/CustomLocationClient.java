/*
 * Implements LocationClient on the platform LocationManager. A request registers one listener for
 * each allowed provider the device reports, and each listener forwards single locations to the
 * caller's callback. Listeners are stored per callback, so a repeated request with the same
 * callback is ignored. A removal unregisters every listener that request got. Request and removal
 * must pass equal callbacks, since the callback is the map key.
 */
package eu.valtavik.sapporo.location.locationclients;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import eu.valtavik.sapporo.location.interfaces.LocationClient;
import eu.valtavik.sapporo.misc.BuildConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class CustomLocationClient implements LocationClient {

    /**
     * Each callback's registered listeners; an entry with an empty list means no provider was
     * registered, so a new request for that callback tries again.
     */
    private final Map<LocationCallback, List<LocationListener>> callbackListenerMap = new HashMap<>();
    /**
     * Providers are tried in this order; when sdkIntAtLeast(S) is true the list also holds
     * "fused", giving three providers instead of two.
     */
    private final List<String> allowedProviders = new ArrayList<String>() {{
        add(LocationManager.NETWORK_PROVIDER);
        add(LocationManager.GPS_PROVIDER);
        if (new BuildConfig().sdkIntAtLeast(Build.VERSION_CODES.S))
            add("fused");
    }};

    private final Context context;
    private final LocationManager locationManager;

    public CustomLocationClient(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void requestLocationUpdates(@Nullable LocationRequest locationRequest, @Nullable LocationCallback locationCallback, @Nullable Looper looper) {
        Timber.i("Starting location fetch via LocationService using CustomLocationClient");

        // Either fine or coarse permission is enough to go on; the GPS provider is checked again
        // against fine permission in the loop.
        if (!hasLocationPermission()) {
            Timber.w("No location permissions, cannot request location updates.");
            return;
        }

        if (locationCallback == null) {
            Timber.w("LocationCallback is null, cannot request location updates.");
            return;
        }

        if (locationRequest == null) {
            Timber.w("LocationRequest is null, cannot request location updates.");
            return;
        }

        List<String> activeProviders = locationManager.getAllProviders();
        // computeIfAbsent leaves an empty list in the map on a callback's first call, so the check
        // below only skips callbacks that already got at least one listener.
        List<LocationListener> activeListeners = callbackListenerMap.computeIfAbsent(locationCallback, k -> new ArrayList<>());

        if (!activeListeners.isEmpty()) {
            Timber.w("LocationCallback already has active listeners, skipping new request.");
            return;
        }

        for (String provider : allowedProviders) {
            // Providers the device does not report are skipped, so a callback can end up with
            // fewer listeners than allowedProviders lists.
            // Before S the GPS provider needs fine permission, so it is skipped with coarse only.
            if (activeProviders.contains(provider) && (!LocationManager.GPS_PROVIDER.equals(provider) || new BuildConfig().sdkIntAtLeast(Build.VERSION_CODES.S)
                    || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                Timber.i("Requesting location updates from %s", provider);
                // Each location is wrapped as a one-element LocationResult, so the callback sees
                // one location per call from whichever provider sent it.
                LocationListener listener = location -> locationCallback.onLocationResult(LocationResult.create(new ArrayList<>(List.of(location))));
                // Only the request's minimum update interval and minimum distance reach the
                // provider; other LocationRequest settings are not used here.
                locationManager.requestLocationUpdates(provider, locationRequest.getMinUpdateIntervalMillis(), locationRequest.getMinUpdateDistanceMeters(), listener, looper);
                activeListeners.add(listener);
            }
        }
    }

    @Override
    public void removeLocationUpdates(@Nullable LocationCallback locationCallback) {
        Timber.i("Removing location updates for CustomLocationClient");
        if (locationCallback == null) {
            Timber.w("locationCallback was null");
            return;
        }

        // Removing the entry first lets a later request with this callback start fresh; an unknown
        // callback yields null and nothing is unregistered.
        List<LocationListener> listeners = callbackListenerMap.remove(locationCallback);

        while (listeners != null && !listeners.isEmpty()) {
            locationManager.removeUpdates(listeners.remove(0));
        }
    }

    private boolean hasLocationPermission() {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
