package eu.valtavik.sapporo.notifications;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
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
        PrioritySettingsTest.pollAndRing();

        // the engine starts, but has no voice for the device's language and offers no other
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Host.idle();
        assertTrue(shadowOf(speech).isShutdown());
        assertNull(shadowOf(speech).getLastSynthesizeToFile());
    }
}
