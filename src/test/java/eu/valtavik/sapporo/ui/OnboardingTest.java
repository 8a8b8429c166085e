/*
 * Logs in and steps through the first-run welcome activity by pressing next until that activity
 * finishes. On each pass the test answers a new permission request by granting it, or a started
 * activity-for-result with RESULT_OK. It then expects the message list in front and the
 * welcome-screen preference turned off.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.ui.activity.MessageListActivity;
import eu.valtavik.sapporo.ui.activity.WelcomeActivity;
import eu.valtavik.stub.server.StubServer;

/** On the first run the message list opens the welcome pages; stepping through them to the end records the run. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void firstRunWelcomePagesStepThroughToTheEnd() {
        ChatTest.loggedIn(server, "anna", "anna-pass-1");
        WelcomeActivity welcome = Host.waitFor(WelcomeActivity.class);
        assertTrue(Host.screen(welcome).contains("Welcome to"));
        ShadowActivity.PermissionsRequest answered = null;
        // The cap of 20 passes ends the loop if a page never advances; the assertions then fail
        // instead of the test hanging.
        for (int page = 0; page < 20 && !welcome.isFinishing(); page++) {
            Host.click(welcome, R.id.nextButton);
            ShadowActivity shadow = shadowOf(welcome);
            ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
            ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
            // getLastRequestedPermission keeps returning the latest request, so the identity check
            // skips a request that has already been answered.
            if (asked != null && asked != answered) {
                answered = asked;
                shadowOf(Host.app()).grantPermissions(asked.requestedPermissions);
                // A new int array is all zeros, and PackageManager.PERMISSION_GRANTED is 0, so
                // every permission in the array is reported as granted.
                int[] granted = new int[asked.requestedPermissions.length];
                // The permission result is delivered to the activity by hand.
                welcome.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
            } else if (settings != null) {
                // Hands the started activity a RESULT_OK result with no data.
                shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
            }
            Host.idle();
            // Empties the app's queue of started activities, so the next pass sees only what that
            // pass starts.
            shadowOf(Host.app()).clearNextStartedActivities();
        }
        assertTrue(Host.next() instanceof MessageListActivity);
        assertFalse(PreferencesHelper.shouldRunWelcomeScreen(Host.app()));
    }
}
