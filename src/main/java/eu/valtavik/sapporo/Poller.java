/*
 * Runs a foreground service that polls the backend's hasnewitems endpoint on a one-shot
 * AlarmManager schedule, as a fallback for when push messaging is unavailable or silent. The
 * static start and stop methods gate the service on login, push health, battery exemption and a
 * process-wide halt flag. They use the starting and delayedStop flags so that a stop arriving
 * before onStartCommand is carried out afterwards. Each poll ends by fetching notifications,
 * fetching alarms or doing nothing, and every path re-arms the next alarm. One registered receiver
 * handles the poll alarm and also the self-repeating response and chat poll loops. The nested
 * Starter worker retries start after a delay.
 */
package eu.valtavik.sapporo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import eu.valtavik.sapporo.data.Alarm;
import eu.valtavik.sapporo.data.DeviceData;
import eu.valtavik.sapporo.data.model.RequestModels.AlarmRequestModel;
import eu.valtavik.sapporo.data.model.RequestModels.GetNotificationsRequestModel;
import eu.valtavik.sapporo.data.model.ResponseModels.GetNotificationsResponseModel;
import eu.valtavik.sapporo.data_services.AlarmDataService;
import eu.valtavik.sapporo.misc.AlarmReceivedHandler;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.PushReceivalInfo;
import eu.valtavik.sapporo.misc.utils.AlarmUtils;

import eu.valtavik.sapporo.misc.utils.MessageUtils;
import eu.valtavik.sapporo.misc.utils.NetworkUtils;
import eu.valtavik.sapporo.misc.utils.NotificationUtils;
import eu.valtavik.sapporo.misc.utils.PermissionUtils;
import eu.valtavik.sapporo.misc.utils.StringUtils;
import eu.valtavik.sapporo.misc.utils.ThreadUtils;
import eu.valtavik.sapporo.notifications.NotificationHandler;
import eu.valtavik.sapporo.rest.RetrofitClient;
import eu.valtavik.sapporo.service.ConnectionStatusNotificationWorker;
import eu.valtavik.sapporo.service.ForegroundNotificationService;
import eu.valtavik.sapporo.ui.activity.WelcomeActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Also supplies the sticky foreground notification's state through getNotificationInfo.
 */
public class Poller extends Service implements ForegroundNotificationService.StickyNotificationItem {
    /**
     * Every broadcast this service sends or schedules uses this one action, and the boolean extras
     * below tell the receiver which job to run.
     */
    private static final String KEY_POLLER_ACTION = "poller_action";
    private static final String KEY_EXTRA_ALARM = "key_extra_alarm";
    private static final String KEY_EXTRA_RESPONSE_START = "key_extra_response_start";
    private static final String KEY_EXTRA_RESPONSE_STOP = "key_extra_response_stop";
    private static final String KEY_EXTRA_CHAT_START = "key_extra_chat_start";
    private static final String KEY_EXTRA_CHAT_STOP = "key_extra_chat_stop";
    /**
     * 1000 * 60 * 30 = 1,800,000 ms, or 30 minutes. This is the back-off used when hasnewitems
     * answers with a non-200 status and no device token is stored.
     */
    private static final long DELAYED_POLL_MILLIS = 1000 * 60 * 30;
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. On the initial alarm poll, alarms sent earlier than
     * this before now count as old and do not alert.
     */
    private static final long SHOULD_ALERT_TIME_LIMIT_MILLIS = 1000 * 60 * 60 * 24;

    private AlarmManager alarmManager;
    private ConnectivityManager connectivityManager;
    /**
     * Zero means no alarms have been fetched yet by this service instance. That selects the
     * untimestamped initial request and the restricted alerting in pollAlarms.
     */
    private long lastKnownMessageTimestamp = 0;
    private long pollInterval;
    private long responsePollDelay;
    private long chatPollDelay;
    /**
     * Static and private, and set only to true in this class. After haltPolling runs, start
     * refuses and shouldPoll returns false for the rest of the process.
     */
    private static boolean pollingHalted = false;
    private boolean receiverRegistered = false;

