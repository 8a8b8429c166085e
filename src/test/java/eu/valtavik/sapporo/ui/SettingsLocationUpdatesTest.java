/*
 * Flips the location option in settings and checks that finishing the settings activity sends a
 * broadcast addressed to LocationUpdater. Broadcasts are cleared after the change and before
 * finishing, so only those sent on leaving count.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.location.LocationUpdater;
import eu.valtavik.sapporo.ui.activity.SettingsActivity;
import eu.valtavik.stub.server.StubServer;

/** The location updates option; in its own class since the app keeps the login in static fields. */
@RunWith(RobolectricTestRunner.class)
public class SettingsLocationUpdatesTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void changingLocationUpdatesAppliesThemOnLeavingTheSettings() {
        PreferenceFragment fragment = SettingsEntriesTest.settings(server);
        SettingsActivity settings = (SettingsActivity) fragment.getActivity();
        CheckBoxPreference option = (CheckBoxPreference) fragment.findPreference(settings.getString(R.string.preferences_lonework_use_locations));
        // Inverting the current state makes the test work whatever default the option has.
        option.setChecked(!option.isChecked());
        Host.idle();

        shadowOf(Host.app()).clearBroadcastIntents();
        settings.finish();
        Host.next();
        // Only broadcasts with an explicit component are matched, and the class name must be
        // LocationUpdater's.
        assertTrue(shadowOf(Host.app()).getBroadcastIntents().stream().anyMatch(i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(LocationUpdater.class.getName())));
    }
}
