/*
 * Schedules an RTC wakeup alarm at a wall-clock time in milliseconds. It is exact and fires even
 * in idle when the platform allows this, and falls back to an inexact alarm otherwise.
 */
package eu.valtavik.sapporo.misc.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Build;

import timber.log.Timber;

public class AlarmUtils {

    public static void set(AlarmManager alarmManager, long triggerAtMillis, PendingIntent operation) {
        // From API 31 exact alarms need the user's grant. Without it, set() is used, and the
        // system may defer delivery.
        if(Build.VERSION.SDK_INT >= 31 && !alarmManager.canScheduleExactAlarms()) {
            Timber.w("Warning, using AlarmManager.set instead of .setExact because we have no permission to use it!");
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
            return;
        }
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
    }
}
