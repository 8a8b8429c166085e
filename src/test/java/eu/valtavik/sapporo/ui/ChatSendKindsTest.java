/*
 * Sends four kinds of content from anna's chat with ben and checks each on the server or on
 * screen. The kinds are a file picked through ACTION_GET_CONTENT, a camera photo, the last known
 * GPS location after a confirmation, and a voice note recorded while send is held. No real picker
 * or camera runs: the test reads the started intents, writes the files itself and hands results
 * back with receiveResult. Each send adds one entry to the server's text list, which grows from 1
 * to 5. File and photo entries have empty text.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.activity.NativeChatActivity;
import eu.valtavik.stub.server.StubServer;

/** A picked file and a camera photo are uploaded into the chat, the current location is sent as a message, and a voice note is recorded and sent. */
@RunWith(RobolectricTestRunner.class)
public class ChatSendKindsTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aFileAPhotoTheLocationAndAVoiceNoteAreSent() throws Exception {
        // Grants every permission the four flows ask for, so no runtime permission request
        // interrupts them.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        server.sendDirectChatMessage("ben", "anna", "Send the plan");
        Activity list = ChatTest.loggedIn(server, "anna", "anna-pass-1");
        NativeChatActivity chat = ChatTest.openChat(list, "Ben Borg");
        Host.waitUntil("the message", () -> ChatTest.later(chat).contains("Send the plan"));

        File plan = new File(chat.getCacheDir(), "plan.pdf");
        // The bytes only make the file non-empty; the upload is recognised by the file name shown
        // in the chat.
        Files.write(plan.toPath(), "%PDF-1.4 plan".getBytes());
        shadowOf(chat).clickMenuItem(R.id.action_send_file);
        ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(plan)));
        Host.waitUntil("the file in the chat", () -> ChatMessageActionsTest.message(chat, "plan.pdf") != null);

        Host.click(chat, R.id.chatCameraButton);
        ListView sources = ((AlertDialog) Host.dialog()).getListView();
        // The first entry of the source dialog's list leads to the camera, which the
        // ACTION_IMAGE_CAPTURE check below confirms.
        sources.performItemClick(sources.getAdapter().getView(0, null, sources), 0, 0);
        Host.idle();
        ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The app has already created an "img_" file in the cache for the camera to fill.
        // findFirst().get() throws if there is none.
        File photo = Arrays.stream(chat.getCacheDir().listFiles((dir, name) -> name.startsWith("img_"))).findFirst().get();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Writes a 40x30 JPEG at quality 90, so the photo file holds a decodable image.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data, so the app has to read the photo from the file it prepared.
        shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // Three entries: the first message, the file, and now the photo.
        Host.waitUntil("the photo on the server", () -> server.directChatTexts("ben", "anna").size() == 3);

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(60.5);
        here.setLongitude(24.25);
        here.setAccuracy(5);
        // The shared location comes from this last known GPS fix.
        shadowOf((LocationManager) chat.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        shadowOf(chat).clickMenuItem(R.id.action_share_location);
        ((AlertDialog) Host.waitForDialog(chat.getString(R.string.location_share_confirmation))).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitUntil("the location on the server", () -> server.directChatTexts("ben", "anna").size() == 4);
        // The location is sent as "latitude,longitude" text built from 60.5 and 24.25.
        assertEquals(Arrays.asList("Send the plan", "", "", "60.5,24.25"), server.directChatTexts("ben", "anna"));

        // Robolectric's media retriever knows only the durations it is given: the voice note's upload gets one of the next ids
        long last = (Long) ChatMessageActionsTest.message(chat, "plan.pdf").getTag();
        // Registers a 1500 ms duration for attachments/<id>.aac for the six ids from last+1 to
        // last+6.
        for (long id = last + 1; id < last + 7; id++) {
            ShadowMediaMetadataRetriever.addMetadata(new File(chat.getDir("attachments", Context.MODE_PRIVATE), id + ".aac").getAbsolutePath(),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
        }
        View button = chat.findViewById(R.id.chatSendButton);
        long t = SystemClock.uptimeMillis();
        // Holding send starts the recording; the button is not released until the up event further
        // down.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // 200 ms of looper time let recording begin and its "voice_" file appear in the cache.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Indexing [0] throws if no "voice_" file was created.
        File voice = chat.getCacheDir().listFiles((dir, name) -> name.startsWith("voice_"))[0];
        // Writes 2048 zero bytes so the recording file is not empty.
        Files.write(voice.toPath(), new byte[2048]);
        // Real time and main-looper time are both advanced while the button stays held, 1200 ms
        // and 1500 ms respectively.
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        t = SystemClock.uptimeMillis();
        // Releasing the button ends the recording and sends it.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        Host.waitUntil("the voice note on the server", () -> server.directChatTexts("ben", "anna").size() == 5);
        // Only a voice note's bubble shows its player, so look through all the bubbles for one that does.
        Host.waitUntil("the voice note in the chat", () -> {
            // Walks every child of the message container and looks inside each one for its voice
            // player view.
            ViewGroup messages = chat.findViewById(R.id.chatMainContainer);
            for (int i = 0; i < messages.getChildCount(); i++) {
                View note = messages.getChildAt(i).findViewById(R.id.voiceMessageView);
                if (note != null && note.getVisibility() == View.VISIBLE) {
                    return true;
                }
            }
            return false;
        });
    }
}
