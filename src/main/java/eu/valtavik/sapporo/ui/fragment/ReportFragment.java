package eu.valtavik.sapporo.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import androidx.fragment.app.Fragment;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.Alarm;
import eu.valtavik.sapporo.data.model.mdo.MdoItem;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

/**
 * Report screen for an alarm. The first and second fragments are a job package and its details.
 */
public class ReportFragment extends MdoRootFragment {
    JobPackageFragment jobPackageFragment;

    @Override
    public Fragment getFirstFragment() {
        return jobPackageFragment;
    }

    JobPackageDetailsFragment mJobPackageDetailsFragment;

    @Override
    public Fragment getSecondFragment() { return mJobPackageDetailsFragment; }

    public static ReportFragment newInstance(Alarm alarm) {

        Bundle reportBundle = new Bundle();

        String url = alarm.getReport_url();

        long companyId = alarm.getCompanyId();

        // Extracts the job id from the report URL
        Pattern pattern = Pattern.compile("(i?)jobs\\/(\\d+)()");
        long mdoId;
        Matcher matcher = pattern.matcher(url);
        // Example: a URL containing "jobs/42" yields report_id 42.
        if (matcher.find()) {
            mdoId = Long.valueOf(matcher.group(2));
        } else {
            Timber.e("regexp fail");
            // When no job id is found, report_id is -1.
            mdoId = -1;
        }

        reportBundle.putLong("report_id", mdoId);
        reportBundle.putLong("company_id", companyId);

        ReportFragment fragment = new ReportFragment();
        fragment.setArguments(reportBundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, so both getters return null before it runs.
        jobPackageFragment = new JobPackageFragment();
        mJobPackageDetailsFragment = JobPackageDetailsFragment.newInstance();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        setupSyncButton(menu);
    }

    @Override
    void syncData() {
        // The category is shown again after the root package sync completes.
        viewModel.syncRootPackage(() -> viewModel.delayedShowCategory());
    }

    /**
     * The sync button appears only when live sync is off. Its icon shows whether the current job
     * package has pending updates.
     */
    private void setupSyncButton(final Menu menu) {
        syncButton = menu.findItem(R.id.action_sync);
        if (syncButton != null) {
            Context context = getContext();
            if (context==null) {
                return;
            }

            boolean isLive = PreferencesHelper.isMdoLiveSyncOn(context);
            syncButton.setVisible(!isLive);

            if (!isLive) {
                if (currentCategory!=null) {
                    MdoItem mdoItem = currentCategory.getJobPackage();

                    if (mdoItem != null) {
                        boolean isUpdateNeeded = mdoItem.somethingNeedsUpdate();

                        syncButton.setIcon(isUpdateNeeded ? R.drawable.ic_sync_problem_24dp : R.drawable.ic_sync_24dp);
                        // The theme tint is reapplied because setIcon installs a new drawable.
                        ThemeUtils.setThemeColorToDrawable(syncButton.getIcon(), ThemeUtils.getThemeForegroundColor(context));
                    }
                }
            }
        }
    }
}
