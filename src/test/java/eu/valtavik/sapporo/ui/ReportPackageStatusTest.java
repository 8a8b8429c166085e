/*
 * Opens the report's second page and waits until R.id.report_status reads New. It then picks the
 * third entry of the status list dialog. Package 300 must then hold status 3 on the server, and
 * the button must read Done.
 */
package eu.valtavik.sapporo.ui;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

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

/** The package status picked on the report's details page reaches the hub and shows on the button. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class ReportPackageStatusTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void pickedStatusReachesHub() {
        Activity message = ReportTaskSyncTest.openReport(server);
        ReportTaskSyncTest.waitForRow(message, "Exits");
        Host.click(message, R.id.button_show_fragment_2);
        // The status view exists only once the second page is built, so the null check comes
        // before Host.text reads it.
        Host.waitUntil("the status", () -> HostJobScheduler.runWork(MdoSyncService.class) >= 0
                && message.findViewById(R.id.report_status) != null && Host.text(message, R.id.report_status).equals("New"));
        Host.click(message, R.id.report_status);
        // The dialog is found by the text of one of its choices.
        Dialog dialog = Host.waitForDialog("Done");
        ListView choices = ((AlertDialog) dialog).getListView();
        // Position and id 2 select the third choice. Its view is child 2 only while the list is
        // scrolled to the top.
        choices.performItemClick(choices.getChildAt(2), 2, 2);
        // Choosing Done must store status 3 for package 300 and update the button's text.
        Host.waitUntil("the status on the hub", () -> HostJobScheduler.runWork(MdoSyncService.class) >= 0
                && server.packageStatus(300) == 3 && Host.text(message, R.id.report_status).equals("Done"));
    }
}
