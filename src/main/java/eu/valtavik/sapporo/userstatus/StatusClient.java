/*
 * Implements the status client on top of the REST API: RxJava requests run on the io scheduler and
 * deliver on the main thread, where their results complete CompletableFutures handed to callers.
 * The fetched list of selectable statuses is kept in memory, and a single in-flight fetch future
 * is shared so concurrent callers join one request. The chosen status is persisted to
 * SharedPreferences, which getStatus reads back, and registered listeners are told after each
 * successful change.
 */
package eu.valtavik.sapporo.userstatus;

import android.content.SharedPreferences;

import eu.valtavik.sapporo.data.model.Settings;
import eu.valtavik.sapporo.misc.PreferenceMapper;
import eu.valtavik.sapporo.rest.SecappAPI;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import timber.log.Timber;

/**
 * This class provides functionality to control user statuses.
 */
public class StatusClient implements IStatusClient {

    private CompositeDisposable compositeDisposable;

    /**
     * Null until the first fetch completes; after that it is never cleared, so getStatuses serves
     * this list for the life of the object.
     */
    private List<UserStatus> statuses;

    // Tracks currently active fetching of statuses.
    private CompletableFuture<List<UserStatus>> statusFetch;

    private SharedPreferences preferences;

    private SecappAPI api;

    private final List<OnStatusChangedListener> listeners;

    /**
     * Indicates requested status does not exist.
     */
    public static class StateNotFoundException extends Exception {

        /**
         * Fixed message; getStatusById fails its future with this when a fetched list has no
         * matching id.
         */
        public StateNotFoundException() {
            super("status not found");
        }

    }

    /**
     * Both dependencies are required; a null argument throws NullPointerException with the given
     * message.
     */
    public StatusClient(SharedPreferences preferences, SecappAPI api) {
        compositeDisposable = new CompositeDisposable();
        listeners = new ArrayList<>();

        this.preferences = Objects.requireNonNull(preferences, "preferences cannot be null");
        this.api = Objects.requireNonNull(api, "api cannot be null");
    }

    @Override
    public UserStatus getStatus(long forCompanyId) {
        // Reads the persisted status; if it belongs to another company, a default keeping only its
        // availability is returned. Example: stored company 7 "present", asked for 9, gives
        // defaultStatus("present") with company and id -1.
        UserStatus status = new UserStatus();
        status.readObjectStateFromPreferences(preferences);
        if (status.getCompanyId() == forCompanyId) {
            return status;
        }
        // Ideally this should not happen.
        return UserStatus.defaultStatus(status.getStatus());
    }

    @Override
    public UserStatus getCachedStatusById(long id) {
        // Returns null when nothing has been fetched yet or no cached entry has this id.
        return getStatusWithIdFromList(id, statuses);
    }

    @Override
    public CompletableFuture<UserStatus> getStatusById(long id) {
        CompletableFuture<UserStatus> future = new CompletableFuture<>();

        UserStatus status = getCachedStatusById(id);
        if (status != null) {
            Timber.i("Status found in memory for id %d", id);
            future.complete(status);
            return future;
        }

        // On a cache miss this starts or joins the shared fetch; a fetched list without the id
        // fails with StateNotFoundException.
        getStatuses().thenAccept(list -> {
            UserStatus statusFromList = getStatusWithIdFromList(id, list);
            if (statusFromList != null) {
                Timber.i("Fetched status for id %d", id);
                future.complete(statusFromList);
            } else {
                Timber.i("Status for id %d not found", id);
                future.completeExceptionally(new StateNotFoundException());
            }
        }).exceptionally(throwable -> {
            future.completeExceptionally(throwable);
            return null;
        });

        return future;
    }

    @Override
    public CompletableFuture<Void> setStatus(final UserStatus status) {
        Settings.Builder settingsBuilder = new Settings.Builder();
        // Extended statuses (id 0 or more) are sent by id; defaults with id -1 send only the
        // availability string, e.g. defaultPresent sends "present".
        if (status.getId() > -1) {
            settingsBuilder.setExtendedStatus(status.getId());
        } else {
            settingsBuilder.setStatus(status.getStatus());
        }
        Settings settings = settingsBuilder.build();

        CompletableFuture<Void> completableFuture = new CompletableFuture<>();

        Disposable disposable = api.putSettings(settings)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(statuses -> {
                    // Saved before notifying, so a listener calling getStatus already reads the
                    // new value.
                    saveStatusLocally(status);

                    // A copy is iterated so listeners may register or unregister during the
                    // callback without a ConcurrentModificationException.
                    for (Iterator<OnStatusChangedListener> iterator =
                                 new ArrayList<>(listeners).iterator();
                         iterator.hasNext();) {
                        iterator.next().onStatusChanged(status);
                    }

                    completableFuture.complete(null);
                }, throwable -> {
                    // On failure nothing is saved and no listener is called.
                    completableFuture.completeExceptionally(throwable);
                });

        compositeDisposable.add(disposable);

        return completableFuture;
    }

