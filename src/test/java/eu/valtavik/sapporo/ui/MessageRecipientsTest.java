/*
 * A logged-in user opens a message, adds one user through the recipients menu dialog and then
 * removes another. The stub server's ackState confirms each step: the test treats non-null as "is
 * a recipient" and null as "is not". In the recipients dialog the positive button opens the add
 * dialog and the negative button opens the remove dialog. Each of those is driven by search(),
 * which relies on loaded() to wait for rows.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.activity.MessageActivity;
import eu.valtavik.stub.server.StubServer;

/** Staff add a user to a message's recipients and remove another one through the recipients dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class MessageRecipientsTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void recipientsDialogAddsAndRemovesUsers() {
        long id = server.createMessage("ben", 10, "Water leak in hall B", "Close the main valve", 2);
        Activity login = Host.launch();
        Host.logIn(login, server, "anna", "anna-pass-1");
        // The login activity must finish first, so that Host.next() returns the activity that
        // follows it and not the login screen.
        Host.waitUntil("login", login::isFinishing);
        MessageActivity.launch(Host.next(), id);
        Activity message = Host.next();
        Host.waitUntil("the message", () -> Host.screen(message).contains("Close the main valve"));

        // clickMenuItem returns false when the item is missing or not handled, which fails the
        // test here.
        assertTrue(shadowOf(message).clickMenuItem(R.id.action_show_users));
        button(loaded(message, R.string.title_message_recipients), AlertDialog.BUTTON_POSITIVE).performClick();
        Dialog add = search(message, R.string.dialog_action_add_users_to_message, "Dan");
        // The screen dump pairs view ids with their texts, so this checks that the chosen row
        // shows the company name in parentheses.
        assertTrue(Host.screen(add).contains("company_name \"(Harbour Watch Demo)\""));
        button(add, AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitUntil("Dan added", () -> server.ackState("dan", id) != null);

        button(loaded(message, R.string.title_message_recipients), AlertDialog.BUTTON_NEGATIVE).performClick();
        Dialog remove = search(message, R.string.dialog_delete_users_from_message, "Carla");
        button(remove, AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitUntil("Carla removed", () -> server.ackState("carla", id) == null);
        // The user added earlier is still a recipient, so the removal affected only the tapped
        // row.
        assertTrue(server.ackState("dan", id) != null);
    }

    /** The dialog with the title, once its list shows a first person. */
    private static Dialog loaded(Activity activity, int title) {
        Dialog dialog = Host.waitForDialog(activity.getString(title));
        // The list-item name id appears in the dump only once at least one row has been laid out.
        Host.waitUntil("the list", () -> Host.screen(dialog).contains("contactListItemName"));
        return dialog;
    }

    private static View button(Dialog dialog, int which) {
        // The cast throws ClassCastException unless the dialog is an appcompat AlertDialog.
        return ((AlertDialog) dialog).getButton(which);
    }

    /** Searches the dialog with the title for the name and taps the one row left. */
    static Dialog search(Activity activity, int title, String name) {
        Dialog dialog = loaded(activity, title);
        RecyclerView rows = dialog.findViewById(R.id.dialog_contact_search_recyclerView);
        ((EditText) dialog.findViewById(R.id.dialog_contact_search_searchField)).setText(name);
        // The wait needs exactly one row, and that row must show the name; if two rows match, the
        // wait times out instead of tapping an arbitrary row.
        Host.waitUntil(name, () -> rows.getChildCount() == 1 && Host.rowWithText(rows, name) != null);
        Host.rowWithText(rows, name).performClick();
        // Lets the effects of the tap run before the caller presses a dialog button.
        Host.idle();
        return dialog;
    }
}
