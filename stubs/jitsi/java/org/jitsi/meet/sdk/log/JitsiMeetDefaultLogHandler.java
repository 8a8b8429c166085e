// Stand-in for the Jitsi Meet SDK's JitsiMeetDefaultLogHandler (the SDK is served by no registry): a Timber tree writing to logcat.
package org.jitsi.meet.sdk.log;

import android.util.Log;

import timber.log.Timber;

public class JitsiMeetDefaultLogHandler extends Timber.Tree {

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        Log.println(priority, tag != null ? tag : "JitsiMeetSDK", message);
    }
}
