/*
 * Keeps the app's network time in sync by asking the shared RealTime instance to sync once a day
 * through WorkManager. schedule registers a unique periodic job that needs a connection and
 * charging, cancel removes it by tag, and startWork bridges the callback-based sync into the
 * future WorkManager waits on. Failures carry their message under the "error" output key.
 */
package eu.valtavik.sapporo.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import eu.valtavik.sapporo.app.SecappApplication;
import eu.valtavik.sapporo.realtime.RealTime;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class RealTimeSyncWorker extends ListenableWorker {

    private static final long RENEWAL_INTERVAL = 24;
    private static final TimeUnit RENEWAL_TIME_UNIT = TimeUnit.HOURS;
    private static final String WORK_TAG = "real_time_sync_service_tag";
    private static final String RESULT_ERROR_KEY = "error";

    private RealTime realTime;

    public static void schedule() {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresCharging(true)
                .build();

        // Flex equals the interval, so each 24-hour period allows the run anywhere within it
        // rather than only near its end.
        PeriodicWorkRequest periodicWork =
                new PeriodicWorkRequest.Builder(RealTimeSyncWorker.class, RENEWAL_INTERVAL,
                        RENEWAL_TIME_UNIT, RENEWAL_INTERVAL, RENEWAL_TIME_UNIT)
                        .setConstraints(constraints)
                        .addTag(WORK_TAG)
                        .build();

        Timber.i("Enqueuing RealTimeSyncWorker...");
        // KEEP leaves an already enqueued job with this name untouched, so calling schedule again
        // does not restart the 24-hour period.
        WorkManager.getInstance().enqueueUniquePeriodicWork(WORK_TAG, ExistingPeriodicWorkPolicy.KEEP, periodicWork);
    }

    public static void cancel() {
        WorkManager.getInstance().cancelAllWorkByTag(WORK_TAG);
    }

    public RealTimeSyncWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        SettableFuture<Result> future = SettableFuture.create();

        // The instance is kept in the field so onStopped can dispose it if WorkManager stops the
        // work early.
        realTime = SecappApplication.getRealtimeInstance();
        if (realTime != null) {
            logStartingUpdate();
            // The future is completed from whichever callback RealTime invokes; WorkManager treats
            // the work as running until then.
            realTime.syncTime(new RealTime.Callback() {
                @Override
                public void success() {
                    Timber.i("Periodic RealTime synchronization was successful.");
                    future.set(Result.success());
                }

                @Override
                public void error(String errorMessage) {
                    Timber.i("Periodic RealTime synchronization failed: %s", errorMessage);
                    future.set(getErrorResult(errorMessage));
                }
            });
        } else {
            // Without an instance the work fails at once with an explanatory message in its output
            // data.
            future.set(getErrorResult("RealTime instance is null. Cannot sync time."));
        }

        return future;
    }

    @Override
    public void onStopped() {
        super.onStopped();
        if (realTime != null) {
            realTime.dispose();
        }
    }

    private Result getErrorResult(String errorMessage) {
        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putString(RESULT_ERROR_KEY, errorMessage);
        return Result.failure(dataBuilder.build());
    }

    private void logStartingUpdate() {
        // Elapsed milliseconds since the last sync are divided into whole seconds, e.g. 90500 ms
        // ago logs 90.
        Timber.i("Running RealTimeSyncWorker. NTP time was previously synced %d seconds ago."
                , (System.currentTimeMillis() - realTime.getPreviousSyncTimestamp()) / 1000);
    }
}
