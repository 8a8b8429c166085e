/*
 * Formats Unix timestamps given in seconds into relative or absolute display strings, and reports
 * whole minutes and days elapsed since such a stamp. The timestamp formatters multiply the seconds
 * by 1000 for Joda DateTime and java.util.Date, return an empty string for zero or negative
 * stamps, and compare against the current time in the default zone. Stamps under an hour old
 * become "now" or a minute count from string resources, older ones go through SimpleDateFormat
 * patterns in the default locale and zone. The class also reads the current time from the
 * application's RealTime instance and formats millisecond durations.
 */
package eu.valtavik.sapporo.misc.utils;

import android.content.Context;
import android.content.res.Resources;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.app.SecappApplication;
import eu.valtavik.sapporo.realtime.RealTime;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.Minutes;

import timber.log.Timber;

public class TimeUtils {
    public static String formatTime(final Resources resources, final long stamp) {
        // Passes a bullet character with a space on each side as the separator between date and
        // time.
        return formatTime(resources, stamp, " \u2022 ");
    }

    public static long getCurrentNtpTimeSeconds(final Context context) {
        final RealTime realtimeInstance = SecappApplication.get().getRealTimeInstance();

        // Uses RealTime's clock only once it reports synced, otherwise the device clock; both
        // branches drop the milliseconds to whole seconds.
        if (realtimeInstance.isSynced()) {
            return realtimeInstance.now().getTime() / 1000;
        } else {
            Timber.w("Couldn't get NTP time. Using system time instead.");
            return System.currentTimeMillis() / 1000;
        }

    }

    public static String formatTime(final Resources resources, final long unixEpoch, final String middleSeperatorText) {
        if (unixEpoch <= 0) {
            return "";
        }

        final DateTime dateTimeSentStamp = getDateTime(unixEpoch);
        final DateTime dateTimeNow = DateTime.now(DateTimeZone.getDefault());

        // minutesBetween counts whole minutes, so a stamp 59 seconds old gives 0; a stamp in the
        // future gives a negative count and also yields "now".
        final long parsedMinutesSince = Minutes.minutesBetween(dateTimeSentStamp, dateTimeNow).getMinutes();
        final long parsedDaysSince = Days.daysBetween(dateTimeSentStamp, dateTimeNow).getDays();

        if (parsedMinutesSince < 1) {
            return resources.getString(R.string.now);
        } else if (parsedMinutesSince < 60) {
            return String.format(Locale.getDefault(), "%d", parsedMinutesSince) + " " + resources.getString(R.string.time_label_minute);
        }

        String format;
        // The weekday check catches a stamp from the previous calendar day that is under 24 hours
        // old: sent 23:30, now 00:45 gives 75 minutes and 0 days but differing weekdays, so a date
        // pattern is used rather than HH:mm.
        if (parsedDaysSince >= 1 || (dateTimeNow.getDayOfWeek() != dateTimeSentStamp.getDayOfWeek())) {
            // The separator is spliced into the pattern itself, so any ASCII letters in it would
            // be read as pattern letters; spaces and the bullet print as they are. The year is
            // shown only for stamps from another year.
            if (dateTimeSentStamp.getYear() == dateTimeNow.getYear()) {
                // is current year
                format = String.format("dd.MM.%sHH:mm", middleSeperatorText);
            } else {
                format = String.format("dd.MM.yyyy%sHH:mm", middleSeperatorText);
            }
        } else {
            format = "HH:mm";
        }

        final SimpleDateFormat dateFormatter = new SimpleDateFormat(format, Locale.getDefault());
        dateFormatter.setTimeZone(TimeZone.getDefault());

        return dateFormatter.format(getDate(unixEpoch));
    }

    public static String formatSimpleTime(final Resources resources, final long unixEpoch) {
        if (unixEpoch <= 0) {
            return "";
        }

        final DateTime dateTimeSentStamp = getDateTime(unixEpoch);
        final DateTime dateTimeNow = DateTime.now(DateTimeZone.getDefault());

        // Same rules as formatTime, but each helper reads the clock on its own.
        final int parsedMinutesSince = getMinutesSince(unixEpoch);
        final int parsedDaysSince = getDaysSince(unixEpoch);

        if (parsedMinutesSince < 1) {
            return resources.getString(R.string.now);
        } else if (parsedMinutesSince < 60) {
            return String.format(Locale.getDefault(), "%d", parsedMinutesSince) + " " + resources.getString(R.string.time_label_minute);
        }

        final String format;
        // Same day decision as formatTime, but the date patterns drop the time and the zero
        // padding of day and month.
        if (parsedDaysSince >= 1 || (dateTimeNow.getDayOfWeek() != dateTimeSentStamp.getDayOfWeek())) {
            if (dateTimeSentStamp.getYear() == dateTimeNow.getYear()) {
                // is current year
                format = "d.M.";
            } else {
                format = "d.M.yyyy";
            }
        } else {
            format = "HH:mm";
        }

        final SimpleDateFormat dateFormatter = new SimpleDateFormat(format, Locale.getDefault());
        dateFormatter.setTimeZone(TimeZone.getDefault());

        return dateFormatter.format(getDate(unixEpoch));
    }

