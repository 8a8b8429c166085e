/*
 * Builds, posts and dismisses system notifications and creates their channels. Callers either fill
 * the fluent NotificationChannelData and NotificationData holders or pass every option directly.
 * The holder overload of showNotification unpacks both holders into the long overload, which
 * builds the Notification, makes sure its channel exists, then posts it under the given id. Null
 * options fall back to defaults inside buildNotification and setNotificationChannel. Dismissal
 * works by a single id, by an id array, or by matching the group keys of active notifications
 * against a chat identifier.
 */
package eu.valtavik.sapporo.misc.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import eu.valtavik.sapporo.data.model.Chat;

import javax.annotation.Nonnull;

public class NotificationUtils {

    /**
     * Fluent holder for per-notification options: title and id are fixed at construction, and
     * every other field may stay null, in which case buildNotification either applies its own
     * default or leaves that builder setting untouched.
     */
    public static class NotificationData {

        public final String title;
        /**
         * Id handed to NotificationManager.notify; posting again with the same id replaces the
         * earlier notification.
         */
        public final int id;

        private String notificationContentText;
        /**
         * Only used as the PendingIntent request code when no pendingIntent is supplied; null
         * means a code derived from the current time.
         */
        private Integer requestCode;
        private PendingIntent pendingIntent;
        private String notificationCategory;
        private Integer notificationDefaults;
        private Boolean ongoing;
        private Boolean onlyAlertOnce;
        private Boolean autoCancel;

        public NotificationData(String title, int id) {
            this.title = title;
            this.id = id;
        }

        // Setter methods
        public NotificationData setNotificationContentText(String notificationContentText) {
            this.notificationContentText = notificationContentText;
            return this;
        }
        public NotificationData setRequestCode(Integer requestCode) {
            this.requestCode = requestCode;
            return this;
        }
        public NotificationData setPendingIntent(PendingIntent pendingIntent) {
            this.pendingIntent = pendingIntent;
            return this;
        }
        public NotificationData setNotificationCategory(String notificationCategory) {
            this.notificationCategory = notificationCategory;
            return this;
        }
        public NotificationData setNotificationDefaults(Integer notificationDefaults) {
            this.notificationDefaults = notificationDefaults;
            return this;
        }
        public NotificationData setOngoing(Boolean ongoing) {
            this.ongoing = ongoing;
            return this;
        }
        public NotificationData setOnlyAlertOnce(Boolean onlyAlertOnce) {
            this.onlyAlertOnce = onlyAlertOnce;
            return this;
        }
        public NotificationData setAutoCancel(Boolean autoCancel) {
            this.autoCancel = autoCancel;
            return this;
        }

        // Getter methods
        public String getNotificationContentText() {
            return this.notificationContentText;
        }
        public Integer getRequestCode() {
            return this.requestCode;
        }
        public PendingIntent getPendingIntent() {
            return this.pendingIntent;
        }
        public String getNotificationCategory() {
            return this.notificationCategory;
        }
        public Integer getNotificationDefaults() {
            return this.notificationDefaults;
        }
        public Boolean getOngoing() {
            return this.ongoing;
        }
        public Boolean getOnlyAlertOnce() {
            return this.onlyAlertOnce;
        }
        public Boolean getAutoCancel() {
            return this.autoCancel;
        }
    }

    /**
     * Fluent holder for channel settings; channelId also links each notification to its channel,
     * and these settings only take effect when the channel is first created.
     */
    public static class NotificationChannelData {

        public final String channelId;
        public final String channelName;

        /**
         * Null becomes no vibration when the channel is created.
         */
        private Boolean vibration;
        /**
         * Null becomes NotificationManager.IMPORTANCE_DEFAULT when the channel is created.
         */
        private Integer importance;
        /**
         * Given both to the channel and to the notification builder; null is passed on unchanged.
         */
        private Uri sound;

        public NotificationChannelData(String channelId, String channelName) {
            this.channelId = channelId;
            this.channelName = channelName;
        }

        public NotificationChannelData setVibration(Boolean vibration) {
            this.vibration = vibration;
            return this;
        }
        public NotificationChannelData setImportance(Integer importance) {
            this.importance = importance;
            return this;
        }
        public NotificationChannelData setSound(Uri sound) {
            this.sound = sound;
            return this;
        }
        /**
         * Short form of setSound with the system default notification ringtone URI.
         */
        public NotificationChannelData setDefaultSound() {
            this.sound = NotificationUtils.defaultNotificationSound();
            return this;
        }

        public Boolean getVibration() {
            return vibration;
        }
        public Integer getImportance() {
            return importance;
        }
        public Uri getSound() {
            return sound;
        }
    }

