/*
 * Turns incoming push payloads, given as string maps, into local effects: system notifications,
 * database updates, local broadcasts, network calls and scheduled work. onMessageReceived decrypts
 * a payload, reads its type and hands it to one private handler per type. handleMessages does the
 * same for a fetched batch, but first collects the deletions in that batch so that alarms and chat
 * messages deleted in the same batch are skipped. Alarm and chat pushes both end in the static
 * showNotification, which picks a channel, builds the notification and, for medium and high
 * alarms, starts RingService and a full screen intent. Alarm notifications go through a throttle
 * shared by the whole process, while other notifications are posted at once.
 */
package eu.valtavik.sapporo.notifications;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.Alarm;
import eu.valtavik.sapporo.data.database.DatabaseHelper;
import eu.valtavik.sapporo.data.model.Attachment;
import eu.valtavik.sapporo.data.model.Chat;
import eu.valtavik.sapporo.data.model.ChatMessage;
import eu.valtavik.sapporo.data.model.MessageAcknowledgement;
import eu.valtavik.sapporo.data.model.RequestModels.DeleteConversationsRequest;
import eu.valtavik.sapporo.data.model.RequestModels.GetAcknowledgementsRequest;
import eu.valtavik.sapporo.data.model.RequestModels.GetChatMessageListRequest;
import eu.valtavik.sapporo.data.model.RequestModels.UpdateResponseRequestModel;
import eu.valtavik.sapporo.data.model.ResponseModels.GetNotificationsResponseModel;
import eu.valtavik.sapporo.data_services.AlarmDataService;
import eu.valtavik.sapporo.data_services.ConversationDataService;
import eu.valtavik.sapporo.data_services.DataRunnable;
import eu.valtavik.sapporo.events.Events;
import eu.valtavik.sapporo.events.RxBusProvider;
import eu.valtavik.sapporo.location.LocationPreferences;
import eu.valtavik.sapporo.location.LocationUpdater;
import eu.valtavik.sapporo.misc.AlarmReceivedHandler;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.PushDecryptorImpl;
import eu.valtavik.sapporo.misc.Utils;
import eu.valtavik.sapporo.misc.utils.DeviceUtils;
import eu.valtavik.sapporo.misc.utils.NotificationUtils;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;
import eu.valtavik.sapporo.misc.utils.ThreadUtils;
import eu.valtavik.sapporo.misc.utils.TimeUtils;
import eu.valtavik.sapporo.misc.utils.push.FileChangeEventPush;
import eu.valtavik.sapporo.rest.RetrofitClient;
import eu.valtavik.sapporo.room_database.AppDatabase;
import eu.valtavik.sapporo.service.ConnectionStatusNotificationWorker;
import eu.valtavik.sapporo.service.NotificationBroadcast;
import eu.valtavik.sapporo.service.ReportRepository;
import eu.valtavik.sapporo.service.RingService;
import eu.valtavik.sapporo.ui.activity.FullscreenMessageNotification;
import eu.valtavik.sapporo.ui.activity.LoginActivity;
import eu.valtavik.sapporo.ui.activity.MessageActivity;
import eu.valtavik.sapporo.ui.activity.MessageListActivity;
import eu.valtavik.sapporo.ui.activity.NativeChatActivity;
import eu.valtavik.sapporo.ui.fragment.ChatListFragment;
import eu.valtavik.sapporo.ui.fragment.NativeChatFragment;
import eu.valtavik.sapporo.workers.AttachmentLoaderWorker;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.json.JSONArray;

import timber.log.Timber;

/**
 * The public static displayMessage lets other code show an alarm without an instance, passing its
 * own CompositeDisposable or null.
 */
public class NotificationHandler {
    private final Context context;
    /**
     * Holds the network and database subscriptions started by the handlers here; each is added
     * right after it is created.
     */
    private final CompositeDisposable compositeDisposable;

    public NotificationHandler(Context context) {
        this.compositeDisposable = new CompositeDisposable();
        this.context = context;
    }

    private final static long[] VIBRATOR_PATTERN = {50, 50, 50, 50};

    /**
     * Push type strings; ALARM is compared against the payload's type in
     * shouldNotificationBeIgnored, while onMessageReceived matches the same strings as literals.
     */
    public static class PushType {
        public static final String ALARM = "alarm";
        public static final String NEW_RESPONSES = "newresponses";
    }

    private void delayedHandleNewResponses(Map<String, String> data) {
        // Math.random gives a value in [0, 1), so the delay lies between 0 and 999 ms after
        // truncation; for example 0.42 becomes 420 ms.
        long delayMillis = (long) (Math.random() * 1000);
        Timber.i("Received new responses, delaying push for %d millis", delayMillis);
        // Posting to the main looper means handleNewResponses runs later on the main thread, not
        // on the thread that delivered the push.
        new Handler(Looper.getMainLooper()).postDelayed(() -> this.handleNewResponses(data), delayMillis);
    }

    private void handleNewResponses(Map<String, String> data) {
        // A missing message_id becomes -1, the only value treated as absent; a present but
        // non-numeric value throws NumberFormatException from parseLong.
        long id = Long.parseLong(data.getOrDefault("message_id", "-1"));

        if (id == -1) {
            Timber.w("No alarmId in new responses push");
            return;
        }

        final long alarmId = id;

        // The runnable reads getWithId.mData when it runs and skips a null alarm; it handles an
        // alarm that getWithId delivers through the DataRunnable.
        DataRunnable<Alarm> getWithId = new DataRunnable<>();
        getWithId.setRunnable(() -> {
            final Alarm msg = getWithId.mData;
            if (msg == null) {
                return;
            }
            handleNewResponses(data, alarmId, msg.getAckCountTimestamp());
        });

        // When getWithId returns an alarm directly, the counts are also handled here, using that
        // alarm's stored ack count timestamp.
        Alarm msg = AlarmDataService.getInstance().getWithId(alarmId, true, getWithId);
        if (msg != null) {
            handleNewResponses(data, alarmId, msg.getAckCountTimestamp());
        }
    }

    /**
     * Applies the counts carried in the push only when the push timestamp is newer than the value
     * passed in, which both callers take from the stored alarm's getAckCountTimestamp.
     */
    private void handleNewResponses(Map<String, String> data, long alarmId, long incomingPushTimestamp) {
        // The timestamp is parsed as a long. A missing key reads as 0, which is never newer than a
        // stored non-negative timestamp.
        long timestamp = Long.parseLong(data.getOrDefault("ack_count_timestamp", "0"));
        // Example: a stored value of 1700 and a push of 1750 leads to an update; a push carrying
        // 1700 again, or anything older, is discarded, because equality also fails the strict
        // test.
        if (incomingPushTimestamp < timestamp) {
            // Every count defaults to 0 when its key is missing, so a push with only a timestamp
            // writes zeros.
            int ackCount = Integer.parseInt(data.getOrDefault("message_ack_count", "0"));
            int okCount = Integer.parseInt(data.getOrDefault("ok_ack_count", "0"));
            int nokCount = Integer.parseInt(data.getOrDefault("nok_ack_count", "0"));
            int noResponseCount = Integer.parseInt(data.getOrDefault("no_response_ack_count", "0"));
            int sentCount = Integer.parseInt(data.getOrDefault("sent_ack_count", "0"));
            int notSentCount = Integer.parseInt(data.getOrDefault("not_sent_ack_count", "0"));

            // The push timestamp is stored with the counts, so it becomes the bar that a later
            // push must exceed.
            AlarmDataService.getInstance().updateAcknowledgementCounts(alarmId, okCount, nokCount, ackCount, noResponseCount, sentCount, notSentCount, timestamp);

            // The SOS reply notification is only attempted when the user allows panic button reply
            // notifications; handleSosVibration then narrows it to the current SOS message.
            if (PreferencesHelper.isPanicButtonMessageReplyNofificationAllowed(this.context)) {
                this.handleSosVibration(alarmId);
            }
        } else {
            Timber.i("New response timestamp was older than i already posses, discarding");
        }

        // The broadcast is sent in both branches, so listeners refresh their reply counter even
        // when the push was discarded.
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(new Intent("update_reply_counter"));
    }

