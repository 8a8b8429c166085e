/*
 * Logs in through ChatTest.loggedIn, skips the welcome pages, opens the settings from the list's
 * toolbar menu and picks "At lunch" in the Availability dialog. Before the main looper handles the
 * server's reply, it starts the licenses screen on top. It then checks that no status error toast
 * was shown. After the licenses screen is finished, the settings must have no open dialog and must
 * come to show the new status.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.activity.LicensesActivity;
import eu.valtavik.sapporo.ui.activity.MessageListActivity;
import eu.valtavik.sapporo.ui.activity.SettingsActivity;
import eu.valtavik.sapporo.ui.activity.WelcomeActivity;
import eu.valtavik.stub.server.StubServer;

/** A status picked in the settings whose reply comes once another screen is in front is set, with no error shown. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class StatusSetWhileAwayTest {
    /**
     * Each test instance gets a stub server from Host, and stop() stops it after each test.
     */
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aStatusSetWhileAnotherScreenIsInFrontShowsNoError() throws InterruptedException {
        Activity list = ChatTest.loggedIn(server, "anna", "anna-pass-1");
        Host.click(Host.waitFor(WelcomeActivity.class), R.id.skipButton);
        Host.waitFor(MessageListActivity.class);
        ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        Activity settings = Host.waitFor(SettingsActivity.class);
        OwnStatusTest.tapSetting(settings, "Availability");
        View status = Host.rowWithText(Host.waitForDialog("At lunch").getWindow().getDecorView(), "At lunch");
        status.performClick();
        // The server's reply waits on the main thread until another screen has come to the front.
        Thread.sleep(2000);
        // Host.start brings the licenses screen to the front, so the queued reply is handled while
        // the settings are behind it.
        Host.start(new Intent(settings, LicensesActivity.class));
        assertFalse(ShadowToast.showedToast(settings.getString(R.string.error_setting_status)));

        Host.next().finish();
        Host.waitFor(SettingsActivity.class);
        assertNull(Host.dialog());
        // Host.screen's text of the settings holds the status in quotes once the reply has been
        // applied.
        Host.waitUntil("the new status", () -> Host.screen(settings).contains("\"At lunch\""));
    }
}
