/*
 * Connects a Google map to the app's location data. The broadcast handler asks the MapView for its
 * map through the stored OnMapReadyCallback. Given a ready map, drawUserLocation installs a custom
 * LocationSource and turns on the my-location layer when coarse location is allowed, then reads
 * the latest location from LocationProvider. The inner source passes the map's location listener
 * on to LocationProvider when the map activates it and clears it on deactivation, and the first
 * location found is pushed to that listener by hand.
 */
package eu.valtavik.sapporo.map;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import eu.valtavik.sapporo.location.LocationProvider;

import timber.log.Timber;

public class MapReceiver extends BroadcastReceiver {

    private Context mContext;
    private MapView mGoogleMaps;
    private OnMapReadyCallback mOnMapReadyCallback;
    private MyLocationSource mLocationSource;
    private LatLng userLoc;
    private Location userLocation;
    private GoogleMap mGoogleMap;
    private boolean firstTime;

    /**
     * Leaves every reference null, so onReceive does nothing and drawUserLocation reads no
     * location.
     */
    public MapReceiver() {
        mContext = null;
        mGoogleMaps = null;
        mOnMapReadyCallback = null;
        mLocationSource = null;
        userLoc = null;
        userLocation = null;
        mGoogleMap = null;
        firstTime = true;
    }
    public MapReceiver(final Context context, final MapView googleMAps, final OnMapReadyCallback onMapReadyCallback) {
        mContext = context;
        mGoogleMaps = googleMAps;
        mOnMapReadyCallback = onMapReadyCallback;
        mLocationSource = new MyLocationSource(mContext);
        userLoc = null;
        userLocation = null;
        mGoogleMap = null;
        firstTime = true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // If the MapView or callback is missing, as after the no-arg constructor, the broadcast is
        // ignored; otherwise each broadcast requests the map again and the callback runs once it
        // is ready.
        if (mGoogleMaps != null && mOnMapReadyCallback != null) {
            mGoogleMaps.getMapAsync(mOnMapReadyCallback);
        }
    }

    public void drawUserLocation(final GoogleMap gm) {
        if(gm != null) {

            setUserLocationSettings(gm);

            // User Location Part
            if(mContext != null) {
                userLocation = LocationProvider.getLatestLocation(mContext);
            }
            if(userLocation != null) {
                userLoc = LocationProvider.alterLocationToLatLng(userLocation);

                // Push the first known location to the map's location source by hand
                if(firstTime && mLocationSource != null) {
                    Timber.v("MapReceiver - Calling Location Update Manually.");
                    mLocationSource.callLocationUpdateManually(userLocation);
                    // Cleared after this single attempt whatever the call returned, so if the map
                    // had not yet activated the source the first location is not pushed again.
                    firstTime = false;
                }
            }
        }
    }

    private void setUserLocationSettings(final GoogleMap gm) {
        mGoogleMap = gm;
        // With no source, the my-location layer is switched off, but only when coarse location
        // permission is reported as granted.
        if(mLocationSource != null) {
            gm.setLocationSource(mLocationSource);
            if (LocationProvider.isLocationAllowed(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                mGoogleMap.setMyLocationEnabled(true);
            }
        } else {
            if(LocationProvider.isLocationAllowed(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                mGoogleMap.setMyLocationEnabled(false);
            }
        }
    }

    private class MyLocationSource implements LocationSource {
        private Context c;
        private OnLocationChangedListener locationChangedListener;
        private MyLocationSource(final Context context) {
            c = context;
            locationChangedListener = null;
        }
        /**
         * Returns false and does nothing when location is null or before activate has supplied a
         * listener.
         */
        private boolean callLocationUpdateManually(final Location location) {
            if (locationChangedListener != null && location != null) {
                locationChangedListener.onLocationChanged(location);
                return true;
            } else {
                return false;
            }
        }
        @Override
        public void activate(final OnLocationChangedListener onLocationChangedListener) {
            // Keeping the listener here lets callLocationUpdateManually reach the map directly,
            // while LocationProvider gets the same listener for later updates.
            locationChangedListener = onLocationChangedListener;
            LocationProvider.setOnLocationChangedListener(c, onLocationChangedListener);
        }
        @Override
        public void deactivate() {
            LocationProvider.setOnLocationChangedListener(c, null);
        }
    }
}