    /**
     * Fetches the acknowledgements of the given message and shows them as a notification, but only
     * when the message is the one stored as the current panic button message.
     */
    private void handleSosVibration(final long messageId) {
        Timber.d("Push reply for message: %d", messageId);

        final long currentSosMessageId = PreferencesHelper.getPanicButtonMessageId(this.context);
        Timber.d("Last SOS message ID: %d", currentSosMessageId);

        // A message id of 0 or below never matches, so a stored panic id of 0 cannot trigger the
        // request.
        if (messageId > 0 && messageId == currentSosMessageId) {
            // The result is observed on the main thread, where showSosAckNotification builds and
            // posts the notification; errors are swallowed by the empty error handler.
            final Disposable disposable = RetrofitClient.getInstance(this.context)
                    .getApi()
                    .getMessageAcknowledgements(new GetAcknowledgementsRequest(messageId, false, false))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(acknowledgementListContainer -> {
                        List<MessageAcknowledgement> acks = acknowledgementListContainer.getAcks();
                        if (acks != null) {
                            this.showSosAckNotification(messageId, acks);
                        }
                    }, throwable -> {
                    });

            // The subscription joins the handler's shared container with its other work.
            this.compositeDisposable.add(disposable);
        } else {
            Timber.d("Id mismatch! Don't show.");
        }
    }

    /**
     * Posts one notification listing the acknowledgement responses for an SOS alarm. Its
     * notification id is the alarm id cast to int, so it shares an id space with alarm
     * notifications and replaces one posted under the same id.
     */
    private void showSosAckNotification(final long alarmId, final List<MessageAcknowledgement> acks) {
        NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            return;
        }

        String text = null;
        String contentText = null;

        if (acks != null && !acks.isEmpty()) {
            // Sorting is in place on the caller's list and uses MessageAcknowledgement's natural
            // order; that order decides both the line order and which response becomes the
            // collapsed text.
            Collections.sort(acks);

            StringBuilder builder = new StringBuilder();
            for (MessageAcknowledgement ack : acks) {
                String response = ack.getPrettyResponse();
                // Acks without a pretty response are left out of the big text. The first ack after
                // sorting still supplies the content text, which stays null if its response is
                // null.
                if (response == null) {
                    continue;
                }
                builder.append(response);
                builder.append("\n");
            }
            text = builder.toString();
            contentText = acks.get(0).getPrettyResponse();
        }

        // The channel is created below on every call under this fixed id.
        String NOTIFICATION_CHANNEL_ID = "sos_ack";
        int color = ContextCompat.getColor(this.context, R.color.secapp_blue);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this.context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(ThemeUtils.getNotificationIcon3DrawableID())
                .setContentTitle(this.context.getString(R.string.sos_reply_notification_title))
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setGroup("message")
                .setAutoCancel(true)
                .setColor(color);

        // Without any acks both texts stay null, so the notification shows only the title.
        if (text != null) {
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        }

        if (contentText != null) {
            notificationBuilder.setContentText(contentText);
        }

        final Intent intent = new Intent(this.context, MessageActivity.class)
                .putExtra("message_id", alarmId)
                .putExtra("start_at_acks", true);

        // The task stack puts MessageActivity's declared parent before it, so back navigation from
        // the opened screen goes to that parent.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this.context);
        stackBuilder.addParentStack(MessageActivity.class);
        stackBuilder.addNextIntent(intent);

        // The request code is the current time truncated to int, so each post gets its own
        // PendingIntent instead of updating one shared with earlier SOS notifications.
        notificationBuilder.setContentIntent(stackBuilder.getPendingIntent((int) System.currentTimeMillis(),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "sosAck", NotificationManager.IMPORTANCE_HIGH);

        channel.setLightColor(color);
        channel.enableVibration(true);
        // The channel vibrates without sound; a null sound uri removes the sound while the
        // attributes keep notification usage.
        channel.setSound(null, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());

        notificationManager.createNotificationChannel(channel);

        Timber.d("Show ack answer notification");

        notificationManager.notify((int) alarmId, notificationBuilder.build());
    }

    /**
     * Parses the messages value, a JSON array of numbers, into ids. Any exception, including one
     * from a missing or malformed value, is logged and ends parsing, and the ids read before the
     * failure are returned; for example [4, 7, "x"] yields [4, 7].
     */
    private List<Long> handleChatMessagesDeleted_parseIds(Map<String, String> data) {
        List<Long> messages = new ArrayList<>();
        String json = data.get("messages");

        try {
            JSONArray jsonArray = new JSONArray(json);

            int i = 0;
            int len = jsonArray.length();

            while (i < len) {
                long msgId = jsonArray.getLong(i);
                messages.add(msgId);

                i++;
            }
        } catch (Exception e) {
            Timber.e(e, "Error parsing id array");
        }

        return messages;
    }

    /**
     * Marks the deleted chat messages in both local stores, tells the open chat screen, and
     * removes their notifications.
     */
    private void handleChatMessagesDeleted(Map<String, String> data) {
        List<Long> messagesList = this.handleChatMessagesDeleted_parseIds(data);
        // When parsing found nothing, an empty array still flows through every call below.
        Long[] messages = messagesList.toArray(new Long[]{});

        // now is in seconds since the epoch, the unit passed to markDeleted as the deletion time.
        long now = new Date().getTime() / 1000;

        DatabaseHelper.getInstance(this.context).setChatMessagesDeleted(messages);
        ConversationDataService.getInstance().markDeleted(messages, now);
        NativeChatFragment.notifyMessagesDeleted(messages);

        // Notification ids are ints, so each message id is narrowed with toIntExact. An id above
        // Integer.MAX_VALUE, such as 3000000000, throws ArithmeticException and is only logged,
        // which leaves its notification in place.
        List<Integer> integerList = new ArrayList<>();
        for (Long msgId : messages) {
            try {
                integerList.add(Math.toIntExact(msgId));
            } catch (Exception ignored) {
                Timber.w("Integer overflow on %d", msgId);
            }
        }
        NotificationUtils.dismissNotifications(this.context, integerList.toArray(new Integer[]{}));
    }

    /**
     * Parses the chats value, a JSON array of conversation id items, with Gson. The quoted string
     * "None" becomes a JSON null before parsing, so such fields deserialize as null rather than as
     * text. A missing key or null value yields an empty list; malformed JSON makes fromJson throw,
     * and that exception is not caught here.
     */
    private ArrayList<DeleteConversationsRequest.ConversationIdItem> handleChatsDeleted_parseChats(Map<String, String> data) {
        ArrayList<DeleteConversationsRequest.ConversationIdItem> encChats = new ArrayList<>();

        if (data.containsKey("chats")) {
            String serialized = data.get("chats");

            if (serialized != null) {
                serialized = serialized.replaceAll("\"None\"", "null");
                Gson gson = new GsonBuilder().serializeNulls().create();
                encChats = gson.fromJson(serialized, new TypeToken<ArrayList<DeleteConversationsRequest.ConversationIdItem>>() {
                }.getType());
            }
        }

        return encChats;
    }

