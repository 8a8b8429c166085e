/*
 * Logs in with a known last location, then on the SOS screen sends a message that must reach the
 * server with its text and the coordinates. It then picks a five-minute dead man's switch and
 * sends again to start it, and sends a third time to stop it. Starting must post notification id
 * 808 and mark the switch as running on the server. Stopping only completes once the SOSDmsService
 * and NotificationClearer started services are run by the test. logInWithALocation, sosScreen and
 * pickFiveMinutes are package-level helpers that SosLeaveTest also uses.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.service.NotificationClearer;
import eu.valtavik.sapporo.service.SOSDmsService;
import eu.valtavik.sapporo.ui.activity.CreateMessageActivity;
import eu.valtavik.sapporo.ui.fragment.CreateSOSMessageFragment;
import eu.valtavik.stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SosTest {
    private final StubServer server = Host.server();

    @Before
    public void logIn() {
        logInWithALocation(server);
    }

    /** Logs anna in on a device whose last known location is in Helsinki. */
    static void logInWithALocation(StubServer server) {
        // Location permissions and a passive last-known fix are set before login, so the SOS
        // message can carry the coordinates.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.PASSIVE_PROVIDER);
        fix.setLatitude(60.17);
        fix.setLongitude(24.94);
        fix.setAccuracy(30);
        // The fix is timestamped now, so it is current when the message is sent.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix);
        ChatTest.loggedIn(server, "anna", "anna-pass-1");
    }

    @After
    public void stop() {
        server.stop();
    }

    static CreateSOSMessageFragment sosScreen() {
        // The SOS screen is the fragment tagged CreateSOSMessageFragment.TAG inside a freshly
        // started CreateMessageActivity.
        Activity a = Host.start(new Intent(Host.app(), CreateMessageActivity.class));
        return (CreateSOSMessageFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag(CreateSOSMessageFragment.TAG);
    }

    /** Opens the dead man's switch's duration picker on the SOS screen and picks 0 h 05 min 00 s. */
    static void pickFiveMinutes(Activity a) {
        Host.click(a, R.id.bDMS);
        Dialog picker = Host.dialog();
        assertNotNull("the duration picker", picker);
        // keys 5, 0, 0 (the middle keys of the keypad's second and fourth rows): 0 h 05 min 00 s
        for (int row : new int[] {R.id.second, R.id.fourth, R.id.fourth}) {
            picker.findViewById(row).findViewById(R.id.key_middle).performClick();
        }
        picker.findViewById(R.id.done_button).performClick();
        // Host.idle lets the done click take effect before callers read the button label.
        Host.idle();
    }

    @Test
    public void sosGoesToTheGroupWithTheLastLocationAndDeadMansSwitchStartsAndStops() {
        CreateSOSMessageFragment sos = sosScreen();
        Activity a = sos.requireActivity();
        Host.type(a, R.id.etMessage, "Fire on floor 3");
        Host.click(a, R.id.bSend);
        Host.waitUntil("the message on the server", () -> server.lastMessageFrom("anna") != null);
        String m = server.lastMessageFrom("anna");
        // The message must contain both the typed text and the fix as 60.17,24.94.
        assertTrue(m, m.contains("Fire on floor 3") && m.contains("60.17,24.94"));

        pickFiveMinutes(a);
        // After picking, bDMS shows the remove label formatted with 5.
        assertEquals(a.getString(R.string.action_remove_dms, 5), Host.text(a, R.id.bDMS));
        Host.click(a, R.id.bSend);
        // With a duration picked, the next send starts the switch rather than sending another
        // plain message.
        Host.waitUntil("DMS started", () -> PreferencesHelper.getDMS(a) > 0);
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(808));
        assertTrue(server.dmsRunning("anna"));

        // A third send while the switch runs stops it, and the stop completes only once
        // SOSDmsService is run here.
        Host.click(a, R.id.bSend);
        Host.runStartedService(SOSDmsService.class);
        Host.waitUntil("DMS stopped", () -> PreferencesHelper.getDMS(a) < 0);
        // NotificationClearer has to run before the notification is gone.
        Host.runStartedService(NotificationClearer.class);
        assertNull(shadowOf(nm).getNotification(808));
        assertFalse(server.dmsRunning("anna"));
    }
}
