/*
 * The app is exempted from battery optimizations and granted all location permissions, background
 * included. After login the test turns location visibility on and writes false for each day key in
 * the array. A queued "keepalive" notification with interval "60" is then processed by running
 * Poller. The test expects a "0.0,0.0" keep-alive on the server and a LocationUpdater alarm about
 * ten minutes ahead instead of one. Finally it fires the KeepAliveWarningReceiver alarm directly
 * and checks that notification 76508 sits on the keep_alive_warning channel.
 */
package eu.valtavik.sapporo.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;
import java.util.Map;

import eu.valtavik.sapporo.Poller;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.service.KeepAliveWarningReceiver;
import eu.valtavik.sapporo.ui.activity.MessageListActivity;
import eu.valtavik.stub.server.StubServer;

/** Outside the visibility schedule a "keepalive" notification sends a keep-alive, not a fix; the token warning follows login. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
    /**
     * Each test instance gets its own stub server, stopped after the test.
     */
    private final StubServer server = Host.server();
    private final Context app = Host.app();

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent names the receiver class, or null. A
     * null makes the caller's field access fail the test.
     */
    private ScheduledAlarm alarmFor(Class<?> receiver) {
        for (ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            PendingIntent p = a.operation;
            // Skips alarms without a PendingIntent and those whose saved intent has no explicit
            // component.
            if (p != null && shadowOf(p).getSavedIntent().getComponent() != null
                    && shadowOf(p).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                return a;
            }
        }
        return null;
    }

    @Test
    public void outsideTheScheduleAKeepAliveIsSentAndTheTokenWarningIsArmed() throws Exception {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Host.logIn(Host.launch(), server, "anna", "anna-pass-1");
        Host.waitFor(MessageListActivity.class);
        // Visibility is switched on, and each day in the array gets false.
        SharedPreferences.Editor schedule = PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("location_visibility", true);
        for (String day : new String[]{"monday", "tueday", "wednesday", "thursday", "friday", "saturday", "sunday"}) {
            schedule.putBoolean("location_visibility_" + day, false);
        }
        // commit writes synchronously, so the settings are in place before the notification is
        // handled.
        schedule.commit();

        // The notification asks for a 60 update interval, which the assertion below treats as one
        // minute.
        server.queueNotification("anna", Map.of("type", "keepalive", "location_update_interval", "60"));
        Host.runStartedService(Poller.class);
        Host.waitUntil("the keep-alive on the server", () -> !server.locationsOf("anna").isEmpty());
        // The keep-alive reaches the server as "0.0,0.0", where a fix would carry real
        // coordinates.
        assertEquals(List.of("0.0,0.0"), server.locationsOf("anna"));
        // The delay is measured from now, so the window (9 min, 10 min] allows for time spent
        // since scheduling. For example, 600000 ms scheduled and read 2 s later gives 598000 and
        // passes, while a one-minute interval of about 60000 fails.
        long next = alarmFor(LocationUpdater.class).triggerAtTime - System.currentTimeMillis();
        assertTrue("next update in 10 min, not 1: " + next, next > 9 * 60000 && next <= 10 * 60000);

        // Sends the warning alarm's PendingIntent at once instead of advancing the clock.
        // Host.idle then lets the broadcast run.
        alarmFor(KeepAliveWarningReceiver.class).operation.send();
        Host.idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // An absent notification with this id gives null here and fails the test.
        assertEquals("keep_alive_warning", shadowOf(notifications).getNotification(76508).getChannelId());
    }
}
