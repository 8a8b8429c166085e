/*
 * Shows a contact picker whose rows come from the shared ContactDataService singleton, and hands
 * the chosen contacts back through IcontactActions. The constructor registers this object as the
 * service callback, resets the service filters and exclusions, and starts a load for the selected
 * companies. It then wires the search field, paging, the present/absent counters and
 * pull-to-refresh to that same service. Load results come back through the ServiceCallback
 * methods, which refresh the adapter, counters and spinners. A second dialog edits the company
 * selection and reloads with it. The positive button returns the adapter's selections tagged with
 * the type code, and the neutral button depends on that type.
 */
package eu.valtavik.sapporo.ui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.Alarm;
import eu.valtavik.sapporo.data.model.ChatUser;
import eu.valtavik.sapporo.data.model.ListCompany;
import eu.valtavik.sapporo.data.model.User;
import eu.valtavik.sapporo.data.model.UserResponse;
import eu.valtavik.sapporo.data_services.ContactDataService;
import eu.valtavik.sapporo.data_services.ServiceCallback;
import eu.valtavik.sapporo.interfaces.IcontactActions;
import eu.valtavik.sapporo.misc.CustomLinearLayoutManager;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;
import eu.valtavik.sapporo.ui.activity.MessageActivity;
import eu.valtavik.sapporo.ui.adapter.ContactListAdapter;
import eu.valtavik.sapporo.ui.adapter.EndlessScrollListener;
import eu.valtavik.sapporo.ui.views.ThemeColorDialogBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddContactDialog implements ServiceCallback<User> {

    /**
     * Index i of companyList, companyNames and selectedBooleans always refers to the same company.
     * selectedCompanies holds the last confirmed selection, while selectedBooleans holds the live
     * checkbox state of the company chooser.
     */
    private List<ListCompany> companyList;

    private String[] companyNames;
    private boolean[] selectedBooleans;
    private HashMap<ListCompany, Boolean> selectedCompanies = new HashMap<>();
    private Activity activity;
    private IcontactActions callback;
    private ContactListAdapter contactListAdapter;
    private TextView currentCompanyButton;
    private Alarm message;
    private int type;
    /**
     * Read before initCompanies runs, because initCompanies tints the company button with it.
     */
    private final int themeButtonColor;
    private ContactDataService service;

    private EndlessScrollListener endlessScrollListener;
    private TextView presents;
    private TextView absents;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar contactsProgressbar;

    public AddContactDialog(Activity activity, IcontactActions callback, List<ChatUser> excludeds,
                            String dialogTitle, Alarm message, int type, boolean showChatAlias) {
        this.activity = activity;
        this.callback = callback;
        this.message = message;
        this.type = type;
        themeButtonColor = ThemeUtils.getThemeBackgroundColor(activity);
        service = ContactDataService.getInstance();
        // The service is a singleton, so this replaces any earlier callback and clears filters
        // left over from a previous use before this dialog's exclusions are applied.
        service.setCallback(this);
        service.clearFilters();
        service.setExcludedChatUsers(excludeds);
        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialoglayout = inflater.inflate(R.layout.dialog_contact_search, null);
        EditText searchField;
        initCompanies(dialoglayout);
        // The first load starts before the adapter and the counter and refresh views are assigned,
        // so the callbacks below null-check them.
        refreshListing();
        ThemeColorDialogBuilder builder = new ThemeColorDialogBuilder(activity);
        // Resets the service's excluded ids when the dialog closes so the next user of the
        // singleton starts clean.
        builder.setOnDismissListener(dialog -> service.setExcluded_ids(new Long[0]));
        TextView dialogTitleView = new TextView(activity);
        dialogTitleView.setText(dialogTitle);
        dialogTitleView.setTextColor(Color.BLACK);
        dialogTitleView.setTextSize(20f);
        dialogTitleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        dialogTitleView.setPadding(4, 4, 4, 4);
        builder.setCustomTitle(dialogTitleView);
        builder.setView(dialoglayout);
        contactListAdapter = new ContactListAdapter(activity, true);

        // Only types 1, 2 and 5 report a result, each passing its own type back. Any other type
        // closes without a callback.
        builder.setPositiveButton(R.string.positive, (dialogInterface, i) -> {
            switch (type) {
                case 1:
                    callback.contactsResult(contactListAdapter.getSelecteds(),
                            1);
                    break;
                case 2:
                    callback.contactsResult(contactListAdapter.getSelecteds(),
                            2);
                    break;
                case 5:
                    callback.contactsResult(contactListAdapter.getSelecteds(),
                            5);
                    break;
            }
        });
        // Continuation message scenario
        if (type == 2 && message != null) {
            if (PreferencesHelper.getIsStaff(activity)) {
                if (activity instanceof MessageActivity) {
                    builder.setNeutralButton(activity.getResources().getString(R.string.dialog_continuationMessage_show_responders), (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                        // Then call recipient list
                        new MessageRespondersDialog(activity, callback, activity.getResources().getString(R.string.dialog_choose_continuation_messsage_recipients), message, 2);
                    });
                }
            }
        } else if (type == 1) {
            // For type 1, "return" reopens the message recipients list in mode 4, passing
            // showChatAlias through.
            builder.setNeutralButton(activity.getResources().getString(R.string.action_return), (dialogInterface, i) -> {
                dialogInterface.dismiss();
                new MessageRespondersDialog(activity, callback, activity.getResources().getString(R.string.title_message_recipients), message, 4, showChatAlias);
            });
        }
        else if (type == 5) {
            builder.setNeutralButton(activity.getResources().getString(R.string.action_return), (dialogInterface, i) -> {
                dialogInterface.dismiss();
            });
        }
        final AlertDialog dialog = builder.create();
        searchField = dialoglayout.findViewById(R.id.dialog_contact_search_searchField);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit pushes the whole current text to the service as its keywords.
                service.setKeywords(searchField.getText().toString());
            }
        });
        ThemeUtils.setThemeColorToViewWithWhiteBackground(activity, searchField);
        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(activity);
        RecyclerView recyclerView = dialoglayout.findViewById(
                R.id.dialog_contact_search_recyclerView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(contactListAdapter);
        // The service's loading flag is handed to the listener. Each load-more request ignores the
        // page numbers and lets the service fetch its next page.
        endlessScrollListener = new EndlessScrollListener(layoutManager, service::isLoading) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                service.loadMore();
            }
        };
        recyclerView.addOnScrollListener(endlessScrollListener);
        presents = dialoglayout.findViewById(R.id.presentCounter);
        // filterHit switches the service to the present filter. The refresh spinner shows until
        // serviceLoadingFinished or serviceLoadingError clears it, and updateAttendance
        // re-highlights the active counter right away.
        presents.setOnClickListener(view -> {
            service.filterHit(ContactDataService.Filter.PRESENT);
            swipeRefreshLayout.setRefreshing(true);
            updateAttendance();
        });
        absents = dialoglayout.findViewById(R.id.absentCounter);
        absents.setOnClickListener(view -> {
            service.filterHit(ContactDataService.Filter.ABSENT);
            swipeRefreshLayout.setRefreshing(true);
            updateAttendance();
        });
        swipeRefreshLayout = dialoglayout.findViewById(R.id.dialog_contact_search_swipeRefresh);
        // Pull-to-refresh reloads with the currently confirmed company selection.
        swipeRefreshLayout.setOnRefreshListener(this::refreshListing);
        contactsProgressbar = dialoglayout.findViewById(R.id.contacts_progressbar);
        dialog.show();
    }

    /**
     * Uses the default title, no message and no chat alias. Type 1 reads the message id when
     * loading, so it needs the full constructor with a message.
     */
    public AddContactDialog(Activity activity, IcontactActions callback,
                            List<ChatUser> excludeds, int type) {
        this(activity, callback, excludeds, activity.getString(R.string.dialog_title_select_users), null, type, false);
    }

    @Override
    public void serviceLoadingFinished(boolean local) {
        if (contactsProgressbar != null) contactsProgressbar.setVisibility(View.GONE);
        if (contactListAdapter != null) {
            contactListAdapter.notifyDataSetChanged();
        }
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
        updateAttendance();
        if (local) ContactDataService.getInstance().showLocalDataError(activity);
        if (endlessScrollListener != null) endlessScrollListener.onScrolledAction();
    }

    @Override
    public void serviceLoadingFinished(User single) {
        if (contactsProgressbar != null) contactsProgressbar.setVisibility(View.GONE);
    }

    @Override
    public void serviceLoadingCancelled() {
    }

    @Override
    public void serviceLoadingError(Throwable error) {
        if (contactsProgressbar != null) contactsProgressbar.setVisibility(View.GONE);
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Builds the parallel company arrays from the active companies. Only the company whose id
     * equals the stored company id starts selected. If none matches, nothing is selected and the
     * first load gets an empty id list.
     */
    private void initCompanies(final View dialoglayout) {
        currentCompanyButton = dialoglayout.findViewById(R.id.dialog_button_choised_company);
        currentCompanyButton.setOnClickListener(view -> showCompanyList());
        String comName = PreferencesHelper.getCompanyName(activity);
        currentCompanyButton.setText(comName);
        currentCompanyButton.setTextColor(themeButtonColor);
        long selectedCompId = PreferencesHelper.getCompanyId(activity);
        ListCompany[] companiesT = UserResponse.activeCompanies(activity);

        companyList = new ArrayList<>();
        companyNames = new String[companiesT.length];
        selectedBooleans = new boolean[companiesT.length];

        for (int i = 0; i < companiesT.length; i++) {
            boolean selection = false;
            ListCompany comp = companiesT[i];
            if (comp.getId() == selectedCompId) {
                selection = true;
            }
            companyList.add(comp);
            selectedCompanies.put(comp, selection);
            companyNames[i] = comp.name;
            selectedBooleans[i] = selection;
        }
    }

    private void refreshListing() {
        List<Long> selectedIds = getSelectedCompanyIds();
        // Only type 1 loads in the context of a message id. Every other type passes 0.
        if (type == 1) {
            service.load(message.getId(), selectedIds);
        } else {
            service.load((long) 0, selectedIds);
        }
    }

    /**
     * Order follows HashMap iteration, not list order. For example, A (id 3, selected) and B (id
     * 7, not selected) give [3].
     */
    private List<Long> getSelectedCompanyIds() {
        List<Long> companyIds = new ArrayList<>();
        for (Map.Entry<ListCompany, Boolean> selected : selectedCompanies.entrySet()) {
            ListCompany comp = selected.getKey();
            if (selected.getValue()) {
                companyIds.add(comp.getId());
            }
        }
        return companyIds;
    }

    private void updateAttendance() {
        // The active filter's counter gets a light gray background and the other is white. Both
        // show the service's current counts.
        if (presents != null && absents != null) {
            ContactDataService.Filter filter = service.getFilter();
            presents.setBackgroundColor(filter == ContactDataService.Filter.PRESENT ? Color.LTGRAY : Color.WHITE);
            absents.setBackgroundColor(filter == ContactDataService.Filter.ABSENT ? Color.LTGRAY : Color.WHITE);
            presents.setText("" + service.getPresent());
            absents.setText("" + service.getAbsent());
        }
    }

    private void showCompanyList() {
        ThemeColorDialogBuilder builder = new ThemeColorDialogBuilder(activity);

        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialoglayout = inflater.inflate(R.layout.dialog_choose_companies, null);
        Button selectAll = dialoglayout.findViewById(R.id.button_select_all);
        selectAll.setTextColor(themeButtonColor);
        Button unselectAll = dialoglayout.findViewById(R.id.button_unselect_all);
        unselectAll.setTextColor(themeButtonColor);
        builder.setCustomTitle(dialoglayout);
        // The multi-choice list is given selectedBooleans itself, so taps and the select-all
        // buttons below change that array directly.
        builder.setCustomColorMultiChoiceAdapter(activity, companyNames, selectedBooleans);

        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // The outer loop only looks for the first checked entry. If nothing is checked, OK
                // changes neither the stored selection nor the listing. Otherwise all flags are
                // copied once, and the break stops further passes.
                for (int i = 0; i < selectedBooleans.length; i++) {
                    if (selectedBooleans[i]) {
                        for (int j = 0; j < companyList.size(); j++) {
                            ListCompany comp2 = companyList.get(j);
                            if (selectedBooleans[j]) {
                                selectedCompanies.put(comp2, true);
                            } else {
                                selectedCompanies.put(comp2, false);
                            }
                        }

                        // RUN SEARCH WITH NEW COMPANIES
                        StringBuilder comNames = new StringBuilder();
                        List<Long> selectedIds = new ArrayList<>();
                        // Collects the ids and a comma-joined label of the selected names in
                        // HashMap order. For example, flags [true, false, true] for A, B, C give
                        // two ids and a label such as "A, C".
                        for (Map.Entry<ListCompany, Boolean> comp : selectedCompanies.entrySet()) {
                            ListCompany company = comp.getKey();
                            boolean selected = comp.getValue();
                            if (selected) {
                                selectedIds.add(company.getId());
                                if (comNames.length() != 0) {
                                    comNames.append(", ");
                                }
                                comNames.append(company.name);
                            }
                        }

                        // Change company name to All instead of list out list of all companies
                        if (selectedIds.size() == selectedBooleans.length) {
                            currentCompanyButton.setText(activity.getString(R.string.all));
                        } else {
                            currentCompanyButton.setText(comNames.toString());
                        }
                        contactsProgressbar.setVisibility(View.VISIBLE);
                        // As in refreshListing, only type 1 sends its message id. Every other type loads with 0.
                        if (type != 1) {
                            service.load((long) 0, selectedIds);
                        } else {
                            service.load(message.getId(), selectedIds);
                        }
                        break;
                    }
                }
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // set checkboxes based on last stored selections
                for (int i = 0; i < companyList.size(); i++) {
                    Boolean storedSelection = selectedCompanies.get(companyList.get(i));
                    selectedBooleans[i] = storedSelection;
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = builder.show();
        // Both the backing array and the list view's checked state are set, so the row checkmarks
        // and the later OK read agree.
        selectAll.setOnClickListener(view -> {
            for (int i = 0; i < selectedBooleans.length; i++) {
                selectedBooleans[i] = true;
                alertDialog.getListView().setItemChecked(i, true);
                alertDialog.getListView().invalidateViews();
            }
        });
        unselectAll.setOnClickListener(view -> {
            for (int i = 0; i < selectedBooleans.length; i++) {
                selectedBooleans[i] = false;
                alertDialog.getListView().setItemChecked(i, false);
                alertDialog.getListView().invalidateViews();
            }
        });

    }
}
