/*
 * Drives the company files tab against the stub server. The test logs in and moves the pager to
 * its last page, then waits for a file row and taps it. It confirms the download dialog, runs the
 * sync work and taps the row again. It then checks that the chooser intent wraps a VIEW intent
 * whose content reads back as the file's text. Each test instance gets its own server, which is
 * stopped after the test.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.host.HostJobScheduler;
import eu.valtavik.sapporo.service.MdoSyncService;
import eu.valtavik.sapporo.ui.activity.MessageListActivity;
import eu.valtavik.stub.server.StubServer;

/** The company files tab lists the hub's company files; a tapped file is downloaded on confirmation and then opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class CompanyFilesTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void companyFileDownloadsAndOpens() throws Exception {
        Activity login = Host.launch();
        Host.logIn(login, server, "anna", "anna-pass-1");
        MessageListActivity list = Host.waitFor(MessageListActivity.class);
        ViewPager2 pager = list.findViewById(R.id.viewPager);
        // The files tab is taken to be the last pager page, and passing false makes the switch
        // immediate instead of animated.
        pager.setCurrentItem(pager.getAdapter().getItemCount() - 1, false);

        ReportTaskSyncTest.waitForRow(list, "safety-instructions.txt");
        // the tab's two syncs of the files job refresh the list from the database
        Thread.sleep(1000);
        // Lets pending main-thread work settle after the pause so the refreshed rows are present
        // before the row is looked up again.
        Host.idle();
        ReportTaskSyncTest.row(list, "safety-instructions.txt").performClick();
        ((AlertDialog) Host.waitForDialog(list.getString(R.string.dialog_title_download_single_attachment)))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // The download work is run here so that the second tap on the same row finds the file
        // already downloaded and opens it instead of asking again.
        HostJobScheduler.runWork(MdoSyncService.class);
        ReportTaskSyncTest.row(list, "safety-instructions.txt").performClick();
        Host.idle();

        // The app opens the file through a chooser, so the VIEW intent is read from the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The data URI is resolved through the content resolver, and only the start of the text is
        // compared, so the file's tail does not matter.
        try (InputStream in = Host.app().getContentResolver().openInputStream(view.getData())) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).startsWith("Safety instructions"));
        }
    }
}
