/*
 * Logs anna in and plants a one-byte file in the attachments directory. The work tagged
 * attachment_cache_clean_work is then run directly and must report success. The test then waits
 * for both the file and the directory itself to disappear.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import androidx.work.ListenableWorker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import eu.valtavik.sapporo.host.Host;
import eu.valtavik.stub.server.StubServer;

/** Anna's second company does not allow saving attachments, so the cleaning queued with her user data empties the cache. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentCacheCleanTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aCompanyWithoutLocalSavingEmptiesTheAttachmentCache() throws Exception {
        ChatTest.loggedIn(server, "anna", "anna-pass-1");
        // The name follows the digits-and-extension form that the attachment tests look for in
        // this directory.
        File cached = new File(Host.app().getDir("attachments", Context.MODE_PRIVATE), "12.png");
        Files.write(cached.toPath(), new byte[]{1});

        assertEquals(ListenableWorker.Result.success(), Host.runWork("attachment_cache_clean_work"));
        Host.waitUntil("the cache emptied", () -> !cached.exists());
        assertFalse(cached.getParentFile().exists());
    }
}
