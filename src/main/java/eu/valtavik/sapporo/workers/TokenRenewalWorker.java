/*
 * Keeps a ten-minute sync cycle going by chaining one-time WorkManager requests under one unique
 * name instead of using a periodic request. start enqueues a run with REPLACE, which drops any
 * pending run. Each doWork then puts itself in the foreground with a low-importance notification,
 * enqueues the next run with APPEND_OR_REPLACE and asks RegistrationJobIntentService to sync. stop
 * cancels the unique work, which ends the chain.
 */
package eu.valtavik.sapporo.workers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.app.SecappApplication;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;
import eu.valtavik.sapporo.service.RegistrationJobIntentService;
import eu.valtavik.sapporo.ui.activity.MessageListActivity;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class TokenRenewalWorker extends Worker {
    private static final String WORK_NAME = "TokenRenewalWorker";
    private static final String NOTIFICATION_CHANNEL_ID = "token_renewal";
    /**
     * Fixed id passed to every ForegroundInfo this worker builds, so all runs share one
     * notification slot.
     */
    public static final int NOTIFICATION_ID = (int) 1252630L;
    /**
     * Kept from the constructor because rescheduling in doWork and the notification helpers both
     * need a Context.
     */
    private final Context context;
    // Update every 10 minutes
    private static final int UPDATE_INTERVAL_MILLIS = 600000;

    /**
     * Enqueues an immediate run with REPLACE, so calling this while a run is pending cancels that
     * run and restarts the cycle from now.
     */
    public static void start(Context context) {
        start(context, 0);
    }

    private static void start(Context context, long delay) {
        start(context, delay, ExistingWorkPolicy.REPLACE);
    }

    /**
     * Every request uses WORK_NAME as both its unique name and its tag, so at most one chain
     * exists. The policy decides whether the new request replaces the chain or is appended after
     * the current run.
     */
    private static void start(Context context, long delay, ExistingWorkPolicy policy) {
        OneTimeWorkRequest standardUpdateWork =
                new OneTimeWorkRequest.Builder(TokenRenewalWorker.class)
                        .addTag(WORK_NAME)
                        .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                        .build();
        WorkManager.getInstance(context)
                .enqueueUniqueWork(WORK_NAME, policy, standardUpdateWork);
    }

    /**
     * Cancels the whole unique chain, so a pending delayed run never starts and nothing
     * reschedules afterwards.
     */
    public static void stop(Context context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME);
    }

    public TokenRenewalWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
        Timber.d("TokenRenewalWorker created");
    }

    @NonNull
    @Override
    public Result doWork() {
        Timber.i("TokenRenewalWorker started");
        try {
            // setForegroundAsync can throw IllegalStateException; the catch only logs it, so
            // rescheduling and the sync still happen.
            setForegroundAsync(createForegroundInfo());
        } catch (IllegalStateException e) {
            Timber.w(e, "Failed to set the worker in to foreground");
        }

        // Reschedule the next run before syncing
        start(context, UPDATE_INTERVAL_MILLIS, ExistingWorkPolicy.APPEND_OR_REPLACE);
        // The sync is handed off and not awaited, so the run always reports success and never
        // enters WorkManager's retry backoff. The next attempt is the run rescheduled above.
        RegistrationJobIntentService.startSync(this.getApplicationContext());
        return Result.success();
    }

    @NonNull
    private ForegroundInfo createForegroundInfo() {
        Notification notification = buildNotification();
        // From API 29 the foreground info carries the data sync service type; older releases take
        // no type.
        if (Build.VERSION.SDK_INT >= 29) {
            return new ForegroundInfo(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            return new ForegroundInfo(NOTIFICATION_ID, notification);
        }
    }

    @NonNull
    private Notification buildNotification() {
        String channelId = notificationChannel();

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

        String appName = SecappApplication.appName();
        String title = context.getString(R.string.notification_invalid_token_title, appName);
        String text = context.getString(R.string.notification_invalid_token_message, appName);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(text);
        bigTextStyle.setBigContentTitle(title);

        final Intent intent = new Intent(context, MessageListActivity.class);
        // Request code 0 and an unchanging intent mean every notification from here resolves to
        // the same PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        return builder.setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(ThemeUtils.getNotificationIcon2DrawableID())
                .setContentIntent(pendingIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setStyle(bigTextStyle)
                .build();
    }

    /**
     * Runs on every notification build. Creating a channel whose id already exists keeps its user
     * settings and only updates the name, so repeated calls do not duplicate it.
     */
    private String notificationChannel() {
        String name = context.getString(R.string.notifications_invalid_token);
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);

        return channel.getId();
    }
}
