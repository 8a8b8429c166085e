/*
 * Connects a SearchView to one data service: each text change becomes that service's keywords,
 * which reloads it after a typing delay. One lazily created handler exists per service, and the
 * last typed text can be kept as a saved search, read back, or cleared for all four handlers at
 * once.
 */
package eu.valtavik.sapporo.data_services;

import android.text.TextUtils;

import androidx.appcompat.widget.SearchView;

public class SearchHandler implements SearchView.OnQueryTextListener {
    /**
     * Each handler is built on first request and kept in a static field, bound to its service.
     */
    private static SearchHandler MessageListSearch;
    private static SearchHandler ChatListSearch;
    private static SearchHandler ContactsSearch;
    private static SearchHandler GroupsSearch;
    private final DataService dataService;

    private CharSequence savedSearch;
    private CharSequence lastSearch;

    private SearchHandler(final DataService dataService) {
        this.dataService = dataService;
    }

    public static SearchHandler getMessageSearchInstance() {
        if (MessageListSearch == null)
            MessageListSearch = new SearchHandler(AlarmDataService.getInstance());

        return MessageListSearch;
    }

    public static SearchHandler getChatListSearchInstance() {
        if (ChatListSearch == null)
            ChatListSearch = new SearchHandler(ConversationDataService.getInstance());

        return ChatListSearch;
    }

    public static SearchHandler getContactsSearchInstance() {
        if (ContactsSearch == null)
            ContactsSearch = new SearchHandler(ContactDataService.getInstance());

        return ContactsSearch;
    }

    public static SearchHandler getGroupsSearchInstance() {
        if (GroupsSearch == null)
            GroupsSearch = new SearchHandler(GroupDataService.getInstance());

        return GroupsSearch;
    }

    @Override
    public boolean onQueryTextSubmit(String newText) {
        // Returning true consumes the submit; searching already happens on every text change.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Remembered so saveLastSearch can keep it; setKeywords restarts the service's delayed
        // reload, so fast typing yields one reload.
        lastSearch = newText;
        dataService.setKeywords(newText);

        return true;
    }

    public CharSequence getSavedSearch() {
        return savedSearch;
    }

    public void saveLastSearch() {
        savedSearch = lastSearch;
    }

    public void clearSavedSearch() {
        savedSearch = null;
    }

    public boolean hasSavedSearch() {
        // False for null as well as empty text.
        return !TextUtils.isEmpty(getSavedSearch());
    }

    public static void saveLastSearches() {
        // Builds any handler not yet created before saving its text.
        getMessageSearchInstance().saveLastSearch();
        getChatListSearchInstance().saveLastSearch();
        getContactsSearchInstance().saveLastSearch();
        getGroupsSearchInstance().saveLastSearch();
    }

    public static void clearSavedSearches() {
        getMessageSearchInstance().clearSavedSearch();
        getChatListSearchInstance().clearSavedSearch();
        getContactsSearchInstance().clearSavedSearch();
        getGroupsSearchInstance().clearSavedSearch();
    }
}
