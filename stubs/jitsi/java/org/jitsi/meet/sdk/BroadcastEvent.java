// Stand-in for the Jitsi Meet SDK's BroadcastEvent (the SDK is served by no registry): the type of an SDK broadcast.
package org.jitsi.meet.sdk;

import android.content.Intent;

public class BroadcastEvent {

    private final Type type;

    public BroadcastEvent(Intent intent) {
        type = Type.of(intent.getAction());
    }

    public Type getType() {
        return type;
    }

    public enum Type {
        CONFERENCE_WILL_JOIN,
        CONFERENCE_TERMINATED,
        PARTICIPANT_JOINED,
        PARTICIPANT_LEFT,
        AUDIO_MUTED_CHANGED;

        public String getAction() {
            return "org.jitsi.meet." + name();
        }

        static Type of(String action) {
            for (Type type : values()) {
                if (type.getAction().equals(action)) {
                    return type;
                }
            }
            return null;
        }
    }
}
