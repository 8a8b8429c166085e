/*
 * Turns an incoming data string into a Jitsi Meet call. The string is matched against three
 * backend patterns read from string resources, tried in a fixed order. The end of the first match
 * splits the string into a server URL, forced to an https scheme, and a room name with all slashes
 * removed. Those two feed conference options that set the user's stored display name, switch most
 * meeting features off and, before API 28, force audio only, and JitsiActivity is launched with
 * them.
 */
package eu.valtavik.sapporo.misc;

import android.content.Context;
import android.os.Build;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.ui.activity.JitsiActivity;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jitsi.meet.sdk.JitsiMeetConferenceOptions;
import org.jitsi.meet.sdk.JitsiMeetUserInfo;

import timber.log.Timber;

public class VideoCallLauncher {

    private final Context context;

    public VideoCallLauncher(Context context) {
        this.context = context;
    }

    /**
     * True for any match, even one ending at index 0, which getServerUrl and getVideoCallRoom then
     * reject, so startVideoCall(String) quietly does nothing.
     */
    public boolean isVideoCallDataString(String intentDataString) {
        return getMeetBackendEndIndex(intentDataString) > -1;
    }

    public void startVideoCall(String intentDataString) {
        String serverUrl = getServerUrl(intentDataString);
        String videoCallRoom = getVideoCallRoom(intentDataString);
        // A string with no backend match logs two warnings and starts nothing.
        if (serverUrl != null && videoCallRoom != null) {
            startVideoCall(serverUrl, videoCallRoom);
        }
    }

    public void startVideoCall(String serverUrl, String videoCallRoom) {
        if (serverUrl != null && videoCallRoom != null) {
            URL serverURL;
            try {
                // A malformed URL is logged and rethrown as an unchecked RuntimeException, so
                // callers that pass their own serverUrl must be ready for it.
                serverURL = new URL(serverUrl);
            } catch (MalformedURLException e) {
                Timber.w(e);
                throw new RuntimeException("Invalid server URL!");
            }
            JitsiMeetConferenceOptions options = getMeetOptions(serverURL, videoCallRoom);
            JitsiActivity.launch(context, options);
        } else {
            Timber.w("Invalid parameters. Couldn't start the video call.");
        }
    }

    private JitsiMeetConferenceOptions getMeetOptions(URL serverURL, String room) {
        JitsiMeetUserInfo userInfo = new JitsiMeetUserInfo();
        String usersName = PreferencesHelper.getUsersName(context);
        userInfo.setDisplayName(usersName);

        // Meeting passwords and security options are the only features turned on; every other flag
        // set here is off.
        JitsiMeetConferenceOptions.Builder builder = new JitsiMeetConferenceOptions.Builder()
                .setServerURL(serverURL)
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
                .setFeatureFlag("reactions.enabled", false)
                .setFeatureFlag("android.screensharing.enabled", false)
                .setFeatureFlag("call-integration.enabled", false) //Android ConnectionService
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
                .setFeatureFlag("prejoinpage.enabled", false);

        // below Android 9 the call is audio only
        if (Build.VERSION.SDK_INT < 28) {
            builder.setFeatureFlag("audio-only.enabled", true);
            builder.setFeatureFlag("video-mute.enabled", false);
            builder.setAudioOnly(true);
        }

        return builder.build();
    }

    /**
     * Patterns are compiled from resources on every call, and the first pattern that finds a match
     * anywhere in the string wins, so the order decides which backend is picked when several
     * match; returns the index just past that match, or -1.
     */
    private int getMeetBackendEndIndex(String dataString) {
        // Jitsi instance
        Matcher matcher = Pattern.compile(context.getString(R.string.meet_backend)).matcher(dataString);
        if (matcher.find()) {
            return matcher.end();
        }
        // Testing Jitsi instance
        Matcher matcherTest = Pattern.compile(context.getString(R.string.meet_test_backend)).matcher(dataString);
        if (matcherTest.find()) {
            return matcherTest.end();
        }
        // "can" instance
        Matcher matcherCan = Pattern.compile(context.getString(R.string.meet_can_backend)).matcher(dataString);
        if (matcherCan.find()) {
            return matcherCan.end();
        }

        return -1;
    }

    private String getServerUrl(String videoCallDataString) {
        int videoCallServerEndIndex = getMeetBackendEndIndex(videoCallDataString);

        if (videoCallServerEndIndex > 0) {
            String serverUrl = videoCallDataString.substring(0, videoCallServerEndIndex);
            serverUrl = serverUrl.replace("http:", "https:");
            serverUrl = serverUrl.replace("eu.valtavik.sapporo", "https");
            return serverUrl;
        } else {
            Timber.w("Couldn't get the video call server URL!");
            return null;
        }
    }

    private String getVideoCallRoom(String videoCallDataString) {
        int videoCallServerEndIndex = getMeetBackendEndIndex(videoCallDataString);

        if (videoCallServerEndIndex > 0) {
            // Everything after the match is the room; for example a remainder of /team/daily/
            // becomes teamdaily since every slash is dropped.
            String videoCallRoom = videoCallDataString.substring(videoCallServerEndIndex);
            videoCallRoom = videoCallRoom.replace("/", "");
            return videoCallRoom;
        } else {
            Timber.w("Couldn't get the video call room!");
            return null;
        }
    }

}
