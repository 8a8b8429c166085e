/*
 * Decides whether a push arrived within the last 22 minutes, falling back to the last keepalive
 * time when no push time is saved.
 */
package eu.valtavik.sapporo.misc;

import android.content.Context;

import java.util.Date;

import timber.log.Timber;

public class PushReceivalInfo {

    /**
     * Returns true if we have received a push notification within the last 22 min
     */
    public static boolean hasReceivedPushRecently(Context context) {
        long lastPushTimeReceived = PreferencesHelper.getLastPushNotificationTimeReceived(context);
        if (lastPushTimeReceived == 0) {
            Timber.i("Last push notification receive time isn't saved, use last keepalive instead");
            lastPushTimeReceived = PreferencesHelper.getLastKeepAliveTimeReceived(context);
        }
        long now = new Date().getTime();

        Timber.i("Time since last push notification received: %d", (now - lastPushTimeReceived) / 1000);

        // 22 minutes is 1,320,000 ms. If both saved times are 0, the sum stays far below the
        // current epoch time, so this returns false.
        return now < (lastPushTimeReceived + 22 * 60 * 1000);
    }
}
