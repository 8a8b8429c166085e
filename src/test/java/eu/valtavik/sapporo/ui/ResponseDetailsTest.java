/*
 * Checks that a quick reply chosen after NOK reaches the server as text appended to the NOK
 * acknowledgement. The responses view must keep that text hidden until the acknowledgement switch
 * menu item is used. The message is created on the server, opened after login, and then opened
 * again as a second MessageActivity showing the responses tab.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.ui.activity.MessageActivity;
import eu.valtavik.stub.server.StubServer;

/** A quick reply sends its text with NOK; the responses tab shows skills, and the reply texts after "View details". */
@RunWith(RobolectricTestRunner.class)
public class ResponseDetailsTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void quickReplyTextShowsUnderViewDetails() {
        long id = server.createMessage("ben", 10, "Water leak in hall B", "Close the main valve", 2);
        // Quick replies are saved to preferences before launch, so their rows exist when the
        // message opens.
        PreferencesHelper.saveQuickReplies(Host.app(), Arrays.asList("On my way", "Valve is stuck"));
        Activity login = Host.launch();
        Host.logIn(login, server, "anna", "anna-pass-1");
        Host.waitUntil("login", login::isFinishing);
        MessageActivity.launch(Host.next(), id);
        Activity message = Host.next();
        Host.waitUntil("the message", () -> Host.screen(message).contains("Close the main valve"));
        Host.click(message, R.id.bNOK);
        // The reply row is clicked only after NOK has reached the server. The next wait expects
        // the reply text after nok in the same state string.
        Host.waitUntil("NOK on the server", () -> server.ackState("anna", id).contains(" nok"));
        Host.rowWithText(message.findViewById(R.id.llQuickReplyContainer), "Valve is stuck").performClick();
        Host.waitUntil("the text on the server", () -> server.ackState("anna", id).endsWith(" nok Valve is stuck"));

        // With these flags the activity opens on the responses tab, which is recognised by the
        // skills text first aid, boat.
        message.startActivity(MessageActivity.intent(message, id, true, false, false));
        Activity responses = Host.next();
        Host.waitUntil("the responses tab", () -> Host.screen(responses).contains("first aid, boat"));
        assertFalse(Host.screen(responses).contains("Valve is stuck"));
        shadowOf(responses).clickMenuItem(R.id.acknowledgement_switch);
        // After the switch, the reply text shows up quoted in the skills label of the
        // acknowledgement row, as Host.screen renders a view id followed by its text.
        Host.waitUntil("the reply text", () -> Host.screen(responses).contains("tvAckRowSkillsLabel \"Valve is stuck\""));
    }
}
