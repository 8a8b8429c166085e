/*
 * Opens a direct chat that holds one incoming message, opens the mute dialog and recreates the
 * chat activity. The new instance must be a different object and no dialog may still be showing.
 * Muting from the new instance must then turn the toolbar item's title into the unmute text.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.activity.MessageListActivity;
import eu.valtavik.sapporo.ui.activity.NativeChatActivity;
import eu.valtavik.sapporo.ui.activity.WelcomeActivity;
import eu.valtavik.stub.server.StubServer;

/** The mute dialog open when the chat screen is recreated (e.g. the device turns) closes; the chat can be muted again. */
@RunWith(RobolectricTestRunner.class)
public class MuteChatRecreateTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void theMuteDialogClosesWhenTheChatScreenIsRecreated() {
        server.sendDirectChatMessage("ben", "anna", "Lunch at noon?");
        Activity list = ChatTest.loggedIn(server, "anna", "anna-pass-1");
        // The welcome pages open after login and must be skipped before the message list appears.
        Host.click(Host.waitFor(WelcomeActivity.class), R.id.skipButton);
        Host.waitFor(MessageListActivity.class);
        NativeChatActivity chat = ChatTest.openChat(list, "Ben Borg");
        Host.waitUntil("the chat loaded", () -> ChatTest.later(chat).contains("Lunch at noon?"));
        shadowOf(chat).clickMenuItem(R.id.mute_conversation);
        Host.waitForDialog(chat.getString(R.string.mute_conversation));

        chat.recreate();
        Host.idle();
        Activity turned = Host.next();
        // recreate() must produce a new activity instance for this check to pass.
        assertNotSame(chat, turned);
        assertNull(Host.dialog());
        Host.waitUntil("the chat loaded again", () -> ChatTest.later(turned).contains("Lunch at noon?"));

        shadowOf(turned).clickMenuItem(R.id.mute_conversation);
        ((AlertDialog) Host.waitForDialog(chat.getString(R.string.mute_conversation))).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // getTitle() returns a CharSequence, so it goes through String.valueOf before the
        // comparison with the string resource.
        assertEquals(turned.getString(R.string.unmute),
                String.valueOf(((Toolbar) turned.findViewById(R.id.toolbar)).getMenu().findItem(R.id.mute_conversation).getTitle()));
    }
}
