/*
 * Checks that a company file added by another user shows in the open files tab through the
 * files_changed notification. The pager's last page is taken as the files tab, and the test waits
 * for its existing row. It then waits until pending sync work is drained and the clock is past the
 * tab's stored update second. After the file is added on the server, the Poller is started. Each
 * later check advances the looper and runs sync work until the new row appears.
 */
package eu.valtavik.sapporo.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.viewpager2.widget.ViewPager2;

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
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.service.MdoSyncService;
import eu.valtavik.sapporo.ui.activity.MessageListActivity;
import eu.valtavik.stub.server.StubServer;

/** A file another user adds to the company files reaches the open files tab through the "files_changed" notification. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class CompanyFilesChangedTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void fileAddedOnHubShows() {
        Activity login = Host.launch();
        Host.logIn(login, server, "anna", "anna-pass-1");
        MessageListActivity list = Host.waitFor(MessageListActivity.class);
        ViewPager2 pager = list.findViewById(R.id.viewPager);
        // The last page of the pager is the files tab.
        pager.setCurrentItem(pager.getAdapter().getItemCount() - 1, false);
        // The existing file must show first, so the tab's first sync is complete.
        ReportTaskSyncTest.waitForRow(list, "safety-instructions.txt");
        // the push counts only when it is newer than the tab's last sync, in seconds
        Host.waitUntil("the next second", () -> HostJobScheduler.runWork(MdoSyncService.class) == 0
                && System.currentTimeMillis() / 1000 > new PreferencesHelper().getFilesUpdatedTimestamp(list));

        server.addCompanyFile("ben", "evacuation-map.txt", "Evacuation map");
        // Starting the Poller brings the notification in from the server.
        Robolectric.buildService(Poller.class, new Intent(Host.app(), Poller.class)).create().startCommand(0, 1);
        Host.waitUntil("the new file", () -> {
            // Each check advances the looper 100 ms and runs any queued MdoSyncService work,
            // because that sync runs only when the test runs it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            HostJobScheduler.runWork(MdoSyncService.class);
            return ReportTaskSyncTest.row(list, "evacuation-map.txt") != null;
        });
    }
}
