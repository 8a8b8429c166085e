/*
 * Keeps this device's push token and key registered with the backend. startSync queues a GET_TOKEN
 * job, which asks Firebase for a token and passes the result to updateDevice; if no token is
 * returned, it passes device data without a token. updateDevice regenerates the key when needed
 * and sends a request only if the key changed or the device data differs from the stored copy. On
 * success it stores the data, stops the poller when polling is not needed, stops the renewal
 * worker and saves the key name. On failure it either starts TokenRenewalWorker directly or queues
 * a START_TOKEN_RENEW job that starts it, except after a 401.
 */
package eu.valtavik.sapporo.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.core.app.JobIntentService;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import eu.valtavik.sapporo.Poller;
import eu.valtavik.sapporo.app.SecappApplication;
import eu.valtavik.sapporo.data.DeviceData;
import eu.valtavik.sapporo.data.model.RequestModels.UpdateDeviceRequest;
import eu.valtavik.sapporo.data.model.ResponseModels.ResponseModel;
import eu.valtavik.sapporo.misc.KeyStorerImpl;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.rest.RetrofitClient;
import eu.valtavik.sapporo.rest.SecappAPI;
import eu.valtavik.sapporo.workers.TokenRenewalWorker;

import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import retrofit2.HttpException;

import timber.log.Timber;

public class RegistrationJobIntentService extends JobIntentService {
    public static final String TAG = "secapp.RegistrationJobIntentService";

    public static final String ACTION_START_TOKEN_RENEW_SERVICE = "start_renewing";
    public static final String ACTION_GET_TOKEN = "get_token";
    /**
     * Both actions are queued with this one job id.
     */
    public static final int REGISTER_TOKEN_ID = 2;

    /**
     * Static and volatile so every thread sees it; it is only ever set to true, so
     * invalidatePushTokenAndStartSync does its work at most once per process.
     */
    private static volatile boolean tokenInvalidated = false;
    /**
     * Replaced by each GET_TOKEN job; only its listeners read the result.
     */
    private Task<String> getTokenTask;

    @UiThread
    public static void invalidatePushTokenAndStartSync() {
        // Uses the application context, which stays valid as long as the process.
        Context context = SecappApplication.get().getApplicationContext();
        if (!tokenInvalidated) {
            tokenInvalidated = true;
            DeviceData.invalidateToken(context);
            startSync(context);
        }
    }

    @UiThread
    public static void startSync(Context context) {
        Intent i = new Intent(context, RegistrationJobIntentService.class);
        i.setAction(ACTION_GET_TOKEN);
        JobIntentService.enqueueWork(context, RegistrationJobIntentService.class, REGISTER_TOKEN_ID, i);
    }

    public static void sendRegistrationToServer(@NonNull Context context, String token, boolean backgroundSafe) {
        // TextUtils.isEmpty is true for both null and "", so neither reaches the server.
        if (TextUtils.isEmpty(token)) {
            Timber.e("got empty token?");
            return;
        }

        // backgroundSafe picks how a failed send schedules retries: true starts the worker
        // directly, false queues a START_TOKEN_RENEW job.
        updateDevice(context, new DeviceData(context, token), backgroundSafe);
    }

