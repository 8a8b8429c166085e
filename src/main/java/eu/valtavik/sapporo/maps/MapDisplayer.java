/*
 * Callbacks a map backend sends to its host screen, plus the inflater for info windows.
 */
package eu.valtavik.sapporo.maps;

import android.view.LayoutInflater;

import com.google.android.gms.maps.model.LatLng;

import eu.valtavik.sapporo.maps.interfaces.IMarker;

public interface MapDisplayer {
    void onShowMap();
    void onCameraMove();
    boolean onMapClick(LatLng latLng);
    boolean onMarkerClick(IMarker marker);
    LayoutInflater getLayoutInflater();
}