    /**
     * Removes the notifications, local data and open screens for every deleted conversation in the
     * push.
     */
    private void handleChatsDeleted(Map<String, String> data) {
        ArrayList<DeleteConversationsRequest.ConversationIdItem> ids = this.handleChatsDeleted_parseChats(data);
        ArrayList<Long> alarmIds = new ArrayList<>();

        // Each item builds a Chat.Identifier from its message, user and group ids, the same kind
        // of identifier handleChatPush uses as the group key for that chat's notifications.
        for (DeleteConversationsRequest.ConversationIdItem id : ids) {
            // Individual chat notifications
            NotificationUtils.dismissNotifications(this.context, new Chat.Identifier(this.context, id.message_id, id.user1_id, id.user2_id, id.group_id));

            // Alarm messages
            if (id.message_id > 0) {
                // Only items tied to an alarm, with message_id above 0, are collected for
                // disabling alarm chats.
                alarmIds.add(id.message_id);
            }
        }

        // The boxed list is copied into a primitive array because disableChats takes long[].
        long[] alarmIdsArray = new long[alarmIds.size()];

        for (int i = 0; i < alarmIdsArray.length; i++) {
            alarmIdsArray[i] = alarmIds.get(i);
        }

        Intent intent = new Intent("remote_chat_delete");
        // The parsed items travel in the broadcast as a parcelable list, which requires
        // ConversationIdItem to be Parcelable.
        intent.putParcelableArrayListExtra("id_extras", ids);

        // Chat messages inside alarms
        AlarmDataService.getInstance().disableChats(this.context, alarmIdsArray);
        // Chats flat
        ConversationDataService.getInstance().deleteConversationLocallyByIds(this.context, ids);

        // The broadcast goes out after both local deletes, so receivers that read the stores
        // already see the removal.
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    /**
     * Handles one chat message push. It refreshes chat screens, decides whether to notify, and for
     * high priority pushes with an attachment fetches newer messages in the background. priority
     * is only compared to 1 in the attachment step; originalPriority is only logged.
     */
    private void handleChatPush(Map<String, String> data, int priority, int originalPriority) {
        PreferencesHelper.setChatMessageReceived(this.context);
        // Static flag read by ChatListFragment; it is set before the broadcast so a list that
        // reacts to the broadcast reloads.
        ChatListFragment.shouldRefresh = true;

        Intent intent = new Intent("update_chat");
        // message_id and id are required. A missing key gives null, and parseInt or parseLong then
        // throws NumberFormatException, which stops the whole handler.
        final int messageId = Integer.parseInt(data.get("message_id"));

        final long chatId = Long.parseLong(data.get("id"));

        final int user1;
        final int user2;

        // Both user ids must be present for a direct chat; otherwise both become 0, which later
        // code reads as not a direct chat.
        if (data.containsKey("user1_id") && data.containsKey("user2_id")) {
            user1 = Integer.parseInt(data.get("user1_id"));
            user2 = Integer.parseInt(data.get("user2_id"));
        } else {
            user1 = 0;
            user2 = 0;
        }

        // -1 marks an absent company id; it is only used for the Chat built for the attachment
        // download.
        long companyId = -1;
        if (data.containsKey("company_id")) {
            companyId = Long.parseLong(data.get("company_id"));
        }

        final int groupId;

        if (data.containsKey("group_id")) {
            groupId = Integer.parseInt(data.get("group_id"));
        } else {
            groupId = 0;
        }

        // The chat_id extra is the group id for group chats and the message id otherwise; for
        // example group 12 with message 40 sends 12, and group 0 sends 40.
        if (groupId != 0) {
            intent.putExtra("chat_id", groupId);
        } else {
            intent.putExtra("chat_id", messageId);
        }
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);

        Timber.d("New chat message:");
        final String sender = data.get("sender");

        // A push without text shows the generic new message string instead.
        String message = this.context.getString(R.string.new_conversation_message);
        if (data.containsKey("text")) {
            message = data.get("text");
        }

        // content keeps the text without the sender prefix and is what keyword matching and the
        // saved ChatMessage use, while message gets the prefix for display.
        final String content = message;

        Timber.d("ID: %d", messageId);

        final Chat.Identifier chatIdentifier = new Chat.Identifier(this.context, messageId, user1, user2, groupId);

        // Computed before the display decision. Null means no expiry, and a value of zero or below
        // makes showNotification drop the notification.
        Long durationMillis = this.getNotificationDurationMillis(data);

        // The sender literal "None" is treated like an empty sender, so no prefix is added.
        if (!TextUtils.isEmpty(sender) && !"None".equals(sender)) {
            message = sender + ": " + message;
        }

        String finalMessage = message;

        // Tells the chat screen for this identifier to refresh, whether or not a notification is
        // shown.
        NativeChatFragment.shouldRefreshWith(chatIdentifier);
        boolean shouldDisplayNotification = false;

        // If notification show_notification flag is set, it takes precedence over the users choice.
        if (data.containsKey("show_notification")) {
            String strShouldDisplay = data.get("show_notification");
            // Only the exact lowercase string "true" shows the notification; any other value, such
            // as "True" or "1", hides it.
            shouldDisplayNotification = "true".equals(strShouldDisplay);
        } else {
            String chatNotificationMode = PreferencesHelper.getChatNotificationMode(this.context);
            List<String> highlightKeywords = Utils.getChatHighlightKeywords(this.context);

            // Without the flag, a notification is shown for mode "all", for a message matching a
            // highlight keyword, or for any direct chat where both user ids are non-zero. Group
            // and alarm chats stay quiet in other modes.
            if (
                // User has selected mode to show all
                    "all".equals(chatNotificationMode) ||
                            // Message contains a highlight word
                            Utils.isHighlighted(highlightKeywords, content) ||
                            // Direct chat between two users
                            ((user1 != 0 && user2 != 0))
            ) {
                shouldDisplayNotification = true;
            }
        }

        if (shouldDisplayNotification) {
            String content1 = null;

            // The text passed on as group becomes the chat name extra in the open intent: the
            // group name for group chats, the sender for direct chats, and otherwise null.
            if (groupId != 0 && data.containsKey("group")) {
                content1 = data.get("group");
            } else if ((user1 != 0 && user2 != 0)) {
                content1 = sender;
            }
            this.showChatNotification(chatIdentifier, chatId, finalMessage, content1, durationMillis);
        } else {
            Timber.i("Discarding chat message notification");
        }

        // Attachment prefetch needs both attachment keys and the chat's auto download setting from
        // ConversationDataService; only then is the priority checked.
        if (data.containsKey("attachment_id") && data.containsKey("attachment_name")
                && ConversationDataService.getInstance().isAutoDownloadAttachmentsEnabled(chatIdentifier)) {
            // Priority 1 is high priority
            boolean isHighPriority = priority == 1;

            // A push that is not high priority returns here before any download or fetch. Pushes
            // that arrive through onMessageReceived(data) or handleMessages count as priority 1.
            if (!isHighPriority) {
                Timber.w("Wanted to start attachment download but could not, message was NOT high priority. Priority %d, original priority %d", priority, originalPriority);
                return;
            }

            long attachmentId = Long.parseLong(data.get("attachment_id"));
            String attachmentName = data.get("attachment_name");

            Attachment attachment = new Attachment(attachmentId, attachmentName);

            // The worker fetches the attachment file itself; the Rx chain below fetches newer chat
            // messages.
            AttachmentLoaderWorker.start(this.context, attachment);

            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setSender(sender);
            chatMessage.setText(content);
            chatMessage.setAttachment(attachment);

            // This Chat is shared by every stage below. It keys the database lookups, builds the
            // request, and may be saved with fk_msg set.
            final Chat chat = new Chat(messageId, companyId, groupId, user1, user2);
            chat.setMessage(chatMessage);

            // The database lookup is the argument of Observable.just, so it runs at once on the
            // calling thread; subscribeOn moves only the later stages to the io scheduler.
            Disposable disposable = Observable.just(DatabaseHelper.getInstance(this.context).getAutoDownloadAttachmentValueForChat(chat))
                    .subscribeOn(Schedulers.io())
                    .flatMap(autoDownloadEnabled -> {
                        // A value other than 1 returns an empty Observable, which completes the
                        // chain without a network request or save.
                        if (autoDownloadEnabled == 1) {
                            ChatMessage chatMessage1 = DatabaseHelper.getInstance(this.context).getNewestChatMessage(messageId, user1, user2, groupId);
                            // Optional carries a possibly missing newest message, because RxJava
                            // streams cannot emit null.
                            return Observable.just(Optional.ofNullable(chatMessage1));
                        }

                        return Observable.empty();
                    })
                    .flatMap(currentChatMessageInDatabase -> {
                        GetChatMessageListRequest getChatMessageListRequest = null;
                        // With a stored newest message, only messages after its id are requested;
                        // with none, the initial page is requested. LastReadMode.never is passed
                        // in both cases.
                        if (currentChatMessageInDatabase.isPresent()) {
                            getChatMessageListRequest = GetChatMessageListRequest.getNew(chat, currentChatMessageInDatabase.get().getId(), GetChatMessageListRequest.LastReadMode.never);
                        } else {
                            getChatMessageListRequest = GetChatMessageListRequest.getInitial(chat, GetChatMessageListRequest.LastReadMode.never);
                        }

                        return RetrofitClient.getInstance(this.context).getApi().getChatMessageList(getChatMessageListRequest);
                    })
                    .map(messageList -> {
                        Chat existingChat = DatabaseHelper.getInstance(this.context).getChat(chat);

                        // The chat row is created only when missing, with chatId stored as its
                        // fk_msg so the chat links to its alarm before its messages are saved.
                        if (existingChat == null) {
                            // save reference to an alarm to chat, in case it doesn't exist
                            chat.fk_msg = chatId;
                            DatabaseHelper.getInstance(this.context).saveObject(chat);
                        }

                        return messageList;
                    })
                    .subscribe(messageList -> {
                        // Messages are saved against the same Chat used for the request. Errors
                        // are only logged, and completion does nothing.
                        DatabaseHelper.getInstance(this.context).saveChatMessages(chat, messageList.getMessages());
                    }, e -> {
                        Timber.w(e, "Error saving chat messages background");
                    }, () -> {
                    });

            this.compositeDisposable.add(disposable);
        }
    }

