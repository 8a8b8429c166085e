/*
 * Lists the messages stacked under one root alarm. newInstance stores the Alarm parcel under
 * "message", and onCreate reads it back and throws if it is absent. onCreateView builds the list
 * around a MessageAdapter for that root. onResume tells the adapter to redraw each time the
 * fragment comes back into view.
 */
package eu.valtavik.sapporo.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.Alarm;
import eu.valtavik.sapporo.databinding.ListingsBinding;
import eu.valtavik.sapporo.misc.CustomLinearLayoutManager;
import eu.valtavik.sapporo.ui.adapter.MessageAdapter;

/**
 * Shows a list of messages attached to a
 * root alarm. So basically shows "stacked" alerts.
 */
public class StackAlarmFragment extends DialogFragment {

    private ListingsBinding binding;
    private MessageAdapter mAdapter;
    private Alarm mRootParent;

    public static StackAlarmFragment newInstance(final Alarm alarm) {
        final StackAlarmFragment fragment = new StackAlarmFragment();
        final Bundle args = new Bundle();
        args.putParcelable("message", alarm);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRootParent = getArguments().getParcelable("message");
        // Failing here means the adapter is never built without a root alarm.
        if (mRootParent == null) {
            // should not happen, it is a bug
            throw new IllegalStateException("Tried to create StackedAlarmFragment without alarm!");
        }
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        binding = ListingsBinding.inflate(inflater, container, false);

        binding.tvListInfo.setText(getString(R.string.loading_messages));

        // Layout manager
        final CustomLinearLayoutManager mLayoutManager =
                new CustomLinearLayoutManager(getActivity());
        binding.rvItem.setLayoutManager(mLayoutManager);

        mAdapter = new MessageAdapter(getActivity(), mRootParent, false);
        // disable the default item animator
        binding.rvItem.setItemAnimator(null);
        binding.rvItem.setAdapter(mAdapter);

        // Pull to refresh only stops the refresh indicator
        binding.srlLayout.setOnRefreshListener(() -> {
            // Nothing is reloaded; the gesture only stops the refresh indicator.
            binding.srlLayout.setRefreshing(false);
        });

        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the binding is released; mAdapter stays until the next onCreateView replaces it.
        this.binding = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // notifies the adapter of changes
        mAdapter.notifyDataSetChanged();
    }

}
