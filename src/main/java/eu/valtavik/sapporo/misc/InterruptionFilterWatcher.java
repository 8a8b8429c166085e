/*
 * Runs a started, non-bindable foreground service while do not disturb is active. start launches
 * it with startForegroundService, and onCreate posts an ongoing notification through
 * startForeground and registers a receiver for interruption filter changes. Each change broadcast
 * makes the receiver read the current filter. When that filter is INTERRUPTION_FILTER_ALL, the
 * service calls stopSelf, and onDestroy then unregisters the receiver. The service stops only in
 * response to such a broadcast.
 */
package eu.valtavik.sapporo.misc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.app.SecappApplication;
import eu.valtavik.sapporo.misc.utils.IntentUtils;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;

import timber.log.Timber;

/**
 *  Foreground service that shows a notification while android's do not disturb mode is on.
 *  It stops itself once all interruptions are allowed again.
 */
public class InterruptionFilterWatcher extends Service {
    public InterruptionFilterWatcher() {
        super();
    }

    private final int NOTIFICATION_ID = 413;

    public static void start(Context context) {
        Intent service = new Intent(context, InterruptionFilterWatcher.class);
        // Android requires a service started this way to call startForeground soon after starting,
        // which onCreate does before its other work.
        context.startForegroundService(service);
    }

    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED.equals(action)) {
                // Here getSystemService resolves to the enclosing service, not to the context
                // passed to the receiver.
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                int newInterruptionFilter = notificationManager.getCurrentInterruptionFilter();
                Timber.i( "Received new intent filter: %d", newInterruptionFilter);
                if (newInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALL) {
                    stopSelf();
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = getNotification(notificationManager);
        startForeground(NOTIFICATION_ID, notification);
        IntentFilter filter = new IntentFilter();
        filter.addAction(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED);
        // The receiver is registered in onCreate and unregistered in onDestroy, so it lives
        // exactly as long as the service.
        IntentUtils.registerExportedReceiver(this, receiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service runs only when started.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    private Notification getNotification(NotificationManager notificationManager) {
        String channelId = "dnd_info_channel";

        CharSequence channelName = getString(R.string.dnd_notification_channel_name);
        int importance = NotificationManager.IMPORTANCE_LOW;
        // Creating a channel whose id already exists does not make a duplicate, so this can run on
        // every onCreate.
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(notificationChannel);

        // Tapping the notification opens the system sound settings, where do not disturb can be
        // turned off. FLAG_IMMUTABLE prevents the intent inside the PendingIntent from being
        // altered.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 123, new Intent(android.provider.Settings.ACTION_SOUND_SETTINGS), PendingIntent.FLAG_IMMUTABLE);

        String content = getString(R.string.dnd_notification_content, SecappApplication.appName());

        // setOngoing keeps the user from swiping the notification away while the service runs.
        return new NotificationCompat.Builder(this,channelId)
                .setOngoing(true)
                .setContentTitle(getString(R.string.dnd_notification_title))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                .setContentText(content)
                .setSmallIcon(ThemeUtils.getNotificationIconDrawableID())
                .setTicker(getResources().getString(R.string.widget_dmw_started))
                .setContentIntent(pendingIntent)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();

    }
}
