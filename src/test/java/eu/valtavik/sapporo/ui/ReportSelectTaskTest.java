/*
 * Opens the report, expands Extinguishers, taps its Extinguisher condition selection task and
 * picks Needs service. The sync must store that option as task 323's response. The row's textview
 * must then show it.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.host.HostJobScheduler;
import eu.valtavik.sapporo.service.MdoSyncService;
import eu.valtavik.stub.server.StubServer;

/** The option picked for a selection task in the report tab reaches the hub and shows in the row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class ReportSelectTaskTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void pickedOptionReachesHub() {
        Activity message = ReportTaskSyncTest.openReport(server);
        ReportTaskSyncTest.waitForRow(message, "Extinguishers").performClick();
        ReportTaskSyncTest.waitForRow(message, "Extinguisher condition").performClick();
        // The options dialog is found by the text of the option to be picked.
        Dialog options = Host.waitForDialog("Needs service");
        Host.rowWithText(options.getWindow().getDecorView(), "Needs service").performClick();
        Host.waitUntil("the option on the hub", () -> HostJobScheduler.runWork(MdoSyncService.class) >= 0
                && server.taskResponse(323).equals("Needs service"));
        Host.idle();
        // The row is looked up again instead of reusing the earlier view. If it has left the
        // screen, row() returns null and the read fails.
        assertEquals("Needs service", ((TextView) ReportTaskSyncTest.row(message, "Extinguisher condition")
                .findViewById(R.id.textview)).getText().toString());
    }
}
