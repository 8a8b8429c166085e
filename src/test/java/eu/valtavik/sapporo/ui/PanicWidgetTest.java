/*
 * Tests the home-screen panic widget that SapporoWidgetProvider fills. A Fire button tap opens the
 * WidgetAlarmActivity countdown. Cancelling it finishes the activity and sends nothing. Letting it
 * run sends anna's Fire template to the server and then starts MessageActivity. HomeScreen is
 * installed as the AppWidgetManager shadow for this class, so updates aimed at the provider as a
 * whole reach the widgets created in the test.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.RemoteViews;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;
import java.util.ArrayList;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.activity.MessageActivity;
import eu.valtavik.sapporo.ui.activity.WidgetAlarmActivity;
import eu.valtavik.sapporo.widget.SapporoWidgetProvider;
import eu.valtavik.stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PanicWidgetTest.HomeScreen.class)
public class PanicWidgetTest {
    /** The home screen's part that Robolectric leaves out: an update for the provider reaches each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class HomeScreen extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Forwards to the per-id overload, which the parent shadow already handles, once for
            // each id. With no widgets for the provider the id array is empty and nothing changes.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    /** Taps the widget's panic button with the given name, as the home screen would, and opens its countdown. */
    private static Activity tapWidgetButton(String name) {
        AppWidgetManager awm = AppWidgetManager.getInstance(Host.app());
        // Each call creates a new widget with the panic-buttons layout. Robolectric runs the
        // provider's update for it, and through HomeScreen that update lands on this id.
        int id = shadowOf(awm).createWidget(SapporoWidgetProvider.class, R.layout.widget_panic_buttons);
        ArrayList<View> found = new ArrayList<>();
        // The search ignores case and matches text that merely contains the name.
        shadowOf(awm).getViewFor(id).findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
        // The first match is tapped. A name that is on no button fails with
        // IndexOutOfBoundsException.
        found.get(0).performClick();
        Activity countdown = Host.next();
        assertTrue(String.valueOf(countdown), countdown instanceof WidgetAlarmActivity);
        return countdown;
    }

    @Test
    public void widgetButtonSendsItsTemplateAfterTheCountdownUnlessCancelledAndOpensTheMessage() {
        SosTest.logInWithALocation(server);
        Activity countdown = tapWidgetButton("Fire");
        // bCancel is pressed before any looper time passes, so the countdown has had no time to
        // fire.
        Host.click(countdown, R.id.bCancel);
        // Six seconds pass on the main looper so a countdown left running would have fired. The
        // activity must then be finishing, with nothing from anna on the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(countdown.isFinishing());
        assertNull(server.lastMessageFrom("anna"));

        // A second, new widget is used for the run that is allowed to finish.
        countdown = tapWidgetButton("Fire");
        // The countdown screen shows the template's instruction before anything is sent.
        assertTrue(Host.screen(countdown), Host.screen(countdown).contains("Gather at the main gate."));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Host.waitUntil("the message on the server", () -> server.lastMessageFrom("anna") != null);
        // The sent record is pipe-separated: title, description, instruction, then a 3 and further
        // fields that the check does not constrain.
        assertTrue(server.lastMessageFrom("anna"), server.lastMessageFrom("anna").startsWith("Fire alarm|Fire reported at the site.|Gather at the main gate.|3|"));
        Host.waitUntil("the message opens", () -> {
            // getNextStartedActivity removes each intent it returns, so polling moves through the
            // started activities. Any that are not MessageActivity are dropped on the way.
            Intent started = shadowOf(Host.app()).getNextStartedActivity();
            return started != null && started.getComponent().getClassName().equals(MessageActivity.class.getName());
        });
    }
}
