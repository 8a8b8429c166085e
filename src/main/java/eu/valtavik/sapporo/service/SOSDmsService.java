/*
 * Turns off a server-side DMS from outside any screen: the static stopSOSDms starts this service
 * with a flag extra, onStartCommand sees it and sends the stop request, and the success handler
 * clears local state. Every exit path ends in stopSelf, so the service does not stay running.
 */
package eu.valtavik.sapporo.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.model.Empty;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.rest.RetrofitClient;
import eu.valtavik.sapporo.ui.activity.MessageListActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import timber.log.Timber;

public class SOSDmsService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only starts that carry the flag reach the network call; any other start is ended at
        // once.
        if(intent.hasExtra("stop_old_dms")) {
            stopSOSDms();
        } else {
            stopSelf();
        }

        // Not sticky: if the process dies mid-request, the system does not recreate the service,
        // and the stop request is not retried.
        return START_NOT_STICKY;
    }

    @Override
    public void onTimeout(int startId) {
        super.onTimeout(startId);
        Timber.w("SOSDmsService onTimeout called, stopping service");
        stopSelf();
    }

    public static void stopSOSDms(Context context) {
        Intent intent = new Intent(context, SOSDmsService.class);
        intent.putExtra("stop_old_dms", true);
        context.startService(intent);
    }

    private void stopSOSDms() {
        RetrofitClient.getInstance(this).getApi().stopDMS(new Empty())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(array -> {
                    // Runs on the main thread after a successful response: it clears the
                    // notification, stores -1 as the DMS value, shows the toast and refreshes the
                    // message list menu, then stops.
                    NotificationClearer.cancel(this, 808);
                    PreferencesHelper.setDMS(this, -1L);
                    Toast.makeText(this, getString(R.string.dms_deactivated), Toast.LENGTH_SHORT)
                            .show();

                    sendSOSDmsStoppedIntent();

                    stopSelf();
                }, e -> {
                    if(e != null && e.getMessage() != null) {
                        Timber.e(e);
                    }

                    stopSelf();
                });
    }

    private void sendSOSDmsStoppedIntent(){
        MessageListActivity.updateMenu(this);

    }

}
