/*
 * Keeps one shared list of users that is loaded page by page from the contact-list API and
 * narrowed by attendance filter, keywords, excluded ids, company ids and an alarm id. Each request
 * is built by makeRequest from these fields, so the setters and load overloads must set them
 * before a network load starts. Each response runnable first copies the present, absent and total
 * counters and then replaces or extends mList. Responses with no company scope are also saved to
 * the local user table, and readFromDatabase can fill the list from that table. delete calls the
 * server first and removes users locally only after it answers.
 */
package eu.valtavik.sapporo.data_services;

import android.preference.PreferenceManager;

import eu.valtavik.sapporo.app.SecappApplication;
import eu.valtavik.sapporo.data.database.UserTable;
import eu.valtavik.sapporo.data.model.ChatUser;
import eu.valtavik.sapporo.data.model.RequestModels.ContactRequestModel;
import eu.valtavik.sapporo.data.model.RequestModels.DeleteUsersRequest;
import eu.valtavik.sapporo.data.model.ResponseModels.ContactResponseModel;
import eu.valtavik.sapporo.data.model.User;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;

import timber.log.Timber;

public class ContactDataService extends DataService<User, ContactRequestModel, ContactResponseModel> {

    /**
     * Attendance counters copied from each response by setAttendance; after a database read,
     * present and absent are -1 and total is the number of rows read.
     */
    private  int total;
    private int present;
    private int absent;

    private Filter mFilter = Filter.BOTH;

    /**
     * Null means no exclusions; the array is passed to the request unchanged.
     */
    private Long[] mExcluded_ids = null;
    /**
     * While this is non-empty, loaded users are not written to the local table, so a
     * company-scoped result does not replace the stored contacts.
     */
    private Long[] companyIds;
    private long alarm_id;

    private boolean sortByFirstname = false;

    public enum Filter {PRESENT, ABSENT, BOTH}

    // **********************************************************************************
    // ** Singleton
    // **********************************************************************************

    private static volatile ContactDataService instance;

    /**
     * Double-checked locking; the volatile field makes a fully constructed instance visible to
     * threads that skip the synchronized block.
     */
    public static ContactDataService getInstance() {
        if (instance == null) {
            synchronized (ContactDataService.class) {
                if (instance == null)
                    instance = new ContactDataService();
            }
        }
        return instance;
    }

    private ContactDataService() {
    }

    // **********************************************************************************
    // ** Public methods
    // **********************************************************************************

    public int getTotal() {
        return this.total;
    }

    public int getPresent() {
        return this.present;
    }

    public int getAbsent() {
        return this.absent;
    }

    public void setFilter(Filter filter) {
        mFilter = filter;
    }

    public void setExcluded_ids(Long[] excluded_ids) {
        mExcluded_ids = excluded_ids;
    }

    /**
     * Only a non-empty list replaces the excluded ids; null or empty leaves any previous
     * exclusions in place.
     */
    public void setExcludedChatUsers(List<ChatUser> chatUsers) {
        if(chatUsers != null && !chatUsers.isEmpty()) {
            mExcluded_ids = new Long[chatUsers.size()];
            for (int i = 0; i < chatUsers.size(); i++) {
                mExcluded_ids[i] = chatUsers.get(i).getId();
            }
        }
    }

    public Filter getFilter() {
        // A filter set to null through setFilter is reported as BOTH.
        if(mFilter == null) return Filter.BOTH;
        return mFilter;
    }

    /**
     * Works as a toggle, then reloads at once: PRESENT then PRESENT gives BOTH, while PRESENT then
     * ABSENT gives ABSENT.
     */
    public void filterHit(Filter filter) {
        if (mFilter != filter) {
            mFilter = filter;
        }
        else {
            mFilter = Filter.BOTH;
        }
        loadFromNetwork();
    }

    @Override
    public boolean clearFilters() {
        // Company ids and the alarm id are reset here but do not count toward the returned value.
        boolean hadFilters = super.clearFilters() || (
                ((mFilter != Filter.BOTH) || (mExcluded_ids != null)));
        mFilter = Filter.BOTH;
        mExcluded_ids = null;
        companyIds = null;
        alarm_id = 0;
        return hadFilters;
    }

    public void loadFromNetwork(Filter filter) {
        mFilter = filter;
        loadFromNetwork();
    }

    public void loadFromNetwork(Long[] excluded_ids) {
        mExcluded_ids = excluded_ids;
        loadFromNetwork();
    }

    // **********************************************************************************
    // ** Virtual networking
    // **********************************************************************************

    @Override
    protected Observable<ContactResponseModel> getObservable(ContactRequestModel requestModel) {
        return client.getApi().getContactList(requestModel);
    }

    @Override
    protected ContactRequestModel getLoadFromNetworkRequest() {
        return makeRequest();
    }

    @Override
    protected DataRunnable<ContactResponseModel> getLoadFromNetworkResponseRunnable() {
        DataRunnable<ContactResponseModel> responseRunnable = new DataRunnable<>();
        responseRunnable.setRunnable(() -> {
            setAttendance(responseRunnable.mData);

            // Clearing before adding makes a first-page load replace the earlier contents rather
            // than add to them.
            clear();
            List<User> quickList = responseRunnable.mData.getUsers();

            this.mList.addAll(quickList);

            // A null or empty companyIds array both count as unscoped, so these results are saved.
            if(companyIds == null || companyIds.length == 0) {
                saveListToDatabaseIfAllowed(quickList);
            }

        });
        return responseRunnable;
    }

