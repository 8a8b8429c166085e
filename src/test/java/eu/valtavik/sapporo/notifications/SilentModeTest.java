/*
 * Turns on silent mode from the settings with an end time one minute ahead. It checks that the
 * stored end time is in the future and that a notification shows on the "silent_mode" channel. It
 * then finds the scheduled alarm whose PendingIntent has the SILENT_MODE_ENDED action and checks
 * its trigger time equals the stored value. Finally it waits in real time until that instant
 * passes, fires the alarm and checks that the notification is gone.
 */
package eu.valtavik.sapporo.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.widget.ListView;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.LocalTime;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.activity.SettingsActivity;
import eu.valtavik.stub.server.StubServer;

/** Silent mode set in the settings shows a notification until its time, when the app clears it. */
@RunWith(RobolectricTestRunner.class)
public class SilentModeTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    /**
     * True as soon as any active notification uses the silent_mode channel.
     */
    private static boolean silentNotificationShown() {
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            if ("silent_mode".equals(n.getNotification().getChannelId())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void silentUntilATimeShowsNotificationThatEndsAtThatTime() throws InterruptedException {
        PreferenceFragment fragment = eu.valtavik.sapporo.ui.SettingsEntriesTest.settings(server);
        SettingsActivity settings = (SettingsActivity) fragment.getActivity();
        String key = settings.getString(R.string.preferences_silent_key);
        // Clicking the silent preference opens the dialog with the time picker.
        Host.clickItem((ListView) fragment.getView().findViewById(android.R.id.list), fragment.findPreference(key));
        // silent until the next minute: the app keeps wall-clock time
        while (LocalTime.now().getSecond() > 55) {
            Thread.sleep(500);
        }
        // Only hour and minute are used, so 23:59 plus one minute becomes 00:00.
        LocalTime next = LocalTime.now().plusMinutes(1);
        TimePicker picker = Host.dialog().findViewById(R.id.time_picker);
        picker.setHour(next.getHour());
        picker.setMinute(next.getMinute());
        Host.dialog().findViewById(R.id.set_on).performClick();
        Host.idle();
        // Read under the same key as the preference. The default 0 would fail the next assertion.
        long until = PreferenceManager.getDefaultSharedPreferences(settings).getLong(key, 0);
        assertTrue(until > System.currentTimeMillis());
        assertTrue(silentNotificationShown());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) settings.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm end = null;
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            // Alarms set without a PendingIntent are skipped. If several match, the last one wins.
            if (a.operation != null && "eu.valtavik.sapporo.SILENT_MODE_ENDED".equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                end = a;
            }
        }
        // end stays null if no matching alarm was found, and reading it then throws.
        assertEquals(until, end.triggerAtTime);
        // Sleeps on the real clock until the end time has passed, so the app sees the end as
        // reached when the alarm fires. This can take about a minute.
        while (System.currentTimeMillis() < until) {
            Thread.sleep(200);
        }
        // Robolectric never fires alarms by itself, so fireAlarm sends the alarm's PendingIntent
        // here.
        alarms.fireAlarm(end);
        Host.idle();
        assertTrue(!silentNotificationShown());
    }
}
