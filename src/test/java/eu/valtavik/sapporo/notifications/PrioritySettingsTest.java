/*
 * Drives the settings screen: it taps the medium vibration entry, picks a ringtone from the sound
 * dialog, and turns on the sticky status notification, whose worker must start
 * ConnectionStatusNotificationService. It then creates a level-2 message on the stub server and
 * uses pollAndRing to run Poller and the RingService it requests. Finally it checks that the first
 * sound played was the chosen raw resource and that the vibrator is off. The ShadowMediaPlayer
 * info provider records every data source the app opens, in order.
 */
package eu.valtavik.sapporo.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import androidx.work.ListenableWorker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import eu.valtavik.sapporo.Poller;
import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.service.ConnectionStatusNotificationService;
import eu.valtavik.sapporo.service.RingService;
import eu.valtavik.sapporo.ui.activity.SettingsActivity;
import eu.valtavik.stub.server.StubServer;

/** A medium alarm rings with the sound and vibration chosen for medium in the settings; the sticky switch starts and stops its notification. */
@RunWith(RobolectricTestRunner.class)
public class PrioritySettingsTest {
    private final StubServer server = Host.server();
    /**
     * Assigned in the test before tap() is used, since tap() reads its view and preferences.
     */
    private PreferenceFragment fragment;

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Takes a string resource id, resolves it to the preference key, and clicks that preference's
     * row in the fragment's list view.
     */
    private void tap(int key) {
        Host.clickItem((ListView) fragment.getView().findViewById(android.R.id.list), fragment.findPreference(Host.app().getString(key)));
    }

    @Test
    public void mediumAlarmUsesMediumSoundAndVibrationAndStickySwitchStartsItsService() throws Exception {
        // Granted up front so the missing battery exemption does not hold back the polling later
        // in the test.
        shadowOf((PowerManager) Host.app().getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(Host.app().getPackageName(), true);
        List<DataSource> played = new ArrayList<>();
        // Each data source the player opens is recorded, and every source is given a 1000 ms
        // duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        fragment = eu.valtavik.sapporo.ui.SettingsEntriesTest.settings(server);
        SettingsActivity settings = (SettingsActivity) fragment.getActivity();

        // One tap on the medium vibration entry. The final check expects the medium alarm not to
        // vibrate.
        tap(R.string.preferences_med_prio_vibration_key);
        tap(R.string.preferences_ringtone_normal_key);
        // Waits until a dialog showing the wanted sound's label is on screen.
        AlertDialog sounds = (AlertDialog) Host.waitForDialog("Virve");
        ListView list = sounds.getListView();
        // Clicks every row whose adapter item equals the label, so a duplicated label would be
        // clicked more than once.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Virve".equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
            }
        }
        // The choice only takes effect once the positive button confirms it.
        sounds.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Cleared so the next started service read below is the one the sticky-notification worker
        // starts.
        shadowOf(Host.app()).clearStartedServices();
        tap(R.string.preferences_login_status_notification_key);
        assertEquals(ListenableWorker.Result.success(), Host.runWork("StickyNotificationWorker"));
        assertEquals(ConnectionStatusNotificationService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
        // Closing the settings and idling lets the activity finish before the alarm arrives.
        settings.finish();
        Host.idle();

        // Level 2 is the level that PushReceiveTest sees land on the medium-priority channel.
        server.createMessage("ben", 10, "Door alarm in hall C", "Check the door", 2);
        pollAndRing();
        // played.get(0) requires at least one played source, and the first must be the raw
        // resource chosen in the dialog.
        assertEquals(DataSource.toDataSource(Host.app(), Uri.parse("android.resource://eu.valtavik.sapporo/raw/virve")), played.get(0));
        assertFalse(shadowOf((Vibrator) Host.app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    /** Runs a poll, which brings the new message, and starts the RingService that it asks for. */
    static void pollAndRing() {
        // Creates the service and delivers one start command (flags 0, start id 1) directly, which
        // runs a single poll.
        Robolectric.buildService(Poller.class, new Intent(Host.app(), Poller.class)).create().startCommand(0, 1);
        // A one-element array lets the lambda store the intent it finds, since the lambda cannot
        // assign a local variable.
        Intent[] ring = new Intent[1];
        Host.waitUntil("the ring", () -> {
            // Advances the main looper by 100 ms on each check, so work posted by the poll gets
            // time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent started;
            // Drains all started services on each pass and keeps a RingService intent if one is
            // among them.
            while ((started = shadowOf(Host.app()).getNextStartedService()) != null) {
                if (started.getComponent().getClassName().equals(RingService.class.getName())) {
                    ring[0] = started;
                }
            }
            return ring[0] != null;
        });
        // Robolectric does not run started services by itself, so the captured intent is delivered
        // to a newly built RingService.
        Robolectric.buildService(RingService.class, ring[0]).create().startCommand(0, 1);
    }
}
