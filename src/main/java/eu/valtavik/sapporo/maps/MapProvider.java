/*
 * Creates a map backend's root view from a layout.
 */
package eu.valtavik.sapporo.maps;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface MapProvider {
    View onCreateView(LayoutInflater inflater, ViewGroup container);
}
