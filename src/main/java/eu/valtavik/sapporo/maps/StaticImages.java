/*
 * Builds a static map image URL for a two-part comma-separated coordinate string: a Google Static
 * Maps request when the configured base URL fails validation, and the tile server's static
 * endpoint otherwise.
 */
package eu.valtavik.sapporo.maps;

import android.content.Context;

import eu.valtavik.sapporo.R;

import timber.log.Timber;

public class StaticImages {

    public static String staticMapsUrlFor(final Context context, final String maplibreBaseUrl,
                                          final String coordinates, final String mapSize) {
        if (!CustomMapsUrlValidator.isValidCustomMapsUrl(maplibreBaseUrl))
            return "https://maps.google.com/maps/api/staticmap?center=" + coordinates +
                    "&zoom=15" + "&size=" + mapSize + "&sensor=false&markers=size:mid%7Ccolor:" +
                    "0xff0000%7Clabel:%7C" + coordinates + "&key=" + context.getString(R.string.google_maps_api_key);
        // The two parts are swapped, so "60.17,24.94" becomes "24.94,60.17" at zoom 15; any other
        // part count returns null.
        final String[] parts = coordinates.split(",");
        if (parts.length != 2) {
            Timber.w("Invalid location coordinates: %s", coordinates);
            return null;
        }
        return maplibreBaseUrl + "/styles/basic-preview/static/" + parts[1] + "," + parts[0] + ",15/" + mapSize + ".png";
    }
}
