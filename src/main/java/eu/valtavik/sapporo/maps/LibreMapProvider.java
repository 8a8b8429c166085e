/*
 * Initialises the MapLibre singleton with the context on construction, before onCreateView
 * inflates its map layout unattached.
 */
package eu.valtavik.sapporo.maps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.valtavik.sapporo.R;

import org.maplibre.android.MapLibre;

public class LibreMapProvider implements MapProvider {

    public LibreMapProvider(Context context) {
        MapLibre.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_secapp_map, container, false);
    }
}
