/*
 * Shows the progress and editable fields of the job package held by a shared MdoViewModel: dates,
 * done/total counters with progress bars, a status button and a target-category button. On resume
 * it observes the view model's live category to fill the counters. It fetches the package's status
 * list once and caches it, so later taps open a chooser directly. Choosing a status or target
 * sends the change through the view model or the remote API, and results from other threads are
 * posted to the main looper before views change. A long click on the target button opens the
 * target's path in a web view, using a freshly fetched session key.
 */
package eu.valtavik.sapporo.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProviders;

import com.trello.rxlifecycle4.components.support.RxFragment;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.model.RequestModels.GetMdoSessionKeyRequestModel;
import eu.valtavik.sapporo.data.model.mdo.Category;
import eu.valtavik.sapporo.data.model.mdo.JobPackage;
import eu.valtavik.sapporo.data.model.mdo.JobPackageStatusList;
import eu.valtavik.sapporo.data.model.mdo.MdoItem;
import eu.valtavik.sapporo.data.model.mdo.Requests.UpdatePackageRequest;
import eu.valtavik.sapporo.data.model.mdo.Site;
import eu.valtavik.sapporo.databinding.FragmentJobpackageDetailsBinding;
import eu.valtavik.sapporo.misc.AlarmReportStatusUpdater;
import eu.valtavik.sapporo.misc.Utils;
import eu.valtavik.sapporo.misc.utils.DeviceUtils;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;
import eu.valtavik.sapporo.misc.utils.ThreadUtils;
import eu.valtavik.sapporo.misc.utils.TimeUtils;
import eu.valtavik.sapporo.rest.RetrofitClient;
import eu.valtavik.sapporo.room_database.AppDatabase;
import eu.valtavik.sapporo.service.MdoSyncService;
import eu.valtavik.sapporo.ui.activity.MdoWebViewActivity;
import eu.valtavik.sapporo.ui.views.SearchableDialog;
import eu.valtavik.sapporo.ui.views.ThemeColorDialogBuilder;
import eu.valtavik.sapporo.viewmodels.MdoViewModel;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * The cached status list, category list and target id outlive the view, and only binding is reset
 * in onDestroyView, so async callbacks check binding or statusButton before touching views.
 */
public class JobPackageDetailsFragment extends RxFragment {

    private FragmentJobpackageDetailsBinding binding;
    private Button statusButton;
    /**
     * Null until the first status fetch succeeds; the click listener and onResume use null to
     * choose between fetching and showing the chooser.
     */
    private JobPackageStatusList jobPackageStatusList;
    MdoViewModel reportViewModel;
    /**
     * Target job id of the root package; null or a value of zero or less counts as no target in
     * updateTargetJobButton and selectTarget.
     */
    private Long currentTargetJobId = null;
    private Long currentSiteId;
    /**
     * Top-level job categories of the site; kept across view recreation so onCreateView can skip
     * fetching the site again.
     */
    private List<Category> targetCategoryList;
    /**
     * Copied from the site in getTargetJobFromLocal; when true the target button is disabled.
     */
    private boolean noSitePermissions = false;

