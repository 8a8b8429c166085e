/*
 * Reads the company id preference as a long, whether it was stored as a long or an int.
 */
package eu.valtavik.sapporo.misc;

import android.content.SharedPreferences;

public class PreferenceMapper {
    private final SharedPreferences preferences;

    public PreferenceMapper(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public long getMainCompanyId() {
        try {
            return preferences.getLong("company_id", -1);
        } catch (ClassCastException e) {
            // An int-stored value makes getLong throw, so it is reread as an int; a missing value
            // gives -1.
            return preferences.getInt("company_id", -1);
        }
    }
}
