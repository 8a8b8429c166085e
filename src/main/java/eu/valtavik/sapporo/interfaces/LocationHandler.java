package eu.valtavik.sapporo.interfaces;

import android.content.Context;
import android.location.Location;

import eu.valtavik.sapporo.location.interfaces.LocationClient;

import java.io.Serializable;

/**
 * Extends Serializable, so the non-transient fields of implementations must also be serializable,
 * and a Context should not be held in one.
 */
public interface LocationHandler extends Serializable {

    boolean checkLocationPermission(Context context);

    LocationClient createClient(Context context);

    /**
     * @return the location accuracy limit
     */
    float accuracyLimit();

    void gotError(Throwable t);

    void onNewLocation(Context context, Location location);

    void stopped();

    /**
     *
     * @return the name of the location provider this location handler supports.
     *
     */
    String getProviderName();
}
