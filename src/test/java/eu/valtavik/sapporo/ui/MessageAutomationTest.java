/*
 * Checks stopping a message's automation in two cases, and opening its target link. For a running
 * automation, confirming the stop pauses it on the server and the button reads Stopped. A tap on
 * the target address then starts a view intent whose URL carries a 32-character key. For an
 * automation the server completes after the screen opened, the stop shows an already-completed
 * toast and the button reads Done.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.activity.MessageActivity;
import eu.valtavik.stub.server.StubServer;

/** Stop an automation (also one the server has completed meanwhile) and open the target link with a document-hub key. */
@RunWith(RobolectricTestRunner.class)
public class MessageAutomationTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void stopAutomationAlreadyCompletedAndTargetLinkWithKey() {
        long id = server.sendTemplate("ben", 100);
        long completed = server.sendTemplate("ben", 100);
        Activity list = ChatTest.loggedIn(server, "anna", "anna-pass-1");

        Activity message = open(list, id);
        Button button = stopAutomation(message);
        Host.waitUntil("paused on the server", () -> server.automations(id).contains("\"paused\":true"));
        Host.waitUntil("the button", () -> "Stopped".equals(button.getText().toString()));

        Host.click(message, R.id.tvTargetAddress);
        Intent[] started = new Intent[1];
        // getNextStartedActivity consumes each intent it returns, so the loop keeps polling until
        // a view intent appears; the one-element array lets the lambda hand that intent out.
        Host.waitUntil("the browser", () -> Intent.ACTION_VIEW.equals((started[0] = shadowOf(message).getNextStartedActivity()) == null
                ? null : started[0].getAction()));
        assertTrue(started[0].getDataString(), started[0].getDataString().matches(
                server.baseUrl().replace(".", "\\.") + "mdohub/#keyAuth\\?target=packages/300&key=\\w{32}"));

        message.finish();
        Host.next();
        Activity other = open(list, completed);
        // Completed after the screen has loaded but before the stop, so the stop request meets an
        // automation the server has already completed.
        server.completeAutomations(completed);
        Button done = stopAutomation(other);
        Host.waitUntil("the toast", () -> other.getString(R.string.action_stopAutomation_AlreadyCompleted).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Done", done.getText().toString());
        assertTrue(server.automations(completed).contains("\"paused\":false"));
    }

    /**
     * Launches the message screen and waits until both its automation details and the stop button
     * are shown.
     */
    private static Activity open(Activity list, long id) {
        MessageActivity.launch(list, id);
        Activity message = Host.next();
        Host.waitUntil("the automation", () -> Host.screen(message).contains("Harbour road 1")
                && message.findViewById(R.id.fragment_message_automation_button) != null);
        return message;
    }

    /**
     * Taps the stop button, confirms the dialog found by its message text, and returns the button
     * so callers can read its new label.
     */
    private static Button stopAutomation(Activity message) {
        Button button = message.findViewById(R.id.fragment_message_automation_button);
        button.performClick();
        ((AlertDialog) Host.waitForDialog(message.getString(R.string.action_stopAutomation_Message)))
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return button;
    }
}
