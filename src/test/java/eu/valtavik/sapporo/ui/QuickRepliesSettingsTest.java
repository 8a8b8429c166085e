/*
 * Creates a message from ben on the server and logs anna in. In settings it opens the preference
 * pages reached through fragments and adds On my way through the add quick reply menu action. A
 * newly launched MessageActivity must not offer the reply until OK is tapped. Picking the reply
 * then must make anna's ack state on the server end in ok On my way.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.activity.MessageActivity;
import eu.valtavik.sapporo.ui.activity.SettingsActivity;
import eu.valtavik.sapporo.ui.activity.WelcomeActivity;
import eu.valtavik.stub.server.StubServer;

/** A quick reply added in the settings is offered on a message and sends its text as the answer. */
@RunWith(RobolectricTestRunner.class)
public class QuickRepliesSettingsTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void quickReplyAddedInSettingsAnswersAMessage() {
        // The returned id is used both to open the message and to read anna's ack state for it.
        long id = server.createMessage("ben", 10, "Water leak in hall B", "Close the main valve", 2);
        ChatTest.loggedIn(server, "anna", "anna-pass-1");
        Host.click(Host.waitFor(WelcomeActivity.class), R.id.skipButton);
        // Host.next is the message list started after the welcome screen is skipped.
        Activity list = Host.next();
        shadowOf(list).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = Host.waitFor(SettingsActivity.class);
        // The top settings list is a platform PreferenceFragment found by the tag "settings".
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("settings");
        ListView prefs = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < prefs.getAdapter().getCount(); i++) {
            Object entry = prefs.getAdapter().getItem(i);
            // Every preference that names a fragment is clicked, in list order. Plain preferences
            // are left alone.
            if (entry instanceof Preference && ((Preference) entry).getFragment() != null) {
                Host.clickItem(prefs, entry);
            }
        }
        Host.idle();
        // The opened page lives in the support fragment manager, unlike the platform fragment that
        // holds the list.
        assertNotNull(settings.getSupportFragmentManager().findFragmentById(R.id.container));
        shadowOf(settings).clickMenuItem(R.id.action_add_quick_reply);
        AlertDialog dialog = (AlertDialog) Host.waitForDialog("Add quick reply");
        ((EditText) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0)).setText("On my way");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // Back leaves the quick replies page before the settings activity is finished.
        settings.onBackPressed();
        Host.idle();
        settings.finish();
        Host.idle();

        MessageActivity.launch(list, id);
        Activity message = Host.next();
        // bOK in the screen dump shows the message's OK button is on screen.
        Host.waitUntil("the message", () -> Host.screen(message).contains("bOK"));
        // Before the message is answered, the quick reply must not be offered.
        assertFalse(Host.screen(message).contains("On my way"));
        Host.click(message, R.id.bOK);
        // After OK, the reply appears as a quoted text entry.
        Host.waitUntil("the quick reply after the answer", () -> Host.screen(message).contains("\"On my way\""));
        Host.rowWithText(message.getWindow().getDecorView(), "On my way").performClick();
        // The ack state ends with the answer ok and the reply text, separated by spaces.
        Host.waitUntil("the answer on the server", () -> server.ackState("anna", id).endsWith(" ok On my way"));
    }
}
