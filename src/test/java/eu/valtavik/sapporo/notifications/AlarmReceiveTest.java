/*
 * Polls messages of two priorities through the Poller and checks the notification each one gets
 * and the ringing a high one causes. Priority 1 must post on the low channel with no RingService
 * start. Priority 3 must post on the high channel, start RingService in the foreground and carry a
 * full-screen intent. Opening that intent shows FullscreenMessageNotification, whose dismiss
 * button finishes it and sends RingService a stop request, after which the service stops itself.
 * Before each test, battery optimisation is turned off and a user is logged in.
 */
package eu.valtavik.sapporo.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import eu.valtavik.sapporo.Poller;
import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.ChatTest;
import eu.valtavik.sapporo.service.RingService;
import eu.valtavik.sapporo.ui.activity.FullscreenMessageNotification;
import eu.valtavik.stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiveTest {
    private final StubServer server = Host.server();
    /**
     * Set in logIn() and read by notificationWith().
     */
    private NotificationManager notifications;

    @Before
    public void logIn() {
        shadowOf((PowerManager) Host.app().getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(Host.app().getPackageName(), true);
        notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        ChatTest.loggedIn(server, "anna", "anna-pass-1");
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Consumes recorded service starts in order until one targets the given class, dropping any
     * others. It returns null when the queue runs out, so a later call sees only starts made after
     * this one.
     */
    private static Intent started(Class<?> service) {
        Intent intent;
        while ((intent = shadowOf(Host.app()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Matches the text or the title against the given string. String.valueOf turns a missing extra
     * into "null", so a notification without those extras is compared without throwing.
     */
    private Notification notificationWith(String title) {
        for (android.service.notification.StatusBarNotification n : notifications.getActiveNotifications()) {
            if (String.valueOf(n.getNotification().extras.get(Notification.EXTRA_TEXT)).contains(title)
                    || String.valueOf(n.getNotification().extras.get(Notification.EXTRA_TITLE)).contains(title)) {
                return n.getNotification();
            }
        }
        return null;
    }

    private Notification poll(String title) {
        // The Poller is started by hand each time, since Robolectric does not run a started
        // service on its own.
        Robolectric.buildService(Poller.class, new Intent(Host.app(), Poller.class)).create().startCommand(0, 1);
        // time passes while it waits: alarm notifications are spaced a second apart
        Host.waitUntil("the notification", () -> {
            // Idling 100 ms per check moves the looper clock forward, so notifications spaced a
            // second apart can arrive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return notificationWith(title) != null;
        });
        return notificationWith(title);
    }

    @Test
    public void polledMessagesNotifyOnTheirPriorityChannelAndHighOnesRingFullScreenUntilDismissed() {
        server.createMessage("ben", 10, "Gas smell in lab 3", "Leave the building", 1);
        assertEquals("secapp_low_channel", poll("Gas smell in lab 3").getChannelId());
        // Checked right after the low poll, so any RingService start it made would still be
        // queued.
        assertNull(started(RingService.class));

        server.createMessage("ben", 10, "Fire in hall B", "Evacuate", 3);
        Notification n = poll("Fire in hall B");
        assertEquals("high_prio_channel_new", n.getChannelId());
        Intent ring = started(RingService.class);
        // Building the service from the captured intent gives the instance whose foreground
        // notification and stop state are checked below.
        RingService ringing = Robolectric.buildService(RingService.class, ring).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(ringing).getLastForegroundNotification());

        // The saved intent behind the full-screen PendingIntent is launched as an ordinary
        // activity.
        Activity alert = Host.start(shadowOf(n.fullScreenIntent).getSavedIntent());
        assertTrue(alert instanceof FullscreenMessageNotification);
        Host.click(alert, R.id.bDismiss);
        assertTrue(alert.isFinishing());
        Intent stop = started(RingService.class);
        assertEquals(RingService.ACTION_STOP, stop.getAction());
        // The stop intent is delivered by hand with a new start id, after which the service must
        // have called stopSelf.
        ringing.onStartCommand(stop, 0, 2);
        assertTrue(shadowOf(ringing).isStoppedBySelf());
    }
}