    /**
     * Returns the milliseconds from now until the push's expiry, or null when there is none. Both
     * times are seconds scaled to milliseconds. For example, an expiry of 1000 s at NTP time 900 s
     * gives 1000000 - 900000 = 100000 ms, and an expiry already past gives a negative value.
     */
    private Long getNotificationDurationMillis(final Map<String, String> data) {
        long validUntil = this.parseChatMessageExpiryTimestamp(data) * 1000;

        // A missing or unparseable expiry is -1, which becomes -1000 ms here, so null is returned.
        // An expiry of 0 passes this test and yields a negative duration.
        if (validUntil < 0) {
            return null;
        }

        // The current time comes from TimeUtils' NTP based clock, not the device clock.
        long now = TimeUtils.getCurrentNtpTimeSeconds(this.context) * 1000;

        return validUntil - now;
    }

    /**
     * Reads message_expiration_timestamp as seconds; a missing key, a null value or a non-numeric
     * string all return -1.
     */
    private long parseChatMessageExpiryTimestamp(final Map<String, String> data) {
        if (data.containsKey("message_expiration_timestamp")) {
            String validUntilStr = data.get("message_expiration_timestamp");

            if (validUntilStr != null) {
                try {
                    return Long.parseLong(validUntilStr);
                } catch (NumberFormatException e) {
                    Timber.w(e, "Failed to parse chat message timestamp limit!");
                }
            }
        }

        return -1;
    }

    /**
     * Queues an immediate location update unless the same request arrived within the last 2
     * seconds.
     */
    private void updateLocationNow() {
        Timber.i("Remote location call");
        String originator = "update_location_now";
        // The key is "update_location_now" with an empty payload, so any two of these pushes
        // inside the window count as repeats.
        if (this.isSpamming(originator, "")) {
            return;
        }

        LocationUpdater.queueWork(this.context, false);
    }

    /**
     * Reloads the user from the server, saves it, and applies the new location permission and
     * connection status work. Failures are only logged.
     */
    private void handleSettingsUpdate() {
        Timber.d("User settings were updated from web");

        Disposable disposable = RetrofitClient.getInstance(this.context).getApi().getUser()
                .subscribeOn(Schedulers.io())
                .subscribe(userResponse -> {
                    // The colour check runs before the response is saved, and its result decides
                    // whether MessageListActivity.updateColors is called at the end.
                    boolean colorChanged = userResponse.colorsChanged(this.context);
                    userResponse.save(this.context);
                    boolean locationAllowed = userResponse.getProfile().isAllow_location_usage();
                    LocationPreferences.setLocationAllowed(this.context, locationAllowed);
                    // The stored permission is written before the location service is refreshed,
                    // so the refresh sees the new value.
                    LocationUpdater.refreshLocationService(this.context);
                    RxBusProvider.getInstance().send(new Events.SettingsUpdatedEvent());
                    ConnectionStatusNotificationWorker.schedule(ConnectionStatusNotificationWorker.Scheduling.IMMEDIATE);

                    if (colorChanged) {
                        MessageListActivity.updateColors(this.context);
                    }

                }, throwable -> {
                    Timber.e("Failed to update settings");
                });

        this.compositeDisposable.add(disposable);
    }

    /**
     * Returns true when the key intentString plus rawJson equals the last stored key and no more
     * than 2000 ms have passed since the stored timestamp; otherwise it stores the key and returns
     * false. Example: with the last key stored at t=10000, the same key at t=11500 is a repeat,
     * and at t=12100 it is not.
     */
    private boolean isSpamming(String intentString, String rawJson) {
        String thisPoop = intentString + rawJson;
        String lastPoop = PreferencesHelper.getLatestPUSHMessage(this.context);

        if (thisPoop.equals(lastPoop)) {
            long lastTimestamp = PreferencesHelper.getLatestPUSHMessageTimestamp(this.context);
            long now = System.currentTimeMillis();
            if (now - lastTimestamp <= 2000) {
                return true;
            }
        }

        // Only the key is written here. A repeat returns before this line, so it does not store
        // its key again.
        PreferencesHelper.setLatestPUSHMessage(this.context, thisPoop);
        return false;
    }

    /**
     * Reads message_id, skips alarms already recorded as received, and passes the rest to
     * handleMessage.
     */
    private void checkMessageReceivedAndHandle(Map<String, String> data) {
        // A missing or non-numeric id stays 0. That 0 still goes through the received check and
        // then makes handleMessage show a placeholder alarm.
        long alarmId = 0;
        if (data.containsKey("message_id")) {
            try {
                alarmId = Long.parseLong(data.get("message_id"));
            } catch (NumberFormatException e) {
                Timber.e(e);
            }
        }

        // checkAlreadyReceivedAndUpdateList both tests and records the id, so a second delivery of
        // the same alarm stops here.
        if (new AlarmReceivedHandler(this.context).checkAlreadyReceivedAndUpdateList(alarmId)) {
            Timber.w("Received message with id %d but it's already marked received!", alarmId);
            return;
        }

        this.handleMessage(alarmId, data);
    }

    /**
     * Alarms with a positive id are loaded from stored or fetched data; any other id gets a
     * placeholder built from the push. A location update is queued in both cases.
     */
    private void handleMessage(long alarmId, Map<String, String> data) {
        if (alarmId > 0) {
            this.handleMessageFetch(alarmId, data);
        } else {
            Alarm dummyAlarm = this.createDummyMessage(0, data);
            this.displayMessage(dummyAlarm);
        }

        LocationUpdater.queueWork(this.context, false);
    }

