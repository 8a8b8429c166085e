package eu.valtavik.sapporo.ui.fragment;
import android.Manifest;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.database.DatabaseHelper;
import eu.valtavik.sapporo.data.model.Attachment;
import eu.valtavik.sapporo.data.model.Chat;
import eu.valtavik.sapporo.data.model.ChatMessage;
import eu.valtavik.sapporo.data.model.RequestModels.GetChatMessageListRequest;
import eu.valtavik.sapporo.data.model.RequestModels.UploadRequestBody;
import eu.valtavik.sapporo.data_services.ConversationDataService;
import eu.valtavik.sapporo.databinding.FragmentNativeChatBinding;
import eu.valtavik.sapporo.exceptions.FileTooLargeException;
import eu.valtavik.sapporo.exceptions.SecappException;
import eu.valtavik.sapporo.interfaces.IcontactActions;
import eu.valtavik.sapporo.misc.utils.PermissionUtils;
import eu.valtavik.sapporo.misc.utils.TimeUtils;
import eu.valtavik.sapporo.rest.RetrofitClient;
import eu.valtavik.sapporo.ui.activity.MessageActivity;
import eu.valtavik.sapporo.ui.activity.NativeChatActivity;
import eu.valtavik.sapporo.ui.activity.ThreadActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLException;

import okhttp3.Call;

import timber.log.Timber;

public class NativeChatFragment extends AttachmentCapableFragment implements IcontactActions, ConversationDataService.TopicListener {
    private FragmentNativeChatBinding binding;
    private RetrofitClient mRetrofitClient;
    private List<ChatMessage> mList;
    private LinearLayout chatMainContainer;
    private List<TextView> mTimeStamps;
    private int mUserId;
    private Handler notificationHider;
    private boolean hasExpiredMessages;
    private boolean callCancelled;
    private String mUserName;
    private String mCopyableString;
    private Chat mChat;
    private Long mChatMessageIdToDelete;
    private String mCustomMessageIdToDelete;
    private long mThread;
    private boolean isFilteringInfoMessages;
    private Long mThreadIdToOpen;

    /**
     * Static, so it is shared by all instances and outlives any single fragment.
     */
    private final static ArrayList<Chat.Identifier> refreshableChatIdentifier = new ArrayList<>();

    private static volatile boolean mLocked = false;

    private void initQuickResponses() {
        View.OnClickListener onClickL = view -> {
            ChatMessage chatMessage = makeMessage(((Button) view).getText().toString().trim());
            sendMessage(chatMessage);
        };
        initQuickResponses(getContext(), onClickL, binding.llQuickReplyContainer);
    }

