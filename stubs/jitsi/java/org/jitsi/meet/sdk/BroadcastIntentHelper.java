// Stand-in for the Jitsi Meet SDK's BroadcastIntentHelper (the SDK is served by no registry): builds command intents.
package org.jitsi.meet.sdk;

import android.content.Intent;

public class BroadcastIntentHelper {

    static final String ACTION_SET_AUDIO_MUTED = "org.jitsi.meet.SET_AUDIO_MUTED";
    static final String EXTRA_MUTED = "muted";

    public static Intent buildSetAudioMutedIntent(boolean muted) {
        return new Intent(ACTION_SET_AUDIO_MUTED).putExtra(EXTRA_MUTED, muted);
    }
}
