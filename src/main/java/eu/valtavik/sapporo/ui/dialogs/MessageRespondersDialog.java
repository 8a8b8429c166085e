/*
 * Shows an AlertDialog that lists the users a message went to, together with each user's
 * acknowledgement response, and lets them be selected, searched and filtered by response. The
 * constructor builds and shows the whole dialog, so creating an instance is enough to display it.
 * It then calls loadUsersAndAcks, which fetches acknowledgements from the REST API and, if that
 * fails and the company allows local saving, from the local database. insertAckListint turns the
 * acknowledgements into the shared userList, hands it to UserListAdapter and reapplies the current
 * filter. A local broadcast receiver reloads the list on "update_reply_counter" and is
 * unregistered when the dialog is dismissed or cancelled.
 */
package eu.valtavik.sapporo.ui.dialogs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.Alarm;
import eu.valtavik.sapporo.data.database.DatabaseHelper;
import eu.valtavik.sapporo.data.model.ChatUser;
import eu.valtavik.sapporo.data.model.MessageAcknowledgement;
import eu.valtavik.sapporo.data.model.RequestModels.GetAcknowledgementsRequest;
import eu.valtavik.sapporo.data.model.ResponseModels.MessageAcknowledgementListContainer;
import eu.valtavik.sapporo.data.model.User;
import eu.valtavik.sapporo.interfaces.IcontactActions;
import eu.valtavik.sapporo.misc.CustomLinearLayoutManager;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.utils.PermissionUtils;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;
import eu.valtavik.sapporo.rest.RetrofitClient;
import eu.valtavik.sapporo.ui.adapter.EndlessScrollListener;
import eu.valtavik.sapporo.ui.adapter.UserListAdapter;
import eu.valtavik.sapporo.ui.views.ThemeColorDialogBuilder;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class MessageRespondersDialog {

    private AlertDialog dialog;
    private Activity activity;
    private Alarm message;
    private UserListAdapter userListAdapter;
    /**
     * Rebuilt from scratch by addAcks on every load, and the adapter's mList is pointed at this
     * same list instance in insertAckListint.
     */
    private List<User> userList = new ArrayList<>();
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private EditText searchField;
    private LinearLayout chooseAllContainer;
    /**
     * Chooses the button set in the constructor's switch: 2, 3 and 4 each get their own buttons,
     * and any other value gets none. Type 4 also passes false as the adapter's second argument,
     * while every other type passes true.
     */
    private int type;
    private IcontactActions callback;
    private DialogBroadcastInterface broadcastInterface;
    /**
     * Lets unregisterReceiver run more than once, from both the dismiss and the cancel listener,
     * with only the first call doing anything.
     */
    private boolean receiverRegistered = false;
    private RadioGroup radioGroup;


    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.v("Update message's responses");
            // The filter also matches "continuation_message" and "remote_alarm_delete", but those
            // actions only reach the log line above and do not trigger a reload.
            if ("update_reply_counter".equals(intent.getAction())) {
                loadUsersAndAcks();
            }
        }
    };

    /**
     * Delegates with showChatAliases set to false.
     */
    public MessageRespondersDialog(Activity activity, IcontactActions callback, String dialogTitle, Alarm message, int type) {
        this(activity, callback, dialogTitle, message, type, false);
    }

    public MessageRespondersDialog(Activity activity, IcontactActions callback, String dialogTitle, Alarm message, int type, boolean showChatAliases) {
        this.activity = activity;
        this.callback = callback;
        this.message = message;
        this.type = type;
        // A host activity that implements DialogBroadcastInterface is told when the receiver is
        // registered and unregistered, so it can keep track of it.
        if (activity instanceof DialogBroadcastInterface) {
            broadcastInterface = (DialogBroadcastInterface) activity;
        }

        // The adapter starts with the current, empty userList. Its list reference is replaced
        // after each load in insertAckListint.
        userListAdapter = new UserListAdapter(activity, type != 4, userList, showChatAliases, message.isHideResponses());

        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_send_continuation_message, null);

        chooseAllContainer = (LinearLayout)view.findViewById(R.id.choose_all_container);

        //Reload the responses whenever the reply counter changes
        IntentFilter filter = new IntentFilter("continuation_message");
        filter.addAction("update_reply_counter");
        filter.addAction("remote_alarm_delete");

        // The receiver is registered with LocalBroadcastManager, so it only gets broadcasts sent
        // within the app process. The flag pairs this call with unregisterReceiver.
        if (!receiverRegistered) {
            LocalBroadcastManager.getInstance(activity)
                    .registerReceiver(mBroadcastReceiver, filter);
            receiverRegistered = true;
            if (broadcastInterface != null) {
                broadcastInterface.addBroadcastReceiver(mBroadcastReceiver);
            }
            Log.d("MessageResponderDialog", "broadcast receiver registered ");
        }

        ThemeColorDialogBuilder dialogBuilder = new ThemeColorDialogBuilder(activity);
        // Both dismiss and cancel unregister the receiver, and receiverRegistered makes the second
        // of the two calls a no-op.
        dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                unregisterReceiver();
            }
        });

        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                unregisterReceiver();
            }
        });

        TextView title = new TextView(activity);
        title.setText(dialogTitle);
        title.setTextColor(Color.BLACK);
        title.setTextSize(20);
        title.setGravity(Gravity.CENTER);
        title.setPadding(4, 4, 4, 4);

        dialogBuilder.setCustomTitle(title);
        dialogBuilder.setView(view);

        switch (type) {
            case 2:
                // Type 2: the positive button passes the adapter's selected users to the callback
                // with code 2. Staff users also get a neutral button that closes this dialog and
                // opens AddContactDialog with type 2 for the same message.
                dialogBuilder.setPositiveButton(R.string.positive, (dialogInterface, i) -> callback.contactsResult(userListAdapter.getSelecteds(), 2));

                if (PreferencesHelper.getIsStaff(activity)) {
                    dialogBuilder.setNeutralButton(activity.getResources().getString(R.string.dialog_continuationMessage_show_all), (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                        AddContactDialog addContactDialog = new AddContactDialog(activity, callback, null, activity.getResources().getString(R.string.dialog_choose_continuation_messsage_recipients), message, 2, false);
                    });
                }
                break;
            case 3:
                // Type 3: the positive button, labelled delete, reports the selection with code 3.
                // The neutral button closes this dialog and opens a new type 4 instance for the
                // same message.
                dialogBuilder.setPositiveButton(activity.getResources().getString(R.string.delete), (dialogInterface, i) -> {
                    callback.contactsResult(userListAdapter.getSelecteds(), 3);
                });
                dialogBuilder.setNeutralButton(activity.getString(R.string.action_return), (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    MessageRespondersDialog dialog = new MessageRespondersDialog(activity, callback, activity.getResources().getString(R.string.title_message_recipients), message, 4, showChatAliases);
                });
                break;
            case 4:
                // Type 4 hides the select-all and unselect-all container. Its buttons are added
                // only when the user's privilege for the message's company is at least 1.
                chooseAllContainer.setVisibility(View.GONE);
                if (message != null) {
                    int currentPrivilege = PreferencesHelper.getPrivilegeFor(activity, message.getCompanyId());
                    if (currentPrivilege >= 1) {
                        // Copies the current userList into ChatUser objects and passes them to
                        // AddContactDialog with type 1.
                        dialogBuilder.setPositiveButton(activity.getResources().getString(R.string.dialog_action_add_users), (dialogInterface, i) -> {
                            List<ChatUser> userList = new ArrayList<>();
                            for(User user : this.userList) {
                                userList.add(new ChatUser(user));
                            }
                            AddContactDialog dialog = new AddContactDialog(activity, callback, userList, activity.getResources().getString(R.string.dialog_action_add_users_to_message), message, 1, showChatAliases);
                        });
                        // Closes this dialog and reopens the list as type 3, where the positive
                        // button reports the chosen users for deletion.
                        dialogBuilder.setNegativeButton(activity.getResources().getString(R.string.action_remove_users), (dialogInterface, i) -> {
                            dialogInterface.dismiss();
                            MessageRespondersDialog dialog = new MessageRespondersDialog(activity, callback, activity.getResources().getString(R.string.dialog_delete_users_from_message), message, 3, showChatAliases);
                        });
                    }
                }
                break;
        }

        // The dialog is created here but not shown until every view below has been wired.
        dialog = dialogBuilder.create();

        dialog.onDetachedFromWindow();

        searchField = view.findViewById(R.id.dialog_contact_search_searchField);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The raw search text goes straight to the adapter's filter. updateAdapterFilter
                // re-runs the same filter with this text, so the search and the acknowledgement
                // key always apply together.
                userListAdapter.getFilter().filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        ThemeUtils.setThemeColorToViewWithWhiteBackground(activity, searchField);

        CustomLinearLayoutManager mLayoutManager = new CustomLinearLayoutManager(activity);
        recyclerView = view.findViewById(R.id.dialog_contact_search_recyclerView);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(userListAdapter);
        recyclerView.addOnScrollListener(new EndlessScrollListener(mLayoutManager, () -> true) {
            @Override
            public void onLoadMore(int current_page, int totalItemsCount) {

            }
        });

        swipeRefreshLayout = view.findViewById(R.id.dialog_contact_search_swipeRefresh);
        // Pull-to-refresh is turned off, and reloads come only from the broadcast receiver.
        swipeRefreshLayout.setEnabled(false);

        Button selectAllButton = (Button) view.findViewById(R.id.button_select_all);
        int backgroundColor = ThemeUtils.getThemeBackgroundColor(activity);
        selectAllButton.setTextColor(backgroundColor);
        Button unSelectAllButton = (Button) view.findViewById(R.id.button_unselect_all);
        unSelectAllButton.setTextColor(backgroundColor);
        CheckBox onlyOriginalReceiversCheckBox = (CheckBox) view.findViewById(R.id.checkbox_only_original_receivers);
        radioGroup = (RadioGroup) view.findViewById(R.id.radiogroup_ack_filter);

        //Filters the message recipients by their acknowledgement
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each radio button maps to a filter key for UserListAdapter.setFilter: "ok",
                // "nok", an empty string for no answer, and "only_responders" for the all button.
                switch (checkedId) {

                    case R.id.checkbox_answered_ok:
                    // The radio button is now selected
                        setCustomBackgroundColorOnRadioButtons(checkedId);
                        updateAdapterFilter("ok");
                        break;
                    case R.id.checkbox_answered_nok:
                        setCustomBackgroundColorOnRadioButtons(checkedId);
                        updateAdapterFilter("nok");
                        break;
                    case R.id.checkbox_answered_no_answer:
                        setCustomBackgroundColorOnRadioButtons(checkedId);
                        updateAdapterFilter("");
                        break;
                    case R.id.checkbox_answered_all:
                        setCustomBackgroundColorOnRadioButtons(checkedId);
                        updateAdapterFilter("only_responders");
                        break;
                }
            }
        });

        //When checked show all users and disable the acknowledgement filter, otherwise restore the selected filter
        onlyOriginalReceiversCheckBox.setOnClickListener(view1 -> {
                // "all_users" overrides the acknowledgement key. The radios are disabled so they
                // cannot change the filter while the box is checked.
                if (onlyOriginalReceiversCheckBox.isChecked()) {
                    updateAdapterFilter("all_users");
                    for (int i = 0; i < radioGroup.getChildCount(); i++) {
                        radioGroup.getChildAt(i).setEnabled(false);
                    }
                } else {
                    // On unchecking, the radios are re-enabled and the key of whichever one is
                    // checked is reapplied, using the same mapping as the radio listener.
                    for (int i = 0; i < radioGroup.getChildCount(); i++) {
                        radioGroup.getChildAt(i).setEnabled(true);
                        if (((RadioButton)radioGroup.getChildAt(i)).isChecked()) {
                            switch (radioGroup.getChildAt(i).getId()) {
                                case R.id.checkbox_answered_ok:
                                    updateAdapterFilter("ok");
                                    break;
                                case R.id.checkbox_answered_nok:
                                    updateAdapterFilter("nok");
                                    break;
                                case R.id.checkbox_answered_no_answer:
                                    updateAdapterFilter("");
                                    break;
                                case R.id.checkbox_answered_all:
                                    updateAdapterFilter("only_responders");
                                    break;
                            }
                        }
                    }
                }
            });
            onlyOriginalReceiversCheckBox.setVisibility(View.GONE);

        //the acknowledgement filter is hidden when the message hides its responses
        if (message != null && message.isHideResponses()) {
            radioGroup.setVisibility(View.GONE);
        }


        //Used to choose all the current (filtered or unfiltered) message receivers
        selectAllButton.setOnClickListener(v -> {
            userListAdapter.selectAll();
        });

        //Used to reset the current (filtered or unfiltered) message receivers' choices
        unSelectAllButton.setOnClickListener(v -> {
            userListAdapter.unSelectAll();
        });

        // The dialog is shown before getButton and radioGroup.check, because AlertDialog only
        // builds its buttons and content when shown, and setCustomBackgroundColorOnRadioButtons
        // looks the radio up through dialog.findViewById.
        dialog.show();

        // Checking a radio here fires the listener, which sets the initial filter to
        // "only_responders" and tints that button.
        radioGroup.check(R.id.checkbox_answered_all);

        //both positive and negative buttons (OK and Abort) are disabled until the users and acknowledgements are loaded
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);

        // This first load runs after the buttons are disabled, and only a successful network load
        // turns them back on.
        loadUsersAndAcks();
    }

    private void addAcks(List<MessageAcknowledgement> acks) {
        // Each acknowledgement becomes one User, in the server's order. The list is replaced
        // instead of appended to, so a reload never keeps stale entries.
        userList = new ArrayList<>();
        for (MessageAcknowledgement ack : acks) {
            userList.add(new User(ack.getUser(), ack.getRecipent(), ack.getRecipentWithAlias(), ack.getChatAlias(), ack.getResponse()));
        }
    }

    /**
     * Appends only users whose id is not already in userList. Each addition scans the whole list
     * through contains, so adding m users to n costs about n times m comparisons.
     */
    private void addAll(List<User> addings) {
        for (User user : addings) {
            if (!contains(user)) {
                userList.add(user);
            }
        }
    }

    private boolean contains(User chatUser) {
        for (int x = 0; x < userList.size(); x++) {
            // Ids are compared with ==, so two users count as the same exactly when getId returns
            // equal values.
            if (userList.get(x).getId() == chatUser.getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The request runs on the io scheduler and its result is observed on the main thread, so both
     * handlers can update views directly. A null message returns before any request is made.
     */
    public void loadUsersAndAcks() {
        RetrofitClient retrofitClient = RetrofitClient.getInstance(activity);
        if (message == null) {
            return;
        }

        //load acks from the an alarm chat
        retrofitClient.getApi().getMessageAcknowledgements(new GetAcknowledgementsRequest(message.getId(), false, false))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        (MessageAcknowledgementListContainer container) -> {
                            // On success the list is replaced first, and only then are the
                            // positive and negative buttons enabled.
                            insertAckListint(container.getAcks());
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
                        }, (Throwable error) -> {
                            // Reads the field into a local and stops if it is null, so no toast or
                            // database call is made without an activity.
                            Activity activity = this.activity;
                            if (activity == null) {
                                return;
                            }

                            // The fallback to locally saved acknowledgements is used only when the
                            // message's company permits local saving. Otherwise the user only sees
                            // a failure toast.
                            if (PermissionUtils.isLocalSaveAllowedForCompany(activity, message.getCompanyId())) {
                                loadAcksFromDB();
                            } else {
                                Toast.makeText(MessageRespondersDialog.this.activity, R.string.toast_loading_attendees_failed, Toast.LENGTH_LONG).show();
                            }
                        }
                );

    }

    //load acks from the database
    private void loadAcksFromDB() {
        DatabaseHelper.getInstance(activity)
                .getAlarmAcknowledgements(message.getId())
                .subscribe(
                        acks -> {
                            // With local data the positive and negative buttons are explicitly
                            // kept disabled. The list can be viewed and filtered, but no action
                            // can be taken on it, and the toast tells the user that local data is
                            // shown.
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
                            insertAckListint(acks);
                            if (activity != null) {
                                Toast.makeText(MessageRespondersDialog.this.activity, R.string.error_useLocalDataNetworkError, Toast.LENGTH_LONG).show();
                            }
                        }, error -> {
                            if (activity != null) {
                                Toast.makeText(MessageRespondersDialog.this.activity, R.string.toast_loading_attendees_failed, Toast.LENGTH_LONG).show();
                            }
                        });
    }

    //load userlist and acks for them
    private void insertAckListint(@NonNull List<MessageAcknowledgement> acks)
    {
        addAcks(acks);
        // The new empty list is immediately replaced by userList, so the adapter and the dialog
        // share one list instance after every load.
        userListAdapter.mList = new ArrayList<>();
        userListAdapter.mList = userList;
        userListAdapter.userDataRetrieved();
        // Reapplies the adapter's current ack_filter, so the chosen radio or the "all_users" state
        // survives a reload triggered by the broadcast.
        updateAdapterFilter(userListAdapter.ack_filter);
    }

    // filter responders by acknowledgement type
    private void updateAdapterFilter(@NonNull String filter)
    {
        // Sets the acknowledgement key, then filters again with the current search text. This is
        // used both for radio changes and after each load.
        userListAdapter.setFilter(filter);
        userListAdapter.getFilter().filter(searchField.getText());
    }

    //unregister receiver and remove it from the parent
    public void unregisterReceiver() {
        // Does nothing if the receiver is not registered. On unregistering it also removes the
        // receiver from the host activity's tracking.
        if (receiverRegistered) {
            LocalBroadcastManager.getInstance(activity)
                    .unregisterReceiver(mBroadcastReceiver);
            receiverRegistered = false;
            if (broadcastInterface != null) {
                broadcastInterface.deleteBroadcastReceiver(mBroadcastReceiver);
            }
            Log.d("MessageResponderDialog", "broadcast receiver unregistered ");
        }
    }

    /**
     * Implemented by a host activity that wants to be told which broadcast receivers this dialog
     * registers and unregisters.
     */
    public interface DialogBroadcastInterface {
        void addBroadcastReceiver(BroadcastReceiver broadcastReceiver);
        void deleteBroadcastReceiver(BroadcastReceiver broadcastReceiver);
    }

    /**
     * Tints the checked radio's background with the theme color and clears the color filter on
     * every unchecked RadioButton in the group. The null check covers a lookup through
     * dialog.findViewById that finds no view.
     */
    private void setCustomBackgroundColorOnRadioButtons(final int checkedRadioButton) {
        RadioButton customRadioButton = dialog.findViewById(checkedRadioButton);
        if(customRadioButton != null)
        {
            Drawable drawable = customRadioButton.getBackground();
            ThemeUtils.setThemeColorToDrawable(drawable, activity);
        }

        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            if(radioGroup.getChildAt(i) instanceof RadioButton)
            {
                RadioButton radio = (RadioButton)radioGroup.getChildAt(i);
                if(!radio.isChecked())
                {
                    radioGroup.getChildAt(i).getBackground().setColorFilter(null);
                }
            }
        }
    }
}
