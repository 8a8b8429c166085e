/*
 * Checks a group chat's topic and threads. The topic is set through its edit dialog and checked in
 * the topic bar and in the info message that records the change. The info-message filter is
 * switched off and on again. A thread opened from a message must keep only its own replies. send
 * and openThread follow ChatMessageActionsTest's pattern: send waits until the bubble carries a
 * server id. openThread long-presses that bubble, picks context item 5 and waits for
 * ThreadActivity to show the message.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.activity.NativeChatActivity;
import eu.valtavik.sapporo.ui.activity.ThreadActivity;
import eu.valtavik.stub.server.StubServer;

/** A group chat's topic is set and shown, its info message filtered out, and a thread holds its own replies. */
@RunWith(RobolectricTestRunner.class)
public class ChatTopicThreadTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    private static void send(Activity chat, String text) {
        Host.type(chat, R.id.chatTextInputBox, text);
        View send = chat.findViewById(R.id.chatSendButton);
        long t = SystemClock.uptimeMillis();
        send.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        send.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        Host.waitUntil(text + " sent", () -> ChatMessageActionsTest.message(chat, text) != null);
    }

    private static ThreadActivity openThread(Activity chat, String text) {
        ChatMessageActionsTest.message(chat, text).performLongClick();
        // Context item 5 is the one that opens the message's thread.
        chat.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(5));
        ThreadActivity thread = Host.waitFor(ThreadActivity.class);
        Host.waitUntil("the thread's message", () -> ChatTest.later(thread).contains(text));
        return thread;
    }

    @Test
    public void topicInfoFilterAndThread() {
        server.createGroupChat("anna", "Boat crew", "ben");
        Activity list = ChatTest.loggedIn(server, "anna", "anna-pass-1");
        NativeChatActivity chat = ChatTest.openChat(list, "Boat crew");
        // Waits until the name shows and the screen text no longer contains "progressBarInitial".
        Host.waitUntil("the chat loaded", () -> ChatTest.later(chat).contains("Boat crew") && !Host.screen(chat).contains("progressBarInitial"));

        Host.click(chat, R.id.chatTopicView_editButton);
        AlertDialog topic = (AlertDialog) Host.waitForDialog(chat.getString(R.string.dialog_topic_title));
        ((EditText) topic.getCurrentFocus()).setText("Harbour duty");
        topic.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both the topic bar text and the info message must show the new topic.
        Host.waitUntil("the topic", () -> Host.text(chat, R.id.chatTopicView_textView).equals("Harbour duty") && ChatTest.later(chat).contains("changed the topic: Harbour duty"));
        // The filter is a toggle: the first click hides the info message, and the second click
        // shows it again.
        shadowOf(chat).clickMenuItem(R.id.action_filter_info_messages);
        assertFalse(ChatTest.later(chat).contains("changed the topic"));
        shadowOf(chat).clickMenuItem(R.id.action_filter_info_messages);
        assertTrue(ChatTest.later(chat).contains("changed the topic"));

        send(chat, "Meet at the pier");
        ThreadActivity thread = openThread(chat, "Meet at the pier");
        send(thread, "On my way");
        // Closes the thread; Host.next() is called before the test sends in the chat again.
        thread.finish();
        Host.next();
        // Sent in the main chat, outside the thread, so it must not show when the thread opens
        // again.
        send(chat, "Other talk");
        ThreadActivity again = openThread(chat, "Meet at the pier");
        Host.waitUntil("the reply in the thread", () -> ChatTest.later(again).contains("On my way"));
        assertFalse(Host.screen(again).contains("Other talk"));
    }
}