    /**
     * Holds the session-key subscription from openTargetJobToWebview, so it can be cleared in
     * onDestroy.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    public static JobPackageDetailsFragment newInstance() {
        return new JobPackageDetailsFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity, so the view model instance is shared with other fragments of the
        // same activity; without an activity reportViewModel stays null.
        if (getActivity() != null) {
            reportViewModel = ViewModelProviders.of(getActivity()).get(MdoViewModel.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        binding = FragmentJobpackageDetailsBinding.inflate(inflater, container, false);
        statusButton = binding.reportStatus;
        statusButton.setOnClickListener(view -> {
            // A tap while no list is cached disables the button during the fetch; setStatus
            // enables it again once the list arrives.
            if (jobPackageStatusList == null) {
                if (statusButton != null) {
                    statusButton.setEnabled(false);
                }
                getJobPackageStatusList();
            } else {
                selectStatus(jobPackageStatusList);
            }
        });

        // When the category list survived from an earlier view, the button is rebuilt from cached
        // state instead of fetching the site again.
        if (targetCategoryList == null) {
            fetchSite();
        } else {
            updateTargetJobButton();
        }

        setCustomColors();
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Later async callbacks test binding for null before updating views.
        binding = null;
    }

    @Override
    public void onDestroy() {
        // Disposes pending session-key requests so their callbacks do not run after the fragment
        // is destroyed.
        compositeDisposable.clear();
        super.onDestroy();
    }

    /**
     * Observer for the live category; returns without change when the item or its job package is
     * null.
     */
    private void setJobPackage(MdoItem jp) {
        if (jp == null) return;
        JobPackage j = jp.getJobPackage();
        if (j == null) return;

        String start = TimeUtils.unixTimeToLocalizedString(getContext(), j.getStartdate());
        String end = TimeUtils.unixTimeToLocalizedString(getContext(), j.getDeadline());
        String estimatedTime = TimeUtils.unixTimeToLocalizedString(getContext(), j.getEstcompletion());

        // An empty formatted time is shown as a dash.
        binding.reportStarttime.setText(TextUtils.isEmpty(start) ? "-" : start);
        binding.reportDeadline.setText(TextUtils.isEmpty(end) ? "-" : end);
        binding.reportEstimatedTime.setText(TextUtils.isEmpty(estimatedTime) ? "-" : estimatedTime);
        // Two decimals in the device locale, e.g. 3.5 becomes "3.50", or "3,50" in a locale with a
        // decimal comma.
        binding.reportWorkAmountEstimate.setText(j.getWorkAmountEstimate() != null ? String.format(Locale.getDefault(), "%.2f", j.getWorkAmountEstimate()) : "-");

        MdoItem.Counter c = MdoItem.Counter.countMandatoryAndOptional(j);

        // English locale keeps the digits ASCII, e.g. 4 of 10 done shows "4 / 10".
        binding.reportDetailsAllText.setText(String.format(Locale.ENGLISH, "%d / %d", c.allDone, c.allTotal));
        binding.reportDetailsMandatoryText.setText(String.format(Locale.ENGLISH, "%d / %d", c.mandatoryDone, c.mandatoryTotal));
        binding.reportDetailsOptionalsText.setText(String.format(Locale.ENGLISH, "%d / %d", c.optionalDone, c.optionalTotal));

        set(binding.reportDetailsAllProgress, c.allDone, c.allTotal);
        set(binding.reportDetailsMandatoryProgress, c.mandatoryDone, c.mandatoryTotal);
        set(binding.reportDetailsOptionalsProgress, c.optionalDone, c.optionalTotal);
    }

    // Remember to call setStatus() after success!
    private void getJobPackageStatusList() {
        // Returns quietly unless the root job is a JobPackage, leaving the button text and enabled
        // state as they were.
        MdoItem item = reportViewModel.rootJob();
        if (!(item instanceof JobPackage)) return;

        JobPackage j = (JobPackage) item;
        // This value selects which status list the view model fetches.
        long statusExtList = j.getStatus_ext_list();

        statusButton.setText(R.string.mdo_report_details_selectState_fetch);

        // The callback may run off the main thread; setStatus reposts itself to the main looper.
        reportViewModel.getJobPackageStatusList(statusExtList, jobPackageStatusList -> {
            this.jobPackageStatusList = jobPackageStatusList;
            setStatus();
        });
    }

    private void selectStatus(JobPackageStatusList jobPackageStatusList) {
        List<JobPackageStatusList.JobPackageStatus> statuses = jobPackageStatusList.getStatuses();
        String[] choices = new String[statuses.size()];
        // Lower-casing with Locale.US keeps the language code free of locale-specific case rules
        // such as the Turkish dotted i.
        String lang = Locale.getDefault().getLanguage().toLowerCase(Locale.US);

        for (int i = 0; i < choices.length; i++) {
            choices[i] = statuses.get(i).getLocalizedName(lang);
        }

        Context c = getContext();

        if (c == null) {
            Timber.e("Null context");
            return;
        }

        new ThemeColorDialogBuilder(c)
                .setTitle(c.getString(R.string.mdo_report_details_selectState))
                .setItems(choices, (dialog, which) -> {
                    // which is the index into choices, which was built in the same order as
                    // statuses.
                    JobPackageStatusList.JobPackageStatus status = statuses.get(which);
                    // Stays disabled until setState's callback either refreshes the status or
                    // enables it again on failure.
                    statusButton.setEnabled(false);
                    setState(status);
                })
                .show();
    }

