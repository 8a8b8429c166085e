/*
 * Drives the app as user anna through a status change made in two places and then checks that
 * another user sees it. First the status is set from the settings' Availability row. Then the
 * floating status selector is switched on, and the status is changed again with the message list's
 * extended status button. Finally anna logs out, eve logs in, and eve's contacts page must show
 * anna's last status. The private find and tap helpers press views by their visible text, so rows
 * need no known id. The static, package-visible tapSetting and pick press settings rows and answer
 * status sheets.
 */
package eu.valtavik.sapporo.ui;

import android.app.Activity;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.activity.LoginActivity;
import eu.valtavik.sapporo.ui.activity.MessageListActivity;
import eu.valtavik.sapporo.ui.activity.SettingsActivity;
import eu.valtavik.sapporo.ui.activity.WelcomeActivity;
import eu.valtavik.stub.server.StubServer;

/** The own status is set in the settings and with the list's status button, and another user sees it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class OwnStatusTest {
    /**
     * Each test instance gets its own server from Host.server(), and stop() shuts it down after
     * the test.
     */
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Depth-first search for the first TextView whose whole text equals the given string, checking
     * each view before its children and the children in index order. A TextView matches whatever
     * its own visibility. Children are searched only when a ViewGroup is VISIBLE, so text inside
     * an INVISIBLE or GONE container is never found. Returns null when nothing matches.
     */
    private static TextView find(View view, String text) {
        // The match is exact on toString(), so surrounding spaces or a different case do not
        // match.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the clickable view around the text. */
    private static void tap(View root, String text) {
        // When the text is absent, find returns null and the isClickable() call below throws
        // NullPointerException, which fails the test here.
        View view = find(root, text);
        // Climbs from the matched text, starting with the match itself, to the nearest clickable
        // view and clicks that one instead of the label.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        Host.idle();
    }

    /** Taps the settings row with the title, as the list shows it once scrolled there. */
    static void tapSetting(Activity settings, String title) {
        // Each adapter item is cast to Preference, so a list holding any other item type fails
        // with ClassCastException.
        ListView list = settings.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // String.valueOf compares the title as text and turns a null title into "null" instead
            // of throwing.
            if (title.equals(String.valueOf(((Preference) list.getItemAtPosition(i)).getTitle()))) {
                // setSelection brings the row on screen first. getChildAt then needs the on-screen
                // index, which is the adapter position minus the first visible position: position
                // 7 with first visible 5 is child 2.
                list.setSelection(i);
                Host.idle();
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                Host.idle();
                return;
            }
        }
        // A title that is in no row fails the test, with the title as the message.
        throw new AssertionError(title);
    }

    static void pick(String status) {
        Host.waitForDialog(status);
        // The status text is looked up inside the dialog's own window, not the activity, so the
        // tap lands on the sheet's row.
        tap(Host.dialog().getWindow().getDecorView(), status);
        // The caller continues only once Host.dialog() reports no dialog.
        Host.waitUntil("the sheet closed", () -> Host.dialog() == null);
    }

    @Test
    public void statusFromSettingsAndStatusButtonReachesOtherUsersContacts() {
        // This list activity is used only for its toolbar menu below. The welcome screen is
        // skipped first.
        Activity list = ChatTest.loggedIn(server, "anna", "anna-pass-1");
        Host.click(Host.waitFor(WelcomeActivity.class), R.id.skipButton);
        Host.waitFor(MessageListActivity.class);
        ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        Activity settings = Host.waitFor(SettingsActivity.class);
        // The Availability row opens the status sheet, which pick answers with At lunch.
        tapSetting(settings, "Availability");
        pick("At lunch");
        // After this row is tapped and settings are closed, the test expects the
        // extended_status_fab to show the status.
        tapSetting(settings, "Floating status selector");
        settings.finish();
        // The message list is fetched again as back instead of reusing list.
        Activity back = Host.waitFor(MessageListActivity.class);
        // The check matches a screen-dump entry made of the view id followed by its quoted text.
        Host.waitUntil("the status button", () -> Host.screen(back).contains("extended_status_fab \"At lunch\""));

        Host.click(back, R.id.extended_status_fab);
        // The button opens the same kind of sheet, so pick serves both ways of setting the status.
        pick("Sick leave");
        Host.waitUntil("the new status on the button", () -> Host.screen(back).contains("extended_status_fab \"Sick leave\""));

        ((Toolbar) back.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_logout, 0);
        Activity login = Host.waitFor(LoginActivity.class);
        Host.logIn(login, server, "eve", "eve-pass-5");
        Activity eve = Host.waitFor(MessageListActivity.class);
        ((androidx.viewpager2.widget.ViewPager2) eve.findViewById(R.id.viewPager)).setCurrentItem(2, false);
        // (?s) lets . match line breaks, so the pattern asks for "Aalto Anna" and, anywhere after
        // it in the dump, a status_text entry reading Sick leave.
        Host.waitUntil("Anna's status in Eve's contacts", () -> Host.screen(eve).matches("(?s).*\"Aalto Anna\".*status_text \"Sick leave\".*"));
    }
}
