/*
 * Adapts the JobPackageFragment list to show a category's files. The files are sorted and appended
 * after the entries the parent's extract adds, the task counter is hidden, and the attachments
 * wrapper and details view are hidden. While resumed, it observes the view model's current
 * category and calls updateFiles when preferences still hold a files timestamp of 0. updateFiles
 * calls viewModel.sync with viewModel::refresh and the number 386.
 */
package eu.valtavik.sapporo.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.lifecycle.Observer;

import eu.valtavik.sapporo.data.model.mdo.MdoItem;
import eu.valtavik.sapporo.misc.PreferencesHelper;

import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class FilesListFragment extends JobPackageFragment {

    /**
     * One observer instance is kept so each onResume passes the same object; LiveData ignores a
     * repeat observe with the same observer and owner.
     */
    private final Observer<MdoItem> categoryObserver = this::setCaterogy;

    public static FilesListFragment newInstance() {
        return new FilesListFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        binding.categoryAttachments.setVisibility(View.VISIBLE);
        animateAttachments(false);
        binding.taskCounterContainer.setVisibility(View.GONE);

        return view;
    }

    private void setCaterogy(@NonNull MdoItem cat) {
        // Sync files if they have never been updated
        if (new PreferencesHelper().getFilesUpdatedTimestamp(getContext()) == 0) {
            updateFiles();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Timber.d("onResume");
        viewModel.getCurrentLiveCategory().observe(this, categoryObserver);
    }

    @Override
    protected void extract(MdoItem parent, int indent) {
        super.extract(parent, indent);
        // for category's files
        List attachments = parent.getFiles();
        // Sorts in place by natural ordering, so every file item must be Comparable.
        Collections.sort(attachments);

        tasksAndCategoriesList.addAll(attachments);
    }

    @Override
    protected void setAttachmentsVisibility(boolean shouldBeVisible) {
        // Hides both views whatever the argument says.
        binding.categoryAttachmentsWrapper.setVisibility(View.GONE);
        binding.categoryDetailsView.setVisibility(View.GONE);
    }

    public void updateFiles() {
        // The view model is set up by the parent; until then the update is skipped.
        if (viewModel == null) {
            return;
        }
        viewModel.sync(null, viewModel::refresh, 386);
    }
}
