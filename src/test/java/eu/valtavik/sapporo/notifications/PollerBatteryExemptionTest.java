/*
 * Checks that a logged-in session without the battery-optimisation exemption posts a notification
 * on the poller error channel whose tap opens WelcomeActivity. It then checks that, once the
 * exemption is granted, the "Poller.Starter" work succeeds and starts Poller. pollerError finds
 * the notification by channel id on each call. The started-services queue is drained between the
 * two phases, so the last assertion sees only what the worker started.
 */
package eu.valtavik.sapporo.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;

import androidx.work.ListenableWorker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.valtavik.sapporo.Poller;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.ChatTest;
import eu.valtavik.sapporo.ui.activity.WelcomeActivity;
import eu.valtavik.stub.server.StubServer;

/** Without the battery-optimisation exemption the poller does not start, says so and retries once it is granted. */
@RunWith(RobolectricTestRunner.class)
public class PollerBatteryExemptionTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Scans the current active notifications on each call, because the list changes while
     * waitUntil polls. Returns null when none is on the channel.
     */
    private static StatusBarNotification pollerError() {
        for (StatusBarNotification n : ((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            if ("poller_error_channel".equals(n.getNotification().getChannelId())) {
                return n;
            }
        }
        return null;
    }

    @Test
    public void withoutExemptionItNotifiesAndStartsPollingWhenGranted() throws Exception {
        ChatTest.loggedIn(server, "anna", "anna-pass-1");
        Host.waitUntil("the poller notification", () -> pollerError() != null);
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(pollerError().getNotification().contentIntent).getSavedIntent().getComponent().getClassName());
        // The empty body is intended: each call pops one started service, so the loop empties the
        // queue. Without this, the final getNextStartedService could return a service started
        // before the exemption was granted.
        while (shadowOf(Host.app()).getNextStartedService() != null) {
        }

        shadowOf((PowerManager) Host.app().getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(Host.app().getPackageName(), true);
        // Host.runWork runs the named work directly, so its result can be compared with success().
        assertEquals(ListenableWorker.Result.success(), Host.runWork("Poller.Starter"));
        assertEquals(Poller.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
    }
}
