/*
 * Puts one template message and ten other messages on the stub server, then tests three features
 * of the message list in turn. Paging: the first page fills with a loading row, and after the
 * second page arrives the loading row is gone. Search: a query narrows the list and an empty query
 * restores it. Sorting: the deadline-ascending order saved in FilterActivity moves "Fire alarm"
 * above the water leaks. Every check polls the adapter count or the screen dump.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.activity.FilterActivity;
import eu.valtavik.sapporo.ui.activity.WelcomeActivity;
import eu.valtavik.stub.server.StubServer;

/** A page shorter than the count ends paging; the search narrows the message list on the server; the deadline sort saved in FilterActivity reorders it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class MessageSearchSortTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    private static boolean shows(Activity list, String first, String second) {
        String screen = Host.screen(list);
        // If second is absent, indexOf returns -1 and the test is false; with "Fire alarm" shown
        // before "Water leak 3" it is true.
        return screen.contains(first) && screen.indexOf(first) < screen.indexOf(second);
    }

    @Test
    public void shortPageEndsPagingSearchNarrowsDeadlineSortReorders() {
        server.sendTemplateMessage("ben", 100);
        for (int i = 1; i <= 10; i++) {
            server.createMessage("ben", 10, "Water leak " + i, "Close the main valve", 2);
        }
        ChatTest.loggedIn(server, "anna", "anna-pass-1");
        Host.click(Host.waitFor(WelcomeActivity.class), R.id.skipButton);
        Activity list = Host.next();
        RecyclerView rows = list.findViewById(R.id.rvItem);
        // The server holds eleven messages, and eleven adapter items here means a full page of ten
        // rows plus the loading row.
        Host.waitUntil("a full first page and a loading row", () -> rows.getAdapter().getItemCount() == 11);
        // Scrolling to index 10, the loading row, triggers the request for the next page.
        rows.scrollToPosition(10);
        Host.waitUntil("the second page", () -> Host.screen(list).contains("Fire alarm"));
        // The second page holds the one remaining message, fewer than were asked for, so the
        // loading row goes: 10 + 1 = 11 items, none of them a loader.
        assertEquals("a short page ends paging: no loading row", 11, rows.getAdapter().getItemCount());

        Menu menu = shadowOf(list).getOptionsMenu();
        SearchView search = (SearchView) menu.findItem(R.id.search).getActionView();
        // "leak 1" matches "Water leak 1" and "Water leak 10" only, hence two items; passing false
        // sets the text without submitting it.
        search.setQuery("leak 1", false);
        Host.waitUntil("leaks 1 and 10 alone", () -> rows.getAdapter().getItemCount() == 2 && Host.screen(list).contains("Water leak 10"));
        search.setQuery("", false);
        Host.waitUntil("all again", () -> rows.getAdapter().getItemCount() == 11);

        assertTrue(shadowOf(list).clickMenuItem(R.id.action_filter));
        Activity filter = Host.waitFor(FilterActivity.class);
        Host.click(filter, R.id.orderByDeadlineAsc);
        assertTrue(shadowOf(filter).clickMenuItem(R.id.save_filters));
        // The list is front again only once FilterActivity has finished after saving.
        Host.waitUntil("back to the list", () -> Host.next() == list);
        Host.waitUntil("earliest deadline first", () -> shows(list, "Fire alarm", "Water leak"));
    }
}
