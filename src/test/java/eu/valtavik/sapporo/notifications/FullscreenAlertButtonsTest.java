/*
 * Pushes a priority 3 alarm that has a video call and opens its full-screen alert twice from the
 * same intent. The first time, Open must finish the alert and show the message in MessageActivity.
 * The second time, Open video must be visible and lead to JitsiActivity.
 */
package eu.valtavik.sapporo.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.ChatTest;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.ui.activity.JitsiActivity;
import eu.valtavik.sapporo.ui.activity.MessageActivity;
import eu.valtavik.stub.server.StubServer;

/** The full-screen alert's Open shows the message, Open video joins its video room with the mic closed. */
@RunWith(RobolectricTestRunner.class)
public class FullscreenAlertButtonsTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void openShowsTheMessageAndOpenVideoJoinsItsRoom() {
        ChatTest.loggedIn(server, "anna", "anna-pass-1");
        long id = server.createMessage("ben", 10, "Chlorine leak at pool", "Close the doors", 3);
        // Attaching a call is what makes the Open video button visible.
        server.addVideoCall(id);
        PushReceiveTest.push(id, 3, new PreferencesHelper().getPushKey(Host.app()));
        // The array lets the waiting lambda hand out the notification it found.
        StatusBarNotification[] n = new StatusBarNotification[1];
        Host.waitUntil("the notification", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return (n[0] = Host.notification("Chlorine leak at pool")) != null;
        });
        // The alert is launched from the saved intent of the full-screen PendingIntent, here and
        // again below.
        Intent alertIntent = shadowOf(n[0].getNotification().fullScreenIntent).getSavedIntent();

        Activity alert = Host.start(alertIntent);
        assertTrue(Host.screen(alert).contains("Chlorine leak at pool"));
        Host.click(alert, R.id.bOpen);
        assertTrue(alert.isFinishing());
        MessageActivity message = Host.waitFor(MessageActivity.class);
        // The message loads asynchronously, so the test waits for it before checking its id.
        Host.waitUntil("the message", () -> message.getMessage() != null);
        assertEquals(id, message.getMessage().getId());

        alert = Host.start(alertIntent);
        assertEquals(View.VISIBLE, alert.findViewById(R.id.bOpenVideo).getVisibility());
        Host.click(alert, R.id.bOpenVideo);
        Activity[] front = new Activity[1];
        // Idles 200 ms per check and takes the next started activity until it is the call screen.
        Host.waitUntil("the call", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return (front[0] = Host.next()) instanceof JitsiActivity;
        });
        // The screen text must hold, in quotes, "room-" plus the message id, a newline, and the
        // server's video URL.
        assertTrue(Host.screen(front[0]).contains("\"room-" + id + "\n" + server.baseUrl() + "video/\""));
        // The default passed here is true, so only an explicit false passes, meaning the mic stays
        // closed on join.
        assertFalse(front[0].getIntent().getBooleanExtra(JitsiActivity.EXTRA_KEEP_AUDIO_OPEN_ON_JOIN, true));
    }
}
