/*
 * Opens a direct chat from the message list, mutes it through its menu and confirmation dialog,
 * then polls new messages from that chat and from another sender. The muted chat's notification
 * must still be posted, but with GROUP_ALERT_SUMMARY and neither sound nor vibration, while the
 * other keeps GROUP_ALERT_ALL. The first message is sent before login so the chat exists when the
 * list loads.
 */
package eu.valtavik.sapporo.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import eu.valtavik.sapporo.Poller;
import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.activity.MessageListActivity;
import eu.valtavik.sapporo.ui.activity.NativeChatActivity;
import eu.valtavik.stub.server.StubServer;

/** A chat muted from its own menu still notifies of new messages, but silently; other chats alert as before. */
@RunWith(RobolectricTestRunner.class)
public class ChatMutedTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aMutedChatNotifiesSilently() {
        server.sendDirectChatMessage("ben", "anna", "Lunch at noon?");
        Activity login = Host.launch();
        Host.logIn(login, server, "anna", "anna-pass-1");
        Host.waitUntil("login", login::isFinishing);
        Activity list = Host.waitFor(MessageListActivity.class);
        ((ViewPager2) list.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        Host.waitUntil("the chat", () -> Host.rowWithText(list.getWindow().getDecorView(), "Ben Borg") != null);
        Host.rowWithText(list.getWindow().getDecorView(), "Ben Borg").performClick();
        NativeChatActivity chat = Host.waitFor(NativeChatActivity.class);
        // Idles 300 ms per check so the chat's messages have time to load and render.
        Host.waitUntil("the chat loaded", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return Host.screen(chat).contains("Lunch at noon?");
        });
        shadowOf(chat).clickMenuItem(R.id.mute_conversation);
        ((AlertDialog) Host.waitForDialog(chat.getString(R.string.mute_conversation))).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The chat is closed so the new messages arrive while it is not on screen.
        chat.finish();
        Host.next();

        server.sendDirectChatMessage("ben", "anna", "Muted hello");
        server.sendDirectChatMessage("carla", "anna", "Loud hello");
        // A single poll fetches both new messages.
        Robolectric.buildService(Poller.class, new Intent(Host.app(), Poller.class)).create().startCommand(0, 1);
        Host.waitUntil("both notifications", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return Host.notification("Muted hello") != null && Host.notification("Loud hello") != null;
        });
        Notification muted = Host.notification("Muted hello").getNotification();
        // With GROUP_ALERT_SUMMARY, a grouped child notification does not alert by itself, and the
        // null sound and vibration keep it quiet as well.
        assertEquals(Notification.GROUP_ALERT_SUMMARY, muted.getGroupAlertBehavior());
        assertTrue(muted.sound == null && muted.vibrate == null);
        assertEquals(Notification.GROUP_ALERT_ALL, Host.notification("Loud hello").getNotification().getGroupAlertBehavior());
    }
}
