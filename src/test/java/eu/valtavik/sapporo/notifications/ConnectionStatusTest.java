/*
 * Checks the sticky connection-status notification in both of its states. With the
 * status-notification preference on and a push just received, the service's foreground
 * notification must show the OK title on the status channel and open the launcher activity when
 * tapped. With the push and keep-alive times reset to zero, updateNotification must repost it with
 * the not-OK title on the error channel.
 */
package eu.valtavik.sapporo.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.ChatTest;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.service.ConnectionStatusNotificationService;
import eu.valtavik.sapporo.service.ForegroundNotificationService;
import eu.valtavik.stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectionStatusTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void stickyServiceShowsTheConnectionStateAndATapOpensTheLauncher() {
        ChatTest.loggedIn(server, "anna", "anna-pass-1");
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putBoolean(Host.app().getString(R.string.preferences_login_status_notification_key), true).apply();
        // A push received just now is what makes the first state OK.
        PreferencesHelper.setPushNotificationTimeReceived(Host.app(), System.currentTimeMillis());
        // started as Android restarts the START_STICKY service
        ConnectionStatusNotificationService service = Robolectric.buildService(ConnectionStatusNotificationService.class)
                .create().startCommand(0, 1).get();
        Notification sticky = shadowOf(service).getLastForegroundNotification();
        assertEquals(Host.app().getString(R.string.network_state_notification_ok_title), sticky.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("stickyStatusNotification2", sticky.getChannelId());
        // The tap must open the app's launcher activity.
        Intent tap = shadowOf(sticky.contentIntent).getSavedIntent();
        assertEquals(Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName()).getComponent(), tap.getComponent());
        // The default passed here is true, so the assertion holds only if the intent sets the
        // extra to false explicitly.
        assertFalse(tap.getBooleanExtra(ForegroundNotificationService.ACTION_UPDATE_USER, true));

        // Zeroing both receive times leaves no recent contact, which switches the notification to
        // the error state.
        PreferencesHelper.setPushNotificationTimeReceived(Host.app(), 0);
        PreferencesHelper.setLastKeepAliveTimeReceived(Host.app(), 0);
        ForegroundNotificationService.updateNotification(service);
        // The updated notification is read back from the manager under id 53.
        sticky = shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(53);
        assertEquals(Host.app().getString(R.string.network_state_notification_nok_title), sticky.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("stickyErrorNotification2", sticky.getChannelId());
    }
}
