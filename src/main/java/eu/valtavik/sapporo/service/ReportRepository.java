/*
 * Bound Android service that sits between UI callers, the local Room database (through MdoDao) and
 * MdoSyncService. Callers bind with the static bind helper and its abstract ServiceConnection,
 * which turns the IBinder into this service instance. Mutating methods first write the item
 * locally through updateToDb, which moves work off the main thread. When the live-sync preference
 * is on, they then pass the item to MdoSyncService.launch2, wrapped in an MBinder whose updateItem
 * stores the server result and runs UI updaters on the main thread. Site and job-package-state
 * reads can serve the cached database copy before or instead of a network fetch.
 */
package eu.valtavik.sapporo.service;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.valtavik.sapporo.data.model.mdo.Category;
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
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.Utils;
import eu.valtavik.sapporo.misc.utils.ThreadUtils;
import eu.valtavik.sapporo.room_database.AppDatabase;
import eu.valtavik.sapporo.room_database.daos.MdoDao;
import eu.valtavik.sapporo.ui.activity.MapActivity;
import eu.valtavik.sapporo.ui.activity.MessageActivity;
import eu.valtavik.sapporo.ui.adapter.TaskAdapter;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class ReportRepository extends Service {

    /**
     * Assigned in onCreate, so every instance method that touches it needs the service to have
     * been created, which binding with BIND_AUTO_CREATE ensures.
     */
    private MdoDao mdoDao;

    public ReportRepository() {
    }
    /**
     * Returned from onBind; it hands clients the service object itself, so the cast in
     * ServiceConnection works only for binding within this process.
     */
    public class Binder extends android.os.Binder {
        public ReportRepository getService() {
            return ReportRepository.this;
        }
    }
    /**
     * BIND_AUTO_CREATE creates the service if it is not running. A RuntimeException from
     * bindService is only logged, so the caller's connection receives no callback in that case.
     */
    public static void bind(Context context, ServiceConnection result) {
        try {
            context.bindService(new Intent(context, ReportRepository.class),
                    result, BIND_AUTO_CREATE);
        } catch (RuntimeException e) {
            Timber.e(e, "Binding service failed, starting directly");
        }
    }

    /**
     * Binds, then syncs the company's attachment job: packageId 0 makes getMdoJobFromDb take the
     * attachment-job branch, with a null item and flags 386. When the sync reports an item, a
     * local "mdo_files_synced" broadcast is sent.
     */
    public static void updateCompanyFiles(Context context, long companyID) {
        ReportRepository.bind(context, new ServiceConnection() {
            public void onServiceConnected(final ReportRepository reportDataService) {
                UIUpdater updater = () -> LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("mdo_files_synced"));
                Runnable syncFiles = () -> {
                    reportDataService.sync(null, reportDataService.getMdoJobFromDb(0, companyID),
                            companyID, updater, 386);
                    // Inside the lambda, this is the anonymous ServiceConnection, so this unbinds
                    // exactly the binding made above once sync has returned.
                    context.unbindService(this);
                };
                // getMdoJobFromDb reads the database on the calling thread, so a call on the main
                // thread is moved to the executor.
                if (Utils.isMainThread()) {
                    ThreadUtils.asyncExecute(syncFiles);
                } else {
                    syncFiles.run();
                }
            }

            public void onServiceDisconnected(ComponentName name) {
                Timber.i("Disconnected %s", name.toShortString());
            }
        });
    }

    /**
     * Adapts the platform callback so that subclasses receive the service instance instead of a
     * raw IBinder; onBindingDied and onNullBinding only call the interface defaults.
     */
    public static abstract class ServiceConnection implements android.content.ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            onServiceConnected(((ReportRepository.Binder) service).getService());
        }

        public abstract void onServiceConnected(ReportRepository reportDataService);

        @Override
        public void onBindingDied(ComponentName name) {
            android.content.ServiceConnection.super.onBindingDied(name);


        }

        @Override
        public void onNullBinding(ComponentName name) {
            android.content.ServiceConnection.super.onNullBinding(name);
        }
    }

    /**
     * Starts true and is not reassigned here. If it were false, updateToDb would do nothing and
     * the get methods would go straight to the network.
     */
    private boolean localSaveEnabled = true;

    @Override
    public void onCreate() {
        super.onCreate();
        mdoDao = AppDatabase.getAppDatabase(this).mdoDao();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }


    /**
     * Tasks and categories get through; any other type returns without side effects. Example: a
     * task with response "" and no file is not marked completed, but setResponse("") still runs
     * because the response is non-null.
     */
    public void handleUpdate(TaskOrCategory taskOrCategory, MdoItem rootItem, long companyID, UIUpdater updater,
                             MdoFile mdoFile, String response, boolean forceNotLiveSync) {
        if(taskOrCategory instanceof Task) {
            Task task = (Task) taskOrCategory;
            // && binds tighter than ||, so a non-empty response completes any task, while an
            // attached file completes only a file-native task.
            if (!TextUtils.isEmpty(response) || mdoFile != null && task.fileNativeTask()) {
                task.setCompleted(1);
            }
            if(response != null) {
                task.setResponse(response);
            }
        } else if (!(taskOrCategory instanceof Category)) {
            return;
        }
        if(mdoFile != null) {
            taskOrCategory.addFile(mdoFile);
        }
        // Every task is flagged for update, but a category is flagged only when a file was added.
        if((taskOrCategory instanceof Task) || mdoFile != null) {
            taskOrCategory.setNeedsUpdate(true);
        }
        if(updater != null) updater.update();
        // forced local-only updates skip the "live" sync setting
        boolean sync = !forceNotLiveSync && PreferencesHelper.isMdoLiveSyncOn(getApplicationContext());
        // The local copy is written before syncing, so the database already holds the change when
        // MdoSyncService runs.
        updateToDb(taskOrCategory);
        if (sync) {
            sync(taskOrCategory, rootItem, companyID, updater);
        }
    }


    /**
     * If called on the main thread, the method re-runs itself on the executor, because the DAO
     * calls below block.
     */
    public void deleteFile(SyncServiceTarget item, MdoItem rootItem, long companyID, MdoFile mdoFile, UIUpdater updater) {
        if (Utils.isMainThread()) {
            Runnable delegation = () -> deleteFile(item, rootItem, companyID, mdoFile, updater);
            ThreadUtils.asyncExecute(delegation);
            return;
        }
        // The file row is deleted first, then the owning item is upserted, and only then synced
        // with push and pull.
        mdoDao.delete(getApplicationContext(), mdoFile);
        mdoDao.upsert(getApplicationContext(), item);
        if (PreferencesHelper.isMdoLiveSyncOn(this)) {
            sync(item, rootItem, companyID, updater, MdoSyncService.FLAG_PUSH_AND_PULL);
        }
    }

    public void sync(SyncServiceTarget item, MdoItem rootItem, long companyID, int syncFlags) {
        sync(item, rootItem, companyID, null, syncFlags);
    }

    public void sync(SyncServiceTarget item, MdoItem rootItem, long companyID, UIUpdater updater) {
        sync(item, rootItem, companyID, updater, MdoSyncService.FLAG_PUSH_AND_PULL);
    }

    /**
     * Every sync overload ends here. item and rootItem may be null, as in updateCompanyFiles and
     * the files-job branch of loadMdoJobFromNetwork.
     */
    public void sync(SyncServiceTarget item, MdoItem rootItem, long companyID, UIUpdater updater, int syncFlags) {
        MdoSyncService.launch2(getApplicationContext(), companyID, new MBinder<SyncServiceTarget>() {
            @Override
            public MdoItem rootItem() {
                return rootItem;
            }

            @Override
            public SyncServiceTarget item() {
                return item;
            }

            @Override
            public void updateItem(SyncServiceTarget item) {
                updateToDb(item);
                // For a TASKACTION task, its last-modified time and response are copied onto every
                // other job-package-status task of the root, skipping the one with the same id,
                // and each copy is persisted.
                if (item instanceof Task && ((Task) item).getType() == TaskType.TASKACTION) {
                    for (Task jobStatusTask : rootItem().fetchJobPackageStatusTasks()) {
                        if (item.getId() == jobStatusTask.getId()) continue;
                        jobStatusTask.setLastModified(((Task) item).getLastModified());
                        jobStatusTask.setResponse(((Task) item).getResponse());
                        updateToDb(jobStatusTask);
                    }
                }
                // notify the UI on the main thread
                if (updater == null) {
                    return;
                }
                // The updater must run on the UI thread, so from a background thread it is posted
                // to the main looper.
                if (Utils.isMainThread())
                    updater.update();
                else
                    new Handler(Looper.getMainLooper()).post(updater::update);

            }
        }, syncFlags);
    }

    /**
     * Wraps the caller's binder so that results reach it on the main thread, and the received list
     * is also persisted.
     */
    private void fetchStates(long companyID, MBinder<JobPackageStatusList> result) {
        MBinder<JobPackageStatusList> onPackageList = new MBinder<JobPackageStatusList>() {
            @Override
            public MdoItem rootItem() {
                return result.rootItem();
            }

            @Override
            public JobPackageStatusList item() {
                return result.item();
            }

            @Override
            public void updateItem(JobPackageStatusList item) {
                if (ThreadUtils.isMainThread()) {
                    result.updateItem(item);
                } else {
                    new Handler(Looper.getMainLooper()).post(() -> result.updateItem(item));
                }
                updateToDb(item);

            }
        };
        MdoSyncService.launch2(getApplicationContext(), companyID, onPackageList, MdoSyncService.FLAG_GET_STATES);
    }

    /**
     * With local saving, any cached list for siteId is delivered first, then a network fetch
     * always follows. result.updateItem can therefore fire twice: once with cached data and once
     * with fresh data.
     */
    public void getJobPackageStatusList(long companyID, long siteId, MBinder<JobPackageStatusList> result) {
        if (localSaveEnabled) {
            Runnable task = () -> {
                JobPackageStatusList jpsl = AppDatabase.getAppDatabase(getApplication()).mdoDao().getJobPackageStatusList(siteId);
                if (jpsl != null) {
                    ThreadUtils.runOnMain(() -> result.updateItem(jpsl));
                }
                fetchStates(companyID, result);
            };
            if (ThreadUtils.isMainThread()) {
                ThreadUtils.asyncExecute(task);
            } else {
                task.run();
            }
            return;
        }
        fetchStates(companyID, result);

    }

    /**
     * result.item() must be non-null, because its id selects the cached site. The fetched item
     * goes to the caller and is then stored.
     */
    public void getSite(long companyID, MBinder<SyncServiceTarget> result) {
        Runnable fetchNetworkData = () -> MdoSyncService.launch2(getApplicationContext(), companyID, new MBinder<SyncServiceTarget>() {
            @Override
            public MdoItem rootItem() {
                return result.rootItem();
            }

            @Override
            public SyncServiceTarget item() {
                return result.item();
            }

            @Override
            public void updateItem(SyncServiceTarget item) {
                result.updateItem(item);
                updateToDb(item);
            }
        }, 2);
        if (localSaveEnabled) {
            Runnable fetchDBDataThenNetworkData = () -> {
                Site site = AppDatabase.getAppDatabase(getApplication()).mdoDao().getSite(result.item().getId());
                // A cached site is used only if it has at least one job, and then no network fetch
                // happens. Unlike the status list, there is no refresh after the cached result.
                if (null != site && !site.getJobs().isEmpty()) {
                    ThreadUtils.runOnMain(() -> result.updateItem(site));
                } else {
                    fetchNetworkData.run();
                }
            };
            if (ThreadUtils.isMainThread()) {
                ThreadUtils.asyncExecute(fetchDBDataThenNetworkData);
            } else {
                fetchDBDataThenNetworkData.run();
            }
            return;
        }
        fetchNetworkData.run();
    }


    /**
     * Only tasks are cleared, but categories are still persisted and synced. The view holder is
     * refreshed before the database write.
     */
    public void clear(TaskOrCategory taskOrCategory, MdoItem rootItem, long companyId, TaskAdapter.TaskViewHolder viewHolder) {
        if(taskOrCategory instanceof Task) {
            Task task = (Task) taskOrCategory;
            if (task.fileNativeTask()) {
                // A snapshot of the file list is taken before task.clear(), because clearFiles may
                // run later on the executor.
                clearFiles(new ArrayList<>(taskOrCategory.getFiles()));
            }
            task.clear();
        }
        if (null != viewHolder) {
            viewHolder.updateValue();
        }
        updateToDb(taskOrCategory);
        if (PreferencesHelper.isMdoLiveSyncOn(this))
            sync(taskOrCategory, rootItem, companyId, viewHolder != null ? viewHolder.getUiUpdater() : null);
    }

    /**
     * Uses FLAG_PUT_STATES. A non-null returned state is copied into a JobPackage root, which is
     * then persisted. result.updateItem is called even with null, on whatever thread delivers it.
     */
    public void setJobPackageState(long companyID, MBinder<JobPackageStatusList.JobPackageStatus> result) {
        MBinder<JobPackageStatusList.JobPackageStatus> onJobList = new MBinder<JobPackageStatusList.JobPackageStatus>() {
            @Override
            public MdoItem rootItem() {
                return result.rootItem();
            }

            @Override
            public JobPackageStatusList.JobPackageStatus item() {
                return result.item();
            }

            @Override
            public void updateItem(JobPackageStatusList.JobPackageStatus item) {
                if (null != item) {
                    if (result.rootItem() instanceof JobPackage) {
                        // keep data in sync
                        ((JobPackage) result.rootItem()).setFrom(item);
                        updateToDb(result.rootItem());
                    }
                }
                result.updateItem(item);

            }

        };

        MdoSyncService.launch2(getApplicationContext(), companyID, onJobList, MdoSyncService.FLAG_PUT_STATES);
    }


    public void update(SyncServiceTarget taskOrCategory) {
        updateToDb(taskOrCategory);
    }


    /**
     * Called from the main thread, it returns before the write happens; called from a background
     * thread, the upsert runs synchronously.
     */
    private void updateToDb(SyncServiceTarget taskOrCategory) {
        if (!localSaveEnabled) return;
        if (Utils.isMainThread()) {
            ThreadUtils.asyncExecute(() -> updateToDb(taskOrCategory));
            return;
        }
        mdoDao.upsert(this, taskOrCategory);
    }

    /**
     * packageId > 0 loads that job package; 0 or any negative value loads the company's attachment
     * job. The DAO call runs on the caller's thread.
     */
    public MdoItem getMdoJobFromDb(long packageId, long companyID) {
        if (packageId > 0) {
            return mdoDao.getJobPackage(packageId);
        } else {
            return mdoDao.getAttachmentJobForCompany(companyID);
        }
    }

    /**
     * A package download sends an anonymous JobPackage.Id that carries only the id, with a null
     * root and flags 2. Otherwise it syncs a null item with flags 130.
     */
    public void loadMdoJobFromNetwork(long companyID, long packageId, UIUpdater callback) {
        if (packageId > 0) {
            Timber.i("Downloading package %d", packageId);
            sync(new JobPackage.Id() {
                @Override
                public long getId() {
                    return packageId;
                }
            }, null, companyID, callback, 2);

        } else {
            Timber.i("Downloading files job for company %d", companyID);
            sync(null, null, companyID, callback, 130);
        }
    }

    /**
     * Wraps the caller's binder so that a picked location is persisted after the caller has been
     * updated; updateItemValueTo is passed through unchanged.
     */
    public void pickLocation(Activity activity, MBinder<Task> binder) {
        MBinder<Task> onUpdateItem = new MBinder<Task>() {
            @Override
            public MdoItem rootItem() {
                return binder.rootItem();
            }

            @Override
            public Task item() {
                return binder.item();
            }

            @Override
            public void updateItem(Task item) {
                binder.updateItem(item);
                updateToDb(item);
            }

            @Override
            public boolean updateItemValueTo(String response) {
                return binder.updateItemValueTo(response);
            }
        };
        // A MessageActivity uses its own map launcher; any other activity goes through
        // MapActivity.launch with a null third argument.
        if (activity instanceof MessageActivity) {
            ((MessageActivity) activity).launchMapWithTarget(onUpdateItem);
        } else {
            MapActivity.launch(activity, onUpdateItem, null);
        }

    }

    // delete all MdoFiles linked to this TaskOrCategory from the database
    private void clearFiles(List<MdoFile> files) {
        // Like updateToDb, a call on the main thread moves itself to the executor; the list passed
        // from clear is a copy, so it stays valid.
        if (Utils.isMainThread()) {
            ThreadUtils.asyncExecute(() -> clearFiles(files));
            return;
        }
        for (MdoFile file : files) {
            mdoDao.delete(this, file);
        }

    }
}
