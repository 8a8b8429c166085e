/*
 * Logs in and delivers a VIEW intent for a meeting URL to the list, which must open JitsiActivity
 * for that room with the mic set to stay closed; Back then leaves the call. Next it opens a
 * message that has a video call and idles the clock until the call screen opens. That screen must
 * show the server's video room, with the mic set to stay open.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.ui.activity.JitsiActivity;
import eu.valtavik.sapporo.ui.activity.MessageActivity;
import eu.valtavik.sapporo.ui.activity.WelcomeActivity;
import eu.valtavik.stub.server.StubServer;

/** A meeting link opened in the app joins with the mic closed; an alarm's video room joins with the mic open once the cooldown after the last call has passed. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void meetingLinkAndAlarmVideoRoomOpenTheCall() {
        long id = server.createMessage("ben", 10, "Flood at pier 2", "Join the call", 3);
        server.addVideoCall(id);
        ChatTest.loggedIn(server, "anna", "anna-pass-1");
        Host.click(Host.waitFor(WelcomeActivity.class), R.id.skipButton);
        Activity list = Host.next();

        // onNewIntent is protected in Activity, so it is called through ReflectionHelpers, as if a
        // link had been opened while the list was running.
        ReflectionHelpers.callInstanceMethod(list, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://meet.example.com/team-room"))));
        Activity call = Host.next();
        assertTrue(call instanceof JitsiActivity);
        // The Jitsi screen here shows the room and the server URL on two lines, so this compares
        // the room name and the meeting host.
        assertTrue(Host.screen(call).contains("\"team-room\nhttps://meet.example.com\""));
        // The default of true means a missing extra fails the check, so the intent must carry
        // false; the later check uses a default of false for the same reason.
        assertFalse(call.getIntent().getBooleanExtra(JitsiActivity.EXTRA_KEEP_AUDIO_OPEN_ON_JOIN, true));
        call.onBackPressed();
        Host.next();

        MessageActivity.launchAtMeetWithMicOpen(list, id, false);
        Host.waitFor(MessageActivity.class);
        Activity[] front = new Activity[1];
        // Each check moves the main looper on by 200 ms of simulated time, so the cooldown passes
        // without real waiting. The array keeps the screen found, because the lambda cannot assign
        // to a local.
        Host.waitUntil("the call after the cooldown", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return (front[0] = Host.next()) instanceof JitsiActivity;
        });
        assertTrue(Host.screen(front[0]).contains("\"room-" + id + "\n" + server.baseUrl() + "video/\""));
        assertTrue(front[0].getIntent().getBooleanExtra(JitsiActivity.EXTRA_KEEP_AUDIO_OPEN_ON_JOIN, false));
    }
}
