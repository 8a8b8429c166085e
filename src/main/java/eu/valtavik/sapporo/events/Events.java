/*
 * Plain event payloads: one signals that settings changed, the other carries a newly available
 * Location.
 */
package eu.valtavik.sapporo.events;

import android.location.Location;

public class Events {

    public static class SettingsUpdatedEvent {
    }

    public static class LocationAvailableEvent {
        public Location mLocation;
        public LocationAvailableEvent(Location location){
            mLocation = location;
        }
    }
}
