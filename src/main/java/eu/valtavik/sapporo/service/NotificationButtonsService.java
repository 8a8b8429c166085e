/*
 * Keeps an ongoing foreground notification that shows up to three panic buttons and runs a delayed
 * send when one is tapped. Each tap comes back to this service as a start command, and the action
 * prefix picks the handler. A send tap starts a one-second countdown that redraws the notification
 * on each tick and then sends the button's template through MessageTemplateSender. The result
 * comes back as a sent or error action, which is shown for a few seconds before the button
 * reverts, and a tap during the countdown arrives as cancel. All handlers share one sendingStatus
 * field and one main-looper handler, and every redraw rebuilds both notification views from that
 * field.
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
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.model.ResponseModels.SendTemplateResponseModel;
import eu.valtavik.sapporo.data.model.UserResponse;
import eu.valtavik.sapporo.exceptions.NoDataConnectionException;
import eu.valtavik.sapporo.location.CachedLocationClient;
import eu.valtavik.sapporo.misc.MessageTemplateSender;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.utils.ColorUtils;
import eu.valtavik.sapporo.misc.utils.NotificationUtils;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;
import eu.valtavik.sapporo.rest.RetrofitClient;
import eu.valtavik.sapporo.widget.SapporoWidgetProvider;

import java.util.List;

public class NotificationButtonsService extends Service {
    /**
     * The same id is used for startForeground and for every later notify, so each redraw replaces
     * the one ongoing notification.
     */
    private final static int NOTIFICATION_ID = 123;

    /**
     * Starts the service to show buttons in the notification.
     */
    public static void start(Context context) {
        // startForegroundService requires the service to call startForeground soon after starting,
        // which onCreate does before anything else.
        context.startForegroundService(new Intent(context, NotificationButtonsService.class));
    }

    /**
     * Stops the service and removes the buttons from the notification.
     */
    public static void stop(Context context) {
        context.stopService(new Intent(context, NotificationButtonsService.class));
    }

    /**
     * Updates the view
     */
    public static void updateView(Context context) {
        // Sent through LocalBroadcastManager, so only receivers in this process get it. The
        // receiver registered in onCreate reacts by rebuilding the notification.
        Intent updateViewIntent = new Intent(ACTION_UPDATE_NOTIFICATION);
        LocalBroadcastManager.getInstance(context).sendBroadcast(updateViewIntent);
    }

    /**
     * Runs the countdown ticks and the delayed resets after sent or error on the main thread.
     * handleIntent clears it before every action, so only the latest flow keeps a pending step.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null means no button is busy. Only one button can hold a status at a time, and a new send on
     * any button replaces it.
     */
    private SendingStatus sendingStatus; //Here we store the state of the current sending, represented by button position, for the current button.
    public static final String ACTION_UPDATE_NOTIFICATION = "NotificationButtonsService.updateNotification";


    @Override
    public void onCreate() {
        super.onCreate();
        // Called first, so the foreground requirement is met before the receiver is registered.
        startForeground(NOTIFICATION_ID, notification());
        // Prevents registering twice; onDestroy clears the flag when it unregisters.
        if (!receiverRegistered) {
            receiverRegistered = true;
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter(ACTION_UPDATE_NOTIFICATION));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    private void handleIntent(Intent intent) {
        // A null intent, or one with no action, changes nothing, and the notification stays as
        // already built.
        if (intent != null && intent.getAction() != null) {
            // Because of this clearing, a cancel tap also drops the next countdown tick, and a new
            // tap drops a pending reset left by an earlier sent or error.
            handler.removeCallbacksAndMessages(null); //Stop any previous handling

            // Actions carry the button position as a suffix, so they are matched by prefix; the
            // position itself is read from the extra.
            if (intent.getAction().startsWith("widget_sent_alert_")) {
                handleIntent_sent();
            } else if (intent.getAction().startsWith("widget_error_alert_")) {
                handleIntent_error(intent);
            } else if (intent.getAction().startsWith("widget_cancel_alert_")) {
                handleIntent_cancel();
            } else if (intent.getAction().startsWith("widget_send_alert_")) {
                handleIntent_sending(intent);
            }
        }
    }

    private void handleIntent_sending(Intent intent) {
        // The first tap carries no time extra, so the countdown starts at 5. Each tick re-enters
        // with a value one lower (5, 4, 3, 2, 1, 0), and the send happens on the 0 tick, about
        // five seconds after the tap.
        int buttonPosition = intent.getIntExtra(EXTRA_WIDGET_BUTTON_POSITION, 0);
        int sendingTimeLeft = intent.getIntExtra(EXTRA_WIDGET_BUTTON_TIME_REMAINING, 5);
        long template_id = intent.getLongExtra("widget_button_template_id", 0);

        // A new status object is made on every tick, so only the one from the 0 tick can match the
        // object captured below.
        sendingStatus = new SendingStatus(buttonPosition);
        sendingStatus.sendingTimeLeft = sendingTimeLeft;

        updateNotification();

        if (sendingTimeLeft <= 0) {
            // Captured so the callbacks can tell whether this send is still current. A cancel sets
            // the field to null and a new tap replaces it, and in both cases the late result is
            // ignored.
            final SendingStatus statusAtSend = sendingStatus;
            new MessageTemplateSender(
                    RetrofitClient.getInstance(this).getApi(),
                    new CachedLocationClient(this),
                    new PreferencesHelper(),
                    this, true
            ).sendTemplate(template_id, new MessageTemplateSender.Callback() {
                @Override
                public void onError(Throwable error) {
                    if (sendingStatus != statusAtSend) return;
                    Intent intent = new Intent(NotificationButtonsService.this, NotificationButtonsService.class)
                            .setAction("widget_error_alert_")
                            .putExtra(EXTRA_WIDGET_BUTTON_POSITION, buttonPosition);
                    // Only a missing data connection passes its own message through; any other
                    // error gets the generic text in handleIntent_error.
                    if (error instanceof NoDataConnectionException) {
                        intent.putExtra(EXTRA_WIDGET_BUTTON_ERROR_CAUSE, error.getMessage());
                    }

                    // Routed through handleIntent so that any queued step is cleared before the
                    // result is shown.
                    handleIntent(intent);
                }

                @Override
                public void onSuccess(SendTemplateResponseModel sendTemplateResponseModel) {
                    if (sendingStatus != statusAtSend) return;
                    Intent intent = new Intent(NotificationButtonsService.this, NotificationButtonsService.class)
                            .setAction("widget_sent_alert_")
                            .putExtra(EXTRA_WIDGET_BUTTON_POSITION, buttonPosition);

                    handleIntent(intent);
                }
            });
        } else {
            // Puts the lower count on the same intent and replays it one second later. A cancel
            // works because handleIntent removes this posted tick.
            handler.postDelayed(() -> handleIntent(intent.putExtra(EXTRA_WIDGET_BUTTON_TIME_REMAINING, sendingTimeLeft - 1)), 1000);
        }
    }

    private void handleIntent_cancel() {
        // Dropping the status makes every button show its name again, and its tap goes back to a
        // send action.
        sendingStatus = null;
        updateNotification();
    }

    private void handleIntent_sent() {
        // The sent text shows for three seconds, then the status is cleared and the button shows
        // its name again.
        if (sendingStatus != null) {
            sendingStatus.sendingTimeLeft = -1;
            sendingStatus.sent = true;
        }
        updateNotification();
        handler.postDelayed(() -> {
            sendingStatus = null;
            updateNotification();
        }, 3000);
    }

    private void handleIntent_error(Intent intent) {
        if (sendingStatus != null) {
            sendingStatus.sendingTimeLeft = -1;

            String errorCause = intent.getStringExtra(EXTRA_WIDGET_BUTTON_ERROR_CAUSE);

            // An empty or absent cause falls back to the generic error string. The error stays
            // visible for five seconds, longer than the sent text.
            if (TextUtils.isEmpty(errorCause)) {
                sendingStatus.error = getString(R.string.error_in_sending);
            } else {
                sendingStatus.error = errorCause;
            }
        }
        updateNotification();
        handler.postDelayed(() -> {
            sendingStatus = null;
            updateNotification();
        }, 5000);
    }

    private void updateNotification() {
        // Posting under the same id replaces the notification in place. setSilent and
        // setOnlyAlertOnce keep the once-per-second countdown redraws from alerting.
        Notification notification = notification();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
    }

    private Notification notification() {
        RemoteViews smallContentView = createView(true);
        RemoteViews bigContentView = createView(false);

        final String channelId = "notification_buttons_channel";
        // Called on every build, so it also runs once per countdown second.
        NotificationUtils.setNotificationChannel(
                this,
                channelId, getString(R.string.notification_buttons_channel_name),
                false,
                null,
                null
        );
        String title = getString(R.string.notification_buttons_channel_name);

        // The decorated style keeps the system header around the two custom views: the small one
        // is used when collapsed and the big one when expanded.
        return new NotificationCompat.Builder(this, channelId)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setCustomBigContentView(bigContentView)
                .setContent(smallContentView)
                .setSmallIcon(ThemeUtils.getNotificationIcon3DrawableID())
                .setOngoing(true)
                .setSilent(true)
                .setOnlyAlertOnce(true)
                .build();
    }

    private RemoteViews createView(boolean isSmall) {
        // Both states reuse the widget's panic button layout, with the loading text and the edit
        // button hidden.
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widget_panic_buttons);
        remoteViews.setViewVisibility(R.id.loading_text, View.GONE);
        remoteViews.setViewVisibility(R.id.edit_button, View.GONE);

        SapporoWidgetProvider.PanicButtonBuilderSingle<RemoteViews> builderSingle = new SapporoWidgetProvider.PanicButtonBuilderSingle<RemoteViews>() {
            @Override
            public void clearAllViews(RemoteViews remoteViews) {
                remoteViews.removeAllViews(R.id.panic_button_container);
            }

            @Override
            public int buttonCount() {
                // Caps the count at three however many buttons the preferences hold; for example,
                // five stored buttons show as three.
                return Math.min(3, PreferencesHelper.getPanicButtonCount(NotificationButtonsService.this));
            }

            @Override
            public List<UserResponse.PanicButton> buttons() {
                return PreferencesHelper.getPanicButtons(NotificationButtonsService.this, true);
            }

            @Override
            public RemoteViews createRow() {
                // Rows are added to the container of the outer layout captured from createView,
                // not to the parameter passed to clearAllViews.
                RemoteViews holder = new RemoteViews(getPackageName(), R.layout.widget_panic_button_holder);
                remoteViews.addView(R.id.panic_button_container, holder);
                return holder;
            }

            @Override
            public RemoteViews createAndAddItem(RemoteViews holder) {
                RemoteViews panicButton = new RemoteViews(getPackageName(), R.layout.widget_panic_button);
                holder.addView(R.id.widget_panic_button_holder, panicButton);
                return panicButton;
            }

            @Override
            public void setData(RemoteViews panicButton, int buttonPosition, int buttonColor, String buttonName) {
                panicButton.setInt(R.id.panic_button, "setBackgroundColor", buttonColor);

                SendingStatus localStatus;
                // Only the button whose position matches the stored status shows sending, sent or
                // error text. All other buttons get a default status whose time of -1 selects the
                // plain name.
                if (sendingStatus != null && sendingStatus.buttonPosition == buttonPosition) {
                    localStatus = sendingStatus;
                } else {
                    //There is no sending status for the current button, so in that case we just create a temp one so that we can use the same code below.
                    //As these changes are local to this method, they're NOT stored inside the class field, the one that stores the statuses for buttons for which there are ongoing operations. (e.g Sending, Success, Error status)
                    localStatus = new SendingStatus(buttonPosition);
                }

                // The order decides the label: error first, then sent, then the countdown (which
                // also shows 0 on the send tick), and otherwise the button name.
                if (!TextUtils.isEmpty(localStatus.error)) {
                    panicButton.setTextViewText(R.id.panic_button, localStatus.error);
                } else if (localStatus.sent) {
                    panicButton.setTextViewText(R.id.panic_button, getString(R.string.sent));
                } else if (localStatus.sendingTimeLeft >= 0) {
                    panicButton.setTextViewText(R.id.panic_button, getString(R.string.sending_oneclick, localStatus.sendingTimeLeft));
                } else {
                    panicButton.setTextViewText(R.id.panic_button, buttonName);
                }

                // The collapsed view has less room, so its labels are set to 11sp.
                if (isSmall) {
                    panicButton.setTextViewTextSize(R.id.panic_button, TypedValue.COMPLEX_UNIT_SP, 11);
                }
                panicButton.setTextColor(R.id.panic_button, ColorUtils.getContrastingColorForBackground(buttonColor));
            }

            @Override
            public void setOnClick(RemoteViews panicButton, int buttonPosition, UserResponse.PanicButton button) {
                UserResponse.Template template = button.getTemplate();

                String action;
                // A tap cancels only during a countdown that has time left. At 0, after sent or
                // after an error, a tap starts a new send, which replaces the status.
                if (sendingStatus != null && sendingStatus.buttonPosition == buttonPosition && sendingStatus.sendingTimeLeft > 0) {
                    action = "widget_cancel_alert_" + buttonPosition;
                } else {
                    action = "widget_send_alert_" + buttonPosition;
                }

                Intent intent = new Intent(NotificationButtonsService.this, NotificationButtonsService.class)
                        .setAction(action)
                        .putExtra("widget_button_template_id", template.getId())
                        .putExtra("widget_button_template_name", template.getName())
                        .putExtra("widget_button_template_description", template.getDescription())
                        .putExtra("widget_button_template_directions", template.getDirections())
                        .putExtra(EXTRA_WIDGET_BUTTON_POSITION, buttonPosition)
                        ;

                // The request code is the button position. FLAG_UPDATE_CURRENT refreshes the
                // extras of a matching earlier PendingIntent, so the template data stays current
                // across redraws.
                panicButton.setOnClickPendingIntent(R.id.panic_button, PendingIntent.getService(
                        NotificationButtonsService.this, buttonPosition, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                ));
            }

            @Override
            public void reloadView() {
                //Doing nothing in this context
            }
        };

        // The collapsed view lays the buttons out in a row and the expanded view in a column.
        if (isSmall) {
            SapporoWidgetProvider.createHorizontalView(builderSingle, remoteViews);
        } else {
            SapporoWidgetProvider.createVerticalView(builderSingle, remoteViews);
        }

        return remoteViews;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping queued ticks and resets keeps them from redrawing, or from reaching the send on
        // the 0 tick, after the service is gone.
        handler.removeCallbacksAndMessages(null);
        sendingStatus = null;
        if (receiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Set and cleared only in onCreate and onDestroy.
     */
    private boolean receiverRegistered = false;
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNotification();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static final String EXTRA_WIDGET_BUTTON_TIME_REMAINING = "button_time_remaining";
    private static final String EXTRA_WIDGET_BUTTON_POSITION = "button_position";
    private static final String EXTRA_WIDGET_BUTTON_ERROR_CAUSE = "error_cause";

    /**
     * State of the one busy button. A sendingTimeLeft of -1 means no countdown is running, and
     * sent and error mark the result shown after a send.
     */
    private class SendingStatus {
        int sendingTimeLeft = -1;
        final int buttonPosition;
        boolean sent = false;
        String error = null;

        public SendingStatus(int buttonPosition) {
            this.buttonPosition = buttonPosition;
        }
    }

}
