/*
 * Runs the contacts tab as an account without staff rights. It checks the row texts and counters,
 * and it checks that the add-user item is hidden. It uses the long-press actions to dial, to send
 * SMS and to open the account's own details page. It then checks the absent filter, the skill
 * search, ordering by first name, and that tapping a row opens a chat. The static helpers
 * contactsTab, row and longPress are shared with the other contacts tests.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.activity.GenericWebViewActivity;
import eu.valtavik.sapporo.ui.activity.MessageListActivity;
import eu.valtavik.sapporo.ui.activity.NativeChatActivity;
import eu.valtavik.sapporo.ui.activity.WelcomeActivity;
import eu.valtavik.stub.server.StubServer;

/** Contacts as a user who is not staff: list, filter, search, sort by first name, long-press call, SMS and own details, tap to chat; staff actions hidden. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class ContactsTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Logs in through ChatTest.loggedIn, then jumps the pager to index 2 without animation, which
     * these tests use as the contacts page, and lets pending work run before returning the list
     * activity.
     */
    static Activity contactsTab(StubServer server, String user, String password) {
        Activity list = ChatTest.loggedIn(server, user, password);
        ((ViewPager2) list.findViewById(R.id.viewPager)).setCurrentItem(2, false);
        Host.idle();
        return list;
    }

    /** The list row (the recycler view's child) that shows the text. */
    static View row(View view, String text) {
        // Searches depth first; on an exact text match it climbs to the ancestor whose parent is
        // the RecyclerView, so the returned view is the whole row and a click reaches the row's
        // listeners. The precondition is that the text sits inside a RecyclerView.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            while (!(view.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
                view = (View) view.getParent();
            }
            return view;
        }
        // Only visible groups are searched, so text in hidden views cannot match; the first match
        // in child order wins, and null means that nothing visible shows the text.
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Long-presses the row and returns the action dialog's list. */
    static ListView longPress(Activity activity, String name) {
        // The named row must be visible, because row returns null otherwise and the long click
        // then throws.
        row(activity.getWindow().getDecorView(), name).performLongClick();
        Host.idle();
        return ((androidx.appcompat.app.AlertDialog) Host.dialog()).getListView();
    }

    @Test
    public void listsContactsFiltersSearchesAndCallsWithoutStaffActions() {
        Activity list = contactsTab(server, "eve", "eve-pass-5");
        Host.waitUntil("the contacts", () -> Host.screen(list).contains("\"Cruz Carla\""));
        String screen = Host.screen(list);
        // The whole screen dump is the failure message, so a failed check shows what was rendered.
        assertTrue(screen, screen.contains("contactListItenSkills \"diver\"") && screen.contains("status_text \"On duty\"")
                && screen.contains("presentCounter \"4\"") && screen.contains("absentCounter \"1\""));
        Menu menu = shadowOf(list).getOptionsMenu();
        assertFalse(menu.findItem(R.id.action_add_user).isVisible());

        ListView actions = longPress(list, "Borg Ben");
        // For another user this account gets two actions, Call at position 0 and Send SMS at
        // position 1, with no staff entries.
        assertEquals(2, actions.getCount());
        assertEquals("Call", actions.getItemAtPosition(0).toString());
        actions.performItemClick(null, 0, 0);
        Intent dial = shadowOf(Host.app()).getNextStartedActivity();
        // Action and data are joined into one string, so a mismatch in either shows both.
        assertEquals(Intent.ACTION_DIAL + " tel:+10005550102", dial.getAction() + " " + dial.getData());
        // A fresh long press opens the action dialog again before the SMS entry is picked.
        longPress(list, "Borg Ben").performItemClick(null, 1, 1);
        Intent sms = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO + " sms:+10005550102", sms.getAction() + " " + sms.getData());

        // On the account's own row, the first entry is View details instead of Call.
        ListView own = longPress(list, "Eklund Eve");
        assertEquals("View details", own.getItemAtPosition(0).toString());
        own.performItemClick(null, 0, 0);
        GenericWebViewActivity web = Host.waitFor(GenericWebViewActivity.class);
        assertEquals("Eklund Eve", web.getSupportActionBar().getTitle());
        WebView page = web.findViewById(R.id.webView);
        Host.waitUntil("the details page", () -> shadowOf(page).getLastLoadedUrl() != null);
        // This details URL carries hidenavbar, unlike the staff add pages that ContactsStaffTest
        // checks.
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().endsWith("nav/?hidenavbar#/user&id=5"));
        web.finish();
        // After the web page is closed, the welcome screen comes up and is skipped to get back to
        // the list.
        Host.click(Host.waitFor(WelcomeActivity.class), R.id.skipButton);
        Host.waitFor(MessageListActivity.class);

        // The first click on the absent counter shows only absent users, and the second click
        // turns that filter off so the search below runs over the full list.
        Host.click(list, R.id.absentCounter);
        Host.waitUntil("only the absent", () -> !Host.screen(list).contains("\"Borg Ben\"") && Host.screen(list).contains("\"Cruz Carla\""));
        Host.click(list, R.id.absentCounter);
        ((SearchView) menu.findItem(R.id.search).getActionView()).setQuery("diver", false);
        Host.waitUntil("the search result", () -> Host.screen(list).contains("\"Borg Ben\"") && !Host.screen(list).contains("\"Cruz Carla\""));
        // Ordering by first name changes the row labels from last-first to first-last, so the row
        // is found afterwards by its new text.
        menu.performIdentifierAction(R.id.action_order_by_firstname, 0);
        Host.waitUntil("first names first", () -> Host.screen(list).contains("\"Ben Borg\""));
        row(list.getWindow().getDecorView(), "Ben Borg").performClick();
        Host.waitFor(NativeChatActivity.class);
    }
}