    @Override
    public CompletableFuture<List<UserStatus>> getStatuses() {
        CompletableFuture<List<UserStatus>> future = new CompletableFuture<>();

        // Check the cache first.
        List<UserStatus> currentStatuses = statuses;
        // Three cases: a cached list completes at once, no fetch in flight starts one, and
        // otherwise the in-flight future is returned. Example: two calls before the response share
        // one future and one request.
        if (currentStatuses != null) {
            future.complete(currentStatuses);
            return future;
        } else {
            // If there's currently no active fetch, initiate one.
            if (statusFetch == null) {
                // Set the current statusFetch to the new future.
                statusFetch = future;

                Disposable disposable = api.getExtendedStatuses()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(fetchedStatuses -> {
                            // handleIncomingStatuses caches the list and clears statusFetch, so
                            // later calls hit the cache.
                            handleIncomingStatuses(future, fetchedStatuses);
                        }, throwable -> {
                            future.completeExceptionally(throwable);
                            // Cleared on failure so the next call retries; the cache stays null.
                            statusFetch = null;
                        });

                compositeDisposable.add(disposable);

                return future;
            } else {
                // If a fetch is already in progress, return the existing future.
                // Subsequent calls will receive the result from the ongoing fetch.
                return statusFetch;
            }
        }
    }

    @Override
    public CompletableFuture<List<UserStatus>> getMainCompanyStatuses() {
        // Filters the full list by the main company id read from preferences into a new list,
        // leaving the cache untouched. Example: entries for companies 3 and 5 with main id 5 keep
        // the 5 entries; main id 8 gives the present and absent defaults.
        return getStatuses().thenCompose(statuses -> {
            PreferenceMapper mapper = new PreferenceMapper(preferences);
            long mainCompanyId = mapper.getMainCompanyId();

            List<UserStatus> mainCompanyStatuses = new ArrayList<>();
            for (Iterator<UserStatus> iterator = statuses.iterator(); iterator.hasNext(); ) {
                UserStatus status = iterator.next();
                if (status.getCompanyId() == mainCompanyId) {
                    mainCompanyStatuses.add(status);
                }
            }
            if (mainCompanyStatuses.isEmpty()) {
                addDefaultStatusesTo(mainCompanyStatuses);
            }
            return CompletableFuture.completedFuture(mainCompanyStatuses);
        });
    }

    @Override
    public void registerOnStatusChangedListener(OnStatusChangedListener listener) {
        // Duplicates, judged by equals, are ignored so a listener is notified once per change.
        if (listeners.contains(listener)) {
            return;
        }

        listeners.add(listener);
    }

    @Override
    public void unregisterOnStatusChangedListener(OnStatusChangedListener listener) {
        listeners.remove(listener);
    }

    private void saveStatusLocally(UserStatus status) {
        status.saveObjectStateToPreferences(preferences);
    }

    private void saveStatuses(List<UserStatus> statuses) {
        this.statuses = statuses;
    }

    private void handleIncomingStatuses(
            CompletableFuture<List<UserStatus>> completableFuture,
            List<UserStatus> fetchedStatuses) {
        // A null response counts as empty, and an empty one is replaced by the two defaults, so a
        // completed fetch never caches an empty list.
        if (fetchedStatuses == null) {
            fetchedStatuses = new ArrayList<>();
        }

        if (fetchedStatuses.isEmpty()) {
            addDefaultStatusesTo(fetchedStatuses);
        }

        // Cached before completing, so callbacks chained on the future already find entries
        // through getCachedStatusById.
        saveStatuses(fetchedStatuses);

        completableFuture.complete(fetchedStatuses);

        statusFetch = null;
    }

    private void addDefaultStatusesTo(List<UserStatus> statuses) {
        // Present is added before absent; both carry company and id -1.
        statuses.add(UserStatus.defaultPresent());
        statuses.add(UserStatus.defaultAbsent());
    }

    private UserStatus getStatusWithIdFromList(long id, List<UserStatus> list) {
        // Linear search returning the first match; when the list holds the defaults, looking up -1
        // returns the present one.
        if (list == null) return null;

        for (UserStatus status : list) {
            if (status.getId() == id) {
                return status;
            }
        }
        return null;
    }

}
