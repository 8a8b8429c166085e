/*
 * Drives the sticky-notification lifecycle through WorkManager. Each run re-applies
 * ConnectionStatusNotificationService.startOrStop. While the sticky preference is off, the worker
 * also polls when needed and reschedules itself, so fallback mode repeats every 15 minutes.
 */
package eu.valtavik.sapporo.service;

import android.content.Context;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import eu.valtavik.sapporo.Poller;
import eu.valtavik.sapporo.misc.PreferencesHelper;

import java.util.concurrent.TimeUnit;

public class ConnectionStatusNotificationWorker extends Worker {
    private static final String WORK_NAME = "StickyNotificationWorker";
    /**
     * 900000 ms = 15 minutes before a deferred run.
     */
    public static final long DELAY_IN_MILLIS = 900000L;
    public enum Scheduling {
        IMMEDIATE,
        DEFERRED
    }
    public static void schedule(Scheduling scheduling) {
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(ConnectionStatusNotificationWorker.class);
        if (scheduling == Scheduling.DEFERRED) {
            builder.setInitialDelay(DELAY_IN_MILLIS, TimeUnit.MILLISECONDS);
        }
        OneTimeWorkRequest request = builder.build();
        // Unique work with REPLACE keeps at most one pending request, so a new schedule call
        // discards the earlier one along with its remaining delay.
        WorkManager.getInstance().enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, request);
    }

    static void cancelSchedule() {
        WorkManager.getInstance().cancelUniqueWork(WORK_NAME);
    }

    public ConnectionStatusNotificationWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        ConnectionStatusNotificationService.startOrStop(context);
        observeNeedForFallbackMode(context);
        return Result.success();
    }

    private void observeNeedForFallbackMode(Context context) {
        if (!PreferencesHelper.isStickyNotificationEnabled(context)) {
            if (Poller.shouldPoll(context)) {
                Poller.start(context);
            }
            // Only the fallback branch reschedules here; in sticky mode the service's run()
            // schedules the next deferred check instead.
            schedule(ConnectionStatusNotificationWorker.Scheduling.DEFERRED);
        }
    }
}
