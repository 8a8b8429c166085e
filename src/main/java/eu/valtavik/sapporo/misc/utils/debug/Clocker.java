/*
 * Measures elapsed wall-clock time between paired start and end calls and logs both through Timber
 * warnings. Start times sit in one static map keyed by a tag, given explicitly or built as
 * class:method from the calling stack frame.
 */
package eu.valtavik.sapporo.misc.utils.debug;

import java.util.HashMap;

import timber.log.Timber;

/**
 * Utility class for measuring time of code execution.
 */
public class Clocker {
    // debug start time
    public static long start = System.currentTimeMillis();

    /**
     * One entry per running measurement; starting the same tag again overwrites its earlier start
     * time.
     */
    private static HashMap<String, Long> map = new HashMap<>();

    public static void startMeasure() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The frame at index 3 is read as the caller; with three or fewer frames nothing is
        // recorded.
        if (stackTrace.length > 3) {
            startMeasure(createTag(stackTrace[3]));
        }
    }

    public static void startMeasure(String tag) {
        long now = System.currentTimeMillis();
        map.put(tag, now);
        Timber.w("%s start: %d", tag, now);
    }

    public static void endMeasure() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        if (stackTrace.length > 3) {
            endMeasure(createTag(stackTrace[3]));
        }
    }

    public static void endMeasure(String tag) {
        // Removing the entry means a second end for the same tag logs "not found"; a start at 1000
        // and an end at 1250 logs 250.
        Long timestampStart = map.remove(tag);
        if (timestampStart != null) {
            Timber.w("%s end: %d", tag, (System.currentTimeMillis() - timestampStart));
        } else {
            Timber.w("Clocker %s not found", tag);
        }
    }

    private static String createTag(StackTraceElement element) {
        return element.getClassName() + ":" + element.getMethodName();
    }
}