    /**
     * Loads the alarm with its chats and displays it. A null result or an error shows a
     * placeholder alarm with the same id instead, so a failed load still reaches displayMessage.
     */
    private void handleMessageFetch(long alarmId, Map<String, String> data) {
        DataRunnable<Alarm> onSuccessGetMessage = new DataRunnable<>();
        onSuccessGetMessage.setRunnable(() -> {
            final Alarm alarm = onSuccessGetMessage.mData;
            if (alarm == null) {
                Timber.w("Alarm fetch returned null alarm for id %d", alarmId);
                Alarm dummyAlarm = this.createDummyMessage(alarmId, data);
                this.displayMessage(dummyAlarm);
                return;
            }

            // The message list is told to reload before the alarm is displayed.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("reload_message_list"));
            displayMessage(alarm);

            // Attachments are prefetched only for alarms flagged for auto download; chat
            // attachments also need a chat status other than "disabled".
            if (alarm.isAutoDownloadAttachments()) {
                AlarmDataService.getInstance().downloadMessageAttachmentsIfNeeded(this.context, alarm.getId(), false);
                if (!"disabled".equals(alarm.getChatStatus())) {
                    ConversationDataService.getInstance().downloadAttachmentsForMessageChatIfNeeded(this.context, alarm, true);
                }
            }
        });

        DataRunnable<Throwable> onError = new DataRunnable<>();
        onError.setRunnable(() -> {
            Timber.w(onError.mData);
            Alarm dummyAlarm = this.createDummyMessage(alarmId, data);
            displayMessage(dummyAlarm);
        });

        // A non-null direct return is displayed at once; the runnables above handle alarms
        // delivered through the callbacks.
        Alarm localMessageWithChats = AlarmDataService.getInstance().getWithId(alarmId, true, onSuccessGetMessage, onError, false, true);
        if (localMessageWithChats != null) {
            this.displayMessage(localMessageWithChats);
        }
    }

    private void displayMessage(Alarm alarm) {
        NotificationHandler.displayMessage(this.context, alarm, this.compositeDisposable);
    }

