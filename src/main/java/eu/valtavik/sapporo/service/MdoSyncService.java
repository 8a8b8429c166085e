/*
 * Runs a background sync between the local Room database and the server API for one target item:
 * push uploads pending files and changed items, and pull fetches packages, tasks, sites, files or
 * the company attachment job and merges them into the database. launch2 throttles repeated pulls
 * and enqueues work. onHandleWork resets per-run state, calls run, then turns the collected
 * exceptions and conflicts into stored conflict rows, notifications, broadcasts and a rescheduled
 * or cancelled retry. The fields fatal, exceptions and conflicts are shared by every step of one
 * run. handle is the one place that records errors and decides whether the run counts as failed.
 */
package eu.valtavik.sapporo.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.app.SecappApplication;
import eu.valtavik.sapporo.data.model.ResponseModels.ResponseModel;
import eu.valtavik.sapporo.data.model.mdo.Category;
import eu.valtavik.sapporo.data.model.mdo.Conflict;
import eu.valtavik.sapporo.data.model.mdo.JobPackage;
import eu.valtavik.sapporo.data.model.mdo.JobPackageStatusList;
import eu.valtavik.sapporo.data.model.mdo.MBinder;
import eu.valtavik.sapporo.data.model.mdo.MdoFile;
import eu.valtavik.sapporo.data.model.mdo.MdoItem;
import eu.valtavik.sapporo.data.model.mdo.Requests.UpdatePackageRequest;
import eu.valtavik.sapporo.data.model.mdo.Responses.CompanyAttachmentJobResponse;
import eu.valtavik.sapporo.data.model.mdo.Responses.JobPackageStatusListResponse;
import eu.valtavik.sapporo.data.model.mdo.Responses.ReportResponse;
import eu.valtavik.sapporo.data.model.mdo.Responses.SiteResponse;
import eu.valtavik.sapporo.data.model.mdo.Responses.SitesResponse;
import eu.valtavik.sapporo.data.model.mdo.Responses.TaskResponse;
import eu.valtavik.sapporo.data.model.mdo.Responses.UploadFileResponse;
import eu.valtavik.sapporo.data.model.mdo.Site;
import eu.valtavik.sapporo.data.model.mdo.SiteMini;
import eu.valtavik.sapporo.data.model.mdo.SyncServiceTarget;
import eu.valtavik.sapporo.data.model.mdo.Task;
import eu.valtavik.sapporo.data.model.mdo.TaskOrCategory;
import eu.valtavik.sapporo.misc.MdoFileHandler;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.utils.NetworkUtils;
import eu.valtavik.sapporo.misc.utils.NotificationUtils;
import eu.valtavik.sapporo.rest.MdoAPI;
import eu.valtavik.sapporo.rest.RetrofitClient;
import eu.valtavik.sapporo.room_database.AppDatabase;
import eu.valtavik.sapporo.room_database.daos.MdoDao;
import eu.valtavik.sapporoStarter.SyncConflictStarter;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.HttpException;
import retrofit2.Response;

import timber.log.Timber;

/**
 * A JobIntentService processes enqueued intents one at a time on a worker thread, so the instance
 * fields below are reused across runs and must be reset at the start of each one.
 */
public class MdoSyncService extends JobIntentService {

    /**
     * Job id passed to enqueueWork; every launch uses the same id, so all syncs share one work
     * queue.
     */
    private static final int MdoSyncServiceJobId = 156824;
    private static final NotificationUtils.NotificationChannelData conflictNotificationChannel = new NotificationUtils.NotificationChannelData("mdo_sync_service_conflict", "Mdo sync service conflicts")
        .setImportance(NotificationManager.IMPORTANCE_HIGH);

    /**
     * The FLAG_ values are single bits and may be OR-ed together; each is tested with a mask such
     * as (flags & FLAG_PULL) == FLAG_PULL.
     */
    public static final int FLAG_PUSH = 1;
    public static final int FLAG_PULL = 2;
    /**
     * Value 3, so both the push and the pull step run; push always runs first.
     */
    public static final int FLAG_PUSH_AND_PULL = FLAG_PUSH | FLAG_PULL;
    public static final int FLAG_DOWNLOAD_ATTACHMENTS = 4;
    public static final int FLAG_GET_STATES = 8;
    public static final int FLAG_QUIET_OPERATIONS = 16;
    @Deprecated
    public static final int FLAG_UPDATE_ONLY = 32;

    private static final String EXTRA_FLAGS = "flags";

    /**
     * Throttle window in milliseconds for pulls of the same binder.
     */
    private static final int MIN_PULL_INTERVAL = 2000;
    public static final int FLAG_OVERRIDE_THROTTLER = 64;

    @Deprecated
    public static final int FLAG_DOWNLOAD_ATTACHMENT_JOB = 128;
    public static final int FLAG_FORCE_NOT_UPDATE_JOB = 256;
    /**
     * No longer in use.
     */
    @Deprecated
    public static final int FLAG_PUSH_SUBCATEGORIES = 512;
    public static final int FLAG_PULL_SITES_MINI = 1024;
    /**
     * Suppresses the sync conflict broadcast.
     */
    public static final int FLAG_DONT_SPAWN_CONFLICT_DIALOG = 2048;
    /**
     * Send the item's state to the root job package.
     */
    public static final int FLAG_PUT_STATES = 4096;
    /**
     * Main-thread handler and runnable that will hide the latest result notification. They are
     * static so a later run, possibly on a new service instance, can cancel a pending hide; reads
     * and writes lock on MdoSyncService.class.
     */
    private static Handler notificationHider;
    private static Runnable notificationHide;

    /**
     * Conflict, progress and result notifications use separate ids, so a conflict notice stays
     * visible while the result notice replaces itself.
     */
    private static final int syncConflictNotificationId = 6783233;
    private static final int syncProgressNotificationId = 6783231;
    private static final int syncResultNotificationId = 6783234;

