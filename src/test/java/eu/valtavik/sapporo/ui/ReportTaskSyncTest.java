/*
 * Holds the report helpers that the other report tests call. openReport sends template 100 from
 * ben and opens its report tab for anna. row finds a task row by name. waitForRow runs
 * MdoSyncService work until that row exists. The test itself answers the Exit signs lit yes/no
 * task and the Notes text, and requires both on the hub as tasks 320 and 321. It then changes 321
 * on the server and runs Poller, so the new text must replace the field's content.
 */
package eu.valtavik.sapporo.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import eu.valtavik.sapporo.Poller;
import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.host.HostJobScheduler;
import eu.valtavik.sapporo.service.MdoSyncService;
import eu.valtavik.sapporo.ui.activity.MessageActivity;
import eu.valtavik.stub.server.StubServer;

/** Tasks filled in a message's report tab reach the hub, and a change made on the hub shows in the tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class ReportTaskSyncTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Searches only the children the RecyclerView currently has attached, so a row outside the
     * window is not found. Returns null when nothing matches. Every attached child must hold a
     * name_field TextView.
     */
    static View row(Activity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.task_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.name_field)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    /** Runs the hub syncs the app enqueues until the row shows up. */
    /** Logs anna in and opens the report tab of ben's message from template 100, as a user would. */
    static Activity openReport(StubServer server) {
        // The returned id is the message whose report tab is opened below.
        long id = server.sendTemplateMessage("ben", 100);
        Activity list = ChatTest.loggedIn(server, "anna", "anna-pass-1");
        // Started from the list activity, so Host.next returns the message screen.
        list.startActivity(MessageActivity.intent(list, id, false, false, true));
        return Host.next();
    }

    static View waitForRow(Activity activity, String name) {
        // Each check runs the pending sync work before looking for the row.
        Host.waitUntil(name, () -> HostJobScheduler.runWork(MdoSyncService.class) >= 0 && row(activity, name) != null);
        // The row is looked up again because the wait only yields a boolean.
        return row(activity, name);
    }

    @Test
    public void filledTasksReachHubAndHubChangeShows() {
        Activity message = openReport(server);
        waitForRow(message, "Exits").performClick();
        // Tapping yes must reach the hub as the response 1 for task 320.
        waitForRow(message, "Exit signs lit").findViewById(R.id.type_bool_view_yes).performClick();
        EditText notes = waitForRow(message, "Notes").findViewById(R.id.response_field);
        // Focus goes into the field before typing and then moves to focusEater, so the edit ends
        // the way a user leaving the field ends it.
        notes.requestFocus();
        notes.setText("Exit 2 blocked by pallets");
        message.findViewById(R.id.focusEater).requestFocus();
        Host.waitUntil("the answers on the hub", () -> HostJobScheduler.runWork(MdoSyncService.class) >= 0
                && server.taskResponse(320).equals("1") && server.taskResponse(321).equals("Exit 2 blocked by pallets"));

        server.changeTask("ben", 321, "Pallets moved");
        // Builds a Poller with an explicit intent and runs one start command, with flags 0 and
        // startId 1.
        Robolectric.buildService(Poller.class, new Intent(Host.app(), Poller.class)).create().startCommand(0, 1);
        Host.waitUntil("the hub's change", () -> {
            // Each check advances the main looper by 100 ms, runs the sync work and only then
            // reads the field.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            HostJobScheduler.runWork(MdoSyncService.class);
            View row = row(message, "Notes");
            // The field has to hold the hub's new text exactly.
            return row != null && "Pallets moved".equals(((EditText) row.findViewById(R.id.response_field)).getText().toString());
        });
    }
}
