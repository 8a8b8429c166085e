/*
 * Abstracts a map backend for the screens that use it: lifecycle forwarding, async loading,
 * drawing alarm targets and message areas, camera moves, markers and screen projection. It also
 * holds the shared drawing colours and zoom divisor used by implementations.
 */
package eu.valtavik.sapporo.maps;

import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import eu.valtavik.sapporo.data.Alarm;
import eu.valtavik.sapporo.data.model.VisibleMessageArea;
import eu.valtavik.sapporo.maps.interfaces.IMarker;

import java.util.List;

public interface MapViewComponent {

    interface LocationSource {
        interface OnLocationChangedListener {
            void onLocationChanged(Location location);
        }

        void activate(OnLocationChangedListener onLocationChangedListener);
        void deactivate();
    }

    interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    /**
     * Divisor for info-window zoom steps: each tap moves 1/2.9 of the way from the current zoom to
     * the maximum.
     */
    float MAGIC_ZOOM_CONSTANT = 2.9F;

    /**
     * Alphas out of 255: strokes at 100 stay visible, fills at 40 keep the map underneath
     * readable.
     */
    int strokeAlpha = 100;
    int fillAlpha = 40;
    /**
     * Primary colours mark alarm targets; secondary ones mark message areas without a colour.
     */
    int primaryStroke = Color.argb(strokeAlpha, 229, 80, 92);
    int primaryFill = Color.argb(fillAlpha, 229, 80, 92);
    int secondaryStroke = Color.argb(strokeAlpha, 92, 138, 229);
    int secondaryFill = Color.argb(fillAlpha, 92, 138, 229);

    boolean isMapReady();

    void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState);

    void onResume();

    void setOnMapLoadedCallback(OnMapLoadedCallback onMapLoadedCallback);

    void loadMap();

    void onStart();

    void onLowMemory();

    void onSaveInstanceState(@NonNull Bundle bundle);

    void onPause();

    void onStop();

    void onDestroy();

    void setMyLocationEnabled(boolean b);

    void drawTarget(Alarm alarm);

    void drawMessageArea(Alarm alarm);

    void drawVisibleMessageAreas(List<VisibleMessageArea> visibleMessageAreas);

    void moveCamera(double lat, double lon, float zoom);

    void moveCamera(double lowerLeftLat, double lowerLeftLon, double upperRightLat, double upperRightLon, int paddingPx);

    default void moveCamera(LatLngBounds bounds, int paddingPx) {
        // Unpacks southwest as the lower-left corner and northeast as the upper-right corner.
        moveCamera (bounds.southwest.latitude, bounds.southwest.longitude, bounds.northeast.latitude, bounds.northeast.longitude, paddingPx);
    }

    IMarker addMarker(LatLng latLng);

    IMarker addMarker(MarkerData localMarker);

    float getCameraZoomLevel();

    GoogleMap getGoogleMap();

    @NonNull Point getScreenLocation(LatLng latLng);
}
