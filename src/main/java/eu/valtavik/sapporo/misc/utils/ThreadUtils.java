/*
 * Small threading helpers: a main-thread check delegated to Utils, posting to the main looper, a
 * conditional sleep and starting a new thread.
 */
package eu.valtavik.sapporo.misc.utils;

import android.os.Handler;
import android.os.Looper;

import eu.valtavik.sapporo.misc.Utils;

import timber.log.Timber;

public class ThreadUtils {
    public static boolean isMainThread() {
        return Utils.isMainThread();
    }

    public static void runOnMain(final Runnable runnable) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(runnable);
    }

    public static void sleepIfInMain(final int timeMillisec) {
        // Sleeps only when the caller is not on the main thread; an interruption is logged and the
        // wait ends early.
        if (!Utils.isMainThread()) {
            try {
                Thread.sleep(timeMillisec);
            } catch (final Exception e) {
                Timber.w(e);
            }
        }
    }

    public static void asyncExecute(final Runnable runnable) {
        new Thread(runnable).start();
    }
}
