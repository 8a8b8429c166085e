/*
 * Checks that once HostMapLibre.ready has been called on the map view, three things reach the
 * style: the colleague's marker, the site fetched by the document-hub sync and the placed
 * message's area. The test sends a location, places a message, logs in and opens the map screen.
 * It then reads the fragment's markers by reflection and searches the recorded style calls.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.host.HostJobScheduler;
import eu.valtavik.sapporo.host.HostMapLibre;
import eu.valtavik.sapporo.service.MdoSyncService;
import eu.valtavik.sapporo.ui.activity.MapActivity;
import eu.valtavik.sapporo.ui.activity.MessageListActivity;
import eu.valtavik.sapporo.ui.fragment.MapFragment;
import eu.valtavik.stub.server.StubServer;

/**
 * Once MapLibre hands over its map and style, the colleague's marker, the document-hub site
 * marker (fetched by MdoSyncService, redrawn on "mdo_sites_updated") and the visible message area
 * reach the style's sources and layers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.maplibre.android")
public class MapRendererDrawTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void readyMapGetsColleagueSiteAndAreaDrawn() throws Exception {
        server.sendLocation("ben", 60.1702, 24.9411, 8f);
        server.placeMessage(server.createMessage("ben", 10, "Leak", "Water leak", 2), 60.17, 24.94, 80, "#E5505C");
        Host.logIn(Host.launch(), server, "anna", "anna-pass-1");
        MapActivity.launch(Host.waitFor(MessageListActivity.class));
        FragmentActivity map = Host.waitFor(MapActivity.class);
        Host.waitUntil("the map view", () -> map.findViewById(R.id.mapView) != null);
        // The later checks search this returned list for strings such as addLayer FillLayer.
        List<String> calls = HostMapLibre.ready(map.findViewById(R.id.mapView));

        // get() throws if the activity holds no MapFragment, failing the test at this point.
        Fragment fragment = map.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MapFragment).findFirst().get();
        Map<?, ?> markers = (Map<?, ?>) HostMapLibre.field(HostMapLibre.field(fragment, "mapViewComponent"), "markers");
        TreeSet<String> titles = new TreeSet<>();
        Host.waitUntil("markers and the area", () -> {
            // Run on every pass, so the site fetch is retried until its marker appears; the titles
            // are rebuilt each time from the current markers.
            HostJobScheduler.runWork(MdoSyncService.class);
            titles.clear();
            for (Object m : markers.values()) titles.add(String.valueOf(HostMapLibre.field(m, "title")));
            return titles.size() >= 2 && calls.contains("addLayer FillLayer");
        });
        // TreeSet sorts the titles, so the expected text does not depend on marker order; the
        // site's title holds its name and description joined by a newline.
        assertEquals("[Ben Borg, Harbour depot\nMain depot by the harbour.]", titles.toString());
        assertTrue(calls.toString(), calls.contains("addLayer SymbolLayer") && calls.contains("addLayer LineLayer"));
    }
}
