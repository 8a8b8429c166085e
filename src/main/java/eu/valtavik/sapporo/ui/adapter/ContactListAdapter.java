/*
 * Shows a RecyclerView list of users. Each row has a name, skills, company names and a status
 * line, and staff viewers also see mobile and web presence icons. A tap opens a native chat when
 * chat creation is enabled. A long press opens a menu of details, call, SMS and removal, as the
 * viewer's rights allow. Removal can start an action mode in which taps toggle users in the
 * selected list, and its delete button asks for confirmation before handing that list to the
 * contact data service. The selecting flag is shared by the action-mode callback, the view holders
 * and stopAction, and bind reads it to show or hide each row's checkbox. Extended statuses come
 * from the status client's cache, or are fetched asynchronously and applied on the main thread
 * only if the holder has not been rebound since.
 */
package eu.valtavik.sapporo.ui.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.model.ListCompany;
import eu.valtavik.sapporo.data.model.User;
import eu.valtavik.sapporo.data_services.ContactDataService;
import eu.valtavik.sapporo.databinding.ContactListItemBinding;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.Utils;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;
import eu.valtavik.sapporo.rest.RetrofitClient;
import eu.valtavik.sapporo.ui.activity.GenericWebViewActivity;
import eu.valtavik.sapporo.ui.activity.MessageListActivity;
import eu.valtavik.sapporo.ui.activity.NativeChatActivity;
import eu.valtavik.sapporo.ui.views.ThemeColorDialogBuilder;
import eu.valtavik.sapporo.userstatus.IStatusClient;
import eu.valtavik.sapporo.userstatus.StatusClient;
import eu.valtavik.sapporo.userstatus.UserStatus;
import eu.valtavik.sapporo.userstatus.UserStatusUiHelper;

import java.util.List;

import timber.log.Timber;

/**
 * Rows are User items bound by ContactViewHolder. The item list, selected list and context are
 * inherited from ServiceboundAdapter, which is handed the contact data service here.
 */
public class ContactListAdapter  extends ServiceboundAdapter<User, ContactListAdapter.ContactViewHolder> {

    /**
     * Entries of the long-press menu. SMS and VOICE_CALL also decide what a pick in the
     * multiple-number dialog does.
     */
    public enum Action {
        DETAILS,
        REMOVE_USERS,
        SMS,
        VOICE_CALL
    }

    private Activity parentActivity;
    /**
     * The signed-in user's id, read once at construction. onClick pairs it with the tapped user's
     * id to open a chat.
     */
    private int mId;
    /**
     * True while rows are in multi-select mode. It is set by the constructor, the action-mode
     * callback or the REMOVE_USERS entry, and after construction it is set back to false only in
     * stopAction.
     */
    private boolean selecting = false;
    /**
     * Tint for every row's selection checkbox, taken from the theme background colour.
     */
    final int themeButtonColor;
    /**
     * Returns cached extended statuses and fetches missing ones; built from the default shared
     * preferences and the REST API.
     */
    private final IStatusClient userStatusClient;
    /**
     * Status text shown while a fetch is pending, looked up once here.
     */
    private final String loadingText;
    /**
     * Fetch results are posted through this handler, so views are touched only on the main looper,
     * whichever thread completes the future.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ContactListAdapter(final Activity context, final boolean selecting) {
        super(ContactDataService.getInstance(), context);
        this.mId = PreferencesHelper.getUserId(context) ;
        this.selecting = selecting;
        this.parentActivity = context;
        themeButtonColor = ThemeUtils.getThemeBackgroundColor(context);
        userStatusClient = new StatusClient(
                PreferenceManager.getDefaultSharedPreferences(context),
                RetrofitClient.getInstance(context).getApi()
        );
        this.loadingText = parentActivity.getString(R.string.loading);
    }

    /**
     * Starts in browsing mode: taps open chats until an action mode begins.
     */
    public ContactListAdapter(final Activity context) {
        this(context, false);
    }

    /**
     * Returns the live selected list itself, so callers see later toggles and the clear done in
     * stopAction.
     */
    public List<User> getSelecteds() {
        return this.mSelectedList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        // Inflated with no parent view. The checkbox tint is set once per holder here, not on
        // every bind.
        ContactListItemBinding binding = ContactListItemBinding.inflate(LayoutInflater.from(mContext));
        binding.cbDeleteUser.setButtonTintList(ColorStateList.valueOf(themeButtonColor));
        return new ContactViewHolder(binding);
    }

