/*
 * A foreground service that shows an ongoing, silent notification carrying the same dead man's
 * button as the home-screen widget, drawn with two RemoteViews: an expanded one and a collapsed
 * one. onCreate builds both views, creates a DeadMansButtonHandler subclass that writes every
 * state change into both, posts the foreground notification, registers a non-exported receiver for
 * the handler's actions plus the refresh action, and then broadcasts a refresh to itself. Each
 * broadcast received either refreshes the view state or is passed to the handler. After either,
 * the whole notification is rebuilt and reposted under the same id. The static start, stop and
 * updateView methods are the entry points other code uses.
 */
package eu.valtavik.sapporo.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.misc.utils.NotificationUtils;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;
import eu.valtavik.sapporo.widget.DeadMansButtonHandler;
import eu.valtavik.sapporo.widget.DeadMansWidgetProvider;

/**
 * Use custom notification view remotes so we don't have to redo the handling of actions
 * NB! Strings defined in DeadMansWidgetProvider need to be used here as well
 */
public class NotificationLoneworkService extends Service {
    /**
     * Broadcast action the receiver treats as "refresh only": it calls updateView instead of
     * passing the intent to the handler.
     */
    public static final String ACTION_UPDATE_NOTIFICATION = "NotificationLoneworkService.updateNotification";

