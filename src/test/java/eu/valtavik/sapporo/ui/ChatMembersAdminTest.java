/*
 * Covers a group chat admin's controls in order: anna adds Dan, removes Carla, grants and then
 * revokes Ben's admin rights, and moves the chat data to another company. Each step reopens the
 * admin controls from the chat menu and confirms a picker. It then waits for the matching toast
 * and checks the server's member list or data company. Dialogs that follow a step are dismissed
 * before the next menu click.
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
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.stub.server.StubServer;

/** A group chat's admin adds and removes users, revokes an admin's rights and hands the chat data to another company. */
@RunWith(RobolectricTestRunner.class)
public class ChatMembersAdminTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Waits for the titled picker to list the name and checks every entry whose text starts with
     * it, so entries with extra text after the name still count. It then confirms and idles.
     */
    private static void pick(String title, String name) {
        AlertDialog pick = (AlertDialog) Host.waitForDialog(title);
        Host.waitUntil(name + " in the list", () -> Host.screen(pick).contains(name));
        for (int i = 0; i < pick.getListView().getCount(); i++) {
            if (pick.getListView().getItemAtPosition(i).toString().startsWith(name)) {
                pick.getListView().performItemClick(null, i, i);
            }
        }
        pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    private static void waitForToast(String text) {
        Host.waitUntil(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anAdminManagesTheMembersAndTheDataCompany() {
        server.createGroupChat("anna", "Boat crew", "ben", "carla");
        Activity list = ChatTest.loggedIn(server, "anna", "anna-pass-1");
        Activity chat = ChatTest.openChat(list, "Boat crew");
        // Waits until the toolbar menu holds a visible admin controls entry before clicking it.
        Host.waitUntil("the admin controls in the menu", () -> {
            MenuItem item = ((Toolbar) chat.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_admin_controls);
            return item != null && item.isVisible();
        });

        shadowOf(chat).clickMenuItem(R.id.action_admin_controls);
        Host.dialog().findViewById(R.id.addUsersButton).performClick();
        AlertDialog add = (AlertDialog) Host.waitForDialog(chat.getString(R.string.dialog_title_select_users));
        // Dan's row is found by surname once the asynchronously filled list shows it.
        Host.waitUntil("Dan in the contacts", () -> Host.rowWithText(add.getWindow().getDecorView(), "Dahl") != null);
        Host.rowWithText(add.getWindow().getDecorView(), "Dahl").performClick();
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitUntil("dan added", () -> server.groupChatMembers("Boat crew").contains("dan"));

        shadowOf(chat).clickMenuItem(R.id.action_admin_controls);
        Host.dialog().findViewById(R.id.removeUsersButton).performClick();
        pick(chat.getString(R.string.remove_users_from_chat), "Carla Cruz");
        waitForToast(chat.getString(R.string.users_removed_from_chat));
        // An attendees dialog follows the removal and is closed before the next menu click.
        Host.waitForDialog(chat.getString(R.string.attendees_dialog_title)).dismiss();
        // Carla is gone and dan remains, while anna keeps her starred first entry.
        assertEquals(Arrays.asList("*anna", "ben", "dan"), server.groupChatMembers("Boat crew"));

        shadowOf(chat).clickMenuItem(R.id.action_admin_controls);
        Host.dialog().findViewById(R.id.grantButton).performClick();
        pick(chat.getString(R.string.grant_privileges), "Ben Borg");
        waitForToast(chat.getString(R.string.admin_privileges_granted));
        // After granting, a dialog titled with Ben's name and a star shows and is closed.
        Host.waitForDialog("Ben Borg ☆").dismiss();
        shadowOf(chat).clickMenuItem(R.id.action_admin_controls);
        Host.dialog().findViewById(R.id.revokeButton).performClick();
        pick(chat.getString(R.string.revoke_privileges), "Ben Borg");
        waitForToast(chat.getString(R.string.admin_privileges_revoked));
        Host.waitForDialog(chat.getString(R.string.attendees_dialog_title)).dismiss();
        // Granting and then revoking leaves the member list as it was.
        assertEquals(Arrays.asList("*anna", "ben", "dan"), server.groupChatMembers("Boat crew"));

        shadowOf(chat).clickMenuItem(R.id.action_admin_controls);
        Host.dialog().findViewById(R.id.changeDataCompanyButton).performClick();
        pick(chat.getString(R.string.select_company), "Lakeside Crew Demo");
        waitForToast(chat.getString(R.string.chat_company_changed));
        // The server records the chosen company as the chat's data controller.
        assertEquals("Lakeside Crew Demo", server.chatDataController("Boat crew"));
    }
}
