/*
 * Holds one message's visible map area as parsed from JSON, a centre, radius, colour and list of
 * coordinate pairs, and hands it to map code through GeoArea, with colour and polygon conversion
 * done by MapUtils.
 */
package eu.valtavik.sapporo.data.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import eu.valtavik.sapporo.maps.GeoArea;
import eu.valtavik.sapporo.misc.utils.MapUtils;

import java.util.List;

public class VisibleMessageArea implements GeoArea {
    private long id;
    private Double lat;
    private Double lon;
    private Double radius;
    @SerializedName("area_color")
    private String areaColor;
    private List<Double[]> geoarea;

    public long getId() {
        return id;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLon() {
        return lon;
    }

    public Double getRadius() {
        return radius;
    }

    public String getAreaColor() {
        return MapUtils.extractAreaColor(areaColor);
    }

    public List<Double[]> getGeoarea() {
        return geoarea;
    }

    public LatLng[] latLngs() {
        return MapUtils.extractGeoarea(geoarea);
    }

    public LatLng latLng() {
        // Boxed coordinates stay null when absent, so this returns null instead of failing while
        // unboxing.
        if(lat == null || lon == null)
            return null;

        return new LatLng(lat, lon);
    }


    @Override
    public GeoArea.GeoAreaData getGeoareaData() {
        // Builds new data on each call, converting the coordinate list again each time.
        return new GeoArea.GeoAreaData(this.lat, this.lon, this.radius, this.latLngs());
    }
}
