/*
 * Keeps one job, loaded by package and company id, and publishes the item to show (the job root or
 * one of its categories) through LiveData. init binds to ReportRepository, then refresh reads the
 * job from the database on a background thread and hands it to showCategory on the main thread.
 * Edits, file deletions, syncs and lookups pass through to the repository together with mdoJob and
 * companyID. While a task is being edited, UI updates, refreshes and syncs are held in pending
 * flags and replayed by editingChanged. Local broadcasts about report changes and finished syncs
 * trigger a sync or a refresh.
 */
package eu.valtavik.sapporo.viewmodels;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.valtavik.sapporo.data.model.mdo.Category;
import eu.valtavik.sapporo.data.model.mdo.Conflict;
import eu.valtavik.sapporo.data.model.mdo.JobPackage;
import eu.valtavik.sapporo.data.model.mdo.JobPackageStatusList;
import eu.valtavik.sapporo.data.model.mdo.MBinder;
import eu.valtavik.sapporo.data.model.mdo.MdoFile;
import eu.valtavik.sapporo.data.model.mdo.MdoItem;
import eu.valtavik.sapporo.data.model.mdo.Site;
import eu.valtavik.sapporo.data.model.mdo.SyncServiceTarget;
import eu.valtavik.sapporo.data.model.mdo.Task;
import eu.valtavik.sapporo.data.model.mdo.TaskOrCategory;
import eu.valtavik.sapporo.data.model.mdo.TaskType;
import eu.valtavik.sapporo.data.model.mdo.UIUpdater;
import eu.valtavik.sapporo.misc.Callback;
import eu.valtavik.sapporo.misc.Callback2;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.Utils;
import eu.valtavik.sapporo.misc.utils.NotificationUtils;
import eu.valtavik.sapporo.misc.utils.ThreadUtils;
import eu.valtavik.sapporo.room_database.AppDatabase;
import eu.valtavik.sapporo.room_database.daos.MdoDao;
import eu.valtavik.sapporo.service.ReportRepository;
import eu.valtavik.sapporo.ui.adapter.TaskAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class MdoViewModel extends AndroidViewModel {

    /**
     * Both ids start at 0, so a first init(0, 0) matches them and returns early, without
     * registering the receiver or binding the service.
     */
    private long packageID = 0L;
    private long companyID = 0L;

    /**
     * Holds the root job or a category found in it, each with its parent tree set before
     * publishing, or null when no job is loaded; it is written only on the main thread.
     */
    private final MutableLiveData<MdoItem> currentMutableMdoItem = new MutableLiveData<>();
    /**
     * Replaced by every refresh from a background thread and by resolveConflicts, and read from
     * both the main and background threads.
     */
    private MdoItem mdoJob;
    public TaskOrCategory currentActiveItem;


    /**
     * Cached status list, valid only while jobPackageStatusListId equals the id it was fetched
     * for; an id of 0 means none has been resolved yet.
     */
    private JobPackageStatusList jobPackageStatusList;
    private long jobPackageStatusListId;

    /**
     * Cache key for site; a different site id on the job clears the cached site.
     */
    private long siteId;
    private Site site;

    private ReportRepository reportRepository;

    private String currentViewTag;
    /**
     * Ensures the receiver is registered at most once and is unregistered in onCleared only if
     * init registered it.
     */
    private boolean broadcastReceiverRegistered;

    /**
     * Set while editingTask is true, so that editingChanged can run the deferred work once editing
     * ends.
     */
    private boolean pendingShowCategory;
    private boolean pendingRefresh;
    private boolean pendingSync;
    private boolean editingTask;


    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts only to the three actions registered in init.
            if ("mdo_report_changed".equals(intent.getAction())) {
                 long jobId = intent.getLongExtra("job_id",0L);
                 long companyId = intent.getLongExtra("company_id",0L);
                 long taskId = intent.getLongExtra("task_id",0L);
                 // Only a push for the job that is currently loaded triggers a sync; pushes for
                 // other jobs are logged and dropped.
                 if (mdoJob!= null && mdoJob.getId() == jobId) {
                     Timber.d("Update push received and Secapp is active, lets pull the report from network");
                     // The package is marked unsynced before the sync starts.
                     if (mdoJob instanceof JobPackage) {
                         ((JobPackage)mdoJob).setUnsynced(true);
                     }
                     // The sync is deferred if a task is being edited.
                     delayedSync();
                 } else {
                     Timber.i("Update push received, but not current report mismatches.");
                 }
             } else if ("mdo_scheduled_synced".equals(intent.getAction())) {
                 // Scheduled and file syncs have already written to the database, so reloading
                 // from it is enough.
                 refresh();
             } else if ("mdo_files_synced".equals(intent.getAction())) {
                    refresh();
             }
        }
    };

    public MdoViewModel(Application application) {
        super(application);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Guarded because unregistering a receiver that was never registered is avoided by the
        // flag.
        if (broadcastReceiverRegistered) {
            broadcastReceiverRegistered = false;
            LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(broadcastReceiver);
        }
    }

    public void init(long packageID, long companyID) {
        // The same id pair keeps the loaded job, the caches and the existing service binding.
        if (packageID == this.packageID && companyID == this.companyID) {
            Timber.d("Initializing cancelled, same IDs");
            return;
        }

        Timber.d("Initializing ViewModel");
        // These caches belong to the previous package and are cleared so they are not reused for
        // the new ids.
        jobPackageStatusList = null;
        jobPackageStatusListId = 0L;
        siteId = 0L;
        site = null;
        currentActiveItem = null;

        if (!broadcastReceiverRegistered) {
            broadcastReceiverRegistered = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("mdo_report_changed");
            intentFilter.addAction("mdo_scheduled_synced");
            intentFilter.addAction("mdo_files_synced");
            LocalBroadcastManager.getInstance(getApplication()).registerReceiver(broadcastReceiver,intentFilter);
        }
        // The ids are stored before binding because refresh reads them when the connection
        // arrives.
        this.packageID = packageID;
        this.companyID = companyID;

        final Context context = getApplication().getApplicationContext();
        ReportRepository.bind(context, new ReportRepository.ServiceConnection() {
            @Override
            public void onServiceConnected(final ReportRepository reportDataService) {
                // Every later repository call depends on this field, so the other public methods
                // only work after this callback has run.
                reportRepository = reportDataService;
                final boolean liveSyncOn = PreferencesHelper.isMdoLiveSyncOn(context);

                // Load from the database first; fall back to the network when nothing is stored yet
                refresh((ignored)->{
                    // A null job means the database had nothing for these ids, so the job is
                    // fetched from the network and refresh runs when that load is done.
                    if (ignored == null) {
                        reportDataService.loadMdoJobFromNetwork(companyID, packageID, MdoViewModel.this::refresh);
                    } else {
                        // With live sync off, a stored job is synced only when packageID is 0;
                        // with live sync on, it is always synced.
                        if (!liveSyncOn && packageID != 0L) {
                            return;
                        }

                        int hints;
                        // Hints are 3 only when live sync is on and the job reports something to
                        // update; otherwise 2, as in the case of live sync off with packageID 0.
                        if (liveSyncOn && ignored.somethingNeedsUpdate()) {
                            hints = 3;
                        } else {
                            hints = 2;
                        }
                        // The job is both the sync target and the root.
                        reportDataService.sync(mdoJob,mdoJob,companyID, MdoViewModel.this::refresh, hints);
                    }
                });
            }

            @Override public void onServiceDisconnected(final ComponentName name) {
                Timber.i("Disconnected: %s",name.toShortString());
            }
        });
    }

    public MdoItem rootJob() {
        return mdoJob;
    }

    public long getPackageStatusId() {
        // Returns -1 when no job is loaded or the job is not a JobPackage.
        if (!(mdoJob instanceof JobPackage)) {
            return -1;
        }
        return ((JobPackage)mdoJob).getStatus();
    }

    /**
     * Changes the in-memory model and redraws the holder before the repository delete, so the UI
     * reflects the removal straight away.
     */
    public void deleteFile(final SyncServiceTarget item, final MdoFile mdoFile, final UIUpdater reportHolder) {
        if (item instanceof TaskOrCategory) {
            TaskOrCategory taskOrCategory = (TaskOrCategory) item;
            taskOrCategory.setNeedsUpdate(true);
            taskOrCategory.getFiles().remove(mdoFile);
            // A Task whose last file was removed gets hasFiles set to 0; a bare MdoItem only loses
            // the file from its list.
            if (item instanceof Task && taskOrCategory.getFiles().isEmpty()) {
                ((Task) item).setHasFiles(0);
            }
        } else if (item instanceof MdoItem) {
            MdoItem mdoItem = (MdoItem) item;
            mdoItem.getFiles().remove(mdoFile);
        }
        if (reportHolder != null) {
            reportHolder.update();
        }
        reportRepository.deleteFile(item, mdoJob, companyID, mdoFile, reportHolder);
    }

    public void handleUpdate(final TaskOrCategory item, final UIUpdater reportHolder, final MdoFile file, final String fileResponse, final boolean storeState) {
        // A response to a TASKACTION task is copied to the other package status tasks and also
        // sets the package status.
        if (item instanceof Task && ((Task) item).getType() == TaskType.TASKACTION) {
            // Keep the other package status tasks and the package status in line with this response
            updateOtherStatusPackageTasks((Task) item,fileResponse);
            updatePackageStatus(reportHolder, fileResponse);
        }

        reportRepository.handleUpdate(item,mdoJob,companyID,reportHolder,file,fileResponse,storeState);
    }

    /**
     * Copies the response and the triggering task's lastModified to every other status task,
     * skipping the task itself by id, and saves each through the repository.
     */
    private void updateOtherStatusPackageTasks(Task task, String fileResponse) {
        for (Task statusTask : rootJob().fetchJobPackageStatusTasks()) {
            if (statusTask.getId() == task.getId()) {
                continue;
            }
            statusTask.setResponse(fileResponse);
            statusTask.setLastModified(task.getLastModified());
            reportRepository.update(statusTask);
        }
    }

    private void updatePackageStatus(final UIUpdater reportHolder, String responseId) {
        // The response text is resolved to a status in the current status list, which is then
        // copied onto the job package, saved, and the holder redrawn.
        getJobPackageStatus(responseId, (status)->{
            JobPackage jobPackage = rootJob().getJobPackage();
            jobPackage.setFrom(status);
            reportRepository.update(jobPackage);
            reportHolder.update();
        });
    }

    public void sync(final SyncServiceTarget syncServiceTarget,  final UIUpdater reportHolder) {
        // Each sync overload passes the loaded job as root and the stored companyID; they differ
        // only in holder and hints.
        reportRepository.sync(syncServiceTarget,mdoJob,companyID,reportHolder);
    }

    public void syncRootPackage(final UIUpdater reportHolder) {
        reportRepository.sync(mdoJob,mdoJob,companyID, reportHolder);
    }

    public void sync(final SyncServiceTarget syncServiceTarget,  final UIUpdater reportHolder, final int hints) {
        reportRepository.sync(syncServiceTarget,mdoJob,companyID, reportHolder, hints);
    }

    public void sync(final SyncServiceTarget syncServiceTarget, int hints) {
        reportRepository.sync(syncServiceTarget,mdoJob,companyID, hints);
    }

    public void clear(final TaskOrCategory item, final TaskAdapter.TaskViewHolder finisher) {
        reportRepository.clear(item,mdoJob,companyID,finisher);
    }

    public void refresh() {
        refresh(null);
    }

    /**
     * Runs on AsyncTask's executor; the timestamps only feed the benchmark logs.
     */
    public void refresh(final Callback<MdoItem> whenRefreshed) {

        long startTime = System.currentTimeMillis();
        AsyncTask.execute(() -> {
            long middleTime = System.currentTimeMillis();
            Timber.i("Benchmark: %d millis ReportViewModel:refresh() job time in queue", middleTime - startTime);
            // The result may be null when nothing is stored, and init relies on receiving that
            // null in the callback.
            mdoJob = reportRepository.getMdoJobFromDb(packageID,companyID);
            long afterTime = System.currentTimeMillis();
            Timber.i("Benchmark: %d millis ReportViewModel:refresh() delta from start to fetched job from db", afterTime - middleTime);
            // Checks the editing state on the main thread. showCategory moves itself there too.
            delayedShowCategory();
            Timber.i("Benchmark: %d millis ReportViewModel:refresh() delta from start job to end", System.currentTimeMillis() - middleTime );
            // The callback runs on the background thread, not on the main thread.
            if (whenRefreshed != null) {
                whenRefreshed.call(mdoJob);
            }
        });
    }

    /**
     * A positive id selects that category; any other id looks the shown item up again in the
     * current job, falling back to the root. For example, if category 12 is shown and a refresh
     * drops it, the lookup returns null and the root is shown.
     */
    public void showCategory(final long categoryId) {

        // Focus on a category and attach its parent tree to it so that the ui can show it

        if (!Utils.isMainThread()) {
            // Reposts to the main thread because LiveData.setValue must be called there.
            new Handler(Looper.getMainLooper()).post(()->{
               showCategory(categoryId);
            });
            return;
        }

        MdoItem category;
        if (categoryId > 0L)
        {
            category = mdoJob.findAndGetCategory(categoryId);
        } else {
            if (mdoJob == null) {
                // With no job loaded, observers receive null.
                currentMutableMdoItem.setValue(null);
                return;
            }

            // Nothing shown yet means this is the first load, so the root is published.
            if (currentMutableMdoItem.getValue() == null) {
                mdoJob.setParentCategoryTree(getParentCategories(mdoJob));
                currentMutableMdoItem.setValue(mdoJob);
                return;
            } else {
                // Look up the currently shown item again in the refreshed job
                category = mdoJob.findAndGetCategory(currentMutableMdoItem.getValue().getId());
            }
        }

        if (category == null) {
            mdoJob.setParentCategoryTree(getParentCategories(mdoJob));
            currentMutableMdoItem.setValue(mdoJob);
        } else {
            category.setParentCategoryTree(getParentCategories(category));
            currentMutableMdoItem.setValue(category);
        }
    }

    public void showRootItem() {
        // Always posts, even from the main thread, so the root is published after the work already
        // queued there.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            mdoJob.setParentCategoryTree(getParentCategories(mdoJob));
            currentMutableMdoItem.setValue(mdoJob);
        });
    }

    public long getPackageID() {
        return packageID;
    }

    public long getCompanyID() {
        return companyID;
    }

    public String getCurrentViewTag() {
        return currentViewTag;
    }

    public void setCurrentViewTag(String currentViewTag) {
        this.currentViewTag = currentViewTag;
    }

    public LiveData<MdoItem> getCurrentLiveCategory() {
        return currentMutableMdoItem;
    }

    public void delayedShowCategory() {
        // Moves to the main thread first so editingTask is read where editingChanged writes it.
        if (!Utils.isMainThread()) {
            new Handler(Looper.getMainLooper()).post(this::delayedShowCategory);
            return;
        }
        if (editingTask) {
            pendingShowCategory = true;
        } else {
            showCategory(-1L);
        }
    }

    public void delayedRefresh() {
        // No thread hop is needed here since refresh does its work in the background.
        if (editingTask) {
            pendingRefresh = true;
        } else {
            refresh();
        }
    }

    public void delayedSync() {
        if (editingTask) {
            pendingSync = true;
        } else {
            final int hints;
            // Hints are 2 with live sync on and 2050 with it off; completion redraws via
            // delayedShowCategory, which respects editing again.
            if (PreferencesHelper.isMdoLiveSyncOn(getApplication())) {
                hints = 2;
            } else {
                hints = 2050;
            }
            sync(mdoJob, this::delayedShowCategory, hints);
        }
    }

    public void editingChanged(final boolean editingTask) {
        // The flag is stored first so that the replayed calls below see editing as finished.
        this.editingTask = editingTask;
        // Replays in a fixed order: UI update, then refresh, then sync; each flag is cleared
        // before its call, so it runs once.
        if (pendingShowCategory && !editingTask) {
            Timber.i("Running delayed ui update");
            pendingShowCategory = false;
            showCategory(-1L);
        }
        if (pendingRefresh && !editingTask) {
            Timber.i("Running delayed full refresh");
            pendingRefresh = false;
            delayedRefresh();
        }
        if (pendingSync && !editingTask) {
            Timber.i("Running delayed sync");
            pendingSync = false;
            delayedSync();
        }
    }

    /**
     * Builds the breadcrumb list for item. For a root Category or any non-Category item it is just
     * the job; otherwise the parent list [P1, P2] grows to [P1, P2, job] when the job is a
     * JobPackage and is reversed to [job, P2, P1].
     */
    private List<MdoItem> getParentCategories(MdoItem item) {
        List<MdoItem> parents = new ArrayList<>();

        if (item instanceof Category) {
            if (item.isRootJob()) {
                parents.add(mdoJob);
            } else {
                parents.addAll(mdoJob.getParentCategoryListFor(((Category) item).getId()));
                if (mdoJob instanceof JobPackage) {
                    parents.add(mdoJob);
                }
                Collections.reverse(parents);
            }
        } else {
            parents.add(mdoJob);
        }

        return parents;
    }

    public void getCurrentJobPackageStatusList(final Callback<JobPackageStatusList> callback) {
        // The list id is taken from the job package only when none is cached, so a list fetched
        // earlier keeps priority.
        if (jobPackageStatusListId == 0 && mdoJob instanceof JobPackage) {
            jobPackageStatusListId = ((JobPackage) mdoJob).getStatus_ext_list();
        }
        getJobPackageStatusList(jobPackageStatusListId,callback);
    }

    /**
     * A different id clears the cache and fetches; the same id with a cached list answers at once.
     * For example, cached id 5 and a call with 7 reset the cache and fetch list 7.
     */
    public void getJobPackageStatusList(long status_ext_list, final Callback<JobPackageStatusList> callback) {
        if (jobPackageStatusListId != status_ext_list) {
            jobPackageStatusListId = status_ext_list;
            jobPackageStatusList = null;
        } else if (jobPackageStatusList != null) {
            callback.call(jobPackageStatusList);
            return;
        }

        reportRepository.getJobPackageStatusList(companyID, status_ext_list, new MBinder<JobPackageStatusList>() {
            @Override
            public MdoItem rootItem() {
                return mdoJob;
            }

            @Override
            public void updateItem(final JobPackageStatusList item) {
                // A null result goes to the caller without touching the cache, so the next call
                // fetches again.
                if (item == null) {
                    callback.call(null);
                    return;
                }
                jobPackageStatusList = item;
                // The id of the returned list replaces the requested id as the cache key.
                jobPackageStatusListId = item.getId();
                callback.call(jobPackageStatusList);
            }

            @Override
            public JobPackageStatusList item() {
                // Ignore.. we will never set the item
                return null;
            }
        });
    }


    /**
     * Success is a non-null returned state; it triggers a deferred sync and the callback gets
     * true, otherwise false.
     */
    public void setJobPackageState(final JobPackageStatusList.JobPackageStatus state, final Callback<Boolean> callback) {
        reportRepository.setJobPackageState(companyID,new MBinder<JobPackageStatusList.JobPackageStatus>(){
            @Override
            public MdoItem rootItem() {
                // The root passed here is the job package, not mdoJob itself.
                return rootJob().getJobPackage();
            }

            @Override
            public JobPackageStatusList.JobPackageStatus item() {
                return state;
            }

            @Override
            public void updateItem(final JobPackageStatusList.JobPackageStatus item) {
                if (item != null) {
                    MdoViewModel.this.delayedSync();
                }
                callback.call(item != null);
            }
        });
    }

    public void getSite(final Callback2<Site,JobPackage> callback) {
        // When the job is not a JobPackage, the callback is never called.
        if (!(mdoJob instanceof JobPackage)) {
            return;
        }
        final JobPackage jobPackage = (JobPackage)mdoJob;
        final long id = mdoJob.getSite_id();
        // The site is cached per site id, so a job with another site id refetches.
        if (siteId != id) {
            siteId = id;
            site = null;
        } else if (site != null) {
            callback.call(site,jobPackage);
            return;
        }

        reportRepository.getSite(companyID, new MBinder<SyncServiceTarget>(){

            @Override
            public MdoItem rootItem() {
                return mdoJob;
            }

            @Override
            public SyncServiceTarget item() {
                // Wraps only the site id for the repository to look up.
                return new Site.Id(){
                    @Override
                    public long getId() {
                        return id;
                    }
                };
            }

            @Override
            public void updateItem(final SyncServiceTarget item) {
                // Results that are not a Site are dropped and the callback is not called.
                if (!(item instanceof Site)) {
                    return;
                }

                site = (Site)item;
                callback.call(site, jobPackage);
            }
        });
    }

    public void conflictsForJobPacket(final Callback<List<Conflict>> callback) {
        // The database is not read on the main thread: the method re-runs itself in the background
        // and delivers the list on the main thread.
        if (ThreadUtils.isMainThread()) {
            ThreadUtils.asyncExecute(()->{
                conflictsForJobPacket(callback);
            });
        } else {
            MdoDao mdoDao = AppDatabase.getAppDatabase(getApplication()).mdoDao();
            List<Conflict> conflicts = mdoDao.conflictsForJobPacket(packageID);

            for (Conflict conflict : conflicts) {
                // Each conflict gets its local task, looked up by the conflict's pk.
                conflict.local = mdoDao.getTask(conflict.getPk());
            }

            ThreadUtils.runOnMain(()->{
                callback.call(conflicts);
            });
        }
    }

    /**
     * For each conflict the remote task is the base, taking back the local response or comment
     * when chosen; it is marked for update, saved, and the conflict row is removed.
     */
    public void resolveConflicts(final List<Conflict> resolved) {
        if (ThreadUtils.isMainThread()) {
            ThreadUtils.asyncExecute(()->{
                resolveConflicts(resolved);
            });
        } else {
            MdoDao mdoDao = AppDatabase.getAppDatabase(getApplication()).mdoDao();
            for (Conflict conflict : resolved) {
                final Task t = conflict.getRemote();
                if (conflict.localResponse) {
                    t.setResponse(conflict.local.getResponse());
                }
                if (conflict.localComment) {
                    t.setRawComment(conflict.local.getComment());
                }
                t.setNeedsUpdate(true);
                mdoDao.upsert(t,true);
                mdoDao.delete(conflict);
            }
            // The package is re-read from the database so the sync sends the resolved tasks;
            // mdoJob must already be loaded for its id.
            final JobPackage p1 = mdoDao.getJobPackage(mdoJob.getId());
            sync(p1,()->{
                // When that sync completes, the re-read package replaces the loaded job and the
                // current view is shown again.
                MdoViewModel.this.mdoJob = p1;
                showCategory(-1L);
            }, 67);

            // Dismisses the notification with this fixed id once the conflicts are resolved.
            NotificationUtils.dismissNotification(getApplication(), 6783233L);
        }
    }

    public void pickLocation(final Task task, final UIUpdater uiUpdater, Activity activity) {
        final MBinder mBinder = new MBinder<Task>() {
            @Override
            public MdoItem rootItem() {
                return mdoJob;
            }

            @Override
            public Task item() {
                return task;
            }

            @Override
            public void updateItem(Task item) {
                uiUpdater.update();
            }

            // A picked location goes through handleUpdate as the task's response, with no file and
            // storeState false, and is always accepted.
            @Override
            public boolean updateItemValueTo(String value) {
                MdoViewModel.this.handleUpdate(task,uiUpdater,null,value,false);
                return true;
            }
        };

        reportRepository.pickLocation(activity,mBinder);
    }

    /**
     * Matches the response text against each status id written as a decimal string, so "14"
     * selects the status with id 14; the callback gets null when no list is available or nothing
     * matches.
     */
    private void getJobPackageStatus(final String responseText, final Callback<JobPackageStatusList.JobPackageStatus> callback) {
        getCurrentJobPackageStatusList((jobPackageStatusList -> {
            if (jobPackageStatusList == null) {
                callback.call(null);
                return;
            }
            for (JobPackageStatusList.JobPackageStatus status : jobPackageStatusList.getStatuses()) {
                if (responseText.equals(String.valueOf(status.getId()))) {
                    callback.call(status);
                    return;
                }
            }
            callback.call(null);
        }));
    }
}
