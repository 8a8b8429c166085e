/*
 * Creates a named group chat from the message list's menu and checks that the app opens it. The
 * create dialog's text field is found by a depth-first search of the dialog's view tree. The field
 * is filled with "Boat crew" and the dialog is confirmed. The test then discards started
 * activities until a NativeChatActivity intent is next, and waits for the chat to show its name.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.activity.NativeChatActivity;
import eu.valtavik.stub.server.StubServer;

/** Starting a chat; in its own class since the app keeps the login in static fields. */
@RunWith(RobolectricTestRunner.class)
public class ChatStartTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aNewNamedGroupChatIsCreatedAndOpened() {
        Activity list = ChatTest.loggedIn(server, "anna", "anna-pass-1");
        shadowOf(list).clickMenuItem(R.id.action_create_chat);
        // Takes the dialog that the menu click just showed as the most recent one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        editTextIn(dialog.getWindow().getDecorView()).setText("Boat crew");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitUntil("the new chat opened", () -> {
            android.content.Intent next = shadowOf(Host.app()).peekNextStartedActivity();
            // Any activity started ahead of the chat is taken off the queue, so that Host.next()
            // below reaches the chat.
            if (next != null && !next.getComponent().getClassName().equals(NativeChatActivity.class.getName())) {
                shadowOf(Host.app()).getNextStartedActivity();
                return false;
            }
            // Stays false while nothing has been started yet.
            return next != null;
        });
        Activity chat = Host.next();
        assertTrue(chat instanceof NativeChatActivity);
        Host.waitUntil("the chat's name", () -> ChatTest.later(chat).contains("Boat crew"));
    }

    /**
     * Depth-first, in child order: returns the first EditText found, or null when the tree has
     * none.
     */
    private static EditText editTextIn(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // The instanceof test in the loop condition ends the loop at once for views that are not
        // groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editTextIn(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
