/*
 * Backs a RecyclerView list of alarm messages, binding each Alarm into a row that shows its title,
 * sender, priority label, indicator icons, response buttons and counters, report details and
 * unread chat count. Rows come either from the AlarmDataService-bound superclass or, with the
 * second constructor, from one root alarm's tree of children flattened into the list. A long press
 * opens a menu that can enter multi-select deletion or switch automatic attachment download on or
 * off. While the shared deleting flag is set, row taps toggle selection, and an action mode offers
 * removeMessages. That method splits the selection by the user's sender or staff rights and asks
 * whether to delete locally or on all devices. Ending the action mode runs stopAction, which
 * clears the selection and re-binds every row.
 */
package eu.valtavik.sapporo.ui.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.Alarm;
import eu.valtavik.sapporo.data.database.DatabaseHelper;
import eu.valtavik.sapporo.data.model.ListCompany;
import eu.valtavik.sapporo.data.model.UserResponse;
import eu.valtavik.sapporo.data_services.AlarmDataService;
import eu.valtavik.sapporo.data_services.ConversationDataService;
import eu.valtavik.sapporo.databinding.ListItemMessageBinding;
import eu.valtavik.sapporo.misc.IconHandler;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.Utils;
import eu.valtavik.sapporo.misc.utils.DeviceUtils;
import eu.valtavik.sapporo.misc.utils.PermissionUtils;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;
import eu.valtavik.sapporo.misc.utils.TimeUtils;
import eu.valtavik.sapporo.ui.activity.MessageActivity;
import eu.valtavik.sapporo.ui.activity.MessageListActivity;
import eu.valtavik.sapporo.ui.views.ThemeColorDialogBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class MessageAdapter extends ServiceboundAdapter<Alarm, MessageAdapter.MessageViewHolder> {

    /**
     * Overwritten from PreferencesHelper each time onCreateViewHolder runs, so a value passed to
     * setLastLocation lasts only until the next row view is created. showAreaMessageInfo reads it
     * when formatting a row's location text.
     */
    protected LatLng mLastLocation;
    protected IconHandler mIconHandler;
    /**
     * Selection mode flag shared by every holder, the long-press menu, the action mode callback
     * and stopAction. While true, taps toggle mSelectedList instead of opening the message, and
     * bind shows checkboxes instead of icons.
     */
    protected boolean deleting = false;
    /**
     * Decides whether the long-press menu offers removal. It stays true unless the second
     * constructor is given false.
     */
    private boolean allowDeleting = true;
    /**
     * Highest adapter position that has already run the enter animation. Rows at or below it are
     * not animated again when scrolled back into view.
     */
    private int mLastAnimatedItem = -1;
    /**
     * Set once any enter animation finishes and never cleared in this class. After that, no row is
     * animated, so only the first batch of rows on screen slides in.
     */
    private boolean mAnimationsLocked = false;
    private Activity parentActivity;

    /**
     * Uses the AlarmDataService singleton as the backing service, so the list contents come
     * through the superclass rather than from this class.
     */
    public MessageAdapter(Activity parentActivity) {
        super(AlarmDataService.getInstance(), parentActivity);
        Timber.d("Adapter constructor called.");
        this.parentActivity = parentActivity;
        mIconHandler = IconHandler.getInstance(parentActivity);
    }

    /**
     * Passes a null service and fills the list itself from rootParent's tree. Because service is
     * null, setContinuationMessageIndicator always hides the continuation counter for rows in this
     * adapter.
     */
    public MessageAdapter(Activity parentActivity, Alarm rootParent, boolean allowDeleting) {
        super(null, parentActivity);
        Timber.d("Adapter constructor called.");
        this.parentActivity = parentActivity;
        mIconHandler = IconHandler.getInstance(parentActivity);
        this.allowDeleting = allowDeleting;

        addToList(rootParent);
    }

    /**
     * Adds the alarm's subtree to mList depth-first, children before their parent. For example, a
     * root R with children A (which has child A1) and B yields A1, A, B, R, so the root ends up
     * last.
     */
    private void addToList(Alarm parentAlarm) {
        for (Alarm child : parentAlarm.getChildren()) {
            addToList(child);
        }
        mList.add(parentAlarm);
    }

    public void setLastLocation(LatLng lastLocation) {
        mLastLocation = lastLocation;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        // Refreshes the stored location before each new holder is created, so area-message
        // distances use the latest saved position.
        mLastLocation = PreferencesHelper.getLatLng(mContext);
        ListItemMessageBinding binding = ListItemMessageBinding.inflate(LayoutInflater.from(mContext), parent, false);
        return new MessageViewHolder(binding);
    }

    @Override
    public void onBindItemViewHolder(final MessageViewHolder holder, int position) {
        // Runs the animation before bind fills in the data. The animation only changes translation
        // and alpha, so it does not depend on the bound content.
        runEnterAnimation(holder.itemView, position);
        holder.bind(mList.get(position));
    }

    /**
     * Slides a newly shown row up 100 px while fading it in over 400 ms. The start is delayed by
     * 20 ms per position, so position 3 starts after 60 ms and the rows cascade.
     */
    protected void runEnterAnimation(View view, int position) {
        // Skips the animation once the lock is set or when this position was already animated,
        // which keeps rebinds and upward scrolling from replaying it.
        if (mAnimationsLocked || position <= mLastAnimatedItem) return;

        mLastAnimatedItem = position;
        view.setTranslationY(100f);
        view.setAlpha(0.f);
        view.animate().translationY(0).alpha(1.f)
                .setStartDelay(position * 20)
                .setInterpolator(new DecelerateInterpolator(2.f))
                .setDuration(400)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The first animation to end locks all later ones, including rows whose
                        // delayed animations have not been requested yet.
                        mAnimationsLocked = true;
                    }
                })
                .start();
    }

    /**
     * Holds one row's binding and the Alarm currently bound to it. A recycled holder is re-bound,
     * so every setter below must reset each view it may have changed for an earlier message.
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        final ListItemMessageBinding binding;
        private Alarm mMessage;

        private MessageViewHolder(ListItemMessageBinding binding) {
            super(binding.getRoot());
            // The row root takes both click and long-click handlers. The checkbox is made
            // non-clickable so that taps reach the row's onClick, which keeps mSelectedList and
            // the checkbox in step.
            binding.getRoot().setLongClickable(true);
            binding.getRoot().setClickable(true);
            binding.getRoot().setOnClickListener(this);
            binding.getRoot().setOnLongClickListener(this);
            binding.deleteMessageCheckBox.setClickable(false);
            this.binding = binding;
            // Tints the deletion checkbox with the theme background colour once per holder, since
            // the colour does not depend on the bound message.
            int themeMainColor = ThemeUtils.getThemeBackgroundColor(mContext);
            binding.deleteMessageCheckBox.setButtonTintList(ColorStateList.valueOf(themeMainColor));
        }

        @Override
        public void onClick(View v) {
            // Does nothing until bind has set mMessage.
            if (mMessage != null) {
                if (deleting) {
                    // Toggles membership: the first tap selects the message and a second tap
                    // deselects it. The checkbox is then set from the list rather than flipped, so
                    // the two cannot drift apart.
                    if (!mSelectedList.contains(mMessage)) {
                        mSelectedList.add(mMessage);
                    } else {
                        mSelectedList.remove(mMessage);
                    }
                    binding.deleteMessageCheckBox.setChecked(mSelectedList.contains(mMessage));
                } else {
                    // Outside deletion mode a tap opens the message. If this list is hosted inside
                    // a MessageActivity, that screen is finished after launching the new one, so
                    // message screens do not pile up on the back stack.
                    MessageActivity.launch(v.getContext(), mMessage);
                    if (parentActivity instanceof MessageActivity) {
                        parentActivity.finish();
                    }
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // The menu is shown only when it would offer at least one entry: removal, turning
            // auto-download on (saving allowed), or turning it off (currently on). It is never
            // shown during deletion mode. Returning true consumes the long press; returning false
            // lets the view handle it normally.
            if (!deleting
                    && (allowDeleting || isSavingAttachmentsAllowed() || mMessage.isAutoDownloadAttachments())) {
                createLongPressSelectionDialog(v).show();
                return true;
            }
            return false;
        }

        /**
         * mMessage is assigned first because every set* helper reads it rather than taking a
         * parameter.
         */
        protected void bind(final Alarm message) {
            mMessage = message;
            binding.messageTitle.setText(message.getTitle());
            // Encrypted messages hide target and area info, show a fixed lock icon and make the
            // time INVISIBLE rather than GONE, so the row keeps its layout. A later non-encrypted
            // bind restores each of these views.
            if (message.isEncrypted()) {
                hideTarget();
                hideAreaMessageInfo();
                binding.ivIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_encrypted));
                binding.messageDatetime.setVisibility(View.INVISIBLE);
            } else {
                setTarget();
                setAreaMessageInfo();
                mIconHandler.loadToImageView(binding.ivIcon, message.getIcon());
                binding.messageDatetime.setVisibility(View.VISIBLE);
                binding.messageDatetime.setText(TimeUtils.formatSimpleTime(mContext.getResources(), mMessage.getSent_time()));
            }
            setSenderName();
            setSenderCompany();
            setPriorityLabel();
            setIndicatorIcons();
            setDescriptionText();
            setContinuationMessageIndicator();
            setResponseCounters();
            setResponseButtons();
            setReportDetails();
            setMessageDeletion();
            setChatMessageCount();
        }

        /**
         * Asks PermissionUtils whether the message's company allows saving locally. The result
         * gates both the long-press menu and the auto-download entry.
         */
        private boolean isSavingAttachmentsAllowed() {
            return PermissionUtils.isLocalSaveAllowedForCompany(parentActivity, mMessage.getCompanyId());
        }

        private Dialog createLongPressSelectionDialog(View view) {
            ThemeColorDialogBuilder builder = new ThemeColorDialogBuilder(mContext);
            ArrayAdapter<MessageListMenuItem> adapter = new ArrayAdapter<>(mContext, android.R.layout.select_dialog_item);
            // Builds the menu from conditions. The two auto-download entries exclude each other
            // through isAutoDownloadAttachments, so at most two entries appear.
            if (allowDeleting) {
                adapter.add(new MessageListMenuItem(Action.REMOVE_MESSAGES));
            }
            if (isSavingAttachmentsAllowed() && !mMessage.isAutoDownloadAttachments()) {
                adapter.add(new MessageListMenuItem(Action.AUTO_DOWNLOAD_ATTACHMENTS));
            }
            if (mMessage.isAutoDownloadAttachments()) {
                adapter.add(new MessageListMenuItem(Action.DO_NOT_AUTO_DOWNLOAD_ATTACHMENTS));
            }
            builder.setAdapter(adapter, (dialog, which) -> {
                // Items are looked up by the index the dialog reports, which matches the order
                // they were added above.
                MessageListMenuItem item = adapter.getItem(which);
                if (item != null) {
                    Action type = item.type;
                    switch (type) {
                        case REMOVE_MESSAGES:
                            // deleting is set before onClick(view) so that the simulated tap
                            // selects this message instead of opening it. notifyDataSetChanged
                            // then re-binds every row so that all rows show their checkboxes. The
                            // cast requires mContext to be an AppCompatActivity.
                            deleting = true;
                            ((AppCompatActivity) mContext).startSupportActionMode(mActionModeCallback);
                            onClick(view);
                            notifyDataSetChanged();
                            break;
                        case AUTO_DOWNLOAD_ATTACHMENTS:
                            // Turning auto-download on updates the in-memory message and the
                            // database, starts the message's own attachment download and the
                            // chat's attachment download, then shows the icon directly without
                            // waiting for a rebind.
                            mMessage.setAutoDownloadAttachments(true);
                            DatabaseHelper.getInstance(mContext).saveAutoDownloadAttachmentForMessage(mMessage, true);
                            AlarmDataService.getInstance().downloadMessageAttachmentsIfNeeded(mContext, mMessage.getId(), false);
                            ConversationDataService.getInstance().updateAutoDownloadValueForMessageChat(mMessage.getId(), true);
                            ConversationDataService.getInstance().downloadAttachmentsForMessageChatIfNeeded(mContext, mMessage, true);
                            binding.attachmentsAutoDownloadIcon.setVisibility(View.VISIBLE);
                            break;
                        case DO_NOT_AUTO_DOWNLOAD_ATTACHMENTS:
                            // Turning auto-download off clears the flag in memory, in the database
                            // and for the message chat, and hides the icon. No download is started
                            // or stopped here.
                            mMessage.setAutoDownloadAttachments(false);
                            DatabaseHelper.getInstance(mContext).saveAutoDownloadAttachmentForMessage(mMessage, false);
                            ConversationDataService.getInstance().updateAutoDownloadValueForMessageChat(mMessage.getId(), false);
                            binding.attachmentsAutoDownloadIcon.setVisibility(View.GONE);
                            break;
                    }
                }

            });
            return builder.create();
        }

        private void setDescriptionText() {
            String descriptionText = getDescriptionText();
            if (!TextUtils.isEmpty(descriptionText)) {
                binding.messageDescription.setVisibility(View.VISIBLE);
                binding.messageDescription.setText(descriptionText);
            } else {
                binding.messageDescription.setVisibility(View.GONE);
            }
        }

        /**
         * Joins description and directions with an em-dash separator only when both are non-empty.
         * For example, "Fire" and "Gate 2" give "Fire — Gate 2", while an empty description
         * returns just the directions.
         */
        private String getDescriptionText() {
            String description = mMessage.getDescription();
            String directions = mMessage.getDirections();
            if (!TextUtils.isEmpty(description) && !TextUtils.isEmpty(directions)) {
                description = description.concat(" — ");
            }
            description = description.concat(directions);
            return description;
        }

        /**
         * The label text comes from the message, and its background and text colours come from the
         * alarm level through the two colour helpers below.
         */
        private void setPriorityLabel() {
            binding.priorityText.setText(mMessage.getAlarmLevelName(mContext));
            int bgColor = getBackgroundColorForAlarmLevel(mMessage.getAlarm_level());
            binding.priorityText.setBackgroundTintList(ColorStateList.valueOf(bgColor));
            int txtColor = getTextColorForAlarmLevel(mMessage.getAlarm_level());
            binding.priorityText.setTextColor(txtColor);
        }

        /**
         * Each indicator is set both ways on every bind, so a recycled row never keeps an icon
         * from a previous message.
         */
        private void setIndicatorIcons() {
            binding.chatIcon.setVisibility(mMessage.hasChat() ? View.VISIBLE : View.GONE);
            binding.videoCallIcon.setVisibility(mMessage.hasVideoCall() ? View.VISIBLE : View.GONE);
            binding.attachmentsIcon.setVisibility(mMessage.hasAttachments() ? View.VISIBLE : View.GONE);
            binding.attachmentsAutoDownloadIcon.setVisibility(!mMessage.isAutoDownloadAttachments() ? View.GONE : View.VISIBLE);
        }

        private void setResponseButtons() {
            // Buttons are hidden when responses are hidden or the message cannot be acknowledged.
            // INVISIBLE keeps their space so rows stay aligned. Otherwise the styling follows the
            // acknowledgement state: none, OK or NOK.
            if (mMessage.isHideResponses() || !mMessage.isAcknowledgeable()) {
                hideResponseButtons();
                return;
            }
            showResponseButtons();
            if (!mMessage.isAcknowledged()) {
                setMessageNotAcknowledged();
                return;
            }
            if (mMessage.isAcknowledgedOK()) {
                setMessageAcknowledgedOK();
                return;
            }
            if (mMessage.isAcknowledgedNOK()) {
                setMessageAcknowledgedNOK();
            }
        }

        private void hideResponseButtons() {
            binding.okResponseContainer.setVisibility(View.INVISIBLE);
            binding.nokResponseContainer.setVisibility(View.INVISIBLE);
        }

        private void showResponseButtons() {
            binding.okResponseContainer.setVisibility(View.VISIBLE);
            binding.nokResponseContainer.setVisibility(View.VISIBLE);
        }

        /**
         * showResponseButtons has already made both buttons visible. This clears the tints and
         * icon filters and resets the text colours that a recycled row may still carry from an
         * acknowledged message.
         */
        private void setMessageNotAcknowledged() {
            binding.okResponseContainer.setBackgroundTintList(null);
            binding.okText.setTextColor(mContext.getResources().getColor(R.color.bluish_gray));
            binding.okIcon.setColorFilter(null);
            binding.nokResponseContainer.setVisibility(View.VISIBLE);
            binding.nokResponseContainer.setBackgroundTintList(null);
            binding.nokText.setTextColor(mContext.getResources().getColor(R.color.bluish_gray));
            binding.nokIcon.setColorFilter(null);
        }

        /**
         * Only the chosen answer stays visible, tinted green. The NOK button is removed with GONE,
         * so the OK button can take its space.
         */
        private void setMessageAcknowledgedOK() {
            binding.okResponseContainer.setVisibility(View.VISIBLE);
            binding.okResponseContainer.setBackgroundTintList(ColorStateList.valueOf(mContext.getResources().getColor(R.color.ok_bg_light_green)));
            binding.okText.setTextColor(mContext.getResources().getColor(R.color.ok_text_green));
            binding.okIcon.setColorFilter(mContext.getResources().getColor(R.color.ok_text_green));
            binding.nokResponseContainer.setVisibility(View.GONE);
        }

        /**
         * Mirror of the OK case: the NOK button is tinted red and the OK button is removed.
         */
        private void setMessageAcknowledgedNOK() {
            binding.nokResponseContainer.setVisibility(View.VISIBLE);
            binding.nokResponseContainer.setBackgroundTintList(ColorStateList.valueOf(mContext.getResources().getColor(R.color.nok_bg_light_red)));
            binding.nokText.setTextColor(mContext.getResources().getColor(R.color.nok_text_red));
            binding.nokIcon.setColorFilter(mContext.getResources().getColor(R.color.nok_text_red));
            binding.okResponseContainer.setVisibility(View.GONE);
        }

        private void setChatMessageCount() {
            int number = mMessage.getUnread_chat_messages();
            if (number > 0) {
                // Locale.ENGLISH keeps the digits ASCII whatever the device locale is. A count of
                // 0 or less hides the badge.
                binding.chatCounter.setText(String.format(Locale.ENGLISH, "%d", number));
                binding.chatCounterContainer.setVisibility(View.VISIBLE);
            } else {
                binding.chatCounterContainer.setVisibility(View.INVISIBLE); //we want to reserve the needed space for the container to be displayed
            }
        }

        /**
         * Report rows show the translated status, plus a deadline only when it is a positive unix
         * time. A deadline of 0 means none, and both deadline views are hidden.
         */
        private void setReportDetails() {
            if (mMessage.hasReport()) {
                binding.reportIcon.setVisibility(View.VISIBLE);
                binding.reportDetailsGrid.setVisibility(View.VISIBLE);
                String statusName = mMessage.translatedStatusName(mContext);
                binding.reportStatusText.setText(statusName);
                if (mMessage.getReportDeadline() > 0L) {
                    String deadlineText = TimeUtils.unixTimeToLocalizedString(mContext, mMessage.getReportDeadline());
                    binding.reportDeadlineLabel.setVisibility(View.VISIBLE);
                    binding.reportDeadline.setText(deadlineText);
                    binding.reportDeadline.setVisibility(View.VISIBLE);
                } else {
                    binding.reportDeadlineLabel.setVisibility(View.GONE);
                    binding.reportDeadline.setVisibility(View.GONE);
                }
            } else {
                binding.reportIcon.setVisibility(View.GONE);
                binding.reportDetailsGrid.setVisibility(View.GONE);
            }
        }

        /**
         * Counters need response privileges as well as visible responses. They are hidden with
         * INVISIBLE rather than GONE, as the existing comment explains.
         */
        private void setResponseCounters() {
            if (mMessage.isHideResponses() || !mMessage.isResponse_privileges()) {
                hideResponseCounters();
                return;
            }
            showResponseCounters();
            setResponseCounterValues();
        }

        private void hideResponseCounters() {
            binding.okResponseCounter.setVisibility(View.INVISIBLE); //we want to reserve the needed space for the counters to be displayed
            binding.nokResponseCounter.setVisibility(View.INVISIBLE);
            binding.noResponseCounter.setVisibility(View.INVISIBLE);
            binding.notSentCounter.setVisibility(View.INVISIBLE);
            binding.messageResponseCounter.setVisibility(View.INVISIBLE);
        }

        private void showResponseCounters() {
            binding.okResponseCounter.setVisibility(View.VISIBLE);
            binding.nokResponseCounter.setVisibility(View.VISIBLE);
            binding.noResponseCounter.setVisibility(View.VISIBLE);
            binding.notSentCounter.setVisibility(View.VISIBLE);
            // The message-response counter is the only one removed entirely when its count is 0;
            // the other four stay visible even at zero.
            binding.messageResponseCounter.setVisibility(mMessage.getMessageAckCount() > 0 ? View.VISIBLE : View.GONE);
        }

        private void setResponseCounterValues() {
            binding.okResponseCounter.setText(String.format(Locale.ENGLISH, "%d", mMessage.getOkAckCount()));
            binding.nokResponseCounter.setText(String.format(Locale.ENGLISH, "%d", mMessage.getNokAckCount()));
            binding.noResponseCounter.setText(String.format(Locale.ENGLISH, "%d", mMessage.getNoResponseAckCount()));
            binding.notSentCounter.setText(String.format(Locale.ENGLISH, "%d", mMessage.getNotSentAckCount()));
            binding.messageResponseCounter.setText(String.format(Locale.ENGLISH, "%d", mMessage.getMessageAckCount()));
        }

        private void setContinuationMessageIndicator() {
            // Shown only for a continuation message that has a root parent, and only when the
            // adapter has a service, which rules out adapters built with the second constructor.
            if (service != null && mMessage.isContinuationMessage() && mMessage.getRootParent() != null) {
                binding.continuationMessagesCounter.setVisibility(View.VISIBLE);
                binding.continuationMessagesCounter.setText(mMessage.getRootParent().actualCountIncludingSelf());
            } else {
                binding.continuationMessagesCounter.setVisibility(View.GONE);
            }
        }

        /**
         * Target details appear only when targeting is enabled on the message. Encrypted messages
         * skip this call and hide the target directly.
         */
        private void setTarget() {
            if (mMessage.isTarget_enabled()) {
                showTarget();
                return;
            }
            hideTarget();
        }

        private void hideTarget() {
            binding.targetName.setVisibility(View.GONE);
            binding.targetAddress.setVisibility(View.GONE);
            binding.targetIcon.setVisibility(View.GONE);
        }

        private void showTarget() {
            // The name line is formatted through the target_label string resource and hidden when
            // the name is empty. The address and icon are shown whenever targeting is on.
            if (!TextUtils.isEmpty(mMessage.getTargetName())) {
                String targetLabel = String.format(mContext.getString(R.string.target_label), mMessage.getTargetName());
                binding.targetName.setText(targetLabel);
                binding.targetName.setVisibility(View.VISIBLE);
            } else {
                binding.targetName.setVisibility(View.GONE);
            }
            binding.targetAddress.setVisibility(View.VISIBLE);
            binding.targetAddress.setText(mMessage.getFullTargetAddress());
            binding.targetIcon.setVisibility(View.VISIBLE);
        }


        private void setAreaMessageInfo() {
            // Locationless messages hide the area line. Others build a "<area label>: <location>"
            // line using mLastLocation.
            if (mMessage.isLocationless()) {
                hideAreaMessageInfo();
                return;
            }
            showAreaMessageInfo();
        }

        private void hideAreaMessageInfo() {
            binding.areaMessageLocationText.setVisibility(View.GONE);
            binding.areaMessageLocationIcon.setVisibility(View.GONE);
        }

        private void showAreaMessageInfo() {
            String areaText = mContext.getString(R.string.area_alarm) + ": ";
            areaText += Utils.formatMessageLocationString(mContext, mMessage, mLastLocation);
            binding.areaMessageLocationText.setVisibility(View.VISIBLE);
            binding.areaMessageLocationText.setText(areaText);
            binding.areaMessageLocationIcon.setVisibility(View.VISIBLE);
        }

        private void setMessageDeletion() {
            // Deletion mode swaps the message icon for the checkbox, whose state comes from
            // mSelectedList, so selections survive the notifyDataSetChanged rebinds.
            if (deleting) {
                binding.ivIcon.setVisibility(View.GONE);
                binding.deleteMessageCheckBox.setVisibility(View.VISIBLE);
                binding.deleteMessageCheckBox.setChecked(mSelectedList.contains(mMessage));
            } else {
                binding.ivIcon.setVisibility(View.VISIBLE);
                binding.deleteMessageCheckBox.setVisibility(View.GONE);
            }
        }

        // alarm levels: 1 = low, 2 = medium, 3 = high priority
        private int getBackgroundColorForAlarmLevel(final int alarm_level) {
            // Unknown levels fall back to a transparent background.
            switch (alarm_level) {
                case 1:
                    return mContext.getResources().getColor(R.color.low_priority_green);
                case 2:
                    return mContext.getResources().getColor(R.color.medium_priority_yellow);
                case 3:
                    return mContext.getResources().getColor(R.color.high_priority_red);
            }
            return mContext.getResources().getColor(R.color.bpTransparent);
        }

        /**
         * Only level 2 (yellow) gets black text; levels 1 and 3 and unknown levels get white text.
         */
        private int getTextColorForAlarmLevel(final int alarm_level) {
            switch (alarm_level) {
                case 2:
                    return mContext.getResources().getColor(R.color.black);
            }
            return mContext.getResources().getColor(R.color.white);
        }

        private void setSenderName() {
            binding.messageSenderName.setText(mMessage.getSender());
            // The sender name is bold only while the message still awaits this user's
            // acknowledgement, that is, when it is acknowledgeable and not yet acknowledged.
            if (!mMessage.isAcknowledgeable() || mMessage.isAcknowledged()) {
                binding.messageSenderName.setTypeface(null, Typeface.NORMAL);
            } else {
                binding.messageSenderName.setTypeface(null, Typeface.BOLD);
            }
        }

        private void setSenderCompany() {
            String senderCompany = mMessage.getSenderCompany(mContext);
            if (!TextUtils.isEmpty(senderCompany)) {
                // Wraps the company in parentheses. An empty company clears the text so that a
                // recycled row does not keep another message's company.
                senderCompany = "(" + senderCompany + ")";
                binding.messageSenderCompany.setText(senderCompany);
                setCompanyTextViewMaxWidth();
            } else {
                binding.messageSenderCompany.setText("");
            }
        }

        /**
         * Caps the company view at half the screen width, so 1080 px gives 540 px, leaving room
         * for the sender name on the same line.
         */
        private void setCompanyTextViewMaxWidth() {
            int screenWidthPx = DeviceUtils.screenWidth(mContext);
            binding.messageSenderCompany.setMaxWidth(screenWidthPx / 2);
        }
    }

    /**
     * Drives the multi-select toolbar that is started from the long-press menu. Destroying the
     * mode, whether by the user or by mode.finish() after a delete, always runs stopAction.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.message_list_multiselect_action_menu, menu);
            setActionModeIconColors(menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false because the menu is not changed after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_delete:
                    removeMessages(mode);
                    break;
                default:
                    break;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            stopAction();
        }

    };

    /**
     * Sorts the selection into messages from companies where the user is a sender or staff member
     * and all others. For example, if the user is staff only in company 7, selected messages from
     * companies 7 and 9 split into one with permission and one without.
     */
    public void removeMessages(final ActionMode mode) {
        ListCompany companys[] = UserResponse.activeCompanies(parentActivity);
        List<Alarm> messagesWithPermission = new ArrayList<>();
        List<Alarm> messagesWithoutPermission = new ArrayList<>();
        for (Alarm message : mSelectedList) {
            boolean hasPermission = false;
            for (ListCompany company : companys) {
                if (company.isMessageSender || company.isStaff) {
                    if (message.getCompanyId() == company.getId()) {
                        hasPermission = true;
                    }
                }
            }
            if (hasPermission) {
                messagesWithPermission.add(message);
            } else {
                messagesWithoutPermission.add(message);
            }

        }
        // With no permitted messages, only deletion on this device is offered, through a single
        // yes/cancel prompt.
        if (messagesWithPermission.size() == 0) {
            ThemeColorDialogBuilder builder = new ThemeColorDialogBuilder(parentActivity);
            builder.setMessage(mContext.getString(R.string.confirm_delete_messages_dialog_prompt))
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                        prepareMessageDelete(false);
                        mode.finish();
                    })
                    .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    });
            builder.show();
            return;
        }

        // confirmBuilder is shared by the "all" and "yourself" branches. Only one of them runs per
        // dialog, and each sets its own title and buttons before showing it.
        ThemeColorDialogBuilder builder = new ThemeColorDialogBuilder(parentActivity);
        ThemeColorDialogBuilder confirmBuilder = new ThemeColorDialogBuilder(parentActivity);

        // Cancel sits on the positive button, "delete everywhere" on the negative button and
        // "delete for yourself" on the neutral button.
        builder.setMessage(parentActivity.getString(R.string.dialog_remove_messages_message))
                .setPositiveButton(R.string.cancel, (dialog, which) -> {
                })
                .setNegativeButton(parentActivity.getString(R.string.dialog_remove_messages_button_all), (dialog, which) -> {
                    // Before deleting everywhere, the user is shown each selected message they
                    // lack rights for, one per line as "title - description". Confirming still
                    // passes the whole selection with onAllDevices true.
                    if (messagesWithoutPermission.size() != 0) {
                        StringBuilder list = new StringBuilder();
                        for (Alarm message : messagesWithoutPermission) {
                            list.append(message.getTitle()).append(" - ").append(message.getDescription()).append("\n");
                        }
                        confirmBuilder.setTitle(mContext.getString(R.string.confirm_delete_messages_dialog_prompt_all))
                                .setMessage(parentActivity.getString(R.string.dialog_remove_messages_missing_permissions, list.toString()))
                                .setPositiveButton(R.string.yes, (confirmDialog, confirmWhich) -> {
                                    prepareMessageDelete(true);
                                    mode.finish();
                                })
                                .setNegativeButton(R.string.cancel, (confirmDialog, confirmWhich) -> {
                                }).show();
                    } else {
                        confirmBuilder.setTitle(mContext.getString(R.string.confirm_delete_messages_dialog_prompt_all))
                                .setPositiveButton(R.string.yes, (confirmDialog, confirmWhich) -> {
                                    // Deletion runs before mode.finish() because finishing the
                                    // action mode triggers stopAction, which clears mSelectedList.
                                    prepareMessageDelete(true);
                                    mode.finish();
                                })
                                .setNegativeButton(R.string.cancel, (confirmDialog, confirmWhich) -> {
                                }).show();
                    }
                })
                .setNeutralButton(parentActivity.getString(R.string.dialog_remove_messages_button_yourself), (dialog, which) -> {
                    confirmBuilder.setTitle(mContext.getString(R.string.confirm_delete_messages_dialog_prompt))
                            .setPositiveButton(R.string.yes, (confirmDialog, confirmWhich) -> {
                                prepareMessageDelete(false);
                                mode.finish();
                            })
                            .setNegativeButton(R.string.cancel, (confirmDialog, confirmWhich) -> {
                            }).show();
                });
        builder.show();
    }

    /**
     * Delegates directly. onAllDevices selects whether AlarmDataService deletes only locally or
     * everywhere.
     */
    private void prepareMessageDelete(boolean onAllDevices) {
        deleteSelectedMessages(onAllDevices);
    }

    private void deleteSelectedMessages(boolean onAllDevices) {
        // Receives the shared selection list itself, not a copy taken here.
        AlarmDataService.getInstance().delete(mSelectedList, onAllDevices);
    }

    /**
     * Leaves deletion mode: it tells a MessageListActivity host to stop its action mode, clears
     * the selection and re-binds all rows so that icons replace checkboxes. The early return makes
     * repeated calls, such as the one from onDestroyActionMode, do nothing.
     */
    public void stopAction() {
        if (!deleting) return;
        deleting = false;
        if (parentActivity instanceof MessageListActivity) {
            ((MessageListActivity) parentActivity).stopActionMode();
        }
        mSelectedList.clear();
        notifyDataSetChanged();
    }

    /**
     * Uses the root parent's recursive count when one is given, otherwise the item's own unread
     * chat count.
     */
    protected int getUnread(Alarm item, Alarm rootParent) {
        if (rootParent != null) {
            return rootParent.getRecursiveUnreadChatMessages();
        } else {
            return item.getUnread_chat_messages();
        }
    }

    /**
     * The long-press menu choices. Each one maps to a title in MessageListMenuItem and a branch in
     * the dialog's click handler.
     */
    private enum Action {
        REMOVE_MESSAGES,
        AUTO_DOWNLOAD_ATTACHMENTS,
        DO_NOT_AUTO_DOWNLOAD_ATTACHMENTS
    }

    /**
     * Pairs an Action with its localized title. toString returns the title because ArrayAdapter
     * displays each item's toString in the dialog list.
     */
    private class MessageListMenuItem {

        String title;
        Action type;

        private MessageListMenuItem(Action type) {
            this.type = type;
            switch (type) {
                case REMOVE_MESSAGES:
                    title = parentActivity.getString(R.string.dialog_remove_messages);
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
