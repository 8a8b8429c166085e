/*
 * Lets callers start and stop location updates through Play services request and callback types,
 * with every argument nullable; a removal is tied to its request by the callback passed to both.
 */
package eu.valtavik.sapporo.location.interfaces;

import android.os.Looper;

import androidx.annotation.Nullable;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;

public interface LocationClient {

    void requestLocationUpdates(@Nullable LocationRequest locationRequest, @Nullable LocationCallback locationCallback, @Nullable Looper looper);

    void removeLocationUpdates(@Nullable LocationCallback locationCallback);
}
