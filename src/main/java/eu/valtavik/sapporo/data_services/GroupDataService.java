/*
 * Loads groups through one shared service. First and later pages come from the API, each reply is
 * copied into the in-memory list and saved to the local database, and a failed first load reads
 * the stored groups instead. The base class drives these calls; this class supplies the requests,
 * the reply handlers and the database fallback.
 */
package eu.valtavik.sapporo.data_services;

import eu.valtavik.sapporo.app.SecappApplication;
import eu.valtavik.sapporo.data.database.GroupTable;
import eu.valtavik.sapporo.data.model.Group;
import eu.valtavik.sapporo.data.model.RequestModels.GroupRequestModel;
import eu.valtavik.sapporo.data.model.ResponseModels.GroupsResponseModel;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.ui.activity.MessageListActivity;

import io.reactivex.rxjava3.core.Observable;

import java.util.List;

import timber.log.Timber;

public class GroupDataService extends DataService<Group, GroupRequestModel, GroupsResponseModel> {
    private GroupDataService() {}

    /**
     * Volatile so the double-checked lock in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile GroupDataService instance = null;
    public static GroupDataService getInstance() {
        if (instance == null) {
            synchronized (GroupDataService.class) {
                if (instance == null) {
                    instance = new GroupDataService();
                }
            }
        }

        return instance;
    }

    @Override
    protected Observable<GroupsResponseModel> getObservable(GroupRequestModel request) {
        return client.getApi().getGroupList(request);
    }

    @Override
    protected GroupRequestModel getLoadFromNetworkRequest() {
        return new GroupRequestModel(mKeywords, true, false);
    }

    @Override
    protected GroupRequestModel getLoadMoreFromNetworkRequest() {
        GroupRequestModel r = new GroupRequestModel(mKeywords, true, false);
        // Skip the trailing null placeholder the base class appends while more pages may exist: 10
        // groups plus the placeholder give size 11, so the next page starts at 10.
        r.setStart(mList.size() - (gotNull ? 1 : 0));

        return r;
    }

    @Override
    protected DataRunnable<GroupsResponseModel> getLoadFromNetworkResponseRunnable() {
        final DataRunnable<GroupsResponseModel> runnable = new DataRunnable<>();
        runnable.setRunnable(() -> {
            if (runnable.mData.list() == null)
                return;

            final SecappApplication application = SecappApplication.get();

            boolean isStaff = PreferencesHelper.getIsStaff(application);

            boolean prevVisibleGroups = PreferencesHelper.getVisibleGroups(application);
            // Groups count as visible when the reply holds any group or the user is staff; tabs
            // are refreshed only when this switches from hidden to visible.
            boolean visibleGroups = runnable.mData.list().size() > 0 || isStaff;

            PreferencesHelper.setVisibleGroups(application, visibleGroups);

            if (!prevVisibleGroups && visibleGroups) {
                MessageListActivity.updateTabs(application);
            }

            // Replaces the previous list and resets the paging flags; the base class removed the
            // placeholder before this runs and re-adds it afterwards if more pages may follow.
            clear();

            List<Group> groups = runnable.mData.list();
            mList.addAll(groups);

            // Save in local database
            saveListToDatabaseIfAllowed(groups);
        });

        return runnable;
    }

    @Override
    protected DataRunnable<GroupsResponseModel> getLoadMoreFromNetworkResponseRunnable() {
        final DataRunnable<GroupsResponseModel> runnable = new DataRunnable<>();
        runnable.setRunnable(() -> {
            if (runnable.mData.list() == null)
                return;

            List<Group> groups = runnable.mData.list();
            // Appends instead of clearing, so each further page extends the list.
            mList.addAll(groups);

            // Save in local database
            saveListToDatabaseIfAllowed(groups);
        });

        return runnable;
    }

    @Override
    protected void readFromDatabase() {
        // Runs as the error fallback of load(): the stored groups replace the list, and the
        // callback is told the data is local.
        mDatabaseHelper
                .getTableAsList(new GroupTable(), mKeywords, "name")
                .subscribe(
                        groups -> {
                            clear();
                            mList.addAll(groups);

                            loading = false;

                            usingLocalData = true;

                            onFinished(true);
                        },
                        error -> {
                            loading = false;

                            Timber.w(error.getLocalizedMessage());
                            onError(error);
                        }
                );
    }
}
