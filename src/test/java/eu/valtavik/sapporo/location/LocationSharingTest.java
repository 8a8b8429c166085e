/*
 * Checks that an "update_location_now" notification queued on the stub server and picked up by the
 * Poller starts SingleLocationService, which then sends only an accurate GPS fix. Battery
 * optimisation is switched off and location permissions are granted before login so the service
 * may run. The test then starts the service itself and feeds it a coarse fix followed by a precise
 * one. The server must end up with the precise fix alone.
 */
package eu.valtavik.sapporo.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import eu.valtavik.sapporo.Poller;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.activity.MessageListActivity;
import eu.valtavik.stub.server.StubServer;

/** An "update_location_now" notification makes the app fetch a fix and PUT it to the server. */
@RunWith(RobolectricTestRunner.class)
public class LocationSharingTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    /** A fresh fix from the GPS provider. */
    static Location fix(double lat, double lon, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        // Both the wall-clock time and the elapsed-realtime stamp come from the current clocks, so
        // an age computed from either reads as near zero.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    @Test
    public void updateLocationNowSendsAnAccurateFixToTheServer() {
        Context app = Host.app();
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Host.logIn(Host.launch(), server, "anna", "anna-pass-1");
        Host.waitFor(MessageListActivity.class);

        server.queueNotification("anna", Map.of("type", "update_location_now"));
        // Runs the Poller so it fetches the queued notification from the server.
        Host.runStartedService(Poller.class);
        Intent[] start = new Intent[1];
        // Each check takes the next recorded service start and tests whether it is
        // SingleLocationService. Starts of other services are consumed and dropped. The array lets
        // the lambda hand out the matching intent.
        Host.waitUntil("SingleLocationService started", () -> (start[0] = shadowOf(Host.app()).getNextStartedService()) != null
                && start[0].getComponent().getClassName().equals(SingleLocationService.class.getName()));
        // Robolectric only records the start, so the service is built and started here with the
        // captured intent.
        Robolectric.buildService(SingleLocationService.class, start[0]).create().startCommand(0, 1);

        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix(60.2, 24.9, 120f));
        // Two seconds pass on the main looper between the 120 m fix and the 12 m one, and only the
        // second must reach the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(manager).simulateLocation(fix(60.1701, 24.9402, 12f));
        Host.waitUntil("the fix on the server", () -> !server.locationsOf("anna").isEmpty());
        List<String> sent = server.locationsOf("anna");
        assertEquals(List.of("60.1701,24.9402"), sent);
    }
}
