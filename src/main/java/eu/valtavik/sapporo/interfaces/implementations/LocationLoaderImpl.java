/*
 * Gives a Location only when the location preference currently allows it.
 */
package eu.valtavik.sapporo.interfaces.implementations;

import android.content.Context;
import android.location.Location;

import eu.valtavik.sapporo.interfaces.LocationLoader;
import eu.valtavik.sapporo.location.LocationProvider;
import eu.valtavik.sapporo.misc.PreferencesHelper;

public class LocationLoaderImpl implements LocationLoader {

    final Context context;

    public LocationLoaderImpl(Context context){
        this.context = context;
    }

    @Override
    public Location getLocation() {
        // The preference is read again on every call, so toggling it takes effect without
        // recreating this object; when it is off, callers get null.
        if(PreferencesHelper.isLocationsEnabledNow(context)) {
            return LocationProvider.getLatestLocationWithDefaultFiltering(context);
        } else {
            return null;
        }
    }
}
