package eu.valtavik.sapporo.ui.fragment;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.model.Chat;
import eu.valtavik.sapporo.data.model.ChatMessage;
import eu.valtavik.sapporo.data.model.ChatUser;
import eu.valtavik.sapporo.data.model.GroupData;
import eu.valtavik.sapporo.data.model.ListCompany;
import eu.valtavik.sapporo.data.model.RequestModels.AddUsersToChatRequestModel;
import eu.valtavik.sapporo.data.model.RequestModels.ManageGroupChatAdminRequestModel;
import eu.valtavik.sapporo.data.model.RequestModels.RemoveUsersFromChatRequest;
import eu.valtavik.sapporo.data.model.RequestModels.SendChatMessageRequest;
import eu.valtavik.sapporo.data.model.RequestModels.SetChatDataControllerRequest;
import eu.valtavik.sapporo.data.model.User;
import eu.valtavik.sapporo.data_services.ConversationDataService;
import eu.valtavik.sapporo.databinding.FragmentNativeChatBinding;
import eu.valtavik.sapporo.interfaces.IcontactActions;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.Utils;
import eu.valtavik.sapporo.misc.utils.DeviceUtils;
import eu.valtavik.sapporo.misc.utils.FileUtils;
import eu.valtavik.sapporo.misc.utils.NetworkUtils;
import eu.valtavik.sapporo.misc.utils.TimeUtils;
import eu.valtavik.sapporo.rest.RetrofitClient;
import eu.valtavik.sapporo.ui.dialogs.AddContactDialog;
import eu.valtavik.sapporo.ui.dialogs.CompanySelectorDialog;
import eu.valtavik.sapporo.ui.dialogs.SimpleMultiSelectionDialog;
import eu.valtavik.sapporo.ui.views.ThemeColorDialogBuilder;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class NativeChatFragment extends AttachmentCapableFragment implements IcontactActions, ConversationDataService.TopicListener {


    /**
     * Request code passed to AddContactDialog and matched again in contactsResult.
     */
    private static final int ACTIVITY_USERLIST_RESULT = 5;


    /**
     * When admins exist, their header is always the first row.
     */
    private static final int INDEX_ADMINS = 0;
    private static final int ITEM_TYPE_HEADER = 1;
    private static final int ITEM_TYPE_DATA = 2;


    private List<ChatMessage> mList;
    private List<TextView> mTimeStamps;
    private List<TextView> mDateStamps;

    private List<ChatUser> mAttendees;

    private Chat mChat;
    private RetrofitClient mRetrofitClient;

	private LinearLayout chatMainContainer;

    private int mUserId;

    private long mThread;

    private boolean mHasTopTimestamp;

    private FragmentNativeChatBinding binding;

    /**
	 * Keeps all disposable Rx tasks
	 */
    private CompositeDisposable compositeDisposable;

    private boolean hasExpiredMessages;

    private Dialog adminControlsDialog;

    private GroupData groupData;


    class FragmentNotAttachedException extends Exception {
    }

    private void closeAdminControlsDialog() {
        if (adminControlsDialog != null) adminControlsDialog.dismiss();
    }

    private void showCompanySelectorDialog(Context context, ListCompany[] companies) {
        final CompanySelectorDialog.Callback callback = new CompanySelectorDialog.Callback() {

            @Override
            public void selected(ListCompany company) {
                // Picking the company that is already the data controller sends no request.
                if (groupData.getDataControllerCompanyId() == company.getId()) return;

                final SetChatDataControllerRequest request = new SetChatDataControllerRequest(company.getId(), mChat.getGroupId());
                final Disposable disposable = RetrofitClient.getInstance(context).getApi()
                        .setChatDataController(request)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                response -> {
                                    // groupData is cleared and then reloaded, so the company id
                                    // shown matches the server.
                                    groupData = null;
                                    getGroupData();

                                    Toast.makeText(context, R.string.chat_company_changed, Toast.LENGTH_SHORT).show();
                                },
                                e -> Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show()
                        );

                compositeDisposable.add(disposable);
            }

            @Override
            public void dismissed() {
                adminControlsDialog.show();
            }
        };

        CompanySelectorDialog.show(context, companies, groupData.getDataControllerCompanyId(), R.string.select_company, callback);
    }


    private void showAddUsersDialog() {
        new AddContactDialog(getActivity(), this, this.mAttendees, ACTIVITY_USERLIST_RESULT);
    }

    private void showRemoveUsersDialog() {
        final Context context = getContext();
        if(context==null) {
            return;
        }
        final SimpleMultiSelectionDialog.Callback callback = users -> {
                // At least one admin must remain. The removal is refused whenever every admin is
                // among the selected users. If the chat has no admins, containsAll of the empty
                // list is true, so every removal is refused.
                if (users.containsAll(this.getAdmins())) {
                    Toast.makeText(context, R.string.group_chat_must_have_at_least_one_admin, Toast.LENGTH_LONG).show();
                    return;
                }
                removeUsersFromChat(extractUserIds(users));
        };

        final CharSequence[] attendeeNames = extractChatUserNames(mAttendees);

        SimpleMultiSelectionDialog dialog = new SimpleMultiSelectionDialog<>(context, mAttendees, attendeeNames, callback);
        dialog.setTitle(getString(R.string.remove_users_from_chat));
        dialog.setCanSelectAll(true);
        dialog.show();
    }

    private void showAdminPrivilegesUserSelectDialog(List<ChatUser> candidates, String title, boolean grantPrivileges) {
        final Context context = getContext();
        if(context == null) {
            return;
        }

        final SimpleMultiSelectionDialog.Callback callback = users -> setAdminRightsTo(extractUserIds(users), grantPrivileges);
        final CharSequence[] attendeeNames = extractChatUserNames(candidates);

        SimpleMultiSelectionDialog dialog = new SimpleMultiSelectionDialog<>(context, candidates, attendeeNames, callback);
        dialog.setTitle(title);
        // Select-all is only offered when granting rights, not when revoking them.
        dialog.setCanSelectAll(grantPrivileges);
        dialog.show();
    }

    /**
     * The ids keep the order of the given list.
     */
    private long[] extractUserIds(final List<ChatUser> users) {
        final long[] selectedUserIds = new long[users.size()];
        for (int i = 0; i < users.size(); i++) {
            selectedUserIds[i] = users.get(i).getId();
        }
        return selectedUserIds;
    }

    /**
     * The names are index-aligned with users, which is how the selection dialog maps a checked row
     * back to its ChatUser.
     */
    private CharSequence[] extractChatUserNames(final List<ChatUser> users) {
        final int attendeeCount = users.size();
        final CharSequence[] attendeeNames = new CharSequence[attendeeCount];
        for(int i = 0; i < attendeeCount; i++) {
            attendeeNames[i] = getUserDisplayNameForAttendeesList(users.get(i));
        }
        return attendeeNames;
    }

    private CharSequence getUserDisplayNameForAttendeesList(final ChatUser chatUser) {
        // The star marks group admins in every attendee list and selection dialog.
        final CharSequence userName = Utils.makeAlias(chatUser.getName(), chatUser.getChatAlias());
        if(chatUser.isGroupAdmin()) {
            return userName + " ☆";
        } else {
            return userName;
        }
    }

    private void setUpAttendeesListing(View rootview, int resourceOfListing) {
        final List<ChatUser> admins = getAdmins();
        final List<ChatUser> normalUsers = getBasicUsers();

        final int TAG_TEXT = 123;
        RecyclerView attendeesListView = rootview.findViewById(resourceOfListing);
        List<Object> allItems = null;
        int adminsIndex = -1;
        int usersIndex = -1;

        final int adminCount = admins.size();
        final int normalUsersCount = normalUsers.size();
        final Context context = getContext();
        allItems = new ArrayList<>();

        if(adminCount > 0) {
            adminsIndex = INDEX_ADMINS;
            allItems.add(null); //header
            allItems.addAll(admins);
        }

        if(normalUsersCount > 0) {
            // The users header goes right after the admins block, or at 0 when there are no
            // admins.
            usersIndex = allItems.size();
            allItems.add(null); //header
            allItems.addAll(normalUsers);
        }


        attendeesListView.setLayoutManager(new LinearLayoutManager(getContext()));
        final int adminHeaderIndex = adminsIndex;
        final int userHeaderIndex = usersIndex;
        final List finalAttendeeList = allItems;

        // allItems uses null entries as section headers. With 2 admins and 3 users it is [null,
        // a1, a2, null, u1, u2, u3], with header positions 0 and 3 and 7 items in total. An index
        // of -1 marks a section with no members and never matches a position.
        attendeesListView.setAdapter(new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
                final TextView chatUserView = new TextView(context);
                // The tag is the boxed Integer 123, and findViewWithTag matches it by equals() in
                // onBindViewHolder.
                chatUserView.setTag(TAG_TEXT);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                int margin = DeviceUtils.dpToPx(8);

                if(viewType == ITEM_TYPE_HEADER) {
                    chatUserView.setTypeface(null, Typeface.BOLD_ITALIC);
                    chatUserView.setTextColor(ContextCompat.getColor(context, R.color.almost_black));
                    layoutParams.setMargins(0, margin, 0, margin);
                } else {
                    layoutParams.setMargins(0, 0, 0, margin);
                }

                chatUserView.setLayoutParams(layoutParams);

                return new RecyclerView.ViewHolder(chatUserView) {};
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
                final TextView chatuserView = viewHolder.itemView.findViewWithTag(TAG_TEXT);
                final ChatUser chatUser = (ChatUser) finalAttendeeList.get(i);

                if(chatUser == null) {
                    if(adminHeaderIndex != -1 && i == adminHeaderIndex) {
                        chatuserView.setText(context.getString(R.string.admins));
                    } else if(userHeaderIndex != -1 && i == userHeaderIndex) {
                        chatuserView.setText(context.getString(R.string.users));
                    }
                } else {
                    chatuserView.setText(getUserDisplayNameForAttendeesList(chatUser));
                }
            }

            @Override
            public int getItemCount() {
                return finalAttendeeList.size();
            }

            @Override
            public int getItemViewType(int position) {
                if(position == adminHeaderIndex || position == userHeaderIndex) {
                    return ITEM_TYPE_HEADER;
                } else {
                    return ITEM_TYPE_DATA;
                }
            }
        });
    }

    private List<ChatUser> getAdmins() {
        final List<ChatUser> admins = new ArrayList<>();
        for (ChatUser chatUser : mAttendees) {
            if(chatUser.isGroupAdmin()) {
                admins.add(chatUser);
            }
        }
        return admins;
    }

    private List<ChatUser> getBasicUsers() {
        final List<ChatUser> basicUsers = new ArrayList<>();
        for (ChatUser chatUser : mAttendees) {
            if(!chatUser.isGroupAdmin()) {
                basicUsers.add(chatUser);
            }
        }
        return basicUsers;
    }

    private List<ChatUser> getBasicUsersInDataCompany() {
        final List<ChatUser> basicUsers = new ArrayList<>();
        for (ChatUser basicUser : getBasicUsers()) {
            if(basicUser.isInDataControllerCompany()) {
                basicUsers.add(basicUser);
            }
        }
        return basicUsers;
    }

    private void setAdminRightsTo(final long[] userIds, boolean isNowAdmin) {
        final Disposable disposable = RetrofitClient.getInstance(getContext()).getApi()
                .manageGroupChatAdmin(new ManageGroupChatAdminRequestModel(mChat.getGroupId(), userIds, isNowAdmin))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        (result) -> {
                            getChatAttendees(true);
                            final Context context = getContext();
                            if(context != null) {
                                boolean hasChangedSelfPrivileges = false;
                                // The current user's id is read from preferences here.
                                final long myId = PreferencesHelper.getUserId(context);
                                for (long userId : userIds) {
                                    if(myId == userId) {
                                        hasChangedSelfPrivileges = true;
                                        break;
                                    }
                                }
                                // The group data is reloaded only when the current user's own
                                // rights changed.
                                if(hasChangedSelfPrivileges) {
                                    /*
                                    If privileges of the user himself changed we need to
                                    re-download the group data, otherwise the option to
                                    manage admin rights might remain invisible,
                                    even for the new admins.
                                     */
                                    getGroupData();
                                }
                            }

                            final String message = isNowAdmin? getString(R.string.admin_privileges_granted) : getString(R.string.admin_privileges_revoked);
                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                        },
                        (error) -> {
                            Timber.w(error, "Failed to set admin privileges!");
                            Toast.makeText(getContext(), getString(R.string.error_chat_admin_privileges_change), Toast.LENGTH_SHORT).show();
                        }
                );

        compositeDisposable.add(disposable);
    }

    /**
     * Returns false when the current user is not among the attendees.
     */
    private boolean isUserAdmin() {
        for (ChatUser chatUser : this.mAttendees) {
            if(chatUser.getId() == mUserId) {
                return chatUser.isGroupAdmin();
            }
        }
        return false;
    }
    private void leaveChatIfConfirmed() {
        final Context context = getContext();
        if(context == null) {
            return;
        }
        new ThemeColorDialogBuilder(context)
                .setTitle(R.string.confirm_leave_chat)
                .setPositiveButton(R.string.yes, (dialog, which) -> leaveChat())
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    private void leaveChat() {
        removeUsersFromChat(new long[] {mUserId});
    }

    private void removeUsersFromChat(final long[] userIds) {
        final Activity activity = getActivity();
        // Nothing is sent without an activity or with an empty id list.
        if(activity == null || userIds.length == 0) {
            return;
        }

        // Removing yourself, alone or together with others, closes the activity. The "left chat"
        // wording is used only when you are the single user in the request.
        final boolean isUserRemovingItself = containsUserItself(userIds);
        final boolean isLeaving = isUserRemovingItself && userIds.length == 1;
        final RemoveUsersFromChatRequest requestModel = new RemoveUsersFromChatRequest(mChat.getGroupId(), userIds);
        final Disposable disposable= RetrofitClient.getInstance(activity).getApi()
                .removeUsersFromChat(requestModel)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        model -> {
                            if(model.isOK()) {
                                if(isUserRemovingItself) {
                                    /*
                                     Since the user has been removed we don't
                                     want to open this chat again.
                                     */
                                    activity.finish();
                                } else {
                                    getChatAttendees(true);
                                }
                                Toast.makeText(activity, isLeaving? getString(R.string.left_chat) : getString(R.string.users_removed_from_chat), Toast.LENGTH_SHORT).show();
                            } else {
                                Timber.w(model.getError());
                                Toast.makeText(activity, isLeaving? getString(R.string.error_leaving_chat) : getString(R.string.error_remove_one_or_more_users_from_chat), Toast.LENGTH_LONG).show();
                            }
                        },
                        error -> {
                            Timber.w(error, "Failed to remove users from the chat!");
                            final String errorMessage = isLeaving ? getString(R.string.error_leaving_chat) : getString(R.string.error_remove_users_from_chat);
                            Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                        }

                );
        compositeDisposable.add(disposable);
    }

    private boolean containsUserItself(final long[] userIds) {
        for (long userId : userIds) {
            if(userId == mUserId) {
                return true;
            }
        }
        return false;
    }

	@Override
	public void contactsResult(List<User> userList, int reqCode) {
		switch (reqCode) {
			case ACTIVITY_USERLIST_RESULT:

                // Success and failure both reload attendees and messages, so the UI reflects
                // whatever the server applied. The third callback runs only on completion, so the
                // admin dialog closes only after success.
                RetrofitClient.getInstance(getActivity()).getApi()
						.addUsersToChat(new AddUsersToChatRequestModel(mChat.getId(), mChat.getGroupId(), userList))
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(model -> {
							getChatAttendees();
							getNewMessages(false);
						}, error -> {
							// getString and getView can throw IllegalStateException once the
							// fragment is detached, so this path is wrapped.
							try {
							    final View view = getView();
							    if (view != null)
							    Snackbar.make(view, getString(R.string.error_add_user_failed), Snackbar.LENGTH_LONG).show();

							    getChatAttendees();
								getNewMessages(false);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}, this::closeAdminControlsDialog);
				break;
		}
	}

		/**
		 * Rebuilds the whole transcript from input, so the container and the three parallel lists
		 * are cleared first. Only messages that are not expired end up in mList and get a view.
		 * Expired ones are collected and deleted afterwards.
		 */
		private void initChatMessages(final List<ChatMessage> input) {
			chatMainContainer.removeAllViews();
			mList.clear();
			mTimeStamps.clear();
			mDateStamps.clear();
			final int length = input.size();

			// The first message always gets a leading date stamp, and mHasTopTimestamp records
			// that the top of the list already has one. An empty input gets no stamp.
			if (!input.isEmpty()) {
				addTimestamp(input.get(0), false);
				mHasTopTimestamp = true;
			}

            final List<ChatMessage> expiredMessages = new ArrayList<>();

			for (int index = 0; index < length; index++) {
				final ChatMessage currentMsg = input.get(index);

                if(mChat.isMessageExpired(currentMsg, getContext())) {
                    expiredMessages.add(currentMsg);
                } else {
                    // Neighbours are taken from the raw input, so expired messages still count as
                    // previous or next here.
                    final ChatMessage previousMsg = index > 0 ? input.get(index - 1) : null;
                    final ChatMessage nextMsg = (index < length - 1 ? input.get(index + 1) : null);

                    // --------------------------
                    // CONFIGURE MESSAGE
                    // --------------------------
                    try {
                        final View newView = inflateChatMessage(currentMsg, previousMsg);
                        final TextView timeStamp = newView.findViewById(R.id.chatMessageTime);
                        mTimeStamps.add(timeStamp);
                        chatMainContainer.addView(newView);
                    } catch (FragmentNotAttachedException e) {
                        e.printStackTrace();
                    }

                    // The message is added to mList even when inflating its view failed, so mList
                    // can hold more entries than the container has message views.
                    mList.add(currentMsg);

                    // --------------------------
                    // CONFIGURE TRAILING TIMESTAMP MESSAGE
                    // --------------------------
                    // If both messages were sent on different dates
                    if (nextMsg != null) {
                        if (NotEqualDate(currentMsg, nextMsg))
                            addTimestamp(nextMsg, false);
                    }
                }
			}

			// The scroll date label shows the first date stamp. It falls back to "today" only when
			// no stamp was added.
			if (mDateStamps.size() == 0) {
				binding.currentScrollDateLabel.setText(getString(R.string.today));
			} else {
				binding.currentScrollDateLabel.setText(mDateStamps.get(0).getText());
			}

			if (expiredMessages.size() > 0) {
			    hasExpiredMessages = true;
			    deleteMessagesFromDatabase(expiredMessages);
            } else {
			    hasExpiredMessages = false;
            }

			initialScrollDown();
		}



	public void sendNormalChat() {
		String textMessage = binding.chatTextInputBox.getText().toString().trim();
		// Text is trimmed first, so whitespace-only input counts as empty and only shows the
		// hold-to-record hint.
		if (textMessage.equals("")) {
			Toast.makeText(getContext(), getString(R.string.chat_hold_down_to_record), Toast.LENGTH_SHORT).show();
			return;
		}

		// The input box is cleared before the request is made, not after it succeeds.
		binding.chatTextInputBox.setText("");
		ChatMessage newMsg = makeMessage(textMessage);
		sendMessage(newMsg);
		binding.chatScrollView.setMaxYrangeZero();
	}




	public void sendMessage(final ChatMessage message) {
		if (message == null) return;

        // Messages carrying a file are handed to sendFile and never go through sendChatMessage
        // here.
        if(message.getFile() != null) {
            sendFile(message.getFile(), message);
            return;
        }

		Timber.d("Sending chat message to chat id " + mChat.getId());

		// The client is created lazily on the first text send.
		if (mRetrofitClient == null)
			mRetrofitClient = RetrofitClient.getInstance(getContext());

		final SendChatMessageRequest requestModel = new SendChatMessageRequest(mChat, message);
		// Before the server has answered, the message view is tagged with the message's customId,
		// so it is looked up by that id.
		final View messageView = chatMainContainer.findViewWithTag(message.getCustomId());

		if (messageView != null) {
			final View progress = messageView.findViewById(R.id.chatMessageSending);
			if (progress != null) {
				progress.setVisibility(View.VISIBLE);
			}
		}

		mRetrofitClient.getApi().sendChatMessage(requestModel)
				.compose(bindToLifecycle())
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(model -> {
					message.setId(model.getId());
					message.setTime(model.getTime());
					message.setStatus(ChatMessage.Status.SENT);
					updateMessageStatusIcon(messageView, message.getStatus());
					if (messageView != null) {
						// After success the view is re-tagged with the server id and customId is
						// cleared, so later lookups must use the server id.
						messageView.setTag(model.getId());

						CheckBox checkbox = (CheckBox) messageView.findViewById(R.id.chatMessageCheckbox);
						// The selection checkbox is enabled only once the message exists on the
						// server.
						if (checkbox != null) checkbox.setEnabled(true);

						final View progress = messageView.findViewById(R.id.chatMessageSending);
						if (progress != null) {
							progress.setVisibility(View.GONE);
						}

						final ImageButton button = messageView.findViewById(R.id.chatMessageResend);
						if (button != null)
							button.setVisibility(View.GONE);
					}

					message.setCustomId(null);
					if (model.getThreadColor() != null)
						message.setThreadColor(model.getThreadColor());


					if (messageView != null) {
						View threadIndicatorView = messageView.findViewById(R.id.threadIndicator);
						if (threadIndicatorView != null)
							setThreadIndicator(getMessageThreadColorHex(message, null), threadIndicatorView);
					}


					if (message.getAttachment() != null)
					    scrollDown();

					// A reply inside a thread also updates its parent message with the thread
					// color returned by the server.
					if (mThread > 0)
						setThreadToParentMessage(mThread, model.getThreadColor());

					Timber.d("Success, message sent.");
				}, error -> {
					// On failure customId is kept, so a resend can still find this view through
					// findViewWithTag.
					message.setStatus(ChatMessage.Status.ERROR);
					updateMessageStatusIcon(messageView, message.getStatus());
					if (getContext() == null) {
						Timber.e(error, "Null context");
						return;
					}

					// With local data a generic network description is shown. Otherwise the error
					// itself is described and logged.
					if (ConversationDataService.getInstance().IsLocalData())
						Toast.makeText(getContext(), NetworkUtils.getNetworkErrorDescription(getContext()), Toast.LENGTH_LONG).show();
					else {
						Toast.makeText(getContext(), NetworkUtils.getErrorDescription(getContext(), error), Toast.LENGTH_SHORT).show();
						Timber.w(error, "Error sending message");
					}
					if (messageView != null) {
						View progress = messageView.findViewById(R.id.chatMessageSending);
						if (progress != null) {
							progress.setVisibility(View.GONE);
						}

						ImageButton button = messageView.findViewById(R.id.chatMessageResend);
						if (button != null) {
							messageView.setClickable(true);
							button.setVisibility(View.VISIBLE);
							// The resend listener is attached only once, so repeated failures do
							// not stack listeners. A resend re-enters sendMessage with the same
							// object, which routes messages carrying a file to sendFile.
							if (!button.hasOnClickListeners())
								button.setOnClickListener(view -> {
								    button.setVisibility(View.GONE);
								    sendMessage(message);
                                });
						}
					}

				}, () -> ChatListFragment.shouldRefresh = true);
	}

	//region Media

	public void onAttachFileClicked() {
        dispatchSelectFileIntent();
	}





	protected void onPhotoReady(final String photoPath) {
        Bitmap photo = null;

        final ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        final int memClass = activityManager != null? activityManager.getMemoryClass() : 0;

        // Devices with more memory get a less downsampled image
        if(memClass >= 128) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            photo = BitmapFactory.decodeFile(photoPath, options);
        } else {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 8;
            photo = BitmapFactory.decodeFile(photoPath, options);
        }

		// BitmapFactory ignores the EXIF orientation, so the pixels are rotated here. Other
		// orientation values, including the mirrored ones, leave the bitmap as decoded.
		ExifInterface exifInterface;
		try {
			exifInterface = new ExifInterface(photoPath);

			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_UNDEFINED);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
				photo = FileUtils.rotateImage(photo, 90);
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
				photo = FileUtils.rotateImage(photo, 180);
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
				photo = FileUtils.rotateImage(photo, 270);

		} catch (IOException e) {
			Timber.e(e, "An error occurred.");

			photo = null;
		}

		// The downsampled and rotated bitmap is written back over the original file before that
		// same path is sent.
		FileUtils.saveBitmapToFile(photo, photoPath);
		sendFile(new File(photoPath), null);
	}




    @Override
    void onFileReady(int requestCode, String filePath, boolean isPhoto) {
        if(isPhoto) {
            onPhotoReady(filePath);
        } else {
            final File file = new File(filePath);
            sendFile(file, null);
        }
    }




	//endregion

	//region Helpers

	/**
	 * Helper to set the style to italic
	 */
	public static CharSequence setTextStyleItalic(CharSequence source)
	{
	    StyleSpan iss=new StyleSpan(android.graphics.Typeface.ITALIC);
	    SpannableString sb = new SpannableString(source);
	    // The span covers the whole text.
	    sb.setSpan(iss, 0, source.length(), 0);

	    return sb;
	}

    /**
	 *
	 * Compare the two chat messages if
	 * both are sent on the same date.
	 *
	 * @return true if it is not equal, otherwise false
	 */
	private boolean NotEqualDate(final ChatMessage A, final ChatMessage B) {
		final String mTimeMessageA = TimeUtils.formatDate(getResources(), A.getTime());
		if (B != null) {
			final String mTimeMessageB = TimeUtils.formatDate(getResources(), B.getTime());
			return !mTimeMessageA.equals(mTimeMessageB);
		}

		return false;
	}

	//endregion

}
