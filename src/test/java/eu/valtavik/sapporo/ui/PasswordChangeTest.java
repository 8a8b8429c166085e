/*
 * Logs in as dan, whom the server answers by requiring a new password, and walks the change
 * dialog. OK stays disabled while the fields are empty or differ. A too-short but matching
 * password brings a second dialog. A long enough one reaches the message list. A separate
 * OtherDevice login with the new password must then return status 1, which shows the server kept
 * it.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.activity.MessageListActivity;
import eu.valtavik.stub.server.StubServer;

/** The server wants a new password before the login (status 4). */
@RunWith(RobolectricTestRunner.class)
public class PasswordChangeTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aTooShortPasswordIsAskedAgainAndANewOneLogsIn() throws IOException {
        Activity login = Host.launch();
        Host.logIn(login, server, "dan", "dan-old-pass");

        Dialog dialog = Host.waitForDialog("Password change required");
        Button ok = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        // OK starts disabled while both fields are empty.
        assertFalse(ok.isEnabled());
        setPasswords(dialog, "short", "shorter");
        assertFalse("the two passwords differ", ok.isEnabled());
        setPasswords(dialog, "short", "short");
        // The dialog enables OK for any two equal entries. The length is judged only after the
        // click, when the second dialog comes up.
        assertTrue(ok.isEnabled());
        ok.performClick();

        // The second dialog is found by its title and has the same password1 and password2 fields,
        // since setPasswords looks them up by id on it.
        Dialog again = Host.waitForDialog("The password is too short");
        setPasswords(again, "dan-new-pass-4", "dan-new-pass-4");
        ((AlertDialog) again).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Host.waitFor(MessageListActivity.class);
        OtherDevice tablet = new OtherDevice(server, "tablet-4", "Dan's tablet");
        // Logging in from a second device id with the new password must give status 1.
        assertEquals(1, tablet.logIn("dan", "dan-new-pass-4").get("status").getAsInt());
    }

    /**
     * Fills both fields of the given dialog. If a dialog lacks either id, the cast value is null
     * and setText throws NullPointerException.
     */
    private static void setPasswords(Dialog dialog, String first, String second) {
        ((EditText) dialog.findViewById(R.id.password1)).setText(first);
        ((EditText) dialog.findViewById(R.id.password2)).setText(second);
        Host.idle();
    }
}
