/*
 * Starts the dead man's switch from the SOS screen and leaves the screen with back right after
 * pressing send. The switch must still end up recorded in preferences and running on the server.
 * Login and duration picking reuse the SosTest helpers.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.stub.server.StubServer;

/** A dead man's switch that the server starts after the user has left the SOS screen is kept as running. */
@RunWith(RobolectricTestRunner.class)
public class SosLeaveTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void deadMansSwitchStartedAfterLeavingTheScreenIsKept() {
        SosTest.logInWithALocation(server);
        Activity a = SosTest.sosScreen().requireActivity();
        SosTest.pickFiveMinutes(a);
        a.findViewById(R.id.bSend).performClick();
        // Back is pressed straight after send, so the switch is only started after the screen is
        // finishing.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        Host.next();
        // A value of getDMS above zero is read as running, while SosTest reads a value below zero
        // as stopped.
        Host.waitUntil("DMS started", () -> PreferencesHelper.getDMS(a) > 0);
        assertTrue(server.dmsRunning("anna"));
    }
}
