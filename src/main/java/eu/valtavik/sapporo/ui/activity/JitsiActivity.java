/*
 * Opens a Jitsi conference in a subclass of the SDK's activity and holds back new launches for
 * three seconds after the last leave, using the shared static lastClose. If a launch comes too
 * soon, it shows a non-cancelable progress dialog and posts the start on the main looper after the
 * remaining wait. When launched with the mic kept open, it creates a VideoCallMuteOverrider and
 * passes it the SDK's local broadcasts about participants joining and leaving and about audio mute
 * changes. As JitsiMuteHandler it unmutes by sending the SDK's set-audio-muted broadcast. Before
 * each join it removes the SDK's log tree from Timber.
 */
package eu.valtavik.sapporo.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.valtavik.sapporo.misc.BuildConfig;
import eu.valtavik.sapporo.misc.TimberLogger;
import eu.valtavik.sapporo.videocall.JitsiMuteHandler;
import eu.valtavik.sapporo.videocall.VideoCallMuteOverrider;

import java.util.HashMap;

import org.jitsi.meet.sdk.BroadcastEvent;
import org.jitsi.meet.sdk.BroadcastIntentHelper;
import org.jitsi.meet.sdk.JitsiMeetActivity;
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions;
import org.jitsi.meet.sdk.log.JitsiMeetDefaultLogHandler;

import timber.log.Timber;

public class JitsiActivity extends JitsiMeetActivity implements JitsiMuteHandler {
    // Minimum time between leaving a conference and opening a new one
    private static final long COOLDOWN_MILLIS = 3000;

    /**
     * Static, so it is shared by every launch in the process. It is 0 until the first leave, so
     * the first launch waits for nothing.
     */
    private static long lastClose;

    public static final String EXTRA_KEEP_AUDIO_OPEN_ON_JOIN = "keep_audio_open_on_join";
    private boolean shouldKeepAudioOpenOnJoin = false;

    private VideoCallMuteOverrider videoCallMuteOverrider;

