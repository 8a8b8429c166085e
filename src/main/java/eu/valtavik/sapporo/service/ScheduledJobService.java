/*
 * Schedules and runs one-time background syncs of a stored job package, keyed by company and
 * report id, with a per-key retry delay that doubles on each run. scheduleSync enqueues a unique,
 * network-constrained request named by getWorkName. createWork reads the ids back, advances the
 * stored delay and hands the package to MdoSyncService. The delay is kept in default
 * SharedPreferences under the same name as the work, so cancelScheduledSync both cancels the work
 * and resets its delay to the one-minute start.
 */
package eu.valtavik.sapporo.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.rxjava3.RxWorker;

import eu.valtavik.sapporo.data.model.mdo.JobPackage;
import eu.valtavik.sapporo.data.model.mdo.MBinder;
import eu.valtavik.sapporo.data.model.mdo.MdoItem;
import eu.valtavik.sapporo.data.model.mdo.SyncServiceTarget;
import eu.valtavik.sapporo.misc.utils.ThreadUtils;
import eu.valtavik.sapporo.room_database.AppDatabase;
import eu.valtavik.sapporo.room_database.daos.MdoDao;

import io.reactivex.rxjava3.core.Single;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class ScheduledJobService extends RxWorker {

    private final static String TAG = "ScheduledJobServiceWork";
    private static final String DEFAULT_NAME = "ScheduledJob_default";

    /**
     * Delay bounds in milliseconds: the first run waits 1 min, each run doubles the stored value,
     * and reads are capped at one day.
     */
    private static final long START_RETRY_TIME = 60 * 1000L; // 1 min
    private static final long MAX_RETRY_TIME = 24 * 60 * 60 * 1000; // 1 day
    private static final long RETRY_TIME_MULTIPLIER = 2;

    public static void cancelScheduledSync(Context context, long companyId, long reportId) {
        String workName = getWorkName(companyId, reportId);
        WorkManager.getInstance(context).cancelUniqueWork(workName);
        // Every id pair that is not both positive shares the default name, so cancelling it also
        // cancels all work tagged by this class, not just the unique default entry.
        if(DEFAULT_NAME.equals(workName)) {
            WorkManager.getInstance(context).cancelAllWorkByTag(TAG);
        }
        clearDelayForWork(context, workName);
    }

    public static void scheduleSync(Context context, long companyId, long reportId, boolean useDelay) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        Data inputData = new Data.Builder()
                .putLong("company_id", companyId)
                .putLong("report_id", reportId)
                .build();
        OneTimeWorkRequest.Builder builder =
                new OneTimeWorkRequest.Builder(ScheduledJobService.class)
                        .setConstraints(constraints)
                        .addTag(TAG)
                        .setInputData(inputData);

        String name = getWorkName(companyId, reportId);
        // With useDelay, the request waits for the delay stored for this name. For example, after
        // two runs the stored value is 240000, so the next delayed request waits 4 min.
        if(useDelay) {
            long delay = getDelayForWork(context, name);
            builder.setInitialDelay(delay, TimeUnit.MILLISECONDS);

            Timber.d("Queuing work with delay of %d", delay);
        } else {
            Timber.d("Queuing work without delay");
        }

        //Enqueue the work
        OneTimeWorkRequest request = builder.build();
        // REPLACE means a new schedule for the same name drops any pending request for it rather
        // than queuing a second one.
        WorkManager.getInstance(context)
                .enqueueUniqueWork(name, ExistingWorkPolicy.REPLACE, request);
    }

    private static long getDelayForWork(Context context, String name) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        long val = sp.getLong(name, START_RETRY_TIME);
        // The cap applies only when reading; the stored value keeps doubling past one day, while
        // reads keep returning 86400000.
        return Math.min(val, MAX_RETRY_TIME);
    }

    private static void setDelayForWork(Context context, String name, long delay) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putLong(name, delay).apply();
    }

    private static void clearDelayForWork(final Context context, @Nullable String name) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        // An empty name removes every key with the ScheduledJob_ prefix, which covers the default
        // name and all per-id names.
        if(TextUtils.isEmpty(name)) {
            // clear all
            Map<String, ?> all = sp.getAll();
            for(String key : all.keySet()) {
                if(key.startsWith("ScheduledJob_")) {
                    editor.remove(key);
                }
            }
        } else {
            // clear just one
            editor.remove(name);
        }
        editor.apply();
    }

    private static String getWorkName(long companyId, long reportId) {
        if(companyId > 0 && reportId > 0) {
            return String.format(Locale.ENGLISH, "ScheduledJob_%d_%d", companyId, reportId);
        }
        return DEFAULT_NAME;
    }

    private final Context _context;

    public ScheduledJobService(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
        _context = appContext;
    }

    @NonNull
    @Override
    public Single<Result> createWork() {
        Timber.d("Starting syncData job");

        Data data = getInputData();
        long companyId = data.getLong("company_id", -1L);
        long reportId = data.getLong("report_id", -1L);
        String name = getWorkName(companyId, reportId);
        long delay = getDelayForWork(_context, name);
        // The delay is advanced before syncing and whatever the sync's outcome, so each run
        // doubles the wait for the next delayed schedule until cancelScheduledSync clears it.
        long nextDelay = delay * RETRY_TIME_MULTIPLIER;
        setDelayForWork(_context, name, nextDelay);

        // The sync runs for any non-negative ids, so ids 0 and 5 still sync while their delay is
        // tracked under the default name.
        if(companyId > -1L && reportId > -1L) {
            syncData(companyId, reportId);
        }

        //Return result
        return Single.just(Result.success());
    }

    private void syncData(long companyId, long reportId) {
        // When called on the main thread, the method re-runs itself through
        // ThreadUtils.asyncExecute, so the database read below happens off the main thread.
        if (ThreadUtils.isMainThread()) {
            ThreadUtils.asyncExecute(() -> syncData(companyId, reportId));
            return;
        }

        MdoDao dao = AppDatabase.getAppDatabase(_context).mdoDao();
        JobPackage job = dao.getJobPackage(reportId);
        // No stored package for the report means there is nothing to sync.
        if(job == null) {
            return;
        }

        MdoSyncService.launch2(_context, companyId, new MBinder<SyncServiceTarget>() {
            @Override
            public MdoItem rootItem() {
                return job;
            }

            @Override
            public SyncServiceTarget item() {
                return job;
            }

            @Override
            public void updateItem(SyncServiceTarget s) {
                dao.upsert(_context, s);

                LocalBroadcastManager.getInstance(_context)
                        .sendBroadcast(new Intent("mdo_scheduled_synced"));
            }
        }, 3);
    }

}
