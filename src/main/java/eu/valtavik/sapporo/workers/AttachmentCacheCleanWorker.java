/*
 * Background job that wipes the shared attachment cache based on company settings read from the
 * local database. doWork starts the read and reports success in every case; the clearing itself
 * happens inside the subscription callbacks, either when a company has local saving disabled or
 * when reading the table fails.
 */
package eu.valtavik.sapporo.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import eu.valtavik.sapporo.data.database.DatabaseHelper;
import eu.valtavik.sapporo.data.database.ListCompanyTable;
import eu.valtavik.sapporo.data.model.ListCompany;
import eu.valtavik.sapporo.misc.AttachmentHandler;

public class AttachmentCacheCleanWorker extends Worker {

    public AttachmentCacheCleanWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        clearAttachments();
        return Result.success();
    }

    /**
     * Clear the cached attachments if any company has local saving disabled, or if the companies can't be read.
     */
    private void clearAttachments() {
        //noinspection ResultOfMethodCallIgnored
        DatabaseHelper.getInstance(getApplicationContext())
                .getTableAsList(new ListCompanyTable())
                .subscribe(listCompanies -> {
                    // One company with local saving disabled is enough; the break stops the cache
                    // from being cleared again for later matching companies, and an empty list
                    // clears nothing.
                    for (ListCompany c : listCompanies) {
                        if (!c.isLocalSaveEnabled) {
                            AttachmentHandler
                                    .getInstance()
                                    .clearCache(getApplicationContext());
                            break;
                        }
                    }
                }, throwable -> AttachmentHandler
                        .getInstance()
                        .clearCache(getApplicationContext())
                );
    }
}
