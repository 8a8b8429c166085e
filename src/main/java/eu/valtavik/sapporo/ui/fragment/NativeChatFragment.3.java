package eu.valtavik.sapporo.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.Alarm;
import eu.valtavik.sapporo.data.model.Chat;
import eu.valtavik.sapporo.data.model.Chat.ChatType;
import eu.valtavik.sapporo.data.model.ChatMessage;
import eu.valtavik.sapporo.data.model.ChatUser;
import eu.valtavik.sapporo.data.model.GroupData;
import eu.valtavik.sapporo.data.model.ListCompany;
import eu.valtavik.sapporo.data.model.RequestModels.DeleteChatMessagesRequest;
import eu.valtavik.sapporo.data.model.Topic;
import eu.valtavik.sapporo.data.model.UserResponse;
import eu.valtavik.sapporo.data_services.AlarmDataService;
import eu.valtavik.sapporo.data_services.ConversationDataService;
import eu.valtavik.sapporo.databinding.FragmentNativeChatBinding;
import eu.valtavik.sapporo.interfaces.IcontactActions;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.utils.DeviceUtils;
import eu.valtavik.sapporo.misc.utils.NetworkUtils;
import eu.valtavik.sapporo.misc.utils.PermissionUtils;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;
import eu.valtavik.sapporo.misc.utils.TimeUtils;
import eu.valtavik.sapporo.rest.RetrofitClient;
import eu.valtavik.sapporo.ui.activity.MediaGalleryActivity;
import eu.valtavik.sapporo.ui.activity.ThreadActivity;
import eu.valtavik.sapporo.ui.dialogs.MuteChatDialog;
import eu.valtavik.sapporo.ui.utils.InsetsUtils;
import eu.valtavik.sapporo.ui.views.ThemeColorDialogBuilder;
import eu.valtavik.sapporo.ui.views.VoiceMessageView;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment for a native chat: topic, options menu, message deletion, mute, attendees and group
 * admin controls.
 */
