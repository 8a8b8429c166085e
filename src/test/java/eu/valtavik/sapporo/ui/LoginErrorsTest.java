/*
 * Steps through the login form's failure paths in order on one activity. First both fields are
 * empty, then the password is only spaces, then the password is wrong. After each submit the test
 * checks the field errors, the login button, and whether the activity stays open and login info
 * remains unsaved.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.stub.server.StubServer;

/** The login form's error paths: empty fields, a wrong password. */
@RunWith(RobolectricTestRunner.class)
public class LoginErrorsTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void emptyFieldsAreMarkedAndAWrongPasswordShowsTheTextOfSecappError() {
        Activity login = Host.launch();
        // With both fields empty each field gets its own error, and the visible button shows that
        // no sign-in started.
        Host.click(login, R.id.bLogin);
        assertEquals("Enter your username", error(login, R.id.etUsername));
        assertEquals("Enter your password", error(login, R.id.etPassword));
        assertEquals(View.VISIBLE, login.findViewById(R.id.bLogin).getVisibility());

        // The username carries the server address after '@', which points the login at the stub
        // server.
        Host.type(login, R.id.etUsername, "anna@" + server.baseUrl());
        // A password of only spaces counts as empty, while the username now passes.
        Host.type(login, R.id.etPassword, "   ");
        Host.click(login, R.id.bLogin);
        assertNull(error(login, R.id.etUsername));
        assertEquals("a password of spaces is empty", "Enter your password", error(login, R.id.etPassword));

        Host.type(login, R.id.etPassword, "not-annas-pass");
        Host.click(login, R.id.bLogin);
        // The password error is cleared once a real value is entered, and the wrong password is
        // only rejected by the server.
        assertNull(error(login, R.id.etPassword));
        Host.waitUntil("the sign-in error", () -> Host.screen(login).contains("Sign-in failed"));
        Host.waitUntil("the login button back", () -> login.findViewById(R.id.bLogin).getVisibility() == View.VISIBLE);
        assertFalse(login.isFinishing());
        // After a failed sign-in, no login info may be stored.
        assertNull(PreferencesHelper.getLoginInfo(Host.app()));
    }

    /**
     * Returns the field's error text, or null when no error is set.
     */
    private static String error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }
}
