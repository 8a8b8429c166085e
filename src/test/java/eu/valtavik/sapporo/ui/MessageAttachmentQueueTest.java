/*
 * Checks that a second photo, taken while the answer to the first upload is held back, is queued
 * and uploaded after it. Each file must reach the server once and in order. Both photos are taken
 * through MessageAttachmentTest.takePhotoWithoutIdle, so the main looper never runs between them.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.activity.MessageActivity;
import eu.valtavik.stub.server.StubServer;

/** A second photo taken while the first one still uploads; in its own class since the app keeps the login in static fields. */
@RunWith(RobolectricTestRunner.class)
public class MessageAttachmentQueueTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aPhotoTakenDuringAnUploadIsSentOnceAfterIt() throws Exception {
        long id = server.createMessage("ben", 10, "Water leak in hall B", "Close the main valve", 2);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.CAMERA);
        Activity login = Host.launch();
        Host.logIn(login, server, "anna", "anna-pass-1");
        Host.waitUntil("login", login::isFinishing);
        MessageActivity.launch(Host.next(), id);
        Activity message = Host.next();
        Host.waitUntil("the message", () -> Host.screen(message).contains("Close the main valve"));

        // The main looper stays still between the two photos, so the first upload's answer waits.
        File first = MessageAttachmentTest.takePhotoWithoutIdle(message, 1000);
        File second = MessageAttachmentTest.takePhotoWithoutIdle(message, 1000);
        // Waiting for the second name and then for the finished text lets any repeated send happen
        // before the list is compared.
        Host.waitUntil("the second photo on the server", () -> server.ackAttachments("anna", id).contains(second.getName()));
        Host.waitUntil("the uploads finished", () -> Host.text(message, R.id.progressAttachments).equals(message.getString(R.string.sending_files_finished)));
        // An exact list, so a photo sent twice or out of order fails here.
        assertEquals(Arrays.asList(first.getName(), second.getName()), server.ackAttachments("anna", id));
    }
}
