/*
 * Logs in with no installer recorded and checks that the list does not ask Play for an update. It
 * then marks the app as installed by the Play Store's package and starts the list again. The
 * PlayCore log must now show the update service being asked, while the list shows no Update text
 * and is not finishing.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.activity.MessageListActivity;
import eu.valtavik.stub.server.StubServer;

/** The list asks Play for an update only when Play installed the app (here Play itself is absent, so no prompt either way). */
@RunWith(RobolectricTestRunner.class)
public class UpdatePromptTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Searches the lines that Robolectric's ShadowLog captured under the PlayCore tag for one that
     * names AppUpdateService.
     */
    private static boolean playAsked() {
        return ShadowLog.getLogsForTag("PlayCore").stream().anyMatch(log -> log.msg.contains("AppUpdateService"));
    }

    @Test
    public void onlyAPlayInstallAsksPlayForAnUpdate() {
        ChatTest.loggedIn(server, "anna", "anna-pass-1");
        Host.idle();
        assertFalse(playAsked());

        // "com.android.vending" is the Play Store's package name, so the next start of the list
        // sees a Play install.
        Host.app().getPackageManager().setInstallerPackageName(Host.app().getPackageName(), "com.android.vending");
        Activity again = Host.start(new Intent(Host.app(), MessageListActivity.class));
        Host.waitUntil("the question to Play", UpdatePromptTest::playAsked);
        Host.idle();
        assertFalse(Host.screen(again).contains("Update"));
        assertFalse(again.isFinishing());
    }
}
