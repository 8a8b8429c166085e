/*
 * Shows a screen with two tabs, contacts and groups, each backed by a singleton data service, an
 * adapter and a listing with endless scroll and swipe-to-refresh. The selection field decides
 * which service, adapter and listing binding the shared callbacks act on. onCreateView inflates
 * both tab layouts, wires each through set(), registers this fragment as the contact service's
 * callback and starts loading both services. setView moves the callback to the newly selected
 * service and swaps the visible layout. The ServiceCallback methods then update empty views,
 * progress, attendance counters and error toasts. onResume reloads both services when the stored
 * company id changes and hides the tab switch when only one kind is allowed.
 */
package eu.valtavik.sapporo.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data_services.ContactDataService;
import eu.valtavik.sapporo.data_services.DataService;
import eu.valtavik.sapporo.data_services.GroupDataService;
import eu.valtavik.sapporo.data_services.ServiceCallback;
import eu.valtavik.sapporo.databinding.FragmentContactListBinding;
import eu.valtavik.sapporo.databinding.FragmentContactsContactsBinding;
import eu.valtavik.sapporo.databinding.FragmentContactsGroupsBinding;
import eu.valtavik.sapporo.databinding.ListingsBinding;
import eu.valtavik.sapporo.misc.CustomLinearLayoutManager;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.utils.NetworkUtils;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;
import eu.valtavik.sapporo.ui.adapter.ContactListAdapter;
import eu.valtavik.sapporo.ui.adapter.EndlessScrollListener;
import eu.valtavik.sapporo.ui.adapter.GroupListAdapter;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Locale;

import timber.log.Timber;

/**
 * Represents user contacts
 */
public class ContactListFragment extends ConnectivityActionListenerFragment implements ServiceCallback {
	/**
	 * Opaque ARGB background for the attendance counter whose filter is active; the other counter
	 * gets COLOR_WHITE.
	 */
	public static final int COLOR_FILTER_HILIGHT = 0xffcccccc;
	public static final int COLOR_WHITE = 0xffffffff;
	private FragmentContactListBinding binding;
	private FragmentContactsContactsBinding contactsBinding;
	private FragmentContactsGroupsBinding groupsBinding;
	/**
	 * Listing binding of the tab currently shown; the service callbacks write only to it, so it
	 * must change together with selection.
	 */
	private ListingsBinding activeListing;
	private ContactListAdapter contactListAdapter;
	private GroupListAdapter groupListAdapter;
	private EndlessScrollListener contactsEndlessScrollListener;
	private EndlessScrollListener groupsEndlessScrollListener;
	private ContactDataService contactDataService = ContactDataService.getInstance();
	private GroupDataService groupDataService = GroupDataService.getInstance();
	/**
	 * Zero means no company has been seen yet, so the first onResume never triggers a reload.
	 */
	private long previousCompanyId = 0;
	private ContactView selection = ContactView.CONTACTS;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		long companyId = PreferencesHelper.getCompanyId(getContext());
		// Example: stored id 5 and now 7 reloads both services; previous 0 and now 7 only records
		// 7.
		if (previousCompanyId != 0 && companyId != previousCompanyId) {
			contactDataService.reload();
			groupDataService.reload();
		}
		previousCompanyId = companyId;

		Context context = getContext();
		boolean showUsers;
		boolean showGroups = PreferencesHelper.getVisibleGroups(context);
		// Users are shown when contacts are visible to everyone or the current user is staff.
		if (PreferencesHelper.showContactsToEveryone(context) || PreferencesHelper.getIsStaff(context)) {
			showUsers = true;
		} else {
			showUsers = false;
		}

		// With only one kind allowed, the switch is hidden and the matching button is clicked so
		// setView selects that tab. Example: groups allowed but users not clicks the groups
		// button. With neither allowed, the else branch still selects contacts.
		if (showGroups && showUsers) {
			binding.changeContactsView.setVisibility(View.VISIBLE);
		} else {
			binding.changeContactsView.setVisibility(View.GONE);
			if (showGroups) {
				binding.changeContactsViewGroups.performClick();
			} else {
				binding.changeContactsViewUsers.performClick();
			}
		}

		setButtonColors(selection);

