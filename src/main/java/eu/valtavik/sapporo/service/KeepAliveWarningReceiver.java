/*
 * Posts a high-importance notification that vibrates without sound, warning that the device token
 * is about to be dropped and opening MessageListActivity when tapped. The receiver just forwards
 * each broadcast to makeNotification, which is static so it can also be called without a
 * broadcast.
 */
package eu.valtavik.sapporo.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;

import androidx.core.app.NotificationCompat;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;
import eu.valtavik.sapporo.ui.activity.MessageListActivity;

import timber.log.Timber;

/**
 * A receiver that displays a notification informing the user
 * that the device token will be dropped by the backend.
 */
public class KeepAliveWarningReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        makeNotification(context);
    }


    public static void makeNotification(final Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            Timber.e("Null notification manager!");
            return;
        }
        Timber.d("Keep alive critical time limit reached, backend will drop device token");

        Intent messageListIntent = new Intent(context, MessageListActivity.class);
        int intentFlags;
        // FLAG_IMMUTABLE stops the receiving side from changing the intent. FLAG_UPDATE_CURRENT
        // refreshes an existing PendingIntent with request code 0 instead of keeping its old
        // extras.
        intentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingMessageListIntent = PendingIntent.getActivity(context, 0, messageListIntent, intentFlags);
        // Creating a channel whose ID already exists only updates its name and description, so
        // calling this on every warning is harmless, but changes to importance or sound here won't
        // reach a channel that already exists.
        NotificationChannel channel = new NotificationChannel(
                "keep_alive_warning",
                "keepAliveWarning",
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.enableVibration(true);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        // A null sound makes the channel silent, so vibration alone alerts the user.
        channel.setSound(null, audioAttributes);
        manager.createNotificationChannel(channel);

        // Fixed notification ID, so a repeated warning replaces the one already shown instead of
        // stacking; auto-cancel removes it once tapped.
        manager.notify(
                76508,
                new NotificationCompat.Builder(context, "keep_alive_warning")
                        .setSmallIcon(ThemeUtils.getNotificationIcon3DrawableID())
                        .setContentTitle(context.getString(R.string.notification_secapp_updated_failed_to_send_token_title))
                        .setContentText(context.getString(R.string.notification_keep_alive_too_old))
                        .setCategory(Notification.CATEGORY_MESSAGE)
                        .setGroup("token_expiring")
                        .setContentIntent(pendingMessageListIntent)
                        .setAutoCancel(true)
                        .build()
        );
    }
}
