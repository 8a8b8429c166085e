/*
 * Runs a group chat under Robolectric against a StubServer and checks mentions. It opens the chat
 * through ChatTest's helpers and types "@B" and then "e" into the chat input. It then picks the
 * single offered member from the dropdown and taps send with made-up touch events. The test passes
 * once a bubble with the mention carries a Long tag.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MultiAutoCompleteTextView;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.activity.NativeChatActivity;
import eu.valtavik.stub.server.StubServer;

/** Typing @ and a member's first letters offers the member, and the picked mention is sent. */
@RunWith(RobolectricTestRunner.class)
public class ChatMentionTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        // Stops the server this instance got from Host.server() once the test ends.
        server.stop();
    }

    @Test
    public void aMemberIsMentioned() {
        server.createGroupChat("anna", "Boat crew", "ben");
        Activity list = ChatTest.loggedIn(server, "anna", "anna-pass-1");
        NativeChatActivity chat = ChatTest.openChat(list, "Boat crew");
        MultiAutoCompleteTextView input = chat.findViewById(R.id.chatTextInputBox);
        // More than two adapter entries are taken as the sign that the chat's members have loaded,
        // before any filtering is tried.
        Host.waitUntil("the members for mentions", () -> input.getAdapter() != null && input.getAdapter().getCount() > 2);

        input.requestFocus();
        input.setText("Hi @B");
        // The cursor goes to the end so that the appended "e" lands after "@B" and its text change
        // filters on "@Be".
        input.setSelection(input.length());
        input.append("e");
        // Filtering is asynchronous, so the test waits until "@Be" narrows the offer to exactly
        // one entry.
        Host.waitUntil("the mention offered", () -> input.getAdapter().getCount() == 1);
        assertEquals("@Ben Borg", input.getAdapter().getItem(0));
        input.showDropDown();
        Host.idle();
        input.setListSelection(0);
        input.performCompletion();
        Host.idle();
        // Completion replaces only the "@Be" token, so "Hi " is kept and the chosen name is
        // followed by one space.
        assertEquals("Hi @Ben Borg ", input.getText().toString());

        View send = chat.findViewById(R.id.chatSendButton);
        // A down and an up with the same timestamp at point (1, 1) make a tap that the send button
        // handles as a click.
        long t = SystemClock.uptimeMillis();
        send.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        send.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        Host.waitUntil("the mention sent", () -> {
            View sent = Host.rowWithText(chat.getWindow().getDecorView(), "Hi @Ben Borg");
            // Climbs from the matched text view to the first ancestor tagged with a Long, the same
            // walk ChatMessageActionsTest.message does.
            while (sent != null && !(sent.getTag() instanceof Long) && sent.getParent() instanceof View) {
                sent = (View) sent.getParent();
            }
            return sent != null && sent.getTag() instanceof Long;
        });
    }
}
