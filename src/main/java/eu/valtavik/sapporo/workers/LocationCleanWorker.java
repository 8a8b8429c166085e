/*
 * Periodic database housekeeping that removes cached locations older than thirty days and reports
 * success.
 */
package eu.valtavik.sapporo.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import eu.valtavik.sapporo.data.database.DatabaseHelper;
import eu.valtavik.sapporo.data.database.LocationsTable;

import java.util.Calendar;
import java.util.Date;

import timber.log.Timber;

public class LocationCleanWorker extends Worker {

    public LocationCleanWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        cleanOldLocations();
        return Result.success();
    }

    /**
     * Clears location cache that is older than 30 days.
     */
    private void cleanOldLocations() {
        Calendar calendar = Calendar.getInstance();
        // Subtracting days lets Calendar roll across month borders, e.g. from 10 March the cutoff
        // is 8 February in a non-leap year.
        calendar.add(Calendar.DAY_OF_MONTH, -30);
        Date thirtyDaysAgo = calendar.getTime();

        // The cutoff goes in as epoch milliseconds with 0 as the other bound, and the returned
        // count of deleted rows is only logged.
        int numberOfDeleted = DatabaseHelper.getInstance(getApplicationContext()).deleteItemsBetween(new LocationsTable(), thirtyDaysAgo.getTime(), 0);
        Timber.i("locations clean work done, cleaned %d", numberOfDeleted);
    }
}
