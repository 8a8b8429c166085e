/*
 * Anna, the group chat's admin, grants Ben admin rights through the picker. She then closes the
 * follow-up dialog with its negative button and confirms leaving. The test expects the chat screen
 * finishing and Ben as the only, starred, member on the server.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.stub.server.StubServer;

/** A group chat's admin grants admin rights to a member, then leaves the chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatMembersTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void anAdminGrantsAdminRightsAndLeaves() {
        server.createGroupChat("anna", "Boat crew", "ben");
        Activity list = ChatTest.loggedIn(server, "anna", "anna-pass-1");
        Activity chat = ChatTest.openChat(list, "Boat crew");
        // Waits until the toolbar menu holds a visible admin controls entry before opening it.
        Host.waitUntil("the admin controls in the menu", () -> {
            MenuItem item = ((Toolbar) chat.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_admin_controls);
            return item != null && item.isVisible();
        });

        shadowOf(chat).clickMenuItem(R.id.action_admin_controls);
        Host.dialog().findViewById(R.id.grantButton).performClick();
        // The picker is found by Ben's name, and its first entry is picked because he is the only
        // other member.
        AlertDialog pick = (AlertDialog) Host.waitForDialog("Ben Borg");
        pick.getListView().performItemClick(null, 0, 0);
        pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((AlertDialog) Host.waitForDialog("Ben Borg ☆")).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ((AlertDialog) Host.waitForDialog(chat.getString(R.string.confirm_leave_chat))).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Leaving the chat finishes its activity.
        Host.waitUntil("the chat closed", chat::isFinishing);
        // Only ben remains after anna leaves, and he is starred.
        assertEquals(Arrays.asList("*ben"), server.groupChatMembers("Boat crew"));
    }
}
