package eu.valtavik.sapporo.host;

import android.os.Build;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The network time clock as a device synced by its network has it: the actual time. Robolectric's
 * own counts from its boot at the epoch, which the app's RealTime would take for the true time.
 */
@Implements(SystemClock.class)
public class HostNetworkTime extends ShadowPausedSystemClock {
    /** How far the network time is ahead of this machine's clock, in ms: a test sets it for a device clock that is off. */
    public static volatile long ahead;

    @Implementation(minSdk = Build.VERSION_CODES.TIRAMISU)
    protected static long currentNetworkTimeMillis() {
        return System.currentTimeMillis() + ahead;
    }
}
