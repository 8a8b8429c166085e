/*
 * Resolves the alarm to show in a fixed order: a parcelled alarm in the intent, then the in-memory
 * copy by id, then an asynchronous load by id while a progress view is shown. showMessage then
 * builds the adapter, tabs and page callback, and only on a first start opens the requested tab
 * and video call. mMessage and adapter stay null until then, so receivers, menus and public
 * helpers check them before use. A static weak reference lets other code reach the live screen.
 * Pending requests and registered receivers are released in onDestroy.
 */
package eu.valtavik.sapporo.ui.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.Alarm;
import eu.valtavik.sapporo.data.database.DatabaseHelper;
import eu.valtavik.sapporo.data.model.MessageAcknowledgement;
import eu.valtavik.sapporo.data.model.RequestModels.AddUsersToMessage;
import eu.valtavik.sapporo.data.model.RequestModels.DeleteAlarmsRequest;
import eu.valtavik.sapporo.data.model.RequestModels.GetAcknowledgementsRequest;
import eu.valtavik.sapporo.data.model.ResponseModels.ResponseModel;
import eu.valtavik.sapporo.data.model.User;
import eu.valtavik.sapporo.data.model.mdo.MBinder;
import eu.valtavik.sapporo.data.model.mdo.Task;
import eu.valtavik.sapporo.data_services.AlarmDataService;
import eu.valtavik.sapporo.data_services.DataRunnable;
import eu.valtavik.sapporo.databinding.ActivityViewpagerWithTabsBinding;
import eu.valtavik.sapporo.interfaces.ChangeResponseInterface;
import eu.valtavik.sapporo.interfaces.IcontactActions;
import eu.valtavik.sapporo.misc.Constants;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.utils.ColorUtils;
import eu.valtavik.sapporo.misc.utils.PermissionUtils;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;
import eu.valtavik.sapporo.rest.RetrofitClient;
import eu.valtavik.sapporo.rest.SecappError;
import eu.valtavik.sapporo.ui.adapter.AlarmViewPagerAdapter;
import eu.valtavik.sapporo.ui.dialogs.ChangeResponseDialogFragment;
import eu.valtavik.sapporo.ui.dialogs.MessageRespondersDialog;
import eu.valtavik.sapporo.ui.fragment.AcknowledgementSummaryFragment;
import eu.valtavik.sapporo.ui.fragment.MapFragment;
import eu.valtavik.sapporo.ui.fragment.MessageFragment;
import eu.valtavik.sapporo.ui.utils.InsetsUtils;
import eu.valtavik.sapporo.videocall.VideoCallLauncher;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Shows one alarm message in the tabs of AlarmViewPagerAdapter (message, responses, report,
 * conversation, map), loading the message from the network when it is not in memory. It also
 * loads the acknowledgements for the responses and map tabs and answers the recipient and
 * response dialogs.
 */