    /**
     * Shows an alarm. It acknowledges receipt for real alarms and may answer the alarm
     * automatically instead of notifying. It skips the user's own panic alarm, and otherwise posts
     * the alarm notification, with alerting decided by silent mode and channel state.
     */
    public static void displayMessage(Context context, Alarm alarm, CompositeDisposable compositeDisposable) {
        // Placeholder alarms from a push without a valid id have id 0 and get no received state
        // sent.
        if (alarm.getId() > 0) {
            AlarmDataService.getInstance().sendStateReceived(alarm, true);
        }

        // A continuation is announced only while a MessageActivity instance exists, with the
        // parent id as the extra.
        if (alarm.getParent_id() != 0 && MessageActivity.instance() != null) {
            Intent intent = new Intent("continuation_message");
            intent.putExtra("id", alarm.getParent_id());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Auto reply counts as enabled when the preference was never set.
        boolean isAutoReplyEnabled = sharedPreferences.getBoolean(context.getString(R.string.preferences_autoreply_enabled_key), true);
        String autoReplyString = sharedPreferences.getString(context.getString(R.string.preferences_autoreply_string_key), context.getString(R.string.preferences_autoreply_string_default));

        // An alarm whose title contains the configured marker is answered and not notified; this
        // check needs a non-null title.
        if (isAutoReplyEnabled && alarm.getTitle().contains(autoReplyString)) {
            if (alarm.getAck() == null) {
                Timber.w("Got message with %s identifier, but it didn't contain ack: %s", autoReplyString, alarm.toString());
                return;
            }

            String positive = context.getString(R.string.positive);
            // The answer is positive when the stored choice equals the positive string. That
            // string is also the default, so an unset preference answers positively.
            boolean answer = sharedPreferences.getString(context.getString(R.string.preferences_autoreply_answer_key), positive).equals(positive);
            String additionalMessage = sharedPreferences.getString(context.getString(R.string.preferences_autoreply_answer_additional_key), context.getString(R.string.preferences_autoreply_answer_additional_default));

            alarm.getAck().setAcknowledged(answer);
            alarm.getAck().setMessage(additionalMessage);

            UpdateResponseRequestModel updateResponseRequestModel = new UpdateResponseRequestModel(alarm);

            Disposable disposable = RetrofitClient.getInstance(context).getApi().updateResponse(updateResponseRequestModel)
                    .subscribeOn(Schedulers.io()).subscribe(responseModel -> {
                        Timber.d("Answered ok to message %d", alarm.getId());
                    }, throwable -> {
                        Timber.e(throwable, "Error with autoanswer to message %d", alarm.getId());
                    });

            // A null or already disposed container is skipped; the request still runs because
            // subscribe has already started it.
            if (compositeDisposable != null && !compositeDisposable.isDisposed()) {
                compositeDisposable.add(disposable);
            }

            return;
        }

        long currentPanicButtonMessageId = PreferencesHelper.getPanicButtonMessageId(context.getApplicationContext());

        boolean ignoreMyOwnPanicAlarms = PreferencesHelper.getIgnoreOwnPanicAlarms(context);
        // Own panic alarms are skipped only when the option is on, a non-zero panic id is stored,
        // and the ids match.
        boolean shouldIgnoreAlarm = ignoreMyOwnPanicAlarms && currentPanicButtonMessageId != 0 && (alarm.getId() == currentPanicButtonMessageId);

        if (shouldIgnoreAlarm) {
            Timber.i("Ignored own panic alarm: %d", currentPanicButtonMessageId);
            return;
        }

        boolean isInSilentMode = PreferencesHelper.isInSilentMode(context.getApplicationContext());

        String channelName = null;

        // Only levels 2 and 3 map to a channel name for the check; other levels pass null to
        // isNotificationsEnabled.
        if (alarm.getAlarm_level() == 2) {
            channelName = "med_prio_channel_new";
        } else if (alarm.getAlarm_level() == 3) {
            channelName = "high_prio_channel_new";
        }

        boolean isNotificationAllowed = DeviceUtils.isNotificationsEnabled(context, channelName);

        // Alerting means ringing and a full screen intent for levels 2 and above. It needs silent
        // mode off and notifications enabled, but the notification itself is still posted either
        // way.
        boolean isAlertingAllowed = !isInSilentMode && isNotificationAllowed;

        Timber.i("Alarm id: %d with priority: %d", alarm.getId(), alarm.getAlarm_level());
        Timber.i("Should we ignore this alarm: %b", shouldIgnoreAlarm);
        Timber.i("Is the application in silent mode: %b", isInSilentMode);
        Timber.i("Is notification allowed for %s: %b", channelName, isNotificationAllowed);
        Timber.i("We will try to alert: %b", isAlertingAllowed);


        // The call marks the alarm as not a chat and passes it, so showNotification builds the
        // PendingIntent from the alarm and uses the throttled post.
        NotificationHandler.showNotification(context, null, alarm.getTitle(), alarm.getId(), null, false, isAlertingAllowed, alarm.getAlarm_level(), alarm, false, null);
    }

    /**
     * Posts a notification without an alarm. shouldAlert is false and the priority is 0, so the
     * notification goes to the chat channel and is posted at once.
     */
    private void showNotification(String message, Intent intent, long messageId, String group, boolean silence, Long durationMillis) {
        NotificationHandler.showNotification(this.context, intent, message, messageId, group, true, false, 0, null, silence, durationMillis);
    }

    /**
     * Builds and posts one notification. intent is used only when alarm is null and must then be
     * non-null. For non-chat calls, alertPriority picks the channel: 1 low, 2 medium, 3 high, and
     * any other value the default; chat calls use the chat channel.
     */
    private static void showNotification(Context context, Intent intent, String message, long messageId, String group, boolean isChat, boolean shouldAlert, int alertPriority, Alarm alarm, boolean silence, Long durationMillis) {
        // A known remaining time of 0 or less means the message has expired, so nothing is posted.
        if ((durationMillis != null) && (durationMillis <= 0)) {
            return;
        }

        PendingIntent pendingIntent;
        if (alarm != null) {
            pendingIntent = MessageActivity.pendingIntent(context, alarm);
        } else {
            // A unique action per call keeps PendingIntents with the same request code apart,
            // because intents that differ in action are not treated as equal.
            intent.setAction(String.format(Locale.ENGLISH, "NotificationIntent_%d", System.currentTimeMillis()));
            pendingIntent = PendingIntent.getActivity(context, (int) messageId, intent, PendingIntent.FLAG_IMMUTABLE);
        }

        String channelName;
        String channelId;

        if (isChat) {
            channelName = context.getString(R.string.notifications_chat);
            channelId = "secapp_chat_channel";
        } else {
            if (alertPriority == 1) {
                channelName = context.getString(R.string.notifications_low_priority);
                channelId = "secapp_low_channel";
            } else if (alertPriority == 2) {
                channelName = context.getString(R.string.notifications_med_priority);
                channelId = "med_prio_channel_new";
            } else if (alertPriority == 3) {
                channelName = context.getString(R.string.notifications_high_priority);
                channelId = "high_prio_channel_new";
            } else {
                channelName = context.getString(R.string.notifications_default);
                channelId = "secapp_default_channel";
            }
        }

        int color = ThemeUtils.getThemeBackgroundColor(context);

        // The notification is silent in app silent mode, for priority 1 while Do Not Disturb is
        // on, or when the caller asks. For example, a priority 1 alarm with DND on is silent,
        // while a priority 3 alarm is not silenced by DND here.
        boolean isSilent = PreferencesHelper.isInSilentMode(context.getApplicationContext()) || (alertPriority == 1 && DeviceUtils.isDndOn(context)) || silence;

        String title = context.getString(isChat ? R.string.title_notification_new_chat_message : R.string.title_notification_new_message);
        String contentMessage = message;

        // Dismissing the notification sends the stop action to RingService, so swiping it away
        // stops any ringing it started.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(ThemeUtils.getNotificationIcon3DrawableID())
                .setContentTitle(title)
                .setContentText(contentMessage)
                .setAutoCancel(true)
                .setColor(color)
                .setContentIntent(pendingIntent)
                .setDeleteIntent(NotificationHandler.getStopRingServiceIntent(context))
                .setSilent(isSilent);

        // setTimeoutAfter removes the notification once its remaining validity has passed.
        if (durationMillis != null) {
            notificationBuilder.setTimeoutAfter(durationMillis);
        }

        // Alarm notifications get Open and Dismiss actions, and Open reuses the content intent.
        if (alarm != null) {
            PendingIntent dismiss = NotificationBroadcast.getDismissIntent(context, alarm.getId(), alarm.getTitle());
            notificationBuilder.addAction(0, context.getString(R.string.open), pendingIntent)
                    .addAction(0, context.getString(R.string.dismiss), dismiss)
                    .setCategory(NotificationCompat.CATEGORY_ALARM);
        } else {
            notificationBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        }

        // If the alarm's priority is medium or higher, ring and show a full screen notification to make sure it's seen.
        if (alertPriority >= 2 && shouldAlert) {
            // Text to speech is set per priority; when it is on, the alarm text is handed to
            // RingService to speak.
            String ttsMessage = null;
            if (PreferencesHelper.isTextToSpeech(context, alertPriority)) {
                ttsMessage = message;
            }
            RingService.launch(context, alertPriority, ttsMessage);
            // The full screen intent uses the alarm, which is non-null on this path because only
            // displayMessage passes shouldAlert as true.
            notificationBuilder.setFullScreenIntent(FullscreenMessageNotification.pendingIntent(context, alarm), true);
        }


        // Without a group, the notification joins the shared message group, as SOS ack
        // notifications do.
        if (!TextUtils.isEmpty(group)) {
            notificationBuilder.setGroup(group);
        } else {
            notificationBuilder.setGroup("message");
        }

        // The ringtone preference is read here but used only for priority 1 channels; an empty
        // value falls back to the system default notification sound.
        String ringtone = PreferencesHelper.getLowPriorityRingtone(context);
        NotificationManager notificationManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // Every channel is created with high importance. An existing channel keeps the user's
        // settings, so the options below mostly matter when a channel id is first created.
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        channel.setLightColor(color);

        // Bypassing Do Not Disturb is only requested when the app holds notification policy
        // access.
        if (notificationManager.isNotificationPolicyAccessGranted()) {
            channel.setBypassDnd(true);
        }

        if (alertPriority == 1) {
            channel.enableVibration(PreferencesHelper.isVibrationAllowed(context, 1));
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            if (!ringtone.isEmpty()) {
                channel.setSound(Uri.parse(ringtone), attributes);
            } else {
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                channel.setSound(uri, attributes);
            }
        } else if (alertPriority > 1) {
            // Priorities above 1 get a channel that vibrates without sound, since audible alerting
            // for these comes from RingService.
            channel.setSound(null, null);
            channel.enableVibration(true);
        }

        notificationManager.createNotificationChannel(channel);

        Notification notification = notificationBuilder.build();
        // Non-alarm notifications are posted at once under messageId truncated to int; alarm
        // notifications go through the throttle.
        if (alarm == null) {
            int notificationId = (int) messageId;
            notificationManager.notify(notificationId, notification);
        } else {
            NotificationHandler.notify(notificationManager, (int) messageId, notification);
        }
    }

    /**
     * Epoch second until which alarm posts are held back; it is static, so all instances share it.
     */
    private static long notificationLockedTo = 0;
    /**
     * Length in seconds of the hold after each post and of each retry delay.
     */
    private static long notificationRetryInterval = 1;

    /**
     * Posts at most one alarm notification per hold period and reschedules the others on the main
     * looper. Example: at now=100 with the lock at 0, it posts and locks to 101. Another call at
     * 100 or 101 finds the lock not below now and retries after 1000 ms, so the next post happens
     * at 102 or later. synchronized on the class keeps the lock check and update together.
     */
    private synchronized static void notify(final NotificationManager notificationManager, final int notificationId, final Notification notification) {
        long now = System.currentTimeMillis() / 1000;

        if (notificationLockedTo < now) {
            notificationLockedTo = now + notificationRetryInterval;
            notificationManager.notify(notificationId, notification);
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(() -> NotificationHandler.notify(notificationManager, notificationId, notification), notificationRetryInterval * 1000);
        }
    }

    /**
     * The chat identifier's string form is the group key, so one chat's notifications bundle
     * together. chatId is the notification id, and a silenced chat posts without sound or
     * vibration.
     */
    private void showChatNotification(final Chat.Identifier chatIdentifier, final long chatId, final String message, final String group, final Long durationMillis) {
        boolean silentAudioAndVibration = ConversationDataService.getInstance().isChatSilenced(chatIdentifier);
        this.showNotification(message, this.getChatNotificationIntent(chatIdentifier, group), chatId, chatIdentifier.toString(), silentAudioAndVibration, durationMillis);
    }

    /**
     * Chooses the screen that opens the chat. Group chats open NativeChatActivity by group id;
     * chats with message id 0 open NativeChatActivity by message and user ids; all others open
     * MessageActivity at its chats.
     */
    private Intent getChatNotificationIntent(final Chat.Identifier chatIdentifier, final String chatName) {
        Intent intent;

        if (chatIdentifier.groupId != 0) {
            intent = new Intent(this.context, NativeChatActivity.class);
            intent.putExtra("group_id", chatIdentifier.groupId);
        } else if (chatIdentifier.messageId == 0) {
            intent = new Intent(this.context, NativeChatActivity.class);
            intent.putExtra("id", chatIdentifier.messageId);
            intent.putExtra("user1", chatIdentifier.user1);
            intent.putExtra("user2", chatIdentifier.user2);
        } else {
            intent = new Intent(this.context, MessageActivity.class)
                    .putExtra("message_id", chatIdentifier.messageId)
                    .putExtra("start_at_chats", true);
        }

        // The chat name is added only when given, such as the group or sender name from
        // handleChatPush.
        if (!TextUtils.isEmpty(chatName)) {
            intent.putExtra("name", chatName);
        }
        return intent;
    }


    /**
     * Refreshes the location service with the pushed interval, or with the stored one when the
     * push has none, then schedules the connection status check.
     */
    private void handleKeepalive(Map<String, String> data) {
        Timber.i("Handle update");
        Timber.d("PUSH: New keepalive!");
        String keepAliveIntervalStr = data.get("location_update_interval");
        try {
            long location_update_interval;
            if (keepAliveIntervalStr == null) {
                location_update_interval = LocationPreferences.getLocationUpdateInterval(this.context);
                Timber.d("PUSH: Using old interval: " + (location_update_interval / 1000) + " seconds");
            } else {
                // The pushed interval is in seconds and is turned into milliseconds, so "60" gives
                // 60000. A non-numeric value is logged and skips the refresh, but the status work
                // below still runs.
                location_update_interval = Long.parseLong(keepAliveIntervalStr) * 1000;
                Timber.d("PUSH: New location interval: " + (location_update_interval / 1000) + " seconds");
            }
            LocationUpdater.refreshLocationService(context, location_update_interval);
        } catch (NumberFormatException e) {
            Timber.e(e, "PUSH: Failed to parse location/keep-alive interval");
        }

        ConnectionStatusNotificationWorker.schedule(ConnectionStatusNotificationWorker.Scheduling.IMMEDIATE);
    }

    /**
     * Reads the level and video call fields for a placeholder alarm. The level defaults to 2,
     * which is kept when the value is missing, null or not a number, such as "high".
     */
    private Alarm createDummyMessage(final long alarmId, Map<String, String> data) {
        int alarmLevel = 2;

        if (data.containsKey("alarm_level")) {
            String alarmLevelEntry = data.get("alarm_level");
            if (alarmLevelEntry != null) {
                try {
                    alarmLevel = Integer.parseInt(alarmLevelEntry);
                } catch (NumberFormatException e) {
                    Timber.e(e);
                }
            }
        }

        String videoCallBackend = data.getOrDefault("video_call_backend", null);
        String videoCallRoom = data.getOrDefault("video_call_room", null);

        return this.createDummyMessage(alarmId, alarmLevel, videoCallBackend, videoCallRoom);
    }

    /**
     * Builds a locationless placeholder alarm with a localized title and description, and the
     * current time in seconds as its sent time.
     */
    private Alarm createDummyMessage(final long alarmId, int alarmLevel, String videoCallBackend, String videoCallRoom) {
        Alarm dummyAlarm = new Alarm(alarmId, null);
        dummyAlarm.setTitle(this.context.getString(R.string.dummy_alarm_title));
        dummyAlarm.setDescription(this.context.getString(R.string.dummy_alarm_description));
        dummyAlarm.setDirections("");
        dummyAlarm.setSent_time(System.currentTimeMillis() / 1000);
        dummyAlarm.setLocationless(true);
        dummyAlarm.setAlarm_level(alarmLevel);

        // A video call is flagged only when both room and backend are non-empty; both values are
        // stored as given even when the flag is false.
        boolean hasVideoCall = !TextUtils.isEmpty(videoCallRoom) && !TextUtils.isEmpty(videoCallBackend);

        dummyAlarm.setPrioritizeVideoCall(hasVideoCall);
        dummyAlarm.setVideoCallBackend(videoCallBackend);
        dummyAlarm.setVideoCallRoom(videoCallRoom);

        return dummyAlarm;
    }

    /**
     * Logs the user out and clears every notification of the app before posting the remote logout
     * notice, so the notice is the one left.
     */
    private void logout() {
        Timber.i("Remote logout called");
        MessageListActivity.logout(this.context);

        NotificationManager notificationManager = ((NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE));
        notificationManager.cancelAll();

        Intent intent = new Intent(this.context, LoginActivity.class);
        // The flags start the login screen in a fresh task and clear the existing back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        String remote_logout = this.context.getString(R.string.remote_logout);
        // The notice uses notification id -1, and its intent opens the login screen.
        this.showNotification(remote_logout, intent, -1, null, false, null);
    }

    /**
     * message_id is required; a missing or non-numeric value makes parseLong throw
     * NumberFormatException.
     */
    private Long removeAlarmUser_parseId(Map<String, String> data) {
        return Long.parseLong(data.get("message_id"));
    }

    /**
     * Removes one alarm and its conversation locally, tells open screens, and clears its
     * notifications.
     */
    private void removeAlarmUser(Map<String, String> data) {
        Intent intent = new Intent("remote_alarm_delete");
        long messageId = this.removeAlarmUser_parseId(data);
        intent.putExtra("alarm", messageId);

        AlarmDataService.getInstance().deleteAlarmLocally(messageId);

        List<DeleteConversationsRequest.ConversationIdItem> ids = new ArrayList<>();
        // A single conversation item carrying messageId, with its other three ids zero, deletes
        // the alarm's chat.
        ids.add(new DeleteConversationsRequest.ConversationIdItem(0, 0, 0, messageId));

        ConversationDataService.getInstance().deleteConversationLocallyByIds(this.context, ids);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);

        Chat.Identifier identifier = new Chat.Identifier(this.context, messageId, 0, 0, 0);

        // Both the alarm's chat notifications and the alarm notification posted under the int cast
        // of messageId are removed.
        NotificationUtils.dismissNotifications(this.context, identifier);
        NotificationUtils.dismissNotification(this.context, (int) messageId);
    }

