package eu.valtavik.sapporo.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.app.SecappApplication;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Used for managing channel/notification data shown by classes that implement
 * {@link StickyNotificationItem} when they are running as services.
 */
public class ForegroundNotificationService {

    public static final String ACTION_UPDATE_USER = "ForegroundNotificationService.UpdateUser";
    private static final int STICKY_NOTIFICATION_ID = 53;

    /**
     * Static registry shared by every registered service. All of them show one combined
     * notification under STICKY_NOTIFICATION_ID, so each start or update replaces what earlier
     * services posted.
     */
    private static final List<StickyNotificationItem> services = new ArrayList<>();

    public static List<StickyNotificationItem> getServices() {
        return services;
    }

    /**
     * Adds given {@code service} to the running services and calls
     * {@code service.startForeground()} with the correct notification for all
     * the running services.
     *
     * Notification will be displayed only if the running service's
     * {@link StickyNotificationItem#shouldShow()} returns true.
     * @param service The service to add/start
     * @param <T> The service type
     */
    @SuppressWarnings("unchecked")
    public static <T extends Service & StickyNotificationItem> void startForeground(T service) {
        // The contains check keeps a service from being listed twice, so it contributes one row.
        if (!services.contains(service)) {
            services.add(service);
        }

        // The notification is built from every registered service, not only this one.
        service.startForeground(STICKY_NOTIFICATION_ID, getNotification(service));
    }

    /**
     * Removes the given {@code service} from the running services and updates
     * the existing services' notification.
     *
     * If the removed service was the last running service, this does nothing.
     * @param service The service to remove
     * @param <T> The service type
     */
    public static <T extends Service & StickyNotificationItem> void removeService(T service) {
        if (services.contains(service)) {
            services.remove(service);
        }

        if (!services.isEmpty()) {
            // The removed service serves only as the Context for the notification manager.
            updateNotification(service);
        }
    }

