/*
 * Checks that the contacts list loads in pages as it scrolls. The test adds extra group members,
 * opens the contacts tab and waits for the first page. It then keeps scrolling to the last row
 * until the final contact appears. An exact row count shows that no page was appended twice.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.valtavik.sapporo.host.Host;
import eu.valtavik.stub.server.StubServer;

/** A company with more users than a page; scrolling the contacts loads the next pages, each user once. */
@RunWith(RobolectricTestRunner.class)
public class ContactsPagingTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void scrollingLoadsEveryPageOnce() {
        server.addGroupMembers(10, 20);
        Activity list = ContactsTest.contactsTab(server, "eve", "eve-pass-5");
        Host.waitUntil("the first page", () -> Host.screen(list).contains("presentCounter \"24\""));
        RecyclerView rows = (RecyclerView) ContactsTest.row(list.getWindow().getDecorView(), "5001 Member").getParent();
        // Each poll scrolls to whatever is currently the last row so that one more page can come
        // in, and the wait ends once the final contact's text is on screen.
        Host.waitUntil("the last page", () -> {
            rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
            return Host.screen(list).contains("\"Eklund Eve\"");
        });
        // An exact count catches a page loaded twice, which would leave more rows than expected.
        assertEquals(25, rows.getAdapter().getItemCount());
    }
}
