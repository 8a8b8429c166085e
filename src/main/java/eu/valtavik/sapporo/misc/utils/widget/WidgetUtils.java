/*
 * Refreshes one-click and lone-work displays by calling static update methods on a widget provider
 * and a notification service for each group. The full refresh runs the one-click group first.
 */
package eu.valtavik.sapporo.misc.utils.widget;

import android.content.Context;

import eu.valtavik.sapporo.service.NotificationButtonsService;
import eu.valtavik.sapporo.service.NotificationLoneworkService;
import eu.valtavik.sapporo.widget.DeadMansWidgetProvider;
import eu.valtavik.sapporo.widget.SapporoWidgetProvider;

public class WidgetUtils {
    public static void updateAllWidgets(Context context) {
        updateOneClickWidgets(context);
        updateLoneworkWidgets(context);
    }

    public static void updateOneClickWidgets(Context context) {
        SapporoWidgetProvider.update(context);
        NotificationButtonsService.updateView(context);
    }

    public static void updateLoneworkWidgets(Context context) {
        DeadMansWidgetProvider.update(context);
        NotificationLoneworkService.updateView(context);
    }
}
