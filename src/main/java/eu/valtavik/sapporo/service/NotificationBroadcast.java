/*
 * Receives the broadcast sent when a message notification is dismissed. It cancels that
 * notification, stops RingService, and for the dismiss type asks FullscreenMessageNotification to
 * show its dismissed notice. getDismissIntent builds the matching PendingIntent, which carries the
 * message id, the title and the type as extras.
 */
package eu.valtavik.sapporo.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import eu.valtavik.sapporo.ui.activity.FullscreenMessageNotification;

import java.util.Locale;

public class NotificationBroadcast extends BroadcastReceiver {

    /**
     * Added to the message id to form the PendingIntent request code, so message id 42 gives
     * request code 1000042.
     */
    public static final int DISMISS_NOTIFICATION_CODE_BUFFER = 1000000;
    public static final int FULLSCREEN_NOTIFICATION_CODE_BUFFER = 2000000;
    public static final String INTENT_TYPE = "NOTIFICATION_TYPE";
    public static final int INTENT_DISMISS = 1;
    public static final String MESSAGE_ID = "MESSAGE_ID";
    public static final String NOTIFICATION_TITLE = "NOTIFICATION_TITLE";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing extra reads as -1. The long is narrowed to int for NotificationManager, which
        // keeps only its low 32 bits.
        long messageId = intent.getLongExtra(MESSAGE_ID, -1);
        String notificationTitle = intent.getStringExtra(NOTIFICATION_TITLE);
        // Dismisses the provided ID.
        notificationManager.cancel((int) messageId);
        //We also stop the RingService
        RingService.kill(context);
        // Only INTENT_DISMISS leads to further work; any other or absent type ends after the
        // cancel and the ring stop.
        switch (intent.getIntExtra(INTENT_TYPE, -1)) {
            case INTENT_DISMISS:
                FullscreenMessageNotification.showNotificationForDismissed(context, notificationTitle, messageId);
                break;
            default:
                break;
        }
    }

    public static PendingIntent getDismissIntent(Context context, long messageId, String notificationTitle) {
        // The action embeds the current time, so each call's intent differs from earlier ones and
        // gets its own PendingIntent rather than a cached one with older extras.
        return PendingIntent.getBroadcast(context, (int) messageId + DISMISS_NOTIFICATION_CODE_BUFFER,
                new Intent(context, NotificationBroadcast.class).putExtra(INTENT_TYPE, INTENT_DISMISS).putExtra(MESSAGE_ID, messageId).putExtra(NOTIFICATION_TITLE, notificationTitle).
                        setAction(String.format(Locale.ENGLISH, "NotificationBroadcast_%d", System.currentTimeMillis())),
                PendingIntent.FLAG_IMMUTABLE);
    }
}
