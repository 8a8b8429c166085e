/*
 * Adapts a Google MapView to MapViewComponent. The host forwards its lifecycle calls, which reach
 * the MapView only when the layout holds R.id.map. onResume asks for the map asynchronously, and
 * onMapReady stores it, registers this object as click, marker, camera and info-window listener,
 * then tells the MapDisplayer the map is shown. Map events go back to the displayer, with markers
 * wrapped in GoogleMarker. The camera moves and drawVisibleMessageAreas return quietly before the
 * map arrives, while the other drawing, marker and query methods need it already set.
 */
package eu.valtavik.sapporo.maps;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.Alarm;
import eu.valtavik.sapporo.data.model.VisibleMessageArea;
import eu.valtavik.sapporo.maps.interfaces.AnchorableMarker;
import eu.valtavik.sapporo.maps.interfaces.IMarker;
import eu.valtavik.sapporo.misc.utils.DeviceUtils;
import eu.valtavik.sapporo.ui.views.CustomInfoWindowAdapter;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * One object implements every listener interface so initMap can register this instance for all map
 * events.
 */
public class GoogleMapComponent implements MapViewComponent, OnMapReadyCallback,
        GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMarkerDragListener,
        GoogleMap.OnCameraMoveListener, GoogleMap.OnInfoWindowClickListener {

    /**
     * Found in onViewCreated; stays null if the layout has no R.id.map, and then every lifecycle
     * forward is skipped.
     */
    private MapView mapView;
    /**
     * Null until onMapReady; isMapReady and loadMap test it.
     */
    private GoogleMap googleMap;
    /**
     * Receives map events and supplies the inflater for the info window adapter.
     */
    private final MapDisplayer mapDisplayer;

    public GoogleMapComponent(MapDisplayer mapDisplayer) {
        this.mapDisplayer = mapDisplayer;
    }

    @Override
    public boolean isMapReady() {
        return googleMap != null;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // Gets the MapView from the XML layout and creates it
        mapView = v.findViewById(R.id.map);
        // Must precede the other MapView lifecycle calls; the saved state is handed on so the
        // MapView can restore itself.
        if (mapView != null) mapView.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Without a MapView there is nothing to resume, and returning here keeps loadMap from
        // using a null view.
        if (mapView == null) return;
        mapView.onResume();
        // Requests the map on every resume until it has arrived; after that loadMap does nothing.
        loadMap();
    }

    @Override
    public void loadMap() {
        // Guarded only on googleMap, so mapView must already be set; the result arrives later
        // through onMapReady.
        if (googleMap == null) mapView.getMapAsync(this);
    }

    // Methods Of MapView
    @Override
    public void onStart() {
        if (mapView != null) mapView.onStart();
    }

    @Override
    public void onLowMemory() {
        if (mapView != null) mapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mapView != null) mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        if (mapView != null) mapView.onPause();
    }

    @Override
    public void onStop() {
        if (mapView != null) mapView.onStop();
    }

    @Override
    public void onDestroy() {
        if (mapView != null) mapView.onDestroy();
    }



    @Override
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        // Needs a ready map; the method reference adapts this interface's callback to the Google
        // callback type.
        googleMap.setOnMapLoadedCallback(callback::onMapLoaded);
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        // Stored first so isMapReady turns true and the other methods can use the map before the
        // displayer is told.
        this.googleMap = googleMap;
        initMap(googleMap);
        // Called last, after the listeners are registered, so whatever the displayer draws or
        // triggers is already handled.
        mapDisplayer.onShowMap();
    }

    /**
     * Registers the listeners and UI settings on the Google Map.
     */
    private void initMap(GoogleMap googleMap) {
        if (googleMap != null) {
            googleMap.setOnMapClickListener(this);
            googleMap.setOnMarkerClickListener(this);
            googleMap.setOnMarkerDragListener(this);
            googleMap.setOnInfoWindowClickListener(this);
            googleMap.setOnCameraMoveListener(this);
            // The info window views are built with the displayer's inflater.
            googleMap.setInfoWindowAdapter(new CustomInfoWindowAdapter(this.mapDisplayer.getLayoutInflater()));
            // Disables 3D tilt gestures
            googleMap.getUiSettings().setTiltGesturesEnabled(false);
        }
    }

    @Override
    public void onCameraMove() {
        mapDisplayer.onCameraMove();
    }

    @Override
    public void onInfoWindowClick(@NonNull Marker marker) {
        float currentZoom = getCameraZoomLevel();
        Timber.d("ZOOM!");
        // Moves 1/2.9 of the remaining way to the maximum zoom: at zoom 10 with a maximum of 21
        // the new zoom is 10 + 11 / 2.9 ≈ 13.79, and at the maximum it stays unchanged.
        float newZoom = currentZoom + (googleMap.getMaxZoomLevel() - currentZoom) / MAGIC_ZOOM_CONSTANT;
        // Centres on the tapped marker at that zoom, without animation.
        moveCamera(marker.getPosition().latitude, marker.getPosition().longitude, newZoom);
    }

    /**
     * The drag callbacks are required by the listener; drags on markers from addMarker(LatLng)
     * have no further effect here.
     */
    @Override
    public void onMarkerDrag(@NonNull Marker marker) {
    }

    @Override
    public void onMarkerDragEnd(@NonNull Marker marker) {
    }

    @Override
    public void onMarkerDragStart(@NonNull Marker marker) {
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // The displayer's boolean result is dropped because Google's click listener returns
        // nothing.
        mapDisplayer.onMapClick(latLng);
    }

    @Override
    public boolean onMarkerClick(@NonNull Marker marker) {
        // A new wrapper is made on each click; GoogleMarker equality lets the displayer match it
        // to one it kept earlier. Returning true tells Google Maps the click is consumed, so its
        // default centring and info window are skipped.
        return mapDisplayer.onMarkerClick(new GoogleMarker(marker));
    }

    @SuppressLint("MissingPermission")
    @Override
    public void setMyLocationEnabled(boolean enable) {
        // The permission lint check is suppressed, so location permission must be granted before
        // enabling; the map must also be ready.
        googleMap.setMyLocationEnabled(enable);
    }

    @Override
    public void drawTarget(Alarm alarm) {
        // A radius of zero or less draws only the marker, no circle.
        if (alarm.getTarget_radius() > 0) {
            googleMap.addCircle(new CircleOptions()
                    .center(alarm.getTargetLocation())
                    .radius(alarm.getTarget_radius())  // radius in metres
                    .fillColor(primaryFill)
                    .strokeColor(primaryStroke)
                    .strokeWidth(DeviceUtils.dpToPx(1)));
        }
        // The marker is titled with the alarm's full target address.
        googleMap.addMarker(new MarkerOptions().position(alarm.getTargetLocation()).title(alarm.getFullTargetAddress()));
    }

    @Override
    public void drawMessageArea(Alarm alarm) {
        int strokeColor;
        int fillColor;

        String color = alarm.getArea_color();
        // Alarms without a colour fall back to the secondary colours.
        if (TextUtils.isEmpty(color)) {
            strokeColor = secondaryStroke;
            fillColor = secondaryFill;
        } else {
            // The alpha is replaced, not blended: "#FF0000" gives stroke 0x64FF0000 (alpha 100)
            // and fill 0x28FF0000 (alpha 40).
            strokeColor = ColorUtils.setAlphaComponent(Color.parseColor(color), strokeAlpha);
            fillColor = ColorUtils.setAlphaComponent(strokeColor, fillAlpha);
        }

        LatLng[] geoarea = alarm.getGeoarea();
        // A non-empty polygon is preferred; otherwise the alarm's centre and radius draw a circle.
        if (geoarea != null && geoarea.length > 0) {
            PolygonOptions polygon = new PolygonOptions()
                    .strokeColor(strokeColor)
                    .fillColor(fillColor)
                    .strokeWidth(DeviceUtils.dpToPx(1))
                    .add(geoarea);
            googleMap.addPolygon(polygon);
        } else {
            LatLng latLng = new LatLng(alarm.getLat(), alarm.getLon());
            double radius = alarm.getRadius();  // radius in metres
            googleMap.addCircle(new CircleOptions()
                    .center(latLng)
                    .radius(radius)
                    .fillColor(fillColor)
                    .strokeColor(strokeColor)
                    .strokeWidth(DeviceUtils.dpToPx(1)));
        }
    }

    @Override
    public void drawVisibleMessageAreas(List<VisibleMessageArea> visibleMessageAreas) {
        if (googleMap != null) {
            // Options are built first as plain objects so only the actual map calls need the main
            // thread.
            List<Object> geoAreas = new ArrayList<>();
            for (VisibleMessageArea visibleMessageArea : visibleMessageAreas) {
                // Each area's colour is parsed directly, so every area must carry a string that
                // Color.parseColor accepts or it throws.
                int strokeColor = ColorUtils.setAlphaComponent(Color.parseColor(visibleMessageArea.getAreaColor()), strokeAlpha);
                int fillColor = ColorUtils.setAlphaComponent(strokeColor, fillAlpha);

                // An empty point array falls back to a circle from the area's centre and radius.
                if (visibleMessageArea.latLngs().length > 0) {
                    geoAreas.add(new PolygonOptions()
                            .strokeColor(strokeColor)
                            .fillColor(fillColor)
                            .strokeWidth(DeviceUtils.dpToPx(1))
                            .add(visibleMessageArea.latLngs()));
                } else {
                    LatLng latLng = new LatLng(visibleMessageArea.getLat(), visibleMessageArea.getLon());
                    double radius = visibleMessageArea.getRadius();  // radius in metres

                    geoAreas.add(new CircleOptions()
                            .center(latLng)
                            .radius(radius)
                            .fillColor(fillColor)
                            .strokeColor(strokeColor)
                            .strokeWidth(DeviceUtils.dpToPx(1)));
                }
            }
            if (!geoAreas.isEmpty()) {
                // Google map objects must be added on the main thread; an empty list posts
                // nothing.
                new Handler(Looper.getMainLooper()).post(() -> {
                    for (Object geoArea : geoAreas) {
                        if (geoArea instanceof PolygonOptions) {
                            googleMap.addPolygon((PolygonOptions) geoArea);
                        } else if (geoArea instanceof CircleOptions) {
                            googleMap.addCircle((CircleOptions) geoArea);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void moveCamera(double lat, double lon, float zoom) {
        if (googleMap == null) return;
        // Jumps without animation; zoom follows Google's zoom levels.
        CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), zoom);
        googleMap.moveCamera(center);
    }

    @Override
    public void moveCamera(double lowerLeftLat, double lowerLeftLon, double upperRightLat,
                           double upperRightLon, int paddingPx) {
        if (googleMap == null) return;
        // LatLngBounds throws if the lower-left latitude is above the upper-right one.
        LatLngBounds bounds = new LatLngBounds(new LatLng(lowerLeftLat, lowerLeftLon),
                new LatLng(upperRightLat, upperRightLon));
        // The padding is in pixels and keeps the bounds that far inside the view edges.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, paddingPx);
        googleMap.moveCamera(cameraUpdate);
    }

    @Override
    public IMarker addMarker(LatLng latLng) {
        Marker marker = googleMap.addMarker(new MarkerOptions().position(latLng));
        // Draggable so the user can move it; the drag callbacks here do nothing with it.
        marker.setDraggable(true);
        return new GoogleMarker(marker);
    }

    @Override
    public IMarker addMarker(MarkerData localMarker) {
        MarkerOptions markerOptions = new MarkerOptions()
                .position(new LatLng(localMarker.getLatitude(), localMarker.getLongitude()))
                .title(localMarker.getTitle());
        // Icon and snippet are optional; without them Google's default pin and no snippet are
        // used.
        if (localMarker.getIcon() != null) {
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(localMarker.getIcon()));
        }
        if (localMarker.getSnippet() != null) {
            markerOptions.snippet(localMarker.getSnippet());
        }
        return new GoogleMarker(googleMap.addMarker(markerOptions));
    }

    @Override
    public float getCameraZoomLevel() {
        // Needs a ready map.
        return googleMap.getCameraPosition().zoom;
    }

    @Override
    public GoogleMap getGoogleMap() {
        return googleMap;
    }

    @NonNull
    @Override
    public Point getScreenLocation(LatLng latLng) {
        // Returns pixel coordinates relative to the map view for the given position.
        return googleMap.getProjection().toScreenLocation(latLng);
    }

    /**
     * Wraps a Google Marker behind AnchorableMarker; each call forwards to the wrapped marker.
     */
    private static class GoogleMarker implements AnchorableMarker {
        final Marker marker;

        public GoogleMarker(Marker marker) {
            this.marker = marker;
        }

        @Override
        public boolean isVisible() {
            return marker.isVisible();
        }

        @Override
        public String getTitle() {
            return marker.getTitle();
        }

        @Override
        public String getSnippet() {
            return marker.getSnippet();
        }

        @Override
        public LatLng getPosition() {
            return marker.getPosition();
        }

        @Override
        public void setVisible(boolean visible) {
            marker.setVisible(visible);
        }

        @Override
        public void setTitle(String title) {
            marker.setTitle(title);
        }

        @Override
        public void setSnippet(String s) {
            marker.setSnippet(s);
        }

        @Override
        public void setPosition(LatLng position) {
            marker.setPosition(position);
        }

        @Override
        public void setIcon(Bitmap icon) {
            // The bitmap is converted to a Google descriptor each time it is set.
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
        }

        @Override
        public void setAnchor(float deviation, float v) {
            // The values are fractions of the icon size, so (0.5, 1) anchors the icon's bottom
            // centre at the position.
            marker.setAnchor(deviation, v);
        }

        @Override
        public void remove() {
            marker.remove();
        }


        @Override
        public int hashCode() {
            // Hashing and equality follow the wrapped marker, so two wrappers made for the same
            // marker are equal and find each other in sets or maps.
            return marker.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof GoogleMarker) {
                GoogleMarker gm = (GoogleMarker) obj;
                return marker.equals(gm.marker);
            } else return false;
        }
    }
}
