/*
 * Deletes log files from the app's private custom_logs and crash_logs directories when they were
 * last modified more than one calendar month ago, then stores the time of this run in preferences.
 */
package eu.valtavik.sapporo.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.common.util.ArrayUtils;

import eu.valtavik.sapporo.misc.PreferencesHelper;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import timber.log.Timber;

public class LogCleanWorker extends Worker {

    public LogCleanWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        cleanOldLogFiles();
        return Result.success();
    }

    private void cleanOldLogFiles() {
        Context context = getApplicationContext();
        // getDir creates each directory if it does not exist yet, so both listings refer to real
        // directories.
        File customLogDirectory = context.getDir("custom_logs", Context.MODE_PRIVATE);
        File crashLogDirectory = context.getDir("crash_logs", Context.MODE_PRIVATE);
        File[] logFiles = ArrayUtils.concat(customLogDirectory.listFiles(), crashLogDirectory.listFiles());

        Calendar calendar = Calendar.getInstance();
        // Month arithmetic clamps to the last valid day, e.g. from 31 March the cutoff becomes 28
        // February in a non-leap year.
        calendar.add(Calendar.MONTH, -1);
        Date monthAgo = calendar.getTime();

        for (File f : logFiles) {
            if (f.exists()) {
                Date modifiedDate = new Date(f.lastModified());
                if (modifiedDate.before(monthAgo)) {
                    Timber.i("deleted old log file");
                    //noinspection ResultOfMethodCallIgnored
                    f.delete();
                }
            }
        }

        // The date is saved even when some deletions failed, since delete results are ignored.
        PreferencesHelper.setLogsCleanedDate(context, Calendar.getInstance().getTime().getTime());
    }
}
