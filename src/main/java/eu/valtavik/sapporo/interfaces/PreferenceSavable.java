package eu.valtavik.sapporo.interfaces;

import android.content.SharedPreferences;

/**
 *  PreferenceSavable
 */
public interface PreferenceSavable {
    /**
     * Get a sharedPreferences and retrive all the relative data.
     * @param preferences
     */
    void readObjectStateFromPreferences(SharedPreferences preferences);
    /**
     * Get a sharedPreferences and store all the data attributes in a key value pairs.
     * @param preferences
     */
    void saveObjectStateToPreferences(SharedPreferences preferences);


}