    public static final String EXTRA_REPORT_ID = "report_id";
    public static final String EXTRA_COMPANY_ID = "company_id";
    public static final String EXTRA_EXCEPTION = "extra_exception";

    /**
     * Runs on its own "SyncThrottler" thread, started once when the class loads. Its messages only
     * act as timers keyed by binder hash; they carry no data besides the deferred relaunch.
     */
    private static final Handler throttlerHandler = new Handler(throttlerThread().getLooper());

    private static HandlerThread throttlerThread()
    {
        HandlerThread thread = new HandlerThread("SyncThrottler");
        thread.start();
        return thread;
    }

    /**
     * Builds the work intent from the binder and flags and enqueues it. Pulls go through a
     * per-binder throttle: the first pull runs at once and opens a 2000 ms window, and any further
     * pull of the same binder inside that window is collapsed into one relaunch 2000 ms after the
     * latest request. Example: calls at 0 ms, 500 ms and 1200 ms give one immediate run and one
     * more at about 3200 ms.
     */
    public static void launch2(Context context, long company_id, @NonNull MBinder binder, int flags) {
        int launchFlags = flags;
        // Auto-download of attachments is added only to pulls, and only when the user preference
        // is on.
        if (PreferencesHelper.isMdoAutoDownloadAttachmentsOn(context) && (flags & FLAG_PULL) == FLAG_PULL) {
            launchFlags |= FLAG_DOWNLOAD_ATTACHMENTS;
        }
        Bundle data = binder.putToBundle(null);
        Intent in = new Intent(context, MdoSyncService.class)
                .putExtras(data)
                .putExtra(EXTRA_COMPANY_ID, company_id)
                .putExtra(EXTRA_FLAGS, launchFlags);
        if ((launchFlags & FLAG_PULL) == FLAG_PULL) {
            // The binder's hashCode is used as the message "what", so two binders with equal
            // hashes share one throttle window.
            final int jobHash = binder.hashCode();
            // The relaunch passes the original flags, so the preference is checked again and the
            // auto-download bit is added again when it actually runs.
            Runnable something = () -> launch2(context, company_id, binder, flags);
            final Handler spamHolder = throttlerHandler;
            Message spam = Message.obtain(spamHolder, something);
            spam.what = jobHash;
            // hasMessages matches both the plain marker and a pending relaunch with this hash, so
            // either one means a pull of this binder ran or was deferred within the last interval.
            if ((launchFlags & FLAG_OVERRIDE_THROTTLER) != FLAG_OVERRIDE_THROTTLER &&
                    spamHolder.hasMessages(jobHash)) {
                Timber.d("Spam throttle activated. Enque delayed");
                // Dropping the earlier marker and relaunch before posting a new one leaves at most
                // one deferred pull per binder, and each new request pushes the deadline back.
                spamHolder.removeMessages(jobHash);
                spamHolder.sendMessageDelayed(spam, MIN_PULL_INTERVAL);
                return;
            }
            // Marker message with no callback; while it is queued, later pulls of this binder are
            // deferred.
            spamHolder.sendEmptyMessageDelayed(jobHash, MIN_PULL_INTERVAL);
        }
        Timber.d("Enqueuing sync work");
        enqueueWork(context, MdoSyncService.class, MdoSyncServiceJobId, in);
    }
    /**
     * Low-importance channel for progress and result notices; conflicts use the static
     * high-importance channel instead.
     */
    private final NotificationUtils.NotificationChannelData notificationChannel = new NotificationUtils.NotificationChannelData("mdo_sync_service", "Mdo sync service")
        .setImportance(NotificationManager.IMPORTANCE_LOW);
    private AppDatabase appDatabase;
    private RetrofitClient retrofitClient;
    private MdoFileHandler mdoFileHandler;
    /**
     * Sticky failure flag for the current run, set by handle unless the error is marked non-fatal;
     * it decides between cancelling and rescheduling the retry.
     */
    private boolean fatal;
    private final List<Exception> exceptions = new ArrayList<>();
    /**
     * Tasks or categories whose local and remote versions clashed during this run. Any entry stops
     * run from pulling after a push, and it drives the conflict notification and broadcast.
     */
    private final List<TaskOrCategory> conflicts = new ArrayList<>();

    private final String notificationTitle = SecappApplication.appName();