    private void setState(JobPackageStatusList.JobPackageStatus status) {
        // On success setStatus rereads the current status id from the view model to label the
        // button.
        reportViewModel.setJobPackageState(status, success -> {
            Timber.i("State set successfully %b", success);
            if (success) {
                setStatus(); // also sets the status button in main thread
            } else {
                handleFailedStateSet();
            }
        });
    }

    /**
     * May run on a background thread; the context is taken before posting so the toast uses it
     * even if the fragment detaches meanwhile.
     */
    private void handleFailedStateSet() {
        Context c = getContext();

        if (c == null) return;

        new Handler(Looper.getMainLooper()).post(() -> {
            if (statusButton != null) statusButton.setEnabled(true);
            Toast.makeText(c, c.getString(R.string.mdo_report_details_setState_failed), Toast.LENGTH_LONG).show();
        });
    }

    private void setStatus() {
        // Nothing to show until the list is loaded and the view exists.
        if (jobPackageStatusList == null || statusButton == null) return;

        // Callbacks from getJobPackageStatusList and setState can arrive on other threads, and
        // views must only change on the main thread.
        if (!Utils.isMainThread()) {
            new Handler(Looper.getMainLooper()).post(this::setStatus);
            return;
        }

        long statusId = reportViewModel.getPackageStatusId();

        statusButton.setEnabled(true);

        // The first status whose id matches labels the button and is passed to
        // AlarmReportStatusUpdater; with no match the button shows the unknown text.
        for (JobPackageStatusList.JobPackageStatus status : jobPackageStatusList.getStatuses()) {
            if (status.getId() == statusId) {
                statusButton.setText(status.getLocalizedName());
                AlarmReportStatusUpdater.updateReportStatusToCurrentMessage(this, status);
                return;
            }
        }

        statusButton.setText(R.string.unknown);
    }

    /**
     * Gets the site info and updates the target category button
     */
    private void fetchSite() {
        binding.reportTargetCategoryButton.setText(R.string.mdo_fetching_info);
        // An empty jobs list is treated like a missing site, leaving targetCategoryList null so
        // the next onCreateView fetches again.
        reportViewModel.getSite((site, jp) -> {
            targetCategoryList = site == null || site.getJobs().isEmpty() ? null : site.getJobs();
            getTargetJobFromLocal(site, jp);
        });
    }

    /**
     * Three states: no permission disables the button with the unknown text; a positive target id
     * enables the chooser and the web view long click and shows the category name from anywhere in
     * the tree, or unknown; otherwise it shows no target defined, with the chooser only if
     * categories exist.
     */
    private void updateTargetJobButton(){
        if(binding == null) return;
        if(noSitePermissions){
            binding.reportTargetCategoryButton.setEnabled(false);
            binding.reportTargetCategoryButton.setText(R.string.mdo_unknown_target);
            return;
        }
        if(currentTargetJobId != null && currentTargetJobId > 0){
            binding.reportTargetCategoryButton.setEnabled(true);
            binding.reportTargetCategoryButton.setOnClickListener(v -> selectTarget(targetCategoryList));
            binding.reportTargetCategoryButton.setOnLongClickListener(v -> openTargetJobToWebview());
            String categoryName = getNameForTargetCategory(targetCategoryList, currentTargetJobId);
            if(categoryName != null){
                binding.reportTargetCategoryButton.setText(categoryName);
            } else {
                binding.reportTargetCategoryButton.setText(R.string.mdo_unknown_target);
            }
        } else {
            binding.reportTargetCategoryButton.setEnabled(true);
            binding.reportTargetCategoryButton.setText(R.string.mdo_no_target_defined);
            // With no target there is no path for the web view to open.
            binding.reportTargetCategoryButton.setOnLongClickListener(null);
            if(targetCategoryList != null && targetCategoryList.size() > 0) {
                binding.reportTargetCategoryButton.setOnClickListener(v -> selectTarget(targetCategoryList));
            }
        }
    }

