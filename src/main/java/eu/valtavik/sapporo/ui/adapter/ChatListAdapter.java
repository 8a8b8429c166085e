package eu.valtavik.sapporo.ui.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.Alarm;
import eu.valtavik.sapporo.data.database.DatabaseHelper;
import eu.valtavik.sapporo.data.model.Chat;
import eu.valtavik.sapporo.data.model.ChatMessage;
import eu.valtavik.sapporo.data_services.AlarmDataService;
import eu.valtavik.sapporo.data_services.ConversationDataService;
import eu.valtavik.sapporo.data_services.DataRunnable;
import eu.valtavik.sapporo.databinding.ChatListItemBinding;
import eu.valtavik.sapporo.misc.IconHandler;
import eu.valtavik.sapporo.misc.utils.PermissionUtils;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;
import eu.valtavik.sapporo.misc.utils.TimeUtils;
import eu.valtavik.sapporo.ui.activity.MessageActivity;
import eu.valtavik.sapporo.ui.activity.MessageListActivity;
import eu.valtavik.sapporo.ui.activity.NativeChatActivity;
import eu.valtavik.sapporo.ui.dialogs.MuteChatDialog;
import eu.valtavik.sapporo.ui.views.ThemeColorDialogBuilder;

import java.util.Locale;

/**
 * Lists chats from ConversationDataService. A long-press menu enters a selection mode for deleting
 * chats and also toggles muting and attachment auto-download.
 */
public class ChatListAdapter extends ServiceboundAdapter<Chat, ChatListAdapter.ChatViewHolder> {

    private IconHandler mIconHandler;
    private AppCompatActivity parentActivity;

    /**
     * Determines whether user is selecting chats to delete.
     */
    private boolean deleting;

    public enum Action {REMOVE_CONVERSATIONS, AUTO_DOWNLOAD_ATTACHMENTS, DO_NOT_AUTO_DOWNLOAD_ATTACHMENTS, MUTE, UNMUTE}

    public ChatListAdapter(final Context context) {
        super(ConversationDataService.getInstance(), context);

        mIconHandler = IconHandler.getInstance(mContext);

        // Without an AppCompatActivity context, parentActivity stays null and the features that
        // depend on it are unavailable.
        if (context instanceof AppCompatActivity) {
            this.parentActivity = (AppCompatActivity) context;
            this.deleting = false;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        return new ChatViewHolder(ChatListItemBinding.inflate(LayoutInflater.from(mContext)));
    }

    @Override
    public void onBindItemViewHolder(ChatViewHolder holder, int position) {
        Chat chat = mList.get(position);
        holder.bind(chat);
    }

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.message_list_multiselect_action_menu, menu);

