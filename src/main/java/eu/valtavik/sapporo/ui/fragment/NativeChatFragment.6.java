package eu.valtavik.sapporo.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.database.DatabaseHelper;
import eu.valtavik.sapporo.data.model.Chat;
import eu.valtavik.sapporo.data.model.ChatMessage;
import eu.valtavik.sapporo.data.model.ChatUser;
import eu.valtavik.sapporo.data.model.RequestModels.GetChatMessageListRequest;
import eu.valtavik.sapporo.data.model.RequestModels.GetChatUserListRequest;
import eu.valtavik.sapporo.data_services.AlarmDataService;
import eu.valtavik.sapporo.data_services.ConversationDataService;
import eu.valtavik.sapporo.databinding.FragmentNativeChatBinding;
import eu.valtavik.sapporo.interfaces.IcontactActions;
import eu.valtavik.sapporo.misc.Constants;
import eu.valtavik.sapporo.misc.NickTokenizer;
import eu.valtavik.sapporo.misc.utils.PermissionUtils;
import eu.valtavik.sapporo.misc.utils.TimeUtils;
import eu.valtavik.sapporo.rest.RetrofitClient;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Shows one chat as a vertical stack of message, info and date-label views in chatMainContainer.
 * It loads the newest page first and pages in older messages when asked.
 */
