/*
 * Dismisses notifications either after a delay or on demand. scheduleCancel registers an alarm
 * whose PendingIntent starts this service with the notification id, and onStartCommand then
 * cancels that notification. cancel dismisses at once by starting the service directly, and it
 * also removes any alarm still pending for that id. Each start re-arms a five-second timer, so the
 * service stops itself five seconds after the last start.
 */
package eu.valtavik.sapporo.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;

import eu.valtavik.sapporo.misc.utils.AlarmUtils;

import timber.log.Timber;

/**
 * Used in order to (re)schedule the cancellation of notifications and dismiss the notifications when the time comes.
 */
public class NotificationClearer extends Service {
    public static final String EXTRA_NOTIFICATION_ID = "notification_id_to_remove";

    private static Intent intent(Context context, int notificationId) {
        return new Intent(context, NotificationClearer.class)
                .putExtra(EXTRA_NOTIFICATION_ID, notificationId);
    }

    /**
     * The notification id doubles as the request code. Each id gets its own PendingIntent, and
     * building again for the same id gives a matching one, which lets cancelScheduledCancel find
     * the alarm.
     */
    private static PendingIntent pendingIntent(Context context, int notificationId) {
        return pendingIntent(context, intent(context, notificationId));
    }

    private static PendingIntent pendingIntent(Context context, Intent i) {
        // 123 is used only when the extra is absent; intents built by intent() always carry the
        // id.
        int notificationId = i.getIntExtra(EXTRA_NOTIFICATION_ID, 123);
        return PendingIntent.getService(
                context, notificationId, i,
                PendingIntent.FLAG_IMMUTABLE
        );
    }

    public static void scheduleCancel(Context context, long timeToLive, int notificationId) {
        PendingIntent pendingIntent = pendingIntent(context, notificationId);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        AlarmUtils.set(alarmManager, timeToLive, pendingIntent);
    }

    /**
     * Rebuilds the PendingIntent for the id instead of storing it, relying on the matching
     * described above.
     */
    public static void cancelScheduledCancel(Context context, int notificationId) {
        PendingIntent pendingIntent = pendingIntent(context, notificationId);
        cancelScheduledCancel(context, pendingIntent);
    }

    public static void cancelScheduledCancel(Context context, PendingIntent pendingIntent) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
    }

    public static void cancel(final Context context, int notificationId) {
        // The service is started first so the notification goes away at once. Then the alarm for
        // the same id is removed so it does not fire later.
        context.startService(intent(context, notificationId));
        cancelScheduledCancel(context, notificationId);
    }

    private final Handler stopper = new Handler();
    private Runnable stopperRunnable;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // An intent without the id extra reads as -1 and cancels nothing, but it still re-arms
            // the stop timer below.
            int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);
            if (notificationId != -1) {
                cancelNotification(notificationId);
            }
        }

        //Remove previous stopper
        removeStopperRunnable();
        //Stop the service after a short delay unless another intent arrives
        stopperRunnable = () -> stopSelf();
        // For example, starts at 0 s and at 3 s stop the service at 8 s, because the second start
        // removes the first timer.
        stopper.postDelayed(stopperRunnable, DateUtils.SECOND_IN_MILLIS * 5);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTimeout(int startId) {
        super.onTimeout(startId);
        Timber.w("NotificationClearer timed out, stopping service.");
        // The delayed stop is removed before stopping, so it does not run again after the service
        // has ended.
        removeStopperRunnable();
        stopSelf();
    }

    private void cancelNotification(int notificationId) {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
    }

    private void removeStopperRunnable() {
        if (stopperRunnable != null) {
            stopper.removeCallbacks(stopperRunnable);
            stopperRunnable = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