    /**
     * Marks a report package as unsynced and announces the change. All three ids must be present,
     * and nothing happens unless the package and company ids are positive.
     */
    private void handleReportChanged(Map<String, String> data) {
        if (!data.containsKey("company_id") || !data.containsKey("task_id") || !data.containsKey("package_id")) {
            Timber.w("Report changed but no proper data included in message?");
            return;
        }

        long companyId = Long.parseLong(data.get("company_id"));
        long taskId = Long.parseLong(data.get("task_id"));
        long packageId = Long.parseLong(data.get("package_id"));

        if ((packageId > 0) && (companyId > 0)) {
            // The database write runs off the calling thread; the broadcast below is sent without
            // waiting for it.
            ThreadUtils.asyncExecute(() -> AppDatabase.getAppDatabase(this.context).mdoDao().markUnsynced(true, packageId));
            Intent intent = new Intent("mdo_report_changed");
            intent.putExtra("job_id", packageId);
            intent.putExtra("task_id", taskId);
            intent.putExtra("company_id", companyId);
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
        }
    }

    /**
     * A valid file change event resets the stored files timestamp to 0 and tells listeners to
     * reload; an invalid event is ignored.
     */
    private void handleFilesChanged(Map<String, String> data) {
        FileChangeEventPush fileEvent = FileChangeEventPush.getInstanceWithValidData(this.context, data);

        if (fileEvent == null) {
            return;
        }

        new PreferencesHelper().setFilesUpdatedTimestamp(this.context, 0);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(new Intent("mdo_files_changed"));
    }

    /**
     * Starts a company file update for the company named in a valid file event.
     */
    private void handleDownloadFiles(Map<String, String> data) {
        FileChangeEventPush fileEvent = FileChangeEventPush.getInstanceWithValidData(this.context, data);

        if (fileEvent == null) {
            return;
        }

        ReportRepository.updateCompanyFiles(this.context, fileEvent.companyId);
    }

