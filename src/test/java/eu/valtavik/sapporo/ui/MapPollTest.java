/*
 * Checks that once the map screen has loaded a colleague's first position, a newer position sent
 * to the server replaces it in the map fragment's list of acknowledgements on a later poll.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import eu.valtavik.sapporo.data.model.MessageAcknowledgement;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.fragment.MapFragment;
import eu.valtavik.stub.server.StubServer;

/** A later location poll moves a colleague's marker to the new position. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.maplibre.android")
public class MapPollTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aLaterPollMovesTheColleaguesMarker() throws Exception {
        server.sendLocation("ben", 60.1702, 24.9411, 8f);
        // The list is private, so it is read by reflection.
        Field field = MapFragment.class.getDeclaredField("mAcks");
        field.setAccessible(true);
        MapFragment fragment = MapTest.openMapUntilFilled(server, field);
        server.sendLocation("ben", 60.1800, 24.9500, 8f);
        List<String> shown = new ArrayList<>();
        // Waits up to 70 seconds for a later poll; each pass runs the main looper, sleeps 100 ms
        // and rebuilds the list from scratch.
        long end = System.currentTimeMillis() + 70000;
        while (!shown.contains("Ben Borg 60.18,24.95") && System.currentTimeMillis() < end) {
            Host.idle();
            Thread.sleep(100);
            shown.clear();
            for (MessageAcknowledgement ack : (List<MessageAcknowledgement>) field.get(fragment)) {
                shown.add(ack.getRecipent() + " " + ack.getLocation().getLat() + "," + ack.getLocation().getLon());
            }
        }
        // Double.toString prints 60.1800 as 60.18 and 24.9500 as 24.95; a single entry means the
        // marker moved rather than a second one being added.
        assertEquals(List.of("Ben Borg 60.18,24.95"), shown);
    }
}
