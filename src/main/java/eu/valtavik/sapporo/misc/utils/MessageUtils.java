/*
 * Finds the newest sent time in a tree of alarms by checking each alarm and then, recursively, its
 * children, so nested alarms count as much as top-level ones.
 */
package eu.valtavik.sapporo.misc.utils;

import eu.valtavik.sapporo.data.Alarm;

import java.util.List;

public class MessageUtils {

    public static long getLatestSentTimeFromIncludingChildAlarms(List<Alarm> messages) {

        // -1 comes back for a null or empty list, and also when no sent time is above -1; for sent
        // times 5 and a child at 9 the result is 9.
        long latest = -1;

        if (messages == null) {
            return latest;
        }

        for (Alarm message : messages) {

            if (message.getSent_time() > latest) {
                latest = message.getSent_time();
            }

            long childLatest = getLatestSentTimeFromIncludingChildAlarms(message.getChildren());
            if (childLatest > latest) {
                latest = childLatest;
            }
        }

        return latest;
    }
}
