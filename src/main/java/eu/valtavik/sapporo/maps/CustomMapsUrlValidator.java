package eu.valtavik.sapporo.maps;

import android.content.Context;
import android.text.TextUtils;

import eu.valtavik.sapporo.misc.PreferencesHelper;

public class CustomMapsUrlValidator {

    public static boolean hasValidCustomMapsUrl(Context context) {
        final String netCustomMapsUrl = new PreferencesHelper().getCustomMapsUrl(context);
        return isValidCustomMapsUrl(netCustomMapsUrl);
    }

    public static boolean isValidCustomMapsUrl(String netCustomMapsUrl) {
        return !TextUtils.isEmpty(netCustomMapsUrl) && netCustomMapsUrl.startsWith("https://");
    }
}
