/*
 * Exercises the sticky notification that NotificationButtonsService posts under id 123. One tap on
 * the Fire button followed by a second tap sends nothing, even after six seconds. A single tap
 * shows a countdown starting at 5. When it runs out, a message from anna starting with Fire alarm|
 * reaches the server and the button reads the sent string. Clicks are fed back to the same service
 * instance by hand, so the test controls each start command.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.service.NotificationButtonsService;
import eu.valtavik.stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PanicNotificationTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    /** The first button in the sticky notification as the status bar draws it (expanded). */
    private static TextView button() {
        Context app = Host.app();
        // Fetches the notification posted under id 123.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(123);
        // The expanded layout is inflated into a fresh FrameLayout on every call, so each read
        // sees the notification as it was last posted.
        View expanded = n.bigContentView.apply(app, new FrameLayout(app));
        return (TextView) expanded.findViewById(R.id.panic_button);
    }

    private static void tap(NotificationButtonsService service) {
        // Clicking the inflated button sends its pending intent. Robolectric only records that as
        // a started service and does not run the service.
        button().performClick();
        // The recorded intent is handed to the same service instance, with startId 1, as the
        // system would deliver it.
        service.onStartCommand(shadowOf(Host.app()).getNextStartedService(), 0, 1);
        Host.idle();
    }

    @Test
    public void notificationButtonSendsItsTemplateAfterTheCountdownUnlessTappedAgain() {
        SosTest.logInWithALocation(server);
        NotificationButtonsService service = Robolectric.buildService(NotificationButtonsService.class).create().get();
        // The plain start with a null intent and startId 0 is what posts the notification checked
        // below.
        service.onStartCommand(null, 0, 0);
        assertTrue(button().getText().toString(), button().getText().toString().equals("Fire"));
        tap(service);
        // The second tap, made while the countdown runs, is the one that must stop it.
        tap(service);
        // Six seconds of main-looper time pass, which is longer than the countdown that the later
        // check shows starting at 5.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // The cancelled countdown must leave nothing from anna on the server, and the button must
        // be back to Fire.
        assertNull(server.lastMessageFrom("anna"));
        assertTrue(button().getText().toString().equals("Fire"));

        tap(service);
        // Right after a single tap, the button text contains the countdown's starting 5.
        assertTrue(button().getText().toString(), button().getText().toString().contains("5"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Host.waitUntil("the message on the server", () -> server.lastMessageFrom("anna") != null);
        // The sent text starts with the template's title followed by the | separator.
        assertTrue(server.lastMessageFrom("anna"), server.lastMessageFrom("anna").startsWith("Fire alarm|"));
        Host.waitUntil("sent shown", () -> button().getText().toString().equals(Host.app().getString(R.string.sent)));
    }
}
