/*
 * Runs anna's direct chat with ben under Robolectric against a StubServer. A message is shown when
 * the chat opens, and a second one arrives when the chat-poll alarm is fired. One message is
 * copied to the clipboard, an own message is deleted, and deleting a message already removed from
 * another device is refused with a toast. The helpers build on each other: send types text, taps
 * send and waits for message() to find the bubble with its Long id. contextItem long-presses that
 * bubble and picks a context-menu item by id, and deleteSelected confirms the delete dialog.
 * message() is also called from other test classes.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import eu.valtavik.sapporo.Poller;
import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.activity.NativeChatActivity;
import eu.valtavik.stub.server.StubServer;

/** The chat poll brings new messages; a message is copied, an own one deleted, and one already deleted elsewhere is refused. */
@RunWith(RobolectricTestRunner.class)
public class ChatMessageActionsTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    /** The chat's view of the message that shows the text, tagged with its id once the server has it. */
    static View message(Activity chat, String text) {
        // Starts from whatever view Host.rowWithText finds showing the text.
        View view = Host.rowWithText(chat.getWindow().getDecorView(), text);
        // Walks up until a view tagged with a Long is found, or until the parent is no longer a
        // View.
        while (view != null && !(view.getTag() instanceof Long) && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        // Gives null both when no row matches and when no ancestor carries a Long yet. Callers can
        // therefore wait for a bubble to gain its id or to vanish.
        return view != null && view.getTag() instanceof Long ? view : null;
    }

    private static void contextItem(Activity chat, String text, int item) {
        // message() must already find the bubble here; on null this line throws a
        // NullPointerException.
        message(chat, text).performLongClick();
        // The menu item is built from the id alone and passed in directly. In the test below, id 1
        // copies the message and id 4 selects it for the delete action.
        chat.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(item));
        // Lets the main looper run the item's action before the caller checks its effect.
        Host.idle();
    }

    private static void send(Activity chat, String text) {
        Host.type(chat, R.id.chatTextInputBox, text);
        View send = chat.findViewById(R.id.chatSendButton);
        long t = SystemClock.uptimeMillis();
        send.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        send.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        // Returns only once the bubble has its id tag, so later context actions act on a message
        // the server knows.
        Host.waitUntil(text + " sent", () -> message(chat, text) != null);
    }

    private static void deleteSelected(Activity chat) {
        // Clicks the delete action, then finds the confirmation dialog by its prompt text and
        // presses its positive button.
        Host.click(chat, R.id.action_delete);
        ((AlertDialog) Host.waitForDialog(chat.getString(R.string.confirm_delete_messages_dialog_prompt)))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void pollCopyDeleteAndDeleteOfAMessageNotFound() throws Exception {
        server.sendDirectChatMessage("ben", "anna", "Lunch at noon?");
        Activity list = ChatTest.loggedIn(server, "anna", "anna-pass-1");
        // Creates and starts the Poller once, with start id 1. Its scheduled alarms are what the
        // loop below fires.
        Robolectric.buildService(Poller.class, new Intent(Host.app(), Poller.class)).create().startCommand(0, 1);
        NativeChatActivity chat = ChatTest.openChat(list, "Ben Borg");
        Host.waitUntil("the message", () -> ChatTest.later(chat).contains("Lunch at noon?"));

        server.sendDirectChatMessage("ben", "anna", "Are you there?");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) chat.getSystemService(Context.ALARM_SERVICE));
        // Fires only alarms whose saved intent has key_extra_chat_start set to true, so other
        // scheduled alarms stay untouched.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (shadowOf(a.operation).getSavedIntent().getBooleanExtra("key_extra_chat_start", false)) {
                alarms.fireAlarm(a);
            }
        }
        Host.waitUntil("the polled message", () -> ChatTest.later(chat).contains("Are you there?"));

        contextItem(chat, "Lunch at noon?", 1);
        // Context item 1 must have put exactly the message text into the first item of the primary
        // clip.
        assertEquals("Lunch at noon?", ((ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());

        send(chat, "Oops");
        contextItem(chat, "Oops", 4);
        deleteSelected(chat);
        // Both conditions are needed: the "Oops" bubble is gone, and a "Deleted " marker shows in
        // its place.
        Host.waitUntil("the message deleted", () -> message(chat, "Oops") == null && Host.screen(chat).contains("Deleted "));
        // The server's list has lost "Oops" and keeps the two messages from ben in order.
        assertEquals(Arrays.asList("Lunch at noon?", "Are you there?"), server.directChatTexts("ben", "anna"));

        send(chat, "Yes");
        // Another device deletes "Yes" on the server by the id read from its bubble tag, while
        // this chat still shows it.
        new OtherDevice(server, "tablet-2", "Tablet").deleteChatMessage("anna", "anna-pass-1", (Long) message(chat, "Yes").getTag());
        contextItem(chat, "Yes", 4);
        deleteSelected(chat);
        String refused = chat.getString(R.string.delete_chat_messages_no_privileges_any);
        // The app's own delete of the already removed message must end in the no-privileges toast.
        Host.waitUntil("the refusal", () -> refused.equals(ShadowToast.getTextOfLatestToast()));
    }
}
