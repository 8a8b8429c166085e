/*
 * Keeps an NTP-based clock offset fresh through WorkManager. schedule() enqueues one unique
 * periodic job that runs only while the device is connected and charging, and cancel() removes it
 * by tag. Each run initializes TrueTime from an NTP server and logs how far the synced time
 * differs from the device clock. On success it stores the device time of the renewal in default
 * shared preferences. A failure returns a failed result carrying the exception message under
 * RESULT_ERROR_KEY.
 */
package eu.valtavik.sapporo.workers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.instacart.library.truetime.TrueTime;
import com.instacart.library.truetime.TrueTimeRx;

import io.reactivex.Single;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class TrueTimeSyncWorker extends Worker {

  private static final String WORK_TAG = "true_time_sync_service_tag";
  /**
   * Used as both the repeat interval and the flex window, so a run may fall anywhere within each
   * 24-hour period.
   */
  private static final long RENEWAL_INTERVAL = 24;
  private static final TimeUnit RENEWAL_TIME_UNIT = TimeUnit.HOURS;

  public static final String RESULT_ERROR_KEY = "error";
  private static final String LAST_RENEWAL_KEY = "last_truetime_renewal";

  private final SharedPreferences preferences;

  public static void schedule() {
    final Constraints constraints =
        new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .setRequiresCharging(true)
            .build();

    final PeriodicWorkRequest request =
        new PeriodicWorkRequest.Builder(
                TrueTimeSyncWorker.class,
                RENEWAL_INTERVAL,
                RENEWAL_TIME_UNIT,
                RENEWAL_INTERVAL,
                RENEWAL_TIME_UNIT)
            .setConstraints(constraints)
            .addTag(WORK_TAG)
            .build();
    Timber.i("Enqueuing TrueTimeSyncWorker...");
    // KEEP leaves an already enqueued job with this name untouched, so calling schedule() again
    // does not restart the period.
    WorkManager.getInstance()
        .enqueueUniquePeriodicWork(WORK_TAG, ExistingPeriodicWorkPolicy.KEEP, request);
  }

  public static void cancel() {
    WorkManager.getInstance().cancelAllWorkByTag(WORK_TAG);
  }

  public TrueTimeSyncWorker(Context context, WorkerParameters workerParams) {
    super(context, workerParams);

    preferences = PreferenceManager.getDefaultSharedPreferences(context);
  }

  @Override
  public Result doWork() {
    Timber.i("TrueTimeSyncWorker starting update...");
    // Offset before renewal in milliseconds, or null if TrueTime has not synced yet; e.g. a true
    // time of 1000500 against a device time of 1000000 gives 500.
    final Long oldDifference =
        TrueTime.isInitialized() ? TrueTime.now().getTime() - System.currentTimeMillis() : null;
    boolean done;
    Data.Builder builder = new Data.Builder();
    final Single<Boolean> trueTimeSingle =
        TrueTimeRx.build()
            .initializeNtp("time.apple.com")
            .map(
                time -> {
                  long now = System.currentTimeMillis();
                  long difference = TrueTime.now().getTime() - now;
                  if (oldDifference != null) {
                    Timber.i(
                        "Renewed true time. Old difference: %d, New difference: %d",
                        oldDifference, difference);
                  } else {
                    Timber.i("Renewed true time. New difference: %d", difference);
                  }
                  // Stores device time, not true time, as the moment of the last renewal.
                  preferences.edit().putLong(LAST_RENEWAL_KEY, now).apply();
                  Timber.i("Updated lastRenewal to %d", now);
                  return true;
                });
    try {
      // Blocks the worker thread until the NTP sync finishes or fails; any error lands in the
      // catch below.
      done = trueTimeSingle.blockingGet();
    } catch (Exception e) {
      Timber.w(e, "Failed to init true time");
      builder.putString(RESULT_ERROR_KEY, e.getMessage());
      done = false;
    }
    if (done) {
      return Result.success();
    } else {
      return Result.failure(builder.build());
    }
  }
}