public class NativeChatFragment extends AttachmentCapableFragment
                                implements IcontactActions,
                                           ConversationDataService.TopicListener {

    private FragmentNativeChatBinding binding;

    private LinearLayout chatMainContainer;

    private RetrofitClient mRetrofitClient;

    /**
     * Ordered oldest first: older pages are inserted at index 0, and index 0 is used as the oldest
     * shown message when requesting the next page.
     */
    private List<ChatMessage> mList;
    private List<TextView> mTimeStamps;
    private List<TextView> mDateStamps;
    /**
     * attendeesLoaded is set only when the attendee request completes, and attendeesLoadFailed
     * only when it ends in error; nothing here resets either one.
     */
    private boolean attendeesLoaded, attendeesLoadFailed, previousLoadWasInitial, isLongClick;
    private boolean mCanDeleteAll;
    private Chat mChat;
    private long mThread;
    private int mUserId;
    private boolean hasExpiredMessages;
    private boolean isFilteringInfoMessages;
    private List<ChatUser> mAttendees;
    /**
     * True while a date label sits above the oldest shown message. The next older page may then
     * remove that label, depending on its date.
     */
    private boolean mHasTopTimestamp = false;
    /**
     * Set when a response returns fewer messages than requested; getOlderMessages stops paging
     * while it is set.
     */
    private boolean topReached;

    private CompositeDisposable compositeDisposable;

    /**
     * Static, so every instance of this fragment shares it. It is held during both the initial and
     * the older-message loads, so older pages are not requested while any load runs.
     */
    private volatile static boolean mLocked = false;

    /**
     * Per-instance guard that drops repeated initial loads; both the success and error callbacks
     * clear it.
     */
    private boolean mGetInitialChatMessagesLock = false;

    /**
     * This class is used to signify a message flow that is consequent to the fragment
     * (that it belongs to) being detached from the activity while the flow was running.
     */
    class FragmentNotAttachedException extends Exception {

    }

    /**
     * Builds the view for a non-plain message. A nonzero deletion time wins over the type. Any
     * type not matched explicitly is shown as a changed report value.
     */
    private View inflateInfoMessage(final Activity activity, final ChatMessage msg) {
        View v = View.inflate(activity, R.layout.chat_adduser_and_topic, null);
        TextView t = (TextView) v.findViewById(R.id.chat_adduser_topic_textview);

        t.setText(setTextStyleItalic(
                (msg.getDeleted_at() != 0)
                        ? String.format(
                        getString(R.string.text_deletedAt),
                        TimeUtils.formatTimeHoursWithEndspace(getResources(), msg.getDeleted_at()))

                        : (msg.getType() == ChatMessage.Type.adduser)
                            ? String.format(getString(R.string.text_chat_addUser),
                                msg.getSender(),
                                msg.getText())

                            : (msg.getType() == ChatMessage.Type.topic)
                                ? (msg.getSender().isEmpty()
                                    ? getString(R.string.text_topic_change_title_without_user) + msg.getText()

                                    : String.format(getString(R.string.text_topic_change_title), msg.getSender())
                                        + msg.getText())

                                : (msg.getType() == ChatMessage.Type.grant_group_admin)
                                    ? (TextUtils.isEmpty(msg.getSender()))
                                        ? String.format(getString(R.string.text_chat_grant_privileges_no_sender), msg.getText())
                                        : String.format(getString(R.string.text_chat_grant_privileges), msg.getSender(), msg.getText())

                                    : (msg.getType() == ChatMessage.Type.revoke_group_admin)
                                        ? (TextUtils.isEmpty(msg.getSender()))
                                            ? String.format(getString(R.string.text_chat_revoke_privileges_no_sender), msg.getText())
                                            : String.format(getString(R.string.text_chat_revoke_privileges), msg.getSender(), msg.getText())

                                        : (msg.getType() == ChatMessage.Type.removeuser)
                                            ? (TextUtils.isEmpty(msg.getSender()))
                                                ? String.format(getString(R.string.text_chat_removeuser_no_sender), msg.getText())
                                                : String.format(getString(R.string.text_chat_removeuser), msg.getSender(), msg.getText())

                                            // Any other info message is a changed report value
                                            : TextUtils.isEmpty(msg.getSender())
                                                ? String.format(getString(R.string.text_chat_reportValueChanged), msg.getText())
                                                : String.format(getString(R.string.text_chat_reportValueChanged_withUser), msg.getSender(), msg.getText())));

        // getChatMessage(View) only resolves tags that are Long, so this id tag is what links the
        // view back to its message.
        v.setTag(msg.getId());

        // The view stays in the container but is skipped by getVisibleMessageViews, so filtered
        // info messages never count as neighbours for timestamps or sender names.
        if (isFilteringInfoMessages) {
            v.setVisibility(View.GONE);
        }

        return v;
    }

    /**
     * Goes through the chat message list and hides any timestamp views
     * that are not followed by a message view.
     */
    private void hideUnnecessaryTimestamps() {

        List<View> list = getOrphanTimestamps();

        for (View timestampView : list) {
            timestampView.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike hideUnnecessaryTimestamps, this detaches the orphan labels and drops them from
     * mDateStamps, so that list only tracks labels still in the container.
     */
    private void removeUnnecessaryTimestamps() {

        List<View> list = getOrphanTimestamps();

        for (View timestampView : list) {
            chatMainContainer.removeView(timestampView);

            for (TextView dateStamp : mDateStamps) {
                if (timestampView == dateStamp) {
                    mDateStamps.remove(dateStamp);
                }
            }
        }
    }

    /**
     * Only visible views count. A label is an orphan when it is last or is directly followed by
     * another label. For example, visible [T1, T2, M, T3] yields T1 and T3.
     */
    private List<View> getOrphanTimestamps() {

        ArrayList<View> list = new ArrayList<>();

        List<View> views = getVisibleMessageViews();

        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);

            if (isTimestampView(view)) {
                // A timestamp at the very end has no message after it,
                // so it is an orphan and the search ends here.
                if (i == (views.size() - 1)) {
                    list.add(view);
                    return list;

                } else {
                    // Otherwise check if the next view is also a timestamp, and if
                    // it is, add the current view to the list.
                    View nextView = views.get(i + 1);

                    if (isTimestampView(nextView)) {
                        list.add(view);
                    }
                }
            }
        }

        return list;
    }

    /**
     * GONE and INVISIBLE children are both skipped.
     */
    private List<View> getVisibleMessageViews() {
        ArrayList<View> views = new ArrayList<>();

        for (int i = 0; i < chatMainContainer.getChildCount(); i++) {
            View view = chatMainContainer.getChildAt(i);

            if (view.getVisibility() == View.VISIBLE) {
                views.add(view);
            }
        }

        return views;
    }

    private void showAllTimestamps() {
        for (View timestampView : getTimestampViews()) {
            timestampView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Includes hidden labels, so showAllTimestamps can undo hideUnnecessaryTimestamps.
     */
    private List<View> getTimestampViews() {
        List<View> list = new ArrayList<>();

        for (int i = 0; i < chatMainContainer.getChildCount(); i++) {
            View view = chatMainContainer.getChildAt(i);

            if (isTimestampView(view)) {
                list.add(view);
            }
        }

        return list;
    }

    /**
     * Date labels carry the string tag "timestamp", while message views carry their id.
     */
    private boolean isTimestampView(final View view) {
        return "timestamp".equals(view.getTag());
    }

    /**
     * Recomputes sender-name visibility from the visible order. If the view before a message is a
     * date label, it resolves to a null message, so the name is shown after every label.
     */
    private void updateSenderNamePositions() {
        List<View> views = getVisibleMessageViews();

        int size = views.size();

        if (size == 0) {
            // We have no message views so we have no sender name TextViews to use
            return;
        }

        for (int i = 0; i < size; i++) {
            View messageView = views.get(i);

            if (isTimestampView(messageView)) {
                // Timestamp views do not have sender names
                continue;
            }

            ChatMessage message = getChatMessage(messageView);

            // Names on own messages are left as they are.
            if (message != null && !isOwnMessage(message)) {
                TextView senderName = (TextView) messageView.findViewById(R.id.chatMessageSender);

                if (senderName != null) {

                    boolean shouldShowSender = shouldShowSenderName(
                            message,
                            i > 0 ? getChatMessage(views.get(i - 1)) : null);

                    if (shouldShowSender) {
                        senderName.setText(getSenderAlias(message));
                        senderName.setVisibility(View.VISIBLE);

                    } else {
                        senderName.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * @param message The message whose sender is to be checked.
     * @param previousMessage The message preceding {@code message}, or {@code null} if there is none
     * @return {@code true} if a sender name should be displayed for {@code message}, or {@code false} if it should not.
     */
    private boolean shouldShowSenderName(
            final ChatMessage message,
            final ChatMessage previousMessage) {

        if (message == null || isOwnMessage(message)) {
            return false;
        }

        /*
         * If the previous message is a plain message by the same sender,
         * the name is only needed when the two messages have different dates.
         */
        if (previousMessage != null
            && (previousMessage.getSender_id() == message.getSender_id())
            && (previousMessage.getType() == ChatMessage.Type.message)) {

            // Show the name if the messages have different dates.
            return NotEqualDate(message, previousMessage);
        }

        // There is no previous message, it is from another sender,
        // or it is not a plain message.
        return true;
    }

    /**
     * A null view, a date label or an untracked id all yield false.
     */
    private boolean canDelete(View messageView) {
        if (messageView == null) {
            return false;
        }

        return canDelete(getChatMessage(messageView));
    }

    private boolean canDelete(ChatMessage message) {
        if (message == null) {
            return false;
        }

        boolean alreadyDeleted = isMessageAlreadyDeleted(message);

        // A message can be deleted only if it is not already deleted, and either the user may
        // delete everything in the chat or the message is the user's own.
        return !alreadyDeleted && (mCanDeleteAll || isOwnMessage(message));
    }

    private boolean isMessageAlreadyDeleted(ChatMessage message) {
        if (message == null) {
            return false;
        }

        // Only a positive deletion time counts as deleted here.
        return message.getDeleted_at() > 0;
    }

    private boolean isOwnMessage(final ChatMessage message) {
        if (message == null) {
            return false;
        }

        return isOwnMessage(message.getSender_id());
    }

    private boolean isOwnMessage(final long senderId) {
        return senderId == mUserId;
    }

    /**
     * Linear scan over mList. It matches either the numeric id or a custom id equal to the id's
     * decimal text, so 42L also matches a custom id of "42".
     */
    private ChatMessage getChatMessage(final Long messageId) {

        if (messageId == null) {
            return null;
        }

        for (ChatMessage message : mList) {
            if (message.getId() == messageId || messageId.toString().equals(message.getCustomId())) {
                return message;
            }
        }
        return null;
    }

    private ChatMessage getChatMessage(final View messageView) {

        if (isTimestampView(messageView)) {
            return null;
        }

        Object tag = messageView.getTag();

        if (!(tag instanceof Long)) {
            return null;
        }

        long messageId = (Long) tag;

        return getChatMessage(messageId);
    }

    /**
     * A long press sets the flag, and the following ACTION_UP is consumed so the press does not
     * also act as a click. Returning false leaves the long click unconsumed.
     */
    private void setChatMessageActionListeners(TextView messageView) {
        messageView.setOnLongClickListener(view -> {
            isLongClick = true;

            return false;
        });

        messageView.setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP && isLongClick) {
                isLongClick = false;

                return true;
            }

            // Each new gesture starts clean, even if an earlier long press never got its ACTION_UP
            // here.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                isLongClick = false;
            }

            // Everything else goes to the view's own handling, so ordinary clicks and long-press
            // detection keep working.
            return view.onTouchEvent(motionEvent);
        });
    }

    private void getChatAttendees() {
        getChatAttendees(false);
    }

    /**
     * With spawnUserlist set, the admin-controls dialog is closed and the attendee list opened
     * only after fresh data has arrived.
     */
    private void getChatAttendees(boolean spawnUserlist) {
        if (mRetrofitClient == null) {
            mRetrofitClient = RetrofitClient.getInstance(getContext());
        }

        GetChatUserListRequest request = new GetChatUserListRequest(mChat);

        mRetrofitClient.getApi().getChatUserList(request)
            .subscribeOn(Schedulers.io())
            .compose(this.bindToLifecycle())
            .retryWhen(errors -> errors
                .zipWith(Observable.range(1, 3), (n, i) -> {

                    if (i < 3) {
                        return Observable.timer(i, TimeUnit.SECONDS);

                    } else {
                        return Observable.error(n);
                    }
                })
                .flatMap(retry -> retry)
            )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                connection -> {
                    // Replaces the list rather than appending, so repeated loads do not duplicate
                    // users.
                    mAttendees.clear();
                    mAttendees.addAll(connection.getUsers());
                    initAutoComplete();

                    // Only group chats update this flag; other chat types keep its current value.
                    if (mChat.getType() == Chat.ChatType.GROUP) {
                        mCanDeleteAll = isUserAdmin();
                    }

                    if (spawnUserlist) {
                        closeAdminControlsDialog();
                        onAttendeesClicked();
                    }
                },

                e -> {
                    attendeesLoadFailed = true;
                    e.printStackTrace();

                    Timber.d("Failed to load chat attendees: " + e.getMessage());
                },
                () -> attendeesLoaded = true
            );
    }

    /**
     * Suggestions are the fixed chat keywords followed by each attendee's entries. A threshold of
     * 1 offers them after one typed character, per token split by NickTokenizer.
     */
    private void initAutoComplete() {
        List<String> list = new ArrayList<>();
        Collections.addAll(list, Constants.CHAT_KEYWORDS);

        for (ChatUser user : mAttendees) {
            user.fillChatAutocompletesTo(list);
        }

        String[] nicks = list.toArray(new String[0]);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.simple_expandable_list_item_1, nicks);

        binding.chatTextInputBox.setAdapter(adapter);
        binding.chatTextInputBox.setThreshold(1);
        binding.chatTextInputBox.setTokenizer(new NickTokenizer());

        Timber.d("Nick autocomplete initialized.");
    }

    /**
     * Loads the first batch of recent chat messages from the server,
     * falling back to the cached chat messages on error, and populates
     * the chat window.
     */
    private void getInitialChatMessages() {
        if (mGetInitialChatMessagesLock) {
            Timber.d("We are already fetching initial chat messages. Discarding...");

            return;
        }

        // mLocked is also taken, so older-message paging waits until the first page is in place.
        mGetInitialChatMessagesLock = true;
        mLocked = true;

        if (mRetrofitClient == null) {
            mRetrofitClient = RetrofitClient.getInstance(getContext());
        }

        GetChatMessageListRequest request = GetChatMessageListRequest.getInitial(mChat);

        // Read before sending, to compare against the response size. For example, a limit of 50
        // with 30 returned means the top is reached.
        final int limit = request.getLimit();

        if (mThread > 0) {
            request.setThread(mThread);
        }

        Disposable disposable = mRetrofitClient.getApi().getChatMessageList(request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                response -> {

                    // If we got less messages in this request than we asked for, the top
                    // of the chat messages was reached.
                    topReached = response.getMessages().size() < limit;

                    initChatMessages(response.getMessages());

                    Timber.d("Initial messages loaded.");

                    // Caching is allowed when the chat has no positive company id or the company
                    // permits local saving. The same rule gates reading the cache on error.
                    if (mChat.getCompanyId() <= 0 || PermissionUtils.isLocalSaveAllowedForCompany(getContext(), mChat.getCompanyId())) {
                        DatabaseHelper.getInstance(getContext()).saveChatMessages(mChat, response.getMessages());

                        Timber.d("Cached messages.");
                    }

                    // Makes the next older page remove the top date label whatever its date.
                    previousLoadWasInitial = true;

                    // The locks are released before the unread-clearing and broadcast steps that
                    // follow.
                    mLocked = false;
                    mGetInitialChatMessagesLock = false;

                    // After the chat has been opened, the chat is considered to be totally read...
                    ConversationDataService.getInstance().clearUnread(mChat);

                    // ...also in terms of alarms.
                    if (mChat.getId() > 0) {
                        AlarmDataService.getInstance().clearUnread(mChat.getId());
                    }

                    // Ask for the message list to be reloaded.
                    Context context = getContext();

                    // The fragment may be detached by the time the response arrives.
                    if (context != null) {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("reload_message_list"));
                    }

                    hasExpiredMessages = response.hasExpiredMessages();
                    mChat.setMessageTimeLimit(response.getMessageTimeLimit());

                    // Expiration is watched only after the time limit from this response is stored
                    // on the chat.
                    if (mChat.canMessagesExpire()) {
                        observeMessagesForExpiration();
                    }

                    hideTopLoadingIndicator();
                    hideBottomLoadingIndicator();
                },

                e -> {
                    Timber.d("Error loading chat messages: " + e.getMessage());
                    // A cache read failure is only logged, so the locks below are still released.
                    // This path leaves topReached and the unread state unchanged.
                    try {

                        if (mChat.getCompanyId() <= 0
                                || PermissionUtils.isLocalSaveAllowedForCompany(getContext(), mChat.getCompanyId())) {

                            // Load messages from local cache if loading from the server fails.
                            initChatMessages(
                                    DatabaseHelper
                                            .getInstance(getContext())
                                            .getChatMessages(mChat.getId(), mChat.getUser1(), mChat.getUser2(), mChat.getGroupId()));

                            Timber.d("Read messages from cache.");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    mLocked = false;
                    mGetInitialChatMessagesLock = false;

                    hideTopLoadingIndicator();
                    hideBottomLoadingIndicator();
                }
            );

        compositeDisposable.add(disposable);
    }

    private void hideTopLoadingIndicator() {
        // The binding may be null when a late callback runs.
        if (binding != null) {
            binding.loadingContainerTop.setVisibility(View.GONE);
        }
    }

    private void hideBottomLoadingIndicator() {
        if (binding != null) {
            binding.loadingContainerBottom.setVisibility(View.GONE);
        }
    }

    private void getOlderMessages() {

        if (mList == null || mList.isEmpty()) {
            return;
        }

        // While locked or at the top, nothing is requested. The expired-messages notice appears
        // only if some loaded messages were skipped as expired.
        if (mLocked || topReached) {
            if (hasExpiredMessages) {
                binding.expiredMessagesNotification.setVisibility(View.VISIBLE);
            }

            return;
        }

        mLocked = true;

        binding.currentScrollDateLabel.setVisibility(View.GONE);
        binding.loadingContainerTop.setVisibility(View.VISIBLE);

        if (mRetrofitClient == null) {
            mRetrofitClient = RetrofitClient.getInstance(getContext());
        }

        // Index 0 is the oldest shown message, which anchors the next older page.
        long oldestMessageId = mList.get(0).getId();

        GetChatMessageListRequest request = GetChatMessageListRequest.getOld(
                mChat,
                oldestMessageId,
                GetChatMessageListRequest.LastReadMode.set_all_read);

        final int limit = request.getLimit();

        if (mThread > 0) {
            request.setThread(mThread);
        }

        Disposable disposable = mRetrofitClient.getApi().getChatMessageList(request)
            .subscribeOn(Schedulers.io())
            .compose(this.bindToLifecycle())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                response -> {
                    List<ChatMessage> messages = response.getMessages();

                    // Cache loaded messages.
                    if (mChat.getCompanyId() <= 0
                            || PermissionUtils.isLocalSaveAllowedForCompany(getContext(), mChat.getCompanyId())) {

                        // This happens before trimming, so the one message that is dropped from
                        // display is still cached.
                        DatabaseHelper.getInstance(getContext()).saveChatMessages(mChat, messages);

                        Timber.d("Cached messages.");
                    }

                    if (!messages.isEmpty()) {
                        // The last returned message is not displayed.
                        messages.remove(messages.size() - 1);

                        int lastMessageIndex = messages.size() - 1;

                        // Remove the date label at the top of the already
                        // shown messages if the newest loaded message has the
                        // same date, or if the previous load was the initial one.
                        if (mHasTopTimestamp && !mList.isEmpty()) {
                            // The old top label is removed when the newest loaded message shares
                            // its date, or when the previous load was the initial one.
                            if (!NotEqualDate(mList.get(0), messages.get(lastMessageIndex)) || previousLoadWasInitial) {

                                // There should no longer be a timestamp at the top of the chat list
                                // because it will go to the first message due to the newly loaded messages.
                                mHasTopTimestamp = false;

                                TextView timestamp = mDateStamps.get(0);

                                // The date TextView sits inside a wrapper, and that wrapper is the
                                // container's child.
                                chatMainContainer.removeView((View) timestamp.getParent());

                                mDateStamps.remove(0);
                            }
                        }

                        // Go from the newest loaded message to the oldest,
                        // inserting each at the top of the chat window;
                        // expired messages are skipped.

                        for (int i = lastMessageIndex; i >= 0; i--) {

                            ChatMessage current = messages.get(i);

                            // Expired messages are never shown. The flag makes the notice appear
                            // once paging stops.
                            if (mChat.isMessageExpired(current, getContext())) {
                                hasExpiredMessages = true;

                                continue;
                            }

                            // The message shown right after the current one: the next
                            // loaded message, or for the newest loaded one the oldest
                            // message already shown. If the latter has the same sender,
                            // its sender name is hidden.
                            ChatMessage succeeding = null;

                            if (i < lastMessageIndex) {
                                succeeding = messages.get(i + 1);

                            } else if (!mList.isEmpty()) {
                                succeeding = mList.get(0);

                                // When the newest loaded message and the oldest shown one share a
                                // sender, the shown one's name is hidden so the run reads as one
                                // block.
                                if (succeeding.getSender_id() == current.getSender_id()) {
                                    View succeedingView = chatMainContainer.findViewWithTag("" + succeeding.getId());

                                    if (succeedingView != null) {
                                        TextView succeedingSender = succeedingView.findViewById(R.id.chatMessageSender);

                                        if (succeedingSender != null) {
                                            succeedingSender.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            }

                            // This is the next older loaded message, or null for the oldest loaded
                            // one.
                            ChatMessage preceding = (i > 0) ? messages.get(i - 1) : null;

                            try {
                                View inflated = inflateChatMessage(current, preceding);

                                //noinspection ConstantConditions
                                TextView time = inflated.findViewById(R.id.chatMessageTime);

                                // mTimeStamps and mList are kept in the same oldest-first order as
                                // the container.
                                mTimeStamps.add(0, time);
                                mList.add(0, current);

                                // If the next inflated message's date is non-equal from the
                                // current message added, we need to add a date label view to
                                // the next message.
                                if (succeeding != null && NotEqualDate(current, succeeding)) {
                                    addTimestamp(succeeding, true);
                                }

                                chatMainContainer.addView(inflated, 0);

                                // Posted so the view has been measured. Scrolling by its height
                                // keeps the user on the messages they were reading.
                                inflated.post(() -> {

                                    // This is required to bring the scroll view view down to
                                    // about the position that it was before the newly loaded
                                    // messages were inserted.
                                    if (binding != null) {
                                        binding.chatScrollView.scrollBy(0, inflated.getMeasuredHeight());
                                    }
                                });

                            } catch (FragmentNotAttachedException e) {

                                // The process can be no longer performed as the fragment
                                // was detached from the activity while a loop was running.
                                return;
                            }
                        }

                        // A date label is at the top of the chat list again.
                        mHasTopTimestamp = true;

                        // Add a date label for the topmost message.
                        addTimestamp(messages.get(0), true);

                        Timber.d("More old messages loaded.");

                        // The lock is released here only when the response had messages.
                        mLocked = false;

                        // Compared with limit - 1 because one message was trimmed. With a limit of
                        // 50, 50 returned leaves 49 and more may exist, while 40 returned leaves
                        // 39 and the top is reached.
                        boolean wasTopReached = messages.size() < (limit - 1);

                        topReached = wasTopReached;
                    }
                },

                e -> {
                    e.printStackTrace();

                    Timber.d("Error loading old chat messages: " + e.getMessage());

                    // Released on error so a later scroll can try again.
                    mLocked = false;
                },

                () -> {
                    // Runs after the single response has been handled, so the next page is treated
                    // as a regular one.
                    hideTopLoadingIndicator();
                    previousLoadWasInitial = false;
                }
            );

        compositeDisposable.add(disposable);
    }

}
