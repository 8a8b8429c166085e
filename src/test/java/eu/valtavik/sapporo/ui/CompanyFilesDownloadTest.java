/*
 * Checks two ways that company files reach the app's attachments folder. One is marking the
 * Manuals category for automatic download; the other is a download_files push for company 1.
 * downloaded() compares the full text of every attachment with the expected content. Sync work
 * from MdoSyncService runs only when a wait condition calls HostJobScheduler.runWork.
 */
package eu.valtavik.sapporo.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import eu.valtavik.sapporo.Poller;
import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.host.HostJobScheduler;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.service.MdoSyncService;
import eu.valtavik.sapporo.ui.activity.MessageListActivity;
import eu.valtavik.sapporo.viewmodels.MdoViewModel;
import eu.valtavik.stub.server.StubServer;

/** A files category set to download automatically gets its files, and a "download_files" push fetches a file added on the hub. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class CompanyFilesDownloadTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    /** Whether a file with the text was downloaded into the app's attachments. */
    private static boolean downloaded(String text) {
        // listFiles gives null when the folder cannot be listed, and that case is handled as an
        // empty folder.
        File[] files = Host.app().getDir("attachments", Context.MODE_PRIVATE).listFiles();
        for (File file : files == null ? new File[0] : files) {
            try {
                // The match is exact, so the expected text must include any trailing newline.
                if (new String(Files.readAllBytes(file.toPath())).equals(text)) {
                    return true;
                }
            } catch (IOException ignored) {
            }
        }
        return false;
    }

    @Test
    public void autoDownloadCategoryAndPushFetchFiles() {
        Activity login = Host.launch();
        Host.logIn(login, server, "anna", "anna-pass-1");
        MessageListActivity list = Host.waitFor(MessageListActivity.class);
        ViewPager2 pager = list.findViewById(R.id.viewPager);
        // Opens the last page of the pager, the files tab.
        pager.setCurrentItem(pager.getAdapter().getItemCount() - 1, false);

        Host.waitUntil("the tab's syncs", () -> HostJobScheduler.runWork(MdoSyncService.class) == 0
                && new PreferencesHelper().getFilesUpdatedTimestamp(list) > 0 && ReportTaskSyncTest.row(list, "Manuals") != null);
        // refreshes run one after another: once this one is done, the list shows the tab's last one
        boolean[] refreshed = new boolean[1];
        // The one-element array lets the callback lambda set a flag that the wait below reads.
        new ViewModelProvider(list).get(MdoViewModel.class).refresh(root -> refreshed[0] = true);
        Host.waitUntil("the refresh", () -> refreshed[0]);
        Host.idle();
        // A long press on the Manuals row asks whether to download that category automatically.
        ReportTaskSyncTest.row(list, "Manuals").performLongClick();
        ((AlertDialog) Host.waitForDialog(list.getString(R.string.download_files_automatically_message)))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // runWork runs on every check, and the file is looked for whenever runWork returns zero or
        // more.
        Host.waitUntil("the manual", () -> HostJobScheduler.runWork(MdoSyncService.class) >= 0 && downloaded("Forklift manual\n"));

        // The file is added for anna's company; the server then gets the push queued with a
        // timestamp one second after now.
        server.addCompanyFile("anna", 501, "forklift-checklist.txt", "Forklift checklist");
        server.queueNotification("anna", Map.of("type", "download_files", "company_id", "1",
                "timestamp", String.valueOf(System.currentTimeMillis() / 1000 + 1)));
        // Starting the Poller brings in the queued download_files notification.
        Robolectric.buildService(Poller.class, new Intent(Host.app(), Poller.class)).create().startCommand(0, 1);
        Host.waitUntil("the checklist", () -> HostJobScheduler.runWork(MdoSyncService.class) >= 0 && downloaded("Forklift checklist"));
    }
}
