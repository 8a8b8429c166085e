/*
 * Opens anna's report and types Exit 2 blocked into the Notes task under Exits. Before any sync,
 * the server changes task 321 as ben to All exits clear. Running MdoSyncService work must then
 * bring up a dialog showing both texts. Pressing accept must leave the app's text as the hub's
 * response.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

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

/** A task changed on the hub while the app edited it is a conflict; the dialog shows both sides and the kept side reaches the hub. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class ReportConflictTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void conflictDialogSendsTheKeptSide() {
        Activity message = ReportTaskSyncTest.openReport(server);
        ReportTaskSyncTest.waitForRow(message, "Exits").performClick();
        EditText notes = ReportTaskSyncTest.waitForRow(message, "Notes").findViewById(R.id.response_field);
        notes.requestFocus();
        notes.setText("Exit 2 blocked");
        // Moving focus to focusEater takes it off the notes field once the text is set.
        message.findViewById(R.id.focusEater).requestFocus();
        // The server-side change is made before the test runs any sync of the local edit.
        server.changeTask("ben", 321, "All exits clear");

        // A one-element array lets the lambda keep the dialog it saw, since a lambda can only
        // capture effectively final locals.
        Dialog[] shown = new Dialog[1];
        // Sync work runs inside the condition on every check, and its result only has to be
        // non-negative. The assignment keeps the current dialog for the assertions below.
        Host.waitUntil("the conflicts dialog", () -> HostJobScheduler.runWork(MdoSyncService.class) >= 0
                && (shown[0] = Host.dialog()) != null && Host.screen(shown[0]).contains("All exits clear"));
        assertTrue(Host.screen(shown[0]), Host.screen(shown[0]).contains("Exit 2 blocked"));
        shown[0].findViewById(R.id.accept).performClick();
        Host.waitUntil("the kept answer on the hub", () -> HostJobScheduler.runWork(MdoSyncService.class) >= 0
                && server.taskResponse(321).equals("Exit 2 blocked"));
    }
}
