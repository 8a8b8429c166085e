/*
 * Checks that a fresh start with no stored session goes from the manifest's launcher activity
 * straight to the login form.
 */
package eu.valtavik.sapporo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.valtavik.sapporo.ui.activity.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherWithoutSessionHandsOverToLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Taken from the manifest, so the test follows whichever activity is the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).create().get();
        // The launcher finishes in onCreate and hands over through startActivity, which
        // Robolectric records instead of running.
        assertTrue(launcher.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // setup runs the lifecycle through resume and makes the window visible, which isShown
        // needs.
        Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertTrue(login.findViewById(R.id.etUsername).isShown());
    }
}
