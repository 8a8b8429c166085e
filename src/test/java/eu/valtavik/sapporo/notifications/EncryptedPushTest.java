/*
 * Sends a new FCM token through FCMReceiver and waits until the stub server holds it for the user.
 * It then delivers two alarm pushes encrypted by the server. One has a single character of its
 * content flipped and must not be shown. The other must produce a notification with its title.
 */
package eu.valtavik.sapporo.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.ChatTest;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.service.FCMReceiver;
import eu.valtavik.stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class EncryptedPushTest {
    private final StubServer server = Host.server();
    private final NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Idles 100 ms, then looks for an active notification whose text contains the given string.
     */
    private boolean notified(String text) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (StatusBarNotification n : notifications.getActiveNotifications()) {
            if (String.valueOf(n.getNotification().extras.get(Notification.EXTRA_TEXT)).contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the plain push payload for a new priority 2 message, carrying the message id, the
     * alarm level and the push key the app holds. The server encrypts it afterwards.
     */
    private Map<String, String> alarm(String title) {
        Map<String, String> data = new HashMap<>();
        data.put("type", "alarm");
        data.put("message_id", String.valueOf(server.createMessage("ben", 10, title, "x", 2)));
        data.put("alarm_level", "2");
        data.put("push_key", new PreferencesHelper().getPushKey(Host.app()));
        return data;
    }

    @Test
    public void newTokenIsSentWithTheKeyThatDecryptsAlarmPushesAndATamperedOneIsRefused() throws Exception {
        ChatTest.loggedIn(server, "anna", "anna-pass-1");
        FCMReceiver receiver = Robolectric.buildService(FCMReceiver.class).create().get();
        receiver.onNewToken("fcm-token-2");
        Host.waitUntil("updateDevice", () -> "fcm-token-2".equals(server.deviceToken("anna")));

        Map<String, String> tampered = server.encryptedPush("anna", alarm("Tampered alarm"));
        String content = tampered.get("content");
        // Changes the character at index 30: '0' becomes '1' and any other becomes '0', so it
        // always differs from the original.
        tampered.put("content", content.substring(0, 30) + (content.charAt(30) == '0' ? '1' : '0') + content.substring(31));
        receiver.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(tampered).build());
        // The tampered push goes first, so once the sealed one has produced its notification, the
        // tampered one has had at least as long to be handled.
        receiver.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .setData(server.encryptedPush("anna", alarm("Sealed gas alarm"))).build());
        Host.waitUntil("the notification", () -> notified("Sealed gas alarm"));
        assertEquals(false, notified("Tampered alarm"));
    }
}
