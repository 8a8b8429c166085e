/*
 * Hides where a Location comes from behind one getLocation call.
 */
package eu.valtavik.sapporo.interfaces;

import android.location.Location;

public interface LocationLoader {
    Location getLocation();
}
