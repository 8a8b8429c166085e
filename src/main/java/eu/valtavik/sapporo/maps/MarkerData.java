/*
 * Immutable value holding one marker's title, an optional icon, an optional snippet and its
 * position as separate latitude and longitude doubles; the getters only return the stored values.
 */
package eu.valtavik.sapporo.maps;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;

/**
 * What a map component needs to draw one marker; icon and snippet are optional.
 */
public class MarkerData {
    private final Bitmap icon;
    private final double latitude;
    private final double longitude;
    private final String title;
    private final String snippet;

    /**
     * Reads both coordinates from position here, so a null position throws NullPointerException;
     * icon and snippet may be null.
     */
    public MarkerData(Bitmap icon, LatLng position, String title, String snippet) {
        this.icon = icon;
        this.latitude = position.latitude;
        this.longitude = position.longitude;
        this.title = title;
        this.snippet = snippet;
    }

    public MarkerData(double latitude, double longitude, String title) {
        // This form leaves icon and snippet null, so getIcon and getSnippet return null for such
        // markers.
        this.icon = null;
        this.latitude = latitude;
        this.longitude = longitude;
        this.title = title;
        this.snippet = null;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