    public static Uri defaultNotificationSound() {
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    /**
     * Only builds the notification and does not post it or create its channel. The channel named
     * by channelId has to exist before posting, which the long showNotification overload arranges.
     * Null or empty options get defaults or are left unset on the builder.
     */
    public static Notification buildNotification(Context context,
                                                 String channelId,
                                                 String notificationTitle,
                                                 String notificationContentText,
                                                 Integer requestCode,
                                                 @Nullable PendingIntent pendingIntent,
                                                 String notificationCategory,
                                                 @Nullable Integer notificationDefaults,
                                                 @Nullable Boolean ongoing,
                                                 @Nullable Boolean onlyAlertOnce,
                                                 @Nullable Boolean autoCancel,
                                                 @Nullable Uri sound,
                                                 @Nullable Long timeoutAfter,
                                                 @Nullable Integer priority) {

        // Casting the millisecond clock to int keeps only its low 32 bits, so the code can be
        // negative: 1,700,000,000,000 ms becomes -807,049,216. Calls made at different moments
        // therefore usually get different codes.
        if (requestCode == null) {
            requestCode = (int)System.currentTimeMillis();
        }

        if (pendingIntent == null) {
            // Without an explicit intent, tapping the notification opens the app's launch
            // activity.
            Intent intent = context.getPackageManager()
                    .getLaunchIntentForPackage(context.getApplicationContext().getPackageName());
            // FLAG_UPDATE_CURRENT lets a later call with the same request code replace the extras
            // of a matching existing PendingIntent, and FLAG_IMMUTABLE stops others from filling
            // in the intent.
            pendingIntent = PendingIntent.getActivity(context, requestCode, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        // A null or empty category falls back to the message category.
        if (TextUtils.isEmpty(notificationCategory)) {
            notificationCategory = Notification.CATEGORY_MESSAGE;
        }
        // DEFAULT_ALL asks for the default sound, vibration and lights; on channel-based Android
        // versions the channel's own settings govern these instead.
        if (notificationDefaults == null) {
            notificationDefaults = Notification.DEFAULT_ALL;
        }

        // The same theme background color also becomes the light color of channels created in
        // setNotificationChannel.
        int color = ThemeUtils.getThemeBackgroundColor(context);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(ThemeUtils.getNotificationIcon3DrawableID())
                .setContentTitle(notificationTitle)
                .setCategory(notificationCategory)
                .setDefaults(notificationDefaults)
                .setColor(color)
                .setContentIntent(pendingIntent);

        // Content text is only set when non-empty, so an empty string leaves a notification that
        // shows just the title.
        if (!TextUtils.isEmpty(notificationContentText)) {
            builder.setContentText(notificationContentText);
        }

        // The optional flags below are applied only when given, and null keeps the builder's own
        // default.
        if (ongoing != null) {
            builder.setOngoing(ongoing);
        }

        if (onlyAlertOnce != null) {
            builder.setOnlyAlertOnce(onlyAlertOnce);
        }

        if (autoCancel != null) {
            builder.setAutoCancel(autoCancel);
        }

        // When reached through showNotification, timeoutAfter and priority are always null, so
        // only direct callers of this method can set them.
        if (timeoutAfter != null) {
            builder.setTimeoutAfter(timeoutAfter);
        }

        if (priority != null) {
            builder.setPriority(priority);
        }

        // The sound is set unconditionally, so a null sound is passed to the builder as well.
        builder.setSound(sound);

        return builder.build();
    }

    /**
     * Unpacks both holders field by field into the long overload; neither holder may be null.
     */
    public static void showNotification(Context context,
                                        @Nonnull NotificationChannelData channelData,
                                        @Nonnull NotificationData notificationData) {

        NotificationUtils.showNotification(
                context,
                channelData.channelId,
                channelData.channelName,
                notificationData.title,
                notificationData.id,
                notificationData.notificationContentText,
                notificationData.requestCode,
                notificationData.pendingIntent,
                notificationData.notificationCategory,
                notificationData.notificationDefaults,
                notificationData.ongoing,
                notificationData.onlyAlertOnce,
                notificationData.autoCancel,
                channelData.vibration,
                channelData.importance,
                channelData.sound
        );
    }

    /**
     * Builds the notification, creates the channel if it is missing, and only then posts it, so
     * the post finds its channel. Timeout and priority are left unset on this path.
     */
    public static void showNotification(Context context,
                                        String channelId,
                                        String channelName,
                                        String notificationTitle,
                                        int notificationId,
                                        String notificationContentText,
                                        Integer requestCode,
                                        @Nullable PendingIntent pendingIntent,
                                        String notificationCategory,
                                        @Nullable Integer notificationDefaults,
                                        @Nullable Boolean ongoing,
                                        @Nullable Boolean onlyAlertOnce,
                                        @Nullable Boolean autoCancel,
                                        @Nullable Boolean vibration,
                                        @Nullable Integer importance,
                                        @Nullable Uri sound) {

        Notification notification = NotificationUtils.buildNotification(
                context,
                channelId,
                notificationTitle,
                notificationContentText,
                requestCode,
                pendingIntent,
                notificationCategory,
                notificationDefaults,
                ongoing,
                onlyAlertOnce,
                autoCancel,
                sound,
                null,
                null
        );
        NotificationUtils.setNotificationChannel(
                context,
                channelId,
                channelName,
                vibration,
                importance,
                sound
        );
        NotificationUtils.showNotification(
                context,
                notificationId,
                notification
        );
    }

    /**
     * Posting with an id that is already showing replaces that notification instead of adding a
     * second one.
     */
    public static void showNotification(Context context, int notificationId, Notification notification) {
        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mgr.notify(notificationId, notification);
    }

    /**
     * The long id is cast to int, keeping only its low 32 bits, so it has to match the int id used
     * when posting.
     */
    public static void dismissNotification(Context context, long notificationId) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel((int) notificationId);
    }

    /**
     * Each Integer is unboxed for cancel, so a null entry, or a null array, throws a
     * NullPointerException.
     */
    public static void dismissNotifications(Context      context,
                                            Integer[]    notifications) {

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Integer id : notifications) {
            mNotificationManager.cancel(id);
        }
    }

    /**
     * Builds a chat identifier from the message id with its other three values set to zero, then
     * dismisses by matching that identifier against group keys.
     */
    public static void dismissMessageChatNotifications(Context context,
                                                       long    messageId) {

        dismissNotifications(context, new Chat.Identifier(context, messageId, 0, 0, 0));
    }

    public static void dismissNotifications(Context       context,
                                            Chat.Identifier chatIdentifier) {

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Only this app's notifications that are currently showing are returned, so ones already
        // dismissed are not visited.
        StatusBarNotification[] barNotifications = mNotificationManager.getActiveNotifications();
        for(StatusBarNotification statusBarNotification : barNotifications) {

            String groupKey = statusBarNotification.getGroupKey();
            // Matching is a substring test on the group key, so every active notification whose
            // key contains the identifier's text is cancelled; notifications with no group key are
            // skipped.
            if (!TextUtils.isEmpty(groupKey) && groupKey.contains(chatIdentifier.toString())) {
                // getId returns an int, which is widened to long here and narrowed back without
                // loss in dismissNotification.
                NotificationUtils.dismissNotification(context, statusBarNotification.getId());
            }
        }
    }

    // Set notification channel (required starting from Oreo)
    public static void setNotificationChannel(Context context,
                                              @Nonnull NotificationChannelData channelData) {

        // Forwards the holder's fields; a null vibration or importance is replaced by its default
        // in the overload below.
        setNotificationChannel(
                context,
                channelData.channelId,
                channelData.channelName,
                channelData.vibration,
                channelData.importance,
                channelData.sound
        );
    }

    /**
     * Creates the channel only when no channel with this id exists. An existing channel is left
     * untouched, so new vibration, importance or sound values for the same id have no effect
     * through this method.
     */
    public static void setNotificationChannel(Context context,
                                              String channelId,
                                              String channelName,
                                              @Nullable Boolean vibration,
                                              @Nullable Integer importance,
                                              @Nullable Uri sound) {

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager.getNotificationChannel(channelId) != null) {
            return;
        }

        int color = ThemeUtils.getThemeBackgroundColor(context);

        // The channel starts at IMPORTANCE_HIGH, but setImportance below replaces that with the
        // given value, or with IMPORTANCE_DEFAULT when none is given.
        NotificationChannel channel = new NotificationChannel(channelId, channelName,
                NotificationManager.IMPORTANCE_HIGH);
        channel.setLightColor(color);
        if (vibration == null) {
            vibration = false;
        }
        if (importance == null) {
            importance = NotificationManager.IMPORTANCE_DEFAULT;
        }
        channel.enableVibration(vibration);
        channel.setImportance(importance);
        // The sound is tagged with notification usage so it plays on the notification stream; a
        // null URI gives a channel with no sound.
        channel.setSound(sound, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build());

        // After creation the user can change the channel's settings in system settings, and later
        // calls with the same id return early above.
        mNotificationManager.createNotificationChannel(channel);
    }
}
