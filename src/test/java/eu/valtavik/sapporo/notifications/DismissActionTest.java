/*
 * Pushes a priority 3 alarm, lets it ring, and presses the notification's second action. The
 * receiver behind that action must ask RingService to stop and replace the alarm with a
 * notification under the same id on the default channel.
 */
package eu.valtavik.sapporo.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.ChatTest;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.service.RingService;
import eu.valtavik.stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DismissActionTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Idles 100 ms before each lookup so waiting loops advance the looper clock.
     */
    private StatusBarNotification notificationWith(String text) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return Host.notification(text);
    }

    @Test
    public void dismissActionStopsTheRingingAndLeavesAQuietFollowUp() throws Exception {
        ChatTest.loggedIn(server, "anna", "anna-pass-1");
        long id = server.createMessage("ben", 10, "Flooding in basement", "x", 3);
        PushReceiveTest.push(id, 3, new PreferencesHelper().getPushKey(Host.app()));
        Host.waitUntil("the notification", () -> notificationWith("Flooding in basement") != null);
        StatusBarNotification alarm = notificationWith("Flooding in basement");
        assertEquals("high_prio_channel_new", alarm.getNotification().getChannelId());
        // Runs the service the alarm started, so a ring is in progress when the dismiss arrives.
        Host.runStartedService(RingService.class);

        // actions[1] is the dismiss action. Its PendingIntent is not sent; its saved intent is
        // read instead.
        Intent dismiss = shadowOf(alarm.getNotification().actions[1].actionIntent).getSavedIntent();
        ((BroadcastReceiver) Class.forName(dismiss.getComponent().getClassName()).getDeclaredConstructor().newInstance())
                .onReceive(Host.app(), dismiss);
        // The stop request must be the next recorded service start after the ring.
        assertEquals(RingService.ACTION_STOP, shadowOf(Host.app()).getNextStartedService().getAction());
        StatusBarNotification followUp = notificationWith("Flooding in basement");
        // The same id means the follow-up replaced the alarm rather than adding a second
        // notification.
        assertEquals(alarm.getId(), followUp.getId());
        assertEquals("secapp_default_channel", followUp.getNotification().getChannelId());
    }
}
