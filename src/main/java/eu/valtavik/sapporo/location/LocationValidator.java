/*
 * Accepts a platform location only if it is non-null, has nonzero accuracy within the given
 * radius, and is at most recentInMillis old.
 */
package eu.valtavik.sapporo.location;

import android.location.Location;

public class LocationValidator
{
    public static boolean isLocationApprovable(Location current, final long recentInMillis, final float maxAcquracyRadius)
    {
        if (current == null) {
            return false;
        }

        if (current.getAccuracy() == 0) {
            return false;
        }

        // The negated comparison also rejects a NaN accuracy, because any comparison with NaN is
        // false.
        if (!(current.getAccuracy() <= maxAcquracyRadius)) {
            return false;
        }

        return System.currentTimeMillis() - current.getTime() <= recentInMillis;
    }
}