    /**
     * Updates the notification of the running services.
     * @param context Used to retrieve the system service for notifications.
     */
    @SuppressWarnings("unchecked")
    public static void updateNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(STICKY_NOTIFICATION_ID, getNotification(context));
        }
    }

    /**
     * Get the notification of the running services.
     *
     * @param context To get context for some resources.
     *
     * @return the updated notification
     */
    @SuppressWarnings("unchecked")
    protected static Notification getNotification(Context context) {
        // Services whose shouldShow returns false add no row and affect neither the state nor the
        // tap target.
        List<NotificationInfo> notificationsInfo = new ArrayList<>();
        for (StickyNotificationItem service : services) {
            if (service.shouldShow()) {
                notificationsInfo.add(service.getNotificationInfo());
            }
        }
        boolean hasMultiple = notificationsInfo.size() > 1;

        ServiceState serviceState = ServiceState.UNKNOWN;
        PendingIntent activityPendingIntent = null;

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_foreground);

        for (NotificationInfo info : notificationsInfo) {
            // The highest priority wins: ERROR 20, WARNING 10, OK 5, UNKNOWN 1. On a tie the
            // earlier service keeps the content intent. If every row is UNKNOWN, the strict
            // comparison leaves the intent null.
            if (info.state.priority > serviceState.priority) {
                serviceState = info.state;
                activityPendingIntent = info.pendingIntent;
            }
            remoteViews.addView(R.id.container, info.remoteViews);
        }

        // An error state gets its own channel, with default importance and the notification sound.
        // Every other state shares a silent low-importance channel.
        String channelID = "stickyStatusNotification";
        if (serviceState == ServiceState.ERROR) {
            channelID = "stickyErrorNotification";
        }
        String deleteChannelID = channelID;

        channelID += "2"; // the suffixed channel replaces the unsuffixed one, which is deleted below
        String channelTitle = context.getString(serviceState == ServiceState.ERROR ?
                R.string.network_state_error_notification_channel_title :
                R.string.network_state_notification_channel_title);

        String title = SecappApplication.appName();
        // A single row uses that service's own title. Several rows format the app name into a
        // summary title.
        if (hasMultiple) {
            title = context.getString(R.string.notification_title_services, title);
        } else if (!notificationsInfo.isEmpty()) {
            title = notificationsInfo.get(0).title;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelID)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setCustomBigContentView(remoteViews)
                .setSmallIcon(serviceState.notificationIcon(context))
                .setSilent(serviceState != ServiceState.ERROR)
                .setOngoing(true)
                .setContentIntent(activityPendingIntent);

        builder.setContentText(getNotificationContentText(context, serviceState));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android applies importance and sound only when a channel is first created. Changing them
        // for an existing ID has no effect, so new settings need a new channel ID.
        if (manager.getNotificationChannel(channelID) == null) {
            NotificationChannel channel = new NotificationChannel(channelID, channelTitle,
                    (serviceState == ServiceState.ERROR ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_LOW));
            channel.enableVibration(true);
            channel.setShowBadge(false);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            if (serviceState == ServiceState.ERROR) {
                channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);
            }
            manager.createNotificationChannel(channel);

            // delete old channel
            if (manager.getNotificationChannel(deleteChannelID) != null) {
                manager.deleteNotificationChannel(deleteChannelID);
            }
        }
        return builder.build();
    }

    private static String getNotificationContentText(final Context context, final ServiceState serviceState) {
        // Anything other than OK, including WARNING and UNKNOWN, uses the not-ok text.
        String text = context.getString(serviceState == ServiceState.OK ? R.string.sticky_status_ok : R.string.sticky_status_nok);
        String stateEmoji = serviceState.stateEmoji();
        StringBuilder stringBuilder = new StringBuilder();
        // right-to-left mark so the text is laid out correctly in RTL layouts
        if (context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            stringBuilder.append("\u200F");
        }
        // UNKNOWN has an empty emoji, so its text starts with a space.
        stringBuilder.append(stateEmoji).append(" ").append(text);
        return stringBuilder.toString();
    }

    /**
     * Interface to be implemented by classes that will be running in a service
     * and should have their notification displayed.
     */
    public interface StickyNotificationItem {
        /**
         * Get information of the notification they want displayed along with
         * other running services' notifications.
         *
         * @return notification information
         */
        NotificationInfo getNotificationInfo();

        /**
         * Check whether this service should be displayed.
         *
         * @return whether should show
         */
        default boolean shouldShow() {
            return true;
        }
    }

    /**
     * Class used to hold information of a service's notification.
     */
    public static class NotificationInfo {
        public static final int stateOkIcon = R.drawable.ic_checkmark;
        public static final int stateWarningIcon = R.drawable.ic_warning_yellow;
        public static final int stateNotOkIcon = R.drawable.ic_error_panicred;

        public final ServiceState state;
        public final String title;
        public final RemoteViews remoteViews;
        public final PendingIntent pendingIntent;

        public NotificationInfo(ServiceState state, String title, RemoteViews remoteViews, PendingIntent pendingIntent) {
            this.state = state;
            this.title = title;
            this.remoteViews = remoteViews;
            this.pendingIntent = pendingIntent;
        }

        public NotificationInfo(final Context context, ServiceState state, String title, String description, PendingIntent pendingIntent) {
            this.state = state;
            this.title = title;
            this.pendingIntent = pendingIntent;
            this.remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_item_simple);
            remoteViews.setTextViewText(R.id.title, title);
            remoteViews.setTextViewText(R.id.content, description);
            remoteViews.setImageViewResource(R.id.state, state.icon());
            remoteViews.setOnClickPendingIntent(R.id.base, pendingIntent);
        }
    }

    /**
     * The priority values, not the declaration order, decide which state the combined notification
     * shows.
     */
    public enum ServiceState {
        UNKNOWN(1),
        OK(5),
        ERROR(20),
        WARNING(10);

        final int priority;

        ServiceState(int priority) {
            this.priority = priority;
        }

        int icon() {
            switch (this) {
                case OK:
                    return NotificationInfo.stateOkIcon;
                case ERROR:
                    return NotificationInfo.stateNotOkIcon;
                case UNKNOWN:
                case WARNING:
                default:
                    return NotificationInfo.stateWarningIcon;
            }
        }

        int notificationIcon(Context context) {
            switch (this) {
                case OK:
                    return ThemeUtils.getConnectedNotificationDrawableID();
                case ERROR:
                    return ThemeUtils.getConnectionErrorNotificationIconDrawableID();
                case UNKNOWN:
                case WARNING:
                default:
                    return ThemeUtils.getConnectionWarningNotificationIconDrawableID();
            }
        }

        String stateEmoji() {
            switch (this) {
                case OK:
                    return "\u2705";
                case ERROR:
                    return "\u274c";
                case WARNING:
                    return "\u26a0\ufe0f";
                case UNKNOWN:
                default:
                    return "";
            }
        }
    }
}
