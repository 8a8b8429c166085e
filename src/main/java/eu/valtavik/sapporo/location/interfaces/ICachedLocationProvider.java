/*
 * Exposes the newest location a provider has cached, which may be null.
 */
package eu.valtavik.sapporo.location.interfaces;

import android.location.Location;

import androidx.annotation.Nullable;

public interface ICachedLocationProvider {

    @Nullable
    Location getLatestLocation();
}
