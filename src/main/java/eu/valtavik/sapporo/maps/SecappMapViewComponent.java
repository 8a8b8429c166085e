/*
 * Wraps a MapLibre MapView behind MapViewComponent. It forwards the fragment lifecycle to the
 * view, loads a single raster-tile style once, and draws alarm targets, message areas and markers
 * as GeoJSON sources with style layers. It also shows a popup when a marker is tapped. Drawables
 * wait in mapDrawables until the style exists, and every add pass skips the ones already on the
 * map. Markers on the style are also kept in a map under their symbol layer id, which click
 * handling uses both to hit-test taps and to fill the popup. The user's position is pushed from
 * LocationService into the location component between resume and pause, but only once
 * setMyLocationEnabled(true) has created that component.
 */
package eu.valtavik.sapporo.maps;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.Alarm;
import eu.valtavik.sapporo.data.model.VisibleMessageArea;
import eu.valtavik.sapporo.maps.interfaces.IMarker;
import eu.valtavik.sapporo.maps.interfaces.ReloadableMarker;
import eu.valtavik.sapporo.misc.utils.DeviceUtils;
import eu.valtavik.sapporo.service.LocationService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.location.LocationComponent;
import org.maplibre.android.location.LocationComponentActivationOptions;
import org.maplibre.android.location.LocationComponentOptions;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.layers.FillLayer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.Property;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.Geometry;
import org.maplibre.geojson.Polygon;

import timber.log.Timber;

public class SecappMapViewComponent implements MapViewComponent {
    private final MapDisplayer mapDisplayer;
    private final Context context;
    /**
     * Tile path template appended to baseUrl; the map fills in {z}/{x}/{y} for each tile it
     * requests.
     */
    private final String path = "styles/basic-preview/512/{z}/{x}/{y}.png";
    private final String baseUrl;
    private MapLibreMap mapLibreMap;
    private MapView mapView;
    private OnMapLoadedCallback onMapLoadedCallback;
    private LocationComponent locationComponent;
    private Style mapStyle;
    /**
     * Shared by markers and areas through nextId, so every generated source and layer id is
     * distinct.
     */
    private int areaIdCounter = 0;
    /**
     * Every marker and area drawn, in insertion order; entries added before the style loads stay
     * here until addMapDrawables adds them.
     */
    private final List<MapDrawable> mapDrawables = new ArrayList<>();
    private View popupView;
    /**
     * Only markers already on the style, keyed by their symbol layer id, which is the layer filter
     * onMapClick passes to queryRenderedFeatures.
     */
    private final Map<String, MapMarker> markers = new HashMap<>();
    /**
     * Layer id of the marker whose popup is open, or null; togglePopupFor compares against it so a
     * second tap on the same marker closes the popup.
     */
    private String activePopupMarkerId = null;
    private boolean locationUpdatesRunning = false;
    /**
     * Set before getMapAsync, so repeated onResume calls can't start a second load while the first
     * one is still pending.
     */
    private boolean mapLoadRequested = false;