    /**
     * Set by stop while a start is still pending, and acted on in onStartCommand once the service
     * has called startForeground.
     */
    private static boolean delayedStop = false;
    /**
     * True from a successful startForegroundService call until onStartCommand runs, so stop can
     * tell that the service has not reached its start command yet.
     */
    private static boolean starting = false;
    private RetrofitClient client;

    /**
     * Holds the notification and alarm requests. It is disposed in onDestroy.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * The checks run in order. A halt or a missing login cancels any pending Starter work. A
     * healthy push setup with a stored device token returns quietly. A missing battery exemption
     * re-enqueues Starter and notifies the user. Only a startForegroundService call that does not
     * throw returns true.
     */
    public synchronized static boolean start(final Context context) {
        if (pollingHalted) {
            Timber.w("Trying to start poller but it was stopped !");
            WorkManager.getInstance(context).cancelAllWorkByTag(Starter.WORK_NAME);
            return false;
        }
        if (!RetrofitClient.getInstance(context).isAuthenticated()) {
            Timber.w("Trying to start poller without user logged in");
            WorkManager.getInstance(context).cancelAllWorkByTag(Starter.WORK_NAME);
            return false;
        } else if (!shouldPoll(context) && DeviceData.load(context).device_token != null) {
            return false;
        } else if (!PermissionUtils.isIgnoringBatteryOptions(context)) {
            Timber.w("Wanted to start poller, but didn't have proper battery permission!");
            // Starter runs start again after its 15-second delay, so this repeats until the
            // exemption is granted or another check stops it.
            Starter.enqueue(context);
            notifyUserNonStartingPoller(context);
            return false;
        } else {

            Intent service = new Intent(context, Poller.class);

            try {
                // This can throw when the platform does not allow the app to start a foreground
                // service at this moment. The catch turns that into a delayed retry.
                context.startForegroundService(service);
                Poller.starting = true;
                Poller.delayedStop = false;
            } catch (Exception e) {
                Timber.w(e, "Couldn't start poller service, rescheduling in %d seconds", 30);
                Starter.enqueue(context);
                notifyUserNonStartingPoller(context);

                return false;
            }

            Timber.w("Android poller started!");
            return true;
        }
    }

    /**
     * If a start is still pending, stopService is not called yet; the stop is only recorded.
     * Otherwise the service is stopped and queued Starter work is cancelled, so it cannot restart
     * the service.
     */
    public synchronized static void stop(Context context) {
        if (Poller.starting) {
            Timber.w("Tried to stop poller before it started, delaying.");
            delayedStop = true;
            return;
        }

        Intent service = new Intent(context, Poller.class);
        context.stopService(service);

        WorkManager.getInstance(context).cancelAllWorkByTag(Starter.WORK_NAME);
    }

    /**
     * These four senders take effect only while the service's receiver is registered, between
     * onCreate and onDestroy. Otherwise the broadcast reaches nothing.
     */
    public static void startResponsePolling(Context context) {
        context.sendBroadcast(new Intent(KEY_POLLER_ACTION).putExtra(KEY_EXTRA_RESPONSE_START, true));
    }

    public static void stopResponsePolling(Context context) {
        context.sendBroadcast(new Intent(KEY_POLLER_ACTION).putExtra(KEY_EXTRA_RESPONSE_STOP, true));
    }

    public static void startChatPolling(Context context) {
        context.sendBroadcast(new Intent(KEY_POLLER_ACTION).putExtra(KEY_EXTRA_CHAT_START, true));
    }

    public static void stopChatPolling(Context context) {
        context.sendBroadcast(new Intent(KEY_POLLER_ACTION).putExtra(KEY_EXTRA_CHAT_STOP, true));
    }

    /**
     * Whether or not poller should be started.  The poller is meant to function as an alternative
     * to Google's push messaging service, so it should only be started if GCM can't be used.
     */
    public static boolean shouldPoll(Context c) {
        boolean playServicesExist = checkPlayServices(c);
        boolean gcmAlive = PushReceivalInfo.hasReceivedPushRecently(c);

        // Play Services present and push seen recently gives false. Play Services missing gives
        // true whatever the push history. Any halt forces false.
        return !Poller.pollingHalted && (!playServicesExist || !gcmAlive);
    }

