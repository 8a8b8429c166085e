/*
 * Creates a message on the stub server, logs in with a password and waits for the login screen to
 * finish. It then checks that the next activity is the message list and that the list shows the
 * message's title.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.activity.MessageListActivity;
import eu.valtavik.stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void logInWithPasswordOpensMessageListWithTheUsersMessages() {
        // The message is created before launch, so it is already on the server when the list first
        // loads.
        server.createMessage("ben", 10, "Water leak in hall B", "Close the main valve", 2);
        Activity login = Host.launch();
        Host.logIn(login, server, "anna", "anna-pass-1");
        // The login activity finishing marks the hand-over, and the next started activity must
        // then be the message list.
        Host.waitUntil("login", login::isFinishing);
        Activity list = Host.next();
        assertTrue(list instanceof MessageListActivity);
        Host.waitUntil("the message in the list", () -> Host.screen(list).contains("Water leak in hall B"));
    }
}
