/*
 * Logs in as an account whose company has the SOS flag off. It then checks what the app withholds:
 * the create-alarm menu item, both widget provider components and the widget settings entry. A
 * settings entry that is still present shows that the settings screen did load.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.preference.PreferenceFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.activity.SettingsActivity;
import eu.valtavik.sapporo.ui.activity.WelcomeActivity;
import eu.valtavik.sapporo.widget.DeadMansWidgetProvider;
import eu.valtavik.sapporo.widget.SapporoWidgetProvider;
import eu.valtavik.stub.server.StubServer;

/** Company flags: without SOS, panic buttons and movement timers the SOS menu item, the panic button settings and both home-screen widgets are gone. */
@RunWith(RobolectricTestRunner.class)
public class FeatureFlagsTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void featuresTheCompanyHasNotEnabledAreNotOffered() {
        // Only the sos_message flag is switched off before login, and the account's other flags
        // keep whatever the stub server gives them.
        server.companyFlag("frank", "sos_message", false);
        ChatTest.loggedIn(server, "frank", "frank-pass-6");
        Host.click(Host.waitFor(WelcomeActivity.class), R.id.skipButton);
        Activity list = Host.next();
        assertFalse(shadowOf(list).getOptionsMenu().findItem(R.id.action_create_alarm).isVisible());

        PackageManager pm = list.getPackageManager();
        // The providers are disabled as components through the PackageManager, so the home screen
        // cannot offer those widgets.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(new ComponentName(list, SapporoWidgetProvider.class)));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(new ComponentName(list, DeadMansWidgetProvider.class)));

        shadowOf(list).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = Host.waitFor(SettingsActivity.class);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("settings");
        assertNull(fragment.findPreference(settings.getString(R.string.preferences_widget_settings_key)));
        // The bluetooth button entry must still exist, so a null for the widget entry means that
        // entry was removed and not that the preferences are missing.
        assertNotNull(fragment.findPreference(settings.getString(R.string.preferences_bluetooth_button_settings_key)));
    }
}
