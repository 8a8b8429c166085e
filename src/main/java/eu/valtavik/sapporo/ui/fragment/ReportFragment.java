/*
 * Hosts the report screen for one alarm as a root fragment with a job package list and a job
 * package details view, built from the job id found in the alarm's report URL. While resumed, it
 * listens for local sync-conflict broadcasts. It then shows a dialog in which each conflicting
 * task's response and comment can be taken from the local or the server side. Choices are written
 * onto the Conflict objects and passed to the view model. The options menu adds a sync button that
 * is hidden while live sync is on.
 */
package eu.valtavik.sapporo.ui.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.Alarm;
import eu.valtavik.sapporo.data.model.mdo.Conflict;
import eu.valtavik.sapporo.data.model.mdo.MdoItem;
import eu.valtavik.sapporo.databinding.DialogSyncConflictsBinding;
import eu.valtavik.sapporo.databinding.DialogSyncSingleConflictBinding;
import eu.valtavik.sapporo.misc.Constants;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

public class ReportFragment extends MdoRootFragment {
    JobPackageFragment jobPackageFragment;

    @Override
    public Fragment getFirstFragment() {
        return jobPackageFragment;
    }

    JobPackageDetailsFragment mJobPackageDetailsFragment;

    @Override
    public Fragment getSecondFragment() { return mJobPackageDetailsFragment; }

