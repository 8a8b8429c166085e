/*
 * Runs a background WorkManager job that deletes the device's Firebase Cloud Messaging token once
 * the user is no longer logged in. createUnregisterTask enqueues one unique job under the LOG_OUT
 * name, and the job waits for a network connection. cancelAllTasks removes that job. When
 * WorkManager runs the worker, createWork checks the stored login state and fails without touching
 * the token if the user is logged in. Otherwise it wraps the asynchronous token deletion in an
 * RxJava Single that emits success or failure from the task's outcome.
 */
package eu.valtavik.sapporo.service;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.rxjava3.RxWorker;

import com.google.firebase.messaging.FirebaseMessaging;

import eu.valtavik.sapporo.misc.PreferencesHelper;

import io.reactivex.rxjava3.core.Single;

import timber.log.Timber;

public class UnregisterSessionService extends RxWorker {

    /**
     * Unique work name shared by enqueue and cancel, so both calls address the same job.
     */
    final public static String LOG_OUT = "log_out";

    private final Context _context;

    public static void createUnregisterTask(Context context) {
        // The CONNECTED constraint keeps the job pending until a network is available before the
        // token deletion is attempted.
        OneTimeWorkRequest getMessagesWork = new OneTimeWorkRequest.Builder(
                UnregisterSessionService.class
        )
                .setConstraints(
                        new Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build()
                ).build();

        // With KEEP, a second call while a job with this name is still enqueued or running is
        // ignored rather than replacing it.
        WorkManager.getInstance(context)
                .enqueueUniqueWork(
                        LOG_OUT,
                        ExistingWorkPolicy.KEEP,
                        getMessagesWork
                );
    }

    public static void cancelAllTasks(Context context) {
        WorkManager.getInstance(context)
                .cancelUniqueWork(LOG_OUT);
    }

    public UnregisterSessionService(
            @NonNull final Context appContext,
            @NonNull final WorkerParameters workerParams
    ) {
        super(appContext, workerParams);
        // Kept for the login-state check in tryDeleteInstance.
        _context = appContext;
    }

    @NonNull
    @Override
    public Single<Result> createWork() {
        // RxWorker subscribes to this Single, and the Result it emits becomes the outcome of the
        // job.
        return tryDeleteInstance();
    }

    private Single<Result> tryDeleteInstance () {
        Timber.i("Trying to delete instance id");

        // If the user is logged in again by the time the job runs, the token is kept.
        // Result.failure ends the job without a retry.
        if(PreferencesHelper.isUserLoggedIn(_context))
            return Single.just(Result.failure());

        // Bridges the Firebase Task callback into the Single. Both branches call onSuccess, so a
        // failed deletion is reported as a Result and never as an Rx error.
        return Single.create(emitter ->
                FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(
                        task -> {
                            Timber.i("Unregister service succeeded: %b", task.isSuccessful());
                            if (task.isSuccessful()) {
                                emitter.onSuccess(Result.success());
                                return;
                            }
                            // failure rather than retry, so WorkManager does not reschedule a
                            // deletion that did not succeed.
                            emitter.onSuccess(Result.failure());
                        }
                )
        );
    }
}
