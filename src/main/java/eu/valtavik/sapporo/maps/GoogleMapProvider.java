/*
 * Inflates the Google map layout for the map screen without attaching it to the container.
 */
package eu.valtavik.sapporo.maps;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.valtavik.sapporo.R;

public class GoogleMapProvider implements MapProvider {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_map_message, container, false);
    }
}
