/*
 * Keeps a foreground service alive that asks RegistrationJobIntentService to sync every ten
 * minutes. The first onStartCommand after creation posts a self-rescheduling runnable to a
 * main-looper handler, and the started flag keeps later start calls from adding a second loop.
 * onDestroy clears the flag and all pending posts, ending the loop. On API 26 and later each start
 * also shows a notification, built on a low-importance channel, that reports an invalid token and
 * opens MessageListActivity when tapped.
 */
package eu.valtavik.sapporo.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.app.SecappApplication;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;
import eu.valtavik.sapporo.ui.activity.MessageListActivity;

import java.lang.ref.WeakReference;

import timber.log.Timber;

public class TokenRenewalService extends Service {

    private static final String NOTIFICATION_CHANNEL_ID = "token_renewal";

    public static final int NOTIFICATION_ID = 1252630;

    /**
     * 10 × 60 × 1000 = 600000 ms between syncs.
     */
    private static final int UPDATE_INTERVAL_MILLIS = 10 * 60 * 1000; // every 10 min

    private boolean started = false;

    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * From API 26 on the service must be started as a foreground service because onStartCommand
     * then calls startForeground; earlier it runs as a plain background service with no
     * notification.
     */
    public static void start(@NonNull Context context) {
        Intent intent = new Intent(context, TokenRenewalService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void stop(@NonNull Context context) {
        Intent intent = new Intent(context, TokenRenewalService.class);
        context.stopService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!started) {
            started = true;

            // Drops any runnable still queued on the handler so only the one posted below runs.
            handler.removeCallbacksAndMessages(null);

            final WeakTokenRenewalRunnable renewalRunnable = new WeakTokenRenewalRunnable(this, handler);
            // post rather than postDelayed, so the first sync runs right away on the main thread.
            handler.post(renewalRunnable);
        }

        // Repeated on every start command, which refreshes the same notification id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.startForeground(NOTIFICATION_ID, buildNotification());
        }
        // If the system kills the process the service is not recreated, so the sync loop stays off
        // until start is called again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        started = false;

        handler.removeCallbacksAndMessages(null);
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = notificationChannel();
            builder = new NotificationCompat.Builder(this, id);
        } else {
            builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        }

        final String appName = SecappApplication.appName();
        String contentTitle = getString(R.string.notification_invalid_token_title, appName);
        String bigText = getString(R.string.notification_invalid_token_message, appName);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(bigText);
        bigTextStyle.setBigContentTitle(contentTitle);

        // create a pending intent to open MessageListActivity when notification is tapped
        Intent intent = new Intent(this, MessageListActivity.class);
        // FLAG_IMMUTABLE keeps whoever fires the pending intent from altering the wrapped intent.
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        return builder
                .setContentTitle(contentTitle)
                .setContentText(bigText)
                .setSmallIcon(ThemeUtils.getNotificationIcon2DrawableID())
                .setContentIntent(pi)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setStyle(bigTextStyle)
                .build();
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private String notificationChannel() {
        String channelName = getString(R.string.notifications_invalid_token);
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        return chan.getId();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Holds only weak references so a pending post does not keep a destroyed service in memory;
     * once either referent is gone, run does nothing and the loop ends without reposting.
     */
    private static final class WeakTokenRenewalRunnable implements Runnable {

        private WeakReference<TokenRenewalService> mService;
        private WeakReference<Handler> mHandler;

        protected WeakTokenRenewalRunnable(@NonNull TokenRenewalService service, @NonNull Handler handler) {
            mService = new WeakReference<>(service);
            mHandler = new WeakReference<>(handler);
        }

        @Override
        public void run() {
            TokenRenewalService service = mService.get();
            Handler handler = mHandler.get();

            if (service != null && handler != null) {
                RegistrationJobIntentService.startSync(service);
                // Reposts itself, so syncs repeat every UPDATE_INTERVAL_MILLIS until onDestroy
                // clears the handler.
                handler.postDelayed(this, UPDATE_INTERVAL_MILLIS);

                Timber.d("Push token renewal task ran");

            }
        }
    }
}
