package eu.valtavik.sapporo.userstatus;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import eu.valtavik.sapporo.R;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * A dialog for selecting the user status.
 * To use just construct an object and show the dialog by calling show method.
 */
public class StatusSelectionDialog extends BottomSheetDialogFragment {

    /**
     * A callback interface for handling status selection and exceptions within the dialog.
     *
     */
    public interface Callback {

        /**
         * The following status was selected.
         *
         * @param status the selected status
         */
        void onStatusSelected(UserStatus status);

        /**
         * Erroneous situation occurred
         *
         * @param throwable to inspect
         */
        void onException(Throwable throwable);

    }

    private View rootView;

    private final UserStatus currentStatus;
    private final IStatusClient client;
    private final List<UserStatus> otherStatuses;
    private Callback callback;


    /**
     * Used by the system to recreate the dialog, e.g. after a rotation; the client and callback
     * are then gone, so onCreateView closes it.
     */
    public StatusSelectionDialog() {
        currentStatus = null;
        client = null;
        otherStatuses = new ArrayList<>();
    }

    /**
     * The current status is read from preferences right away, and the list fetch also starts here,
     * before the dialog is shown.
     */
    public StatusSelectionDialog(long mainCompanyId, IStatusClient client) {
        currentStatus = client.getStatus(mainCompanyId);

        otherStatuses = new ArrayList<>();
        this.client = client;

        client.getMainCompanyStatuses()
                .thenAccept(statuses -> {
                    otherStatuses.addAll(statuses);
                    // Before the view exists, onCreateView populates the list itself.
                    if (rootView != null) {
                        populateOtherStatusesList(getLayoutInflater(), rootView);
                    }
                }).exceptionally(throwable -> {
                    Timber.w(throwable, "Failed to fetch user statuses");
                    Toast.makeText(
                            getContext(),
                            R.string.error_fetching_statuses,
                            Toast.LENGTH_SHORT
                    ).show();
                    // On a fetch failure the dialog closes; it never stays in the loading state.
                    dismiss();
                    return null;
                });

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // BottomSheetDialogFragment creates a BottomSheetDialog, which makes this cast valid.
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        // Apply the rounded background to the bottom sheet once it is shown.
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            // design_bottom_sheet is the Material library's container for the sheet content.
            FrameLayout bottomSheet = (FrameLayout) d.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                bottomSheet.setBackgroundResource(R.drawable.bg_bottom_sheet_rounded);
            }
        });

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Recreated by the system without a client: closed instead of shown.
        if (client == null) {
            dismiss();
            return null;
        }
        rootView = inflater.inflate(R.layout.dialog_change_status, container, false);

        populateCurrentStatusView(inflater, rootView);
        populateOtherStatusesList(inflater, rootView);

        return rootView;
    }

    /**
     * Callbacks reach the caller only through this overload. The inherited show() leaves callback
     * null, and the results are then dropped.
     */
    public void show(@NonNull FragmentManager manager, final Callback callback) {
        this.callback = callback;
        super.show(manager, "StatusSelectionDialog");
    }

    private void populateCurrentStatusView(LayoutInflater inflater, View rootView) {
        // With attachToRoot true, inflate returns the container. The lookups below therefore
        // search the whole container, which must hold only this item.
        View statusItem = inflater.inflate(
                R.layout.item_user_status,
                rootView.findViewById(R.id.current_status_container),
                true
        );
        populateStatusView(statusItem, currentStatus);
        statusItem.findViewById(R.id.current_status).setVisibility(View.VISIBLE);
    }

    private void populateOtherStatusesList(LayoutInflater inflater, @NonNull View rootView) {
        ViewGroup statuses = rootView.findViewById(R.id.statuses);

        // The main company list is never empty once loaded, so an empty list means it is still
        // loading. The constructor callback calls this again.
        if (otherStatuses.isEmpty()) {
            Timber.i("No other statuses available to display.");
            setLoading(true);
            return;
        }
        setLoading(false);

        // Items are appended. For a given view only one of the two callers finds a non-empty list,
        // so the entries are not added twice.
        for (UserStatus status :  otherStatuses) {
            View statusItem = inflater.inflate(
                    R.layout.item_user_status,
                    statuses,
                    false
            );
            populateStatusView(statusItem, status);
            statuses.addView(statusItem);
            statusItem.setOnClickListener(view -> changeStatus(status));
        }
    }

    private void changeStatus(final UserStatus status) {
        setLoading(true);

        client.setStatus(status)
                .thenRun(() -> {
                    setLoading(false);

                    Timber.d("Status selected: %s", status);

                    if (callback != null) {
                        // Updating view should be done on main thread.
                        new Handler(Looper.getMainLooper()).post(() -> callback.onStatusSelected(status));
                    }

                    // The reply may come after the screen's state was saved (the user left it).
                    dismissAllowingStateLoss();
                })
                .exceptionally(throwable -> {
                    // The dialog stays open on failure so another status can be picked.
                    setLoading(false);
                    Timber.w(throwable, "Failed to set user status!");
                    // Updating view should be done on main thread.
                    if (callback != null) {
                        new Handler(Looper.getMainLooper()).post(() -> callback.onException(throwable));
                    }
                    return null;
                });
    }

    private void populateStatusView(View statusItem, UserStatus status) {
        ImageView statusIcon = statusItem.findViewById(R.id.icon);
        TextView statusText = statusItem.findViewById(R.id.title);
        // A null context makes UserStatus fall back to the raw status string and the default icon.
        UserStatusUiHelper uiHelper = new UserStatusUiHelper(getContext(), status);
        uiHelper.setStatus(statusText, statusIcon);
    }

    /**
     * Sets loading indicator visible and the rest of the statuses invisible or vice versa.
     *
     * @param loading  indicates whether to enable or disable loading indicator
     */
    private void setLoading(final boolean loading) {
        if (rootView == null) {
            return;  // Might happen when client tries to set loading before the dialog is shown.
        }

        LinearLayout statuses = rootView.findViewById(R.id.statuses);
        if (statuses == null) {
            return;  // Might happen when client tries to set loading before the dialog is shown.
        }

        final int otherVisibility = loading ? View.GONE : View.VISIBLE;
        final int loadingVisibility = loading ? View.VISIBLE : View.GONE;

        // Needs the loading indicator as a direct child of the statuses container. Every other
        // child is a status item and is toggled the opposite way.
        for (int index = 0; index < statuses.getChildCount(); index++) {
            View statusItem = statuses.getChildAt(index);
            if (statusItem.getId() == R.id.loading_indicator) {
                statusItem.setVisibility(loadingVisibility);
            } else {
                statusItem.setVisibility(otherVisibility);
            }
        }
    }

}
