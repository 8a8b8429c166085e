package eu.valtavik.sapporo.interfaces;

import android.content.Context;
import android.location.Location;

import java.io.Serializable;

/**
 * Storage and upload of location updates.
 */
public interface LocationStore extends Serializable {

    /**
     * The type is Serializable like LocationHandler; this returns the time of the last update, in
     * a unit left to implementations.
     */
    long getLocationUpdatedTimestamp(Context context);

    /**
     * Performs necessary actions to send a location.
     * @param context Context
     * @param location location to send
     */
    void sendLocation(Context context, Location location);

    /**
     * (Only) stores the location without sending it.
     * @param context Context
     * @param location location to store
     */
    void storeLocation(Context context, Location location);
}
