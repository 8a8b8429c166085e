package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.activity.MessageActivity;
import eu.valtavik.stub.server.StubServer;

/** The message list, a message and its responses in one run from the app's start: the app keeps its session in static fields. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void listMarksReceivedThenOpenMarksReadAndOkThenNokReachServerAndResponsesTab() {
        long id = server.createMessage("ben", 10, "Water leak in hall B", "Close the main valve", 2);
        server.createMessage("carla", 10, "Gate left open", "Check the east gate", 2);
        Activity list = ChatTest.loggedIn(server, "anna", "anna-pass-1");
        // The list shows the messages with their reply counts and reports them received.
        Host.waitUntil("the list", () -> Host.screen(list).contains("Gate left open"));
        Host.waitUntil("received mark", () -> server.ackState("anna", id).startsWith("true "));

        // A tap opens the message; it is marked read; OK reaches the server.
        MessageActivity.launch(list, id);
        Activity message = Host.next();
        assertTrue(message instanceof MessageActivity);
        Host.waitUntil("the message", () -> Host.screen(message).contains("Close the main valve"));
        Host.waitUntil("read mark", () -> server.ackState("anna", id).startsWith("true true"));
        Host.click(message, R.id.bOK);
        Host.waitUntil("OK on the server", () -> server.ackState("anna", id).contains(" ok"));

        // The answer is changed to NOK with a text in the change-response dialog.
        Host.click(message, R.id.bChangeResponse);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.rbNOK).performClick();
        ((EditText) dialog.findViewById(R.id.etMessage)).setText("Valve is stuck");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitUntil("NOK on the server", () -> server.ackState("anna", id).endsWith(" nok Valve is stuck"));

        // The responses tab (getAcknowledgements) lists the user under NOK.
        message.startActivity(MessageActivity.intent(message, id, true, false, false));
        Activity responses = Host.next();
        Host.waitUntil("the responses tab", () -> Host.screen(responses).contains("tvResponseCount \"1\"\n")
                && Host.screen(responses).contains("tvAckRowNameLabel \"Anna Aalto\""));
    }
}
