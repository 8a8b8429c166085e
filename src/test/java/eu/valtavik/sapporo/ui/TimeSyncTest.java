/*
 * Checks the app's network-synced clock at startup: even with the main thread busy for three
 * seconds at the start, the clock must already be synced and within two seconds of network time.
 * After login, one run of the periodic sync work must pick up a network clock moved one hour
 * ahead. HostNetworkTime.ahead is read as the network's lead over the system clock, in
 * milliseconds.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.work.ListenableWorker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.valtavik.sapporo.app.SecappApplication;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.host.HostNetworkTime;
import eu.valtavik.sapporo.misc.utils.TimeUtils;
import eu.valtavik.stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TimeSyncTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        // The static offset is put back to zero so it does not carry over into later tests.
        HostNetworkTime.ahead = 0;
        server.stop();
    }

    /**
     * Gives, in milliseconds, how far the app's clock misses the expected network time. For
     * example, with ahead at 3_600_000 and the app reading 3_600_500 ms past the system clock, the
     * error is 500.
     */
    private static long appClockError() {
        return SecappApplication.getRealtimeInstance().now().getTime() - System.currentTimeMillis() - HostNetworkTime.ahead;
    }

    @Test
    public void appClockFollowsTheNetworkTimeFromTheStartAndThePeriodicSyncAfterLogin() throws Exception {
        Thread.sleep(3000); // a main thread busy at the start: the sync's answer waits in its queue
        Activity login = Host.launch();
        assertTrue(SecappApplication.getRealtimeInstance().isSynced());
        assertTrue("off by " + appClockError(), Math.abs(appClockError()) < 2000);
        Host.logIn(login, server, "anna", "anna-pass-1");
        Host.waitUntil("login", login::isFinishing);
        Host.next();

        HostNetworkTime.ahead = 3_600_000;
        assertEquals(ListenableWorker.Result.success(), Host.runWork("real_time_sync_service_tag"));
        assertTrue("off by " + appClockError(), Math.abs(appClockError()) < 2000);
        // TimeUtils answers in seconds, so the hour shows up as 3600 and the bound is two seconds.
        assertTrue(Math.abs(TimeUtils.getCurrentNtpTimeSeconds(Host.app()) - System.currentTimeMillis() / 1000 - 3600) < 2);
    }
}
