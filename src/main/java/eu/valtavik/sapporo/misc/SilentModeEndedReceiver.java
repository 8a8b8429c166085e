/*
 * Broadcast receiver that, on this app's SILENT_MODE_ENDED action, hands the context to
 * DeviceUtils.setSilentNotification and ignores every other action.
 */
package eu.valtavik.sapporo.misc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import eu.valtavik.sapporo.misc.utils.DeviceUtils;

public class SilentModeEndedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("eu.valtavik.sapporo.SILENT_MODE_ENDED".equals(intent.getAction())) {
            DeviceUtils.setSilentNotification(context);
        }
    }
}
