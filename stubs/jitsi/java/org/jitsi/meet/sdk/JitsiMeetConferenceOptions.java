// Stand-in for the Jitsi Meet SDK's JitsiMeetConferenceOptions (the SDK is served by no registry): what a conference is joined with.
package org.jitsi.meet.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.net.URL;

public class JitsiMeetConferenceOptions implements Parcelable {

    String serverURL;
    String room;
    String displayName;
    boolean audioMuted;
    boolean videoMuted;
    boolean audioOnly;
    /** Feature flags (booleans) and config overrides (string arrays) by name. */
    Bundle settings = new Bundle();

    JitsiMeetConferenceOptions() {
    }

    private JitsiMeetConferenceOptions(Parcel in) {
        serverURL = in.readString();
        room = in.readString();
        displayName = in.readString();
        audioMuted = in.readInt() != 0;
        videoMuted = in.readInt() != 0;
        audioOnly = in.readInt() != 0;
        settings = in.readBundle(getClass().getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serverURL);
        dest.writeString(room);
        dest.writeString(displayName);
        dest.writeInt(audioMuted ? 1 : 0);
        dest.writeInt(videoMuted ? 1 : 0);
        dest.writeInt(audioOnly ? 1 : 0);
        dest.writeBundle(settings);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<JitsiMeetConferenceOptions> CREATOR = new Creator<JitsiMeetConferenceOptions>() {
        @Override
        public JitsiMeetConferenceOptions createFromParcel(Parcel in) {
            return new JitsiMeetConferenceOptions(in);
        }

        @Override
        public JitsiMeetConferenceOptions[] newArray(int size) {
            return new JitsiMeetConferenceOptions[size];
        }
    };

    public static class Builder {

        private final JitsiMeetConferenceOptions options = new JitsiMeetConferenceOptions();

        public Builder setServerURL(URL serverURL) {
            options.serverURL = serverURL != null ? serverURL.toString() : null;
            return this;
        }

        public Builder setRoom(String room) {
            options.room = room;
            return this;
        }

        /**
         * Only the display name is kept, whereas the SDK's options keep the whole user info.
         */
        public Builder setUserInfo(JitsiMeetUserInfo userInfo) {
            options.displayName = userInfo != null ? userInfo.displayName : null;
            return this;
        }

        public Builder setFeatureFlag(String flag, boolean value) {
            options.settings.putBoolean(flag, value);
            return this;
        }

        public Builder setConfigOverride(String config, String[] value) {
            options.settings.putStringArray(config, value);
            return this;
        }

        public Builder setAudioOnly(boolean audioOnly) {
            options.audioOnly = audioOnly;
            return this;
        }

        public Builder setAudioMuted(boolean audioMuted) {
            options.audioMuted = audioMuted;
            return this;
        }

        public Builder setVideoMuted(boolean videoMuted) {
            options.videoMuted = videoMuted;
            return this;
        }

        /**
         * Returns the builder's own object, so setters called later change options already built;
         * the SDK's build() makes a new object.
         */
        public JitsiMeetConferenceOptions build() {
            return options;
        }
    }
}
