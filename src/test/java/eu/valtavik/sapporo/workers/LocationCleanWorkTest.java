/*
 * Logs in so that the message list queues the clean work, saves three cached locations aged 31, 29
 * and 1 days, and runs the work by its tag. Read back newest first, only the rows aged 1 and 29
 * days must remain.
 */
package eu.valtavik.sapporo.workers;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.work.ListenableWorker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import eu.valtavik.sapporo.data.database.DatabaseHelper;
import eu.valtavik.sapporo.data.database.LocationsTable;
import eu.valtavik.sapporo.data.model.Location;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.activity.MessageListActivity;
import eu.valtavik.stub.server.StubServer;

/** The weekly clean work queued by the message list deletes cached locations older than 30 days and keeps newer ones. */
@RunWith(RobolectricTestRunner.class)
public class LocationCleanWorkTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void oldCachedLocationsAreCleaned() throws Exception {
        Context app = Host.app();
        Host.logIn(Host.launch(), server, "anna", "anna-pass-1");
        Host.waitFor(MessageListActivity.class);
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        long now = System.currentTimeMillis();
        for (int days : new int[]{31, 29, 1}) {
            // The latitude is 60 plus the age in days, so the rows read 91, 89 and 61 and the kept
            // ones can be told apart.
            db.saveObject(new Location(0, "gps", 24.9, 60.0 + days, 0, 0, 10, now - TimeUnit.DAYS.toMillis(days)));
        }

        assertEquals(ListenableWorker.Result.success(), Host.runWork("locations_clean_work"));
        List<Double> kept = new ArrayList<>();
        for (Location l : db.getTableAsList(new LocationsTable(), "time DESC", null, null).blockingFirst()) {
            kept.add(l.lat);
        }
        // "time DESC" lists the 1-day row first, 61.0, then 89.0; the 31-day row, 91.0, must be
        // gone.
        assertEquals(List.of(61.0, 89.0), kept);
    }
}