public class NativeChatFragment extends AttachmentCapableFragment implements
        IcontactActions, ConversationDataService.TopicListener {


    private FragmentNativeChatBinding binding;
    private View rootView;
    private LinearLayout chatMainContainer;
    private ActionMode actionMode;
    private boolean topicViewExpanded;
    private Topic topic;
    private String tmpTopic;
    private Dialog adminControlsDialog;
    private GroupData groupData;
    private boolean attendeesLoaded, attendeesLoadFailed;
    private Chat mChat;
    private boolean mCanDeleteAll;
    private boolean mDeleting;
    /**
     * Selected server messages in selection mode, keyed by message id (the row's Long tag).
     */
    private HashMap<Long, View> mMessagesToDeleted;
    /**
     * Selected custom messages, keyed by the row's String tag.
     */
    private HashMap<String, View> mCustomMessagesToDeleted;
    private ActionMode.Callback actionCallback;
    private List<ChatMessage> mList;
    private NativeChatFragment parent;
    private boolean isFilteringInfoMessages;

    public void onTopicEditClick() {
        FragmentActivity a = getActivity();
        EditText topicEditText = null;
        ThemeColorDialogBuilder dialog = new ThemeColorDialogBuilder(a);
        dialog.setTitle(getString(R.string.dialog_topic_title));
        topicEditText = new EditText(a);
        topicEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        topicEditText.setMaxLines(10);
        topicEditText.setHorizontallyScrolling(false);
        topicEditText.setText(topic == null ? "" : topic.getText());
        ThemeUtils.setThemeColorToViewWithWhiteBackground(a, topicEditText);
        dialog.setView(topicEditText);
        // Effectively final copy so the button lambda can read the field.
        final EditText finalv = topicEditText;
        dialog.setPositiveButton(getString(R.string.positive), (dialog1, which) -> {
                tmpTopic = finalv.getText().toString().trim();
                // Text is trimmed and then capped at 4096 characters; text that is empty after
                // trimming sends no request.
                if (tmpTopic.length() > 4096) {
                    tmpTopic = tmpTopic.substring(0, 4096);
                }
                if (tmpTopic.equals("")) {
                    return;
                }

                ConversationDataService.getInstance().createTopic(mChat, tmpTopic, NativeChatFragment.this);

        });
        dialog.setNegativeButton(getString(R.string.cancel),
                (dialog1, which) -> dialog1.cancel());
        AlertDialog alertDialog = dialog.create();
        // Asks for the soft keyboard to open with the dialog; the EditText takes focus once the
        // dialog is shown.
        if(alertDialog.getWindow() != null) {
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        alertDialog.show();
        finalv.requestFocus();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem deleteChatItem = menu.findItem(R.id.action_delete_chat);
        // Android calls onPrepareOptionsMenu after this method, and there visibility of the
        // delete-chat item is set again from isUserAdmin().
        if (mChat != null && mChat.getType() != Chat.ChatType.GENERAL && mCanDeleteAll && deleteChatItem != null) {
            deleteChatItem.setVisible(true);
        }
        MenuItem silenceChatItem = menu.findItem(R.id.mute_conversation);
        if (silenceChatItem != null && ConversationDataService.getInstance().isChatSilenced(mChat)){
            silenceChatItem.setIcon(R.drawable.gi_volume_max_white);
            silenceChatItem.setTitle(R.string.unmute);
        }
        MenuItem shareItem = menu.findItem(R.id.action_share_location);
        if (shareItem != null) {
            if (!PreferencesHelper.isLocationsEnabledNow(getContext())) {
                shareItem.setVisible(false);
            }
        }
        MenuItem showMessagesItem = menu.findItem(R.id.action_filter_info_messages);
        if (showMessagesItem != null) {
            showMessagesItem.setTitle(isFilteringInfoMessages ? R.string.show_all_messages
                    : R.string.hide_automatic_messages);
        }
        MenuItem adminControlsItem = menu.findItem(R.id.action_admin_controls);
        if (adminControlsItem != null) {
            if (groupData != null && groupData.isEditPrivileges()) {
                adminControlsItem.setVisible(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Handled items return true; unknown ids go to the superclass.
        switch (item.getItemId()) {
            case R.id.action_admin_controls:
                showAdminControlsDialog();
                return true;
            case R.id.action_delete:
                confirmDeleteMessages();
                break;
            case R.id.action_delete_chat:
                deleteCurrentChat();
                break;
            case R.id.action_delete_chat_messages:
                toggleDeleting();
                break;
            case R.id.action_filter_info_messages:
                toggleFilterInfoMessages(item);
                break;
            case R.id.action_send_file:
                onAttachFileClicked();
                break;
            case R.id.action_share_location:
                checkLocationPermission();
                break;
            case R.id.action_show_attachments:
                onAttachmentsMenuItemClicked();
                break;
            case R.id.action_show_users:
                onAttendeesClicked();
                break;
            case R.id.mute_conversation:
                toggleConversationMute();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void onAttachmentsMenuItemClicked() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        MediaGalleryActivity.launch(context, mChat, mList);
    }

    private void toggleConversationMute() {
        Activity activity = getActivity();
        // MuteChatDialog needs an AppCompatActivity; otherwise the click does nothing.
        if (!(activity instanceof AppCompatActivity)) return;

        final AppCompatActivity appCompatActivity = (AppCompatActivity) activity;

        if (ConversationDataService.getInstance().isChatSilenced(mChat)) {
            // In the silenced branch silenceChat gets null as the until value. Invalidating the
            // menu makes onCreateOptionsMenu re-read isChatSilenced and switch icon and title.
            ConversationDataService.getInstance().silenceChat(mChat, null, activity);
            activity.invalidateOptionsMenu();
        } else {
            MuteChatDialog.show(appCompatActivity, mChat, mutedUntil -> {
                ConversationDataService.getInstance().silenceChat(mChat, mutedUntil, activity);
                activity.invalidateOptionsMenu();
            });
        }
    }

    /**
     * Info messages are hidden or shown in place; when they are shown again timestamps are
     * restored, and sender name positions are recomputed either way.
     */
    private void toggleFilterInfoMessages(final MenuItem menuItem) {
        List<ChatMessage> infoMessages = getInfoMessages();
        if (isFilteringInfoMessages) {
            isFilteringInfoMessages = false;
            menuItem.setTitle(getString(R.string.hide_automatic_messages));
            showMessages(infoMessages);
            showAllTimestamps();
        } else {
            isFilteringInfoMessages = true;
            menuItem.setTitle(getString(R.string.show_all_messages));
            hideMessages(infoMessages);
        }
        updateSenderNamePositions();
    }

    /**
     * Returns a new list, empty when mList holds no info messages.
     */
    private List<ChatMessage> getInfoMessages() {
        List<ChatMessage> footers = new ArrayList<>();
        for (ChatMessage m : mList) {
            if (m.getType().infoMessage())
                footers.add(m);
        }
        return footers;
    }

    private void deleteCurrentChat() {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        // One-to-one chats are described as hidden and other chats as deleted, but both go through
        // the same delete call.
        String confirmText = mChat.getType() == ChatType.ONE_TO_ONE
                ? context.getResources().getString(R.string.do_you_want_to_hide_chat)
                : context.getResources().getString(R.string.do_you_want_to_delete_chat);

        //ask for confirmation before deleting
        new ThemeColorDialogBuilder(context)
        .setMessage(confirmText)
        .setPositiveButton(R.string.yes, (dialog, which) -> {
            List<Chat> chats = new ArrayList<>();
            chats.add(mChat);
            ConversationDataService.getInstance().delete(context, chats);
        })
        .setNegativeButton(R.string.cancel, null)
        .show();
    }

    private void deleteMessages() {
        // Custom messages have String tags and are not sent to the server; they are only removed
        // from the layout, whatever the request's outcome.
        for (String s : mCustomMessagesToDeleted.keySet()) {
            View v = mCustomMessagesToDeleted.get(s);
            chatMainContainer.removeView(v);
        }
        final int size = mMessagesToDeleted.size();
        // With no server messages selected, selection mode is switched off and no request is made.
        if (size == 0) {
            toggleDeleting();
            return;
        }
        final Context context = getContext();
        // Seconds since the epoch, taken once before the request so the data service, mList and
        // the views all get the same value; for example 12_345_678 ms gives 12_345 s.
        final long deleted_at = new Date().getTime() / 1000L;
        final Long[] chatMessageIds = new Long[size];
        // The array is sized exactly to the key set, so toArray fills it in place.
        mMessagesToDeleted.keySet().toArray(chatMessageIds);
        DeleteChatMessagesRequest body =
                new DeleteChatMessagesRequest(chatMessageIds);
        RetrofitClient.getInstance(context)
                .getApi()
                .deleteChatMessages(body)
                .subscribeOn(Schedulers.io())
                .subscribe(response -> {
                    // If the server deleted nothing, selection mode stays on and the user only
                    // sees the no-privileges message.
                    if (response.deleted == null || response.deleted.length <= 0) {
                        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, context.getString(R.string.delete_chat_messages_no_privileges_any), Toast.LENGTH_LONG).show());
                        return;
                    }

                    ConversationDataService.getInstance().markDeleted(response.deleted, deleted_at);
                    markMessagesDeleted(response.deleted, deleted_at);

                    new Handler(Looper.getMainLooper()).post(() -> {
                        for (Long c : response.deleted) {
                            View v = mMessagesToDeleted.get(c);
                            if (v == null) continue;
                            markViewDeleted(context, v, deleted_at);
                        }
                        toggleDeleting();
                        if (response.notDeleted != null && response.notDeleted.length > 0) {
                            Toast.makeText(context, context.getString(R.string.delete_chat_messages_no_privileges_some), Toast.LENGTH_LONG).show();
                        }
                    });

                    if (parent != null) {
                        parent.deleteMessages(chatMessageIds);
                    }
                }, throwable -> {
                    // On failure, only the custom selection is cleared; server-side selections and
                    // selection mode stay as they were.
                    mCustomMessagesToDeleted.clear();
                    Snackbar.make(rootView, throwable.getLocalizedMessage(), Snackbar.LENGTH_LONG).show();
                });
    }

    private void markMessagesDeleted(final Long[] chatMessageIds, final long deleted_at) {
        for (Long id : chatMessageIds) {
            for (ChatMessage message : mList) {
                // Only the first message with a matching id is marked.
                if (message.getId() == id) {
                    message.setDeleted_at(deleted_at);
                    break;
                }
            }
        }

        notifyMediaGalleryAttachmentsDeleted(chatMessageIds);
    }

    /**
     * If the now deleted ChatMessages included Attachments, we want to notify MediaGalleryActivity
     * that those attachments have been deleted.
     *
     * @param chatMessageIds the ids of ChatMessages that have been deleted
     */
    private void notifyMediaGalleryAttachmentsDeleted(final Long[] chatMessageIds) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        // A broadcast is sent even when no deleted message had an attachment; the array is then
        // empty.
        ArrayList<Long> attachmentIds = getAttachmentIds(chatMessageIds);
        // The action "attachments_deleted" and extra "deleted_attachment_ids" must match what the
        // receiver registers and reads.
        Intent deletedIntent = new Intent("attachments_deleted");
        // The extra is a primitive long[], so the boxed ids are copied one by one.
        long[] array = new long[attachmentIds.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = attachmentIds.get(i);
        }
        deletedIntent.putExtra("deleted_attachment_ids", array);
        LocalBroadcastManager.getInstance(context).sendBroadcast(deletedIntent);
    }

    /**
     * Returns ids of attachments associated with ChatMessages specified by their ids.
     *
     * @param chatMessageIds ids of ChatMessages
     * @return list of attachment ids
     */
    private ArrayList<Long> getAttachmentIds(final Long[] chatMessageIds) {
        ArrayList<Long> ids = new ArrayList<>();
        for (Long id : chatMessageIds) {
            for (ChatMessage message : mList) {
                // There is no break here, so every list entry with a matching id contributes its
                // attachment id.
                if (message.getId() == id && message.getAttachment() != null) {
                    ids.add(message.getAttachment().getId());
                }
            }
        }
        return ids;
    }

    private void markViewDeleted(final Context context,
                                 final View v,
                                 final long deleted_at) {
        View cb = v.findViewById(R.id.chatMessageCheckbox);
        View file = v.findViewById(R.id.chatMessageFile);
        View image = v.findViewById(R.id.chatMessageImage);
        TextView text = v.findViewById(R.id.chatMessageText);
        VoiceMessageView voiceMessageView = v.findViewById(R.id.voiceMessageView);
        if (cb != null) {
            cb.setEnabled(false);
        }
        if (file != null) {
            file.setVisibility(View.GONE);
        }
        if (image != null) {
            image.setVisibility(View.GONE);
        }
        if (voiceMessageView != null) {
            voiceMessageView.setVisibility(View.GONE);
        }
        if (text != null) {
            text.setVisibility(View.VISIBLE);
            // The "deleted" tag marks this text view as showing deletion text instead of message
            // content.
            text.setTag("deleted");
            text.setText(String.format(context.getString(R.string.text_deletedAt), TimeUtils.formatTimeHoursWithEndspace(context.getResources(), deleted_at)));
        }
        // A deleted message no longer offers its context menu.
        unregisterForContextMenu(v);
    }

    private void toggleDeleting() {
        toggleDeleting(null, null);
    }

    /**
     * Each toggle clears both selection maps, so selections never carry over between modes. The
     * check argument pre-selects the row whose Long tag (server message) or String tag (custom
     * message) matches.
     */
    private void toggleDeleting(final Long check, final String custom_check) {
        mDeleting = !mDeleting;
        getActivity().invalidateOptionsMenu();
        mMessagesToDeleted.clear();
        mCustomMessagesToDeleted.clear();
        // The input bar is hidden while selecting messages for deletion.
        binding.chatInputMainContainer.setVisibility(mDeleting ? View.GONE : View.VISIBLE);
        if (mDeleting) {
            // Leaving selection mode finishes the action mode if one exists; otherwise a
            // ThreadActivity host is told directly.
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionCallback);
        } else if (actionMode != null) {
            actionMode.finish();
        } else if(getActivity() instanceof ThreadActivity) {
            ((ThreadActivity) getActivity()).setDeletingModeOff();
        }
        int vcount = chatMainContainer.getChildCount();
        for (int i = 0; i < vcount; i++) {
            View v = chatMainContainer.getChildAt(i);
            CheckBox checkBox = v.findViewById(R.id.chatMessageCheckbox);
            if (checkBox != null && v != null) {
                // A checkbox is shown only in selection mode and only for rows that canDelete
                // accepts.
                checkBox.setVisibility(mDeleting && canDelete(v) ?
                        View.VISIBLE :
                        View.GONE);
                if (check != null && check.equals(v.getTag())) {
                    checkBox.setChecked(true);
                    mMessagesToDeleted.put((Long) v.getTag(), v);
                } else if (custom_check != null && custom_check.equals(v.getTag())) {
                    checkBox.setChecked(true);
                    mCustomMessagesToDeleted.put((String) v.getTag(), v);
                } else {
                    checkBox.setChecked(false);
                }
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        MenuItem showUsersItem = menu.findItem(R.id.action_show_users);
        if (showUsersItem != null) {
            // The attendee list is offered only for GROUP and GENERAL chats.
            showUsersItem.setVisible(mChat.getType() == ChatType.GROUP || mChat.getType() == ChatType.GENERAL);
        }
        final MenuItem deleteChatsItem = menu.findItem(R.id.action_delete_chat);
        if (deleteChatsItem != null && mChat != null) {
            deleteChatsItem.setVisible(isUserAdmin());
            if (mChat.getType() == ChatType.ONE_TO_ONE) {
                deleteChatsItem.setTitle(R.string.action_delete_chat_oneToOne);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The chat is restored from saved state before attendees are loaded, so the load uses the
        // restored chat.
        if (savedInstanceState != null && savedInstanceState.containsKey("chat")) {
            this.mChat = savedInstanceState.getParcelable("chat");
        }
        getChatAttendees();
        hideTopLoadingIndicator();
    }

    @Override
    public void gotTopic(final Topic t) {
        // A null binding means the view is gone; a late topic result is then ignored.
        if (binding == null) {
            return;
        }
        topic = t;
        // A null topic clears the text view.
        binding.chatTopicViewTextView.setText(t == null ? "" : t.getText());
    }

    @Override
    public void gotTopicError(Throwable throwable) {
        if (binding != null) {
            // On error the retry button is shown and the topic text is replaced by a network error
            // description.
            binding.chatTopicViewRetryButton.setVisibility(View.VISIBLE);
            FragmentActivity activity = getActivity();
            if (activity != null) {
                String errorDesc = NetworkUtils.getNetworkErrorDescription(activity);
                binding.chatTopicViewTextView.setText(errorDesc);
            }
        }
    }

    @Override
    public void createTopicStatus(final Throwable error) {
        if (getActivity() == null) {
            return;
        }
        // A null error means the topic was created: the topic is fetched again, new messages are
        // loaded, and an expanded topic view is animated.
        if (error == null) {
            ConversationDataService.getInstance().getTopic(mChat, this);
            getNewMessages(true);
            if (topicViewExpanded) {
                animateTopic();
            }
            return;
        }
        View v = getView();
        if (v != null) {
            Snackbar s = Snackbar.make(v, getString(R.string.error_topic_create), Snackbar.LENGTH_LONG);
            // Retry reuses tmpTopic, which is already trimmed and capped.
            if (tmpTopic != null) {
                s.setAction(getString(R.string.action_retry), view ->
                        ConversationDataService.getInstance().createTopic(mChat, tmpTopic, this));
            }
            s.show();

        }
    }

    public void onAttendeesClicked() {
        // Just in case we're trying again:
        if (attendeesLoadFailed) {
            attendeesLoadFailed = false;
            getChatAttendees();
        }
        if (!attendeesLoaded) {
            if (getView() != null) {
                Snackbar.make(getView(), getString(R.string.error_attendees_loading), Snackbar.LENGTH_LONG)
                        .show();
            }
            return;
        }
        View view = getLayoutInflater().inflate(R.layout.dialog_chat_userlist, null, false);
        setUpAttendeesListing(view, R.id.recyclerView);
        final ThemeColorDialogBuilder dialog = new ThemeColorDialogBuilder(getActivity());
        dialog.setTitle(getString(R.string.attendees_dialog_title)).setView(view);
        // Group chats offer admin controls only to users with edit privileges, and always offer
        // leaving the chat.
        if (mChat.getType() == ChatType.GROUP) {
            if (groupData != null && groupData.isEditPrivileges()) {
                dialog.setNeutralButton(getString(R.string.chat_admin_controls), (dialog1, which) -> showAdminControlsDialog());
            }
            dialog.setNegativeButton(getString(R.string.leave_chat), (dialog1, which) -> leaveChatIfConfirmed());
        } else if (mChat.getType() == ChatType.MESSAGE) {
            // For MESSAGE chats the alarm shares the chat's id. Adding users is offered to the
            // alarm's sender or to staff of the alarm's company.
            Alarm alarm = AlarmDataService.getInstance().getWithId(mChat.getId());
            String myUserName = PreferencesHelper.getUsersName(getActivity());
            if (alarm != null && myUserName != null) {
                if (alarm.getSender().equals(myUserName) || PermissionUtils.hasStaffPermissionsForCompany(
                        getActivity(), alarm.getCompanyId())) {
                    dialog.setNeutralButton(getString(R.string.dialog_action_add_users), (dialog1, which) -> showAddUsersDialog());
                }
            }
        }
        dialog.show();
    }

    private void setUpEdgeToEdge() {
        if (getActivity() == null) {
            return;
        }
        // In the natural rotation the top and scroll views get zero padding and the input gets
        // bottom padding. Other rotations pad for the navigation bar and for cutouts.
        if (DeviceUtils.getDisplayRotation(getActivity()) == Surface.ROTATION_0) {
            InsetsUtils.Companion.setZeroViewPadding(getActivity().findViewById(R.id.chatTopicView));
            InsetsUtils.Companion.setZeroViewPadding(getActivity().findViewById(R.id.chatScrollView));
            InsetsUtils.Companion.setContentBottomPaddingInRespectToNavigationAndInputs(getActivity().findViewById(R.id.chatInputMainContainer));
        } else {
            InsetsUtils.Companion.setContentPaddingInRespectToNavigationBar(getActivity().findViewById(R.id.chatTopicView));
            InsetsUtils.Companion.setContentPaddingInRespectToNavigationBar(getActivity().findViewById(R.id.chatInputMainContainer));
            InsetsUtils.Companion.setContentPaddingInRespectToNavigationAndCutouts(getActivity().findViewById(R.id.chatScrollView), getActivity());
        }
    }

    private void showAdminControlsDialog() {
        // Any dialog that is already open is closed first, so only one admin controls dialog is
        // shown at a time.
        closeAdminControlsDialog();

        Context context = getContext();
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_chat_admin_controls, null);
        if (dialogView == null || context == null || groupData == null) {
            return;
        }

        Button grantButton = dialogView.findViewById(R.id.grantButton);
        grantButton.setOnClickListener(v -> {
            List<ChatUser> users = getBasicUsersInDataCompany();
            if (users.isEmpty()) {
                Toast.makeText(getActivity(), R.string.no_users_in_data_company, Toast.LENGTH_LONG).show();
                return;
            }
            showAdminPrivilegesUserSelectDialog(users, getString(R.string.grant_privileges), true);
        });
        // Grant and revoke stay clickable when greyed out; the click then explains why with a
        // Toast.
        int normalTextColor = ThemeUtils.getThemeBackgroundColor(context);
        int disabledTextColor = context.getColor(R.color.done_text_color_disabled);
        if (getBasicUsersInDataCompany().isEmpty()) {
            grantButton.setTextColor(disabledTextColor);
        } else {
            grantButton.setTextColor(normalTextColor);
        }

        Button revokeButton = dialogView.findViewById(R.id.revokeButton);
        revokeButton.setOnClickListener(v -> {
            List<ChatUser> admins = getAdmins();
            // A group chat must keep at least one admin, so revoking needs two or more.
            if (admins.size() <= 1) {
                Toast.makeText(getActivity(), R.string.group_chat_must_have_at_least_one_admin, Toast.LENGTH_LONG).show();
                return;
            }
            showAdminPrivilegesUserSelectDialog(admins, getString(R.string.revoke_privileges), false);
        });
        if (getAdmins().size() > 1) {
            revokeButton.setTextColor(normalTextColor);
        } else {
            revokeButton.setTextColor(disabledTextColor);
        }

        Button addUsersButton = dialogView.findViewById(R.id.addUsersButton);
        addUsersButton.setOnClickListener(v -> showAddUsersDialog());
        addUsersButton.setTextColor(normalTextColor);

        Button removeUsersButton = dialogView.findViewById(R.id.removeUsersButton);
        removeUsersButton.setOnClickListener(v -> showRemoveUsersDialog());
        removeUsersButton.setTextColor(normalTextColor);

        ListCompany[] activeCompanies = UserResponse.activeCompanies(context);
        Button changeDataCompanyButton = dialogView.findViewById(R.id.changeDataCompanyButton);
        // Changing the data company is offered only to the chat owner in the data controller
        // company, and only when there is more than one active company to choose from.
        if (groupData.isChatOwnerAndInDataControllerCompany() && activeCompanies.length > 1) {
            changeDataCompanyButton.setOnClickListener(v -> {
                showCompanySelectorDialog(context, activeCompanies);
                // adminControlsDialog is assigned below before the dialog is shown, so it is set
                // by the time this click runs.
                adminControlsDialog.dismiss();
            });
            changeDataCompanyButton.setTextColor(normalTextColor);
        } else {
            changeDataCompanyButton.setVisibility(View.GONE);
        }

        adminControlsDialog = new ThemeColorDialogBuilder(context).setView(dialogView).setTitle(R.string.chat_admin_controls).create();
        adminControlsDialog.show();
    }

}
