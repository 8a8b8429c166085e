/*
 * Cancels alarm-driven location update schedules that target the LocationUpdater foreground
 * service. It records in default shared preferences that this was done, so later calls return
 * early. The PendingIntent is rebuilt from the same request code and intent so that it matches the
 * existing one.
 */
package eu.valtavik.sapporo.location;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import timber.log.Timber;

public class LocationUpdateScheduler {
    private static final int LOCATION_UPDATE_REQUEST_CODE = 303;
    public static final String ALREADY_CANCELLED_KEY = "LocationUpdateScheduler_cancelled";

    /**
     * Tries to cancel pending location update schedules, once.
     *
     * @param context The application context.
     */
    /* package */
    static void cancelPendingUpdates(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean(ALREADY_CANCELLED_KEY, false)) {
            Timber.i("Already cancelled");
            return;
        }

        // The flag is written only on success, so when AlarmManager is unavailable the cancel is
        // tried again on the next call.
        boolean cancelSuccess = cancelPendingLocationUpdates(context);
        if (cancelSuccess) {
            prefs.edit().putBoolean(ALREADY_CANCELLED_KEY, true).apply();
        }

        Timber.i("Did cancel old schedules: %b", cancelSuccess);
    }

    private static boolean cancelPendingLocationUpdates(final Context context) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return false;
        }

        final PendingIntent pendingIntent = locationUpdaterPendingIntent(context);
        // Cancelling the alarm removes any scheduled trigger for this intent; cancelling the
        // PendingIntent afterwards invalidates it for any other holder.
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
        return true;
    }

    private static PendingIntent locationUpdaterPendingIntent(final Context context) {
        return PendingIntent.getForegroundService(context,
                LOCATION_UPDATE_REQUEST_CODE, new Intent(context, LocationUpdater.class),
                PendingIntent.FLAG_IMMUTABLE);
    }
}
