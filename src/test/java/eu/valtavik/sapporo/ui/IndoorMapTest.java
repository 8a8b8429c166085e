/*
 * Logs in and then calls the indoor map loader directly with a callback. It waits for that
 * callback and then reads map 1 back from the local database. It checks the image name, the image
 * id, a decodable bitmap and the north-east corner's latitude.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.indoor_maps.IndoorMap;
import eu.valtavik.sapporo.indoor_maps.IndoorMapDatabase;
import eu.valtavik.sapporo.indoor_maps.IndoorMapHandler;
import eu.valtavik.sapporo.ui.activity.MessageListActivity;
import eu.valtavik.stub.server.StubServer;

/** The indoor maps update (getIndoorMaps + download) stores each floor plan with its image. */
@RunWith(RobolectricTestRunner.class)
public class IndoorMapTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void floorPlanIsDownloadedAndStored() {
        Host.logIn(Host.launch(), server, "anna", "anna-pass-1");
        Host.waitFor(MessageListActivity.class);

        // A one-element array lets the lambda store the callback's result; null means the callback
        // has not run yet, which is what the wait relies on.
        Boolean[] error = new Boolean[1];
        IndoorMapHandler.loadIndoorMaps(Host.app(), failed -> error[0] = failed);
        Host.waitUntil("the indoor maps", () -> error[0] != null);
        // The callback's argument is true on failure, so false means the maps loaded.
        assertFalse(error[0]);
        IndoorMap stored = IndoorMapDatabase.get(Host.app(), 1);
        assertEquals("depot-floor.png", stored.getImageName());
        assertEquals(Long.valueOf(602), stored.getImageId());
        // A bitmap that decodes shows that the image bytes were downloaded and stored, not only
        // the metadata.
        assertNotNull("the floor plan decodes", stored.getBitmap());
        // Doubles are compared within 1e-9, well below the four decimals given.
        assertEquals(60.1708, stored.getNE().latitude, 1e-9);
    }
}
