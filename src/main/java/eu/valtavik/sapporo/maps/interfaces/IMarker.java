/*
 * Defines what a map marker wrapper exposes: reading and changing its position, title and snippet,
 * setting its icon and visibility, and removing it.
 */
package eu.valtavik.sapporo.maps.interfaces;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;

public interface IMarker {

    LatLng getPosition();

    String getTitle();

    String getSnippet();

    void setVisible(boolean visible);

    boolean isVisible();

    void setIcon(Bitmap icon);

    void setPosition(LatLng latLng);

    void setTitle(String title);

    void setSnippet(String snippet);

    void remove();
}