    private void getNewMessages(final boolean showNotification) {
        // The lock is static, so it is shared by every instance. It is released only at the end of
        // the success or error callback, so a second call made while a load is running is ignored,
        // not queued.
        if (mLocked) return;
        mLocked = true;
        if (mRetrofitClient == null) {
            mRetrofitClient = RetrofitClient.getInstance(getContext());
        }
        long sinceId = 0L;
        boolean containsLocalMessage = false;
        // Walk back from the newest entry. sinceId keeps the id of every entry visited, so it ends
        // at the newest server-confirmed message from someone else, or at the first entry (0 on an
        // empty list) if there is none. Example: ids 10 (other), 11 (own), 12 (own) give sinceId
        // 10 with containsLocalMessage true.
        for (int i = mList.size() - 1; i >= 0; i--) {
            ChatMessage next = mList.get(i);
            sinceId = next.getId();
            // Entries with a customId are pending local messages, and id 0 has no server id yet.
            // Neither stops the walk, and neither counts as a confirmed own message.
            if (next.getCustomId() == null && sinceId != 0L) {
                if (next.selfSent) {
                    containsLocalMessage = true;
                } else {
                    break;
                }
            }
        }

        final boolean finalContainsLocalMessage = containsLocalMessage;
        GetChatMessageListRequest request =
                GetChatMessageListRequest.getNew(
                        mChat, sinceId, GetChatMessageListRequest.LastReadMode.set_all_read);
        if (mThread > 0L) {
            request.setThread(mThread);
        }
        mRetrofitClient
                .getApi()
                .getChatMessageList(request)
                .subscribeOn(Schedulers.io())
                .compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(r -> {
                    final List<ChatMessage> messages = r.getMessages();
                    if (mChat.getCompanyId() <= 0L || PermissionUtils.isLocalSaveAllowedForCompany(getContext(), mChat.getCompanyId())) {
                        DatabaseHelper dbHelper = DatabaseHelper.getInstance(getContext());
                        dbHelper.saveChatMessages(mChat, messages);
                        Timber.d("Cached messages.");
                    }
                    // Because sinceId can sit before our own confirmed messages, the server sends
                    // them again. Their current views (tagged with the server id) and list entries
                    // are dropped so the copies added below are not shown twice.
                    if (finalContainsLocalMessage) {
                        // Remove the views of returned messages that are already shown
                        for (ChatMessage chatMessage :messages) {
                            View foundViewToDelete = chatMainContainer.findViewWithTag(chatMessage.getId());
                            if (foundViewToDelete != null) {
                                TextView tvToDelete = foundViewToDelete.findViewById(R.id.chatMessageTime);
                                mTimeStamps.remove(tvToDelete);
                                chatMainContainer.removeView(foundViewToDelete);
                                mList.remove(chatMessage);
                            }
                        }
                    }

                    int newMessageCount = 0;
                    ChatMessage updateTopicMessage = null;
                    for (int i = 0, messagesSize = messages.size(); i < messagesSize; i++) {
                        ChatMessage next = messages.get(i);
                        if (next.getMainThread() > 0L) {
                            setThreadToParentMessage(next.getMainThread(), next.getThreadColor());
                        }

                        // Expired messages get no view. The flag makes initialReveal show the
                        // expired-messages banner.
                        if (mChat.isMessageExpired(next, getContext())) {
                            hasExpiredMessages = true;
                            continue;
                        }

                        ChatMessage lastMsg = mList.isEmpty() ? null : mList.get(mList.size() - 1);
                        if (lastMsg == null || NotEqualDate(next, lastMsg)) {
                            addTimestamp(next, false);
                        }

                        View messageView;
                        if (next.getType() == ChatMessage.Type.message) {
                            ChatMessage prevMessage;
                            // Inside the batch, the previous raw response element is used, even
                            // one skipped above as expired. The first element falls back to the
                            // last message already shown.
                            if (i > 0) {
                                prevMessage = messages.get(i - 1);
                            } else {
                                prevMessage = mList.isEmpty() ? null : mList.get(mList.size() - 1);
                            }
                            try {
                                messageView = inflateChatMessage(next, prevMessage);
                            } catch (FragmentNotAttachedException e) {
                                return;
                            }
                        } else {
                            if (next.getType() == ChatMessage.Type.topic) {
                                // Keep the topic message with the highest id. Only whether one
                                // exists decides the topic refresh below.
                                if (updateTopicMessage == null ||
                                        updateTopicMessage.getId() < next.getId()) {
                                    updateTopicMessage = next;
                                }
                            }
                            try {
                                messageView = inflateChatMessage(next, null);
                            } catch (FragmentNotAttachedException e) {
                                return;
                            }
                        }
                        TextView tvTime = messageView.findViewById(R.id.chatMessageTime);

                        mTimeStamps.add(tvTime);
                        mList.add(next);

                        chatMainContainer.addView(messageView);
                        newMessageCount++;
                    }

                    if (updateTopicMessage != null) {
                        // if the message is a topic message, update the chat
                        ConversationDataService.getInstance().getTopic(mChat, this);
                    }

                    // getActivity() may be null here; any failure while cancelling the
                    // notification is only logged.
                    try {
                        int notificationId = mChat.getNotificationId();
                        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(notificationId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    FragmentActivity activity = getActivity();
                    if (activity instanceof MessageActivity) {
                        ((MessageActivity) activity).incrementUnreadChatMessagesCount(newMessageCount);
                    } else if (activity instanceof NativeChatActivity) {
                        ((NativeChatActivity) activity).clearNotification();
                    }

                    // Mark the chat as read up to the newest entry shown, which may be a pending
                    // local one.
                    if (!mList.isEmpty()) {
                        ConversationDataService.getInstance()
                                .updateLastRead(mChat, mList.get(mList.size() - 1));
                    }

                    hideBottomLoadingIndicator();

                    // This covers the whole response, expired messages included, and is true for
                    // an empty response.
                    boolean isInfoOnly = containsOnlyInfoMessages(messages);

                    // The banner needs new visible messages and a caller that asked for it.
                    // Info-only batches are suppressed only while info messages are filtered.
                    if (newMessageCount > 0 && showNotification) {
                        if (!isInfoOnly || !isFilteringInfoMessages) {
                            showNewMessageNotification();
                        }
                    }

                    if (isFilteringInfoMessages) {
                        updateSenderNamePositions();
                    }

                    Timber.d(messages.size() + " new messages loaded.");
                    // Every successful load clears the static list for all instances.
                    refreshableChatIdentifier.clear();
                    mLocked = false;
                }, e -> {
                    e.printStackTrace();
                    hideBottomLoadingIndicator();
                    Timber.d("Error loading new chat messages: " + e.getMessage());
                    mLocked = false;
                });

    }

    /**
     * Returns true for an empty list.
     */
    private boolean containsOnlyInfoMessages(final List<ChatMessage> messages) {
        for (ChatMessage message : messages) {
            final ChatMessage.Type type = message.getType();
            if (!type.infoMessage()) return false;
        }

        return true;
    }

    /**
     * Thrown from inflateChatMessage; every caller here treats it as "stop, no view to add".
     */
    class FragmentNotAttachedException extends Exception { }

    private ChatMessage makeMessage(File file) {
        return makeMessage(null, null, file, false);
    }

    private ChatMessage makeMessage(Attachment attach) {
        return makeMessage(attach, null, null, false);
    }

    private ChatMessage makeMessage(String text) {
        return makeMessage(null, text, null, false);
    }

    private ChatMessage makeMessage(String text, boolean isLocation) {
        return makeMessage(null, text, null, isLocation);
    }

    /**
     * Exactly one payload is stored, checked in order text, attachment, file. If all three are
     * null, nothing is added and null is returned. isLocation only changes the type.
     */
    private ChatMessage makeMessage(Attachment attach, String text, File file, boolean isLocation) {
        ChatMessage chatMessage = new ChatMessage();
        // The "c" plus millis custom id marks the message as local and pending. It is also the
        // view tag looked up by sendFile and showNewMessageNotification until a server id exists.
        chatMessage.setCustomId("c" + System.currentTimeMillis());
        chatMessage.setSender_id(mUserId);
        chatMessage.setSender(mUserName);
        // The time comes from the NTP-corrected clock so it lines up with server timestamps.
        chatMessage.setTime(TimeUtils.getCurrentNtpTimeSeconds(getContext()));
        chatMessage.setStatus(ChatMessage.Status.PENDING);
        chatMessage.selfSent = true;
        if (mThread > 0L) {
            chatMessage.setMainThread(mThread);
        }

        if (isLocation) {
            chatMessage.setType(ChatMessage.Type.location);
        } else {
            chatMessage.setType(ChatMessage.Type.message);
        }

        if (text != null) {
            chatMessage.setText(text);
        } else if (attach != null) {
            chatMessage.setAttachment(attach);
        } else if (file != null) {
            chatMessage.setFile(file);
        } else {
            return null;
        }

        View messageView;
        // Capture the previous entry before adding the new one. It is used both for inflating and
        // for the date-header check.
        ChatMessage previous = mList.isEmpty() ? null : mList.get(mList.size() - 1);
        try {
            messageView = inflateChatMessage(chatMessage, previous);
        } catch (FragmentNotAttachedException e) {
            return null;
        }
        TextView tvTime = messageView.findViewById(R.id.chatMessageTime);

        mList.add(chatMessage);
        mTimeStamps.add(tvTime);

        if (previous == null || NotEqualDate(chatMessage, previous)) {
            addTimestamp(chatMessage, false);
        }

        chatMainContainer.addView(messageView);
        scrollDown();
        return chatMessage;
    }

    private void updateMessageStatusIcon(final View messageView, final ChatMessage.Status status) {
        if (messageView == null || status == null) {
            return;
        }

        ImageView statusIcon = messageView.findViewById(R.id.sentMessageStatusIcon);
        if (statusIcon == null) {
            return;
        }
        // Statuses other than these three leave the icon unchanged.
        switch (status) {
            case PENDING:
                statusIcon.setImageResource(R.drawable.ic_baseline_history_toggle_off_24);
                break;
            case SENT:
                statusIcon.setImageResource(R.drawable.ic_baseline_done_24);
                break;
            case ERROR:
                statusIcon.setImageResource(R.drawable.ic_baseline_warning_24);
                break;
        }
    }

    /**
     * The delay lets the just-added views be laid out before scrolling. The binding check covers a
     * view destroyed during the wait.
     */
    private void scrollDown() {
        {
            binding.chatScrollView.postDelayed(
                    () -> {
                        if (binding != null) {
                            binding.chatScrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    },
                    200L
            );
        }
    }

    /**
     * The first load waits 1000 ms, then hides the initial loader, and reveals 100 ms later. The
     * chat is visible after about 1.1 s.
     */
    private void initialScrollDown() {
        {
            binding.chatScrollView.postDelayed(
                    () -> {
                        if (binding != null) {
                            binding.chatScrollView.fullScroll(View.FOCUS_DOWN);
                            binding.chatLoadingMoreMessagesContainerInitial.setVisibility(View.GONE);
                            initialReveal();
                        }
                    },
                    1000L
            );
        }
    }

    private void initialReveal() {
        binding.chatScrollView.postDelayed(
                () -> {
                    if (binding != null) {
                        binding.chatScrollView.setVisibility(View.VISIBLE);
                        if (hasExpiredMessages) {
                            binding.expiredMessagesNotification.setVisibility(View.VISIBLE);
                        }
                    }
                },
                100L
        );
    }

    private void sendFile(final File f, ChatMessage chatMessage) {
        try {
            // The size check runs before any message view is created, so an oversized or missing
            // file leaves no placeholder.
            if (isFileTooLargeForUpload(f)) {
                Toast.makeText(getContext(), getTooLargeFileErrorMessage(), Toast.LENGTH_LONG).show();
                return;
            }
        } catch (FileNotFoundException e) {
            Toast.makeText(getContext(), getString(R.string.error_file_uploading_failed), Toast.LENGTH_SHORT).show();
            return;
        }

        // A non-null chatMessage is a resend of an existing placeholder; otherwise a new one is
        // created for this file.
        if (chatMessage == null) {
            chatMessage = makeMessage(f);
        }

        View messageView = chatMainContainer.findViewWithTag(chatMessage.getCustomId());
        TextView tvPercent = null;
        View ibCancel;
        if (messageView != null) {
            ibCancel = messageView.findViewById(R.id.chatMessageCancel);
            if (ibCancel != null) {
                ibCancel.setVisibility(View.VISIBLE);
            }
            tvPercent = messageView.findViewById(R.id.chatMessageText);
            if (tvPercent != null) {
                tvPercent.setText(getString(R.string.chat_message_sending));
            }
        }
        if (mRetrofitClient == null) {
            mRetrofitClient = RetrofitClient.getInstance(getContext());
        }
        UploadRequestBody.UploadCallbacks uploadCallbacks = null;
        if (tvPercent != null) {
            TextView finalTvPercent = tvPercent;
            // Progress is written as a whole percentage into the placeholder text, e.g. "42%".
            uploadCallbacks = percent -> finalTvPercent.setText(percent + "%");
        }
        Timber.d("Sending file");
        UploadRequestBody requestBody = new UploadRequestBody(f, uploadCallbacks);
        ChatMessage tmpMessage = chatMessage;
        RetrofitClient.Callback callback = new RetrofitClient.Callback() {
            @Override
            public void success(Attachment attachment) {
                Timber.d("Success, file sent.");
                if (tmpMessage != null) {
                    // On success the file placeholder is removed and a new attachment message is
                    // created and sent instead. The attachment is rebuilt from only the server id
                    // and name.
                    View messageViewToDelete = chatMainContainer.findViewWithTag(tmpMessage.getCustomId());
                    if (messageViewToDelete != null) {
                        chatMainContainer.removeView(messageViewToDelete);
                    }
                }
                Attachment newAttachment = new Attachment(attachment.getId(), attachment.getName());
                ChatMessage msg = makeMessage(newAttachment);
                sendMessage(msg);
            }

            @Override
            public void error(Throwable throwable) {
                View messageViewToCancel = chatMainContainer.findViewWithTag(tmpMessage.getCustomId());
                tmpMessage.setStatus(ChatMessage.Status.ERROR);
                String body = null;
                boolean isGiverUp = false;
                // When detached, only a log entry is made; callCancelled is not reset on this
                // path.
                if (getActivity() == null) {
                    Timber.e("NativeChatFragment: retrofit upload error. " + throwable.getMessage());
                    return;
                } else if (callCancelled && messageViewToCancel != null) {
                    chatMainContainer.removeView(messageViewToCancel);
                } else {
                    //some other error
                    if (throwable instanceof SSLException || throwable instanceof UnknownHostException) {
                        body = String.format(getString(R.string.chat_message_send_failed), getString(R.string.error_connection_lost)) + "\n"
                                + getString(R.string.chat_message_send_failed_retry);
                    } else if (throwable instanceof FileTooLargeException || throwable instanceof SecappException && "maxsizeexceeded".equals(((SecappException) throwable).getErrorCode())) {
                        body = String.format(getString(R.string.chat_message_send_failed), getTooLargeFileErrorMessage());
                        isGiverUp = true;
                    } else {
                        body = String.format(getString(R.string.chat_message_send_failed), throwable.getMessage()) + "\n"
                                + getString(R.string.chat_message_send_failed_retry);
                    }
                    updateMessageStatusIcon(messageViewToCancel, tmpMessage.getStatus());
                    Toast.makeText(getContext(), body, Toast.LENGTH_LONG).show();
                    Timber.e("Error sending message: " + throwable.getMessage());
                    if (messageViewToCancel != null) {
                        View cancelView = messageViewToCancel.findViewById(R.id.chatMessageCancel);
                        if (cancelView != null) {
                            cancelView.setVisibility(View.GONE);
                        }
                        ImageButton ib = messageViewToCancel.findViewById(R.id.chatMessageResend);
                        if (ib != null) {
                            ib.setVisibility(isGiverUp ? View.GONE : View.VISIBLE);
                            ib.setClickable(!isGiverUp);
                            // The resend listener is attached once and reused across failures. It
                            // hides itself and resends the same message object.
                            if (!isGiverUp && !ib.hasOnClickListeners()) {
                                ib.setOnClickListener(view -> {
                                    ib.setVisibility(View.GONE);
                                    ib.setClickable(false);
                                    sendMessage(tmpMessage);
                                });
                            }
                        }
                        CheckBox cb = messageViewToCancel.findViewById(R.id.chatMessageCheckbox);
                        if (cb != null) {
                            cb.setEnabled(true);
                        }
                        if (isGiverUp) {
                            chatMainContainer.removeView(messageViewToCancel);
                        } else {
                            TextView tv = messageViewToCancel.findViewById(R.id.chatMessageText);
                            if (tv != null) {
                                tv.setText(body);
                                tv.setClickable(false);
                            }
                        }
                    }
                }
                callCancelled = false;
            }
        };
        Call call = mRetrofitClient.uploadFile(getActivity(),
                requestBody,
                callback, mChat);
        // The cancel button is wired only when the upload returned a call to cancel.
        if (messageView != null && call != null) {
            ibCancel = messageView.findViewById(R.id.chatMessageCancel);
            if (ibCancel != null) {
                ibCancel.setOnClickListener(view -> callCancel(call));
                ibCancel.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showNewMessageNotification() {
        // Needs more than three entries. Visibility is judged by the third-from-last message; with
        // 10 entries that is index 7.
        if (mList.size() > 3) {
            Rect scrollBounds = new Rect();
            binding.chatScrollView.getHitRect(scrollBounds);
            ChatMessage lastFully = mList.get(mList.size() - 3);
            // The tag lookup mirrors how views are tagged: the custom id while pending, otherwise
            // the server id.
            Object tag = lastFully.getCustomId() == null ? lastFully.getId() : lastFully.getCustomId();
            View lastFullyView = chatMainContainer.findViewWithTag(tag);
            // If that message is still on screen, the user is near the bottom, so just scroll.
            // Otherwise show the banner for 5 s, but not for one's own newest message.
            if (lastFullyView != null && lastFullyView.getLocalVisibleRect(scrollBounds)) {
                scrollDown();
            } else if (!isOwnMessage(mList.get(mList.size() - 1))) {
                binding.newMessageNotification.setVisibility(View.VISIBLE);
                notificationHider = new Handler();
                notificationHider.postDelayed(() -> {
                    if (binding == null) return;
                    binding.newMessageNotification.setVisibility(View.GONE);
                }, 5000L);
                // The banner listener is set once and reused.
                if (!binding.newMessageNotification.hasOnClickListeners()) {
                    binding.newMessageNotification.setOnClickListener(view -> {
                        scrollDown();
                        binding.newMessageNotification.setVisibility(View.GONE);
                    });
                }
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        TextView tvText = v.findViewById(R.id.chatMessageText);
        // Text tagged "deleted" is a placeholder and offers no copy, share or topic.
        if (tvText != null && !"deleted".equals(tvText.getTag())) {
            mCopyableString = tvText.getText().toString();
        } else {
            mCopyableString = null;
        }

        // Item ids: 1 copy, 2 share, 3 create topic, 4 delete, 5 open thread. A Long tag is a
        // server message; threads are offered only outside a thread.
        if (v.getTag() instanceof Long && mThread <= 0L) {
            menu.add(0, 5, 0, R.string.thread);
            setThreadIdToOpen(getChatMessage((Long) v.getTag()));
        } else {
            mThreadIdToOpen = null;
        }

        if (!TextUtils.isEmpty(mCopyableString)) {
            menu.add(0, 1, 0, R.string.copy);
            menu.add(0, 2, 0, R.string.share);
            if (mThread <= 0L &&
                    (mChat.getType() == Chat.ChatType.MESSAGE || mChat.getType() == Chat.ChatType.GROUP)) {
                menu.add(0, 3, 0, R.string.topic_create);
            }
        }

        if (v.findViewById(R.id.chatMessageCheckbox) == null) {
            return;
        }
        if (v == null) {
            return;
        }
        if (!canDelete(v)) {
            return;
        }
        // A Long tag deletes by server id, a String tag by the pending custom id; other tags get
        // no delete item.
        if (v.getTag() instanceof Long) {
            mChatMessageIdToDelete = (Long) v.getTag();
        } else if (v.getTag() instanceof String) {
            mCustomMessageIdToDelete = (String) v.getTag();
        } else {
            return;
        }
        menu.add(0, 4, 0, R.string.delete_chat_messages);
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            //copy to clipboard
            ClipboardManager myClipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (myClipboard != null && mCopyableString != null) {
                ClipData myClip = ClipData.newPlainText("textToCopy", mCopyableString);
                myClipboard.setPrimaryClip(myClip);
            }
        } else if (item.getItemId() == 2) {
            //share
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            // Opens the share target as a separate task instead of inside this activity's task.
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            sendIntent.putExtra(Intent.EXTRA_TEXT, mCopyableString);
            startActivity(Intent.createChooser(sendIntent, " "));
        } else if (item.getItemId() == 3) {
            if (mChat != null && mCopyableString != null) {
                ConversationDataService.getInstance().createTopic(mChat, mCopyableString, this);
            }
        } else if (item.getItemId() == 4) {
            toggleDeleting(mChatMessageIdToDelete, mCustomMessageIdToDelete);
        } else if (item.getItemId() == 5) {
            if (mThreadIdToOpen != null) {
                ThreadActivity.start(getActivity(), mChat, mThreadIdToOpen, this);
            }
        }
        // Stored menu state is cleared after any item, so each menu must set it again.
        mCustomMessageIdToDelete = null;
        mChatMessageIdToDelete = null;
        mCopyableString = null;

        return super.onContextItemSelected(item);
    }

    private void checkLocationPermission() {
        int permissionState = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        // If the permission is granted, get the location,
        // otherwise, request permission
        if (permissionState == PackageManager.PERMISSION_GRANTED) {
            sendLocationDialog();
        } else {
            // Request code 5 is what the permission result handler must match.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 5);
        }
    }
}
