/*
 * Shows a notification for a stored alarm. A "show_alert" intent carries the alarm id, which is
 * looked up in AlarmDataService and passed to NotificationHandler; intents with any other action
 * are ignored.
 */
package eu.valtavik.sapporo.service;

import android.app.IntentService;
import android.content.Intent;

import eu.valtavik.sapporo.data.Alarm;
import eu.valtavik.sapporo.data_services.AlarmDataService;
import eu.valtavik.sapporo.notifications.NotificationHandler;
import timber.log.Timber;

public class AlertIntentService extends IntentService {

    public AlertIntentService() {
        super("AlertIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("show_alert".equals(action)) {
                // -1 is the fallback when the "alarm" extra is absent, and showAlertMessage
                // rejects it as invalid.
                int id = intent.getIntExtra("alarm", -1);
                showAlertMessage(id);
            }
        }
    }

    private void showAlertMessage(int id){

        if (id == -1){
            Timber.e("Cannot show alert to user: Invalid alert id");
            return;
        }
        Alarm alarm = AlarmDataService.getInstance().getWithId(id);
        // An id with no stored alarm is logged and dropped without any notification.
        if (alarm == null) {
            Timber.e("Cannot show alert to user: alert %d not found", id);
            return;
        }
        NotificationHandler.displayMessage(this, alarm, null);
    }
}
