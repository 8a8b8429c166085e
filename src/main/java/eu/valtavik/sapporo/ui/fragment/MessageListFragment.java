/*
 * Shows the user's alarm messages in a scrolling list fed by the shared AlarmDataService, with a
 * floating panic button and an optional status button. onCreateView builds the adapter, registers
 * this fragment as the service callback and starts a reload. The service then reports back through
 * serviceLoadingFinished or serviceLoadingError, which pick a LOADING_* state for handleEmptyView
 * and refresh the adapter. Broadcast receivers are registered in onCreate and removed in
 * onDestroy; they redraw the list and update the panic button's lonework timer text. onResume
 * binds the callback and push listener again, and onStop releases the push listener and any open
 * status dialog.
 */
package eu.valtavik.sapporo.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.Alarm;
import eu.valtavik.sapporo.data_services.AlarmDataService;
import eu.valtavik.sapporo.data_services.ServiceCallback;
import eu.valtavik.sapporo.databinding.ListingsBinding;
import eu.valtavik.sapporo.location.LocationPreferences;
import eu.valtavik.sapporo.misc.CustomLinearLayoutManager;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.VersionChecker;
import eu.valtavik.sapporo.misc.utils.ColorUtils;
import eu.valtavik.sapporo.misc.utils.IntentUtils;
import eu.valtavik.sapporo.misc.utils.NetworkUtils;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;
import eu.valtavik.sapporo.rest.RetrofitClient;
import eu.valtavik.sapporo.rest.SecappAPI;
import eu.valtavik.sapporo.service.DeadMansWidgetService;
import eu.valtavik.sapporo.ui.adapter.EndlessScrollListener;
import eu.valtavik.sapporo.ui.adapter.ThreadedMessageAdapter;
import eu.valtavik.sapporo.ui.dialogs.InAppPanicButtonsDialog;
import eu.valtavik.sapporo.userstatus.StatusClient;
import eu.valtavik.sapporo.userstatus.StatusSelectionDialog;
import eu.valtavik.sapporo.userstatus.UserStatus;
import eu.valtavik.sapporo.widget.DeadMansButtonHandler;

import java.net.ConnectException;
import java.net.UnknownHostException;

import timber.log.Timber;

public class MessageListFragment extends ConnectivityActionListenerFragment implements ServiceCallback<Alarm> {
    /**
     * Action broadcast locally to make mReceiver redraw the list; three more local actions
     * registered in onCreate do the same.
     */
    public static final String RELOAD_MESSAGE_AND_CHAT_LISTS_ACTION = "reload_message_list";
    /**
     * State codes passed to handleEmptyView: LOADING_MESSAGES while the service is still loading,
     * LOADING_DONE once it has finished, LOADING_ERROR after a failed load.
     */
    public static final int LOADING_MESSAGES = 1;
    public static final int LOADING_DONE = 0;
    public static final int LOADING_ERROR = 2;

    public static final String TAG = "secapp.MessageListFragment";
    /**
     * Thirty minutes in milliseconds (30 * 60 * 1000 = 1,800,000); onResume skips the version
     * check while the last alarm push is younger than this.
     */
    public static final long UPDATE_DIALOG_COOL_DOWN_TIME_AFTER_ALARM = 30 * 60 * 1000;
    /**
     * Static and set from the singleton in onCreate, so every instance of this fragment talks to
     * the same service; onCreateView and onResume each set this fragment as its callback.
     */
    private static AlarmDataService alarmDataService;
    /**
     * Set when the user starts a swipe refresh, so the next empty-list LOADING_MESSAGES state
     * keeps the progress bar hidden while the swipe spinner shows; handleEmptyView clears it when
     * it uses it.
     */
    private boolean manualRefreshing = false;

    private ThreadedMessageAdapter mAdapter;
    private CustomLinearLayoutManager layoutManager;
    private ListingsBinding binding;
    private StatusSelectionDialog statusSelectionDialog;
    private VersionChecker mVersionChecker;
    /**
     * Tracks whether the panic button is extended, so the scroll listener calls extend or shrink
     * only when the state may change.
     */
    private boolean panicFabExtended = true;

