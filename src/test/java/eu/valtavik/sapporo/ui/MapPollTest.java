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
import eu.valtavik.sapporo.data.model.MessageAcknowledgement;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.activity.MapActivity;
import eu.valtavik.sapporo.ui.activity.MessageListActivity;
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
        Host.logIn(Host.launch(), server, "anna", "anna-pass-1");
        MapActivity.launch(Host.waitFor(MessageListActivity.class));
        FragmentActivity map = Host.waitFor(MapActivity.class);
        Host.waitUntil("the map view", () -> map.findViewById(R.id.mapView) != null);

        MapFragment fragment = null;
        for (Fragment f : map.getSupportFragmentManager().getFragments()) {
            if (f instanceof MapFragment) fragment = (MapFragment) f;
        }
        Field field = MapFragment.class.getDeclaredField("mAcks");
        field.setAccessible(true);
        long end = System.currentTimeMillis() + 60000;
        while (field.get(fragment) == null && System.currentTimeMillis() < end) {
            Host.idle();
            Thread.sleep(100);
        }
        server.sendLocation("ben", 60.1800, 24.9500, 8f);
        List<String> shown = new ArrayList<>();
        end = System.currentTimeMillis() + 70000;
        while (!shown.contains("Ben Borg 60.18,24.95") && System.currentTimeMillis() < end) {
            Host.idle();
            Thread.sleep(100);
            shown.clear();
            for (MessageAcknowledgement ack : (List<MessageAcknowledgement>) field.get(fragment)) {
                shown.add(ack.getRecipent() + " " + ack.getLocation().getLat() + "," + ack.getLocation().getLon());
            }
        }
        assertEquals(List.of("Ben Borg 60.18,24.95"), shown);
    }
}
