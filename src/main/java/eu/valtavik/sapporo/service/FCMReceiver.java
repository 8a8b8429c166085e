package eu.valtavik.sapporo.service;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import eu.valtavik.sapporo.Poller;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.notifications.NotificationHandler;
import eu.valtavik.sapporo.rest.RetrofitClient;

import java.util.Map;

import timber.log.Timber;

/**
 * Service to be notified on push notifications from firebase.
 */
public class FCMReceiver extends FirebaseMessagingService {
    private PushKeyStore pushKeyStore;

    /**
     * Android instantiates the service through this no-argument constructor. The other constructor
     * lets a different PushKeyStore be supplied.
     */
    public FCMReceiver() {
        this(new PreferencesHelper());
    }

    public FCMReceiver(PushKeyStore pushKeyStore) {
        this.pushKeyStore = pushKeyStore;
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Timber.i("new FCM token received");
        RetrofitClient client = RetrofitClient.getInstance(this);
        // The token is sent only while the client is authenticated. Otherwise this token is not
        // sent here.
        if (client.isAuthenticated()) RegistrationJobIntentService.sendRegistrationToServer(this, token, false);
        else Timber.w("Not authenticated, cant send token to server");
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        // short circuit out if we aren't logged in
        if (!PreferencesHelper.isUserLoggedIn(this)) {
            Timber.i("ignored push message");
            return;
        }
        Timber.d("Message Original priority: %d", remoteMessage.getOriginalPriority());
        Timber.i("Message priority: %d", remoteMessage.getPriority());
        // The receive time is stored before the data and key checks, so empty or rejected pushes
        // are recorded too. They can also stop the Poller when Poller.shouldPoll returns false.
        PreferencesHelper.setPushNotificationTimeReceived(this, System.currentTimeMillis());
        if (!Poller.shouldPoll(this)) Poller.stop(this);

        Map<String, String> map = remoteMessage.getData();
        if (map.isEmpty()) {
            Timber.w("Ignored push message, no data");
            return;
        }

        if (!shouldProcessPush(map)) {
            Timber.w("Ignored push message, bad push key");
            return;
        }

        NotificationHandler notificationHandler = new NotificationHandler(this);
        notificationHandler.onMessageReceived(map, remoteMessage.getPriority(), remoteMessage.getOriginalPriority());
    }

    /**
     * Checks if we should process the push notification by comparing the local push key
     * with the one from the push notification.

     * @param message The push notification message data
     * @return `true` if the push should be processed, `false` otherwise
     */
    public boolean shouldProcessPush(Map<String, String> message) {
        // Only "alarm" messages are checked against the key. A missing "type" counts as non-alarm.
        if (!"alarm".equals(message.get("type"))) {
            //Non-alarms will always be processed
            return true;
        }

        String currentPushKey = pushKeyStore.getPushKey(this);

        // With no local key, or an empty one, every alarm is accepted. Otherwise a missing
        // received key rejects the alarm.
        if (currentPushKey != null && !currentPushKey.isEmpty()) {
            String receivedKey = message.get(PushKeyStore.PUSH_KEY);
            return currentPushKey.equals(receivedKey);
        }

        //No local push key stored
        return true;
    }

    public interface PushKeyStore {
        String PUSH_KEY = "push_key";

        String getPushKey(Context context);

        void setPushKey(Context context, String pushKey);
    }
}
