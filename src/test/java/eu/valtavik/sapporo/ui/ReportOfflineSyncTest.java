/*
 * Makes the Notes edit while the server is offline and runs the sync work until WorkManager holds
 * unique work named ScheduledJob_1_300. That work must be ENQUEUED, and the hub's response for
 * task 321 must still be empty. Once the server is back online, running that named work must
 * succeed, and a further sync must put Exit 2 blocked on the hub.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.host.HostJobScheduler;
import eu.valtavik.sapporo.service.MdoSyncService;
import eu.valtavik.stub.server.StubServer;

/** A task filled in while the hub cannot be reached is kept, and the scheduled retry brings it to the hub. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class ReportOfflineSyncTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void offlineEditReachesHubOnTheScheduledRetry() throws Exception {
        Activity message = ReportTaskSyncTest.openReport(server);
        ReportTaskSyncTest.waitForRow(message, "Exits").performClick();
        EditText notes = ReportTaskSyncTest.waitForRow(message, "Notes").findViewById(R.id.response_field);

        // The server goes offline only after the rows have loaded, so the report itself opened
        // online.
        server.offline(true);
        notes.requestFocus();
        notes.setText("Exit 2 blocked");
        message.findViewById(R.id.focusEater).requestFocus();
        WorkManagerImpl wm = WorkManagerImpl.getInstance(Host.app());
        // A one-element array of List, created unchecked, carries the lambda's last result out of
        // it.
        List<WorkInfo>[] retry = new List[1];
        Host.waitUntil("a scheduled retry", () -> {
            HostJobScheduler.runWork(MdoSyncService.class);
            try {
                // get() waits for WorkManager's answer. Any checked exception is wrapped unchecked
                // because the lambda cannot throw it.
                retry[0] = wm.getWorkInfosForUniqueWork("ScheduledJob_1_300").get();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // An empty list means no work of that name has been scheduled yet.
            return !retry[0].isEmpty();
        });
        assertEquals(WorkInfo.State.ENQUEUED, retry[0].get(0).getState());
        // The offline edit must not have reached the hub.
        assertEquals("", server.taskResponse(321));

        server.offline(false);
        // The named work must succeed once the server is reachable.
        assertEquals(ListenableWorker.Result.success(), Host.runWork("ScheduledJob_1_300"));
        // The answer reaches the hub through the sync that follows the retry.
        Host.waitUntil("the answer on the hub", () -> HostJobScheduler.runWork(MdoSyncService.class) >= 0
                && server.taskResponse(321).equals("Exit 2 blocked"));
    }
}
