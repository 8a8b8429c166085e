/*
 * Sends Ben's image into the direct chat before anna logs in. The test then opens the chat's
 * attachment gallery and taps the first tile. In the viewer dialog it long-presses the image and
 * confirms saving, then expects the saved toast.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.activity.MediaGalleryActivity;
import eu.valtavik.stub.server.StubServer;

/** A chat's media gallery lists its image attachment and opens it in the image viewer, where a long press saves it. */
@RunWith(RobolectricTestRunner.class)
public class ChatGalleryTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void theGalleryListsAChatImageAndOpensIt() throws Exception {
        server.sendDirectChatImage("ben", "anna", "harbour.png");
        Activity list = ChatTest.loggedIn(server, "anna", "anna-pass-1");
        Activity chat = ChatTest.openChat(list, "Ben Borg");
        // One-slot array so the lambda can hand the activity it opened back to the test.
        Activity[] shown = new Activity[1];
        // Each retry opens the gallery from the chat menu. If the gallery names harbour.png it is
        // kept; otherwise it is finished and the chat is waited for before the next try.
        Host.waitUntil("the image in the gallery", () -> {
            shadowOf(chat).clickMenuItem(R.id.action_show_attachments);
            shown[0] = Host.next();
            if (Host.screen(shown[0]).contains("harbour.png")) {
                return true;
            }
            shown[0].finish();
            Host.next();
            return false;
        });
        Activity gallery = shown[0];
        assertTrue(gallery instanceof MediaGalleryActivity);
        RecyclerView grid = gallery.findViewById(R.id.attachments_list);
        // The first child of the grid is the chat's only attachment.
        grid.getChildAt(0).performClick();
        Host.waitUntil("the image viewer", () -> Host.dialog() != null && Host.dialog().findViewById(R.id.imageView) != null);
        Host.dialog().findViewById(R.id.imageView).performLongClick();
        ((AlertDialog) Host.waitForDialog(gallery.getString(R.string.dialog_save_image))).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String saved = gallery.getString(R.string.dialog_image_saving_saved);
        Host.waitUntil("the image saved", () -> saved.equals(ShadowToast.getTextOfLatestToast()));
    }
}
