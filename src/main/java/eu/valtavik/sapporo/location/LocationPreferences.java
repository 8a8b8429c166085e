package eu.valtavik.sapporo.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.location.Priority;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import timber.log.Timber;

/**
 * Manages location-related preferences, such as activation status, locations,
 * intervals, priority, and timestamps. Uses {@link SharedPreferences} to store and retrieve these
 * values and provides static methods for easy access from other components.
 */

public class LocationPreferences {

    /**
     * These key strings are names already persisted on devices. Changing one leaves previously
     * saved values unread.
     */
    public static final String PREFERENCES_LOCATION_ALLOW_USAGE = "location_usage";
    public static final String PREFERENCES_LOCATION_TIMESTAMP = "location_timestamp";
    public static final String PREFERENCES_LAT = "lat";
    public static final String PREFERENCES_LON = "lon";
    public static final String PREFERENCES_LOCATION = "location";
    public static final String PREFERENCES_LOCATIONS_DISABLED_BY_USER = "locations_disableb_by_user";

    public static final String LAST_SENT_LOCATION = "last_sent_location";
    public static final String LAST_LOCATION_UPDATER_START = "last_location_updater_start";

    public static final String PREFERENCES_LOCATION_KEEPALIVE_TIMESTAMP = "location_keep-alive_timestamp";

    public static final String EXTRA_GCM_UPDATE_LOCATION_NOW = "update_location_now";
    public static final String EXTRA_LOCATION_PRIORITY_STRING = "location_priority_string";
    public static final String EXTRA_LOCATION_PRIORITY_HIGH_ACCURACY = "location_high_accuracy";
    public static final String EXTRA_LOCATION_PRIORITY_BALANCED_POWER_ACCURACY = "location_balanced_power_accuracy";
    public static final String EXTRA_LOCATION_PRIORITY_LOW_POWER = "location_low_power";
    /**
     * The NO_POWER name maps to Priority.PRIORITY_PASSIVE in both directions.
     */
    public static final String EXTRA_LOCATION_PRIORITY_NO_POWER = "location_no_power";
    public static final String EXTRA_LOCATION_UPDATE_RUNNING = "location_update_running";
    public static final String EXTRA_LOCATION_UPDATE_INTERVAL = "location_update_interval";
    public static final String EXTRA_LOCATION_INTERVAL_STRING = "location_interval_string";
    public static final String EXTRA_LOCATION_CURRENT_PRIORITY = "location_current_priority";

    public static final int DEFAULT_LOCATION_MEDIUM_ACCURACY = 500;
    public static final int DEFAULT_LOCATION_LOW_ACCURACY = 2000;
    public static final int DEFAULT_LOCATION_VERY_LOW_ACCURACY = 10000;
    public static final int DEFAULT_LOCATION_HIGH_ACCURACY = 200;

    /**
     * Serves as the int fallback and, in getLocationUpdatePriority, as a default string that is
     * numeric and matches no name.
     */
    public static final int DEFAULT_LOCATION_PRIORITY = Priority.PRIORITY_HIGH_ACCURACY;

    /**
     * 3600 * 1000 = 3,600,000 ms, which fits in int arithmetic. It must stay equal to the seconds
     * constant times 1000.
     */
    public static final long DEFAULT_LOCATION_UPDATE_INTERVAL = 3600 * 1000; // every hour
    public static final long DEFAULT_LOCATION_UPDATE_INTERVAL_SECONDS = 3600; // every hour