    /**
     * Keeps onCreate from registering both receivers twice and lets onDestroy unregister only what
     * was registered.
     */
    private boolean mReceiverRegistered = false;
    /**
     * Redraws the list for any of the four local actions registered in onCreate; the intent itself
     * is not inspected.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshListing();
        }
    };

    /**
     * Registered in onCreate and kept until onDestroy, so it can outlive the view; the binding
     * check drops broadcasts that arrive after onDestroyView.
     */
    private final BroadcastReceiver mLoneworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (binding == null) {
                return;
            }
            // All broadcasts are ignored unless in-app lonework is enabled in preferences.
            if (new PreferencesHelper().isInAppLoneworkEnabled(context)) {
                if ("eu.valtavik.sapporo.widget.DEAD_MANS_WIDGET_TIMER_UPDATE".equals(intent.getAction())) {
                    String panicButtonStatus = intent.getStringExtra("eu.valtavik.sapporo.widget.DEAD_MANS_WIDGET_TIMER_UPDATE.TIME_STRING");
                    // A missing or empty time string is shown as "?" rather than blanking the
                    // button.
                    if (TextUtils.isEmpty(panicButtonStatus)) {
                        panicButtonStatus = "?";
                    }
                    binding.panicFab.setText(panicButtonStatus);
                }

                // When the timer is stopped or runs out, the button goes back to its normal title.
                if ("eu.valtavik.sapporo.widget.DEAD_MANS_WIDGET_STOP_SUCCESS_RESPONSE".equals(intent.getAction())
                    || "eu.valtavik.sapporo.widget.DEAD_MANS_WIDGET_TIMER_ENDED".equals(intent.getAction())) {
                    binding.panicFab.setText(context.getString(R.string.oneclick_title));
                }
            }
        }
    };

    public void refreshListing() {
        /* This is here to trigger reload of Message and Chat data */
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before the guard below, so the service is set even when there is no context or
        // the receivers are already registered.
        alarmDataService = AlarmDataService.getInstance();

        Context context = getContext();
        if (context == null || mReceiverRegistered) {
            return;
        }

        mReceiverRegistered = true;
        IntentFilter filter = new IntentFilter(RELOAD_MESSAGE_AND_CHAT_LISTS_ACTION);
        filter.addAction("remote_alarm_delete");
        filter.addAction("remote_chat_delete");
        filter.addAction("update_reply_counter");
        LocalBroadcastManager.getInstance(context).registerReceiver(mReceiver, filter);

        // This receiver is registered on the context as a non-exported receiver, not with
        // LocalBroadcastManager, so onDestroy unregisters it through the context directly.
        IntentUtils.registerNonExportedReceiver(context, mLoneworkReceiver, DeadMansButtonHandler.intentFilter());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set again on each resume as well as in onCreateView; this method relies on onCreateView
        // having already created mAdapter and binding.
        alarmDataService.setCallback(this);

        mAdapter.notifyDataSetChanged();

        Activity activity = getActivity();

        // The adapter only gets a location when one is stored; with none, it keeps whatever last
        // location it had.
        Location currentLocation = LocationPreferences.getAndroidLocation(activity);
        if (currentLocation != null) {
            mAdapter.setLastLocation(new LatLng(currentLocation.getLatitude(),
                    currentLocation.getLongitude()));
            mAdapter.notifyDataSetChanged();
        }

        if (activity != null) {
            // Example: with a push at time T, the check is skipped until T + 1,800,000 ms; a
            // non-null mVersionChecker stops the check from running twice in one fragment
            // instance.
            boolean stopVersionCheckDueToRecentPush = PreferencesHelper.getLastAlarmPushTimeReceived(activity) + UPDATE_DIALOG_COOL_DOWN_TIME_AFTER_ALARM > System.currentTimeMillis();
            if (mVersionChecker == null && !stopVersionCheckDueToRecentPush) {
                mVersionChecker = new VersionChecker(activity);
                mVersionChecker.checkVersion();
            }

            // Paired with unregisterPushListener in onStop.
            alarmDataService.registerPushListener(activity);

            boolean showPanicButton = new PreferencesHelper().isInAppFloatingButtonEnabled(activity);
            binding.panicFab.setVisibility(showPanicButton ? View.VISIBLE : View.GONE);
            // While the dead man's widget is on, the button shows the service's last
            // remaining-time string; otherwise it shows its normal title.
            if (PreferencesHelper.isDeadMansWidgetOn(activity)) {
                binding.panicFab.setText(DeadMansWidgetService.getLastTimeLeftString());
            }
            else {
                binding.panicFab.setText(activity.getString(R.string.oneclick_title));
            }

            boolean showStatuses = new PreferencesHelper().isFloatingStatusButtonEnabled(activity);
            if (showStatuses) {
                setupStatusButton(activity);
                binding.extendedStatusFab.setVisibility(View.VISIBLE);
            }
            else {
                binding.extendedStatusFab.setVisibility(View.GONE);
            }
        }

        // Clears any swipe spinner left over from before the pause; here the empty view is only
        // hidden when data exists, never shown.
        binding.srlLayout.setRefreshing(false);

        if (alarmDataService.count() > 0) {
            binding.llEmptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        alarmDataService.unregisterPushListener(getActivity());

        // Dismissed allowing state loss because onStop can run after the state is saved; clearing
        // the field lets the next click create a new dialog.
        if (statusSelectionDialog != null) {
            statusSelectionDialog.dismissAllowingStateLoss();
            statusSelectionDialog = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Context context = getContext();
        if (context != null && mReceiverRegistered) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mReceiver);
            context.unregisterReceiver(mLoneworkReceiver);
            mReceiverRegistered = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = ListingsBinding.inflate(inflater, container, false);
        // The empty view becomes visible only when the service holds no items yet, so existing
        // items show without the loading placeholder.
        binding.tvListInfo.setText(getString(R.string.loading_messages));

        if (alarmDataService.count() < 1) {
            binding.llEmptyView.setVisibility(View.VISIBLE);
            binding.tvListInfo.setText(getString(R.string.loading_messages));
        }

        layoutManager = new CustomLinearLayoutManager(getActivity());

        binding.rvItem.setLayoutManager(layoutManager);
        mAdapter = new ThreadedMessageAdapter(getActivity());
        binding.rvItem.setAdapter(mAdapter);

        // The callback is set before reload so the results of this first load reach this fragment.
        alarmDataService.setCallback(this);

        alarmDataService.reload();

        // Pull-to-refresh reloads the list; manualRefreshing then tells handleEmptyView to leave
        // the progress bar hidden while the swipe spinner runs.
        binding.srlLayout.setOnRefreshListener(() -> {
            alarmDataService.reload();
            manualRefreshing = true;
        });

        // EndlessScrollListener gets isLoading as a check and calls onLoadMore, which asks the
        // service for the next batch through loadMore.
        binding.rvItem.addOnScrollListener(new EndlessScrollListener(layoutManager, alarmDataService::isLoading) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                alarmDataService.loadMore();
            }
        });

        Context context = getContext();
        if (getContext() != null) {
            // The progress bar and the swipe spinner both use the theme background colour.
            binding.progressBar.setColor(ThemeUtils.getThemeBackgroundColor(context));
            binding.srlLayout.setColorSchemeColors(ThemeUtils.getThemeBackgroundColor(context));
        }

        registerForContextMenu(binding.rvItem);

        setHasOptionsMenu(true);

        setUpPanicButtonFAB(context);

        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so late callbacks can tell the view is gone; the lonework receiver, the service
        // callbacks and setStatusToButton check it before use.
        binding = null;
    }

    /**
     * A cancelled load changes nothing; the list and empty view keep their state.
     */
    @Override
    public void serviceLoadingCancelled() {

    }

    @Override
    public void serviceLoadingError(Throwable error) {
        // Errors that arrive after onDestroyView are ignored.
        if (binding != null) {
            binding.srlLayout.setRefreshing(false);
            handleEmptyView(LOADING_ERROR);

            // The toast is picked from two flags: local data with a network error gives the
            // network-error-with-local-data text, local data alone the local-only text, a network
            // error without local data a description from NetworkUtils, and anything else the
            // no-connection text.
            boolean isLocalData = AlarmDataService.getInstance().IsLocalData();
            // Only an unknown host or a failed connect count as network errors; every other
            // throwable goes to the other branches.
            boolean isNetworkError = error instanceof UnknownHostException || error instanceof ConnectException;

            Context context = getContext();
            // visible comes from the superclass; toasts are shown only while it is set and a
            // context exists.
            if (context != null && visible) {
                if (isLocalData) {
                    if (isNetworkError) {
                        Toast.makeText(context,
                                context.getResources().getText(R.string.error_useLocalDataNetworkError),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    else {
                        Toast.makeText(context,
                                context.getResources().getText(R.string.error_useLocalDataOnly),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }
                else if (isNetworkError) {
                    Toast.makeText(context,
                            NetworkUtils.getNetworkErrorDescription(context),
                            Toast.LENGTH_LONG
                    ).show();

                }
                else {
                    Toast.makeText(context,
                            context.getResources().getText(R.string.error_no_connection),
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
        }
    }

    /**
     * Single-item results are not used by this list.
     */
    @Override
    public void serviceLoadingFinished(Alarm item) {

    }

    @Override
    public void serviceLoadingFinished(boolean isLocalData) {

        if (binding == null) {
            return;
        }

        // A finished report while isLoading is still true counts as LOADING_MESSAGES, so the swipe
        // spinner keeps running until the service reports it is idle.
        if (!alarmDataService.isLoading()) {
            binding.srlLayout.setRefreshing(false);
            handleEmptyView(LOADING_DONE);
        }
        else {
            handleEmptyView(LOADING_MESSAGES);
        }

        // The adapter is refreshed in both cases, so items that have already arrived show at once.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Sets the progress bar, empty view and info text for a LOADING_* code; binding must be
     * non-null, and both callers check it first. Any other code changes nothing.
     */
    public void handleEmptyView(int type) {

        Activity act = getActivity();
        // Skips updates when the fragment is detached, since the fragment's getString below needs
        // an attached fragment.
        if (act == null || !isAdded()) {
            return;
        }

        switch (type) {
            case LOADING_DONE:
                if (alarmDataService.count() < 1) {
                    binding.progressBar.setVisibility(View.GONE);
                    binding.llEmptyView.setVisibility(View.VISIBLE);
                    binding.tvListInfo.setText(getString(R.string.messages_empty));
                }
                else {
                    binding.llEmptyView.setVisibility(View.GONE);
                }
                break;

            case LOADING_MESSAGES:
                if (alarmDataService.count() < 1) {
                    // A swipe refresh already shows its own spinner, so the progress bar stays
                    // hidden this once and the flag is reset; later loads show the bar again.
                    if (manualRefreshing) {
                        binding.progressBar.setVisibility(View.GONE);
                        manualRefreshing = false;
                    }
                    else {
                        binding.progressBar.setVisibility(View.VISIBLE);
                    }
                    binding.llEmptyView.setVisibility(View.VISIBLE);
                    binding.tvListInfo.setText(getString(R.string.loading_messages));
                }
                else {
                    binding.llEmptyView.setVisibility(View.GONE);
                    binding.progressBar.setVisibility(View.GONE);
                }
                break;

            case LOADING_ERROR:
                // With items already listed, an error leaves the view as it is; only an empty list
                // gets the error text.
                if (alarmDataService.count() < 1) {
                    binding.progressBar.setVisibility(View.GONE);
                    binding.llEmptyView.setVisibility(View.VISIBLE);
                    binding.tvListInfo.setText(getString(R.string.messages_error));
                }
                break;
        }
    }

    private void setUpPanicButtonFAB(Context context) {

        binding.rvItem.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Skips scrolls with no vertical movement, scrolling down while already shrunk and
                // scrolling up while already extended.
                if (dy == 0 || (dy > 0 && !panicFabExtended) || (dy < 0 && panicFabExtended)) {
                    return;
                }

                // Extended only near the top: scrolling down at offset 150 px shrinks it,
                // scrolling up to offset 40 px extends it, and scrolling up at offset 150 px keeps
                // it shrunk.
                panicFabExtended = recyclerView.computeVerticalScrollOffset() < 100;

                if (panicFabExtended) {
                    binding.panicFab.extend();
                }
                else {
                    binding.panicFab.shrink();
                }
            }
        });

        binding.panicFab.setOnClickListener(v -> new InAppPanicButtonsDialog(context));

        // 16 dp converted to pixels, e.g. 32 px at density 2.0, applied on all four sides.
        int paddingPixels = (int) (16 * getResources().getDisplayMetrics().density);
        binding.panicFab.setPadding(paddingPixels, paddingPixels, paddingPixels, paddingPixels);
    }

    private void setupStatusButton(final Context context) {
        // The status client is built from stored preferences and the REST API, and the current
        // status for the main company is put on the button at once.
        SharedPreferences sharedPreferences = new PreferencesHelper().getPreferences(context);
        SecappAPI api = RetrofitClient.getInstance(context).getApi();
        StatusClient statusClient = new StatusClient(sharedPreferences, api);

        final long selectedCompanyId = new PreferencesHelper().getMainCompanyId(context);

        UserStatus status = statusClient.getStatus(selectedCompanyId);
        setStatusToButton(context, status);

        // Each click creates a new dialog and stores it in statusSelectionDialog so onStop can
        // dismiss it; both callbacks clear the field when they finish.
        binding.extendedStatusFab.setOnClickListener(v -> {
            statusSelectionDialog = new StatusSelectionDialog(selectedCompanyId, statusClient);
            statusSelectionDialog.show(getFragmentManager(), new StatusSelectionDialog.Callback() {
                @Override
                public void onStatusSelected(UserStatus status) {
                    setStatusToButton(context, status);
                    statusSelectionDialog = null;
                }

                @Override
                public void onException(Throwable error) {
                    Timber.w(error);
                    Toast.makeText(getContext(), R.string.error_setting_status, Toast.LENGTH_SHORT).show();
                    statusSelectionDialog = null;
                }
            });
        });
    }

    private void setStatusToButton(Context context, UserStatus status) {
        if (binding == null) {
            // View may already be destroyed, e.g. when a dialog callback arrives late
            return;
        }

        binding.extendedStatusFab.setText(status.getLabel(context));
        Drawable picture = ContextCompat.getDrawable(context, status.getIconResource(context));
        binding.extendedStatusFab.setIcon(picture);
        // With a status colour, the icon and text use that colour and the background gets
        // ColorUtils' WCAG blend of it; without one, the button gets a white background, dark text
        // and no icon tint.
        Integer statusColorInteger = status.getColorInteger();

        if (statusColorInteger != null) {
            int blendColor = ColorUtils.getWcagAcceptedBlendColorForColor(statusColorInteger);
            binding.extendedStatusFab.setBackgroundTintList(ColorStateList.valueOf(blendColor));
            binding.extendedStatusFab.setIconTint(ColorStateList.valueOf(statusColorInteger));
            binding.extendedStatusFab.setTextColor(statusColorInteger);
        }
        else {
            binding.extendedStatusFab.setIconTint(null);
            binding.extendedStatusFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.white)));
            binding.extendedStatusFab.setTextColor(ContextCompat.getColor(context, R.color.black_87));
        }
    }

    /**
     * Connectivity changes need no action in this fragment.
     */
    @Override
    void onConnectionLost() {

    }

    @Override
    void onConnectionRestored() {

    }
}
