/*
 * Feeds alarm pushes to FCMReceiver as Firebase data messages. It checks that only the push
 * carrying the stored push key yields a notification, on the medium-priority channel for level 2.
 * After all notifications are cancelled, AlertIntentService with ACTION_SHOW_ALERT must post the
 * same alarm again. Notifications are found by their text through Host.notification, and waitFor
 * idles the main looper in 100 ms steps until the text appears.
 */
package eu.valtavik.sapporo.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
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
import eu.valtavik.sapporo.misc.Constants;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.service.AlertIntentService;
import eu.valtavik.sapporo.service.FCMReceiver;
import eu.valtavik.stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushReceiveTest {
    private final StubServer server = Host.server();
    /**
     * Used only to cancel all notifications between the two phases of the test.
     */
    private final NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Returns null when no active notification shows the text.
     */
    private Notification notificationWith(String text) {
        StatusBarNotification n = Host.notification(text);
        return n == null ? null : n.getNotification();
    }

    private Notification waitFor(String text) {
        Host.waitUntil(text, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return notificationWith(text) != null;
        });
        // Looked up once more after the wait, because the lambda cannot hand the notification out.
        return notificationWith(text);
    }

    /** Hands FCMReceiver an alarm push as Firebase would. */
    static void push(long id, int level, String pushKey) {
        // All values go in as strings, since an FCM data payload is a map of strings.
        Map<String, String> data = new HashMap<>();
        data.put("type", "alarm");
        data.put("message_id", String.valueOf(id));
        data.put("alarm_level", String.valueOf(level));
        data.put("push_key", pushKey);
        // The receiver is built and created through Robolectric so it has a context, then given
        // the message directly.
        FCMReceiver receiver = Robolectric.buildService(FCMReceiver.class).create().get();
        receiver.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build());
    }

    @Test
    public void pushedAlarmWithThePushKeyNotifiesAndAlertIntentServiceShowsItAgain() {
        ChatTest.loggedIn(server, "anna", "anna-pass-1");
        // Reads the push key stored for the logged-in session.
        String key = new PreferencesHelper().getPushKey(Host.app());

        // Appending "x" makes a key that differs from the stored one. This alarm is pushed first,
        // and its absence is checked only after the genuine alarm has appeared.
        long forged = server.createMessage("ben", 10, "Forged key alarm", "x", 2);
        push(forged, 2, key + "x");
        long id = server.createMessage("ben", 10, "Pushed flood alarm", "Move up", 2);
        push(id, 2, key);
        assertEquals("med_prio_channel_new", waitFor("Pushed flood alarm").getChannelId());
        assertNull(notificationWith("Forged key alarm"));

        notifications.cancelAll();
        // The id is put as an int extra, so an id above Integer.MAX_VALUE would be truncated.
        Intent show = new Intent(Host.app(), AlertIntentService.class).setAction(Constants.ACTION_SHOW_ALERT).putExtra("alarm", (int) id);
        Robolectric.buildService(AlertIntentService.class, show).create().startCommand(0, 1);
        waitFor("Pushed flood alarm");
    }
}
