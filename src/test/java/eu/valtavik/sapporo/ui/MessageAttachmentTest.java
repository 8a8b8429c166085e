/*
 * Drives the attachment flow of a message screen through a faked camera. A 1000-byte photo must
 * land on the server as a .jpg, and a 200 MB one must be refused with a size toast. With the
 * server stopped, a photo must leave a resend button while the server still lists one attachment.
 * The camera is played by finding the empty file the app made, sizing it and returning an OK
 * result.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.activity.MessageActivity;
import eu.valtavik.stub.server.StubServer;

/** A photo reaches the response on the server; a file of 200 MB is refused; a failed upload offers a resend. */
@RunWith(RobolectricTestRunner.class)
public class MessageAttachmentTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void photoUploadsTooLargeIsRefusedAndFailedUploadOffersResend() throws Exception {
        long id = server.createMessage("ben", 10, "Water leak in hall B", "Close the main valve", 2);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.CAMERA);
        Activity login = Host.launch();
        Host.logIn(login, server, "anna", "anna-pass-1");
        Host.waitUntil("login", login::isFinishing);
        MessageActivity.launch(Host.next(), id);
        Activity message = Host.next();
        Host.waitUntil("the message", () -> Host.screen(message).contains("Close the main valve"));

        takePhoto(message, 1000);
        Host.waitUntil("the photo on the server", () -> server.ackAttachments("anna", id).size() == 1);
        assertTrue(server.ackAttachments("anna", id).get(0).endsWith(".jpg"));

        // 200 × 1024 × 1024 = 209,715,200 bytes, which the toast is expected to show as 200.0 MB.
        takePhoto(message, 200L * 1024 * 1024);
        Host.waitUntil("the size toast", () -> message.getString(R.string.chat_message_send_failed_maxFilesize, "200.0 MB")
                .equals(ShadowToast.getTextOfLatestToast()));

        // With the server stopped, the next upload cannot reach it, so the resend button must
        // appear and the count stays at one.
        server.stop();
        takePhoto(message, 1000);
        Host.waitUntil("the resend button", () -> message.findViewById(R.id.resendAttachments).getVisibility() == View.VISIBLE);
        assertEquals(1, server.ackAttachments("anna", id).size());
    }

    /** Taps the photo button, picks the camera and plays the camera app, which writes a file of the size. */
    private static void takePhoto(Activity message, long size) throws Exception {
        takePhotoWithoutIdle(message, size);
        Host.idle();
    }

    /** The same steps with the main looper not run, so the answers of earlier uploads wait; returns the photo's file. */
    static File takePhotoWithoutIdle(Activity message, long size) throws Exception {
        message.findViewById(R.id.bTakePhoto).performClick();
        ListView items = ((AlertDialog) Host.dialog()).getListView();
        // Clicks the first entry of the chooser dialog, which must be the camera, since the next
        // check expects an image-capture intent.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        ShadowActivity.IntentForResult camera = shadowOf(message).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Earlier photos already have content, so the zero-length img_ file is the one the app
        // just created for the camera to write into.
        File photo = Arrays.stream(message.getCacheDir().listFiles((dir, name) -> name.startsWith("img_")))
                .filter(file -> file.length() == 0).findFirst().get();
        try (RandomAccessFile out = new RandomAccessFile(photo, "rw")) {
            // setLength grows the file to the given size without the test writing each byte, which
            // keeps the 200 MB case quick.
            out.setLength(size);
        }
        // The result carries no data because the photo is already in the file the app named.
        shadowOf(message).receiveResult(camera.intent, Activity.RESULT_OK, null);
        return photo;
    }
}