    /**
     * Returns the first running process whose name equals packageName, or null when none matches
     * or the system gives no list.
     */
    public static ActivityManager.RunningAppProcessInfo getAppRunning(Context context, String packageName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        if (procInfos == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
            if (packageName.equals(processInfo.processName)) {
                return processInfo;
            }
        }

        return null;
    }

    /**
     * Single push entry point; both priorities default to 1, which handleChatPush treats as high
     * priority.
     */
    public void onMessageReceived(Map<String, String> data) {
        this.onMessageReceived(data, 1, 1);
    }

    public void onMessageReceived(Map<String, String> data, int priority, int originalPriority) {
        // Decryption happens before the type is read, so every handler sees the decrypted map.
        data = PushDecryptorImpl.getDecryptedDataFrom(data, this.context);

        String type = data.get("type");

        // A missing or empty type ends handling.
        if (TextUtils.isEmpty(type)) {
            Timber.w("Push without type, returning");
            return;
        }

        Timber.i("Handling push message type: %s", type);

        switch (type) {
            case "newresponses":
                // Response counts are handled after a random delay on the main thread.
                this.delayedHandleNewResponses(data);
                break;
            case "keepalive":
                // Keepalive and user settings pushes both update the last keepalive time.
                PreferencesHelper.setLastKeepAliveTimeReceived(context, System.currentTimeMillis());
                this.handleKeepalive(data);
                break;
            case "usersettings":
                PreferencesHelper.setLastKeepAliveTimeReceived(context, System.currentTimeMillis());
                this.handleSettingsUpdate();
                break;
            case "alarm":
                this.checkMessageReceivedAndHandle(data);
                // The alarm push time is recorded after the alarm is handed on, including for
                // duplicates.
                PreferencesHelper.setLastAlarmPushTimeReceived(context, System.currentTimeMillis());
                break;
            case "chatmessage":
                this.handleChatPush(data, priority, originalPriority);
                break;
            case "logout":
                this.logout();
                break;
            case "delete_message":
                this.removeAlarmUser(data);
                break;
            case "chatsRemoved":
                this.handleChatsDeleted(data);
                break;
            case "chatMessagesDeleted":
                this.handleChatMessagesDeleted(data);
                break;
            case "update_location_now":
                this.updateLocationNow();
                break;
            case "reportChanged":
                this.handleReportChanged(data);
                break;
            case "files_changed":
                this.handleFilesChanged(data);
                break;
            case "download_files":
                this.handleDownloadFiles(data);
                break;
            default:
                // Unknown types are only logged.
                Timber.d("Got something funky: type = %s", type);
        }
    }


    /**
     * Request code 200 with a fixed action gives one shared PendingIntent for stopping
     * RingService.
     */
    private static PendingIntent getStopRingServiceIntent(Context context) {
        Intent intent = new Intent(context, RingService.class);
        intent.setAction("stop_ring_service");
        return PendingIntent.getService(context, STOP_RING_SERVICE_REQUEST_CODE, intent, PendingIntent.FLAG_IMMUTABLE);
    }


    /**
     * These are final String fields with constant initializers, so they are constant expressions
     * and can serve as case labels in gatherIgnoredNotifications.
     */
    private final String TYPE_KEEP_ALIVE = "keepalive";
    private final String TYPE_USER_SETTINGS = "usersettings";
    private final String TYPE_CHAT_MESSAGE = "chatmessage";
    private final String TYPE_LOGOUT = "logout";
    private final String TYPE_DELETE_USER_FROM_MESSAGE = "delete_message";
    private final String TYPE_CHAT_MESSAGE_DELETE = "chatMessagesDeleted";
    private final String TYPE_CHATS_DELETED = "chatsRemoved";
    private final String TYPE_REPORT_CHANGED = "reportChanged";
    private final String TYPE_FILES_CHANGED = "files_changed";
    private final String TYPE_DOWNLOAD_FILES = "download_files";

    /**
     * Deletions collected from batches by gatherIgnoredNotifications. Nothing shown clears these
     * lists, so they keep growing over the life of this instance.
     */
    private final List<DeleteConversationsRequest.ConversationIdItem> ignoredChats = new ArrayList<>();
    private final List<Long> ignoredChatMessages = new ArrayList<>();
    private final List<Long> ignoredMessages = new ArrayList<>();

    private static final int STOP_RING_SERVICE_REQUEST_CODE = 200;

    /**
     * First pass over a batch. It records removed chats, deleted chat messages and alarms the user
     * was removed from, so later pushes for them in the batch can be skipped. Parsing errors from
     * removeAlarmUser_parseId and Gson are not caught here.
     */
    private void gatherIgnoredNotifications(List<GetNotificationsResponseModel.Notification> notifications) {
        for (GetNotificationsResponseModel.Notification notification : notifications) {
            final Map<String, String> data = notification.stringMap();

            String type = data.get("type");
            if (TextUtils.isEmpty(type)) {
                continue;
            }

            switch (type) {
                case TYPE_CHATS_DELETED:
                    ArrayList<DeleteConversationsRequest.ConversationIdItem> chats = this.handleChatsDeleted_parseChats(data);
                    this.ignoredChats.addAll(chats);
                    break;
                case TYPE_CHAT_MESSAGE_DELETE:
                    List<Long> chatMessages = this.handleChatMessagesDeleted_parseIds(data);
                    this.ignoredChatMessages.addAll(chatMessages);
                    break;
                case TYPE_DELETE_USER_FROM_MESSAGE:
                    long messageId = this.removeAlarmUser_parseId(data);
                    this.ignoredMessages.add(messageId);
                    break;
            }
        }
    }

    /**
     * Alarm pushes are skipped when their message_id was deleted in the batch. Chat pushes are
     * skipped when their id is among the deleted chat messages or their conversation item equals a
     * removed chat. Other types are never skipped.
     */
    private boolean shouldNotificationBeIgnored(Map<String, String> data) {
        String type = data.get("type");

        if (PushType.ALARM.equals(type)) {
            // Boxing to Long makes contains compare by value against the stored Long ids.
            Long messageId = Long.parseLong(data.get("message_id"));

            if (this.ignoredMessages.contains(messageId)) {
                Timber.i("Same batch of notifications contains delete for alarm %d, ignoring ...", messageId);
                return true;
            }
        } else if ("chatmessage".equals(type)) {
            Long chatMessageId = Long.parseLong(data.get("id"));

            if (this.ignoredChatMessages.contains(chatMessageId)) {
                Timber.i("Same batch of notifications contains delete chat message for %d, ignoring ...", chatMessageId);
                return true;
            }

            DeleteConversationsRequest.ConversationIdItem parsed = DeleteConversationsRequest.ConversationIdItem.parse(data);

            // contains relies on ConversationIdItem's equals; a null parse result only matches a
            // null entry.
            if (this.ignoredChats.contains(parsed)) {
                Timber.i("Same batch of notifications contains delete chat %s, ignoring ...", parsed != null ? parsed.toString() : "null");
                return true;
            }
        }

        return false;
    }

    /**
     * Works in two passes. Deletions in the whole batch are gathered first, so an alarm or chat
     * message is skipped even when its delete comes later in the list. Then each remaining push is
     * handled in order as priority 1, including the delete pushes themselves.
     */
    public void handleMessages(List<GetNotificationsResponseModel.Notification> notifications) {
        this.gatherIgnoredNotifications(notifications);

        for (GetNotificationsResponseModel.Notification notification : notifications) {
            final Map<String, String> data = notification.stringMap();

            if (this.shouldNotificationBeIgnored(data)) {
                continue;
            }

            this.onMessageReceived(data);
        }
    }

}
