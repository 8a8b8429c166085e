package eu.valtavik.sapporo.data_services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import eu.valtavik.sapporo.app.SecappApplication;
import eu.valtavik.sapporo.data.database.DatabaseClass;
import eu.valtavik.sapporo.data.database.DatabaseHelper;
import eu.valtavik.sapporo.data.model.RequestModels.ListRequestModel;
import eu.valtavik.sapporo.data.model.ResponseModels.ListResponseModel;
import eu.valtavik.sapporo.misc.Utils;
import eu.valtavik.sapporo.misc.utils.PermissionUtils;
import eu.valtavik.sapporo.rest.RetrofitClient;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Base for paged list loading. mList may end with one null placeholder, tracked by gotNull,
 * meaning more pages may exist; a page is the last when it returns fewer items than requested.
 */
public abstract class DataService<T extends DatabaseClass, U extends ListRequestModel, R extends ListResponseModel> {

    /**
     * Default list element limit.
     */
    protected static final int PAGE_SIZE = 10;

    /**
     * Search delay time in milliseconds.
     */
    static final long SEARCH_DELAY = 700L;

    /**
     * Api requests.
     */
    protected RetrofitClient client = RetrofitClient.getInstance(SecappApplication.get());

    /**
     * Loading finished callback.
     */
    protected ServiceCallback<T> mCallback;

    /**
     * Internal data set. (list)
     */
    protected List<T> mList = new ArrayList<>();

    /**
     * Internal data set (uncategorized)
     * (for any other disposable data).
     */
    protected List<T> mOthers = new ArrayList<>();

    /**
     * Subscription to the current loading process (RX).
     */
    protected Disposable mSubscription = null;

    /**
     * Database helper instance (for handling queries).
     */
    protected DatabaseHelper mDatabaseHelper = DatabaseHelper.getInstance(SecappApplication.get());

    /**
     * Currently loading?
     */
    protected boolean loading = false;

    /**
     * Is a NULL item appended?
     */
    protected boolean gotNull = false;

    /**
     * Reached the end of results?
     */
    protected boolean endReached = false;

    /**
     * Currently using local data?
     * (Device/user offline)
     */
    protected boolean usingLocalData = false;

    protected DataService() {}

    /**
     * Sets callback.
     * @param callback The caller's callback reference.
     */
    public void setCallback(ServiceCallback<T> callback) {
        this.mCallback = callback;
    }

    /**
     * Get data list.
     * @return List of T
     */
    public List<T> getList() {
        return mList;
    }

    /**
     * Get count.
     * @return Item count.
     */
    public int count() {
        return mList.size();
    }

    /**
     * Load currently saved data.
     */
    protected abstract void readFromDatabase();

    /**
     * Returns true if loading process is running.
     * @return Loading state.
     */
    public boolean isLoading() {
        return loading;
    }

    /**
     * Returns true if local data is being displayed.
     * @return State of using local data.
     */
    public boolean IsLocalData() { return usingLocalData; }

    /**
     * Current search keywords.
     */
    protected String mKeywords;

    /**
     * Current search delay.
     */
    protected Timer delayedSearch;

    /**
     * Get search keywords.
     * @return Search terms.
     */
    public String getKeywords() {
        return mKeywords;
    }

    /**
     * Assign search keywords.
     * @param keywords Search terms.
     */
    public void setKeywords(String keywords) {
        this.mKeywords = keywords;

        reloadDelayed();
    }

    /**
     * Clear all filter options.
     * @return True if refilter necessary.
     */
    public boolean clearFilters() {
        // Returns true and reloads only if keywords were non-empty. Null and "" both count as no
        // filter.
        boolean somethingChanged = !TextUtils.isEmpty(mKeywords);
        mKeywords = null;

        if (somethingChanged)
            reload();

        return somethingChanged;
    }

    public void clear() {
        mList.clear();
        mOthers.clear();

        endReached = false;
        gotNull = false;
    }

    /**
     * loading is set first so isLoading() is already true when onFinished reports the emptied
     * list, before the network results arrive.
     */
    public void reload() {
        loading = true;
        clear();

        onFinished();

        load();
    }

    /**
     * Load items from backend, falling back to local data on error.
     * Works asynchronous.
     */
    public void load() {
        loading = true;
        usingLocalData = false;

        final DataRunnable<Throwable> onError = getLoadFromNetworkErrorRunnable();
        fetchFromNetwork(getLoadFromNetworkRequest(), getLoadFromNetworkResponseRunnable(), onError);
    }

    /**
     * Load items from backend.
     */
    protected void loadFromNetwork() {
        loading = true;

        fetchFromNetwork(getLoadFromNetworkRequest(), getLoadFromNetworkResponseRunnable());
    }

    /**
     * Load more (x) values.
     */
    public void loadMore() {
        // Ignored while any load runs or after the last page, so pages are never requested twice
        // or in parallel.
        if (loading || endReached)
            return;

        loading = true;

        fetchFromNetwork(getLoadMoreFromNetworkRequest(), getLoadMoreFromNetworkResponseRunnable());
    }

