/*
 * Wraps ContextCompat.registerReceiver so callers pick receiver visibility by method instead of
 * passing the export flag themselves.
 */
package eu.valtavik.sapporo.misc.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

public class IntentUtils {
  public static void registerNonExportedReceiver(
      final Context context,
      final BroadcastReceiver receiver,
      final IntentFilter intentFilter
  ){
    // Not exported: only broadcasts from this app, or the system, reach the receiver.
    ContextCompat.registerReceiver(
        context,
        receiver,
        intentFilter,
        ContextCompat.RECEIVER_NOT_EXPORTED
    );
  }

  public static void registerExportedReceiver(
      final Context context,
      final BroadcastReceiver receiver,
      final IntentFilter intentFilter
  ){
    // Exported: other apps may send broadcasts matching the filter.
    ContextCompat.registerReceiver(
        context,
        receiver,
        intentFilter,
        ContextCompat.RECEIVER_EXPORTED
    );
  }
}