public class MessageActivity extends BaseActivity<ActivityViewpagerWithTabsBinding> implements
        IcontactActions, ChangeResponseInterface, ChangeResponseDialogFragment.OnClickListener,
        MessageRespondersDialog.DialogBroadcastInterface {

    /**
     * Read with a default of 0, so an intent without it looks up id 0 and, with no parcelled alarm
     * and nothing in memory, goes to the asynchronous load.
     */
    public static final String EXTRA_MESSAGE_ID = "message_id";
    /** The whole alarm, for local alarms that cannot be looked up by id. */
    public static final String EXTRA_MESSAGE = "message";
    /**
     * The three start-tab flags are checked in order (acks, chats, report) in openStartTab, so the
     * first one set wins.
     */
    public static final String EXTRA_START_AT_ACKS = "start_at_acks";
    public static final String EXTRA_START_AT_CHATS = "start_at_chats";
    public static final String EXTRA_START_AT_REPORT = "start_at_report";
    /**
     * An int: 0 or absent means no video call, MEET_MIC_CLOSED and MEET_MIC_OPEN pick how the
     * microphone starts.
     */
    public static final String EXTRA_MEET = "meet";
    private static final int MEET_MIC_CLOSED = 1;
    private static final int MEET_MIC_OPEN = 2;
    private static final String TAG_CHANGE_RESPONSE = "change_response";

    /**
     * Weak, so a finished screen can still be collected; onCreate replaces it and onDestroy clears
     * it only while it still points at that activity, because a newer screen may already have
     * taken its place.
     */
    private static WeakReference<MessageActivity> sInstance = new WeakReference<>(null);

    /**
     * Null until showMessage runs; the receiver, menu and helpers check it or the adapter first.
     */
    private Alarm mMessage;
    /** The alarm object the change-response dialog was opened for. */
    private Alarm mResponseMessage;
    /**
     * Created per alarm in showMessage; methods that can run before the message has loaded return
     * early while it is null.
     */
    private AlarmViewPagerAdapter adapter;
    /**
     * Starts from the alarm's own count, drops to 0 when the chat tab is selected and grows in
     * incrementUnreadChatMessagesCount.
     */
    private int unreadChatMessages;
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Receivers handed over through addBroadcastReceiver; onDestroy unregisters each one from the
     * LocalBroadcastManager.
     */
    private final List<BroadcastReceiver> dialogReceivers = new ArrayList<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while the message is still loading are dropped.
            if (mMessage == null || intent.getAction() == null) {
                return;
            }
            // Defaults to 0, which the delete case ignores by requiring a positive id.
            long alarmId = intent.getLongExtra(Constants.EXTRA_ALARM_ID, 0L);
            switch (intent.getAction()) {
                case Constants.ACTION_UPDATE_REPLY_COUNTER:
                    onRepliesChanged();
                    break;
                case Constants.ACTION_REMOTE_ALARM_DELETE:
                    // Only a remote delete of the alarm shown here closes the screen.
                    if (alarmId > 0 && alarmId == mMessage.getId()) {
                        Toast.makeText(MessageActivity.this, R.string.action_remote_alarm_delete, Toast.LENGTH_LONG).show();
                        finish();
                    }
                    break;
                case Constants.ACTION_MDO_SYNC_CONFLICTS:
                    // Sent by SyncConflictStarter while this screen is on top.
                    if (alarmId == mMessage.getId()) {
                        showReportTab();
                    } else if (alarmId > 0) {
                        // Conflicts for another alarm replace this screen with that alarm's report
                        // tab; an id of 0 is ignored here.
                        startActivity(intent(MessageActivity.this, alarmId, false, false, true));
                        finish();
                    }
                    break;
            }
        }
    };

    /**
     * Implemented by pages that want the first chance at a back press; onBackPressed finds the
     * current page and asks it.
     */
    public interface BackHandler {
        /** True when the page consumed the back press. */
        boolean backHandled();
    }

    public static Intent intent(Context context, long messageId, boolean startAtAcks,
                                boolean startAtChats, boolean startAtReport) {
        return new Intent(context, MessageActivity.class)
                .putExtra(EXTRA_MESSAGE_ID, messageId)
                .putExtra(EXTRA_START_AT_ACKS, startAtAcks)
                .putExtra(EXTRA_START_AT_CHATS, startAtChats)
                .putExtra(EXTRA_START_AT_REPORT, startAtReport);
    }

    /**
     * Alarms with a positive id are found again by id; for others, such as id 0, the whole alarm
     * is added as a parcel.
     */
    private static Intent intent(Context context, Alarm alarm) {
        Intent intent = intent(context, alarm.getId(), false, false, false);
        return alarm.getId() > 0 ? intent : intent.putExtra(EXTRA_MESSAGE, alarm);
    }

    public static void launch(Context context, Alarm alarm) {
        start(context, intent(context, alarm));
    }

    public static void launch(Context context, long messageId) {
        start(context, intent(context, messageId, false, false, false));
    }

    public static void launchAtChat(Context context, long messageId) {
        start(context, intent(context, messageId, false, true, false));
    }

    public static void launchAtMeetWithMicClosed(Context context, long messageId) {
        start(context, intent(context, messageId, false, false, false).putExtra(EXTRA_MEET, MEET_MIC_CLOSED));
    }

    /**
     * A request from outside the app (widget, panic button) starts the screen in a new task.
     */
    public static void launchAtMeetWithMicOpen(Context context, long messageId, boolean requestedFromOutsideApp) {
        Intent intent = intent(context, messageId, false, false, false).putExtra(EXTRA_MEET, MEET_MIC_OPEN);
        if (requestedFromOutsideApp) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        start(context, intent);
    }

    /**
     * Opens the message over the message list. The request code is the alarm id, so every alarm
     * keeps its own PendingIntent.
     */
    public static PendingIntent pendingIntent(Context context, Alarm alarm) {
        // MessageListActivity sits under the message in the back stack; FLAG_UPDATE_CURRENT makes
        // a PendingIntent with the same request code take the new extras.
        return TaskStackBuilder.create(context)
                .addNextIntent(new Intent(context, MessageListActivity.class))
                .addNextIntent(intent(context, alarm))
                .getPendingIntent((int) alarm.getId(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The live message screen, or null when there is none.
     */
    public static MessageActivity instance() {
        return sInstance.get();
    }

    /**
     * An activity can only be started from a non-activity context, such as a service or receiver,
     * in a new task.
     */
    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected ActivityViewpagerWithTabsBinding getBinding() {
        return ActivityViewpagerWithTabsBinding.inflate(getLayoutInflater());
    }

    @Override
    protected SupportActionBarSettings getSupportActionBarSettings() {
        return new SupportActionBarSettings(null, true, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the message loads, so instance() can return a screen whose getMessage is
        // still null.
        sInstance = new WeakReference<>(this);
        InsetsUtils.Companion.setAppBarLayoutPositionAndColor(viewBinding.appBarLayout, this);
        InsetsUtils.Companion.setContentPaddingInRespectToNavigationAndCutouts(viewBinding.viewPager, this);
        int background = ThemeUtils.getThemeBackgroundColor(this);
        int foreground = ThemeUtils.getThemeForegroundColor(this);
        viewBinding.tabs.setSelectedTabIndicatorColor(ColorUtils.getBlendedColor(background, foreground));
        viewBinding.tabs.setTabTextColors(foreground, foreground);
        viewBinding.tabs.setBackgroundColor(background);

        // The same three actions the receiver handles; it is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter(Constants.ACTION_UPDATE_REPLY_COUNTER);
        filter.addAction(Constants.ACTION_REMOTE_ALARM_DELETE);
        filter.addAction(Constants.ACTION_MDO_SYNC_CONFLICTS);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // False when recreated from saved state; ViewPager2 then restores its page itself, and the
        // start tab and video call are not repeated.
        final boolean firstStart = savedInstanceState == null;
        final long id = getIntent().getLongExtra(EXTRA_MESSAGE_ID, 0L);
        // A parcelled alarm wins over the id, which is only looked up in memory when none was
        // passed.
        Alarm alarm = getIntent().getParcelableExtra(EXTRA_MESSAGE);
        if (alarm == null) {
            alarm = AlarmDataService.getInstance().getWithId(id);
        }
        if (alarm != null) {
            showMessage(alarm, firstStart);
            return;
        }

        // Hidden again in showMessage; on failure the screen closes instead.
        viewBinding.progress.setVisibility(View.VISIBLE);
        DataRunnable<Alarm> loaded = new DataRunnable<>();
        loaded.setRunnable(() -> {
            // A load that ends without an alarm is handled as a failure.
            if (loaded.mData != null) {
                showMessage(loaded.mData, firstStart);
            } else {
                loadFailed(null);
            }
        });
        DataRunnable<Throwable> failed = new DataRunnable<>();
        failed.setRunnable(() -> loadFailed(failed.mData));
        AlarmDataService.getInstance().getWithId(id, true, loaded, failed);
    }

    @Override
    protected void onDestroy() {
        // Disposing pending requests keeps their callbacks from reaching a destroyed screen.
        disposables.clear();
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.unregisterReceiver(receiver);
        for (BroadcastReceiver dialogReceiver : dialogReceivers) {
            broadcastManager.unregisterReceiver(dialogReceiver);
        }
        dialogReceivers.clear();
        if (sInstance.get() == this) {
            sInstance.clear();
        }
        super.onDestroy();
    }

    private void loadFailed(Throwable error) {
        Timber.w(error, "Loading the message failed");
        // Load callbacks may arrive after the user left; then there is nothing to show or close.
        if (isDestroyed()) {
            return;
        }
        Toast.makeText(this, R.string.messages_error, Toast.LENGTH_LONG).show();
        finish();
    }

    private void showMessage(Alarm alarm, boolean firstStart) {
        // The asynchronous load can finish after the activity was destroyed.
        if (isDestroyed()) {
            return;
        }
        mMessage = alarm;
        unreadChatMessages = alarm.getUnread_chat_messages();
        viewBinding.progress.setVisibility(View.GONE);

        // The adapter is built for this alarm, so which tabs exist and their indices depend on the
        // alarm.
        adapter = AlarmViewPagerAdapter.setViewPager(this, getSupportFragmentManager(), getLifecycle(), alarm);
        viewBinding.viewPager.setAdapter(adapter);
        // Titles go through tabTitle, so the chat tab shows the unread count, for example "Chat
        // (3)".
        new TabLayoutMediator(viewBinding.tabs, viewBinding.viewPager,
                (tab, position) -> tab.setText(tabTitle(position))).attach();
        // With one page the tab strip is hidden.
        viewBinding.tabs.setVisibility(adapter.getItemCount() > 1 ? View.VISIBLE : View.GONE);
        viewBinding.viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Selecting the chat tab clears its unread count; the menu is rebuilt because its
                // items depend on the current page.
                if (position == adapter.getChatFragmentIndex() && unreadChatMessages > 0) {
                    unreadChatMessages = 0;
                    updateChatTabTitle();
                }
                invalidateOptionsMenu();
            }
        });

        if (firstStart) {
            openStartTab();
            startVideoCallIfAsked();
        }
        // Until now the adapter was null and the menu empty, so it is rebuilt once the tabs exist.
        invalidateOptionsMenu();
    }

    private void openStartTab() {
        Intent intent = getIntent();
        int index = -1;
        if (intent.getBooleanExtra(EXTRA_START_AT_ACKS, false)) {
            index = adapter.getAckFragmentIndex();
        } else if (intent.getBooleanExtra(EXTRA_START_AT_CHATS, false)) {
            index = adapter.getChatFragmentIndex();
        } else if (intent.getBooleanExtra(EXTRA_START_AT_REPORT, false)) {
            index = adapter.getReportFragmentIndex();
        }
        // 0 is the page already shown and -1 means the adapter has no such tab; for example a
        // report tab at index 3 is opened without animation.
        if (index > 0) {
            viewBinding.viewPager.setCurrentItem(index, false);
        }
    }

    private void startVideoCallIfAsked() {
        int meet = getIntent().getIntExtra(EXTRA_MEET, 0);
        // The call starts only when asked for and the alarm has a video call.
        if (meet == 0 || !mMessage.hasVideoCall()) {
            return;
        }
        VideoCallLauncher launcher = new VideoCallLauncher(this);
        if (meet == MEET_MIC_OPEN) {
            launcher.startVideoCallWithMicOpen(mMessage.getVideoCallBackend(), mMessage.getVideoCallRoom());
        } else {
            launcher.startVideoCallWithMicClosed(mMessage.getVideoCallBackend(), mMessage.getVideoCallRoom());
        }
    }

    private CharSequence tabTitle(int position) {
        CharSequence title = adapter.getPageTitle(position);
        // Only the chat tab gets a count, e.g. "Chat" with 2 unread becomes "Chat (2)".
        if (position == adapter.getChatFragmentIndex() && unreadChatMessages > 0) {
            return title + " (" + unreadChatMessages + ")";
        }
        return title;
    }

    private void updateChatTabTitle() {
        // The tab may be absent, so a null tab is skipped.
        TabLayout.Tab tab = viewBinding.tabs.getTabAt(adapter.getChatFragmentIndex());
        if (tab != null) {
            tab.setText(tabTitle(adapter.getChatFragmentIndex()));
        }
    }

    public Alarm getMessage() {
        return mMessage;
    }

    @Override
    public boolean isChatSelected() {
        // The chat index is negative when the alarm has no chat tab, which counts as not selected.
        return adapter != null && adapter.getChatFragmentIndex() >= 0
                && viewBinding.viewPager.getCurrentItem() == adapter.getChatFragmentIndex();
    }

    @Override
    public void switchToChatTab() {
        if (adapter != null && adapter.getChatFragmentIndex() >= 0) {
            viewBinding.viewPager.setCurrentItem(adapter.getChatFragmentIndex());
        }
    }

    public void showReportTab() {
        if (adapter != null && adapter.getReportFragmentIndex() >= 0) {
            viewBinding.viewPager.setCurrentItem(adapter.getReportFragmentIndex());
        }
    }

    /**
     * Counts chat messages that arrive while another tab is shown, on the conversation tab.
     */
    public void incrementUnreadChatMessagesCount(int count) {
        // Nothing is counted before the tabs exist, without a chat tab, or while the chat is on
        // screen; for example 2 new messages with 1 unread on the message tab give "(3)".
        if (count <= 0 || adapter == null || adapter.getChatFragmentIndex() < 0 || isChatSelected()) {
            return;
        }
        unreadChatMessages += count;
        updateChatTabTitle();
    }

    public void updateMessageFragmentReportStatus() {
        MessageFragment fragment = adapter == null ? null : adapter.getMessageFragment();
        if (fragment != null) {
            fragment.updateReportStatusText(this);
        }
    }

    /**
     * Opens the map to pick the task's locations, centred on the message.
     */
    public void launchMapWithTarget(MBinder<Task> binder) {
        // Locationless messages give a null position to MapActivity.
        double[] position = mMessage == null || mMessage.isLocationless()
                ? null : new double[]{mMessage.getLat(), mMessage.getLon()};
        MapActivity.launch(this, binder, position);
    }

    /**
     * Loads the message's acknowledgements into the responses and map tabs. When the network
     * fails they come from the local database, if the company allows keeping them there.
     */
    public void getMessageAcknowledgements(final boolean zoomIn) {
        // Captured once so a later change of mMessage does not mix data of two alarms; ids of 0 or
        // less are not fetched.
        final Alarm message = mMessage;
        if (message == null || message.getId() <= 0) {
            return;
        }
        // Read on the main thread before the request, then used in both the io-thread save and the
        // error fallback.
        final boolean localSaveAllowed = PermissionUtils.isLocalSaveAllowedForCompany(this, message.getCompanyId());
        final DatabaseHelper database = DatabaseHelper.getInstance(this);
        disposables.add(RetrofitClient.getInstance(this).getApi()
                .getMessageAcknowledgements(new GetAcknowledgementsRequest(message.getId(), true, true))
                .subscribeOn(Schedulers.io())
                .map(container -> {
                    // A missing list counts as empty, so it is saved and shown as no
                    // acknowledgements.
                    List<MessageAcknowledgement> acks = container.getAcks() == null ? new ArrayList<>() : container.getAcks();
                    // The save runs inside map on the io thread, before results reach the main
                    // thread.
                    if (localSaveAllowed) {
                        database.saveMessageAcknowledgements(message, acks);
                    }
                    return acks;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(acks -> showAcknowledgements(acks, zoomIn), error -> {
                    Timber.w(error, "Loading acknowledgements failed");
                    if (!localSaveAllowed) {
                        return;
                    }
                    // Added to the same disposables, so it is also disposed with the screen.
                    disposables.add(database.getAlarmAcknowledgements(message.getId())
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(acks -> {
                                // The toast tells the user the shown responses come from local
                                // data.
                                Toast.makeText(this, R.string.error_useLocalDataNetworkError, Toast.LENGTH_LONG).show();
                                showAcknowledgements(acks, zoomIn);
                            }, e -> Timber.w(e, "Loading local acknowledgements failed")));
                }));
    }

    private void showAcknowledgements(List<MessageAcknowledgement> acks, boolean zoomIn) {
        // Acknowledgements that arrive before the tabs exist are dropped.
        if (adapter == null) {
            return;
        }
        AcknowledgementSummaryFragment ackFragment = adapter.getAckFragment();
        if (ackFragment != null) {
            ackFragment.updateAcknowledgements(acks);
        }
        MapFragment mapFragment = adapter.getMapFragment();
        if (mapFragment != null) {
            mapFragment.updateMap(acks, zoomIn);
        }
    }

    /**
     * New responses have been counted in AlarmDataService: the message tab gets the counts and
     * the open responses and map tabs the acknowledgements.
     */
    private void onRepliesChanged() {
        if (adapter == null) {
            return;
        }
        // Counts come from AlarmDataService's in-memory copy, not from mMessage.
        Alarm counted = AlarmDataService.getInstance().getWithId(mMessage.getId());
        MessageFragment messageFragment = adapter.getMessageFragment();
        if (counted != null && messageFragment != null) {
            messageFragment.updateResponseCount(counted.getOkAckCount(), counted.getNokAckCount(), counted.getNaAckCount());
        }
        // Acknowledgements are reloaded only when one of those pages exists, and without zooming
        // the map.
        if (adapter.getAckFragment() != null || adapter.getMapFragment() != null) {
            getMessageAcknowledgements(false);
        }
    }

    private void addUsersToMessage(List<User> users) {
        if (users == null || users.isEmpty() || mMessage == null) {
            return;
        }
        // changeRecipients handles the response.
        changeRecipients(RetrofitClient.getInstance(this).getApi().addUsersToMessage(new AddUsersToMessage(mMessage.getId(), users)));
    }

    private void removeUsersFromMessage(List<User> users) {
        if (users == null || users.isEmpty() || mMessage == null) {
            return;
        }
        // Builds the ids of the users to remove, in list order.
        long[] userIds = new long[users.size()];
        for (int i = 0; i < userIds.length; i++) {
            userIds[i] = users.get(i).getId();
        }
        changeRecipients(RetrofitClient.getInstance(this).getApi()
                .deleteMessage(new DeleteAlarmsRequest(new long[]{mMessage.getId()}, userIds, false)));
    }

    /**
     * A response that is not OK is shown as a SecappError; an OK one reloads the acknowledgements
     * and opens the recipients dialog again with the new list.
     */
    private void changeRecipients(Observable<ResponseModel> request) {
        disposables.add(request
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (!response.isOK()) {
                        showError(new SecappError(this, response));
                        return;
                    }
                    getMessageAcknowledgements(false);
                    new MessageRespondersDialog(this, this, getString(R.string.title_message_recipients), mMessage, Type.SHOW_USERS);
                }, this::showError));
    }

    private void showError(Throwable error) {
        Timber.w(error, "Changing the recipients failed");
        // The error's localized message is shown as a toast.
        Toast.makeText(this, error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void contactsResult(List<User> users, int type) {
        switch (type) {
            case Type.ADD_USER_MESSAGE:
                addUsersToMessage(users);
                break;
            case Type.DELETE_USER_MESSAGE:
                removeUsersFromMessage(users);
                break;
            case Type.ADD_USER_CONTINUATION_MESSAGE:
                // A continuation message is opened only when users were picked.
                if (users != null && !users.isEmpty()) {
                    GenericWebViewActivity.launch(this, mMessage.getId(), users, GenericWebViewActivity.CONTINUATION_MESSAGE);
                }
                break;
            default:
                Timber.w("No action for contacts result type %d", type);
        }
    }

    @Override
    public void showResponseDialog(Alarm alarm) {
        if (alarm == null || alarm.getAck() == null) {
            return;
        }
        // Kept because the dialog's positive click only hands back the dialog, not the alarm.
        mResponseMessage = alarm;
        ChangeResponseDialogFragment.newInstance(alarm).show(getSupportFragmentManager(), TAG_CHANGE_RESPONSE);
    }

    @Override
    public void onDialogPositiveClick(ChangeResponseDialogFragment dialog) {
        // Falls back to mMessage when no alarm was kept, as when the dialog fragment was restored
        // by the FragmentManager after the activity was recreated.
        Alarm alarm = mResponseMessage != null ? mResponseMessage : mMessage;
        MessageFragment fragment = adapter == null ? null : adapter.getMessageFragment();
        if (alarm == null || alarm.getAck() == null || fragment == null) {
            return;
        }
        // The alarm's ack is updated in place before the message page sends the response.
        alarm.getAck().setAcknowledged(dialog.getACK());
        alarm.getAck().setMessage(dialog.getReplyMessage());
        fragment.sendResponse();
    }

    @Override
    public void addBroadcastReceiver(BroadcastReceiver broadcastReceiver) {
        dialogReceivers.add(broadcastReceiver);
    }

    @Override
    public void deleteBroadcastReceiver(BroadcastReceiver broadcastReceiver) {
        dialogReceivers.remove(broadcastReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Before the message loads the menu stays empty; true still shows it.
        if (adapter == null) {
            return true;
        }
        int position = viewBinding.viewPager.getCurrentItem();
        // The chat tab has its own menu.
        if (position == adapter.getChatFragmentIndex()) {
            getMenuInflater().inflate(R.menu.menu_native_chat, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_message, menu);
            // Recipient items need a positive id and response privileges; the continuation item
            // also needs permission to send messages.
            boolean privileged = mMessage.getId() > 0 && mMessage.isResponse_privileges();
            menu.findItem(R.id.action_sync).setVisible(position == adapter.getReportFragmentIndex());
            menu.findItem(R.id.acknowledgement_switch).setVisible(position == adapter.getAckFragmentIndex());
            menu.findItem(R.id.action_show_users).setVisible(privileged);
            menu.findItem(R.id.action_continuation_message).setVisible(privileged && PreferencesHelper.canUserSendMessages(this));
        }
        ThemeUtils.setThemeColorsToIconsInMenu(this, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The home button goes through onBackPressed, so pages can still handle it.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        // The chat tab's items belong to the chat page.
        if (mMessage != null && !isChatSelected()) {
            if (itemId == R.id.action_show_users) {
                new MessageRespondersDialog(this, this, getString(R.string.title_message_recipients), mMessage, Type.SHOW_USERS);
                return true;
            } else if (itemId == R.id.action_continuation_message) {
                new MessageRespondersDialog(this, this, getString(R.string.dialog_choose_continuation_messsage_recipients), mMessage, Type.ADD_USER_CONTINUATION_MESSAGE);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // AlarmViewPagerAdapter's pages carry the tag "f" + position.
        Fragment page = getSupportFragmentManager().findFragmentByTag("f" + viewBinding.viewPager.getCurrentItem());
        // A page that consumed the back press keeps the screen open; otherwise the default back
        // behaviour runs.
        if (page instanceof BackHandler && ((BackHandler) page).backHandled()) {
            return;
        }
        super.onBackPressed();
    }
}