    // recursively searches for category with given id and returns its name
    private String getNameForTargetCategory(List<Category> list, long id){
        // Depth-first, checking a category before its children; the first match in list order
        // wins, and null means the id is nowhere in the tree.
        for(Category c : list){
            if(c.getId()== id) return c.getItemName();
            if(c.getCategories() != null && c.getCategories().size() > 0){
                String item = getNameForTargetCategory(c.getCategories(), id);
                if(item != null) return item;
            }
        }
        return null;
    }

    private void getTargetJobFromLocal(Site site, JobPackage jp){
        if(site != null && !site.getJobs().isEmpty()) {
            targetCategoryList = site.getJobs();
            // Fields are set before the post so updateTargetJobButton reads the new values on the
            // main thread.
            currentTargetJobId = jp.getTarget_job();
            currentSiteId = site.getId();
            noSitePermissions = site.isNoPermissions();
            // The site callback may run on a background thread, so button updates go through the
            // main looper.
            new Handler(Looper.getMainLooper()).post(this::updateTargetJobButton);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (binding != null) {
                    binding.reportTargetCategoryButton.setText(R.string.mdo_unknown_target);
                }
            });
        }
    }

    /**
     * Shows a dialog for choosing the target category.
     *
     * @return always true
     */
    private boolean selectTarget(List<Category> targetCategoryList) {
        // Only top-level categories are listed; an extra entry with id -1 stands for no target and
        // is preselected when the current id is null or not positive.
        List<SearchableDialog.Item> dialogItems = makeDialogItemListFromTargets(targetCategoryList, currentTargetJobId);
        dialogItems.add(new SearchableDialog.Item(-1L, getContext().getString(R.string.mdo_no_target_defined), currentTargetJobId == null || currentTargetJobId <= 0));

        SearchableDialog.build(getContext(),
                getString(R.string.mdo_dialog_title_choose_target),
                dialogItems,
                false,
                (dialogInterface, selectedIds) -> updateTargetToRemote((selectedIds.get(0) > 0L) ? selectedIds.get(0) : null))
                .show();
        return true;
    }

    public List<SearchableDialog.Item> makeDialogItemListFromTargets(List<Category> targetCategoryList, Long currentTargetJobId) {
        List<SearchableDialog.Item> dialogItems = new ArrayList<>();
        for (Category target : targetCategoryList) {
            // The null check comes first because comparing with the long id unboxes
            // currentTargetJobId.
            boolean selectedItem = currentTargetJobId != null && target.getId() == currentTargetJobId;
            dialogItems.add(new SearchableDialog.Item(target.getId(), target.getItemName(), selectedItem));
        }
        return dialogItems;
    }

    /**
     * Joins names from the top level down with "|", e.g. "Pump" under "Floor 2" under "Building"
     * gives "Building|Floor 2|Pump"; returns null when the id is not found.
     */
    private String makeTaskTreeForCategory(long id, List<Category> categories, String parentTreeString){
        for(Category c : categories){
            if(c.getId() == id) return parentTreeString + c.getItemName();
            if(c.getCategories() == null) continue;
            String item = makeTaskTreeForCategory(id, c.getCategories(), parentTreeString + c.getItemName() + "|");
            if(item != null) return item;
        }
        return null;
    }

    public boolean openTargetJobToWebview() {
        // Requests a session key for the company and device; the URL is built only in the success
        // callback.
        Disposable disposable = RetrofitClient.getInstance(getContext())
                .getApi()
                .getMdoSessionKey(new GetMdoSessionKeyRequestModel(reportViewModel.getCompanyID(), DeviceUtils.getDeviceId(getContext())))
                .subscribe(response -> {
                    Intent intent = new Intent(getContext(), MdoWebViewActivity.class);

                    StringBuilder builder = new StringBuilder();
                    String baseUrl = "https://webapp.example/mdohub/";
                    // Cuts the string at its last slash, which here removes only the trailing
                    // slash before the route is appended.
                    baseUrl = baseUrl.substring(0, baseUrl.lastIndexOf("/"));
                    String sitePath = makeTaskTreeForCategory(currentTargetJobId, targetCategoryList, "");
                    // A missing site id is sent as 0.
                    long siteId = currentSiteId != null ? currentSiteId : 0L;
                    String url = builder.append(baseUrl)
                            .append("/#keyAuth?target=sites/")
                            .append(siteId)
                            .append("/details?path=")
                            .append(sitePath != null ? Uri.encode(sitePath, "|") : "")
                            .append("&key=")
                            .append(response.getSession_key())
                            .toString();
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }, error -> {
                    Timber.w("Fetching MDO session key failed: %s", error.getMessage());
                    // The error may arrive off the main thread; the toast is posted to the main
                    // looper and skipped once the fragment has no context.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> {
                        Context c = getContext();
                        if (c != null) {
                            Toast.makeText(getActivity(), c.getString(R.string.error_no_network_connection), Toast.LENGTH_LONG).show();
                        }
                    });
                });

        compositeDisposable.add(disposable);
        // Returning true tells the long-click listener the event was consumed.
        return true;
    }

    private void updateTargetToRemote(Long id) {
        // The upload must not run on the main thread, so a main-thread call re-enters this method
        // on a worker thread through ThreadUtils.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            ThreadUtils.asyncExecute(() -> updateTargetToRemote(id));
            return;
        }
        Context c = getContext();
        // Precondition: the root job must be a JobPackage, or this cast throws.
        JobPackage jobPackage = (JobPackage) reportViewModel.rootJob();
        UpdatePackageRequest updatePackageRequest = new UpdatePackageRequest(UpdatePackageRequest.Type.TARGET, null, jobPackage.getId(), id);
        try {
            // throwIfBad turns a bad response into an exception, so server errors and network
            // failures share the catch below and leave the local target unchanged.
            MdoSyncService.handleCall(updatePackageRequest.upload(RetrofitClient.getInstance(c).getMdoAPI(reportViewModel.getCompanyID()))).throwIfBad();
        } catch (Throwable err) {
            Timber.w(err);
            if (c == null) return;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                Toast.makeText(c, c.getString(R.string.dialog_sync_failed_title), Toast.LENGTH_SHORT).show();
            });
            return;
        }
        // Local state changes only after the upload succeeded; the button refresh goes to the main
        // thread, and the package is saved to Room on this worker thread.
        currentTargetJobId = id;
        jobPackage.setTarget_job(id);
        ThreadUtils.runOnMain(this::updateTargetJobButton);
        AppDatabase.getAppDatabase(c).mdoDao().upsert(c, jobPackage);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Removing earlier observers first keeps repeated resumes from adding duplicate observers.
        reportViewModel.getCurrentLiveCategory().removeObservers(this);
        reportViewModel.getCurrentLiveCategory().observe(this, this::setJobPackage);

        // The status fetch is retried on each resume until a list has been cached.
        if (jobPackageStatusList == null) {
            getJobPackageStatusList();
        } else {
            setStatus();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Max is set before progress so the value is not clamped by the old max, e.g. 3 of 5 fills the
     * bar to 60 percent.
     */
    private void set(ProgressBar bar, int current, int max) {
        if (max == 0) { // nothing to count, show as full
            bar.setMax(1);
            bar.setProgress(1);
        } else {
            bar.setMax(max);
            bar.setProgress(current);
        }
    }

    /**
     * All three bars and both buttons get the theme background color; must run after statusButton
     * is assigned in onCreateView, and does nothing without a context.
     */
    private void setCustomColors() {
        Context context = getContext();

        if (context == null) {
            return;
        }
        
        binding.reportDetailsAllProgress.setProgressTintList(ColorStateList.valueOf(ThemeUtils.getThemeBackgroundColor(context)));
        binding.reportDetailsOptionalsProgress.setProgressTintList(ColorStateList.valueOf(ThemeUtils.getThemeBackgroundColor(context)));
        binding.reportDetailsMandatoryProgress.setProgressTintList(ColorStateList.valueOf(ThemeUtils.getThemeBackgroundColor(context)));
        statusButton.setBackgroundTintList(ColorStateList.valueOf(ThemeUtils.getThemeBackgroundColor(context)));
        binding.reportTargetCategoryButton.setBackgroundTintList(ColorStateList.valueOf(ThemeUtils.getThemeBackgroundColor(context)));
    }
}
