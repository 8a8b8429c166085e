/*
 * Simulates an app update on a logged-in device and checks three effects: a leftover settings file
 * is deleted, a notification with a fixed id is posted, and a SettingsSyncService job is
 * scheduled. The test logs in through the UI, creates an empty file where the old settings would
 * be, and cancels all pending jobs. It then sends the package-replaced broadcast to the app's own
 * package and idles before it asserts.
 */
package eu.valtavik.sapporo.notifications;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.service.SettingsSyncService;
import eu.valtavik.stub.server.StubServer;

/** After an update the app drops settings older than 2.0 with a notice and refreshes the user. */
@RunWith(RobolectricTestRunner.class)
public class PackageUpdateTest {
    /**
     * Each test instance gets its own stub server, which stop() shuts down after the test.
     */
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void updateDropsOldSettingsWithNoticeAndRefreshesUser() throws IOException {
        Activity login = Host.launch();
        Host.logIn(login, server, "anna", "anna-pass-1");
        Host.waitUntil("login", login::isFinishing);
        Context app = Host.app();
        // The path is the shared_prefs folder beside the files directory. Only the file's
        // existence matters, so an empty file is enough.
        File old = new File(app.getFilesDir().getParent() + "/shared_prefs/secapp.prefs.xml");
        old.getParentFile().mkdirs();
        old.createNewFile();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // With every job cancelled here, the later scan can only find a SettingsSyncService job if
        // the update handling scheduled it.
        jobs.cancelAll();

        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        // The receiver runs on the main looper, so without idling the assertions would run before
        // it had handled the broadcast.
        Host.idle();

        assertFalse(old.exists());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(nm.getActiveNotifications().length > 0
                && java.util.Arrays.stream(nm.getActiveNotifications()).anyMatch(n -> n.getId() == 76508));
        boolean refresh = false;
        for (JobInfo job : jobs.getAllPendingJobs()) {
            // OR-accumulating makes the result independent of the order of pending jobs; one
            // matching job is enough.
            refresh |= job.getService().getClassName().equals(SettingsSyncService.class.getName());
        }
        assertTrue(refresh);
    }
}