    /**
     * Retrieves the interval for location updates from {@link PreferenceManager}.
     *
     * @param context Application context.
     * @return location update interval in milliseconds
     */
    public static long getLocationUpdateInterval(final Context context) {
        long interval = DEFAULT_LOCATION_UPDATE_INTERVAL;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The value is stored as a string of seconds, so "900" gives 900,000 ms. A non-numeric
            // string (NumberFormatException) or a value saved with another type
            // (ClassCastException) is caught and yields the one-hour default.
            long intervalSeconds = Long.valueOf(prefs.getString(EXTRA_LOCATION_INTERVAL_STRING,
                    "" + LocationPreferences.DEFAULT_LOCATION_UPDATE_INTERVAL_SECONDS));
            interval = intervalSeconds * 1000;
        } catch (Exception e) {
            Timber.e("Error getting location interval: %s", e.getMessage());
        }
        return interval;
    }

    /**
     * Sets the interval for location updates in the preferences.
     *
     * @param context  Application context.
     * @param interval new location update interval in milliseconds
     */
    public static void setLocationUpdateInterval(final Context context, final long interval) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Division by 1000 truncates: 1,500 ms is stored as "1" and read back as 1,000 ms.
        prefs.edit().putString(EXTRA_LOCATION_INTERVAL_STRING, "" + interval / 1000).apply();
    }

    /**
     * Retrieves the current location update priority from {@link PreferenceManager}.
     *
     * @param context Application context.
     * @return Priority (e.g., high accuracy, low power).
     */
    public static int getLocationUpdatePriority(final Context context) {
        int priority;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // When unset, the default is the priority number as text. That matches no name below,
            // lands in the default branch, and gives the same priority.
            String value = prefs.getString(EXTRA_LOCATION_PRIORITY_STRING, "" + DEFAULT_LOCATION_PRIORITY);
            switch (value) {
                case EXTRA_LOCATION_PRIORITY_HIGH_ACCURACY:
                    priority = Priority.PRIORITY_HIGH_ACCURACY;
                    break;
                case EXTRA_LOCATION_PRIORITY_BALANCED_POWER_ACCURACY:
                    priority = Priority.PRIORITY_BALANCED_POWER_ACCURACY;
                    break;
                case EXTRA_LOCATION_PRIORITY_LOW_POWER:
                    priority = Priority.PRIORITY_LOW_POWER;
                    break;
                case EXTRA_LOCATION_PRIORITY_NO_POWER:
                    priority = Priority.PRIORITY_PASSIVE;
                    break;
                // Unknown names fall back to high accuracy. A read failure in the catch does the
                // same.
                default:
                    priority = DEFAULT_LOCATION_PRIORITY;
                    break;
            }
        } catch (Exception e) {
            priority = DEFAULT_LOCATION_PRIORITY;
        }
        return priority;
    }

    /**
     * Sets the location update priority in preferences.
     *
     * @param context  Application context.
     * @param priority Location priority level.
     */
    public static void setLocationUpdatePriority(final Context context, final int priority) {
        // An int matching no Priority constant below is stored as the high-accuracy name.
        String priorityName = EXTRA_LOCATION_PRIORITY_HIGH_ACCURACY;
        switch (priority) {
            case Priority.PRIORITY_HIGH_ACCURACY:
                priorityName = EXTRA_LOCATION_PRIORITY_HIGH_ACCURACY;
                break;
            case Priority.PRIORITY_BALANCED_POWER_ACCURACY:
                priorityName = EXTRA_LOCATION_PRIORITY_BALANCED_POWER_ACCURACY;
                break;
            case Priority.PRIORITY_LOW_POWER:
                priorityName = EXTRA_LOCATION_PRIORITY_LOW_POWER;
                break;
            case Priority.PRIORITY_PASSIVE:
                priorityName = EXTRA_LOCATION_PRIORITY_NO_POWER;
                break;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Written as a name, not a number, so that getLocationUpdatePriority can map it back.
        prefs.edit().putString(EXTRA_LOCATION_PRIORITY_STRING, priorityName).apply();
    }

    /**
     * Sets the running status of location updates in preferences.
     *
     * @param context Application context.
     * @param running {@code true} if location updates are active.
     */
    public static void setLocationUpdateRunning(final Context context, final boolean running) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(EXTRA_LOCATION_UPDATE_RUNNING, running).apply();
    }

    /**
     * Retrieves the current location update priority from preferences.
     * If no priority is set, the default priority is returned.
     *
     * @param context The application context.
     * @return The current location update priority.
     */
    public static int getLocationCurrentPriority(final Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Read as an int under its own key, separate from the string-based priority above.
        return prefs.getInt(EXTRA_LOCATION_CURRENT_PRIORITY, DEFAULT_LOCATION_PRIORITY);
    }

    /**
     * Sets the timestamp for the last location update in preferences.
     *
     * @param context The application context.
     * @param locationUpdateTimestamp The timestamp of the last location update.
     */
    public static void setLocationUpdateTimestamp(final Context context, final long locationUpdateTimestamp) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putLong(PREFERENCES_LOCATION_TIMESTAMP, locationUpdateTimestamp).apply();
    }

    /**
     * Retrieves the timestamp from the last location update.
     *
     * @param context The application context.
     * @return The timestamp of the last location update.
     */
    public static long getLocationUpdateTimestamp(final Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when unset, so LocationHandlerBase treats any fix with a positive time as
        // newer.
        return prefs.getLong(PREFERENCES_LOCATION_TIMESTAMP, 0);
    }

    public static void setLocationKeepAliveTimestamp(final Context context, final long locationKeepAliveTimestamp) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putLong(PREFERENCES_LOCATION_KEEPALIVE_TIMESTAMP, locationKeepAliveTimestamp).apply();
    }

    /**
     * Sets the preference for allowing location usage.
     *
     * @param context The application context.
     * @param allowed {@code true} to allow location usage; {@code false} to disallowed it.
     */
    public static void setLocationAllowed(final Context context, final boolean allowed) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(PREFERENCES_LOCATION_ALLOW_USAGE, allowed).apply();
    }

    /**
     * Checks if location usage is allowed by the user and if this device is the main device.
     *
     * @param context The application context.
     * @return {@code true} if location usage is allowed and this is the main device; {@code false} otherwise.
     */
    public static boolean isLocationAllowed(final Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isLocationAllowed = prefs.getBoolean(PREFERENCES_LOCATION_ALLOW_USAGE, true);
        // is_main_device defaults to false, so this returns false until that flag is set, whatever
        // the usage setting says.
        boolean isMainDevice = prefs.getBoolean("is_main_device", false);
        return isLocationAllowed && isMainDevice;
    }

    /**
     * Stores a location in preferences as a latitude/longitude pair and as a JSON-encoded object.
     * This method saves the latitude and longitude values in preferences for quick access,
     * and also stores the full location data as a JSON string.
     * @param context The application context.
     * @param location The {@link Location} to be stored.
     */
    public static void storeLocation(final Context context, final Location location) {
        // location must not be null, because every getter below is called on it.
        Gson gson = new Gson();
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // SharedPreferences has no double type. The raw bits keep full precision and must be read
        // back with Double.longBitsToDouble.
        prefs.putLong(PREFERENCES_LAT, Double.doubleToRawLongBits(location.getLatitude()));
        prefs.putLong(PREFERENCES_LON, Double.doubleToRawLongBits(location.getLongitude()));

        // The JSON copy also keeps provider, accuracy, time, speed and bearing. getAndroidLocation
        // reads only this copy, not the lat/lon bits.
        eu.valtavik.sapporo.data.model.Location locationModel = new eu.valtavik.sapporo.data.model.Location(location.getBearing(), location.getProvider(), location.getLongitude(), location.getLatitude(), location.getAltitude(), location.getSpeed(), location.getAccuracy(), location.getTime());
        String jsonLocation = gson.toJson(locationModel);
        prefs.putString(PREFERENCES_LOCATION, jsonLocation);
        // apply() commits the coordinates and the JSON together and writes them to disk
        // asynchronously.
        prefs.apply();
    }

    /**
     * Retrieves the currently stored location if available.
     *
     * @param context The application context.
     * @return The stored location or {@code null} if none is stored or parsing fails.
     */
    public static eu.valtavik.sapporo.data.model.Location getLocation(final Context context) {
        Gson gson = new Gson();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // With no stored JSON, the empty default goes to Gson, which returns null instead of
        // throwing. Only JsonParseException is caught.
        String jsonString = prefs.getString(PREFERENCES_LOCATION, "");
        try {
            return gson.fromJson(jsonString, eu.valtavik.sapporo.data.model.Location.class);
        } catch (JsonParseException e) {
            Timber.e("Previous location not found: " + e.getMessage());
            return null;
        }
    }

    /**
     * Retrieves the currently stored location and converts it to an Android {@link android.location.Location} object.
     * If no previous location is found, this method returns {@code null}.
     *
     * @param context The application context
     * @return An Android {@link android.location.Location} object of the stored location or {@code null} if not found.
     */
    public static android.location.Location getAndroidLocation(final Context context) {
        eu.valtavik.sapporo.data.model.Location storedLocation = getLocation(context);
        if (storedLocation != null) {
            // Rebuilt field by field from the model. Accuracy, bearing and speed are narrowed to
            // float, as Location requires.
            android.location.Location location = new android.location.Location(storedLocation.provider);
            location.setLatitude(storedLocation.lat);
            location.setLongitude(storedLocation.lon);
            location.setAccuracy((float) storedLocation.accuracy);
            location.setAltitude(storedLocation.alt);
            location.setBearing((float) storedLocation.bearing);
            location.setSpeed((float) storedLocation.speed);
            location.setTime(storedLocation.time);
            // Extras start as an empty Bundle rather than null.
            location.setExtras(new Bundle());
            return location;
        } else {
            return null;
        }
    }

    /**
     * Checks if locations have been disabled by the user in preferences.
     *
     * @param context The application context.
     * @return {@code true} if locations are disabled; {@code false} otherwise.
     */
    public static boolean isLocationsDisabledByUser(final Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(PREFERENCES_LOCATIONS_DISABLED_BY_USER, false);
    }

    public static void setLocationsDisabledByUser(final Context context, final boolean disabled) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(PREFERENCES_LOCATIONS_DISABLED_BY_USER, disabled).apply();
    }

    /**
     * Gets the timestamp of the last location sent.
     *
     * @param context The application context.
     * @return The timestamp of the last location sent, or -1 if none.
     */
    public static long getLastSentLocation(final Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong(LAST_SENT_LOCATION, -1);
    }

    /**
     * Sets the timestamp of the last location sent.
     *
     * @param context             The application context.
     * @param lastSentLocation    The timestamp of the last sent location.
     * @param onlyIfCurrentIsLess Update only if the current stored timestamp is not later.
     */
    public static void setLastSentLocation(final Context context, final long lastSentLocation, boolean onlyIfCurrentIsLess) {
        // With the flag set, an equal timestamp is still written and an older one is skipped.
        // Without the flag the value is always written.
        if (!onlyIfCurrentIsLess || getLastSentLocation(context) <= lastSentLocation) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.edit().putLong(LAST_SENT_LOCATION, lastSentLocation).apply();
        }
    }

    /**
     * sets the timestamp for the last location updater service onStarts
     *
     * @param context   The application context.
     * @param timestamp timestamp to be stored
     */
    public static void setLastLocationServiceStartTime(final Context context, final long timestamp) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putLong(LAST_LOCATION_UPDATER_START, timestamp).apply();
    }

    /**
     * gets the timestamp for the last location updater service onStarts
     *
     * @param context The application context.
     * @return timestamp of last service start
     */
    public static long getLastLocationServiceStartTime(final Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong(LAST_LOCATION_UPDATER_START, -1);
    }

    public static int checkLocationPriority(final int saved) {
        // Priority constants pass through unchanged, and 0, 1 and 2 map to passive, low power and
        // balanced. Anything else gets high accuracy.
        switch (saved) {
            case Priority.PRIORITY_HIGH_ACCURACY:
            case Priority.PRIORITY_BALANCED_POWER_ACCURACY:
            case Priority.PRIORITY_LOW_POWER:
            case Priority.PRIORITY_PASSIVE:
                return saved;
            case 0:
                return Priority.PRIORITY_PASSIVE;
            case 1:
                return Priority.PRIORITY_LOW_POWER;
            case 2:
                return Priority.PRIORITY_BALANCED_POWER_ACCURACY;
            default:
                return DEFAULT_LOCATION_PRIORITY;
        }
    }
}
