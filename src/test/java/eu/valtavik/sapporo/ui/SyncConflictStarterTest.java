/*
 * Reports the app's process as cached so it cannot come to the front, then starts
 * SyncConflictStarter with 321. Each queued start of that service is run in turn, and the main
 * looper's clock moves one second per round. The test passes when the restarts end within 60
 * rounds and the last instance run has stopped itself.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;

import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporoStarter.SyncConflictStarter;

/** A tap on the sync-conflict notification while the app cannot come to the front: the starter retries for a while, then stops. */
@RunWith(RobolectricTestRunner.class)
public class SyncConflictStarterTest {

    /** Whether the app has started SyncConflictStarter again; starts of other services are dropped. */
    private static boolean startedAgain() {
        // Peeks at each queued service intent and takes one for another service off the queue. The
        // first SyncConflictStarter intent is left queued and ends the search with true.
        for (Intent i; (i = shadowOf(Host.app()).peekNextStartedService()) != null; shadowOf(Host.app()).getNextStartedService()) {
            if (SyncConflictStarter.class.getName().equals(i.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void starterStopsWhenTheAppStaysInTheBackground() {
        ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo(Host.app().getPackageName(), Process.myPid(), null);
        // IMPORTANCE_CACHED makes the shadow ActivityManager report this process as not in the
        // foreground.
        app.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) Host.app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(app));

        Host.app().startService(SyncConflictStarter.intent(Host.app(), 321));
        SyncConflictStarter starter = null;
        int starts = 0;
        // The first round runs the start made just above. For example, a starter that restarts
        // itself five times and then stops gives starts = 6, and the loop ends when nothing new is
        // queued.
        for (; starts < 60 && startedAgain(); starts++) {
            starter = Host.runStartedService(SyncConflictStarter.class);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue("still retrying after " + starts + " starts", starts < 60);
        assertTrue(shadowOf(starter).isStoppedBySelf());
    }
}
