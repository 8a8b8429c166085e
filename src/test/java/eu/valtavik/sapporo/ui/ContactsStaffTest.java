/*
 * Runs the contacts tab as a staff account. It checks the online mark, and it checks the add page
 * the options menu opens in both the users view and the groups view. It selects two users through
 * the long-press removal action and deletes them. It then reloads the list and checks the
 * counters. The page helper needs the list activity to be in front and leaves it in front again.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.activity.GenericWebViewActivity;
import eu.valtavik.sapporo.ui.activity.MessageListActivity;
import eu.valtavik.sapporo.ui.activity.WelcomeActivity;
import eu.valtavik.stub.server.StubServer;

/** Contacts as staff: online marks, the add-user and add-group pages, groups, and deleting selected users. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class ContactsStaffTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Triggers the add action, waits for the web view to load a URL, closes the web activity and
     * waits for the list, then returns the URL; the same menu action yields a user page or a group
     * page depending on the view shown.
     */
    private static String page(Activity list, Menu menu) {
        menu.performIdentifierAction(R.id.action_add_user, 0);
        Activity web = Host.waitFor(GenericWebViewActivity.class);
        WebView view = web.findViewById(R.id.webView);
        // The load happens asynchronously, so the test polls until a URL has been recorded.
        Host.waitUntil("the page", () -> shadowOf(view).getLastLoadedUrl() != null);
        web.finish();
        // Waiting for the list again keeps later clicks from racing the activity switch.
        Host.waitFor(MessageListActivity.class);
        return shadowOf(view).getLastLoadedUrl();
    }

    @Test
    public void staffSeeOnlineMarksAddPagesGroupsAndDeleteSelectedUsers() {
        Activity list = ContactsTest.contactsTab(server, "anna", "anna-pass-1");
        Host.click(Host.waitFor(WelcomeActivity.class), R.id.skipButton);
        Host.waitFor(MessageListActivity.class);
        Host.waitUntil("the contacts", () -> Host.screen(list).contains("\"Cruz Carla\""));
        assertTrue(Host.screen(list).contains("mobileStatus"));
        Menu menu = shadowOf(list).getOptionsMenu();
        assertTrue(page(list, menu).endsWith("next=" + server.baseUrl() + "nav/#/user&id=0"));

        ListView actions = ContactsTest.longPress(list, "Borg Ben");
        // A staff account gets four actions, and the fourth (position 3) is Remove users.
        assertEquals("[View details, Call, Send SMS, Remove users]", String.valueOf(java.util.stream.IntStream.range(0, actions.getCount())
                .mapToObj(i -> actions.getItemAtPosition(i).toString()).collect(java.util.stream.Collectors.toList())));
        // Picking Remove users selects the long-pressed row, and the tap on the second row adds
        // that row to the selection before the delete action.
        actions.performItemClick(null, 3, 3);
        Host.idle();
        ContactsTest.row(list.getWindow().getDecorView(), "Cruz Carla").performClick();
        Host.click(list, R.id.action_delete);
        ((AlertDialog) Host.waitForDialog("")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitUntil("the users removed", () -> !Host.screen(list).contains("\"Borg Ben\"") && !Host.screen(list).contains("\"Cruz Carla\""));
        // Toggling the absent filter on and then off reloads the list, so the counts checked next
        // come from the server after the deletion; the expected result is 3 present and 0 absent.
        Host.click(list, R.id.absentCounter);
        Host.click(list, R.id.absentCounter);
        Host.waitUntil("the list again from the server", () -> Host.screen(list).contains("presentCounter \"3\"")
                && Host.screen(list).contains("absentCounter \"0\"") && !Host.screen(list).contains("\"Borg Ben\""));

        Host.click(list, R.id.changeContactsView_groups);
        Host.waitUntil("the groups", () -> Host.screen(list).contains("\"Field team\"") && Host.screen(list).contains("\"Duty officers\""));
        // The menu is fetched again after switching to groups, because the earlier reference may
        // no longer reflect the current view.
        menu = shadowOf(list).getOptionsMenu();
        assertTrue(page(list, menu).endsWith("nav/#/group&id=0"));
    }
}
