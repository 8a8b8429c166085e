/*
 * Logs in so the start queues the log cleaning work. The test then writes backdated files into the
 * custom and crash log directories. It runs the queued work by name and checks that the old files
 * are gone and the recent file is kept.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.ListenableWorker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import eu.valtavik.sapporo.host.Host;
import eu.valtavik.stub.server.StubServer;

/** The log cleaning that the start queues deletes logs older than a month and keeps newer ones. */
@RunWith(RobolectricTestRunner.class)
public class LogCleaningTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Writes a one-byte file into the named private app directory and sets its modification time
     * ageDays in the past; the assert fails the test if the timestamp cannot be set, since the age
     * check would then prove nothing.
     */
    private static File log(String dir, String name, long ageDays) throws Exception {
        File f = new File(Host.app().getDir(dir, Context.MODE_PRIVATE), name);
        Files.write(f.toPath(), new byte[]{1});
        assertTrue(f.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(ageDays)));
        return f;
    }

    @Test
    public void queuedCleaningDeletesOldLogsAndKeepsNewOnes() throws Exception {
        ChatTest.loggedIn(server, "anna", "anna-pass-1");
        // 40 days is past the one-month cutoff, and 20 days is within it; both directories get an
        // old file, so each directory is checked as cleaned.
        File oldCustom = log("custom_logs", "old.txt", 40);
        File oldCrash = log("crash_logs", "old.txt", 40);
        File recent = log("crash_logs", "recent.txt", 20);

        // The work is found by the name it was queued under, and it must report success.
        assertEquals(ListenableWorker.Result.success(), Host.runWork("logs_clean_work"));
        assertFalse(oldCustom.exists());
        assertFalse(oldCrash.exists());
        assertTrue(recent.exists());
    }
}
