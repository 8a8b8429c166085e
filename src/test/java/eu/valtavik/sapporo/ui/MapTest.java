/*
 * Checks that the map screen's location poll fills the fragment's private list of locations with
 * colleagues only. Both the colleague and the logged-in user send a position, and only the
 * colleague's appears. openMapUntilFilled is shared with MapPollTest and waits on whichever
 * private field the caller passes in.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.model.UserLocation;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.activity.MapActivity;
import eu.valtavik.sapporo.ui.activity.MessageListActivity;
import eu.valtavik.sapporo.ui.fragment.MapFragment;
import eu.valtavik.stub.server.StubServer;

/**
 * The map screen polls the colleagues' locations. MapLibre's native renderer cannot run here
 * (its native methods are no-ops), so the map never becomes ready and the poll is what loads them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.maplibre.android")
public class MapTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void mapScreenGetsAColleaguesLocationButNotTheUsersOwn() throws Exception {
        server.sendLocation("ben", 60.1702, 24.9411, 8f);
        server.sendLocation("anna", 60.1650, 24.9300, 5f);
        // Read by reflection since the field is private; it stays null until the first poll has
        // answered.
        Field field = MapFragment.class.getDeclaredField("mLocations");
        field.setAccessible(true);
        MapFragment fragment = openMapUntilFilled(server, field);
        List<String> shown = new ArrayList<>();
        for (UserLocation l : (List<UserLocation>) field.get(fragment)) {
            shown.add(l.getName() + " " + l.getLat() + "," + l.getLon());
        }
        // Double.toString keeps 60.1702 and 24.9411 as written, so the entry reads exactly as the
        // expected string.
        assertEquals(List.of("Ben Borg 60.1702,24.9411"), shown);
    }

    /** Logs anna in, opens the map screen and waits until its poll has filled the map fragment's field. */
    static MapFragment openMapUntilFilled(StubServer server, Field field) throws Exception {
        Host.logIn(Host.launch(), server, "anna", "anna-pass-1");
        MapActivity.launch(Host.waitFor(MessageListActivity.class));
        FragmentActivity map = Host.waitFor(MapActivity.class);
        Host.waitUntil("the map view", () -> map.findViewById(R.id.mapView) != null);

        MapFragment fragment = null;
        // If the manager holds more than one MapFragment, the last one listed is used.
        for (Fragment f : map.getSupportFragmentManager().getFragments()) {
            if (f instanceof MapFragment) fragment = (MapFragment) f;
        }
        // Waits up to 60 seconds, running the main looper and sleeping 100 ms per pass; it returns
        // even if the field is still null, leaving the caller's checks to fail.
        long end = System.currentTimeMillis() + 60000;
        while (field.get(fragment) == null && System.currentTimeMillis() < end) {
            Host.idle();
            Thread.sleep(100);
        }
        return fragment;
    }
}