    /**
     * Shared by startForeground and every notify call, so each repost replaces the one foreground
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 124;

    /**
     * Expanded view, used as the big content view; its layout depends on the theme.
     */
    private RemoteViews remoteViews;
    /**
     * Collapsed view. Every handler callback writes both views, so they always show the same
     * state.
     */
    private RemoteViews smallRemoteViews;
    private DeadMansButtonHandler deadMansButtonHandler;
    /**
     * Keeps registration and unregistration paired; unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    private boolean receiverRegistered = false;
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The refresh action only re-reads state; any other matching action, such as a button
            // click, goes to the handler.
            if (ACTION_UPDATE_NOTIFICATION.equals(intent.getAction())) {
                deadMansButtonHandler.updateView();
            }
            else {
                deadMansButtonHandler.handleIntent(intent);
            }
            // Changes to RemoteViews only reach the screen when a notification is posted again, so
            // the notification is rebuilt after every broadcast.
            Notification notification = notification();
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(NOTIFICATION_ID, notification);
        }
    };

    public static void start(@NonNull Context context) {
        // A service started this way must call startForeground soon after it starts, or the system
        // stops the app; onCreate does this.
        context.startForegroundService(new Intent(context, NotificationLoneworkService.class));
    }

    public static void stop(@NonNull Context context) {
        context.stopService(new Intent(context, NotificationLoneworkService.class));
    }

    public static void updateView(@NonNull Context context) {
        // setPackage limits delivery to this app, which is the only sender a RECEIVER_NOT_EXPORTED
        // registration accepts.
        context.sendBroadcast(new Intent(ACTION_UPDATE_NOTIFICATION).setPackage(context.getPackageName()));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createViews();
        setViews();
        // Runs after setViews, so the handler exists before any view callback or broadcast can
        // reach it. It also runs before the receiver is registered.
        startForeground(NOTIFICATION_ID, notification());
        if (!receiverRegistered) {
            receiverRegistered = true;
            IntentFilter filter = DeadMansButtonHandler.intentFilter();
            filter.addAction(ACTION_UPDATE_NOTIFICATION);
            ContextCompat.registerReceiver(this, broadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        // The first refresh goes through the receiver, so the handler fills both views and the
        // notification is reposted with real content.
        updateView(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // start() sends an intent without an action, and a restarted service can get a null
        // intent; handleIntent ignores both.
        handleIntent(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiverRegistered) {
            unregisterReceiver(broadcastReceiver);
            receiverRegistered = false;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void createViews() {
        // The expanded layout comes from the theme; the collapsed layout is fixed.
        int layoutID = ThemeUtils.getDeadMansWidgetLayoutResource();
        remoteViews = new RemoteViews(getPackageName(),  layoutID);
        smallRemoteViews = new RemoteViews(getPackageName(),  R.layout.lonework_widget_small);
    }

    private void handleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        deadMansButtonHandler.handleIntent(intent);
    }

    private void setViews() {
        // Anonymous subclass that turns the handler's abstract view callbacks into RemoteViews
        // edits on both views.
        deadMansButtonHandler = new DeadMansButtonHandler(this) {
            @Override
            protected void setTextView(String btnText, Integer indicatorVisibility) {
                remoteViews.setTextViewText(R.id.deadMansWidgetButton, btnText);
                smallRemoteViews.setTextViewText(R.id.deadMansWidgetButton, btnText);
                // A null visibility changes only the button text and leaves the timeExpired view
                // as it was.
                if (indicatorVisibility != null) {
                    remoteViews.setViewVisibility(R.id.timeExpired, indicatorVisibility);
                    smallRemoteViews.setViewVisibility(R.id.timeExpired, indicatorVisibility);
                }
            }

            @Override
            protected void setTimeExpired(String textwatcherValue) {
                remoteViews.setTextViewText(R.id.timeExpired, textwatcherValue);
                smallRemoteViews.setTextViewText(R.id.timeExpired, textwatcherValue);
            }

            @Override
            protected void setLocationIndicatorVisibility(int visibility) {
                remoteViews.setViewVisibility(R.id.locationIndicator, visibility);
                smallRemoteViews.setViewVisibility(R.id.locationIndicator, visibility);
                // Only the collapsed view also puts the location icon on the button as a left
                // compound drawable; passing 0 for every side removes it.
                if (visibility == View.VISIBLE) {
                    smallRemoteViews.setTextViewCompoundDrawables(R.id.deadMansWidgetButton, R.drawable.ic_location_on_white_24dp, 0, 0, 0);
                }
                else
                    smallRemoteViews.setTextViewCompoundDrawables(R.id.deadMansWidgetButton, 0, 0, 0, 0);
            }

            @Override
            protected void setOnClick(boolean enabled) {
                if (enabled) {
                    // Fires the same click broadcast the widget provider handles, so the
                    // notification button reuses the widget's click logic. With request code 0 and
                    // FLAG_UPDATE_CURRENT, every call reuses one PendingIntent.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(NotificationLoneworkService.this,
                            0, new Intent(NotificationLoneworkService.this, DeadMansWidgetProvider.class)
                                    .setAction("eu.valtavik.sapporo.widget.DEAD_MANS_WIDGET_BUTTON_CLICKED"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    remoteViews.setOnClickPendingIntent(R.id.deadMansWidgetButton, pendingIntent);
                    smallRemoteViews.setOnClickPendingIntent(R.id.deadMansWidgetButton, pendingIntent);
                }
                else {
                    // A null PendingIntent removes click handling while the button is disabled.
                    remoteViews.setOnClickPendingIntent(R.id.deadMansWidgetButton, null);
                    smallRemoteViews.setOnClickPendingIntent(R.id.deadMansWidgetButton, null);
                }
            }
        };
    }

    private Notification notification() {
        // The channel id passed here must match the builder's channel id below.
        NotificationUtils.setNotificationChannel(this, "notification_lonework_channel", getString(R.string.notification_lonework_channel_name),
                false, null, null);
        String title = getString(R.string.notification_lonework_channel_name);
        // setOngoing stops the user from swiping the notification away. setSilent and
        // setOnlyAlertOnce keep the frequent reposts from making sound or alerting again.
        return new NotificationCompat.Builder(this, "notification_lonework_channel")
                .setContentTitle(title)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setCustomBigContentView(remoteViews)
                .setContent(smallRemoteViews)
                .setSmallIcon(ThemeUtils.getNotificationIcon3DrawableID())
                .setOngoing(true)
                .setSilent(true)
                .setOnlyAlertOnce(true).build();
    }
}