    /**
     * Both channels are registered here because onHandleWork posts to them, starting with the
     * foreground notification.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        appDatabase = AppDatabase.getAppDatabase(this);
        retrofitClient = RetrofitClient.getInstance(this);
        mdoFileHandler = new MdoFileHandler(this);
        NotificationUtils.setNotificationChannel(this, notificationChannel);
        NotificationUtils.setNotificationChannel(this, conflictNotificationChannel);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // The service is put in the foreground before any checks, so the ongoing notification
        // appears even for an intent that is then ignored.
        startForeGround();
        // A missing company id reads as -1, and a missing binder reads as null; either case skips
        // the whole run.
        long company_id = intent.getLongExtra(EXTRA_COMPANY_ID, -1);
        int flags = intent.getIntExtra(EXTRA_FLAGS, 0);
        boolean attachmentJob = (flags & FLAG_DOWNLOAD_ATTACHMENT_JOB) == FLAG_DOWNLOAD_ATTACHMENT_JOB;
        MBinder binderFactory = MBinder.get(intent.getExtras());
        final long rootId;
        if (company_id > 0 && binderFactory != null) {
            synchronized (MdoSyncService.class) {
                // Cancels the hide scheduled by an earlier run so it cannot dismiss the result
                // notification this run is about to post.
                if (notificationHider != null && notificationHide != null)
                    notificationHider.removeCallbacks(notificationHide);
            }
            // The fields are reset here because the service instance and its fields are reused
            // across queued intents.
            fatal = false;
            exceptions.clear();
            conflicts.clear();
            run(binderFactory, company_id, flags);
            if (!conflicts.isEmpty()) {
                // Store task conflicts against the root job.
                MdoDao dao = appDatabase.mdoDao();
                // Only Task conflicts become stored Conflict rows, each tied to the root item's
                // id; category conflicts still count for notifications and broadcasts but are not
                // stored.
                MdoItem rootJob = binderFactory.rootItem();
                if (rootJob != null) {
                    for (TaskOrCategory conflict : conflicts) {
                        if (conflict instanceof Task) {
                            Task conflictTask = (Task) conflict;
                            Conflict c = new Conflict(conflictTask);
                            c.setJob_id(rootJob.getId());
                            dao.upsert(c);
                        }
                    }
                }
            }
            if ((flags & FLAG_QUIET_OPERATIONS) != FLAG_QUIET_OPERATIONS) {
                showNotifications(binderFactory.rootItem());
            }

            // Local broadcast so an open screen can show its conflict dialog;
            // FLAG_DONT_SPAWN_CONFLICT_DIALOG suppresses it.
            if (!conflicts.isEmpty() && (flags & FLAG_DONT_SPAWN_CONFLICT_DIALOG) != FLAG_DONT_SPAWN_CONFLICT_DIALOG) {
                Intent alertConflict = new Intent("mdo_sync_conflicts");
                LocalBroadcastManager.getInstance(this).sendBroadcast(alertConflict);
            }

            // rootId is 0 when there is no root item, and 0 skips both the cancel and the
            // reschedule below.
            if (binderFactory.rootItem() == null) {
                rootId = 0;
            } else {
                rootId = binderFactory.rootItem().getId();
            }
            if (!fatal) {
                // Cancel scheduled sync only when sync is succesful
                if (rootId > 0)
                    ScheduledJobService.cancelScheduledSync(this, company_id, rootId);
            } else {
                // The failure broadcast uses the files action only when the intent carried
                // FLAG_DOWNLOAD_ATTACHMENT_JOB, and the report action otherwise.
                if (attachmentJob) {
                    sendAttachmentJobSyncFailBroadCast();
                } else {
                    sendReportSyncFailBroadCast();
                }
                // A failed run with a root item schedules a retry, passing whether a data
                // connection is available now.
                if (rootId > 0)
                    ScheduledJobService.scheduleSync(this, company_id, rootId, NetworkUtils.isDataConnectionAvailable(this));
            }
            // A new main-looper handler is made for each run, and the static fields point at the
            // latest one. The runnable clears them only if they still point at its own handler, so
            // an older hide cannot wipe a newer run's references.
            final Handler hider = new Handler(Looper.getMainLooper());
            final Runnable hide = () -> {
                // Remove notification after 5 seconds.
                NotificationUtils.dismissNotification(this, syncResultNotificationId);
                synchronized (MdoSyncService.class) {
                    if (notificationHider == hider) {
                        notificationHide = null;
                        notificationHider = null;
                    }
                }
            };
            synchronized (MdoSyncService.class) {
                notificationHide = hide;
                notificationHider = hider;
            }
            hider.postDelayed(hide, 5000);
        }
    }

    /**
     * A tap target exists only when the root is a JobPackage; it starts SyncConflictStarter for
     * the package's message id through a service PendingIntent. Otherwise every notice here has no
     * tap action.
     */
    private void showNotifications(MdoItem rootItem) {
        JobPackage jp = null;
        if (rootItem instanceof JobPackage) {
            jp = (JobPackage)rootItem;
        }
        boolean rootNotPackage = jp == null;
        PendingIntent pendingIntent = null;
        if (!rootNotPackage) {
            Intent intent = SyncConflictStarter.intent(this, jp.getMessage_id());
            pendingIntent = PendingIntent.getService(this, syncConflictNotificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        // The conflict notice is ongoing and not auto-cancelled, so it stays until dismissed by
        // code, independent of the 5-second result hide.
        if (!conflicts.isEmpty()) {
            String title = getString(R.string.mdo_sync_conflict_title);
            String content = getString(R.string.mdo_sync_conflict_notification);
            NotificationUtils.showNotification(this, conflictNotificationChannel, new NotificationUtils.NotificationData(title, syncConflictNotificationId)
                .setNotificationContentText(content)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setAutoCancel(false)
                .setPendingIntent(pendingIntent));
        }
        // Result precedence: fatal gives "failed"; otherwise no exceptions and no conflicts gives
        // "success"; anything else, such as a failed file download, gives "partly failed". All
        // three share one id, so only one result notice is ever shown.
        if (fatal) {
            NotificationUtils.showNotification(this, notificationChannel, new NotificationUtils.NotificationData(notificationTitle, syncResultNotificationId)
                .setNotificationContentText(getString(R.string.notification_sync_failed))
                .setAutoCancel(true)
                .setNotificationCategory(Notification.CATEGORY_ERROR)
                .setPendingIntent(pendingIntent));
        } else {
            if (exceptions.isEmpty() && conflicts.isEmpty()) {
                NotificationUtils.showNotification(this, notificationChannel, new NotificationUtils.NotificationData(notificationTitle, syncResultNotificationId)
                    .setNotificationContentText(getString(R.string.notification_sync_success))
                    .setAutoCancel(true)
                    .setNotificationCategory(Notification.CATEGORY_SERVICE)
                    .setPendingIntent(pendingIntent));
            } else {
                NotificationUtils.showNotification(this, notificationChannel, new NotificationUtils.NotificationData(notificationTitle, syncResultNotificationId)
                    .setNotificationContentText(getString(R.string.notification_sync_partly_failed))
                    .setAutoCancel(true)
                    .setNotificationCategory(Notification.CATEGORY_SERVICE)
                    .setPendingIntent(pendingIntent));
            }
        }
    }

    /**
     * Single-argument form treats the error as fatal; it is used for failed fetches and a failed
     * API lookup.
     */
    private void handle(Exception e) {
        handle(e, false);
    }

    /**
     * Records the exception for the result notice and the failure broadcast. fatal is OR-ed, so
     * once a fatal error occurs, later non-fatal ones cannot clear it. UnknownHostException is
     * logged by message only, without a stack trace.
     */
    private void handle(Exception e, boolean nonfatal) {
        if (e instanceof UnknownHostException) {
            Timber.w(e.getMessage());
        } else {
            Timber.w(e);
        }
        exceptions.add(e);
        fatal = fatal || !nonfatal;
    }

    /**
     * Order matters: push runs first and the target is written back through the binder. Pull and
     * the state steps run only if the push produced no conflicts, so a conflicted item is never
     * overwritten by server data. Failing to get the API object is fatal and ends the run.
     */
    private void run(@NonNull MBinder<SyncServiceTarget> binder, long company_id, int flags) {
        final MdoAPI api;
        try {
            api = retrofitClient.getMdoAPI(company_id);
        } catch (Exception e) {
            handle(e);
            return;
        }
        SyncServiceTarget target = binder.item();
        if ((flags & FLAG_PUSH) == FLAG_PUSH) {
            push(api, (flags & FLAG_FORCE_NOT_UPDATE_JOB) == FLAG_FORCE_NOT_UPDATE_JOB, target);
            binder.updateItem(target);
        }
        if (conflicts.isEmpty()) {
            boolean pull = (flags & FLAG_PULL) == FLAG_PULL;
            boolean attachmentJob = (flags & FLAG_DOWNLOAD_ATTACHMENT_JOB) == FLAG_DOWNLOAD_ATTACHMENT_JOB;
            boolean pullSitesMini = (flags & FLAG_PULL_SITES_MINI) == FLAG_PULL_SITES_MINI;
            boolean downloadFiles = (flags & FLAG_DOWNLOAD_ATTACHMENTS) == FLAG_DOWNLOAD_ATTACHMENTS;
            if (pull) {
                // The target-type checks run in order and the first match wins, so pullSitesMini
                // and the attachment job are reached only when the target is none of the listed
                // types.
                if (target instanceof JobPackage.Id || target instanceof JobPackage) {
                    Timber.i("Pulling report id: %d", target.getId());
                    JobPackage jobPackage = fetchPackage(api, company_id, target.getId(), downloadFiles);
                    if (target instanceof JobPackage) {
                        ((JobPackage) target).setConflictsToIgnoreFromUpdate(conflicts);
                        target.updateFrom(jobPackage);
                        binder.updateItem(target);
                    } else {
                        binder.updateItem(jobPackage);
                    }
                } else if (target instanceof MdoFile) {
                    Timber.i("Pulling file id: %d", target.getId());
                    loadFiles(api, ((MdoFile) target));
                    binder.updateItem(target);
                } else if (target instanceof Task) {
                    Timber.i("Pulling task id: %d", target.getId());
                    Task updatedTask = fetchTask(api, (Task) target, downloadFiles);
                    target.updateFrom(updatedTask);
                    binder.updateItem(target);
                } else if (target instanceof Site || target instanceof Site.Id) {
                    Timber.i("Pulling site: %d", target.getId());
                    Site site = fetchSite(api, company_id, target.getId());
                    binder.updateItem(site);
                } else if (pullSitesMini) {
                    // Only sites
                    Timber.i("Pulling sites for company: %d", company_id);
                    fetchSitesMini(api, company_id);
                } else {
                    // && binds tighter than ||, so this runs if the intent flag is set, or if the
                    // root is a Category marked as the file attachment job.
                    if (attachmentJob || binder.rootItem() instanceof Category && ((Category) binder.rootItem()).isFileAttachmentJob()) {
                        Timber.i("Pulling company attachment job for company: %d", company_id);
                        Category categoryJob = fetchCompanyAttachmentJob(api, company_id, binder);
                        binder.updateItem(categoryJob);
                        // The files timestamp is stored in seconds since the epoch. It is written
                        // even when the fetch failed and returned null.
                        long timestamp = (new Date().getTime())/1000;
                        new PreferencesHelper().setFilesUpdatedTimestamp(this, timestamp);
                    }
                }

            }
            if ((flags & FLAG_GET_STATES) == FLAG_GET_STATES && binder.rootItem() instanceof JobPackage) {
                Timber.i("Fetching job states of package: %d", binder.rootItem().getId());
                JobPackageStatusList list = fetchStates(api, (JobPackage) binder.rootItem());
                binder.updateItem(list);
            }

            // Precondition for FLAG_PUT_STATES: the binder's item must be a JobPackageStatus,
            // because it is cast without a check. The state is sent against the root package.
            if ((flags & FLAG_PUT_STATES) == FLAG_PUT_STATES && binder.rootItem() instanceof JobPackage) {
                Timber.i("Sending state %1$d to jobpackage %2$d", binder.item().getId(), binder.rootItem().getId());
                JobPackageStatusList.JobPackageStatus state = putState(api, (JobPackage) binder.rootItem(), (JobPackageStatusList.JobPackageStatus) binder.item());
                binder.updateItem(state);
            }
        }
    }

    /** Fetch company attachment job for company on server
     */
    private @Nullable
    Category fetchCompanyAttachmentJob(MdoAPI api, long company_id, MBinder<SyncServiceTarget> binder) {
        Timber.d("Fetching company attachment job aka files");
        CompanyAttachmentJobResponse companyAttachmentJobResponse;
        try {
            // Any exception, including an HTTP error or a bad status from throwIfBad, is fatal and
            // returns null.
            companyAttachmentJobResponse = handleCall(api.getCompanyAttachmentJob(true));
            companyAttachmentJobResponse.throwIfBad();
        } catch (Exception e) {
            handle(e);
            return null;
        }
        Timber.i("Got companyAttachmentJob");
        // The job is marked as a root and as the file attachment job, and given a display name, so
        // later runs can recognise it through binder.rootItem().
        Category fileAttachmentJob = companyAttachmentJobResponse.job;
        fileAttachmentJob.setSecappCompanyId(company_id);
        fileAttachmentJob.setRootJob(true);
        fileAttachmentJob.setFileAttachmentJob(true);
        fileAttachmentJob.setDisplayName(getString(R.string.mdo_files));
        for (Category category : fileAttachmentJob.getCategories()) {
            if (!TextUtils.isEmpty(category.getName())) {
                String catName = category.getName();
                // Server category names are matched by substring and replaced with localised
                // names; categories with other or empty names keep theirs.
                if (catName.contains("Mass reports")) {
                    category.setName(getString(R.string.mdo_my_files));
                } else if (catName.contains("General attachments")) {
                    category.setName(getString(R.string.mdo_general_attachments));
                }
            }
        }
        Timber.d("Fetching companyAttachmentJob: Success!");
        // Merges state from the previous root before choosing files. The auto-download files are
        // loaded here whatever FLAG_DOWNLOAD_ATTACHMENTS says.
        fileAttachmentJob.updateFilesJob(binder.rootItem());
        List<MdoFile> filesToUpdate = fileAttachmentJob.recursiveCollectAutoDownloadFiles();
        loadFiles(api, filesToUpdate);
        return fileAttachmentJob;
    }

    /**
     * Executes the call and returns its body, throwing {@link HttpException} on an unsuccessful response.
     */
    public static <R> R handleCall(Call<R> call) throws IOException {
        Response<R> response = call.execute();
        if (!response.isSuccessful()) {
            throw new HttpException(response);
        }
        return response.body();
    }

    /**
     * A 403 yields a placeholder site with no permissions, so the user still gets a site record.
     * Other HTTP errors are not recorded by handle and simply return null. Non-HTTP failures are
     * fatal.
     */
    private Site fetchSite(MdoAPI api, long company_id, long site_id) {
        SiteResponse site = null;
        int errCode = 0;
        try {
            site = handleCall(api.getSite(site_id));
            site.throwIfBad();
        } catch (Exception e) {
            if (e instanceof HttpException) {
                HttpException ex = (HttpException) e;
                errCode = ex.code();
            } else {
                handle(e);
                return null;
            }
        }
        Site site1;
        if (errCode == 403) {
            // We fetched a site user does not have permission to.
            site1 = Site.makeSiteWithNoPermissions(site_id);
        } else {
            site1 = site != null ? site.site : null;
        }

        if (site1 == null) {
            Timber.w("Site was null");
            return null;
        }
        site1.setCompany_id(company_id);
        site1.buildData();
        return site1;
    }

    /**
     * Fetches up to 200 mini sites in one request and syncs the local site table for the company.
     * Sites missing from the response are deleted only when the page was not full. Example: 150
     * sites arrive and stored site 7 is not among them, so site 7 is deleted; if exactly 200
     * arrive, nothing is deleted, since more may exist.
     */
    private void fetchSitesMini(MdoAPI api, long company_id) {
        Timber.d("Fetching sites");
        SitesResponse sites;
        try {
            sites = handleCall(api.getSitesMini(200,null));
            sites.throwIfBad();
        } catch (Exception e) {
            handle(e);
            return;
        }
        // A null list still updates the last-fetch time, so the same empty result is not requested
        // again at once.
        if (sites.sitesList == null) {
            // Ignore, nothing to work with
            Timber.i("Empty sites response");
            PreferencesHelper.updateLastSiteFetchFor(this);
            return;
        }
        Timber.i("Got sites");
        // MINI SITES ONLY
        List<Site> new_sites = new ArrayList<>();

        for (SiteMini smSite : sites.sitesList) {
            smSite.setCompany_id(company_id);
            new_sites.add(new Site(smSite));
        }
        MdoDao dao = appDatabase.mdoDao();
        List<Site> current_sites = dao.getSites(company_id);
        if (TextUtils.isEmpty(null) && new_sites.size() < 200) { // if no next available handle stale/orphan sites.
            for (Site current_site : current_sites) {
                // Placeholder sites created by fetchSite for a 403 are never pruned, since the
                // mini list would not include them.
                if (current_site.isNoPermissions()) {
                    // Special case, do not touch items that are noPermissions.
                    continue;
                }

                // Membership is decided by Site.equals, comparing stored rows with the sites built
                // from the response.
                if (!new_sites.contains(current_site)) {
                    // Delete sites that exist in the old set, but not in the newly fetched set.
                    dao.delete(current_site);
                }
            }
        }

        for (Site site : new_sites) {
            // Existing sites get only their mini fields (name, description, coordinates) updated,
            // so fuller data stored by fetchSite is kept; only unknown sites are inserted whole.
            if (dao.getSite(site.getId()) != null) {
                dao.updateSiteMini(site.getId(), site.getName(), site.getDescription(), site.getLat(), site.getLon());
            } else {
                dao.upsert(getApplicationContext(), site);
            }
        }
        PreferencesHelper.updateLastSiteFetchFor(this);
        Intent sitesUpdatedIntent = new Intent("mdo_sites_updated");
        LocalBroadcastManager.getInstance(this).sendBroadcast(sitesUpdatedIntent);
    }

    /**
     * The benchmark in finally logs the network time even when the call failed. Only the first
     * package of the response is used.
     */
    private JobPackage fetchPackage(MdoAPI api, long company_id, long package_id, boolean downloadFiles) {
        Timber.d("Fetching package");
        final long fetchPackageStart = System.currentTimeMillis();
        ReportResponse report;
        try {
            report = handleCall(api.getReport(String.valueOf(package_id)));
            report.throwIfBad();
        } catch (Exception e) {
            handle(e);
            return null;
        } finally {
            Timber.i("Benchmark: %d millis fetchPackage:getPackage start to end time when fetching from network", System.currentTimeMillis() - fetchPackageStart);
        }
        Timber.i("Got report");
        JobPackage jobPackage = report.packageList.get(0);
        jobPackage.setCompany_id(company_id);
        jobPackage.collectStatusExt();
        MdoDao dao = appDatabase.mdoDao();
        // The DAO merge reports children whose local changes clash with the remote copy; they are
        // added to the run's conflicts and later stored or notified.
        List<TaskOrCategory> conflictsEncountered = dao.upsertJobPackageFromRemote(getApplicationContext(), jobPackage);
        if (!conflictsEncountered.isEmpty()) {
            conflicts.addAll(conflictsEncountered);
        }
        // Walking the tree always deletes local file rows the server no longer lists, even when
        // files are not downloaded.
        List<MdoFile> filesNeedingDownload = iterateFileTasks(jobPackage);
        if (downloadFiles) {
            loadFiles(api, filesNeedingDownload);
        }
        Timber.i("Benchmark: %d millis fetchPackage elapsed time to fetch all package related", System.currentTimeMillis()-fetchPackageStart);
        Timber.d("Fetching package: Success!");
        return jobPackage;
    }

    /**
     * Returns the fetched task even when it conflicted. A non-null upsert result means the merge
     * was refused, and then local files are neither pruned nor downloaded.
     */
    private Task fetchTask(MdoAPI api, Task task, boolean downloadFiles) {
        Timber.d("Fetching task");
        final long fetchTaskStart = System.currentTimeMillis();
        TaskResponse fetched;
        try {
            fetched = handleCall(api.getTask(String.valueOf(task.getId())));
            fetched.throwIfBad();
        } catch (Exception e) {
            handle(e);
            return null;
        } finally {
            Timber.i("Benchmark: %d millis fetchTask:getTask start to end time when fetching from network", System.currentTimeMillis() - fetchTaskStart);
        }
        Task newTask = fetched.getTask();
        MdoDao dao = appDatabase.mdoDao();
        Task conflicted = dao.upsert(newTask);
        if (conflicted != null) {
            conflicts.add(conflicted);
        } else {
            // All good
            deleteMissingFiles(newTask);
            if (downloadFiles) {
                List<MdoFile> filesNeedingDownload = filterFilesNeedingDownload(newTask);
                loadFiles(api, filesNeedingDownload);
            }
        }
        Timber.i("Benchmark: %d millis fetchTask elapsed time to fetch all task related", System.currentTimeMillis() - fetchTaskStart);
        Timber.d("Fetching task: Success!");
        return newTask;
    }

    private JobPackageStatusList fetchStates(MdoAPI api, JobPackage jobPackage) {
        JobPackageStatusListResponse resp;
        try {
            // The status list id is turned into a string by concatenation because the endpoint
            // takes it as text.
            resp = handleCall(api.getJobPackageStatusList(jobPackage.getStatus_ext_list()+""));
            resp.throwIfBad();
        } catch (Exception e) {
            handle(e);
            return null;
        }
        return resp.getList();
    }

    /**
     * Returns the same state object on success so the caller can write it back through the binder;
     * returns null after a fatal failure.
     */
    private JobPackageStatusList.JobPackageStatus putState(MdoAPI api, JobPackage job, JobPackageStatusList.JobPackageStatus state) {
        UpdatePackageRequest req = new UpdatePackageRequest(UpdatePackageRequest.Type.STATE, state, job.getId(), null);
        try {
            handleCall(api.updatePackage(req)).throwIfBad();
            return state;
        } catch (Exception e) {
            handle(e);
        }
        return null;
    }

    /**
     * Copies the list into an array for the varargs overload; a null list downloads nothing.
     */
    private void loadFiles(MdoAPI api, List<MdoFile> files) {
        if (files == null) {
            return;
        }
        loadFiles(api, files.toArray(new MdoFile[files.size()]));
    }

    /**
     * Each file gets a progress notice "i of n" on the foreground id, counting from 1. A file with
     * a positive revision is fetched by revision, otherwise by id, and saved through
     * MdoFileHandler.
     */
    private void loadFiles(MdoAPI api, MdoFile... files) {
        if (files == null)
            return;
        int amountOfFiles = files.length;
        int i = 0;
        for (MdoFile file : files) {
            NotificationUtils.showNotification(this, syncProgressNotificationId, buildDownloadNotification(++i, amountOfFiles));
            final Call<ResponseBody> downloadCall;
            try {
                if (file.getRevision() > 0) {
                    downloadCall = api.downloadRevision(file.getRevision(), file.getTaskId(), file.getCategoryId());
                } else {
                    downloadCall = api.downloadFile(file.getId(), file.getTaskId(), file.getCategoryId());
                }
                ResponseBody downloaded = handleCall(downloadCall);
                Timber.d("File "+file.getId()+" downloaded");
                mdoFileHandler.saveFile(downloaded, file);
                Timber.d("File "+file.getId()+" saved");
            } catch (Exception e) {
                handle(e, true); // Download failures are not fatal
            }
        }
    }

    private List<MdoFile> iterateFileTasks(MdoItem mdoItem) {
        return iterateFileTasks(mdoItem, true);
    }

    /**
     * Collects the files needing download from the item, every category below it (recursively) and
     * its direct tasks, pruning deleted files along the way. Duplicates are removed only at the
     * top call, using MdoFile.equals, so a file listed under two tasks is downloaded once.
     */
    private List<MdoFile> iterateFileTasks(MdoItem mdoItem, boolean removeDuplicates) {
        List<MdoFile> filesNeedingDownload = new ArrayList<>();
        if (mdoItem instanceof TaskOrCategory) {
            TaskOrCategory item = (TaskOrCategory) mdoItem;
            deleteMissingFiles(item);
            filesNeedingDownload.addAll(filterFilesNeedingDownload(item));
        }
        for (Category category : mdoItem.getCategories()) {
            filesNeedingDownload.addAll(iterateFileTasks(category, false));
        }
        for (Task task : mdoItem.getTasks()) {
            deleteMissingFiles(task);
            filesNeedingDownload.addAll(filterFilesNeedingDownload(task));
        }
        if (removeDuplicates) {
            List<MdoFile> unique = new ArrayList<>();
            for (MdoFile file : filesNeedingDownload) {
                if (!unique.contains(file)) {
                    unique.add(file);
                }
            }
            return unique;
        }
        return filesNeedingDownload;
    }

    /**
     * Deletes saved files that are absent from the item's current list, matched by MdoFile.equals;
     * the DAO delete takes a context as well.
     */
    private void deleteMissingFiles(TaskOrCategory item) {
        List<MdoFile> current = item.getFiles();
        for (MdoFile file : item.getSavedFiles(appDatabase.mdoDao())) {
            if (!current.contains(file)) {
                appDatabase.mdoDao().delete(this, file);
            }
        }
    }

    /**
     * A file is needed if nothing saved matches it, or if the saved match has a different id or
     * revision or no longer exists locally. Example: saved revision 2 and server revision 3 leads
     * to a download. Files with id 0 are never downloaded.
     */
    private List<MdoFile> filterFilesNeedingDownload(TaskOrCategory item) {
        List<MdoFile> needingDownload = new ArrayList<>();
        MdoDao dao = appDatabase.mdoDao();
        List<MdoFile> saved = item.getSavedFiles(dao);
        for (MdoFile file : item.getFiles()) {
            int idx = saved.indexOf(file);
            boolean needed = idx < 0; // Download new files always
            // If old file differs from new, download.
            if (!needed) {
                MdoFile oldFile = saved.get(idx);
                if (oldFile.getId() != file.getId() || !oldFile.exists() || oldFile.getRevision() != file.getRevision()) {
                    needed = true;
                }
            }
            if (needed && file.getId() != 0) {
                needingDownload.add(file);
            }
        }
        return needingDownload;
    }

    /**
     * Upload item and its files.
     *
     * @param api API to use
     * @param item Item to upload
     */
    private void push(MdoAPI api, boolean forceNotUpdate, SyncServiceTarget item) {
        // Files are uploaded before items, because uploadItems rejects any item that still has
        // files needing upload.
        final boolean isMdoItem = item instanceof MdoItem;
        if (isMdoItem) {
            MdoItem mdoItem = (MdoItem) item;
            // For an MdoItem every descendant's pending files are grouped by owner, so each upload
            // is attached to the right task or category.
            Map<SyncServiceTarget, List<MdoFile>> recurseFiles = mdoItem.getRecurseFilesNeedingUpload();
            for (SyncServiceTarget stuff : recurseFiles.keySet()) {
                List<MdoFile> files = recurseFiles.get(stuff);
                uploadFiles(api, files, stuff);
            }
        } else {
            uploadFiles(api, item.getFilesNeedingUpload(), item);
        }
        // Handle items (aka update job)
        if (forceNotUpdate) return;
        List<TaskOrCategory> concernedItems = new ArrayList<>();
        if (isMdoItem) {
            MdoItem rootItem = (MdoItem) item;
            concernedItems.addAll(rootItem.getChildrenNeedingUpdate());
            // The root is marked to override current data after its children are queued for
            // upload.
            rootItem.setOverrideCurrent(true);
        } else if (item instanceof Task) {
            concernedItems.add((TaskOrCategory) item);
        }
        uploadItems(api, concernedItems);
    }


    /**
     * A file with no path is skipped without recording an error. Upload failures are non-fatal. On
     * success the server's copy is merged into the local file, so it no longer needs upload.
     */
    private void uploadFiles(MdoAPI api, List<MdoFile> files, SyncServiceTarget targetItem) {
        int amountOfFiles = files.size();
        int i = 0;
        for (MdoFile file : files) {
            NotificationUtils.showNotification(this, syncProgressNotificationId, buildUploadFileNotification(++i, amountOfFiles));
            String path = file.getFilePath();
            if (path == null) {
                Timber.w("Tried to upload file with null filepath");
                continue;
            }
            File actual = new File(path);
            Long taskId = null;
            Long categoryId = null;
            String type = null;
            String ext = null;
            // A task target sends a taskId and the task's default type; any other MdoItem sends a
            // categoryId instead.
            if (targetItem instanceof Task) {
                type = ((Task) targetItem).defaultMimetype();
                taskId = targetItem.getId();
            } else if (targetItem instanceof MdoItem) {
                categoryId = targetItem.getId();
            }

            ext = MimeTypeMap.getFileExtensionFromUrl(path);
            if (!TextUtils.isEmpty(ext)) {
                String extType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                if (extType != null) type = extType;
            }
            if (type == null) type = "*/*";

            MultipartBody.Part part = MultipartBody.Part.createFormData("file", actual.getName(), RequestBody.create(actual, MediaType.parse(type)));

            UploadFileResponse fileResponse;
            try {
                fileResponse = handleCall(api.uploadFile(part, taskId, categoryId, file.getFilename()));
                fileResponse.throwIfBad();
            } catch (Exception e) {
                handle(e, true);
                continue;
            }
            MdoFile fileFromServer = fileResponse.getFile();
            if (fileFromServer == null) {
                handle(new RuntimeException("Null file on response"), true);
                continue;
            }
            file.updateFrom(fileFromServer);
        }
    }

    /**
     * Uploads each item, reporting progress as "i of n". A TaskResponse with status 3 is a
     * server-side conflict: if the local merge also conflicts, the task is recorded as a conflict;
     * otherwise files were merged and the item is appended to retry later, which also raises n.
     * Every failure here is non-fatal.
     */
    private void uploadItems(MdoAPI api, List<TaskOrCategory> items) {
        final long uploadItemsStart = System.currentTimeMillis();
        MdoDao dao = appDatabase.mdoDao();
        // Remove all with unsent files.
        for (int i = items.size() - 1; i > -1; --i) {
            TaskOrCategory item = items.get(i);
            if (item.getFilesNeedingUpload().size() > 0) {
                // Something is not right!
                items.remove(i);
                handle(new RuntimeException("Tried uploading item with unsent files"), true);
            }
        }
        int amountOfItems = items.size();
        // i is incremented inside the notification call, so it is the 1-based position and
        // items.get(i-1) is the current item. The size is read each pass because items may be
        // appended.
        for (int i = 0; i < items.size();) {
            NotificationUtils.showNotification(this, syncProgressNotificationId, buildUploadItemNotification(++i, amountOfItems));
            TaskOrCategory item = items.get(i-1);

            ResponseModel responseModel;
            try {
                responseModel = handleCall(item.upload(api));
                if (responseModel instanceof TaskResponse) {
                    Task uploaded = ((TaskResponse) responseModel).getTask();
                    if (responseModel.getStatus() == 3) { // Note that this response status is contextual, hence should be handled in context of this api call.
                        // A non-null result means the local copy could not be merged with the
                        // server copy, so it is a real conflict and the item is not retried.
                        Task conflictingTask = dao.upsert(uploaded);
                        if (conflictingTask != null) {
                            Timber.d("Not filerelated conflict on item %s!", item.getId());
                            conflicts.add(conflictingTask);
                            continue;
                        } else {
                            Timber.d("Filerelated conflict on item %s, merged files and added to upload queue.", item.getId());
                            item.updateFrom(uploaded);
                            items.add(item);
                            ++amountOfItems;
                            continue;
                        }
                    } else {
                        item.updateFrom(uploaded);
                    }
                } else {
                    // Non-task responses are checked for a bad status before the item's update
                    // mark is cleared.
                    responseModel.throwIfBad();
                    item.setNeedsUpdate(false);
                }
            } catch (Exception e) {
                handle(e, true);
                continue;
            }
            Timber.d("Item %s sent succesfully", item.getId());
        }
        Timber.i("Benchmark: %d millis MdoSyncService:uploadItems() delta from start job to end", System.currentTimeMillis()-uploadItemsStart);
    }


    /**
     * Uses the progress id, so the progress notices posted later replace this ongoing one.
     */
    private void startForeGround() {
        String notificationText = getString(R.string.notification_sync_ongoing);
        Notification notification = buildNotification(notificationText, Notification.CATEGORY_SERVICE, null);
        startForeground(syncProgressNotificationId, notification);
    }

    /**
     * Build notification shown when uploading a file
     *
     * @param current Item being uploaded
     * @param max     Amount of items to upload
     */
    private Notification buildUploadFileNotification(int current, int max) {
        String formatString = getString(R.string.notification_sync_uploadingFile);
        // Locale.ENGLISH keeps the digits in Western form whatever the device locale is.
        String notificationText = String.format(Locale.ENGLISH, formatString, current, max);
        return buildNotification(notificationText, Notification.CATEGORY_PROGRESS, null);
    }

    /**
     * Build notification shown when uploading an item
     *
     * @param current Item being uploaded
     * @param max     Amount of items to upload
     */
    private Notification buildUploadItemNotification(int current, int max) {
        String formatString = getString(R.string.notification_sync_uploadingItem);
        String notificationText = String.format(Locale.ENGLISH, formatString, current, max);
        return buildNotification(notificationText, Notification.CATEGORY_PROGRESS, null);
    }

    /**
     * Build notification shown when downloading a file
     *
     * @param current File being downloaded
     * @param max     Amount of files to download
     */
    private Notification buildDownloadNotification(int current, int max) {
        String formatString = getString(R.string.notification_sync_downloadingFile);
        String notificationText = String.format(Locale.ENGLISH, formatString, current, max);
        return buildNotification(notificationText, Notification.CATEGORY_PROGRESS, null);
    }


    /**
     * Defaults autoCancel to false, so progress notices stay until replaced.
     */
    private Notification buildNotification(String text, String category, PendingIntent pendingIntent) {
        return buildNotification(text, category, false, pendingIntent);
    }

    private Notification buildNotification(String text, String category, boolean autoCancel, PendingIntent pendingIntent) {
        return NotificationUtils.buildNotification(this, notificationChannel.channelId, notificationTitle, text, null, pendingIntent, category, null, null, null, autoCancel,null, null,null);
    }


    /**
     * Attaches only the first recorded exception, as a Serializable extra, if any exists.
     */
    public void sendReportSyncFailBroadCast() {
        Intent intent = new Intent("mdo_raport_sync_failed");
        if (exceptions.size() > 0)
            intent.putExtra(EXTRA_EXCEPTION, exceptions.get(0));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Same as the report broadcast but with the files action, sent for attachment-job runs.
     */
    public void sendAttachmentJobSyncFailBroadCast() {
        Intent intent = new Intent("mdo_files_sync_failed");
        if (exceptions.size() > 0)
            intent.putExtra(EXTRA_EXCEPTION, exceptions.get(0));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


}
