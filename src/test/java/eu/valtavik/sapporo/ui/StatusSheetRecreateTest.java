/*
 * Opens the Availability sheet from the settings, recreates the settings screen and checks that
 * the new instance shows no dialog and still lets a status be picked. It then turns on the
 * floating status selector, goes back to the list, opens the sheet from the status button and
 * recreates the list as well. The welcome pages are skipped if they come back. The new list must
 * then show the status button with "At lunch", and picking "Sick leave" from it must update the
 * button.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.activity.MessageListActivity;
import eu.valtavik.sapporo.ui.activity.SettingsActivity;
import eu.valtavik.sapporo.ui.activity.WelcomeActivity;
import eu.valtavik.stub.server.StubServer;

/** The status sheet open when the settings or the list screen is recreated (e.g. the device turns) closes; a status can be picked again. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class StatusSheetRecreateTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void theStatusSheetClosesWhenItsScreenIsRecreated() {
        Activity list = ChatTest.loggedIn(server, "anna", "anna-pass-1");
        Host.click(Host.waitFor(WelcomeActivity.class), R.id.skipButton);
        Host.waitFor(MessageListActivity.class);
        ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        Activity settings = Host.waitFor(SettingsActivity.class);
        OwnStatusTest.tapSetting(settings, "Availability");
        Host.waitForDialog("At lunch");

        settings.recreate();
        // Idling runs the recreation so that Host.next() returns the new instance, and
        // assertNotSame proves that the screen was rebuilt rather than kept.
        Host.idle();
        Activity turned = Host.next();
        assertNotSame(settings, turned);
        assertNull(Host.dialog());

        OwnStatusTest.tapSetting(turned, "Availability");
        OwnStatusTest.pick("At lunch");

        // The button with id extended_status_fab is only awaited after this setting is tapped, and
        // its screen text carries the current status in quotes.
        OwnStatusTest.tapSetting(turned, "Floating status selector");
        turned.finish();
        Activity back = Host.waitFor(MessageListActivity.class);
        Host.waitUntil("the status button", () -> Host.screen(back).contains("extended_status_fab \"At lunch\""));
        Host.click(back, R.id.extended_status_fab);
        Host.waitForDialog("Sick leave");

        back.recreate();
        Host.idle();
        assertNull(Host.dialog());
        // The list shows the welcome pages on top again when it starts them anew.
        if (Host.next() instanceof WelcomeActivity) {
            Host.click(Host.next(), R.id.skipButton);
        }
        Activity backTurned = Host.waitFor(MessageListActivity.class);
        // "At lunch" was picked before this recreation, so the rebuilt list must show it again on
        // its button.
        assertNotSame(back, backTurned);
        Host.waitUntil("the status button again", () -> Host.screen(backTurned).contains("extended_status_fab \"At lunch\""));

        Host.click(backTurned, R.id.extended_status_fab);
        OwnStatusTest.pick("Sick leave");
        Host.waitUntil("the new status on the button", () -> Host.screen(backTurned).contains("extended_status_fab \"Sick leave\""));
    }
}