    /** Setup/update/renew dance.
     *
     * 1) Check if the current key is expired or missing, regenerate if so.
     * 2) See if the current and old device data still match; nothing is sent if they do and the key was kept.
     * 3) Check if networking has been initialized.
     * 4) Send update to server.
     * 5) Handle the result:
     *
     *  - onSuccess: stop the renewal worker in case there is one.
     *  - On errors: start renewing, unless the error is 401 (user not logged in or token rejected),
     *               in which case the renewal worker is stopped so that rejected tokens are not
     *               retried endlessly.
     * */
    private static void updateDevice(@NonNull Context context, @NonNull DeviceData newDeviceData,
                                     boolean backgroundSafe) {
        Timber.d("Got token!");

        // Compared with equals below; a match means the stored registration is still current.
        DeviceData oldData = PreferencesHelper.getDeviceData(context);
        KeyStorerImpl keyStorer = new KeyStorerImpl(context);
        // Regenerate the key if it is expired or missing
        String key = keyStorer.getKey();
        boolean keyRegenerated = false;
        // The key is replaced when it has expired or is missing, and a new key always forces a
        // send.
        if (keyStorer.keyExpired() || TextUtils.isEmpty(key)) {
            keyStorer.generateKey();
            key = keyStorer.getKey();
            keyRegenerated = true;
        }

        // For example, with an unexpired key and the same token as the stored data, no request is
        // made.
        if (keyRegenerated || !oldData.equals(newDeviceData)) {
            // Runs for transport and HTTP errors; a 401 stops renewal so a rejected token is not
            // retried.
            Consumer<Throwable> onError = error -> {
                Timber.e(error, "Error sending registration");
                if (is401Error(error)) {
                    Timber.w("401 Unauthorized - user not logged in.");
                    TokenRenewalWorker.stop(context);
                    return;
                }
                if (backgroundSafe) {
                    TokenRenewalWorker.start(context);
                } else {
                    startRenewing(context);
                }
            };
            UpdateDeviceRequest deviceRequest = new UpdateDeviceRequest(newDeviceData, key);

            SecappAPI api = RetrofitClient.getInstance(context).getApi();
            // Returns without scheduling a renewal, so this send is not retried from here.
            if (api == null) {
                Timber.e("Error with sending updated push token to backend. Networking hasn't been initialized correctly yet");
                return;
            }
            // subscribeOn puts the request on the io scheduler; with no observeOn, both callbacks
            // also run on an io thread.
            api.updateDevice(deviceRequest)
                    .subscribeOn(Schedulers.io())
                    .subscribe((ResponseModel response) -> {
                        Timber.d("Response status: %s", response.getStatus());
                        if (response.isOK()) {
                            Timber.i("Token sent to server");
                            // Stored only after success, so a later call with the same data skips
                            // the network call.
                            PreferencesHelper.setDeviceData(context, newDeviceData);
                            if (!Poller.shouldPoll(context)) {
                                Poller.stop(context);
                            }
                            TokenRenewalWorker.stop(context);
                            // The key name is saved only once the server has accepted the key.
                            keyStorer.saveKeyName();
                        }
                        else {
                            Timber.e("Error sending registration, bad response");
                            // A non-OK response schedules a retry the same way as a non-401 error.
                            if (backgroundSafe) {
                                TokenRenewalWorker.start(context);
                            } else {
                                startRenewing(context);
                            }
                        }
                    }, onError);
        }
        else if (!TextUtils.isEmpty(newDeviceData.device_token) && !Poller.shouldPoll(context)) {
            Poller.stop(context);
        }
    }

    /**
     * Queues a job that, in onHandleWork, only starts TokenRenewalWorker.
     */
    private static void startRenewing(@NonNull Context context) {
        Intent i = new Intent(context, RegistrationJobIntentService.class);
        i.setAction(ACTION_START_TOKEN_RENEW_SERVICE);
        JobIntentService.enqueueWork(context, RegistrationJobIntentService.class, REGISTER_TOKEN_ID, i);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Timber.i("onHandleWork called with action: %s", intent.getAction());
        if (ACTION_GET_TOKEN.equals(intent.getAction())) {
            // getToken is asynchronous; its listeners are called later, not inside this method.
            getTokenTask = FirebaseMessaging.getInstance().getToken();
            getTokenTask.addOnSuccessListener(token -> updateDevice(RegistrationJobIntentService.this, new DeviceData(RegistrationJobIntentService.this, token), true));
            getTokenTask.addOnFailureListener(e -> {
                Timber.w(e);
                // Even without a token, updateDevice still runs, so an expired key is still
                // replaced and changed data still sent.
                updateDevice(RegistrationJobIntentService.this, new DeviceData(RegistrationJobIntentService.this), true);
            });
        } else if (ACTION_START_TOKEN_RENEW_SERVICE.equals(intent.getAction())) {
            TokenRenewalWorker.start(RegistrationJobIntentService.this);
        }
    }

    private static boolean is401Error(@Nullable Throwable error) {
        // Only an HTTP 401 counts; network failures are not HttpException and return false.
        return error instanceof HttpException && ((HttpException) error).code() == 401;
    }
}
