/*
 * Runs a foreground service that reports connection health in a sticky notification, registered as
 * a StickyNotificationItem with ForegroundNotificationService. startOrStop starts it while the
 * sticky-notification preference is on and stops it otherwise. Once running, run() enters the
 * foreground and hands rescheduling to ConnectionStatusNotificationWorker, which calls startOrStop
 * again later. getNotificationInfo picks OK or ERROR from login state, recent push delivery and
 * data connectivity, and starts the Poller when pushes have stopped but the network is up.
 */
package eu.valtavik.sapporo.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import eu.valtavik.sapporo.Poller;
import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.app.SecappApplication;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.PushReceivalInfo;
import eu.valtavik.sapporo.misc.utils.NetworkUtils;

import timber.log.Timber;

/*
This class turns the app in/out of foreground, showing a sticky message on the user's notifications panel.
 */

public class ConnectionStatusNotificationService extends Service implements ForegroundNotificationService.StickyNotificationItem {

  

    /**
     * starting is raised before startForegroundService. A stop request that arrives while it is
     * still true is skipped, so a start already underway is not cut off before run() reaches
     * startForeground.
     */
    static void startOrStop(Context context) {
        Intent intent = new Intent(context, ConnectionStatusNotificationService.class);
        if (PreferencesHelper.isStickyNotificationEnabled(context)) {
            starting = true;
            context.startForegroundService(intent);
        } else if (!starting) {
            context.stopService(intent);
            ConnectionStatusNotificationWorker.cancelSchedule();
        }
    }

    /**
     * True from a foreground start request until run() has called startForeground.
     */
    private static boolean starting = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.i("called");
        run();
        // START_STICKY lets the system recreate the service after killing it, which calls run()
        // again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters this item so ForegroundNotificationService no longer lists it once the
        // service ends.
        ForegroundNotificationService.removeService(this);
        Timber.i("onDestroy");
    }

    private void run() {
        ForegroundNotificationService.startForeground(this);
        starting = false;
        // If the preference was switched off in the meantime, the immediate worker run calls
        // startOrStop, which now stops this service because starting is already false.
        if (!PreferencesHelper.isStickyNotificationEnabled(this)) {
            // we've entered fallback mode, let's schedule a fallback
            ConnectionStatusNotificationWorker.schedule(ConnectionStatusNotificationWorker.Scheduling.IMMEDIATE);
            return;
        }
        // we're still operating in sticky mode, let's schedule an alternate stickyness cycle
        ConnectionStatusNotificationWorker.schedule(ConnectionStatusNotificationWorker.Scheduling.DEFERRED);
    }

    @Override
    public ForegroundNotificationService.NotificationInfo getNotificationInfo() {
        // Without a login the ERROR notification has no tap action (a null PendingIntent), and no
        // connectivity check or polling happens.
        if (!PreferencesHelper.isUserLoggedIn(this)) {
            Timber.i("State: not logged in");
            return new ForegroundNotificationService.NotificationInfo(this,
                    ForegroundNotificationService.ServiceState.ERROR,
                    getString(R.string.network_state_notification_notloggedin_title),
                    getString(R.string.network_state_notification_notloggedin_content),
                    null);
        }
        boolean hasReceivedPushRecently = PushReceivalInfo.hasReceivedPushRecently(this);
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());


        if (launchIntent != null) {
            // The extra is true when no push arrived recently, so the launched activity can tell
            // the user.
            launchIntent.putExtra("ForegroundNotificationService.UpdateUser", !hasReceivedPushRecently);
        }
        PendingIntent intent = PendingIntent.getActivity(this, 0, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        boolean dataConnectionAvailable = NetworkUtils.isDataConnectionAvailable(this);
        final String title;
        final String content;
        // OK needs both a recent push and a data connection. For example, a recent push while
        // offline gives ERROR with the connection-problems text and starts no poll.
        if (hasReceivedPushRecently
                && dataConnectionAvailable) {
            Timber.i("State: connection ok");
            title = getString(R.string.network_state_notification_ok_title);
            content = String.format(getString(R.string.network_state_notification_ok_content), SecappApplication.appName());
        } else {
            title = getString(R.string.network_state_notification_nok_title);
            content = getString(R.string.network_state_notification_connection_problems);
            if (!hasReceivedPushRecently && dataConnectionAvailable) {
                Timber.i("State: connection NOT ok, has not received push notification for a while");
                // Building the notification has a side effect here: it starts polling when the
                // network is up but pushes have stopped.
                Poller.start(this);
            } else if (hasReceivedPushRecently) {
                // no network available, so no poller is started
                Timber.i("State: connection NOT ok, no network available");
            } else {
                // no push has been received recently and there is no network, which means that we cannot poll
                Timber.i("State: connection NOT ok: Has not received push notifications and no network available");
            }
        }
        return new ForegroundNotificationService.NotificationInfo(this,
                hasReceivedPushRecently && dataConnectionAvailable
                        ? ForegroundNotificationService.ServiceState.OK
                        : ForegroundNotificationService.ServiceState.ERROR,
                title, content, intent);

    }

    @Override
    public boolean shouldShow() {
        for (ForegroundNotificationService.StickyNotificationItem service : ForegroundNotificationService.getServices()) {
            if (service instanceof Poller) { // not shown while a poller is registered
                return false;
            }
        }
        // With no Poller registered, the interface's default shouldShow decides.
        return eu.valtavik.sapporo.service.ForegroundNotificationService.StickyNotificationItem.super.shouldShow();
    }
}