    public static String formatDateWithEndSpace(final Resources resources, final long stamp) {
        return String.format("%s ", formatDate(resources, stamp));
    }

    public static String formatDate(final Resources resources, final long unixEpoch) {
        if (unixEpoch <= 0) {
            return "";
        }

        final DateTime dateTimeSentStamp = new DateTime(unixEpoch * 1000);
        final DateTime dateTimeNow = DateTime.now(DateTimeZone.getDefault());

        final Date time = new Date(unixEpoch * 1000);

        // "Today" needs under one full day elapsed and the same weekday, so a stamp from late
        // yesterday gets the spelt-out weekday and dd.MM.yyyy instead.
        if (Days.daysBetween(dateTimeSentStamp, dateTimeNow).getDays() < 1 && dateTimeNow.dayOfWeek().equals(dateTimeSentStamp.dayOfWeek())) {
            return resources.getString(R.string.today);
        }

        final SimpleDateFormat dateFormatter = new SimpleDateFormat("EEEE dd.MM.yyyy", Locale.getDefault());
        dateFormatter.setTimeZone(TimeZone.getDefault());

        return dateFormatter.format(time);
    }

    public static String formatTimeHoursWithEndspace(final Resources resources, final long stamp) {
        return String.format("%s ", formatTimeHours(resources, stamp));
    }

    public static String formatTimeHours(final Resources resources, final long unixEpoch) {
        if (unixEpoch <= 0) {
            return "";
        }

        final DateTime dateTimeSentStamp = new DateTime(unixEpoch * 1000);
        final DateTime dateTimeNow = DateTime.now(DateTimeZone.getDefault());
        final Date time = new Date(unixEpoch * 1000);

        // Past the first hour only HH:mm is shown whatever the date, so a stamp from an earlier
        // day gives just its clock time.
        final long parsedMinutesSince = Minutes.minutesBetween(dateTimeSentStamp, dateTimeNow).getMinutes();

        if (parsedMinutesSince < 1) {
            return resources.getString(R.string.now);
        } else if (parsedMinutesSince < 60) {
            return String.format(Locale.getDefault(), "%d", parsedMinutesSince) + " " + resources.getString(R.string.time_label_minute);
        }

        final String format = "HH:mm";
        final SimpleDateFormat dateFormatter = new SimpleDateFormat(format, Locale.getDefault());
        dateFormatter.setTimeZone(TimeZone.getDefault());

        return dateFormatter.format(time);
    }

    public static String formateMilliSecond(final long millis) {
        String retval = "";

        // Hours are not capped at 24 and minutes are not zero-padded: 3,723,000 ms gives 1 h, 2
        // min, 3 s and the string 1:2:03, while 65,000 ms gives 1:05.
        final int hours = (int) (millis / (1000 * 60 * 60));
        final int minutes = (int) ((millis % (1000 * 60 * 60)) / (1000 * 60));
        final int seconds = (int) (((millis % (1000 * 60 * 60)) % (1000 * 60)) / 1000);

        if (hours > 0) {
            retval += hours + ":";
        }

        retval += minutes + ":" + String.format(Locale.ENGLISH, "%02d", seconds);

        return retval;
    }

    public static String unixTimeToLocalizedString(final Context context, final Long epochtime) {
        // A null or non-positive stamp, or a null context, gives an empty string; otherwise the
        // device's user-chosen short date and time formats are joined by a space.
        if (epochtime == null || epochtime <= 0 || context == null) {
            return "";
        } else {
            final Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(epochtime * 1000);
            final java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
            final java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
            return dateFormat.format(cal.getTime()) + " " + timeFormat.format(cal.getTime());
        }
    }

    /**
     * Whole minutes between the stamp and now; negative when the stamp lies in the future.
     */
    public static int getMinutesSince(final long unixEpoch) {
        final DateTime dateTimeSentStamp = getDateTime(unixEpoch);
        final DateTime dateTimeNow = DateTime.now(DateTimeZone.getDefault());
        return Minutes.minutesBetween(dateTimeSentStamp, dateTimeNow).getMinutes();
    }

    public static int getDaysSince(final long unixEpoch) {
        final DateTime dateTimeSentStamp = getDateTime(unixEpoch);
        final DateTime dateTimeNow = DateTime.now(DateTimeZone.getDefault());
        return Days.daysBetween(dateTimeSentStamp, dateTimeNow).getDays();
    }

    /**
     * Stamps are in seconds, and multiplying by 1000 gives the milliseconds that DateTime and Date
     * expect.
     */
    private static DateTime getDateTime(final long unixEpoch) {
        return new DateTime(unixEpoch * 1000);
    }

    private static Date getDate(final long unixEpoch) {
        return new Date(unixEpoch * 1000);
    }
}
