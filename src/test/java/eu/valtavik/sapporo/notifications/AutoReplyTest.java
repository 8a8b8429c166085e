/*
 * Sends two priority 3 alarm pushes and checks how each is handled. A title containing
 * "#autoreply" must be acknowledged to the server without a notification being posted. With silent
 * mode set an hour ahead, the next push must still notify, but with no full-screen intent. Neither
 * push may start RingService.
 */
package eu.valtavik.sapporo.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.ChatTest;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.service.RingService;
import eu.valtavik.stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AutoReplyTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Idles 100 ms before looking, so each call inside a wait loop advances time.
     */
    private Notification notificationWith(String text) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        StatusBarNotification n = Host.notification(text);
        return n == null ? null : n.getNotification();
    }

    /**
     * Creates the message on the stub server and delivers its push with the push key the app
     * stored. It returns the message id for the ack check.
     */
    private long push(String title) {
        long id = server.createMessage("ben", 10, title, "x", 3);
        PushReceiveTest.push(id, 3, new PreferencesHelper().getPushKey(Host.app()));
        return id;
    }

    @Test
    public void titleWithTheAutoReplyTextIsAnsweredUnseenAndSilentModeNotifiesWithoutAlerting() {
        ChatTest.loggedIn(server, "anna", "anna-pass-1");
        // Empties the record of service starts made during login, so the loop at the end sees only
        // starts caused by the two pushes.
        while (shadowOf(Host.app()).getNextStartedService() != null) {
        }

        long id = push("Drill #autoreply");
        // The ack state must contain " ok ", showing the reply was sent without the user opening
        // the message.
        Host.waitUntil("the auto-reply", () -> server.ackState("anna", id).contains(" ok "));

        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putLong(Host.app().getString(R.string.preferences_silent_key), System.currentTimeMillis() + 3600_000).apply();
        push("Quiet fire alarm");
        Host.waitUntil("the notification", () -> notificationWith("Quiet fire alarm") != null);
        assertNull(notificationWith("Drill #autoreply"));
        assertNull(notificationWith("Quiet fire alarm").fullScreenIntent);
        // Drains every recorded start, and none may be RingService.
        for (Intent i; (i = shadowOf(Host.app()).getNextStartedService()) != null; ) {
            assertEquals(false, i.getComponent().getClassName().equals(RingService.class.getName()));
        }
    }
}
