/*
 * Provides a location handler backed by the Google Play services fused location provider.
 * createClient returns a LocationClient that passes update requests and removals to a
 * FusedLocationProviderClient. Requests are gated on the handler's permission check, and a failed
 * check is reported through the handler's gotError rather than thrown to the caller.
 */
package eu.valtavik.sapporo.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import eu.valtavik.sapporo.location.interfaces.LocationClient;

public class GoogleLocationHandler extends LocationHandlerBase {
    @Override
    public LocationClient createClient(final Context context) {
        return new LocationClient() {
            final FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(context);

            @SuppressLint("MissingPermission")
            @Override
            public void requestLocationUpdates(final LocationRequest request, final LocationCallback callback, final Looper looper) {
                // Checked on every request, so a permission or device setting change after the
                // client was built is still caught; the MissingPermission lint suppression relies
                // on this check.
                if (GoogleLocationHandler.this.checkLocationPermission(context)) {
                    client.requestLocationUpdates(request, callback, looper);
                } else {
                    GoogleLocationHandler.this.gotError(new SecurityException("No location permissions"));
                }
            }

            @Override
            public void removeLocationUpdates(final LocationCallback callback) {
                client.removeLocationUpdates(callback);
            }
        };
    }

    @Override
    public String getProviderName() {
        return "GoogleLocationHandler";
    }

}
