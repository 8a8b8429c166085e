/*
 * Opens the settings screen and taps its entries in turn, checking what each one opens: privacy
 * policy, the version row, every entry that carries an intent, and rerun welcome screen. The
 * static settings helper is shared with other tests and returns the fragment tagged settings. tap
 * looks up a preference by its key string and clicks that row in the fragment's list, so fragment
 * must be set before tap is called.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.activity.LicensesActivity;
import eu.valtavik.sapporo.ui.activity.SettingsActivity;
import eu.valtavik.sapporo.ui.activity.WelcomeActivity;
import eu.valtavik.stub.server.StubServer;

/** Privacy policy, beta settings after 21 taps on the version, licences and the welcome screen again, from the settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsEntriesTest {
    private final StubServer server = Host.server();
    /**
     * Assigned from settings() at the start of the test and read by tap.
     */
    private PreferenceFragment fragment;

    @After
    public void stop() {
        server.stop();
    }

    private void tap(int key) {
        Host.clickItem((ListView) fragment.getView().findViewById(android.R.id.list), fragment.findPreference(Host.app().getString(key)));
    }

    /** Logs anna in, skips the welcome screen and opens the settings from the message list's menu. */
    public static PreferenceFragment settings(StubServer server) {
        ChatTest.loggedIn(server, "anna", "anna-pass-1");
        Host.click(Host.waitFor(WelcomeActivity.class), R.id.skipButton);
        shadowOf(Host.next()).clickMenuItem(R.id.action_settings);
        return (PreferenceFragment) Host.waitFor(SettingsActivity.class).getFragmentManager().findFragmentByTag("settings");
    }

    @Test
    public void settingsEntriesOpenTheirScreens() {
        fragment = settings(server);
        SettingsActivity settings = (SettingsActivity) fragment.getActivity();

        tap(R.string.preferences_privacy_policy_key);
        // The privacy entry starts an activity whose data is the server's nav/privacy URL.
        Intent browser = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(server.baseUrl() + "nav/privacy", browser.getDataString());

        // After twenty taps the beta preference is still absent, and the twenty-first tap adds it,
        // so the threshold is exactly 21.
        for (int i = 0; i < 20; i++) {
            tap(R.string.preferences_version_key);
        }
        assertNull(fragment.findPreference(settings.getString(R.string.pref_beta_enabled)));
        tap(R.string.preferences_version_key);
        assertNotNull(fragment.findPreference(settings.getString(R.string.pref_beta_enabled)));

        ListView list = fragment.getView().findViewById(android.R.id.list);
        // Every preference that has an intent is clicked, and the next activity must then be the
        // licences screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object entry = list.getAdapter().getItem(i);
            if (entry instanceof Preference && ((Preference) entry).getIntent() != null) {
                Host.clickItem(list, entry);
            }
        }
        Activity licences = Host.next();
        assertTrue(licences instanceof LicensesActivity);
        // The licences page is loaded from the app's assets.
        assertEquals("file:///android_asset/licenses.html", shadowOf((WebView) licences.findViewById(R.id.licensesWebView)).getLastLoadedUrl());
        // Finishing the licences screen and calling Host.next() goes back to settings before the
        // welcome entry is tapped.
        licences.finish();
        Host.next();

        tap(R.string.preferences_rerun_welcomescreen);
        // A welcome screen started from settings shows nextButton in its screen dump.
        assertTrue(Host.screen(Host.waitFor(WelcomeActivity.class)).contains("nextButton"));
    }
}
