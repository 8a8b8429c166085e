/*
 * Checks automatic attachment download end to end against a stub server. Anna turns auto-download
 * on for her chat with Ben before the image is sent. The Poller service is then started by hand.
 * The test waits for loader work in WorkManager, runs it and expects a non-empty png in the app's
 * private attachments directory.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager2.widget.ViewPager2;
import androidx.work.impl.WorkManagerImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;

import eu.valtavik.sapporo.Poller;
import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.workers.AttachmentLoaderWorker;
import eu.valtavik.stub.server.StubServer;

/** An image arriving in a chat with auto-download on queues the attachment loader, whose run puts the file where the app reads it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class AttachmentAutoDownloadTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Lists attachment files whose whole name is digits followed by suffix. The suffix is a regex,
     * so with \\.png the name 12.png matches but photo.png does not.
     */
    private static File[] cached(String suffix) {
        return Host.app().getDir("attachments", 0).listFiles((dir, name) -> name.matches("\\d+" + suffix));
    }

    @Test
    public void queuedLoaderDownloadsTheChatImage() throws Exception {
        server.sendDirectChatMessage("ben", "anna", "Photos follow");
        Activity list = ChatTest.loggedIn(server, "anna", "anna-pass-1");
        ((ViewPager2) list.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        Host.waitUntil("the chat", () -> ContactsTest.row(list.getWindow().getDecorView(), "Ben Borg") != null);
        ContactsTest.row(list.getWindow().getDecorView(), "Ben Borg").performLongClick();
        ListView actions = ((AlertDialog) Host.dialog()).getListView();
        for (int i = 0; i < actions.getCount(); i++) {
            if (actions.getItemAtPosition(i).toString().equals(list.getString(R.string.dialog_download_attachments_automatically))) {
                actions.performItemClick(null, i, i);
            }
        }
        Host.idle();
        server.sendDirectChatImage("ben", "anna", "photo.png");
        Robolectric.buildService(Poller.class, new Intent(Host.app(), Poller.class)).create().startCommand(0, 1);
        String tag = AttachmentLoaderWorker.class.getName();
        // Each retry advances the main looper by 100 ms, then counts the WorkManager entries
        // tagged with the loader's class name. get() blocks on the future, and its checked
        // exceptions are rethrown unchecked because the lambda cannot throw them.
        Host.waitUntil("the queued loader", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                return WorkManagerImpl.getInstance(Host.app()).getWorkInfosByTag(tag).get().size() > 1;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Nothing may be cached before the work runs, so a file found afterwards can only come
        // from that run.
        assertTrue(cached("\\.png").length == 0);
        Host.runWork(tag);
        Host.waitUntil("the downloaded image", () -> cached("\\.png").length == 1 && cached("\\.png")[0].length() > 0);
    }
}
