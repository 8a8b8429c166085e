package eu.valtavik.sapporo.maps;

import static java.lang.Math.asin;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.toDegrees;
import static java.lang.Math.toRadians;

import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.maplibre.geojson.Point;
import org.maplibre.geojson.Polygon;

/**
 * An area given either as a polygon of latlngs or as a center with a radius; when both are set,
 * the polygon wins.
 */
public interface GeoArea {

    /**
     * Returns the Polygon of the given GeoArea
     */
    @Nullable
    default Polygon getAreaGeometry() {
        Polygon geometry = getAreaFromLatLngs();
        if(geometry != null) {
            return geometry;
        } else {
            return getAreaFromCircle();
        }
    }

    /**
     * Get Polygon calculated from this GeoAreas latlngs.
     */
    @Nullable
    default Polygon getAreaFromLatLngs() {
        GeoAreaData geoareaData = getGeoareaData();
        // Fewer than three points cannot enclose an area, so such data falls through to the
        // circle.
        if (geoareaData!=null && geoareaData.latLngs!=null && geoareaData.latLngs.length >= 3) {
            return GeoArea.getAreaFromLatLngs(geoareaData.latLngs);
        }
        return null;
    }

    /**
     * Get Polygon calculated from the given latlngs.
     */
    private static Polygon getAreaFromLatLngs(LatLng[] latLngs) {
        List<Point> coords = new ArrayList<>();
        // GeoJSON points take longitude first, the reverse of LatLng.
        for (LatLng ll : latLngs) coords.add(Point.fromLngLat(ll.longitude, ll.latitude));
        // A GeoJSON ring must be closed, so the first point is appended again when needed.
        if (!coords.isEmpty() && !coords.get(0).equals(coords.get(coords.size() - 1))) {
            coords.add(coords.get(0));
        }
        return Polygon.fromLngLats(Collections.singletonList(coords));
    }

    /**
     * Get Polygon circle drawn from this GeoAreas radius.
     */
    @Nullable
    default Polygon getAreaFromCircle() {
        GeoAreaData geoareaData = getGeoareaData();
        if (geoareaData!=null && geoareaData.lat!=null && geoareaData.lon!=null && geoareaData.radius!=null) {
            return GeoArea.getAreaFromCircle(geoareaData.lat, geoareaData.lon, geoareaData.radius);
        }
        return null;
    }

    /**
     * Builds a closed circular polygon around the given center.
     * @param  lat double, latitude of center of circle
     * @param  lon double, longitude of center of circle
     * @param  rad double, radius of circle in meters
     * @return Polygon
     */
    static Polygon getAreaFromCircle(double lat, double lon, double rad) {
        // Mean earth radius in meters; dividing the radius by it gives the angular distance in
        // radians, e.g. 1000 m gives about 0.000157.
        double EARTH_RADIUS = 6371008.8;

        final double latRad = toRadians(lat);
        final double lonRad = toRadians(lon);
        final double ang = rad / EARTH_RADIUS;

        final int POINTS = 128;
        List<Point> points = new ArrayList<>(POINTS + 1);

        // The loop runs to POINTS inclusive, so 129 points are made; the last has theta 2π and
        // lands on the first point, up to rounding.
        for (int i = 0; i <= POINTS; i++) {
            double theta = 2 * Math.PI * i / POINTS;
            double sinLat = sin(latRad);
            double cosLat = cos(latRad);
            double sinAng = sin(ang);
            double cosAng = cos(ang);
            double sinTheta = sin(theta);
            double cosTheta = cos(theta);
            // Destination point on a sphere from the center, at angular distance ang and bearing
            // theta measured clockwise from north.
            double newLat = asin(sinLat * cosAng + cosLat * sinAng * cosTheta);
            double newLon = lonRad + atan2(sinTheta * sinAng * cosLat, cosAng - sinLat * sin(newLat));
            // Normalizes longitude to [-180, 180); e.g. 190 becomes (190 + 540) % 360 - 180 =
            // -170. Adding 540 keeps the dividend positive so % cannot go negative.
            newLon = (toDegrees(newLon) + 540) % 360 - 180;
            points.add(Point.fromLngLat(newLon, toDegrees(newLat)));
        }

        // A GeoJSON ring must be closed; rounding can leave the last point slightly off the first,
        // so the first is appended again.
        if (!points.isEmpty() && !points.get(0).equals(points.get(points.size() - 1))) {
            points.add(points.get(0));
        }
        return Polygon.fromLngLats(Collections.singletonList(points));
    }

    GeoAreaData getGeoareaData();

    public static class GeoAreaData {
        public Double lat;
        public Double lon;
        public Double radius;
        public LatLng[] latLngs;

        public GeoAreaData(Double lat, Double lon, Double radius, LatLng[] latLngs) {
            this.lat = lat;
            this.lon = lon;
            this.radius = radius;
            this.latLngs = latLngs;
        }
    }
}
