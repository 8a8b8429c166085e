/*
 * Implements LocationStore by forwarding each call to static helpers: sending goes through
 * LocationUpdateSender after wrapping the platform Location in the app's data model, while storing
 * and the timestamp lookup go to LocationPreferences.
 */
package eu.valtavik.sapporo.location;

import android.content.Context;
import android.location.Location;

import eu.valtavik.sapporo.interfaces.LocationStore;

public class DefaultLocationStore implements LocationStore {
  @Override
  public void sendLocation(Context context, Location location) {
    LocationUpdateSender.handleLocation(context, new eu.valtavik.sapporo.data.model.Location(location));
  }

  @Override
  public void storeLocation(Context context, Location location) {
    LocationPreferences.storeLocation(context, location);
  }

  @Override
  public long getLocationUpdatedTimestamp(Context context) {
    return LocationPreferences.getLocationUpdateTimestamp(context);
  }
}
