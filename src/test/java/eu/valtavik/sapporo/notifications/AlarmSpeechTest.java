package eu.valtavik.sapporo.notifications;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;

import eu.valtavik.sapporo.Poller;
import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.service.RingService;
import eu.valtavik.sapporo.ui.ChatTest;
import eu.valtavik.stub.server.StubServer;

/** A high alarm with text-to-speech on, on a device whose speech engine has no usable language: the speech is given up. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSpeechTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aSpokenAlarmWithNoUsableLanguageGivesUpTheSpeech() {
        shadowOf((PowerManager) Host.app().getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(Host.app().getPackageName(), true);
        ChatTest.loggedIn(server, "anna", "anna-pass-1");
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putBoolean(Host.app().getString(R.string.preferences_high_ringtone_text_to_speech), true).apply();
        server.createMessage("ben", 10, "Fire in hall B", "Evacuate", 3);
        Robolectric.buildService(Poller.class, new Intent(Host.app(), Poller.class)).create().startCommand(0, 1);
        Intent[] ring = new Intent[1];
        Host.waitUntil("the ring", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent started;
            while ((started = shadowOf(Host.app()).getNextStartedService()) != null) {
                if (started.getComponent().getClassName().equals(RingService.class.getName())) {
                    ring[0] = started;
                }
            }
            return ring[0] != null;
        });
        Robolectric.buildService(RingService.class, ring[0]).create().startCommand(0, 1);

        // the engine starts, but has no voice for the device's language and offers no other
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Host.idle();
        assertTrue(shadowOf(speech).isShutdown());
        assertNull(shadowOf(speech).getLastSynthesizeToFile());
    }
}
