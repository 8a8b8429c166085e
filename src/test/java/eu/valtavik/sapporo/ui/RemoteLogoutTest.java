/*
 * Logs anna in, queues a notification of type logout for her on the server and runs the Poller
 * service once. The test then requires the login screen, the old message list destroyed, no stored
 * login info, and a posted notification whose title or text is You were signed out remotely.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.PowerManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import eu.valtavik.sapporo.Poller;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.ui.activity.LoginActivity;
import eu.valtavik.sapporo.ui.activity.MessageListActivity;
import eu.valtavik.stub.server.StubServer;

/** A "logout" notification that the poll brings logs the user out. */
@RunWith(RobolectricTestRunner.class)
public class RemoteLogoutTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aLogoutNotificationFromThePollLogsOut() {
        // The app's package is marked as exempt from battery optimisations before anything is
        // launched.
        shadowOf((PowerManager) Host.app().getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(Host.app().getPackageName(), true);
        Activity login = Host.launch();
        Host.logIn(login, server, "anna", "anna-pass-1");
        Activity list = Host.waitFor(MessageListActivity.class);

        // The queued notification carries only its type.
        server.queueNotification("anna", Map.of("type", "logout"));
        // The Poller run is what fetches the queued notification from the server.
        Host.runStartedService(Poller.class);

        Host.waitFor(LoginActivity.class);
        assertTrue(list.isDestroyed());
        assertNull(PreferencesHelper.getLoginInfo(Host.app()));
        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        boolean told = false;
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            // The |= folds over every posted notification, so any one of them with the message in
            // EXTRA_TEXT or EXTRA_TITLE passes. String.valueOf turns a missing extra into "null",
            // which never equals the message.
            told |= "You were signed out remotely".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))
                    || "You were signed out remotely".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        assertTrue("the remote logout notification", told);
    }
}
