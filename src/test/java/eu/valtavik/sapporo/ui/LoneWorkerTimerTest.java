/*
 * Runs a full movement-timer cycle through the lone-worker widget, with an 8-second timer set on
 * the server and a shadow accelerometer registered. A tap starts the service, and the widget shows
 * stop and a time left that falls. Accelerometer readings at about 6 seconds keep the alarm from
 * firing at the original 8 seconds, though the server still gets a has-not-moved message later. A
 * second tap, delivered to the same service, stops the timer on the server.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.service.DeadMansWidgetService;
import eu.valtavik.sapporo.widget.DeadMansWidgetProvider;
import eu.valtavik.stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PanicWidgetTest.HomeScreen.class)
public class LoneWorkerTimerTest {
    private final StubServer server = Host.server();
    private int widget;

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Reads the current text of a view inside the widget, looking the widget's view up afresh on
     * each call so redraws are seen.
     */
    private String shown(int id) {
        return ((TextView) shadowOf(AppWidgetManager.getInstance(Host.app())).getViewFor(widget).findViewById(id)).getText().toString();
    }

    /**
     * Waits until more than the given seconds have passed since start in wall-clock time; with 6
     * it returns once over 6000 ms have elapsed.
     */
    private static void waitSeconds(long start, double seconds) {
        Host.waitUntil(seconds + " s", () -> System.currentTimeMillis() - start > seconds * 1000);
    }

    @Test
    public void widgetStartsTheTimerMovementPutsTheServersAlarmOffAndStopEndsIt() {
        Application app = Host.app();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        server.movementTimer("anna", 8, true);
        SosTest.logInWithALocation(server);
        widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(DeadMansWidgetProvider.class, R.layout.lonework_widget);
        DeadMansWidgetProvider.update(app);
        Host.idle();
        assertEquals(app.getString(R.string.widget_dmw_start), shown(R.id.deadMansWidgetButton));

        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.deadMansWidgetButton).performClick();
        Host.idle();
        // Taken right after the tap, so the 6 and 10 second marks below are measured from the
        // timer's start, give or take the service's start-up.
        long start = System.currentTimeMillis();
        DeadMansWidgetService service = Host.runStartedService(DeadMansWidgetService.class);
        Host.waitUntil("started", () -> shown(R.id.deadMansWidgetButton).equals(app.getString(R.string.widget_dmw_stop)));
        assertTrue(server.movementTimerRunning("anna"));
        assertEquals("8 s", shown(R.id.timeExpired));
        Host.waitUntil("time left counts down", () -> !shown(R.id.timeExpired).equals("8 s"));

        waitSeconds(start, 6);
        // Two readings with different z values are sent at about 6 seconds, before the 8-second
        // timer runs out.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.8f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 8f}).build());
        waitSeconds(start, 10);
        // At 10 seconds the original 8 would have passed, so no message yet shows that the
        // readings moved the deadline; the alarm message then comes later.
        assertNull(server.lastMessageFrom("anna"));
        Host.waitUntil("the alarm", () -> server.lastMessageFrom("anna") != null);
        assertTrue(server.lastMessageFrom("anna"), server.lastMessageFrom("anna").contains("has not moved"));

        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.deadMansWidgetButton).performClick();
        Host.idle();
        // The second tap queues another start of the service; it is delivered to the same instance
        // with start id 2, as the second start.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        Host.waitUntil("stopped", () -> shown(R.id.deadMansWidgetButton).equals(app.getString(R.string.widget_dmw_start)));
        assertFalse(server.movementTimerRunning("anna"));
    }
}
