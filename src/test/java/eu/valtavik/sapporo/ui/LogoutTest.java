/*
 * Drives two logout paths through the UI. The first logs in, confirms from a second client that
 * the session works and taps the toolbar's logout item. It then checks that the login form returns
 * with an empty password, the stored login and client session are gone, the server rejects the
 * session and the next launch opens the login form. The second ends the session while the settings
 * screen covers the list, and checks that the list closes into the login form once it is shown
 * again.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.rest.RetrofitClient;
import eu.valtavik.sapporo.ui.activity.LoginActivity;
import eu.valtavik.sapporo.ui.activity.MessageListActivity;
import eu.valtavik.sapporo.ui.activity.SettingsActivity;
import eu.valtavik.sapporo.ui.activity.WelcomeActivity;
import eu.valtavik.stub.server.StubServer;

/** The user logs out from the message list's menu. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void theLogoutMenuItemEndsTheSessionAndOpensTheLoginForm() throws IOException {
        Activity login = Host.launch();
        Host.logIn(login, server, "anna", "anna-pass-1");
        Activity list = Host.waitFor(MessageListActivity.class);
        String session = RetrofitClient.getInstance(Host.app()).getSession();
        // This local shadows the server field, so the stub server is reached as this.server; the
        // object makes requests as a separate device with the session read above.
        OtherDevice server = new OtherDevice(this.server, "tablet-1", "Anna's tablet");
        // A 200 here proves the session works before logout, so the later 401 can only come from
        // the logout.
        assertEquals(200, server.statusOfGetUser(session));

        Toolbar toolbar = list.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_logout).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.action_logout, 0);

        Activity loginAgain = Host.waitFor(LoginActivity.class);
        assertTrue(list.isDestroyed());
        assertEquals("", Host.text(loginAgain, R.id.etPassword));
        assertEquals(View.VISIBLE, loginAgain.findViewById(R.id.bLogin).getVisibility());
        assertNull(PreferencesHelper.getLoginInfo(Host.app()));
        assertFalse(RetrofitClient.getInstance(Host.app()).isAuthenticated());
        // The server's answer is polled rather than read once; an IOException is rethrown
        // unchecked, so a failed request stops the wait with an error instead of a false.
        Host.waitUntil("the session closed on the server", () -> {
            try {
                return server.statusOfGetUser(session) == 401;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });

        assertTrue("the next start opens the login form", Host.launch() instanceof LoginActivity);
    }

    @Test
    public void theListComingBackAfterTheSessionEndedOpensTheLoginForm() {
        Activity list = ChatTest.loggedIn(server, "anna", "anna-pass-1");
        Host.click(Host.waitFor(WelcomeActivity.class), R.id.skipButton);
        Host.waitFor(MessageListActivity.class);
        ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        Activity settings = Host.waitFor(SettingsActivity.class);

        // Ends the session from code while settings is in front, so the list only finds out when
        // it becomes visible again after settings finishes.
        RetrofitClient.logout();
        Host.waitUntil("the session ended", () -> !RetrofitClient.getInstance(Host.app()).isAuthenticated());
        settings.finish();

        Host.waitFor(LoginActivity.class);
        assertTrue(list.isDestroyed());
    }
}
