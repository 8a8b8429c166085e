/*
 * Fills the map's standard marker info window with a custom layout that shows the marker's title
 * and snippet. The layout is inflated on first use, and the same view is refilled for every marker
 * shown after that.
 */
package eu.valtavik.sapporo.ui.views;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import eu.valtavik.sapporo.R;

public class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private LayoutInflater mInflater;
    private View mView = null;

    public CustomInfoWindowAdapter(final LayoutInflater layInf) {
        mInflater = layInf;
    }

    @Override
    public View getInfoWindow(final Marker marker) {
        // Returning null keeps the default window frame, filled by getInfoContents.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getInfoContents(Marker marker) {
        // Inflated once with no parent and then kept, so each later call only rewrites the two
        // text fields.
        if (mView == null) {
            mView = mInflater.inflate(R.layout.custom_map_popup, null);
        }
        TextView title = (TextView) mView.findViewById(R.id.title);
        title.setText(marker.getTitle());
        TextView snippet = (TextView) mView.findViewById(R.id.snippet);
        snippet.setText(marker.getSnippet());
        return mView;
    }
}
