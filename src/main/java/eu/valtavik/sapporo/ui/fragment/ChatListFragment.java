/*
 * Shows the conversation list held by the ConversationDataService singleton. The fragment sets
 * itself as the service's callback, and the service reports back through serviceLoadingFinished
 * and serviceLoadingError. Pull-to-refresh triggers reload and scrolling to the end triggers
 * loadMore, while handleEmptyView switches the placeholder between loading, empty and error text.
 * A local broadcast receiver, active between onStart and onStop, redraws the list, and a 15 second
 * timer, active between onResume and onPause, clears expired newest messages; the static
 * shouldRefresh flag asks for a reload on the next onResume.
 */
package eu.valtavik.sapporo.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.model.Chat;
import eu.valtavik.sapporo.data_services.ConversationDataService;
import eu.valtavik.sapporo.data_services.ServiceCallback;
import eu.valtavik.sapporo.databinding.ListingsBinding;
import eu.valtavik.sapporo.misc.CustomLinearLayoutManager;
import eu.valtavik.sapporo.misc.utils.NetworkUtils;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;
import eu.valtavik.sapporo.ui.adapter.ChatListAdapter;
import eu.valtavik.sapporo.ui.adapter.EndlessScrollListener;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

public class ChatListFragment extends ConnectivityActionListenerFragment
        implements ServiceCallback<Chat> {
    /**
     * Period of the expiration timer, so an expired message can stay visible for up to this many
     * seconds.
     */
    private final static int EXPIRED_MESSAGE_CLEAN_INTERVAL_SECONDS = 15;
    private ConversationDataService conversationDataService;
    private Disposable expiredMessageRemoveScheduler;

    public enum LoadingState {DONE, LOADING, ERROR}

    private boolean mCheckedDNDPermission = false;
    /**
     * Read and reset in onResume, so setting it once causes exactly one reload.
     */
    public static boolean shouldRefresh = false;
    private ChatListAdapter mAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView rvItem;
    private ListingsBinding binding;
    /**
     * Set by pull-to-refresh and consumed by the next LOADING state with an empty list, which then
     * hides the central progress bar instead of showing it.
     */
    private boolean manualRefresh = false;
    /**
     * Prevents registering the receiver twice and unregistering one that was never registered.
     */
    private boolean mReceiverRegistered = false;
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any of the four registered actions redraws the whole list. Only update_chat_list
            // also restarts the expiration timer, and only when messages can expire.
            if (mAdapter != null) mAdapter.notifyDataSetChanged();
            if ("update_chat_list".equals(intent.getAction())) {
                if (ConversationDataService.getInstance().canChatMessagesExpire()) {
                    observeMessagesForExpiration();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        conversationDataService = ConversationDataService.getInstance();
    }

    @Override
    public void onStart() {
        super.onStart();

        Context context = getContext();
        if (context != null && !mReceiverRegistered) {
            mReceiverRegistered = true;
            IntentFilter intentFilter = new IntentFilter("remote_alarm_delete");
            intentFilter.addAction("remote_chat_delete");
            intentFilter.addAction("reload_message_list");
            intentFilter.addAction("update_chat_list");
            LocalBroadcastManager.getInstance(context).registerReceiver(
                    mReceiver, intentFilter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Push updates are listened for only from onResume, where they are registered, until
        // onStop, where they are dropped here.
        conversationDataService.unregisterPushListener(getActivity());

        Context context = getContext();
        if (context != null && mReceiverRegistered) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mReceiver);
            mReceiverRegistered = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = ListingsBinding.inflate(inflater, container, false);
        swipeRefreshLayout = binding.srlLayout;
        rvItem = binding.rvItem;

        binding.tvListInfo.setText(getString(R.string.loading_conversations));
        // With no chats held yet, the placeholder shows at once, with the acknowledgements loading
        // text replacing the conversations text set just above.
        if (conversationDataService.count() < 1) {
            binding.llEmptyView.setVisibility(View.VISIBLE);
            binding.tvListInfo.setText(getString(R.string.loading_acknowledgements));
        }

        FragmentActivity activity = getActivity();
        CustomLinearLayoutManager mLayoutManager = new CustomLinearLayoutManager(activity);

        ConversationDataService.getInstance().clearExpiredMutes(activity);

        rvItem.setLayoutManager(mLayoutManager);
        mAdapter = new ChatListAdapter(activity);
        rvItem.setAdapter(mAdapter);

        // The callback is set before reload so the loading results reach this fragment; onResume
        // sets it again as well.
        conversationDataService.setCallback(this);
        conversationDataService.reload();

        swipeRefreshLayout.setOnRefreshListener(() -> {
            // The adapter's action is stopped before reloading. manualRefresh then makes the next
            // empty LOADING state hide the progress bar.
            mAdapter.stopAction();
            conversationDataService.reload();
            manualRefresh = true;
        });

        // Reaching the end of the list asks the service for the next page through loadMore.
        // isLoading is passed as a method reference so the listener can query the service's
        // loading state.
        rvItem.addOnScrollListener(new EndlessScrollListener(mLayoutManager, conversationDataService::isLoading) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                conversationDataService.loadMore();
            }
        });
        swipeRefreshLayout.setColorSchemeColors(ThemeUtils.getThemeBackgroundColor(activity));


        setHasOptionsMenu(true);

        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A null binding marks the view as gone; endRefresh and handleEmptyView both return early
        // on it.
        binding = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        stopObservingMessageExpiration();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (conversationDataService.canChatMessagesExpire()) {
            clearExpiredMessages();
            // Expired messages are cleared at once, because the timer's first tick comes only
            // after a full 15 second interval.
            observeMessagesForExpiration();
        }

        conversationDataService.setCallback(this);
        mAdapter.notifyDataSetChanged();
        conversationDataService.registerPushListener(getActivity());

        if (shouldRefresh) {
            shouldRefresh = false;
            conversationDataService.reload();
        }
    }

    private void endRefresh(int scrollTo) {
        if (binding == null) {
            return;
        }

        // Posting to the root view moves the update onto the main thread's queue, so it also works
        // when called from a callback off the main thread.
        binding.getRoot().post(() -> {
            if (swipeRefreshLayout != null)
                swipeRefreshLayout.setRefreshing(false);

            handleEmptyView(LoadingState.DONE);

            mAdapter.notifyDataSetChanged();

            // A negative scrollTo, as passed by serviceLoadingFinished, leaves the scroll position
            // unchanged.
            if (rvItem != null && scrollTo >= 0) {
                rvItem.scrollToPosition(scrollTo);
            }
        });
    }

    @Override
    public void serviceLoadingFinished(boolean localData) {
        // While the service is still loading, the list is redrawn but the refresh indicator keeps
        // spinning; only a finished load ends the refresh.
        if (!conversationDataService.isLoading()) {
            endRefresh(-1);
        } else {
            handleEmptyView(LoadingState.LOADING);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void serviceLoadingCancelled() {

    }

    @Override
    public void serviceLoadingError(Throwable t) {
        swipeRefreshLayout.setRefreshing(false);
        handleEmptyView(LoadingState.ERROR);
        Context context = getContext();

        if (context != null && visible) {
            boolean useLocalData = ConversationDataService.getInstance().IsLocalData();

            // Only unknown host and connect failures count as network errors. For example, an
            // UnknownHostException while local data is in use shows the local data network error
            // text, while any other error without local data shows the no connection text.
            boolean isNetworkError = t instanceof UnknownHostException || t instanceof ConnectException;
            if (useLocalData) {
                if (isNetworkError) {
                    Toast.makeText(context, context.getResources().getText(R.string.error_useLocalDataNetworkError), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, context.getResources().getText(R.string.error_useLocalDataOnly), Toast.LENGTH_LONG).show();
                }
            } else {
                if (isNetworkError) {
                    Toast.makeText(context, NetworkUtils.getNetworkErrorDescription(context), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, context.getResources().getText(R.string.error_no_connection), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public void handleEmptyView(LoadingState state) {
        final FragmentActivity activity = getActivity();
        // Returns without change once the view is gone or the fragment is detached.
        if (activity == null || !isAdded() || binding == null)
            return;
        // An empty list always shows the placeholder first; each state then decides on the
        // progress bar and the text.
        if (conversationDataService.count() < 1) {
            binding.llEmptyView.setVisibility(View.VISIBLE);
        }

        switch (state) {
            // With data present the placeholder is hidden; with an empty list it stays, showing
            // the empty text and no progress bar.
            case DONE:
                if (conversationDataService.count() < 1) {
                    binding.progressBar.setVisibility(View.GONE);
                    binding.tvListInfo.setText(getString(R.string.conversations_empty));
                    return;
                }
                binding.llEmptyView.setVisibility(View.GONE);
                break;
            case LOADING:
                if (conversationDataService.count() < 1) {
                    // manualRefresh is reset here, so only the first empty LOADING state after a
                    // pull-to-refresh hides the progress bar.
                    if (manualRefresh) {
                        binding.progressBar.setVisibility(View.GONE);
                        manualRefresh = false;
                    } else {
                        binding.progressBar.setVisibility(View.VISIBLE);
                    }
                    binding.tvListInfo.setText(getString(R.string.loading_conversations));
                } else {
                    binding.llEmptyView.setVisibility(View.GONE);
                    binding.progressBar.setVisibility(View.GONE);
                }
                return;
            // An error changes the placeholder only when there is nothing to show; rows already
            // listed stay as they were.
            case ERROR:
                if (conversationDataService.count() < 1) {
                    binding.progressBar.setVisibility(View.GONE);
                    binding.tvListInfo.setText(getString(R.string.conversations_error));
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getFragmentManager().popBackStackImmediate();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void serviceLoadingFinished(Chat item) {

    }

    /**
     * Starting again replaces any running timer. Ticks come from the io scheduler and are handled
     * on the main thread, where clearExpiredMessages updates the adapter.
     */
    private void observeMessagesForExpiration() {
        // Dispose a running timer first so it is not leaked when replaced
        stopObservingMessageExpiration();
        expiredMessageRemoveScheduler = Observable.interval(EXPIRED_MESSAGE_CLEAN_INTERVAL_SECONDS, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(x -> clearExpiredMessages());
    }

    private void stopObservingMessageExpiration() {
        if (expiredMessageRemoveScheduler != null &&
                !expiredMessageRemoveScheduler.isDisposed()) {
            expiredMessageRemoveScheduler.dispose();
        }
        // The field is nulled even if the timer was already disposed, so after this call it is
        // null whenever no timer runs.
        expiredMessageRemoveScheduler = null;
    }

    private void clearExpiredMessages() {
        if (conversationDataService != null) {
            boolean someExpired = false;
            // Each expired chat's row is redrawn first; then, if at least one chat had expired,
            // the service is asked once to clear the expired newest messages.
            for (Chat chat : conversationDataService.getList()) {
                if (chat != null && chat.isNewestMessageExpired(getContext())) {
                    someExpired = true;
                    refreshChatItem(chat);
                }
            }
            if (someExpired) {
                conversationDataService.clearExpiredNewestMessages(getContext());
            }
        }
    }

    private void refreshChatItem(final Chat chat) {
        // If this function ever becomes slow consider implementing a hash table of
        // positions.
        for (int i = 0; i < mAdapter.mList.size(); i++) {
            // Matching is by object identity, not equals, so only the exact instance held in the
            // adapter's list is refreshed, and every position holding it is notified.
            if (mAdapter.mList.get(i) == chat)
                mAdapter.notifyItemChanged(i);
        }
    }

    /**
     * Left empty, so losing the connection changes nothing in this list.
     */
    @Override
    void onConnectionLost() {

    }

    @Override
    void onConnectionRestored() {

    }
}
