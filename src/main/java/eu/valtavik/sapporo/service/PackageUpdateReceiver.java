/*
 * Handles the broadcast the system sends after this app is updated; any other action, or a null
 * intent, is only logged. If a preferences file from before 2.0 still exists, it shows a one-off
 * "updated" notification and deletes that file. On every update it then re-registers for push,
 * syncs the user's settings and, if the sticky notification is enabled, schedules its worker to
 * run at once.
 */
package eu.valtavik.sapporo.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;

import androidx.core.app.NotificationCompat;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.app.SecappApplication;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.Utils;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;

import java.io.File;

import timber.log.Timber;

public class PackageUpdateReceiver extends BroadcastReceiver {
    private File getOldSettings(Context context) {
        // Preferences file left behind by versions before 2.0
        File preferencesFile = new File(context.getFilesDir().getParent() + "/shared_prefs/secapp.prefs.xml");
        // null means there are no old settings to migrate.
        return preferencesFile.exists() ? preferencesFile : null;
    }

    private void showNotification(Context context) {
        int iconColor = ThemeUtils.getThemeBackgroundColor(context);
        // High importance, but vibration is off and setSound(null, ...) turns the sound off too.
        NotificationChannel channel =
                new NotificationChannel("package_updater", "packageUpdater",
                        NotificationManager.IMPORTANCE_HIGH);
        channel.setLightColor(iconColor);
        channel.enableVibration(false);
        channel.setSound(null, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);

        // An app without a launcher activity returns null here; then no notification is shown,
        // although the channel is already created.
        Intent deviceIntent = context.getPackageManager().getLaunchIntentForPackage(
                context.getApplicationContext().getPackageName());
        if (deviceIntent == null) {
            Timber.w("Can't show update notification: launch intent not found");
            return;
        }
        // The request code is the current time cut to an int, so each call gets its own
        // PendingIntent instead of updating a shared one.
        PendingIntent contentIntent = PendingIntent.getActivity(
                context, (int) System.currentTimeMillis(), deviceIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "package_updater")
                .setSmallIcon(ThemeUtils.getNotificationIcon3DrawableID())
                .setContentTitle(context.getString(
                        R.string.notification_secapp_updated_title, SecappApplication.appName()))
                .setContentText(context.getString(R.string.notification_secapp_updated_description))
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setColor(iconColor)
                .setContentIntent(contentIntent);
        // A fixed id makes a repeated notice replace the earlier one rather than stack.
        int id = 76508;
        notificationManager.notify(id, builder.build());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            Timber.w("Package update receiver invoked with null intent");
            return;
        }
        String action = intent.getAction();
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            Timber.w("Ignoring unexpected broadcast action: %s", action);
            return;
        }
        File oldSettings = getOldSettings(context);
        if (oldSettings != null) {
            Timber.i("Sub v2.0 settings found");
            showNotification(context);
            // The notification is shown before the delete. If the delete fails, the file stays and
            // the next update shows the notice again.
            if (!oldSettings.delete())
                Timber.w("Failed to delete old settings file: %s", oldSettings.getAbsolutePath());
        }

        Timber.i("Package updated, refreshing");
        // Runs on every package update, whether or not old settings were found.
        Utils.registerGCM(context);
        SettingsSyncService.updateUser(context);

        if (PreferencesHelper.isStickyNotificationEnabled(context)) {
            Timber.i("Immediately launching sticky after update");
            // Scheduling IMMEDIATE brings the sticky notification back right after the update
            // instead of waiting for a regular run.
            ConnectionStatusNotificationWorker.schedule(ConnectionStatusNotificationWorker.Scheduling.IMMEDIATE);
        }
    }
}
