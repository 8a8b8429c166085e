/*
 * Device and UI helpers backed by Android system services, covering display size and rotation, DND
 * and ringer state, version and device IDs, notifications, snackbars, locale direction and the
 * clipboard. The silent-mode group shares one notification ID. setSilentNotification reads the
 * stored silent state and either shows the ongoing notification or cancels it. Showing it also
 * schedules a broadcast to SilentModeEndedReceiver at the stored end time, with that same ID as an
 * extra.
 */
package eu.valtavik.sapporo.misc.utils;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.material.snackbar.Snackbar;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.app.SecappApplication;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.SilentModeEndedReceiver;
import eu.valtavik.sapporo.ui.activity.SettingsActivity;

import java.util.Locale;

public class DeviceUtils {
    /**
     * The result is truncated, not rounded. For example, 10 dp at density 2.75 gives 27.5, which
     * becomes 27 px.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    // Checks whether the device is in silent mode (not to be confused with DND)
    public static boolean isDeviceInSilentMode(final Context appContext) {
        // Any zen mode other than off counts as silent
        try {
            // A missing setting is only logged, and the check then falls back to the ringer mode.
            if(Settings.Global.getInt(appContext.getContentResolver(), "zen_mode") != 0)
            return true;
        } catch(Settings.SettingNotFoundException se) {se.printStackTrace();}

        AudioManager mAudioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = mAudioManager.getRingerMode();
        return (ringerMode == AudioManager.RINGER_MODE_SILENT);
    }

    /**
     * Any interruption filter other than ALL, such as priority-only or none, counts as DND being
     * on. A null context or a missing service returns false.
     */
    public static boolean isDndOn(final Context context) {
        if(context == null) return false;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager == null) return false;
        int interruptionFilter = notificationManager.getCurrentInterruptionFilter();
        return (interruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL);
    }

    /**
     * Returns an empty string if the package lookup fails.
     */
    public static String getSecappVersionString(final Context appContext) {
        String versionName = null;
        try {
            versionName = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
        return versionName;
    }

    /**
     * Returns one of the Surface.ROTATION_* values, or -1 when no WindowManager is available.
     */
    public static int getDisplayRotation(final Context context) {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        if(wm != null) {
            Display display = wm.getDefaultDisplay();
            return display.getRotation();
        }
        return -1;
    }

    /**
     * A fixed ID, so each display replaces the previous silent notification, and cancelling by
     * this ID removes it.
     */
    private static final int silentModeNotificationID = 34097605;
    static void displaySilentNotification(final Context appContext) {
        // The end time is stored in milliseconds and defaults to 0. It is divided by 1000 before
        // being passed to the time formatter.
        long silentUntil = PreferenceManager.getDefaultSharedPreferences(appContext).getLong(appContext.getString(R.string.preferences_silent_key), 0);
        // Tapping the notification opens SettingsActivity.
        PendingIntent editIntent = PendingIntent.getActivity(appContext, 0, new Intent(appContext, SettingsActivity.class), PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(appContext, "silent_mode")
                .setSmallIcon(ThemeUtils.getSilentNotificationIconDrawableID())
                .setContentTitle(appContext.getString(R.string.silent_mode_notification_title, SecappApplication.appName()))
                .setContentText(appContext.getString(R.string.preferences_silent_until)+TimeUtils.unixTimeToLocalizedString(appContext, silentUntil/1000))
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setGroup("silent")
                .setContentIntent(editIntent);


        NotificationManager mNotificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created on every display. Its sound is null and vibration is off, so the
        // high-importance notification stays silent.
        NotificationChannel notificationChannel = new NotificationChannel(
                "silent_mode",
                "silentMode",
                NotificationManager.IMPORTANCE_HIGH
        );
        notificationChannel.enableVibration(false);
        notificationChannel.setSound(
                null,  // no sound
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
        );
        mNotificationManager.createNotificationChannel(notificationChannel);
        mNotificationManager.notify(silentModeNotificationID, mBuilder.build());

        // Set clear on scheduler
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        // The receiver gets the notification ID so it can clear this notification when silent mode
        // ends.
        Intent intent = new Intent(appContext, SilentModeEndedReceiver.class);
        intent.setAction("eu.valtavik.sapporo.SILENT_MODE_ENDED");
        intent.putExtra("notification_id", silentModeNotificationID);
        // Request code 0 with FLAG_UPDATE_CURRENT yields a matching PendingIntent each time, so a
        // new alarm replaces an earlier pending one instead of adding a second.
        PendingIntent silentModeEndedIntent = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        // RTC does not wake the device, so the broadcast can arrive after silentUntil, once the
        // device is next awake.
        alarmManager.set(AlarmManager.RTC, silentUntil, silentModeEndedIntent);
    }

    static void removeSilentNotification(final Context appContext) {
        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(silentModeNotificationID);
    }

    /**
     * Keeps the notification in step with the stored silent state. Call it after that state
     * changes.
     */
    public static void setSilentNotification(final Context appContext) {
        if (PreferencesHelper.isInSilentMode( appContext )) {
            displaySilentNotification( appContext );
        } else {
            removeSilentNotification( appContext );
        }
    }


    public static String getDeviceId(final Context appContext) {
        return Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Width in pixels of the default display, read through the display metrics.
     */
    public static int screenWidth(Context context) {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(dm);
        return dm.widthPixels;
    }

    // Creates a snackbar whose text may span up to five lines
    public static Snackbar makeSnackbar(View v, String errTxt, int length) {
        Snackbar snackbar = Snackbar.make(v, errTxt, length);

        return setSnackbarMaxLine(snackbar, 5);
    }

    /**
     * Finds the snackbar's text view by the snackbar_text ID and limits how many lines it may
     * show.
     */
    public static Snackbar setSnackbarMaxLine(Snackbar snackbar, int maxLine) {
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setMaxLines(maxLine);

        return snackbar;
    }

    /**
     * Returns false if notifications are off for the app. If a channel ID is given and that
     * channel exists, the result also requires its importance to differ from NONE. An empty ID or
     * an unknown channel falls back to the app-level setting.
     */
    public static boolean isNotificationsEnabled(Context context, String notificationChannelId) {
        NotificationManagerCompat mNotifyManagerCompat = NotificationManagerCompat.from(context);
        boolean areNotificationsEnabled = mNotifyManagerCompat.areNotificationsEnabled();

        // If the channel still exists, it must not be switched off either
        if (areNotificationsEnabled && !TextUtils.isEmpty(notificationChannelId)) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = manager.getNotificationChannel(notificationChannelId);

            if (channel != null) {
                return channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
            }
        }

        return areNotificationsEnabled;
    }

    /**
     * Defaults to LENGTH_SHORT and to the five-line limit.
     */
    public static Snackbar makeSnackbar(View v, String errTxt) {
        return makeSnackbar(v, errTxt, Snackbar.LENGTH_SHORT);
    }


    /**
     * Reads the default locale at call time, so it follows locale changes made while the app runs.
     */
    public static boolean isLocaleRightToLeft(){
        // Gets the current system locale
        Locale locale = Locale.getDefault();

        // Checks if the characters of the language are read R to L or L to R and returns true if it is R to L
        return View.LAYOUT_DIRECTION_RTL == TextUtils.getLayoutDirectionFromLocale(locale);
    }

    /**
     * A null context is a silent no-op. Otherwise the text is stored as plain-text clip data and a
     * short toast confirms the copy.
     */
    public static void copyToClipboard(final Context context, final String label, final String text) {
        if(context == null) { return; }
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(context, R.string.toast_copied_to_clipboard, Toast.LENGTH_SHORT).show();
    }
}
