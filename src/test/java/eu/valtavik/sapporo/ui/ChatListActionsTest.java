/*
 * Runs the conversations tab's actions in one session on two direct chats and one group chat.
 * Search filters rows by name, and auto-download shows its icon. Muting until tomorrow at 07:30 is
 * set through custom date and time dialogs. Deleting removes both direct chats while the group
 * chat stays. Each action goes through the row's long-press menu.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.stub.server.StubServer;

/** The conversations tab searches, turns on auto-download, mutes a chat until a picked time and deletes selected chats. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class ChatListActionsTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Returns null when no row shows the name, which the waits use to tell that a row is hidden or
     * gone.
     */
    private static View row(Activity list, String name) {
        return ContactsTest.row(list.getWindow().getDecorView(), name);
    }

    /** Long-presses the chat's row and picks the action. */
    private static void action(Activity list, String name, int action) {
        row(list, name).performLongClick();
        ListView actions = ((AlertDialog) Host.dialog()).getListView();
        // Matches the label by exact text and stops at the first hit; an action missing from the
        // menu fails the test instead of passing silently.
        for (int i = 0; i < actions.getCount(); i++) {
            if (actions.getItemAtPosition(i).toString().equals(list.getString(action))) {
                actions.performItemClick(null, i, i);
                Host.idle();
                return;
            }
        }
        throw new AssertionError("no action " + list.getString(action));
    }

    /**
     * Throws if the row is absent, so call it only for rows expected on screen.
     */
    private static boolean shows(Activity list, String name, int icon) {
        return row(list, name).findViewById(icon).getVisibility() == View.VISIBLE;
    }

    @Test
    public void searchesAutoDownloadsMutesAndDeletes() {
        server.sendDirectChatMessage("ben", "anna", "Lunch at noon?");
        server.sendDirectChatMessage("carla", "anna", "Boat at six");
        server.createGroupChat("anna", "Boat crew", "ben");
        Activity list = ChatTest.loggedIn(server, "anna", "anna-pass-1");
        ((ViewPager2) list.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        Host.waitUntil("the chats", () -> row(list, "Ben Borg") != null && row(list, "Carla Cruz") != null);

        SearchView search = (SearchView) shadowOf(list).getOptionsMenu().findItem(R.id.search).getActionView();
        search.setQuery("carla", false);
        // The query carla must hide Ben's row and keep Carla's; clearing the query must bring Ben
        // back.
        Host.waitUntil("the search result", () -> row(list, "Ben Borg") == null && row(list, "Carla Cruz") != null);
        search.setQuery("", false);
        Host.waitUntil("all chats again", () -> row(list, "Ben Borg") != null);

        action(list, "Carla Cruz", R.string.dialog_download_attachments_automatically);
        assertTrue(shows(list, "Carla Cruz", R.id.ivAutoLoadAttachments));

        action(list, "Ben Borg", R.string.mute);
        AlertDialog mute = (AlertDialog) Host.dialog();
        // The custom choice opens a date picker and then a time picker, and each must be confirmed
        // before the next one shows.
        mute.findViewById(R.id.radioButton6Custom).performClick();
        // Using tomorrow keeps the picked moment in the future whatever the clock says when the
        // test runs.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        DatePickerDialog date = (DatePickerDialog) Host.dialog();
        date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        TimePickerDialog time = (TimePickerDialog) Host.dialog();
        time.updateTime(7, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // The mute dialog's text must now carry the picked time as 07:30.
        assertTrue(Host.screen(mute), Host.screen(mute).contains(" 07:30"));
        mute.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(shows(list, "Ben Borg", R.id.chatListItemMuted));
        // Muting touches only Ben's chat.
        assertFalse(shows(list, "Carla Cruz", R.id.chatListItemMuted));

        // The remove action leaves Ben's chat selected; clicking Carla's row adds it, so the
        // delete below covers both chats.
        action(list, "Ben Borg", R.string.dialog_remove_conversations);
        row(list, "Carla Cruz").performClick();
        Host.click(list, R.id.action_delete);
        // The confirmation dialog is found by its text; once it is accepted, both direct chats go
        // and Boat crew remains.
        Dialog confirm = Host.waitForDialog(list.getString(R.string.delete_conversations_1on1_only));
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitUntil("the chats removed", () -> row(list, "Ben Borg") == null && row(list, "Carla Cruz") == null);
        assertTrue(row(list, "Boat crew") != null);
    }
}