    /**
     * Returns whether or not this device can use Google Play Services
     */
    public static boolean checkPlayServices(Context c) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(c);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        } else return resultCode == ConnectionResult.SERVICE_UPDATING ||
                resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
    }
    private static void notifyUserNonStartingPoller(Context context) {
        notifyUserNonStartingPoller(context, null);
    }
    /**
     * This works in two passes. Without a battery exemption and without an intent, it asks
     * WelcomeActivity for one, and the callback calls this method again with it. The tap action
     * then opens that intent; otherwise a generic message with no tap action is shown.
     */
    private static void notifyUserNonStartingPoller(Context context, Intent missingPermissionsIntent) {
        boolean permissionsOk = PermissionUtils.isIgnoringBatteryOptions(context);

        String channelName = context.getString(R.string.poller_error_channel_name);
        String title = context.getString(R.string.poller_error_title);
        String content;
        PendingIntent contentIntent = null;

        if (!permissionsOk) {
            if (missingPermissionsIntent == null) {
                // Returns at once; the notification is posted later from the callback, if
                // WelcomeActivity delivers an intent.
                WelcomeActivity.intent(context, false, true, intent -> notifyUserNonStartingPoller(context, intent));
                return;
            }
            content = context.getString(R.string.poller_error_content_battery_not_exempted);
            contentIntent = PendingIntent.getActivity(context, 2891, missingPermissionsIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            content = context.getString(R.string.poller_error_content_unknown);
        }

        NotificationUtils.showNotification(
                context,
                "poller_error_channel",
                channelName,
                title,
                13,
                content,
                null,
                contentIntent,
                null,
                null,
                null,
                null,
                null,
            true,
                null,
                null
        );
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Called in both onCreate and onStartCommand, so the service enters the foreground on
        // creation and again on every start request.
        ForegroundNotificationService.startForeground(this);

        client = RetrofitClient.getInstance(this);
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        // The intervals are in milliseconds. pollInterval is later replaced by any poll_interval
        // the server sends; responsePollDelay and chatPollDelay stay fixed for this instance.
        if ("dabat".equals("regular")) {
            Poller.this.pollInterval = 1000 * 5;
            Poller.this.responsePollDelay = 1000 * 5;
            Poller.this.chatPollDelay = 1000 * 5;
        } else {
            this.pollInterval = 1000 * 25;
            this.responsePollDelay = 1000 * 10;
            this.chatPollDelay = 1000 * 10;
        }

        // The flag prevents double registration and lets onDestroy unregister only what was
        // registered.
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter(KEY_POLLER_ACTION);
            ContextCompat.registerReceiver(this, broadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            receiverRegistered = true;
        }

        // Runs the first poll right away. Every later poll is driven by the alarm that hasNewItems
        // itself schedules.
        hasNewItems();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        ForegroundNotificationService.startForeground(this);
        // Clearing the flag here completes the handshake with start. A stop that comes after this
        // point goes straight to stopService.
        Poller.starting = false;

        // A stop requested during startup is carried out now, after startForeground has been
        // called above.
        if (Poller.delayedStop) {
            Timber.w("Poller started with delayedStop true, stopping ...");
            Poller.stop(this);
        }

        return super.onStartCommand(intent, flags, startID);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Disposing drops in-flight notification and alarm requests, so their callbacks cannot
        // reschedule polling after the service is gone.
        compositeDisposable.dispose();
        ForegroundNotificationService.removeService(this);
        if (receiverRegistered) {
            receiverRegistered = false;
            unregisterReceiver(broadcastReceiver);
        }

        // Runs whether the stop came from stop, a halt or the system.
        ConnectionStatusNotificationWorker.schedule(ConnectionStatusNotificationWorker.Scheduling.IMMEDIATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The first true extra wins, in this order: alarm, response start, response stop, chat start,
     * chat stop. The scheduled PendingIntents carry the alarm, response-start and chat-start
     * extras, so each firing re-enters the matching method.
     */
    final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.getBooleanExtra(KEY_EXTRA_ALARM, false)) {
                    hasNewItems();
                    return;
                } else if (intent.getBooleanExtra(KEY_EXTRA_RESPONSE_START, false)) {
                    startResponsePolling(responsePollDelay);
                    return;
                } else if (intent.getBooleanExtra(KEY_EXTRA_RESPONSE_STOP, false)) {
                    stopResponsePolling();
                    return;
                } else if (intent.getBooleanExtra(KEY_EXTRA_CHAT_START, false)) {
                    startChatPolling(chatPollDelay);
                    return;
                } else if (intent.getBooleanExtra(KEY_EXTRA_CHAT_STOP, false)) {
                    stopChatPolling();
                    return;
                }
            }
        }
    };

    @Override
    public ForegroundNotificationService.NotificationInfo getNotificationInfo() {
        // With no device token the poller is the only delivery channel, so its state is OK. With a
        // token present it reports WARNING.
        if (DeviceData.load(this).device_token == null){
            return new ForegroundNotificationService.NotificationInfo(
                    this,
                    ForegroundNotificationService.ServiceState.OK,
                    getString(R.string.poller_notification_ok_title),
                    getString(R.string.poller_notification_ok_content),
                    null);
        }
        return new ForegroundNotificationService.NotificationInfo(
                this,
                ForegroundNotificationService.ServiceState.WARNING,
                getString(R.string.poller_notification_title),
                getString(R.string.poller_notification_content),
                null);
    }

    private void set(long time, PendingIntent pi) {
        AlarmUtils.set(alarmManager, time, pi);
    }

    /**
     * Cancels any pending chat alarm, arms a single one pollDelay ahead, then polls at once.
     * Because that alarm carries KEY_EXTRA_CHAT_START, each firing comes back here with
     * chatPollDelay, repeating until stopChatPolling.
     */
    private void startChatPolling(long pollDelay) {
        PendingIntent chatPingIntent = chatPI();
        alarmManager.cancel(chatPingIntent);
        set(System.currentTimeMillis() + pollDelay, chatPingIntent);

        pollChat();
    }

    private void stopChatPolling() {
        PendingIntent chatPingIntent = chatPI();
        alarmManager.cancel(chatPingIntent);
        // Cancelling the PendingIntent as well as the alarm means any copy of it still held
        // elsewhere can no longer be sent.
        chatPingIntent.cancel();
    }

    /**
     * Extras are not part of PendingIntent matching, so the distinct request codes 123, 124 and
     * 125 are what keep the alarm, response and chat intents from replacing one another.
     */
    private PendingIntent chatPI() {
        return PendingIntent.getBroadcast(
                this,
                REQUEST_CODE_CHAT_POLL,
                new Intent(KEY_POLLER_ACTION).putExtra(KEY_EXTRA_CHAT_START, true),
                PendingIntent.FLAG_IMMUTABLE);
    }

    private static final int REQUEST_CODE_CHAT_POLL = 125;

    /**
     * Only announces the tick on the local broadcast channel. Whatever listens for update_chat
     * does the actual fetch.
     */
    private void pollChat() {
        Intent chatPollIntent = new Intent("update_chat");
        chatPollIntent.putExtra("poller_request", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(chatPollIntent);
    }

    /**
     * Works the same way as startChatPolling: each firing of the response alarm comes back here
     * with responsePollDelay, until stopResponsePolling runs.
     */
    private void startResponsePolling(long pollDelay) {
        PendingIntent responsesIntent = responsePI();
        alarmManager.cancel(responsesIntent);
        set(System.currentTimeMillis() + pollDelay, responsesIntent);

        pollResponses();
    }

    private void stopResponsePolling() {
        PendingIntent responsesIntent = responsePI();
        alarmManager.cancel(responsesIntent);
        responsesIntent.cancel();
    }

    private static final int REQUEST_CODE_RESPONSES_POLL = 124;
    private PendingIntent responsePI() {
        return PendingIntent.getBroadcast(
                this,
                REQUEST_CODE_RESPONSES_POLL,
                new Intent(KEY_POLLER_ACTION).putExtra(KEY_EXTRA_RESPONSE_START, true),
                PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * When the user is logged out or offline the tick is skipped, but the alarm loop that called
     * this keeps running.
     */
    private void pollResponses() {
        if (client.isAuthenticated()) {
            if (NetworkUtils.isDataConnectionAvailableOrConnecting(connectivityManager)) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(
                        new Intent("update_reply_counter"));
            }
        }
    }

    private void schedulePolling() {
        schedulePolling(pollInterval);
    }

    /**
     * Cancelling before setting keeps at most one pending poll alarm. For example, with
     * pollInterval at 25,000 ms the next poll fires 25 s after this call.
     */
    private void schedulePolling(long dynamicPollInterval) {
        PendingIntent alarmPendingIntent = alarmPI();
        alarmManager.cancel(alarmPendingIntent);
        set(System.currentTimeMillis() + dynamicPollInterval, alarmPendingIntent);
    }

    private static final int REQUEST_CODE_ALARM_POLL = 123;
    private PendingIntent alarmPI() {
        return PendingIntent.getBroadcast(
                this,
                REQUEST_CODE_ALARM_POLL,
                new Intent(KEY_POLLER_ACTION).putExtra(KEY_EXTRA_ALARM, true),
                PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Uses a blocking HttpURLConnection, so a call from the main thread is handed to a background
     * thread and this call returns. Every path either schedules the next poll, stops the service,
     * halts polling, or hands off to getNotifications or pollAlarms, which reschedule.
     */
    private void hasNewItems() {
        if (ThreadUtils.isMainThread()) {
            ThreadUtils.asyncExecute(this::hasNewItems);
            return;
        }

        String sessionKey = RetrofitClient.getInstance(this).getSession();

        // A missing session keeps the loop alive at the normal interval instead of stopping.
        if (TextUtils.isEmpty(sessionKey)) {
            Timber.w("No session, can't poll !");
            schedulePolling();
            return;
        }

        String backendUrl = PreferencesHelper.getBackend(this);
        // Stops without setting the halt flag, so a later start can run the poller again.
        if (TextUtils.isEmpty(backendUrl)) {
            Timber.w("Tried to poll without backend! Stopping self ...");
            Poller.stop(this);
            return;
        }

        // The stored backend URL is joined directly to the path, so it must end with a slash.
        final String urlString = backendUrl + "api/hasnewitems";

        HttpURLConnection conn = null;
        InputStream in = null;
        int status;
        boolean hasAlarms = false;
        boolean hasNotifications = false;

        JSONObject o = null;

        try {
            conn = (HttpURLConnection) new URL(urlString).openConnection();
            // The same configured timeout, converted to milliseconds, is used for both the connect
            // and the read timeouts.
            conn.setConnectTimeout((int) RetrofitClient.READ_TIMEOUT_FORMAT.toMillis(RetrofitClient.READ_TIMEOUT));
            conn.setReadTimeout((int) RetrofitClient.READ_TIMEOUT_FORMAT.toMillis(RetrofitClient.READ_TIMEOUT));
            conn.setRequestMethod("GET");
            conn.setRequestProperty("SECAPP-SESSION-KEY", sessionKey);

            status = conn.getResponseCode();
            // A stored device token means push delivery can take over, so polling halts for the
            // process. With no token the next poll is pushed out 30 minutes instead.
            if (status != 200) {
                Timber.w("Status not 200, status: %d", status);
                if (TextUtils.isEmpty(DeviceData.load(this).device_token)) {
                    Timber.i("Device token is empty, only postponing next poll significantly");
                    schedulePolling(DELAYED_POLL_MILLIS);
                } else {
                    Timber.i("Device token is not empty, halting polling entirely");
                    haltPolling();
                }

                return;
            } else {
                in = conn.getInputStream();
            }

            final String res = StringUtils.readStreamToString(in);

            o = new JSONObject(res);

            if (o.has("stop_polling") && o.getBoolean("stop_polling")) {
                Timber.i("stop_polling was true, stopping polling ...");
                haltPolling();
                return;
            }

            // Worked example of the flags. {"has_messages":false,"cache_miss":true} gives
            // hasAlarms true and leads to pollAlarms.
            // {"has_messages":true,"new_notifications":false} clears hasAlarms, so no fetch is
            // made and only the next poll is scheduled.
            if (o.has("has_messages")) {
                hasAlarms = o.getBoolean("has_messages");
                Timber.i("%s: %b", "has_messages", hasAlarms);
            }

            if (o.has("cache_miss")) {
                boolean cacheMiss = o.getBoolean("cache_miss");
                Timber.i("%s: %b", "cache_miss", cacheMiss);
                hasAlarms |= cacheMiss;
            }

            if (o.has("new_notifications")) {
                // a notification flag in the response clears the alarm flag
                hasAlarms = false;
                hasNotifications = o.getBoolean("new_notifications");
                Timber.i("%s: %b", "new_notifications", hasNotifications);
            }

            // Like new_notifications, this key clears hasAlarms whatever its value, and it ORs its
            // value into hasNotifications.
            if (o.has("notifications_cache_miss")) {
                hasAlarms = false;
                hasNotifications |= o.getBoolean("notifications_cache_miss");
                Timber.i("%s: %b", "notifications_cache_miss", hasNotifications);
            }

            // The value is in seconds. For example, 60 becomes 60,000 ms and is used by every
            // later schedulePolling call in this service instance.
            if (o.has("poll_interval")) {
                pollInterval = o.getLong("poll_interval");
                pollInterval *= 1000;
                Timber.i("Poll interval updated to %d seconds", pollInterval / 1000);
            }

            // A non-empty error is only logged here; the flags parsed above still decide the
            // follow-up.
            if (o.has("error")) {
                String error = o.getString("error");
                if (!TextUtils.isEmpty(error)) {
                    Timber.w("hasNewItems returned error: %s", error);
                }
            }
        } catch (JSONException e) {
            if (o != null) {
                try {
                    Timber.w(o.getString("error"));
                    haltPolling();
                    return;
                } catch (Exception e2) {
                    Timber.w(e2);
                }
            }
        } catch (Exception e) {
            // Network and I/O failures are logged only. With the flags left false, the dispatch
            // below schedules the next normal poll.
            Timber.w(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Timber.w(e);
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        // Exactly one follow-up runs, and notifications take priority over alarms. Both fetch
        // paths end in schedulePolling, so the loop does not stop.
        if (hasNotifications) {
            getNotifications();
        } else if (hasAlarms) {
            pollAlarms();
        } else {
            schedulePolling();
        }
    }

    /**
     * The request runs on the io scheduler and its result is delivered on the main thread. Success
     * and failure both re-arm the poll, as does a missing login or network.
     */
    private void getNotifications() {
        if (client.isAuthenticated() && NetworkUtils.isDataConnectionAvailableOrConnecting(connectivityManager)) {
            GetNotificationsRequestModel requestModel = new GetNotificationsRequestModel();

            Disposable disposable = client.getApi().getNotification(requestModel).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> {
                                Timber.i("Polled notifications");
                                handleNotifications(response.getNotifications());
                                schedulePolling();

                            },
                            e -> {
                                Timber.w(e);
                                schedulePolling();
                            }
                    );
            compositeDisposable.add(disposable);
        } else {
            schedulePolling();
        }
    }

    private void pollAlarms() {
        if (client.isAuthenticated()) {
            if (NetworkUtils.isDataConnectionAvailableOrConnecting(connectivityManager)) {
                AlarmRequestModel request;

                // The first poll of this instance requests without a timestamp. Later polls pass
                // the stored one.
                final boolean initialPoll = lastKnownMessageTimestamp == 0;
                if (initialPoll) {
                    request = new AlarmRequestModel(this);
                } else {
                    request = new AlarmRequestModel(this, lastKnownMessageTimestamp);
                }

                // On the initial poll an alarm alerts only if it is unreceived, unread,
                // unacknowledged and sent within 24 hours. Later polls alert on every alarm that
                // has an ack, subject to the duplicate check.
                final boolean shouldNotAlert = initialPoll;
                AlarmReceivedHandler receivedHandler = new AlarmReceivedHandler(this);

                compositeDisposable.add(AlarmDataService.getInstance().fetchAlarmsFromServer(request)
                        .subscribe(response -> {
                                    if (response.isOK()) {
                                        if (response.getMessages() != null
                                                && response.getMessages().size() > 0) {
                                            List<Alarm> alarms = response.getMessages();
                                            AlarmDataService alarmDataService = AlarmDataService.getInstance();
                                            // The next incremental request passes a value one past
                                            // the newest sent time found, child alarms included.
                                            lastKnownMessageTimestamp = MessageUtils.getLatestSentTimeFromIncludingChildAlarms(alarms) + 1;
                                            long msSinceStart = (new Date()).getTime();
                                            for (Alarm alarm : alarms) {
                                                alarmDataService.upsertToLists(alarm);
                                                // Alarms without an ack object are still stored and
                                                // may download attachments, but they never alert.
                                                if (alarm.getAck() != null) {
                                                    boolean wasReceived = alarm.getAck().isReceived();
                                                    boolean wasSeen = alarm.getAck().isRead();
                                                    boolean wasSeenOrReceived = wasReceived || wasSeen;
                                                    boolean wasAcknowledged = alarm.getAck().getAcknowledged() != null;
                                                    // sent_time is multiplied by 1000 to compare in
                                                    // milliseconds. For example, an alarm sent 25 hours
                                                    // ago falls below now minus 86,400,000 ms and counts
                                                    // as old.
                                                    boolean isOldMessage = (alarm.getSent_time() * 1000L) < (msSinceStart - SHOULD_ALERT_TIME_LIMIT_MILLIS);

                                                    // With shouldNotAlert false this is always true. On
                                                    // the initial poll, an alarm that was read or
                                                    // already acknowledged stays silent.
                                                    boolean shouldReceiveMessage = !shouldNotAlert || (!wasSeenOrReceived && !wasAcknowledged && !isOldMessage);

                                                    if (!shouldReceiveMessage) {
                                                        Timber.i("Polled alarm %d but it should not alert. Received: %b, Acknowledged: %b, Is too old message: %b", alarm.getId(), wasSeenOrReceived, wasAcknowledged, isOldMessage);
                                                    } else {
                                                        // Even alarms that should alert are shown only if
                                                        // the handler has not recorded them as received, so
                                                        // repeated polls do not display duplicates.
                                                        if (!receivedHandler.checkAlreadyReceivedAndUpdateList(alarm.getId())) {
                                                            Timber.i("Polled a message %d that will alert.", alarm.getId());
                                                            NotificationHandler.displayMessage(this, alarm, compositeDisposable);
                                                        }
                                                    }
                                                }

                                                // The attachment download depends only on the
                                                // alarm's flag, not on whether it alerted.
                                                if (alarm.isAutoDownloadAttachments()) {
                                                    AlarmDataService.getInstance().downloadMessageAttachmentsIfNeeded(this, alarm.getId(), false);
                                                }
                                            }
                                        }
                                    }

                                    // Reached whether or not the response was OK or held messages.
                                    // The error callback below re-arms the poll too.
                                    schedulePolling();
                                },
                                e -> schedulePolling()
                        ));
            } else {
                schedulePolling();
            }
        } else {
            schedulePolling();
        }
    }

    private void haltPolling() {
        Timber.i("Stopping polling");
        // The static flag is set before stopping, so start refuses from now on. stop also cancels
        // queued Starter work.
        pollingHalted = true;
        Poller.stop(this);
    }

    private void handleNotifications(List<GetNotificationsResponseModel.Notification> notifications) {
        NotificationHandler handler = new NotificationHandler(this);
        handler.handleMessages(notifications);
    }

    /**
     * Retries Poller.start in the background. Unique work with REPLACE keeps at most one pending
     * request, and each enqueue replaces the earlier one with a fresh 15-second delay.
     */
    public static class Starter extends Worker {
        static final int DELAY_SECONDS = 15;
        private final Context context;

        static final String WORK_NAME = "Poller.Starter";

        static void enqueue(Context context) {
            OneTimeWorkRequest request
                    = new OneTimeWorkRequest.Builder(Starter.class)
                    .addTag(WORK_NAME)
                    .setInitialDelay(DELAY_SECONDS, TimeUnit.SECONDS)
                    .build();
            WorkManager.getInstance(context).enqueueUniqueWork(
                    WORK_NAME,
                    ExistingWorkPolicy.REPLACE,
                    request
            );
        }

        public Starter(Context context, WorkerParameters workerParams) {
            super(context, workerParams);
            this.context = context;
        }

        @Override
        public Result doWork() {
            // A false result ends as failure with no retry by WorkManager. Retries happen only
            // where start re-enqueues itself, as for a missing battery exemption or a failed
            // service start.
            boolean pollerStarted = Poller.start(context);
            return pollerStarted
                    ? Result.success()
                    : Result.failure();
        }
    }
}