    @Override
    protected ContactRequestModel getLoadMoreFromNetworkRequest() {
        ContactRequestModel requestModel = makeRequest();
        // The paging offset is the current list size, minus one when gotNull is set; for example,
        // 20 loaded users with gotNull set give start 19.
        requestModel.setStart(mList.size() - (gotNull ? 1:0) );
        return requestModel;
    }

    @Override
    protected DataRunnable<ContactResponseModel> getLoadMoreFromNetworkResponseRunnable() {
        DataRunnable<ContactResponseModel> responseRunnable = new DataRunnable<>();
        responseRunnable.setRunnable(() -> {
            // Counters are refreshed on every page, so they follow the newest response.
            setAttendance(responseRunnable.mData);

            List<User> quickList = responseRunnable.mData.getUsers();
            mList.addAll(quickList);

            if(companyIds == null || companyIds.length == 0) {
                saveListToDatabaseIfAllowed(quickList);
            }

        });
        return responseRunnable;
    }

    private ContactRequestModel makeRequest() {
        ContactRequestModel request = new ContactRequestModel();
        // Page size is fixed at 10 users per request.
        request.setCount(10);
        request.setKeywords(mKeywords);
        request.setOrderByFirstname(sortByFirstname);
        request.setExcluded_ids(mExcluded_ids);
        request.setCompanyIds(companyIds);
        request.setAlarm_id(alarm_id);

        // A null filter leaves the request filter unset, and BOTH is sent as "active" rather than
        // as a value of its own.
        if (mFilter != null) {
            switch (mFilter) {
                case PRESENT:
                    request.setFilter("present");
                    break;
                case ABSENT:
                    request.setFilter("absent");
                    break;
                case BOTH:
                    request.setFilter("active");
                    break;
            }
        }
        return request;
    }

    private void setAttendance(ContactResponseModel responseModel) {
        this.absent = responseModel.getAbsent();
        this.present = responseModel.getPresent();
        this.total = responseModel.getTotal();
    }

    // **********************************************************************************
    // ** Database
    // **********************************************************************************

    @Override
    protected void readFromDatabase() {
        mDatabaseHelper.getTableAsList(new UserTable(),
                mKeywords, "name")
            .subscribe(quickList -> {
                clear();
                // -1 marks attendance as unknown, because only the table rows are available here.
                absent = -1;
                present = -1;
                total = quickList.size();
                mList.addAll(quickList);
                loading = false;
                usingLocalData = true;
                onFinished(true);
            }, e -> {
                loading = false;
                Timber.w(e.getLocalizedMessage());
                onError(e);
            });
    }

    public void delete(List<User> toRemove) {
        // Removes every null from the caller's list in place, since remove returns true while a
        // null remains; an empty list ends the call before any request.
        while (toRemove.remove(null)) {}
        if (toRemove.size() == 0) {
            return;
        }
        User[] removed = toRemove.toArray(new User[0]);
        long[] ids = new long[removed.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = removed[i].getId();
        }
        DeleteUsersRequest request = new DeleteUsersRequest(ids);
        // The request runs on the io scheduler and results arrive on the main thread. Each emitted
        // result removes the users from the database, mList and mOthers, and completion calls
        // onFinished. On error nothing is removed locally.
        client.getApi().deleteUsers(request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe((result) -> {
                deleteLocally(removed);
            }, (error) -> {
                Timber.e("Error deleting users: " + error.getMessage());
                onError(error);
            }, () -> {
                Timber.d("Message delete success!");
                mList.removeAll(toRemove);
                onFinished();
            });
    }

    /**
     * Removal is by equals, so it depends on how User defines equality.
     */
    private void deleteLocally(User ... users) {
        for (User user : users) {
            mDatabaseHelper.remove(user);
            mList.remove(user);
            mOthers.remove(user);
        }
    }

    @Override
    public void load() {
        // The sort preference is read again on every load from the default shared preferences,
        // with false when the key is absent.
        sortByFirstname = PreferenceManager.getDefaultSharedPreferences(SecappApplication.get().getApplicationContext()).getBoolean("sort_by_firstname", false);
        super.load();
    }

    public void load(long alarm_id, List<Long> companyIds) {
        // Copies the boxed ids into an array for the varargs overload; a null list throws before
        // any state changes.
        Long[] companyIdsArray = new Long[companyIds.size()];
        for(int i = 0; i < companyIds.size(); ++i) {
            companyIdsArray[i] = companyIds.get(i);
        }

        load(alarm_id, companyIdsArray);
    }

    public void load(long alarm_id, Long ... companyIds) {
        // Scope is stored before super.load so that makeRequest includes it, and it stays in place
        // until clearFilters resets it. Called with no company ids, it gives an empty array, so
        // results are still saved to the table.
        this.alarm_id = alarm_id;
        this.companyIds = companyIds;
        sortByFirstname = PreferenceManager.getDefaultSharedPreferences(SecappApplication.get().getApplicationContext()).getBoolean("sort_by_firstname", false);
        super.load();
    }
}
