/*
 * The logged-in user removes two messages from the list and the stub server confirms each outcome.
 * Her own message goes with the "for everyone" choice and must vanish for her and a third user.
 * Another user's message goes with the "for me" choice and must stay visible to the third user.
 * The remove helper always drives the same sequence: long-click the row, pick the first entry of
 * the remove dialog, press the delete action, choose the scope button, then accept the
 * confirmation.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.stub.server.StubServer;

/** Multi-select delete from the message list, for this user only and for everyone. */
@RunWith(RobolectricTestRunner.class)
public class MessageListActionsTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void deleteForMeHidesItOnlyForMeAndForEveryoneRemovesIt() {
        long fromBen = server.createMessage("ben", 10, "Gate left open", "Check the east gate", 2);
        long own = server.createMessage("anna", 10, "Drill at noon", "Gather in the yard", 1);
        Activity list = ChatTest.loggedIn(server, "anna", "anna-pass-1");
        Host.waitUntil("the list", () -> Host.screen(list).contains("Drill at noon"));

        remove(list, "Drill at noon", AlertDialog.BUTTON_NEGATIVE, R.string.confirm_delete_messages_dialog_prompt_all);
        Host.waitUntil("removed for everyone", () -> !server.visibleTo("carla", own) && !server.visibleTo("anna", own));

        // rowWithText can return null, so the test waits until the other row is on screen again
        // before remove() long-clicks it.
        Host.waitUntil("the next message", () -> Host.screen(list).contains("Gate left open"));
        remove(list, "Gate left open", AlertDialog.BUTTON_NEUTRAL, R.string.confirm_delete_messages_dialog_prompt);
        Host.waitUntil("hidden for Anna", () -> !server.visibleTo("anna", fromBen));
        // The third user still sees the message, so the "for me" choice changed visibility for one
        // user only and did not delete the message on the server.
        assertTrue(server.visibleTo("carla", fromBen));
    }

    private static void remove(Activity list, String title, int button, int confirm) {
        Host.rowWithText(list.getWindow().getDecorView(), title).performLongClick();
        ListView items = ((AlertDialog) Host.waitForDialog(list.getString(R.string.dialog_remove_messages))).getListView();
        // performItemClick needs a row view, so the adapter builds one for position 0 without a
        // recycled view.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        // Runs the work posted by the item click before the delete action is pressed.
        Host.idle();
        Host.click(list, R.id.action_delete);
        ((AlertDialog) Host.waitForDialog(list.getString(R.string.dialog_remove_messages_message))).getButton(button).performClick();
        ((AlertDialog) Host.waitForDialog(list.getString(confirm))).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the confirmed delete start before the caller begins polling the server.
        Host.idle();
    }
}