		super.onResume();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The singleton services outlive this view, so their callbacks are cleared before the
		// binding becomes null.
		contactDataService.setCallback(null);
		groupDataService.setCallback(null);
		binding = null;
	}

	public void setView(ContactView view) {
		// Reselecting the current tab does nothing, which also avoids reloading on the
		// programmatic clicks from onResume.
		if (view == selection) return;

		// getDataService depends on selection, so the old service is detached before selection
		// changes and the new one is attached after.
		getDataService().setCallback(null);
		selection = view;
		getDataService().setCallback(this);

		// Only when clearFilters returns false and the newly selected service holds no items is a
		// first load started.
		if (!getDataService().clearFilters()) {
			if (getDataService().count() == 0) {
				getDataService().load();
			}
		}

		// Both tab layouts share this container; only the selected one is kept attached.
		binding.fragmentContactsContent.removeAllViews();
		switch (view) {
			case CONTACTS:
				binding.fragmentContactsContent.addView(contactsBinding.getRoot());
				activeListing = contactsBinding.listings;
				// updateUI only colours the contact attendance counters, so it is skipped for
				// groups, which have no counters.
				if (contactListAdapter != null) {
					updateUI();
				}
				break;
			case GROUPS:
				binding.fragmentContactsContent.addView(groupsBinding.getRoot());
				activeListing = groupsBinding.listings;
				break;
		}

		setButtonColors(view);
		getAdapter().notifyDataSetChanged();

		// Rebuilds the options menu so onCreateOptionsMenu runs again for the new selection.
		getActivity().invalidateOptionsMenu();
	}

	public ContactView getSelection() {
		return selection;
	}

	/**
	 * Wires one tab with a layout manager, the adapter, an endless-scroll listener that calls
	 * loadMore (gated by the service's isLoading) and swipe-to-refresh calling reload. The
	 * listener is returned so serviceLoadingFinished can trigger it after data arrives.
	 */
	private EndlessScrollListener set(
			Activity activity,
			RecyclerView recyclerView,
			SwipeRefreshLayout swipeRefreshLayout,
			RecyclerView.Adapter adapter,
			DataService dataService) {

		CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(activity);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);

		EndlessScrollListener endlessScrollListener = new EndlessScrollListener(layoutManager, dataService::isLoading) {
			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				dataService.loadMore();
			}
		};

		recyclerView.addOnScrollListener(endlessScrollListener);

		swipeRefreshLayout.setOnRefreshListener(dataService::reload);
		swipeRefreshLayout.setColorSchemeColors(ThemeUtils.getThemeBackgroundColor(activity));

		return endlessScrollListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		binding = FragmentContactListBinding.inflate(inflater, container, false);
		// Both tab layouts are inflated against the content container for layout params but not
		// attached; setView adds one at a time.
		contactsBinding = FragmentContactsContactsBinding.inflate(inflater, binding.fragmentContactsContent, false);
		groupsBinding = FragmentContactsGroupsBinding.inflate(inflater, binding.fragmentContactsContent, false);

		contactsBinding.listings.tvListInfo.setText(getString(R.string.loading_contacts));
		groupsBinding.listings.tvListInfo.setText(getString(R.string.loading_groups));

		selection = ContactView.CONTACTS;
		binding.fragmentContactsContent.addView(contactsBinding.getRoot());
		activeListing = contactsBinding.listings;
		setButtonColors(ContactView.CONTACTS);

		FragmentActivity activity = getActivity();

		contactListAdapter = new ContactListAdapter(activity);
		groupListAdapter = new GroupListAdapter(activity);

		contactsEndlessScrollListener = set(
				activity,
				contactsBinding.listings.rvItem,
				contactsBinding.listings.srlLayout,
				contactListAdapter,
				contactDataService);

		groupsEndlessScrollListener = set(
				activity,
				groupsBinding.listings.rvItem,
				groupsBinding.listings.srlLayout,
				groupListAdapter,
				groupDataService);

		// Hands the filter to the contact service and shows the refresh spinner, which
		// serviceLoadingFinished or serviceLoadingError switches off; updateUI then recolours the
		// counters.
		contactsBinding.presentCounter.setOnClickListener(v -> {
			contactDataService.filterHit(ContactDataService.Filter.PRESENT);
			contactsBinding.listings.srlLayout.setRefreshing(true);

			updateUI();
		});

		contactsBinding.absentCounter.setOnClickListener(v -> {
			contactDataService.filterHit(ContactDataService.Filter.ABSENT);
			contactsBinding.listings.srlLayout.setRefreshing(true);

			updateUI();
		});

		binding.changeContactsViewUsers.setOnClickListener(v -> setView(ContactView.CONTACTS));
		binding.changeContactsViewGroups.setOnClickListener(v -> setView(ContactView.GROUPS));

		setHasOptionsMenu(true);

		//Load contacts
		if (getDataService().count() < 1) {
			// selection is CONTACTS at this point, so this checks the contact service and shows
			// its empty view until the first results arrive.
			contactsBinding.listings.llEmptyView.setVisibility(View.VISIBLE);

			contactsBinding.listings.tvListInfo.setText(getString(R.string.loading_contacts));
		}

		// Only the contact service gets this callback here; the group service receives it when
		// setView selects GROUPS, so group loads finishing before that report to no one.
		contactDataService.setCallback(this);
		contactDataService.clearFilters();
		contactDataService.load();
		groupDataService.load();

		activeListing.srlLayout.setColorSchemeColors(ThemeUtils.getThemeBackgroundColor(activity));
		activeListing.progressBar.setColor(ThemeUtils.getThemeBackgroundColor(activity));

		return binding.getRoot();
	}

	@Override
	public void onCreateOptionsMenu(
			Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);

		// Reattaches the callback and recolours the counters whenever the menu is rebuilt while
		// contacts are shown.
		if (contactListAdapter != null && selection == ContactView.CONTACTS) {
			contactDataService.setCallback(this);

			updateUI();
		}
	}

	/**
	 * Highlights the counter matching the contact service's current filter; BOTH leaves both
	 * counters white.
	 */
	private void updateUI() {
		switch (contactDataService.getFilter()) {
			case PRESENT:
				contactsBinding.presentCounter.setBackgroundColor(COLOR_FILTER_HILIGHT);
				contactsBinding.absentCounter.setBackgroundColor(COLOR_WHITE);
				break;
			case ABSENT:
				contactsBinding.presentCounter.setBackgroundColor(COLOR_WHITE);
				contactsBinding.absentCounter.setBackgroundColor(COLOR_FILTER_HILIGHT);
				break;
			case BOTH:
				contactsBinding.presentCounter.setBackgroundColor(COLOR_WHITE);
				contactsBinding.absentCounter.setBackgroundColor(COLOR_WHITE);
				break;
		}
	}

	@Override
	public void serviceLoadingFinished(boolean targetListChanged) {
		// Attendance counters exist only in the contacts layout.
		if (selection == ContactView.CONTACTS) {
			showAttendance();
		}

		activeListing.srlLayout.setRefreshing(false);
		// Example: an empty list still loading shows the progress bar with the loading text. Once
		// loading is done, non-empty keywords show no_search_results; otherwise the tab's own
		// empty message is shown.
		if (!getDataService().getList().isEmpty()) {
			activeListing.llEmptyView.setVisibility(View.GONE);
		} else {
			activeListing.llEmptyView.setVisibility(View.VISIBLE);
			if (getActivity() != null) {
				if (getDataService().isLoading()) {
					activeListing.progressBar.setVisibility(View.VISIBLE);
					if (selection == ContactView.CONTACTS) {
						activeListing.tvListInfo.setText(getString(R.string.loading_contacts));
					} else {
						activeListing.tvListInfo.setText(getString(R.string.loading_groups));
					}
				} else {
					activeListing.progressBar.setVisibility(View.GONE);
					if (!TextUtils.isEmpty(getDataService().getKeywords())) {
						activeListing.tvListInfo.setText(getString(R.string.no_search_results));
					} else if (selection == ContactView.CONTACTS) {
						activeListing.tvListInfo.setText(getString(R.string.contacts_empty));
					} else {
						activeListing.tvListInfo.setText(getString(R.string.groups_empty));
					}
				}
			}
		}

		getAdapter().notifyDataSetChanged();

		// Only the active tab's scroll listener is run once after new data, since a load arrives
		// without a scroll event of its own.
		if (selection == ContactView.CONTACTS) {
			if (contactsEndlessScrollListener != null) {
				contactsEndlessScrollListener.onScrolledAction();
			}
		} else {
			if (groupsEndlessScrollListener != null) {
				groupsEndlessScrollListener.onScrolledAction();
			}
		}
	}

	@Override
	public void serviceLoadingFinished(Object object) {
		getAdapter().notifyDataSetChanged();
	}

	@Override
	public void serviceLoadingError(final Throwable caught) {
		activeListing.srlLayout.setRefreshing(false);

		Timber.w(caught.getMessage());
		caught.printStackTrace();

		// The message chosen depends on whether the service still has local data and whether the
		// failure was one of the two network exception types.
		boolean localData = getDataService().IsLocalData();

		boolean networkError = false;
		if (caught instanceof UnknownHostException || caught instanceof ConnectException) {
			networkError = true;
		}

		Context context = getContext();
		if (context != null) {
			// Toasts appear only while the menu is visible. Example: local data present and a
			// ConnectException shows error_useLocalDataNetworkError.
			if (visible) {
				if (localData) {
					if (networkError) {
						Toast.makeText(context, context.getResources().getText(R.string.error_useLocalDataNetworkError), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(context, context.getResources().getText(R.string.error_useLocalDataOnly), Toast.LENGTH_LONG).show();
					}
				} else {
					if (networkError) {
						Toast.makeText(context, NetworkUtils.getNetworkErrorDescription(context), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(context, context.getResources().getText(R.string.error_no_connection), Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The home button pops the back stack at once and reports the item as handled.
			getFragmentManager().popBackStackImmediate();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * A count of -1 is shown as offline with "--". Both branches write counterTitle, so the absent
	 * check decides the final title: present 3 and absent -1 ends with the offline title.
	 */
	private void showAttendance() {
		int present = contactDataService.getPresent();
		int absent = contactDataService.getAbsent();

		if (getActivity() != null) {
			if (contactsBinding.presentCounter != null) {
				if (present == -1) {
					contactsBinding.counterTitle.setText("Offline");
					contactsBinding.presentCounter.setText("--");
				} else {
					contactsBinding.counterTitle.setText(getString(R.string.availability));
					contactsBinding.presentCounter.setText(String.format(Locale.getDefault(), "%d", contactDataService.getPresent()));
				}
			}

			if (contactsBinding.absentCounter != null) {
				if (absent == -1) {
					contactsBinding.counterTitle.setText(R.string.offline);
					contactsBinding.absentCounter.setText("--");
				} else {
					contactsBinding.counterTitle.setText(getString(R.string.availability));
					contactsBinding.absentCounter.setText(String.format(Locale.getDefault(), "%d", contactDataService.getAbsent()));
				}
			}
		}
	}

	/**
	 * Resolved from selection on every call, so it changes as soon as setView assigns a new
	 * selection.
	 */
	private DataService getDataService() {
		if (selection == ContactView.GROUPS) {
			return groupDataService;
		} else {
			return contactDataService;
		}
	}

	/**
	 * Pairs with getDataService; both must use the same selection test.
	 */
	private RecyclerView.Adapter getAdapter() {
		if (selection == ContactView.GROUPS) {
			return groupListAdapter;
		} else {
			return contactListAdapter;
		}
	}

	/**
	 * The selected tab's button is filled with the theme colour and white text, and the other
	 * button is inverted.
	 */
	private void setButtonColors(ContactView contactView) {
		Context context = getContext();
		if (context != null) {
			int white = ContextCompat.getColor(context, R.color.white);
			int themeBackground = ThemeUtils.getThemeBackgroundColor(context);

			switch (contactView) {
				case CONTACTS:
					binding.changeContactsViewUsers.setBackgroundTintList(ColorStateList.valueOf(themeBackground));
					binding.changeContactsViewUsers.setTextColor(white);
					binding.changeContactsViewGroups.setBackgroundTintList(ColorStateList.valueOf(white));
					binding.changeContactsViewGroups.setTextColor(themeBackground);
					break;
				case GROUPS:
					binding.changeContactsViewUsers.setBackgroundTintList(ColorStateList.valueOf(white));
					binding.changeContactsViewUsers.setTextColor(themeBackground);
					binding.changeContactsViewGroups.setBackgroundTintList(ColorStateList.valueOf(themeBackground));
					binding.changeContactsViewGroups.setTextColor(white);
					break;
			}
		}
	}

	@Override
	public void serviceLoadingCancelled() {
	}

	/**
	 * Connectivity changes leave this screen unchanged; the base class still calls these hooks.
	 */
	@Override
	void onConnectionLost() {

	}

	@Override
	void onConnectionRestored() {

	}

	/**
	 * Which listing is shown; CONTACTS is the default set in onCreateView.
	 */
	public enum ContactView {CONTACTS, GROUPS}
}