    public SecappMapViewComponent(final MapDisplayer mapDisplayer, final String baseUrl, final Context context) {
        this.mapDisplayer = mapDisplayer;
        this.baseUrl = baseUrl;
        this.context = context;
    }

    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        this.mapView = view.findViewById(R.id.mapView);
        this.mapView.onCreate(savedInstanceState);
        view.findViewById(R.id.osmCredit)
                .setOnClickListener(v -> {
                    final Intent i = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.openstreetmap.org/copyright"));
                    context.startActivity(i);
                });
    }

    public void onStart() {
        mapView.onStart();
    }

    public void onResume() {
        mapView.onResume();
        // Runs on every resume, but loadMap returns at once after the first request.
        loadMap();
        // Does nothing until setMyLocationEnabled has created the location component.
        watchLocation();
    }

    public void onSaveInstanceState(final Bundle outState) {
        mapView.onSaveInstanceState(outState);
    }

    public void onLowMemory() {
        mapView.onLowMemory();
    }

    public void onPause() {
        mapView.onPause();
        // Location updates end on pause so nothing feeds a paused map; onResume starts them again.
        stopLocationWatching();
    }

    public void onStop() {
        mapView.onStop();
    }

    public void onDestroy() {
        mapView.onDestroy();
    }

    public void loadMap() {
        if (mapLibreMap != null || mapLoadRequested)
            return;
        mapLoadRequested = true;
        // Joins base and path with exactly one slash, so a base of "tiles" and a base of "tiles/"
        // both become "tiles/styles/basic-preview/512/{z}/{x}/{y}.png".
        String finalUrl;
        if (baseUrl.endsWith("/"))
            finalUrl = baseUrl + path;
        else
            finalUrl = baseUrl + "/" + path;
        mapView.getMapAsync(mapLibre -> {
            mapLibre.setStyle(new Style.Builder()
                    .fromJson(rasterJson(finalUrl)), style -> {
                // These fields are only set once the style has loaded, so isMapReady stays false
                // until then and add() can rely on mapStyle.
                this.mapLibreMap = mapLibre;
                this.mapStyle = style;
                // The pending callback fires once and is then cleared.
                if (SecappMapViewComponent.this.onMapLoadedCallback != null) {
                    SecappMapViewComponent.this.onMapLoadedCallback.onMapLoaded();
                    SecappMapViewComponent.this.onMapLoadedCallback = null;
                }
                mapDisplayer.onShowMap();
                mapLibre.addOnMapClickListener(this::onMapClick);
                // Adds drawables queued earlier, whose add() returned early because mapStyle was
                // still null.
                addMapDrawables();
                mapLibre.addOnCameraIdleListener(mapDisplayer::onCameraMove);
                // Camera moves shift the marker on screen, so the open popup is re-anchored on
                // every move.
                mapLibre.addOnCameraMoveListener(this::repositionPopup);
                mapLibre.getUiSettings().setAttributionEnabled(false);
                mapLibre.getUiSettings().setLogoEnabled(false);
            });
            // Runs as soon as the map object exists, without waiting for the style. The MapView's
            // parent must be a ConstraintLayout, or the cast fails.
            addPopupViewToMapView();
        });
    }

    /**
     * Repeated calls only add pending entries, because added() reports true once an entry's
     * GeoJSON source exists.
     */
    private void addMapDrawables() {
        for (MapDrawable md : mapDrawables)
            if (!md.added())
                md.add();
    }

    public boolean isMapReady() {
        return mapLibreMap != null;
    }

    /**
     * Only one callback is held, so a second call before the map loads replaces the first; after
     * load the callback runs at once, on the calling thread.
     */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (isMapReady()) {
            callback.onMapLoaded();
            return;
        }
        onMapLoadedCallback = callback;
    }

    /**
     * Disabling before the component exists is a no-op. Enabling needs a loaded map, because the
     * component comes from mapLibreMap and activation uses mapStyle.
     */
    public void setMyLocationEnabled(final boolean enabled) {
        if (!enabled && locationComponent == null)
            return;
        if (locationComponent == null) {
            locationComponent = mapLibreMap.getLocationComponent();
            activateLocationComponent();
        }
        if (enabled)
            watchLocation();
        else
            stopLocationWatching();
        locationComponent.setLocationComponentEnabled(enabled);
    }

    public void drawTarget(final Alarm alarm) {
        // With a positive radius, the circle polygon is queued before the marker, so the marker's
        // layer is added later and draws above it; the marker itself is always added, titled with
        // the full target address.
        if (alarm.getTarget_radius() > 0) {
            final Polygon area = GeoArea.getAreaFromCircle(alarm.getTarget_lat(), alarm.getTarget_lon(),
                    alarm.getTarget_radius());
            mapDrawables.add(new MessageArea(nextId(), area, MapViewComponent.primaryStroke));
        }
        mapDrawables.add(new MapMarker(nextId(), alarm.getTarget_lat(), alarm.getTarget_lon(), R.drawable.ic_task_location,
                alarm.getFullTargetAddress()));
        this.addMapDrawables();
    }

    public void drawMessageArea(final Alarm alarm) {
        final String stringColor = alarm.getArea_color();
        // A null or empty color string falls back to secondaryStroke; otherwise Color.parseColor
        // accepts forms such as "#RRGGBB" and throws IllegalArgumentException on anything else.
        final int color = TextUtils.isEmpty(stringColor) ? MapViewComponent.secondaryStroke :
                Color.parseColor(stringColor);
        final Polygon area = alarm.getAreaGeometry();
        mapDrawables.add(new MessageArea(nextId(), area, color));
        addMapDrawables();
    }

    public void drawVisibleMessageAreas(final List<VisibleMessageArea> areas) {
        for (final VisibleMessageArea area : areas) {
            // There is no empty-string fallback here; an unparseable color throws before
            // addMapDrawables runs.
            final int color = Color.parseColor(area.getAreaColor());
            final Polygon geom = area.getAreaGeometry();
            mapDrawables.add(new MessageArea(nextId(), geom, color));
        }
        addMapDrawables();
    }

    public void moveCamera(final double lat, final double lng, final float zoom) {
        // Needs a loaded map, because mapLibreMap is null before the style callback.
        mapLibreMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom));
    }

    public void moveCamera(double southWestLat, double southWestLng, double northEastLat, double northEastLng,
            int padding) {
        mapLibreMap.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(northEastLat, northEastLng,
                southWestLat, southWestLng), padding));
    }

    public IMarker addMarker(final com.google.android.gms.maps.model.LatLng position) {
        // Shows a marker with the default task-location icon and no title; the caller changes or
        // removes it through the returned IMarker.
        return new MapMarker(nextId(), position.latitude, position.longitude, R.drawable.ic_task_location, null).show();
    }

    public IMarker addMarker(final MarkerData data) {
        return new MapMarker(nextId(), data).show();
    }

    public float getCameraZoomLevel() {
        // The camera zoom is a double and is narrowed to float.
        return (float) mapLibreMap.getCameraPosition().zoom;
    }

    public Point getScreenLocation(final com.google.android.gms.maps.model.LatLng position) {
        final PointF f = mapLibreMap.getProjection().toScreenLocation(new LatLng(position.latitude, position.longitude));
        // Projection gives float pixel coordinates, which are rounded to the nearest integer, so
        // 120.5 becomes 121.
        return new Point(Math.round(f.x), Math.round(f.y));
    }

    /**
     * Builds a version 8 style with one raster source and one fully opaque raster layer. finalUrl
     * is inserted into the tiles array without escaping, so it must not contain a double quote.
     */
    private String rasterJson(final String finalUrl) {
        return "{\n" +
                "  \"version\": 8,\n" +
                "  \"name\": \"Raster-only\",\n" +
                "  \"sources\": {\n" +
                "    \"my-raster\": {\n" +
                "      \"type\": \"raster\",\n" +
                "      \"tiles\": [\"" + finalUrl + "\"],\n" +
                "      \"attribution\": \"\u00a9 <a href=https://www.openstreetmap.org/copyright>OpenStreetMap</a> contributors\"\n" +
                "    }\n" +
                "  },\n" +
                "  \"layers\": [\n" +
                "    {\n" +
                "      \"id\": \"my-raster-layer\",\n" +
                "      \"type\": \"raster\",\n" +
                "      \"source\": \"my-raster\",\n" +
                "      \"paint\": { \"raster-opacity\": 1.0 }\n" +
                "    }\n" +
                "  ]\n" +
                "}";
    }

    /**
     * Turns the tap into a screen point and tests it against each marker's symbol layer. The first
     * hit goes to mapDisplayer.onMarkerClick, and if that doesn't consume it, the marker's popup
     * toggles. HashMap order is unspecified, so when markers overlap, which one is picked is not
     * fixed. A tap on no marker goes to mapDisplayer.onMapClick; if that is unconsumed, the popup
     * closes and false is returned.
     */
    private boolean onMapClick(final LatLng latLng) {
        final PointF pointf = mapLibreMap.getProjection().toScreenLocation(latLng);
        for (final String id : markers.keySet()) {
            final List<Feature> feats = mapLibreMap.queryRenderedFeatures(pointf, id);
            if (feats.isEmpty())
                continue;
            if (mapDisplayer.onMarkerClick(markers.get(id)))
                return true;
            togglePopupFor(id);
            return true;
        }
        if (mapDisplayer.onMapClick(new com.google.android.gms.maps.model.LatLng(latLng.getLatitude(),
                latLng.getLongitude())))
            return true;
        togglePopupFor(null);
        return false;
    }

    private void addPopupViewToMapView() {
        final ConstraintLayout cl = (ConstraintLayout) mapView.getParent();
        // Inflated against the parent to get layout params, then attached by hand and hidden until
        // a marker is tapped; tapping the popup closes it.
        popupView = mapDisplayer.getLayoutInflater().inflate(R.layout.marker_info, cl, false);
        popupView.setVisibility(View.GONE);
        cl.addView(popupView);
        popupView.setOnClickListener(v -> hidePopup());
    }

    private void togglePopupFor(final String markerId) {
        if (popupView == null)
            return;
        // A null id or the already open marker closes the popup, which gives toggle behaviour on
        // repeated taps.
        if (markerId == null || markerId.equals(activePopupMarkerId)) {
            hidePopup();
            return;
        }
        final MapMarker m = markers.get(markerId);
        if (m == null) {
            hidePopup();
            return;
        }
        final TextView titleView = popupView.findViewById(R.id.title), snippetView = popupView.findViewById(R.id.snippet);
        titleView.setText(m.title);
        if (!TextUtils.isEmpty(m.snippet)) {
            snippetView.setVisibility(View.VISIBLE);
            snippetView.setText(m.snippet);
        } else
            snippetView.setVisibility(View.GONE);
        // Unlike GONE, INVISIBLE lets the view be measured in the next layout pass. Positioning is
        // posted so the measured width and height reflect the new title and snippet before the
        // popup is shown.
        popupView.setVisibility(View.INVISIBLE);
        popupView.requestLayout();
        popupView.invalidate();
        activePopupMarkerId = markerId;
        popupView.post(() -> {
            positionPopupTo(m);
            popupView.setVisibility(View.VISIBLE);
        });
    }

    private void repositionPopup() {
        if (popupView == null || popupView.getVisibility() != View.VISIBLE)
            return;
        // The lookup fails once the active marker has been removed, and the popup then closes.
        final MapMarker m = markers.get(activePopupMarkerId);
        if (m == null)
            hidePopup();
        else
            positionPopupTo(m);
    }

    private void hidePopup() {
        popupView.setVisibility(View.GONE);
        activePopupMarkerId = null;
    }

    private void positionPopupTo(final MapMarker m) {
        final LatLng latLng = new LatLng(m.lat, m.lon);
        final PointF f = mapLibreMap.getProjection().toScreenLocation(latLng);
        // Centres the popup above the marker point, leaving 50 dp for the bottom-anchored icon: a
        // marker at x=300 with a 200 px wide popup gives X=200.
        popupView.setX(f.x - (popupView.getMeasuredWidth() / 2f));
        popupView.setY(f.y - popupView.getMeasuredHeight() - DeviceUtils.dpToPx(50));
    }

    /**
     * Increment first, so ids start at 1.
     */
    private int nextId() {
        areaIdCounter++;
        return areaIdCounter;
    }

    private void watchLocation() {
        // Without the location component there is nothing to feed, and the flag stops a second
        // subscription on repeated resumes.
        if (locationComponent == null || locationUpdatesRunning)
            return;
        Timber.i("Starting location updates to map");
        locationUpdatesRunning = true;
        LocationService.getUpdates(context, new LocationService.Callback() {
            @Override
            public void got(final Location location) {
                Timber.i("Got location update to map from %s", location.getProvider());
                // The component was activated without its own location engine, so these forced
                // updates are its only source of positions.
                locationComponent.forceLocationUpdate(location);
            }

            @Override
            public void got(final Throwable error) {
                Timber.w(error);
                // An error ends updates; they start again on the next resume or on
                // setMyLocationEnabled(true).
                stopLocationWatching();
            }

            @Override
            public boolean acceptLocationFromProvider(final String ignored) {
                return true;
            }
        });
    }

    /**
     * Clears the flag and unregisters even when no updates were running, so onPause can call it in
     * any state.
     */
    private void stopLocationWatching() {
        Timber.i("Stopping location updates to map");
        locationUpdatesRunning = false;
        LocationService.removeUpdates(context);
    }

    private void activateLocationComponent() {
        if (locationComponent == null)
            return;
        LocationComponentOptions locationOptions = LocationComponentOptions.builder(context)
                .pulseEnabled(true)
                .build();
        // With useDefaultLocationEngine(false) the component never requests locations itself;
        // mapStyle must be the loaded style.
        LocationComponentActivationOptions locationComponentActivationOptions =
                LocationComponentActivationOptions.builder(context, mapStyle)
                        .locationComponentOptions(locationOptions)
                        .useDefaultLocationEngine(false)
                        .build();
        locationComponent.activateLocationComponent(locationComponentActivationOptions);
    }

    @Override
    public GoogleMap getGoogleMap() {
        return null;
    }

    /**
     * Base for anything drawn through a GeoJSON source; a non-null geoJsonSource is what counts as
     * already added.
     */
    private abstract class MapDrawable {
        protected final String sourceId;
        protected final int index;
        GeoJsonSource geoJsonSource;

        public MapDrawable(final int index) {
            this.index = index;
            // The index comes from nextId, so no two drawables share this id.
            sourceId = "marker-source-" + index;
        }

        public boolean added() {
            return geoJsonSource != null;
        }

        abstract void add();
    }

    /**
     * Position and icon changes reach the map only through reload, while title and snippet are
     * read directly whenever the popup opens.
     */
    private class MapMarker extends MapDrawable implements ReloadableMarker {
        private final int resourceId;
        private double lat, lon;
        private final String markerLayerId, markerIconId;
        private Bitmap icon;
        private String title, snippet;
        private SymbolLayer layer;

        public MapMarker(final int index, final double lat, final double lon, final int resourceId, final String title) {
            super(index);
            this.lat = lat;
            this.lon = lon;
            this.resourceId = resourceId;
            this.title = title;
            this.markerLayerId = "marker-layer-" + index;
            this.markerIconId = "marker-icon-" + index;
        }

        public MapMarker(final int index, final MarkerData data) {
            this(index, data.getLatitude(), data.getLongitude(), R.drawable.ic_task_location, data.getTitle());
            icon = data.getIcon();
            snippet = data.getSnippet();
        }

        @Override
        public void add() {
            // Before the style loads, the marker stays pending in mapDrawables and is added on the
            // next addMapDrawables pass.
            if (mapStyle == null)
                return;
            final FeatureCollection fc = getFeatureCollection();
            geoJsonSource = new GeoJsonSource(sourceId, fc);
            mapStyle.addSource(geoJsonSource);
            addIcon();
            addLayer();
            // Registered only after its layer exists, so onMapClick never queries a layer that
            // isn't on the style.
            markers.put(markerLayerId, this);
        }

        public boolean isVisible() {
            // layer is null before add() and after remove(), so this needs an added marker.
            return "visible".equals(layer.getVisibility().getValue());
        }

        @Override
        public String getTitle() {
            return title;
        }

        public String getSnippet() {
            return snippet;
        }

        public com.google.android.gms.maps.model.LatLng getPosition() {
            return new com.google.android.gms.maps.model.LatLng(lat, lon);
        }

        public void setVisible(final boolean visible) {
            layer.setProperties(
                    PropertyFactory.visibility((visible ? Property.VISIBLE : Property.NONE))
            );
        }

        public void setTitle(final String title) {
            this.title = title;
        }

        public void setSnippet(final String snippet) {
            this.snippet = snippet;
        }

        public void setPosition(final com.google.android.gms.maps.model.LatLng position) {
            lat = position.latitude;
            lon = position.longitude;
        }

        public void setIcon(final Bitmap icon) {
            this.icon = icon;
        }

        public void remove() {
            // The layer goes before its source, because a source still used by a layer can't be
            // removed. Dropping the marker from both collections stops it being re-added or hit by
            // clicks.
            mapStyle.removeLayer(layer);
            mapStyle.removeSource(geoJsonSource);
            mapStyle.removeImage(markerIconId);
            geoJsonSource = null;
            layer = null;
            mapDrawables.remove(this);
            markers.remove(markerLayerId);
        }

        public void reload() {
            // Pushes the current lat/lon into the existing source, then recreates the image and
            // layer so a new Bitmap shows. addLayer always makes the layer visible, so a hidden
            // marker is hidden again afterwards.
            geoJsonSource.setGeoJson(getFeatureCollection());
            final boolean vis = isVisible();
            mapStyle.removeLayer(layer);
            mapStyle.removeImage(markerIconId);
            addIcon();
            addLayer();
            if (!vis)
                setVisible(false);
        }

        MapMarker show() {
            // Added to the map at once if the style is loaded, otherwise when loading finishes.
            mapDrawables.add(this);
            addMapDrawables();
            return this;
        }

        private FeatureCollection getFeatureCollection() {
            // GeoJSON points take longitude first, hence the (lon, lat) order.
            return FeatureCollection.fromFeatures(Collections
                    .singletonList(Feature.fromGeometry(org.maplibre.geojson.Point.fromLngLat(lon, lat))));
        }

        private void addIcon() {
            // A supplied Bitmap takes precedence over resourceId; if the drawable can't be loaded,
            // no image is registered under markerIconId.
            if (icon != null)
                mapStyle.addImage(markerIconId, icon);
            else {
                final Drawable d = ContextCompat.getDrawable(context, resourceId);
                if (d == null) {
                    Timber.e("Failed to load marker drawable");
                    return;
                }
                mapStyle.addImage(markerIconId, d);
            }
        }

        private void addLayer() {
            // Allowing overlap and ignoring placement keeps every marker drawn even when icons
            // collide; the bottom anchor puts the icon's tip on the coordinate.
            layer = new SymbolLayer(markerLayerId, sourceId)
                    .withProperties(
                            PropertyFactory.iconImage(markerIconId),
                            PropertyFactory.iconAllowOverlap(true),
                            PropertyFactory.iconIgnorePlacement(true),
                            PropertyFactory.iconAnchor(Property.ICON_ANCHOR_BOTTOM),
                            PropertyFactory.iconSize(1f)
                    );
            layer.setProperties(PropertyFactory.visibility(Property.VISIBLE));
            mapStyle.addLayer(layer);
        }
    }

    /**
     * Drawn as a 40% opaque fill plus a 2 px outline in the same color; it is never put in
     * markers, so taps on it are not caught.
     */
    private class MessageArea extends MapDrawable {
        private final Geometry areaGeometry;
        private final int areaColor;
        private final String fillId, outlineId, areaId;

        public MessageArea(final int index, final Geometry areaGeometry, final int areaColor) {
            super(index);
            this.areaGeometry = areaGeometry;
            this.areaColor = areaColor;
            this.areaId = "visible-area-source-" + index;
            this.fillId = "visible-area-fill-" + index;
            this.outlineId = "visible-area-outline-" + index;
        }

        @Override
        public void add() {
            if (mapStyle == null)
                return;

            // The source starts empty and receives the geometry only after both layers are on the
            // style.
            geoJsonSource = new GeoJsonSource(areaId);

            final FillLayer fillLayer = new FillLayer(fillId, areaId)
                    .withProperties(
                            PropertyFactory.fillColor(areaColor),
                            PropertyFactory.fillOpacity(0.4f)
                    );

            final LineLayer outlineLayer = new LineLayer(outlineId, areaId)
                    .withProperties(
                            PropertyFactory.lineColor(areaColor),
                            PropertyFactory.lineWidth(2f)
                    );

            mapStyle.addSource(geoJsonSource);
            mapStyle.addLayer(fillLayer);
            mapStyle.addLayer(outlineLayer);
            geoJsonSource.setGeoJson(areaGeometry);
        }
    }
}
