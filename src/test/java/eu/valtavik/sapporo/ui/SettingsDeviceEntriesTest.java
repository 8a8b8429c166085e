/*
 * Logs in while another device holds the main role, declines the offer shown at login, then uses
 * the make-primary entry in settings. The server must then name this device as main. The test then
 * writes location as not allowed for the user and checks the location-use box. This raises an
 * error dialog whose neutral button opens the web user settings page. Both parts use the one
 * settings fragment, reached through login, the welcome screen and the message list menu.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.misc.utils.DeviceUtils;
import eu.valtavik.sapporo.ui.activity.GenericWebViewActivity;
import eu.valtavik.sapporo.ui.activity.SettingsActivity;
import eu.valtavik.sapporo.ui.activity.WelcomeActivity;
import eu.valtavik.stub.server.StubServer;

/** "make this the main device" in the settings, and the web user settings offered when location is off for the user. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDeviceEntriesTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void makePrimaryReachesTheServerAndLocationOffForUserOpensWebUserSettings() throws IOException {
        // A second device takes the main role before this app logs in, which makes login show the
        // primary-device dialog.
        OtherDevice tablet = new OtherDevice(server, "tablet-1", "Anna's tablet");
        tablet.becomeMain("anna", "anna-pass-1");
        Activity login = Host.launch();
        Host.logIn(login, server, "anna", "anna-pass-1");
        ((AlertDialog) Host.waitForDialog("Your primary device is Anna's tablet.")).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.waitUntil("login", login::isFinishing);
        Host.next();
        Host.click(Host.waitFor(WelcomeActivity.class), R.id.skipButton);
        shadowOf(Host.next()).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = Host.waitFor(SettingsActivity.class);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("settings");

        Preference primary = fragment.findPreference(settings.getString(R.string.preferences_make_primary_key));
        assertTrue(primary.isEnabled());
        Host.clickItem((ListView) fragment.getView().findViewById(android.R.id.list), primary);
        // The entry becoming disabled is taken as the sign that the request has finished.
        Host.waitUntil("the entry done", () -> !primary.isEnabled());
        // The server's main device for the user must equal this app's device id.
        assertEquals(DeviceUtils.getDeviceId(Host.app()), tablet.mainDevice("anna", "anna-pass-1"));

        // location_allowed is written as false before the box is checked, so that checking it
        // brings up the error dialog waited for below.
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putBoolean("location_allowed", false).apply();
        ((CheckBoxPreference) fragment.findPreference(settings.getString(R.string.preferences_lonework_use_locations))).setChecked(true);
        ((AlertDialog) Host.waitForDialog(settings.getString(R.string.error_location_disabled_for_user)))
                .getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        WebView page = Host.waitFor(GenericWebViewActivity.class).findViewById(R.id.webView);
        // The page loads asynchronously, so the test polls until a URL has been loaded.
        Host.waitUntil("the page", () -> shadowOf(page).getLastLoadedUrl() != null);
        // The URL must end with the server base, nav/?hidenavbar#/user&id= and the user's id.
        // Because endsWith is used, anything before the base URL is not checked.
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl()
                .endsWith(server.baseUrl() + "nav/?hidenavbar#/user&id=" + server.userId("anna")));
    }
}
