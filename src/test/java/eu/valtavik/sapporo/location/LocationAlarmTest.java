/*
 * Drives the app from login to a scheduled location update and checks what the stub server
 * receives. After login and skipping the welcome screen, the app sends a keep-alive location
 * without location permission and schedules the updater alarm. The test then grants permission,
 * caches one row, fires that alarm by hand and feeds a GPS fix. The server must then hold the
 * keep-alive, the cached row and the fix in that order. The next alarm must fall within five
 * minutes, and the cache must empty.
 */
package eu.valtavik.sapporo.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.database.DatabaseHelper;
import eu.valtavik.sapporo.data.database.LocationsTable;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.service.LocationService;
import eu.valtavik.sapporo.ui.activity.MessageListActivity;
import eu.valtavik.sapporo.ui.activity.WelcomeActivity;
import eu.valtavik.stub.server.StubServer;

/** The LocationUpdater alarm fetches a fix through LocationService inside the visibility schedule and PUTs it with the cached rows. */
@RunWith(RobolectricTestRunner.class)
public class LocationAlarmTest {
    private final StubServer server = Host.server();
    private final Context app = Host.app();

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Looks through the alarms the shadow AlarmManager holds and returns the one whose
     * PendingIntent has request code 132435, or null when none is scheduled yet. Alarms without a
     * PendingIntent are skipped.
     */
    private ScheduledAlarm updaterAlarm() {
        for (ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (a.operation != null && shadowOf(a.operation).getRequestCode() == 132435) {
                return a;
            }
        }
        return null;
    }

    @Test
    public void theAlarmSendsAFixAndTheCachedRows() throws Exception {
        Host.logIn(Host.launch(), server, "anna", "anna-pass-1");
        Host.waitFor(MessageListActivity.class);
        Host.click(Host.waitFor(WelcomeActivity.class), R.id.skipButton);
        Host.waitFor(MessageListActivity.class);
        // Both conditions are needed: a location on the server proves the keep-alive was sent, and
        // a non-null alarm proves the updater is scheduled before its operation is fired below.
        Host.waitUntil("the keep-alive without permission", () -> !server.locationsOf("anna").isEmpty() && updaterAlarm() != null);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("location_visibility", false));

        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Caches a row an hour old. The constructor takes longitude 24.9 before latitude 60.1,
        // while the server lists the row as "60.1,24.9".
        DatabaseHelper.getInstance(app).saveObject(new eu.valtavik.sapporo.data.model.Location(0, "gps", 24.9, 60.1, 0, 0, 10,
                System.currentTimeMillis() - 3600000));
        // Empties Robolectric's record of started services, so the service looked up after the
        // alarm fires is the one that alarm starts.
        while (shadowOf(Host.app()).getNextStartedService() != null) { }
        // Fires the alarm's PendingIntent directly instead of advancing the clock to its trigger
        // time.
        updaterAlarm().operation.send();
        Host.idle();
        Host.runStartedService(LocationService.class);

        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(LocationSharingTest.fix(60.1701, 24.9402, 12f));
        Host.waitUntil("the fix on the server", () -> server.locationsOf("anna").size() == 3);
        // Order matters: the keep-alive "0.0,0.0" sent before permission, then the cached row,
        // then the fresh fix.
        assertEquals(List.of("0.0,0.0", "60.1,24.9", "60.1701,24.9402"), server.locationsOf("anna"));
        long next = updaterAlarm().triggerAtTime - System.currentTimeMillis();
        // The remaining time must be over 240,000 ms and at most 300,000 ms, so the alarm was
        // rescheduled about five minutes out.
        assertTrue("next fix in the company's 5 min: " + next, next > 4 * 60000 && next <= 5 * 60000);
        // Removal is asynchronous, so the test polls the table until it reads empty.
        Host.waitUntil("the sent rows removed", () -> DatabaseHelper.getInstance(app).getTableAsList(new LocationsTable()).blockingFirst().isEmpty());
    }
}
