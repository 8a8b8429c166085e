/*
 * Converts raw geo data from two-value Double arrays into Google Maps LatLng values and normalises
 * colour strings into "#"-prefixed form.
 */
package eu.valtavik.sapporo.misc.utils;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class MapUtils {

  @Nullable
  public static LatLng extractLatLng(Double[] latLng) {
    // Anything other than exactly two non-null values, treated as latitude then longitude, yields
    // null.
    if (latLng == null || latLng.length != 2 || latLng[0] == null || latLng[1] == null) {
      return null;
    }
    return new LatLng(latLng[0], latLng[1]);
  }

  public static LatLng[] extractGeoarea(List<Double[]> geoareaInput) {
    // Invalid pairs become null and are dropped by compactMap; null input gives an empty array
    // rather than null.
    List<LatLng> fences = ListUtils.compactMap(geoareaInput, MapUtils::extractLatLng);
    LatLng[] fencesArray = new LatLng[]{};

    if (fences != null) {
      fencesArray = fences.toArray(fencesArray);
    }
    return fencesArray;
  }

  public static String extractAreaColor(String rawColorString) {
    if (TextUtils.isEmpty(rawColorString)) {
      return "";
    } else {
      String colorStr = rawColorString;
      // "0xFF00AA" becomes "#FF00AA", and a bare "FF00AA" gets "#" prepended; empty or null input
      // gives "".
      colorStr = colorStr.replace("0x", "#");
      if (!colorStr.startsWith("#")) {
        colorStr = "#" + colorStr;
      }
      return colorStr;
    }
  }
}
