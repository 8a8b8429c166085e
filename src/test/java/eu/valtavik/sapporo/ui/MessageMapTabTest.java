/*
 * Gives a message a place and a colour on the stub server, sends locations for two users, opens
 * the message and selects its Map tab. It then reads MapFragment's private state by reflection
 * through HostMapLibre.field. The test expects both the fetched location list and the marker
 * titles to hold exactly one name, so only one of the two users who sent a location may be fetched
 * for this message. It also expects the MapLibre call log returned by HostMapLibre.ready to show a
 * FillLayer being added.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.model.UserLocation;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.host.HostMapLibre;
import eu.valtavik.sapporo.ui.activity.MessageActivity;
import eu.valtavik.sapporo.ui.activity.MessageListActivity;
import eu.valtavik.sapporo.ui.fragment.MapFragment;
import eu.valtavik.stub.server.StubServer;

/**
 * A message's map tab fetches the locations of that message's people only (getUserLocations
 * with the message id) and draws the message area and the responders' markers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.maplibre.android")
public class MessageMapTabTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void mapTabShowsTheMessagesAreaAndResponders() throws Exception {
        long id = server.createMessage("ben", 10, "Leak", "Water leak", 2);
        server.placeMessage(id, 60.17, 24.94, 80, "#E5505C");
        server.sendLocation("carla", 60.1710, 24.9420, 6f);
        server.sendLocation("dan", 60.1720, 24.9430, 6f);
        Host.logIn(Host.launch(), server, "anna", "anna-pass-1");
        MessageActivity.launch(Host.waitFor(MessageListActivity.class), id);
        FragmentActivity message = Host.waitFor(MessageActivity.class);
        TabLayout tabs = message.findViewById(R.id.tabs);
        // The Map tab is selected again on every poll, because the tabs may not be populated on
        // the first try; the poll ends once the map view has been inflated.
        Host.waitUntil("the map tab", () -> {
            for (int i = 0; i < tabs.getTabCount(); i++) {
                if ("Map".contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
            }
            return message.findViewById(R.id.mapView) != null;
        });
        // The returned call list is checked only at the end, after the markers have appeared, for
        // the "addLayer FillLayer" entry.
        List<String> calls = HostMapLibre.ready(message.findViewById(R.id.mapView));

        // findFirst().get() throws NoSuchElementException if no MapFragment is attached to the
        // activity.
        Fragment map = message.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MapFragment).findFirst().get();
        // Reflection ties the test to the private field names mapViewComponent and markers; if
        // either is renamed, this lookup breaks.
        Map<?, ?> markers = (Map<?, ?>) HostMapLibre.field(HostMapLibre.field(map, "mapViewComponent"), "markers");
        TreeSet<String> titles = new TreeSet<>();
        Host.waitUntil("the responders", () -> {
            // Clearing the set on each poll makes it hold only the current marker titles, not
            // titles left from earlier polls.
            titles.clear();
            for (Object m : markers.values()) titles.add(String.valueOf(HostMapLibre.field(m, "title")));
            // The wait needs both the fragment's fetched list and at least one marker; the TreeSet
            // sorts and removes duplicates, so one marker titled X prints as "[X]".
            return HostMapLibre.field(map, "mLocations") != null && !titles.isEmpty();
        });
        List<String> fetched = new ArrayList<>();
        for (UserLocation l : (List<UserLocation>) HostMapLibre.field(map, "mLocations")) fetched.add(l.getName());
        // Both lists are compared as exact strings, so a second fetched name or a second marker
        // fails the test, not only a missing one.
        assertEquals("[Carla Cruz]", fetched.toString());
        assertEquals("[Carla Cruz]", titles.toString());
        assertTrue(calls.toString(), calls.contains("addLayer FillLayer"));
    }
}