    /**
     * Fetches API element from network.
     * @param request Request model (query params)
     * @param success Success call
     */
    protected void fetchFromNetwork(final U request, DataRunnable<R> success) {
        fetchFromNetwork(request, success, null);
    }

    /**
     * Fetches API element from network.
     * @param request Request model (query parameters)
     * @param success Success call
     * @param errorRunnable Error call (or null)
     */
    protected void fetchFromNetwork(
            final U request,
            DataRunnable<R> success,
            DataRunnable<Throwable> errorRunnable
    ) {
        fetchFromNetwork(request, success, errorRunnable, false);
    }

    /**
     * Fetches API element from network.
     * @param request Request model (query parameters)
     * @param success Success call
     * @param errorRunnable Error call (or null)
     * @param forceRetry Retry request on error with increasing delay.
     */
    protected void fetchFromNetwork(
            final U request,
            DataRunnable<R> success,
            DataRunnable<Throwable> errorRunnable,
            final boolean forceRetry
    ) {
        fetchFromNetwork(request, success, errorRunnable, forceRetry, false);
    }

    /**
     * Fetches API element from network.
     * @param request Request model (query parameters)
     * @param success Success call
     * @param errorRunnable Error call (or null)
     * @param forceRetry Retry request on error with increasing delay.
     * @param independentFromSubscription Operates without existent subscription.
     */
    protected void fetchFromNetwork(
            final U request,
            DataRunnable<R> success,
            DataRunnable<Throwable> errorRunnable,
            final boolean forceRetry,
            final boolean independentFromSubscription
    ) {
        // Only one tracked load runs at a time. The flag is set before dispose so that doOnDispose
        // reports this replacement through onCancel.
        if (!independentFromSubscription && mSubscription != null && !mSubscription.isDisposed()) {
            forcedUnsubscribe = true;
            mSubscription.dispose();
        }

        Observable<R> observable = getObservable(request);

        // Errors are zipped with 1..3. The first two wait 1 s and 2 s and then resubscribe; the
        // third is passed on. That gives at most three attempts in about 3 s.
        if (forceRetry) {
            final int retryCount = 3;
            observable = observable.retryWhen(errorObservable ->
                    errorObservable
                            .zipWith(Observable.range(1, retryCount), (n, i) -> {
                                if (i < retryCount) {
                                    return Observable.timer(i, TimeUnit.SECONDS);
                                } else {
                                    return Observable.error(n);
                                }
                            })
                            .flatMap(x -> x)
            );
        }

        Disposable subscription = observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnDispose(() -> {
                    // Disposals from elsewhere, such as reloadDelayed, do not set the flag and
                    // produce no onCancel. The flag is one shared field.
                    if (!forcedUnsubscribe)
                        return;

                    forcedUnsubscribe = false;
                    onCancel();
                })
                .subscribe(
                        mData -> {
                            // The placeholder is removed before the success runnable adds items,
                            // so new items follow the real ones rather than the null.
                            if (gotNull && mList.size() > 0) {
                                // Remove NULL item
                                mList.remove(mList.size() - 1);
                                gotNull = false;
                            }

                            success.mData = mData;
                            success.run();

                            // Example: with count 10, a page of 7 ends paging, while a page of 10
                            // appends a new placeholder. This runs after success.run(), so a
                            // runnable that calls clear() still gets the flags set here.
                            endReached = request.getCount() > mData.list().size();

                            if (!endReached) {
                                // Append NULL item
                                mList.add(null);
                                gotNull = true;
                            }
                        },
                        mData -> {
                            try {
                                Timber.d(mData.getLocalizedMessage());

                                // loading is cleared before any handler runs, so an error runnable
                                // or callback may start a new load.
                                loading = false;

                                // With an error runnable, both it and onError run. The load()
                                // fallback therefore reports the error even while local data is
                                // being read.
                                if (errorRunnable == null) {
                                    onError(mData);
                                } else {
                                    errorRunnable.mData = mData;
                                    errorRunnable.run();

                                    onError(mData);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        },
                        () -> {
                            loading = false;

                            // A success runnable can suppress the generic finished callback by
                            // setting stopExecutionAfterRun.
                            if (!success.stopExecutionAfterRun)
                                onFinished();
                        }
                );

        // Independent fetches are not stored, so a later fetch or reloadDelayed cannot dispose
        // them.
        if (!independentFromSubscription)
            mSubscription = subscription;
    }

    /**
     * Handles refresh after successive typing. (ASYNC)
     */
    protected void reloadDelayed() {
        // Debounce: each call drops the pending timer, so only the last keywords set within
        // SEARCH_DELAY (700 ms) reload. The task cancels its own timer on the first run, so the 1
        // ms period never repeats. The reload itself is posted to the main thread.
        if (delayedSearch != null)
            delayedSearch.cancel();

        final Timer timer = new Timer();
        delayedSearch = timer;
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                timer.cancel(); // Stop timer

                runOnMain(() -> {
                    if (delayedSearch != timer)
                        return;

                    delayedSearch = null;

                    // No forcedUnsubscribe is set here, so this cancellation does not reach onCancel.
                    if (mSubscription != null) // Cancel loading
                        mSubscription.dispose();

                    reload();
                });
            }
        }, SEARCH_DELAY, 1);
    }

    /**
     * Local data error handling
     * @param context Application context
     */
    public void showLocalDataError(Context context) {
        // A null context is ignored and no message is shown.
        if (context == null)
            return;

        Toast.makeText(context, context.getString(eu.valtavik.sapporo.R.string.error_useLocalDataOnly), Toast.LENGTH_LONG).show();
    }

    // region Local saving
    /**
     * Checks if local saving is enabled by config. (By company or similar)
     * @param company_id Company id to check for
     * @return True if allowed to save data locally
     */
    protected boolean isLocalSavingEnabled(long company_id) {
        return PermissionUtils.isLocalSaveAllowedForCompany(SecappApplication.get(), company_id);
    }

    /**
     * The save result is only logged; callers are never notified of failure.
     */
    protected void saveListToDatabaseIfAllowed(
            final List<T> list
    ) {
        Timber.d("Saving objects to local database...");

        mDatabaseHelper
                .saveList(list, true)
                .subscribe(
                        dc -> {

                        },
                        error -> {
                            Timber.d("Error saving object to local database: " + error.getMessage());
                        },
                        () -> {
                            Timber.d("Saving objects successful.");
                        }
                );
    }
    // endregion

    // region Events
    /**
     * Callback - Loading finished.
     */
    protected void onFinished() {
        onFinished(false);
    }

    /**
     * Callback - Loading finished.
     * @param isLocalData True if local data is being used.
     */
    protected void onFinished(boolean isLocalData) {
        if (mCallback == null)
            return;

        // Runs synchronously when already on the main thread; otherwise it is posted there. The
        // callback is checked again because it may be cleared before the post runs.
        if (!Utils.isMainThread()) {
            runOnMain(() -> {
                if (mCallback != null)
                    mCallback.serviceLoadingFinished(isLocalData);
            });
        } else {
            mCallback.serviceLoadingFinished(isLocalData);
        }
    }

    /**
     * Callback - Specify single element.
     * @param t The element reference.
     */
    protected void onFinished(T t) {
        // Always posted, even from the main thread, so the callback runs after the current call
        // returns.
        if (mCallback == null)
            return;

        runOnMain(() -> {
            if (mCallback != null)
                mCallback.serviceLoadingFinished(t);
        });
    }

    /**
     * Error callback.
     * @param error The error that occurred.
     */
    protected void onError(Throwable error) {
        // Posted to the main thread. The callback is checked again inside, since it may change
        // before the post runs.
        if (mCallback == null)
            return;

        runOnMain(() -> {
            if (mCallback != null)
                mCallback.serviceLoadingError(error);
        });
    }

    /**
     * Callback - Loading process was cancelled.
     */
    protected void onCancel() {
        if (mCallback == null)
            return;

        runOnMain(() -> {
            if (mCallback != null)
                mCallback.serviceLoadingCancelled();
        });
    }
    // endregion

    // region Helper
    /**
     * Set when the subscription is disposed due to a new content load.
     */
    private boolean forcedUnsubscribe = false;

    /**
     * Posts the runnable to the main thread.
     * @param runnable Runnable to execute
     */
    static void runOnMain(Runnable runnable) {
        // Posts to the main looper's queue, so the runnable runs later even when called on the
        // main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Observable api request (get)
     * @param request Request model
     * @return Observable (Rx, retrofit)
     */
    protected abstract Observable<R> getObservable(U request);

    /**
     * Returns request model for loading the first items
     * for network retrieving.
     * @return Request model (Retrofit)
     */
    protected abstract U getLoadFromNetworkRequest();

    /**
     * Returns request model for loading the next items
     * for network retrieving.
     * @return Request model (Retrofit)
     */
    protected abstract U getLoadMoreFromNetworkRequest();

    protected abstract DataRunnable<R> getLoadFromNetworkResponseRunnable();

    protected abstract DataRunnable<R> getLoadMoreFromNetworkResponseRunnable();

    // Local fallback
    private DataRunnable<Throwable> getLoadFromNetworkErrorRunnable() {
        // Fallback used only by load(): it reads saved data, and fetchFromNetwork still calls
        // onError afterwards.
        DataRunnable runnable = new DataRunnable<Throwable>();
        runnable.setRunnable(new Runnable() {
            @Override
            public void run() {
                readFromDatabase();
            }
        });

        return runnable;
    }
    // endregion
}