    /**
     * Registered in onCreate and unregistered in onDestroy. Events are dropped while no overrider
     * exists, that is when the mic-open launch was not used or after destroy.
     */
    private final BroadcastReceiver jitsiBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BroadcastEvent event = new BroadcastEvent(intent);
            if (videoCallMuteOverrider == null) return;
            switch (event.getType()) {
                case PARTICIPANT_JOINED:
                    videoCallMuteOverrider.participantJoined();
                    break;
                case PARTICIPANT_LEFT:
                    videoCallMuteOverrider.participantLeft();
                    break;
                case AUDIO_MUTED_CHANGED:
                    String rawMuted = intent.getStringExtra("muted");
                    // Only the exact string "true" counts as muted; null or any other value is
                    // passed as unmuted.
                    boolean isMuted = "true".equals(rawMuted);
                    videoCallMuteOverrider.audioMuteChanged(isMuted);
                    break;
            }
        }
    };

    /**
     * Returns the wait left: with lastClose at 10000 and now at 11200, it gives 10000 + 3000 -
     * 11200 = 1800 ms. A negative result means the cooldown has passed.
     */
    private static long canOpenInMillis() {
        long now = System.currentTimeMillis();
        long nextAllowedOpen = lastClose + COOLDOWN_MILLIS;
        return nextAllowedOpen - now;
    }

    public static void launch(Context context, JitsiMeetConferenceOptions conferenceOptions) {
        launch(context, conferenceOptions, false);
    }

    private static void launch(
            Context context,
            JitsiMeetConferenceOptions conferenceOptions,
            boolean keepMicOpen
    ) {
        Intent intent = new Intent(context, JitsiActivity.class);
        intent.setAction("org.jitsi.meet.CONFERENCE");
        intent.putExtra("JitsiMeetConferenceOptions", conferenceOptions);
        intent.putExtra(EXTRA_KEEP_AUDIO_OPEN_ON_JOIN, keepMicOpen);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        long canOpenInMillis = canOpenInMillis();
        // Only a strictly negative wait starts at once; exactly 0 still goes through the dialog
        // with a zero delay.
        if (canOpenInMillis < 0) {
            context.startActivity(intent);
        } else {
            ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.show();

            Handler handler = new Handler(Looper.getMainLooper());
            // The dialog is cancelled just before the start, after waiting out the cooldown left.
            handler.postDelayed(
                    () -> {
                        progressDialog.cancel();
                        context.startActivity(intent);
                    },
                    canOpenInMillis
            );
        }
    }

    /**
     * The only public way to set the keep-mic flag to true.
     */
    public static void launchWithMicOpen(Context context, JitsiMeetConferenceOptions conferenceOptions) {
        launch(context, conferenceOptions, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Let the content extend into the display cutout
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams
                            .LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        View decorView = getWindow().getDecorView();
        decorView.setBackgroundColor(Color.BLACK);

        // Allow app to display over the lockscreen
        BuildConfig buildConfig = new BuildConfig();
        if (buildConfig.sdkIntAtLeast(Build.VERSION_CODES.O_MR1)) {
            // These window calls exist from API 27, which the version check covers.
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }


        Intent intent = getIntent();
        if (intent != null) {
            shouldKeepAudioOpenOnJoin = intent.getBooleanExtra(EXTRA_KEEP_AUDIO_OPEN_ON_JOIN, false);
        }

        // Without this flag no overrider is made, and the receiver ignores every event.
        if (shouldKeepAudioOpenOnJoin) {
            videoCallMuteOverrider = new VideoCallMuteOverrider(this, new TimberLogger());
        }

        // Registered after the overrider is set up, so the first events can reach it.
        registerJitsiEventListener();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cleared before unregistering, so any broadcast still in flight is dropped by the null
        // check.
        videoCallMuteOverrider = null;
        unregisterJitsiEventListener();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    @Override
    protected void onConferenceWillJoin(HashMap<String, Object> data) {
        super.onConferenceWillJoin(data);
        // Runs on every join, after the superclass has handled the event.
        uprootJitsiLogHandler();
    }

    @Override
    protected void leave() {
        super.leave();
        // Recorded after the superclass leave; the next launch measures its cooldown from here.
        lastClose = System.currentTimeMillis();
    }

    @Override
    public void setUnmuted() {
        // Sends the SDK intent that sets audio muted to false.
        sendUnmuteBroadcast();
    }

    private void uprootJitsiLogHandler() {
        // Remove the Jitsi SDK's log tree from Timber
        for (int i = Timber.forest().size() - 1; i >= 0; i--) {
            try {
                Timber.Tree tree = Timber.forest().get(i);
                JitsiMeetDefaultLogHandler jitsiMeetDefaultLogHandler = (JitsiMeetDefaultLogHandler) tree;
                Timber.uproot(jitsiMeetDefaultLogHandler);
                Timber.i("Uprooted JitsiDefaultLogger");
            } catch (Exception ignored) {
                // not the Jitsi log handler
            }
        }
        // Logged whether or not any tree was removed.
        Timber.i("JitsiDefaultLogger already uprooted");
    }

    private void sendUnmuteBroadcast() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(BroadcastIntentHelper.buildSetAudioMutedIntent(false));
    }

    private void registerJitsiEventListener() {
        IntentFilter intentFilter = new IntentFilter();

        // Subscribes to the action of every BroadcastEvent type, though the receiver acts on only
        // three of them.
        BroadcastEvent.Type[] types = BroadcastEvent.Type.values();
        for (BroadcastEvent.Type type : types) {
            intentFilter.addAction(type.getAction());
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(jitsiBroadcastReceiver, intentFilter);
    }

    private void unregisterJitsiEventListener() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(jitsiBroadcastReceiver);
    }

}