            setActionModeIconColors(menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false means the menu is never changed after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.action_delete) {
                // With nothing selected, only a hint is shown and the action mode stays open.
                if (mSelectedList.size() > 0) {
                    removeChats(mode);
                } else {
                    Toast.makeText(mContext, mContext.getString(R.string.select_conversations_to_delete_first), Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            stopAction();
        }
    };

    /**
     * Ask the user via a dialog to confirm deleting the selected chats.
     *
     * @param mode the current action mode.
     */
    private void removeChats(ActionMode mode) {
        // The counts choose the prompt wording. For example, 3 selected with 1 one-to-one gives
        // the mixed "both" text, 3 of 3 gives the one-to-one-only text, and 0 of 3 gives the plain
        // text.
        int itemCount = mSelectedList.size();
        int oneToOneChatCount = 0;

        for (Chat chat : mSelectedList) {
            if (chat.getType() == Chat.ChatType.ONE_TO_ONE) {
                oneToOneChatCount++;
            }
        }

        String deleteTitle;

        if (itemCount == 1) {
            if (oneToOneChatCount == 1) {
                deleteTitle = mContext.getResources().getString(R.string.delete_conversation_1on1);
            } else {
                deleteTitle = mContext.getResources().getString(R.string.delete_conversation);
            }
        } else {
            if (oneToOneChatCount == itemCount) {
                deleteTitle = mContext.getResources().getString(R.string.delete_conversations_1on1_only);
            } else if (oneToOneChatCount == 0) {
                deleteTitle = mContext.getResources().getString(R.string.delete_conversations);
            } else {
                deleteTitle = mContext.getResources().getString(R.string.delete_conversations_both);
            }
        }

        new ThemeColorDialogBuilder(parentActivity)
                .setMessage(deleteTitle)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    prepareChatDelete();
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    // Cancelling leaves selection mode entirely and clears the selection, rather
                    // than just closing the dialog.
                    stopAction();
                })
                .show();
    }

    public void stopAction() {
        // The flag is cleared before the activity is asked to stop the action mode, so a second
        // call made while it is shutting down, such as the one from onDestroyActionMode, returns
        // here.
        if (!deleting) {
            return;
        }
        deleting = false;

        if (parentActivity instanceof MessageListActivity) {
            ((MessageListActivity) parentActivity).stopActionMode();
        }

        mSelectedList.clear();
        notifyDataSetChanged();
    }

    /**
     * Start removing the selected chats
     */
    private void prepareChatDelete() {
        // The order matters: stopAction clears mSelectedList, so deleting first is what lets the
        // selected chats reach the data service. Swapping these calls would delete nothing.
        deleteSelectedChats();
        stopAction();
    }

    private void deleteSelectedChats() {
        ConversationDataService.getInstance().delete(mContext, mSelectedList);
    }

    public class ChatViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        ChatListItemBinding binding;
        Chat mChat;
        private boolean isNewestMessageMarkedAsExpired;

        private ChatViewHolder(ChatListItemBinding binding) {
            super(binding.getRoot());
            binding.getRoot().setOnLongClickListener(this);
            binding.getRoot().setOnClickListener(this);
            this.binding = binding;
            // The checkbox is tinted with the theme background color.
            int themeBackgroundColor = ThemeUtils.getThemeBackgroundColor(mContext);
            binding.cbDelete.setButtonTintList(ColorStateList.valueOf(themeBackgroundColor));
        }

        void openDirectChat() {
            // Zero marks the unused identifiers; only the chat id is given.
            NativeChatActivity.start(mContext, mChat.getId(), 0L, 0L, 0L);
        }

        @Override
        public void onClick(View v) {
            if (deleting) {
                // Chats the user cannot delete cannot be selected; bind also shows no checkbox for
                // them.
                if (!mChat.userHasDeletePermissions(parentActivity)) {
                    Toast.makeText(mContext, mContext.getString(R.string.no_permission_to_delete_chat), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!mSelectedList.contains(mChat)) {
                    // chat is not selected
                    mSelectedList.add(mChat);
                } else {
                    // chat is already selected
                    mSelectedList.remove(mChat);
                }

                // The checkbox follows the list after the toggle, so it always matches
                // mSelectedList.
                binding.cbDelete.setChecked(mSelectedList.contains(mChat));
            } else {
                // The order decides the target. A group id wins over the user pair, a one-to-one
                // chat needs both user ids non-zero, and otherwise the chat id is tried as an
                // alarm id.
                if (mChat.getGroupId() != 0) {
                    // group chat
                    NativeChatActivity.start(mContext,  0, 0, 0, mChat.getGroupId());
                } else if (mChat.getUser1() != 0 && mChat.getUser2() != 0) {
                    // one to one chat
                    NativeChatActivity.start(mContext, 0, mChat.getUser1(), mChat.getUser2(), 0);
                } else {
                    // attempt to open an alarm with the same id, otherwise open the chat directly
                    if (mChat.getId() != 0) {
                        DataRunnable<Alarm> openAlarmOrOpenChat = new DataRunnable<>();
                        openAlarmOrOpenChat.setRunnable(() -> {
                            if (openAlarmOrOpenChat.mData != null) {
                                open(openAlarmOrOpenChat.mData);
                            } else {
                                openDirectChat();
                            }
                        });

                        // A non-null result is opened right away. The runnable handles a result
                        // delivered later through openAlarmOrOpenChat.mData, opening the alarm or
                        // falling back to the chat itself when none was found.
                        Alarm alarm = AlarmDataService.getInstance().getWithId(mChat.getId(), true, openAlarmOrOpenChat);

                        if (alarm != null) {
                            open(alarm);
                        }
                    } else {
                        openDirectChat();
                    }
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Long-press is handled only outside selection mode and inside MessageListActivity.
            // Otherwise it returns false so the press is not consumed.
            if (!deleting && parentActivity instanceof MessageListActivity) {
                Dialog dialog = createLongPressSelectionDialog(v);
                dialog.show();
                return true;
            }
            return false;
        }

        void bind(Chat item) {
            mChat = item;

            binding.chatListItemTitle.setText(item.getName());

            boolean userCanDelete = item.userHasDeletePermissions(mContext);

            final ChatMessage lastMessage = item.getMessage();
            if (lastMessage != null) {
                showLastMessage(lastMessage);
            } else {
                hideLastMessage();
            }

            Chat.ChatType type = item.getType();

            if (type.equals(Chat.ChatType.MESSAGE)) {
                binding.chatListItemAvatar.setImageResource(R.drawable.ic_group_placeholder_54dp_borderless);
                mIconHandler.loadToImageView(binding.chatListItemExctaIcon, item.getIcon());
            } else if (type.equals(Chat.ChatType.ONE_TO_ONE)) {
                binding.chatListItemAvatar.setImageResource(R.drawable.ic_avatar_placeholder_54dp_borderless);
                // Passing 0 clears an icon left over from a recycled row.
                binding.chatListItemExctaIcon.setImageResource(0);
            } else if (type.equals(Chat.ChatType.GENERAL)) {
                // GENERAL chats replace the name set above with a fixed title, so this must run
                // after the title is first set.
                binding.chatListItemTitle.setText(R.string.general_discussion);
                binding.chatListItemAvatar.setImageResource(R.drawable.ic_group_placeholder_54dp_borderless);
                binding.chatListItemExctaIcon.setImageResource(0);
            } else {
                binding.chatListItemAvatar.setImageResource(R.drawable.ic_group_placeholder_54dp_borderless);
                binding.chatListItemExctaIcon.setImageResource(0);
            }

            int unreadMessages = item.getUnread();
            if (unreadMessages > 0 && !item.isNewestMessageExpired(mContext)) {
                showNewMessagesCountBadge(unreadMessages);
            } else {
                hideNewMessagesCountBadge();
            }

            // Only deletable chats show a checkbox while selecting. INVISIBLE rather than GONE
            // keeps the avatar's space, so the row layout does not shift.
            if (deleting && userCanDelete) {
                binding.chatListItemAvatar.setVisibility(View.INVISIBLE);
                binding.chatListItemExctaIcon.setVisibility(View.INVISIBLE);

                binding.cbDelete.setVisibility(View.VISIBLE);
                binding.cbDelete.setChecked(mSelectedList.contains(item));
            } else {
                binding.chatListItemAvatar.setVisibility(View.VISIBLE);
                binding.cbDelete.setVisibility(View.INVISIBLE);
                binding.chatListItemExctaIcon.setVisibility(View.VISIBLE);
            }

            boolean silenced = ConversationDataService.getInstance().isChatSilenced(item);
            if (silenced) {
                binding.chatListItemMuted.setVisibility(View.VISIBLE);
            } else {
                binding.chatListItemMuted.setVisibility(View.GONE);
            }

            if (item.isAutoDownloadAttachments()) {
                binding.ivAutoLoadAttachments.setVisibility(View.VISIBLE);
            } else {
                binding.ivAutoLoadAttachments.setVisibility(View.GONE);
            }

            // This must stay after the message and badge steps above, because it overrides them:
            // an expired newest message hides both, even when a last message or unread count
            // exists.
            if (mChat.isNewestMessageExpired(mContext)) {
                hideLastMessage();
                hideNewMessagesCountBadge();
                isNewestMessageMarkedAsExpired = true;
            } else {
                isNewestMessageMarkedAsExpired = false;
            }
        }

        /**
         * Creates the options menu shown when a chat is long-pressed.
         *
         * @return Options menu dialog.
         */
        private Dialog createLongPressSelectionDialog(View view) {
            ThemeColorDialogBuilder builder = new ThemeColorDialogBuilder(mContext);
            final ArrayAdapter<ChatListMenuItem> adapter = new ArrayAdapter<>(mContext, android.R.layout.select_dialog_item);
            adapter.add(new ChatListMenuItem(Action.REMOVE_CONVERSATIONS));

            // Auto-download is always offered for chats other than MESSAGE and GENERAL. For those
            // two types it is offered only when the company allows local saving, and only while
            // auto-download is off.
            boolean shouldOfferAutoDownload = (mChat.getType() != Chat.ChatType.MESSAGE && mChat.getType() != Chat.ChatType.GENERAL) || PermissionUtils.isLocalSaveAllowedForCompany(parentActivity, mChat.getCompanyId());
            if (shouldOfferAutoDownload && !mChat.isAutoDownloadAttachments()) {
                adapter.add(new ChatListMenuItem(Action.AUTO_DOWNLOAD_ATTACHMENTS));
            }

            // Turning auto-download off is offered whenever it is on, regardless of the company
            // permission.
            if (mChat.isAutoDownloadAttachments()) {
                adapter.add(new ChatListMenuItem(Action.DO_NOT_AUTO_DOWNLOAD_ATTACHMENTS));
            }

            boolean isChatSilenced = ConversationDataService.getInstance().isChatSilenced(mChat);

            if (isChatSilenced) {
                adapter.add(new ChatListMenuItem(Action.UNMUTE));
            } else {
                adapter.add(new ChatListMenuItem(Action.MUTE));
            }

            builder.setAdapter(adapter, (dialog, which) -> {
                ChatListMenuItem item = adapter.getItem(which);
                // A position without an item closes the dialog without acting.
                if (item == null) {
                    return;
                }

                switch (item.type) {
                    case REMOVE_CONVERSATIONS:
                        // The flag is set before starting the action mode and before onClick, so
                        // onClick takes its selection branch and adds the long-pressed chat as the
                        // first selected entry. The following notifyDataSetChanged rebinds every
                        // row so the checkboxes appear.
                        deleting = true;
                        ((AppCompatActivity) mContext).startSupportActionMode(mActionModeCallback);
                        onClick(view);
                        ChatListAdapter.this.notifyDataSetChanged();
                        break;
                    case AUTO_DOWNLOAD_ATTACHMENTS:
                        mChat.setAutoDownloadAttachments(true);
                        DatabaseHelper.getInstance(mContext).saveAutoDownloadAttachmentForChat(mChat, true);
                        // Alarm data is only updated for chats with a positive id.
                        if (mChat.getId() > 0) {
                            AlarmDataService.getInstance().updateAutoDownloadValueForMessage(mChat.getId(), true);
                            AlarmDataService.getInstance().downloadMessageAttachmentsIfNeeded(mContext, mChat.getId(), false);
                        }
                        ConversationDataService.getInstance().downloadAttachmentsIfNeeded(mContext, mChat, true);
                        binding.ivAutoLoadAttachments.setVisibility(View.VISIBLE);
                        break;
                    case DO_NOT_AUTO_DOWNLOAD_ATTACHMENTS:
                        mChat.setAutoDownloadAttachments(false);
                        DatabaseHelper.getInstance(mContext).saveAutoDownloadAttachmentForChat(mChat, false);
                        if (mChat.getId() > 0) {
                            AlarmDataService.getInstance().updateAutoDownloadValueForMessage(mChat.getId(), false);
                        }
                        binding.ivAutoLoadAttachments.setVisibility(View.INVISIBLE);
                        break;
                    case MUTE:
                        // Muting waits for the user to pick an end date in the dialog. Unmuting
                        // passes a null date instead.
                        MuteChatDialog.show(parentActivity, mChat, newDate -> {
                            ConversationDataService.getInstance().silenceChat(mChat, newDate, parentActivity);
                            ChatListAdapter.this.notifyDataSetChanged();
                        });
                        break;
                    case UNMUTE:
                        ConversationDataService.getInstance().silenceChat(mChat, null, parentActivity);
                        ChatListAdapter.this.notifyDataSetChanged();
                        break;
                }
            });


            Dialog dialog = builder.create();
            return dialog;
        }

        /**
         * Open the specified alarm message.
         *
         * @param msg Message to open.
         */
        private void open(final Alarm msg) {
            MessageActivity.launchAtChat(mContext, msg.getId());
        }

        /**
         * Bind last chat message to the view.
         *
         * @param lastMessage Last chat message.
         */
        private void showLastMessage(final ChatMessage lastMessage) {
            binding.chatListItemLastLine.setText(getFormattedLastMessageText(lastMessage));
            binding.chatListItemTimeLabel.setText(TimeUtils.formatTime(mContext.getResources(), lastMessage.getTime()));

            binding.chatListItemLastLine.setVisibility(View.VISIBLE);
            binding.chatListItemTimeLabel.setVisibility(View.VISIBLE);
        }

        /**
         * Hides last message and time labels.
         */
        private void hideLastMessage() {
            binding.chatListItemLastLine.setVisibility(View.INVISIBLE);
            binding.chatListItemTimeLabel.setVisibility(View.INVISIBLE);
        }

        /**
         * Show number of unread chat messages.
         *
         * @param chatMessageCount Number of unread messages to show.
         */
        private void showNewMessagesCountBadge(final int chatMessageCount) {
            // The count is formatted with the device locale so its digits match the user's
            // settings.
            binding.tvChatIndicator.setText(String.format(Locale.getDefault(), "%d", chatMessageCount));
            binding.tvChatIndicator.setVisibility(View.VISIBLE);
            binding.ivChatIndicator.setVisibility(View.VISIBLE);
        }

        /**
         * Hides unread chat messages count.
         */
        private void hideNewMessagesCountBadge() {
            binding.tvChatIndicator.setVisibility(View.INVISIBLE);
            binding.ivChatIndicator.setVisibility(View.INVISIBLE);
        }

        /**
         * Format last chat message, that should be displayed in chat list.
         *
         * @param message Last chat message.
         * @return Formatted chat message.
         */
        private String getFormattedLastMessageText(final ChatMessage message) {
            // A non-zero deletion time replaces the message text with the time it was deleted.
            if (message.getDeleted_at() != 0) {
                return String.format(mContext.getString(R.string.text_deletedAt),
                        TimeUtils.formatTimeHours(mContext.getResources(), message.getDeleted_at()));
            }

            // When the text is blank but an attachment exists, the attachment name is shown after
            // the sender.
            if (message.getText().trim().equals("") && message.getAttachment() != null) {
                return message.getSender() + ": " + message.getAttachment().getName();
            } else {
                return message.getSender() + ": " + message.getText();
            }
        }
    }

    private class ChatListMenuItem {
        Action type;

        String title;

        private ChatListMenuItem(Action type) {
            this.type = type;

            switch (type) {
                case REMOVE_CONVERSATIONS:
                    // Titles come from parentActivity, which is only set for an AppCompatActivity
                    // context. These items are only built after onLongClick has checked for a
                    // MessageListActivity.
                    title = parentActivity.getString(R.string.dialog_remove_conversations);
                    break;
                case MUTE:
                    title = parentActivity.getString(R.string.mute);
                    break;
                case UNMUTE:
                    title = parentActivity.getString(R.string.unmute);
                    break;
                case AUTO_DOWNLOAD_ATTACHMENTS:
                    title = parentActivity.getString(R.string.dialog_download_attachments_automatically);
                    break;
                case DO_NOT_AUTO_DOWNLOAD_ATTACHMENTS:
                    title = parentActivity.getString(R.string.dialog_dont_download_attachments_automatically);
                    break;
            }
        }

        @Override
        public String toString() {
            return title;
        }
    }
}
