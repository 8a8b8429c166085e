/*
 * Checks that, with the in-app panic buttons preference switched on, the message list's panic
 * button opens a dialog whose Medical choice starts WidgetAlarmActivity showing the template's
 * instructions.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.activity.WidgetAlarmActivity;
import eu.valtavik.stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PanicDialogTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void sosButtonOnTheMessageListShowsThePanicButtonsWhenSwitchedOnInSettings() {
        SosTest.logInWithALocation(server);
        // Written before Host.launch(), so the preference is already set when the list activity is
        // created. apply() updates the in-memory preferences at once.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putBoolean(Host.app().getString(R.string.preferences_enable_in_app_panic_buttons_key), true).apply();
        Activity list = Host.launch();
        Host.click(list, R.id.panic_fab);
        // The last dialog shown is taken to be the panic dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains Medical, ignoring case.
        dialog.getWindow().getDecorView().findViewsWithText(found, "Medical", View.FIND_VIEWS_WITH_TEXT);
        // If nothing matched, found.get(0) throws IndexOutOfBoundsException, which fails the test.
        found.get(0).performClick();
        // The tap must start WidgetAlarmActivity as the next activity.
        Activity countdown = Host.next();
        assertTrue(String.valueOf(countdown), countdown instanceof WidgetAlarmActivity);
        assertTrue(Host.screen(countdown), Host.screen(countdown).contains("Bring the first aid kit."));
    }
}
