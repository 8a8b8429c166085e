/*
 * Fills the location cache with 1001 rows one minute apart, uploads them through
 * LocationUpdateSender, and checks that the rows sent are deleted while the one left over stays.
 * Login and skipping the welcome screen come first, so the keep-alive upload has already happened
 * and its rows are counted before the cache is filled.
 */
package eu.valtavik.sapporo.location;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.database.DatabaseHelper;
import eu.valtavik.sapporo.data.database.LocationsTable;
import eu.valtavik.sapporo.data.model.Location;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.activity.MessageListActivity;
import eu.valtavik.sapporo.ui.activity.WelcomeActivity;
import eu.valtavik.stub.server.StubServer;

/** An upload of the cached rows removes the rows it sent and keeps the ones it did not. */
@RunWith(RobolectricTestRunner.class)
public class LocationUploadTest {
    private final StubServer server = Host.server();
    private final Context app = Host.app();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void anUploadKeepsTheCachedRowsItDidNotSend() {
        Host.logIn(Host.launch(), server, "anna", "anna-pass-1");
        Host.waitFor(MessageListActivity.class);
        Host.click(Host.waitFor(WelcomeActivity.class), R.id.skipButton);
        Host.waitFor(MessageListActivity.class);
        Host.waitUntil("the keep-alive", () -> !server.locationsOf("anna").isEmpty());
        // The keep-alive row is already on the server, so growth is measured from this count.
        int before = server.locationsOf("anna").size();
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        long now = System.currentTimeMillis();
        // One row more than an upload takes: the oldest stays for the next upload.
        for (int i = 1; i <= 1001; i++) {
            // Row i is i minutes old, so i = 1001 is the oldest, 60,060,000 ms before now.
            db.saveObject(new Location(0, "gps", 24.9, 60.1, 0, 0, 10, now - i * 60000L));
        }

        LocationUpdateSender.sendLocationsToServer(app, null);
        // Waits on both the server count and a shrinking table, since deletion may come after the
        // server has the rows.
        Host.waitUntil("the upload", () -> server.locationsOf("anna").size() >= before + 1000
                && db.getTableAsList(new LocationsTable()).blockingFirst().size() < 1001);
        List<Location> left = db.getTableAsList(new LocationsTable()).blockingFirst();
        assertEquals(1, left.size());
        // The surviving row is the oldest one, i = 1001.
        assertEquals(now - 1001 * 60000L, left.get(0).time);
    }
}
