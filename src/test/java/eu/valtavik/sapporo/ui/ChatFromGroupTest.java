/*
 * Starts a conversation from a group in the contacts tab. For a small group, the server's chat
 * members become starred anna plus the group's members. After the stub adds many members to
 * another group, starting from that group shows the too-many-users toast and no chat is created.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.activity.NativeChatActivity;
import eu.valtavik.stub.server.StubServer;

/** A chat started from a group gets the group's members; a group of over 1000 is refused. */
@RunWith(RobolectricTestRunner.class)
public class ChatFromGroupTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Opens page 2 and switches it to groups. It then clicks the group's text, which must be
     * found, selects context menu item id 1 and confirms the start-conversation dialog.
     */
    private static void startFromGroup(Activity list, String group) {
        ((ViewPager2) list.findViewById(R.id.viewPager)).setCurrentItem(2, false);
        Host.waitUntil("the groups button", () -> list.findViewById(R.id.changeContactsView_groups) != null);
        Host.click(list, R.id.changeContactsView_groups);
        Host.waitUntil("the group in the list", () -> Host.screen(list).contains(group));
        assertTrue(ChatTest.clickText(list.getWindow().getDecorView(), group));
        assertTrue(list.onContextItemSelected(new RoboMenuItem(1)));
        ((AlertDialog) Host.waitForDialog(list.getString(R.string.dialog_conversation_start_message)))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aChatFromAGroupHasItsMembersAndOver1000AreRefused() {
        Activity list = ChatTest.loggedIn(server, "anna", "anna-pass-1");
        startFromGroup(list, "Field team");
        NativeChatActivity chat = Host.waitFor(NativeChatActivity.class);
        // Members are added after the chat screen opens, so the test polls until the server lists
        // four.
        Host.waitUntil("the members added", () -> server.groupChatMembers("Field team") != null
                && server.groupChatMembers("Field team").size() == 4);
        assertEquals(Arrays.asList("*anna", "ben", "carla", "eve"), server.groupChatMembers("Field team"));
        chat.finish();
        // Waits for the activity shown again once the chat is finished.
        Host.next();

        server.addGroupMembers(11, 1000);
        startFromGroup(list, "Duty officers");
        String refused = list.getString(R.string.toast_too_many_users_in_group, 1000);
        Host.waitUntil("the refusal", () -> refused.equals(ShadowToast.getTextOfLatestToast()));
        // The refused group has no chat, so the server holds no member list for it.
        assertNull(server.groupChatMembers("Duty officers"));
    }
}
