/*
 * Switches the active company through the settings' list preference and checks that the server and
 * the preference title agree. Next, the server drops the user from the first company, and choosing
 * it must leave the preference on the old value with a toast. choose opens the preference's dialog
 * from the settings list and clicks an item by index. Indices follow getEntries, so index 1 is the
 * second company.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.activity.SettingsActivity;
import eu.valtavik.stub.server.StubServer;

/** The active company is switched in the settings; a company the server refuses reverts the choice. */
@RunWith(RobolectricTestRunner.class)
public class SettingsCompanyTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void companySwitchReachesServerAndRefusedSwitchReverts() {
        PreferenceFragment fragment = SettingsEntriesTest.settings(server);
        SettingsActivity settings = (SettingsActivity) fragment.getActivity();
        ListPreference company = (ListPreference) fragment.findPreference(settings.getString(R.string.preferences_user_name_and_company_key));
        // The entries arrive in this order, which fixes what index 0 and index 1 mean in choose.
        assertEquals(Arrays.asList("Harbour Watch Demo", "Lakeside Crew Demo"), Arrays.asList(company.getEntries()));

        choose(fragment, company, 1);
        Host.waitUntil("company 2 on the server", () -> server.currentCompany("anna") == 2);
        Host.waitUntil("the new company shown", () -> "Lakeside Crew Demo".equals(String.valueOf(company.getTitle())));
        // A successful switch sets RESULT_OK on the settings activity.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        // Once the user is removed from company 1, choosing index 0 must fail, and both the
        // preference value and the server stay on company 2.
        server.removeFromCompany("anna", 1);
        choose(fragment, company, 0);
        Host.waitUntil("the refusal", () -> settings.getString(R.string.toast_selected_item_not_found).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("2", company.getValue());
        assertEquals(2, server.currentCompany("anna"));
    }

    /**
     * performItemClick gets a null view, with the index passed as both position and id. Host.idle
     * then lets the dialog's listener run before the caller starts waiting.
     */
    private static void choose(PreferenceFragment fragment, ListPreference preference, int index) {
        Host.clickItem((ListView) fragment.getView().findViewById(android.R.id.list), preference);
        AlertDialog dialog = (AlertDialog) Host.dialog();
        dialog.getListView().performItemClick(null, index, index);
        Host.idle();
    }
}