    /**
     * Builds the arguments from the alarm: report_id holds the job id and company_id the alarm's
     * company.
     */
    public static ReportFragment newInstance(Alarm alarm) {

        Bundle reportBundle = new Bundle();

        String url = alarm.getReport_url();

        long companyId = alarm.getCompanyId();

        // Extracts the job id from the report URL
        Pattern pattern = Pattern.compile("(?i)jobs\\/(\\d+)()");
        long mdoId;
        Matcher matcher = pattern.matcher(url);
        // Case-insensitive match on jobs/ followed by digits; a URL containing "/Jobs/123/" gives
        // 123, and with no match the id falls back to -1 and an error is logged.
        if (matcher.find()) {
            mdoId = Long.valueOf(matcher.group(1));
        } else {
            Timber.e("regexp fail");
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
        // Child fragments are created new in each onCreate and returned by getFirstFragment and
        // getSecondFragment.
        jobPackageFragment = new JobPackageFragment();
        mJobPackageDetailsFragment = JobPackageDetailsFragment.newInstance();
    }

    /**
     * Held so that only one conflicts dialog is open at a time and so its buttons can dismiss it.
     */
    private Dialog conflictsDialog;

    private final BroadcastReceiver conflictsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showConflicts();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed; showConflicts also runs right away, since broadcasts sent
        // while paused are not received.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(conflictsReceiver,
                new IntentFilter(Constants.ACTION_MDO_SYNC_CONFLICTS));
        showConflicts();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(conflictsReceiver);
    }

    /**
     * Shows the stored sync conflicts of the package, each with the local and the server's
     * response and comment; a tap picks a side, and the local side is kept by default.
     */
    private void showConflicts() {
        viewModel.conflictsForJobPacket(conflicts -> {
            // Checked inside the callback: nothing is shown for an empty list, once the fragment
            // is no longer resumed, or while a conflicts dialog is already open.
            if (conflicts.isEmpty() || !isResumed() || (conflictsDialog != null && conflictsDialog.isShowing())) {
                return;
            }
            DialogSyncConflictsBinding dialogBinding = DialogSyncConflictsBinding.inflate(getLayoutInflater());
            dialogBinding.title.setText(R.string.mdo_sync_conflict_title);
            dialogBinding.helpText.setText(R.string.mdo_sync_conflict_help);
            // Highlight colour for the chosen side of each row.
            int chosen = ContextCompat.getColor(requireContext(), R.color.highlight_background);
            for (Conflict conflict : conflicts) {
                DialogSyncSingleConflictBinding row = DialogSyncSingleConflictBinding.inflate(getLayoutInflater(), dialogBinding.container, true);
                row.taskName.setText(conflict.getRemote().getName());
                row.response1.setText(conflict.local.getResponse());
                row.comments1.setText(conflict.local.getComment());
                row.response2.setText(conflict.getRemote().getResponse());
                row.comments2.setText(conflict.getRemote().getComment());
                // Index 0 is the local side and index 1 the server side, for both responses and
                // comments.
                TextView[] responses = {row.response1, row.response2}, comments = {row.comments1, row.comments2};
                for (int i = 0; i < 2; i++) {
                    // Copied into a per-iteration final so the click lambdas can capture it; a tap
                    // records the side on the Conflict and moves the highlight.
                    boolean local = i == 0;
                    responses[i].setOnClickListener(v -> {
                        conflict.localResponse = local;
                        markChoice(responses, local, chosen);
                    });
                    comments[i].setOnClickListener(v -> {
                        conflict.localComment = local;
                        markChoice(comments, local, chosen);
                    });
                }
                // Both rows start with the local side highlighted.
                markChoice(responses, true, chosen);
                markChoice(comments, true, chosen);
            }
            // Not cancelable, so it closes only through its buttons; the cancel button dismisses
            // it without resolving anything.
            conflictsDialog = new AlertDialog.Builder(requireContext()).setView(dialogBinding.getRoot()).setCancelable(false).show();
            dialogBinding.accept.setOnClickListener(v -> resolveConflicts(conflicts, null));
            dialogBinding.acceptAllLocal.setOnClickListener(v -> resolveConflicts(conflicts, true));
            dialogBinding.acceptAllRemote.setOnClickListener(v -> resolveConflicts(conflicts, false));
            dialogBinding.cancel.setOnClickListener(v -> conflictsDialog.dismiss());
        });
    }

    /**
     * Highlights the chosen side and clears the other with colour 0, which is fully transparent.
     */
    private static void markChoice(TextView[] sides, boolean local, int color) {
        sides[0].setBackgroundColor(local ? color : 0);
        sides[1].setBackgroundColor(local ? 0 : color);
    }

    /**
     * allLocal null keeps the sides picked per task.
     */
    private void resolveConflicts(List<Conflict> conflicts, Boolean allLocal) {
        // true or false overwrites both flags of every conflict; for example, accept-all-remote
        // sets localResponse and localComment to false.
        if (allLocal != null) {
            for (Conflict conflict : conflicts) {
                conflict.localResponse = allLocal;
                conflict.localComment = allLocal;
            }
        }
        // The dialog is closed before the conflicts are handed to the view model.
        conflictsDialog.dismiss();
        viewModel.resolveConflicts(conflicts);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        setupSyncButton(menu);
    }

    @Override
    void syncData() {
        // delayedShowCategory runs only once the root package sync calls back.
        viewModel.syncRootPackage(() -> viewModel.delayedShowCategory());
    }

    private void setupSyncButton(final Menu menu) {
        syncButton = menu.findItem(R.id.action_sync);
        if (syncButton != null) {
            Context context = getContext();
            if (context==null) {
                return;
            }

            // With live sync on, the button is hidden and its icon is left unchanged.
            boolean isLive = PreferencesHelper.isMdoLiveSyncOn(context);
            syncButton.setVisible(!isLive);

            if (!isLive) {
                if (currentCategory!=null) {
                    MdoItem mdoItem = currentCategory.getJobPackage();

                    if (mdoItem != null) {
                        // The problem icon marks a job package with something needing an update;
                        // either icon is tinted with the theme foreground colour.
                        boolean isUpdateNeeded = mdoItem.somethingNeedsUpdate();

                        syncButton.setIcon(isUpdateNeeded ? R.drawable.ic_sync_problem_24dp : R.drawable.ic_sync_24dp);
                        ThemeUtils.setThemeColorToDrawable(syncButton.getIcon(), ThemeUtils.getThemeForegroundColor(context));
                    }
                }
            }
        }
    }
}
