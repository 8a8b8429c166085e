/*
 * Builds Jitsi conference options from a server string and a room name, then opens JitsiActivity
 * with them. The public start methods go through generateMeetOptionsFrom, which checks for null
 * and parses the URL. getMeetOptions then sets the display name, feature flags, toolbar and
 * initial mute state. A null argument gives null options, so nothing is launched. A malformed
 * server string throws instead.
 */
package eu.valtavik.sapporo.videocall;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.ui.activity.JitsiActivity;

import java.net.MalformedURLException;
import java.net.URL;

import org.jitsi.meet.sdk.JitsiMeetConferenceOptions;
import org.jitsi.meet.sdk.JitsiMeetUserInfo;

import timber.log.Timber;

public class VideoCallLauncher {

    private final Context context;

    public VideoCallLauncher(final Context context) {
        this.context = context;
    }

    public void startVideoCallWithMicClosed(VideoCallDataProvider videoCallDataProvider) {
        final String server = videoCallDataProvider.getServer();
        final String room = videoCallDataProvider.getRoom();

        // Returning here logs nothing, unlike the null check in generateMeetOptionsFrom.
        if ((server != null) && (room != null)) {
            startVideoCallWithMicClosed(server, room);
        }
    }

    /**
     * The options are null only when an argument is null. A malformed server string throws rather
     * than returning null.
     */
    public void startVideoCallWithMicClosed(final String serverUrlString, final String videoCallRoom) {
        JitsiMeetConferenceOptions options = generateMeetOptionsFrom(serverUrlString, videoCallRoom, false);

        if (options != null) {
            JitsiActivity.launch(context, options);
        }
    }

    /**
     * Takes the same path as the closed-mic variant, but audio joins unmuted and the activity
     * starts through launchWithMicOpen.
     */
    public void startVideoCallWithMicOpen(final String serverUrlString, final String videoCallRoom) {
        JitsiMeetConferenceOptions options = generateMeetOptionsFrom(serverUrlString, videoCallRoom, true);

        if (options != null) {
            JitsiActivity.launchWithMicOpen(context, options);
        }
    }

    /**
     * The display name comes from stored preferences. The flag list turns off streaming,
     * recording, invite, calendar, screen sharing, picture-in-picture and car mode, and keeps
     * meeting passwords and reactions.enabled on.
     */
    private JitsiMeetConferenceOptions getMeetOptions(final URL serverUrl,
                                                      final String room,
                                                      final boolean keepAudioOpenOnJoin) {
        JitsiMeetUserInfo userInfo = new JitsiMeetUserInfo();
        userInfo.setDisplayName(PreferencesHelper.getUsersName(context));

        boolean prejoinEnabledValue = getPrejoinEnabledValue(context);

        JitsiMeetConferenceOptions.Builder optionsBuilder = new JitsiMeetConferenceOptions.Builder()
                .setServerURL(serverUrl)
                .setRoom(room)
                .setUserInfo(userInfo)
                .setFeatureFlag("live-streaming.enabled", false)
                .setFeatureFlag("meeting-password.enabled", true)
                .setFeatureFlag("lobby-mode.enabled", false)
                .setFeatureFlag("security-options.enabled", true)
                .setFeatureFlag("recording.enabled", false)
                .setFeatureFlag("video-share.enabled", false)
                .setFeatureFlag("invite.enabled", false)
                .setFeatureFlag("calendar.enabled", false)
                .setFeatureFlag("reactions.enabled", true)
                .setFeatureFlag("android.screensharing.enabled", false)
                .setFeatureFlag("call-integration.enabled", false)
                .setFeatureFlag("pip.enabled", false)
                .setFeatureFlag("livestreaming", false)
                .setFeatureFlag("mute-video-everyone", false)
                .setFeatureFlag("security", false)
                .setFeatureFlag("download", false)
                .setFeatureFlag("embedmeeting", false)
                .setFeatureFlag("recording", false)
                .setFeatureFlag("select-background", false)
                .setFeatureFlag("shareaudio", false)
                .setFeatureFlag("sharevideo", false)
                .setFeatureFlag("invite", false)
                .setFeatureFlag("reactions", false)
                .setFeatureFlag("car-mode.enabled", false)

                // Pre join page is shown when the mic or camera permission is missing
                .setFeatureFlag("prejoinpage.enabled", prejoinEnabledValue);

        // The builder is changed in place, so the return value of this chain does not need to be
        // reassigned.
        if (Build.VERSION.SDK_INT < 28) { // API 28 == Android P == SDK 28
            // Audio only, without video, below Android P
            optionsBuilder.setFeatureFlag("audio-only.enabled", true)
                    .setFeatureFlag("video-mute.enabled", false)
                    .setAudioOnly(true);
        }

        // Limits the toolbar to these six buttons through a config override rather than a feature
        // flag.
        String[] toolbarButtons = new String[]{
                "microphone", "camera", "chat", "hangup", "tileview", "overflowmenu"};
        optionsBuilder.setConfigOverride("toolbarButtons", toolbarButtons);

        // Video always starts muted. Audio starts muted unless keepAudioOpenOnJoin is set, so
        // startVideoCallWithMicClosed passes false, which gives setAudioMuted(true).
        optionsBuilder
                .setVideoMuted(true)
                .setAudioMuted(!keepAudioOpenOnJoin);

        return optionsBuilder.build();
    }

    /**
     * Checks RECORD_AUDIO first, then CAMERA. If either is denied the result is true, so audio
     * granted with camera denied still gives true. It returns false only when both are granted.
     */
    private boolean getPrejoinEnabledValue(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            return true;
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            return true;
        } else {
            return false;
        }
    }


    /**
     * Returns null with a warning when either argument is null. Callers treat null as "do not
     * launch".
     */
    private JitsiMeetConferenceOptions generateMeetOptionsFrom(final String serverUrlString,
                                                               final String videoCallRoom,
                                                               final boolean keepAudioOpenOnJoin) {
        if ((serverUrlString == null) || (videoCallRoom == null)) {
            Timber.w("Invalid parameters. Couldn't start the video call.");
            return null;
        }

        URL serverUrl;
        try {
            serverUrl = new URL(serverUrlString);
        } catch (MalformedURLException e) {
            Timber.w(e);
            // The parse failure is logged and rethrown as an unchecked exception, so it leaves the
            // public start methods instead of being skipped.
            throw new RuntimeException("Invalid server URL!");
        }

        return getMeetOptions(serverUrl, videoCallRoom, keepAudioOpenOnJoin);
    }
}
