/*
 * Supplies the location handler variant whose client is a CustomLocationClient; all update
 * handling, storage and error logging come from LocationHandlerBase.
 */
package eu.valtavik.sapporo.location;

import android.content.Context;

import eu.valtavik.sapporo.location.interfaces.LocationClient;
import eu.valtavik.sapporo.location.locationclients.CustomLocationClient;

public class CustomLocationHandler extends LocationHandlerBase {
    @Override
    public LocationClient createClient(final Context context) {
        return new CustomLocationClient(context);
    }

    @Override
    public String getProviderName() {
        return "CustomLocationHandler";
    }
}
