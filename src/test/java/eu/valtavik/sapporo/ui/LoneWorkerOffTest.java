/*
 * Checks two ways the lone-worker widget stays off. With timers disabled for the company on the
 * server, a tap on the widget's start button starts the service. The service shows a
 * template-not-found toast and leaves the widget, the stored flag and the server timer off. After
 * a push of type usersettings, the widget shows its not-enabled title, and a tap then starts no
 * service at all.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.service.DeadMansWidgetService;
import eu.valtavik.sapporo.service.FCMReceiver;
import eu.valtavik.sapporo.widget.DeadMansWidgetProvider;
import eu.valtavik.stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PanicWidgetTest.HomeScreen.class)
public class LoneWorkerOffTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void timerTheServerHasNoTemplateForStaysOffAndACompanyWithoutTimersGetsNoStartButton() {
        Application app = Host.app();
        SosTest.logInWithALocation(server);
        server.companyFlag("anna", "enable_movement_timers", false);
        // Registers a widget instance of the provider with the lonework layout in the shadow
        // manager; update is called so the provider draws into it before the button is looked up.
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(DeadMansWidgetProvider.class, R.layout.lonework_widget);
        DeadMansWidgetProvider.update(app);
        Host.idle();
        View button = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.deadMansWidgetButton);
        button.performClick();
        Host.idle();
        // The tap only queues a start of the service; the queued start is run here so its server
        // request and toast can happen.
        Host.runStartedService(DeadMansWidgetService.class);
        Host.waitUntil("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.error_lonework_template_not_found), ShadowToast.getTextOfLatestToast());
        // Looked up again so the check reads the widget's views as drawn after the refusal, not
        // the reference taken before the tap.
        button = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.deadMansWidgetButton);
        assertEquals(app.getString(R.string.widget_dmw_start), ((TextView) button).getText().toString());
        assertFalse(PreferencesHelper.isDeadMansWidgetOn(app));
        assertFalse(server.movementTimerRunning("anna"));

        // Builds the messaging service and hands it a data message directly, as a push of type
        // usersettings would arrive.
        Robolectric.buildService(FCMReceiver.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("type", "usersettings").build());
        String off = app.getString(R.string.widget_dmw_not_enabled_title);
        Host.waitUntil(off, () -> off.equals(((TextView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget)
                .findViewById(R.id.deadMansWidgetButton)).getText().toString()));
        // Cleared so the null check below sees only a start caused by the next tap, not the one
        // from the earlier tap.
        shadowOf(app).clearStartedServices();
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.deadMansWidgetButton).performClick();
        Host.idle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
