package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import com.google.common.util.concurrent.ListenableFuture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import eu.valtavik.sapporo.app.SecappApplication;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.host.HostNetworkTime;
import eu.valtavik.sapporo.misc.utils.TimeUtils;
import eu.valtavik.sapporo.workers.RealTimeSyncWorker;
import eu.valtavik.stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TimeSyncTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        HostNetworkTime.ahead = 0;
        server.stop();
    }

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

        Application app = Host.app();
        WorkManagerImpl wm = WorkManagerImpl.getInstance(app);
        List<WorkInfo> sync = wm.getWorkInfosForUniqueWork("real_time_sync_service_tag").get();
        assertEquals(WorkInfo.State.ENQUEUED, sync.get(0).getState());

        HostNetworkTime.ahead = 3_600_000;
        WorkerParameters run = new WorkerParameters(sync.get(0).getId(), sync.get(0).getOutputData(), sync.get(0).getTags(),
                new WorkerParameters.RuntimeExtras(), 1, 0, wm.getConfiguration().getExecutor(), wm.getWorkTaskExecutor(),
                wm.getConfiguration().getWorkerFactory(), null, null);
        ListenableWorker worker = wm.getConfiguration().getWorkerFactory()
                .createWorkerWithDefaultFallback(app, RealTimeSyncWorker.class.getName(), run);
        ListenableFuture<ListenableWorker.Result> result = worker.startWork();
        Host.waitUntil("the sync", result::isDone);
        assertEquals(ListenableWorker.Result.success(), result.get());
        assertTrue("off by " + appClockError(), Math.abs(appClockError()) < 2000);
        assertTrue(Math.abs(TimeUtils.getCurrentNtpTimeSeconds(app) - System.currentTimeMillis() / 1000 - 3600) < 2);
    }
}