    @Override
    public void onBindItemViewHolder(ContactViewHolder holder, int position) {
        holder.bind(mList.get(position));
    }

    /**
     * Callback for the multi-select mode started from the REMOVE_USERS entry. Both its delete item
     * and its teardown end in stopAction.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.message_list_multiselect_action_menu, menu);
            // Keeps taps toggling the selection for as long as the mode is shown.
            selecting = true;
            setActionModeIconColors(menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False reports the menu as unchanged, so nothing is refreshed when the mode is
            // invalidated.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Only the delete item is handled. Deletion runs only on the positive button; cancel
            // leaves the mode and the selection as they are.
            if (item.getItemId() == R.id.action_delete) {
                ThemeColorDialogBuilder builder = new ThemeColorDialogBuilder(mContext);
                builder.setMessage(mContext.getString(R.string.confirm_delete_users_dialog_prompt));
                builder.setPositiveButton(R.string.yes, (dialog, which) -> {
                    deleteSelectedUsers();
                });
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();
                return true;
            } else return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode closes, including the close button. stopAction's guard makes a
            // repeated call do nothing.
            stopAction();
        }
    };

    private void deleteSelectedUsers() {
        // The delete call must come before stopAction, which clears this same list.
        ContactDataService.getInstance().delete(mSelectedList);
        stopAction();
    }

    public void stopAction() {
        // The guard makes repeat calls no-ops, for example when ending the mode leads back here
        // through onDestroyActionMode.
        if (!selecting) return;
        // Cleared before the activity is asked to end the mode, so a re-entrant call returns at
        // the guard above.
        selecting = false;
        // The mode can be ended from here only in MessageListActivity. In other activities the
        // flag and selection are still reset.
        if (parentActivity instanceof MessageListActivity) {
            ((MessageListActivity) parentActivity).stopActionMode();
        }
        mSelectedList.clear();
        // A full refresh hides every checkbox, because bind shows them only while selecting.
        notifyDataSetChanged();
    }

    /**
     * Starts ACTION_SENDTO with an sms: URI built from the number; no message body is added.
     */
    private static void sendSMS(final Context context, final String phonenumber) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("vnd.android-dir/mms-sms");
        intent.setData(Uri.parse("sms:" + phonenumber));
        context.startActivity(intent);
    }

    /**
     * ACTION_DIAL only prefills the dialer, so the user still places the call.
     */
    private static void call(final Context context, final String phonenumber) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phonenumber));
        context.startActivity(intent);
    }

    /**
     * Entry of the number-picker dialog. The ArrayAdapter displays toString, so the title carries
     * the primary marker while phone_number stays the bare number that is dialed.
     */
    private class PhoneNumber {

        private PhoneNumber(String phone_number, boolean is_primary) {
            // The result of Utils.getCallNumber is both shown and dialed.
            this.phone_number = Utils.getCallNumber(phone_number);
            if (is_primary) {
                // A primary number is shown as "<number> (<primary label>)", with the label coming
                // from resources.
                this.phone_number_title = String.format(
                        "%s (%s)", this.phone_number, mContext.getString(R.string.dialog_primary_phonenumber));
            } else {
                this.phone_number_title = this.phone_number;
            }
        }

        String phone_number;
        String phone_number_title;

        @Override
        public String toString() {
            return phone_number_title;
        }

    }

    /**
     * Builds a picker of the user's numbers. type chooses both the title wording and whether a
     * pick dials or opens SMS.
     */
    private void showMultiplePhoneNumberDialog(User user, Action type) {
        ThemeColorDialogBuilder builder = new ThemeColorDialogBuilder(mContext);
        // Any type other than SMS gets the call wording.
        final int actionStringId = type == Action.SMS ?
                R.string.dialog_multiple_phonenumbers_sms :
                R.string.dialog_multiple_phonenumbers_call;

        builder.setTitle(mContext.getString(R.string.dialog_multiple_phonenumbers, mContext.getString(actionStringId)));

        ArrayAdapter<PhoneNumber> phoneNumberAdapter = new ArrayAdapter<>(
                mContext, android.R.layout.select_dialog_item);

        String primary_phone_number = user.getPhone_number();

        // A null or empty primary is skipped, so the list may hold only secondary numbers.
        if (!TextUtils.isEmpty(primary_phone_number)) {
            phoneNumberAdapter.add(new PhoneNumber(primary_phone_number, true));
        }

        // Secondary numbers follow the primary in their stored order.
        for (String secondary_phone_number : user.getSecondaryPhoneNumbers()) {
            phoneNumberAdapter.add(new PhoneNumber(secondary_phone_number, false));
        }

        builder.setNegativeButton(mContext.getString(R.string.cancel), null);
        builder.setAdapter(phoneNumberAdapter, (dialog, which) -> {
            PhoneNumber number = phoneNumberAdapter.getItem(which);
            if (number == null) {
                return;
            }
            // Only VOICE_CALL and SMS act; any other type closes the dialog without doing
            // anything.
            switch (type) {
                case VOICE_CALL:
                    call(mContext, number.phone_number);
                    break;
                case SMS:
                    sendSMS(mContext, number.phone_number);
                    break;
            }
        });

        builder.show();
    }

    /**
     * Long-press menu entry. toString supplies the label that the ArrayAdapter shows, and type
     * drives the click switch.
     */
    private class ContactMenuItem {
        String title;
        Action type;

        private ContactMenuItem(Action type) {
            this.type = type;
            switch (type) {
                case DETAILS:
                    title = mContext.getResources().getString(R.string.action_view_details);
                    break;
                case VOICE_CALL:
                    title = mContext.getResources().getString(R.string.call);
                    break;
                case SMS:
                    title = mContext.getResources().getString(R.string.action_send_sms);
                    break;
                case REMOVE_USERS:
                    title = mContext.getResources().getString(R.string.action_remove_users);
                    break;
            }
        }

        @Override
        public String toString() {
            return title;
        }
    }

    /**
     * A recycled row view. mUser and validityObject change on every bind, while binding stays the
     * same for the holder's lifetime.
     */
    public class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private User mUser;
        /**
         * A fresh token is made on each bind. A status fetch captures it and applies its result
         * only if the token is unchanged, so a recycled row never shows an earlier user's status.
         */
        private Object validityObject;
        private ContactListItemBinding binding;

        ContactViewHolder(ContactListItemBinding binding) {
            super(binding.getRoot());
            binding.getRoot().setOnClickListener(this);
            binding.getRoot().setOnLongClickListener(this);
            this.binding = binding;
        }

        @Override
        public void onClick(View v) {
            // In selection mode a tap toggles membership instead of opening a chat. contains and
            // remove rely on User equality.
            if (selecting) {
                if (!mSelectedList.contains(mUser)) mSelectedList.add(mUser);
                else mSelectedList.remove(mUser);
                // The checkbox is set from the list rather than flipped, keeping the two in step.
                binding.cbDeleteUser.setChecked(mSelectedList.contains(mUser));
                return;
            }
            if (PreferencesHelper.chatCreationEnabledInMainCompany(mContext)) {
                // The two ids are passed smaller first, so the pair is the same whichever side
                // opens it: with mId 42 and user 17 the call gets 17, then 42.
                NativeChatActivity.start(
                        mContext,
                        0L,
                        Math.min(mId, mUser.getId()),
                        Math.max(mId, mUser.getId()),
                        0L,
                        mUser.getName());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Consumes long presses while selecting, so no menu opens.
            if (selecting) return true;
            Dialog dialog = createLongPressSelectionDialog(v);
            // The dialog is null when the viewer has no menu entries, and then nothing is shown.
            if (dialog != null) dialog.show();
            return false;
        }

        /**
         * Resets every per-row view before filling it, because recycled holders would otherwise
         * keep an earlier user's status, icons or company text.
         */
        void bind(User user) {
            // The new token comes first, so any fetch still pending for the previous user is
            // dropped when it finishes.
            this.validityObject = new Object();
            this.mUser = user;
            binding.contactListItemName.setText(user.getName());
            binding.contactListItenSkills.setText(user.getSkillsString());
            // Status starts hidden, with the placeholder icon and no tint, until one of the setup
            // methods below decides.
            binding.statusContainer.setVisibility(View.GONE);
            binding.statusIcon.setColorFilter(null);
            binding.statusIcon.setImageResource(R.drawable.ic_placeholder);
            binding.contactListItemAvailabilityIcon.setVisibility(View.INVISIBLE);

            // An extended status id takes precedence over the basic available flag.
            if (user.getExtendedStatusId() != null) {
                setUpExtendedStatus();
            }
            else {
                setUpBasicStatus();
            }

            // Company names are joined with commas inside parentheses, so companies A and B give
            // "(A, B)". A null or empty list hides the label.
            if (user.getCompanies() != null && user.getCompanies().size() > 0) {
                List<ListCompany> companies = user.getCompanies();
                int listSize = companies.size();
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < listSize; i++) {
                    if (i != 0) {
                        builder.append(", ");
                    }
                    builder.append(companies.get(i).name);
                }
                binding.companyName.setText(String.format("(%s)", builder.toString()));
                binding.companyName.setVisibility(View.VISIBLE);
            } else {
                binding.companyName.setVisibility(View.GONE);
            }

            final Resources resources = mContext.getResources();

            // Presence icons are shown only to staff viewers and are hidden for everyone else.
            if (PreferencesHelper.getIsStaff(mContext)) {
                // The mobile icon is shown for any status other than null or "none", and tinted
                // green only when the status is "online".
                if (user.getMobileStatus() != null && !user.getMobileStatus().equals("none")) {
                    binding.mobileStatus.setVisibility(View.VISIBLE);
                    binding.mobileStatus.setImageDrawable(ResourcesCompat.getDrawable(
                            resources, R.drawable.ic_contact_mobile, null));
                    binding.mobileStatus.setColorFilter(user.getMobileStatus().equals("online") ?
                            mContext.getResources().getColor(R.color.ok_green) : 0);
                } else {
                    binding.mobileStatus.setVisibility(View.GONE);
                }

                // The web online icon shows when web is online. The offline icon shows only when
                // there is neither web nor mobile presence. Otherwise, with only mobile presence,
                // the web icon is hidden.
                if (user.isWebOnline()) {
                    binding.webStatus.setVisibility(View.VISIBLE);
                    binding.webStatus.setImageDrawable(ResourcesCompat.getDrawable(
                            resources, R.drawable.ic_contact_web_online, null));
                } else if (!user.isWebOnline() &&
                        (user.getMobileStatus() == null || user.getMobileStatus().equals("none"))) {
                    binding.webStatus.setVisibility(View.VISIBLE);
                    binding.webStatus.setImageDrawable(ResourcesCompat.getDrawable(
                            resources, R.drawable.ic_contact_offline, null));
                } else {
                    binding.webStatus.setVisibility(View.GONE);
                }
            } else {
                binding.mobileStatus.setVisibility(View.GONE);
                binding.webStatus.setVisibility(View.GONE);
            }

            // The checkbox state comes from the shared selected list, so rows scrolled back into
            // view keep their checks.
            if (selecting) {
                binding.cbDeleteUser.setVisibility(View.VISIBLE);
                binding.cbDeleteUser.setChecked(mSelectedList.contains(user));
            } else {
                binding.cbDeleteUser.setVisibility(View.GONE);
            }
        }

        /**
         * Shows a cached status at once. Otherwise it shows the loading text and fetches the
         * status, which may later fall back to the basic status.
         */
        private void setUpExtendedStatus() {
            binding.statusContainer.setVisibility(View.VISIBLE);
            // Unboxed here; bind calls this only when the id is non-null.
            long statusId = mUser.getExtendedStatusId();
            UserStatus status = ContactListAdapter.this.userStatusClient.getCachedStatusById(statusId);
            if (status != null) {
                new UserStatusUiHelper(parentActivity, status).setStatus(
                        binding.statusText, binding.statusIcon);
            }
            else {
                binding.statusText.setText(ContactListAdapter.this.loadingText);
                loadStatus(statusId);
            }
        }

        /**
         * A null available flag hides the status row entirely, and true or false pick the present
         * or absent content. loadStatus also uses this as its fallback when an extended status is
         * not found.
         */
        private void setUpBasicStatus() {
            Boolean clockedIn = mUser.isAvailable();
            if (clockedIn == null) {
                binding.statusContainer.setVisibility(View.GONE);
                return;
            }

            binding.statusContainer.setVisibility(View.VISIBLE);

            if (clockedIn) {
                setBasicPresentStatusContent();
            } else {
                setBasicAbsentStatusContent();
            }
        }

        private void setBasicPresentStatusContent() {
            binding.statusText.setText(R.string.preferences_status_available);
            binding.statusIcon.setImageDrawable(
                    ResourcesCompat.getDrawable(
                            mContext.getResources(),
                            R.drawable.ic_present_circle_20dp,
                            null)
            );
        }

        private void setBasicAbsentStatusContent() {
            binding.statusText.setText(R.string.preferences_status_absent);
            binding.statusIcon.setImageDrawable(
                    ResourcesCompat.getDrawable(
                            mContext.getResources(),
                            R.drawable.ic_absent_circle_light_20dp,
                            null)
            );
        }

        /**
         * Builds the long-press menu from the viewer's rights: details for staff or for the
         * viewer's own row, call and SMS when any number exists, and removal when the viewer can
         * add users. Returns null when no entry applies.
         */
        private Dialog createLongPressSelectionDialog(View view) {
            ThemeColorDialogBuilder builder = new ThemeColorDialogBuilder(mContext);
            // The primary number, used for a direct call or SMS when the user has no secondary
            // numbers.
            final String callNumber = Utils.getCallNumber(mUser.getPhone_number());

            final ArrayAdapter<ContactMenuItem> menuAdapter = new ArrayAdapter<>(
                    mContext, android.R.layout.select_dialog_item);

            if (PreferencesHelper.getIsStaff(mContext) ||
                    mUser.getId() == PreferencesHelper.getUserId(mContext)) {
                menuAdapter.add(new ContactMenuItem(Action.DETAILS));
            }
            // Secondary numbers alone enable call and SMS even with an empty primary; those then
            // go through the picker dialog.
            if (!TextUtils.isEmpty(callNumber) || !mUser.getSecondaryPhoneNumbers().isEmpty()) {
                menuAdapter.add(new ContactMenuItem(Action.VOICE_CALL));
                menuAdapter.add(new ContactMenuItem(Action.SMS));
            }
            if (PreferencesHelper.canAddUsers(mContext)) {
                menuAdapter.add(new ContactMenuItem(Action.REMOVE_USERS));
            }

            if (menuAdapter.getCount() < 1) return null;

            builder.setAdapter(menuAdapter, (dialog, which) -> {
                ContactMenuItem item = menuAdapter.getItem(which);
                if (item == null)
                    return;
                switch (item.type) {
                    case DETAILS:
                        GenericWebViewActivity.launch(
                                mContext,
                                mUser.getName(),
                                mUser.getId(), 3);
                        break;
                    case VOICE_CALL:
                        // Any secondary number sends the action through the picker, which also
                        // lists the primary.
                        if (!mUser.getSecondaryPhoneNumbers().isEmpty()) {
                            showMultiplePhoneNumberDialog(mUser, Action.VOICE_CALL);
                        } else {
                            call(mContext, callNumber);
                        }
                        break;
                    case SMS:
                        if (!mUser.getSecondaryPhoneNumbers().isEmpty()) {
                            showMultiplePhoneNumberDialog(mUser, Action.SMS);
                        } else {
                            sendSMS(mContext, callNumber);
                        }
                        break;
                    case REMOVE_USERS:
                        // Removal enters selection mode only from MessageListActivity, and only
                        // when not already selecting.
                        if (!selecting && parentActivity instanceof MessageListActivity) {
                            // Set before onClick below, so that call toggles this row into the
                            // selection and the long-pressed user starts out selected.
                            selecting = true;
                            ((AppCompatActivity) mContext).startSupportActionMode(mActionModeCallback);
                            onClick(view);
                            // Refreshes every row so the checkboxes appear.
                            notifyDataSetChanged();
                        }
                        break;
                }
            });
            return builder.create();
        }

        /**
         * Fetches a status asynchronously. Success updates the row, a not-found failure falls back
         * to the basic status, and other failures are only logged, leaving the loading text in
         * place.
         */
        private void loadStatus(long id) {
            // The token of the bind that started this fetch, compared on the main thread before
            // any view is touched.
            final Object validityObject = this.validityObject;
            userStatusClient.getStatusById(id)
                    .thenAccept(status -> {
                        mainHandler.post(() -> {
                            if (binding != null && ContactViewHolder.this.validityObject == validityObject) {
                                new UserStatusUiHelper(parentActivity, status).setStatus(
                                        binding.statusText, binding.statusIcon);
                            }
                        });
                    })
                    .exceptionally(throwable -> {
                        // The cause is checked because the not-found exception arrives wrapped in
                        // the failure passed here.
                        if (throwable.getCause() instanceof StatusClient.StateNotFoundException) {
                            mainHandler.post(() -> {
                                if (binding != null && ContactViewHolder.this.validityObject == validityObject) {
                                    setUpBasicStatus();
                                }
                            });
                        } else {
                            Timber.w(throwable);
                        }
                        // Null completes the recovery stage; its value is not used.
                        return null;
                    });
        }
    }
}
