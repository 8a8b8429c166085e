/*
 * Opens a direct chat from the contacts tab and sends a message with raw touch events on the send
 * button. It then checks that the server stored exactly that one text in the ben–anna chat.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.activity.NativeChatActivity;
import eu.valtavik.stub.server.StubServer;

/** A tap on a contact opens a 1:1 chat with them, and a message sent there reaches their chat. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class ChatDirectTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aTapOnAContactOpensADirectChat() {
        Activity list = ContactsTest.contactsTab(server, "anna", "anna-pass-1");
        // Contact rows read surname first, unlike the chat rows matched as Ben Borg in other
        // tests.
        Host.waitUntil("the contacts", () -> ContactsTest.row(list.getWindow().getDecorView(), "Borg Ben") != null);
        ContactsTest.row(list.getWindow().getDecorView(), "Borg Ben").performClick();
        NativeChatActivity chat = Host.waitFor(NativeChatActivity.class);
        // Waits until the chat shows Ben and the initial progress bar is gone, so typing does not
        // race the load.
        Host.waitUntil("the chat loaded", () -> ChatTest.later(chat).contains("Borg Ben") && !Host.screen(chat).contains("progressBarInitial"));

        Host.type(chat, R.id.chatTextInputBox, "Hello Ben");
        View send = chat.findViewById(R.id.chatSendButton);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same time and point form a tap delivered through the touch path,
        // not through performClick.
        send.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        send.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        Host.waitUntil("the message on the server", () -> !server.directChatTexts("ben", "anna").isEmpty());
        assertEquals(Collections.singletonList("Hello Ben"), server.directChatTexts("ben", "anna"));
    }
}
