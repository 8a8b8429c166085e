/*
 * Checks that a stored session the server has forgotten ends in a logout. After a normal login,
 * the server is restarted on the same port from its data file, and the app is launched again into
 * the message list. Its next request with a body is answered 401. The test then expects the login
 * screen, a cleared stored login, an unauthenticated client and a sign-in error notification.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.rest.RetrofitClient;
import eu.valtavik.sapporo.ui.activity.LoginActivity;
import eu.valtavik.sapporo.ui.activity.MessageListActivity;
import eu.valtavik.stub.server.StubServer;

/** The server no longer knows the session; the next request with a body gets a 401 and logs out. */
@RunWith(RobolectricTestRunner.class)
public class LogoutOn401Test {
    private StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void a401ToARequestWithABodyLogsOutAndTellsTheUser() {
        server.createMessage("ben", 10, "Water leak in hall B", "Close the main valve", 2);
        Activity login = Host.launch();
        Host.logIn(login, server, "anna", "anna-pass-1");
        Activity list = Host.waitFor(MessageListActivity.class);
        Host.waitUntil("the message list", () -> Host.screen(list).contains("Water leak in hall B"));

        // The port is kept so the restarted server answers at the address the app already uses,
        // while its state comes only from the data file.
        int port = server.port();
        server.stop();
        server = StubServer.start(port, Paths.get("stubs/server/data.json"));

        Activity again = Host.launch();
        // Still logged in locally, the launch goes straight to the list; the 401 arrives
        // afterwards and closes this activity.
        assertTrue("the app starts with the stored session", again instanceof MessageListActivity);
        Host.waitFor(LoginActivity.class);
        assertTrue(again.isDestroyed());
        assertNull(PreferencesHelper.getLoginInfo(Host.app()));
        assertFalse(RetrofitClient.getInstance(Host.app()).isAuthenticated());
        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        boolean told = false;
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            // String.valueOf turns a missing text into "null", so a notification without text
            // fails the match instead of throwing; any one matching notification sets told.
            told |= "Sign-in error".equals(n.extras.getString(Notification.EXTRA_TITLE))
                    && "Sign in again to continue.".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        assertTrue("the sign-in error notification", told);
    }
}
