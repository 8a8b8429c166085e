/*
 * The test grants only fine location, logs in, and passes the welcome screen to reach the message
 * list. It then runs the app's LocationService by hand and feeds LocationManager a network fix
 * with a 20 km accuracy. The stub server has to receive that fix's coordinates. Next the test
 * sends a template alert through NotificationButtonsService and compares the whole message the
 * server gets.
 */
package eu.valtavik.sapporo.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.service.LocationService;
import eu.valtavik.sapporo.service.NotificationButtonsService;
import eu.valtavik.sapporo.ui.activity.MessageListActivity;
import eu.valtavik.sapporo.ui.activity.WelcomeActivity;
import eu.valtavik.stub.server.StubServer;

/**
 * With location allowed only while the app is in use, opening the message list fetches and sends a fix, not a keep-alive;
 * a fix too inaccurate for LocationValidator is then left out of a template message from the notification buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class ForegroundLocationFetchTest {
    /**
     * Each test instance gets its own stub server, which stop shuts down after the test.
     */
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void openingTheAppSendsAFixThatATemplateLeavesOutWhenInaccurate() {
        Context app = Host.app();
        // Only fine location is granted, with no background permission.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Host.logIn(Host.launch(), server, "anna", "anna-pass-1");
        // Login first shows the message list, then the welcome screen. Skipping the welcome screen
        // returns to the list.
        Host.waitFor(MessageListActivity.class);
        Host.click(Host.waitFor(WelcomeActivity.class), R.id.skipButton);
        Host.waitFor(MessageListActivity.class);
        // Runs the LocationService that the app started, since nothing else would run it here.
        Host.runStartedService(LocationService.class);
        Location fix = LocationSharingTest.fix(60.45, 22.27, 20000f);
        fix.setProvider(LocationManager.NETWORK_PROVIDER);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Host.waitUntil("the shared fix", () -> !server.locationsOf("anna").isEmpty());
        // A single entry holding the fix's coordinates shows a real fix was sent. A keep-alive
        // would show "0.0,0.0".
        assertEquals(List.of("60.45,22.27"), server.locationsOf("anna"));

        // Builds by hand the intent a notification button sends: the alert action, no time
        // remaining and template id 100.
        Intent send = new Intent(app, NotificationButtonsService.class).setAction("widget_send_alert_0")
                .putExtra("button_time_remaining", 0).putExtra("widget_button_template_id", 100L);
        // Starts the command with flags 0 and start id 1.
        Robolectric.buildService(NotificationButtonsService.class, send).create().startCommand(0, 1);
        Host.waitUntil("the template message", () -> server.lastMessageFrom("anna") != null);
        // The whole pipe-separated text is compared, so any location appended to the template
        // makes the test fail.
        assertEquals("Fire alarm|Fire reported at the site.|Gather at the main gate.|3|", server.lastMessageFrom("anna"));
    }
}
