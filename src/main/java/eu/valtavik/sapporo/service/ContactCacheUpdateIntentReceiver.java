/*
 * Stops a repeating contact-cache broadcast after its first delivery. On receipt it cancels the
 * AlarmManager alarm whose PendingIntent targets this receiver with request code 0.
 */
package eu.valtavik.sapporo.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import timber.log.Timber;

public class ContactCacheUpdateIntentReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.i("Contact cache intent received, stopping for good!");
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmMgr != null) {
            // cancel removes only alarms whose PendingIntent equals this one, so an alarm set with
            // another request code or intent stays in place.
            alarmMgr.cancel(PendingIntent.getBroadcast(context, 0, new Intent(context, ContactCacheUpdateIntentReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } else {
            Timber.e("Couldn't get AlarmManager on ContactCacheUpdateIntentReceiver, can't stop intents!");
        }
    }
}
