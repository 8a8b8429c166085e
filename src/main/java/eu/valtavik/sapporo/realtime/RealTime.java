/*
 * Keeps a correction between the device clock and network time, so now() can return corrected time
 * without a network round trip. syncTime takes a Date from the supplied source and stores delta =
 * device time minus network time, both in memory and through ContextCache, and it also records
 * when the sync happened. The constructor reloads the cached delta, so the correction outlasts any
 * single instance. isSynced judges freshness from the stored timestamp, and clearCachedTime sets
 * both stored values to zero.
 */
package eu.valtavik.sapporo.realtime;

import android.content.Context;

import eu.valtavik.sapporo.timeprovider.SystemTimeProvider;
import eu.valtavik.sapporo.timeprovider.TimeProvider;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Date;
import java.util.function.Supplier;

import timber.log.Timber;

public class RealTime {

    private static final long IS_SYNCED_THRESHOLD = 604_800_000L; // 1 week in milliseconds
    /**
     * get() is called on every syncTime, so each sync makes a fresh query.
     */
    final Supplier<Observable<Date>> dateSupplier;
    private final Context context;
    private final ContextCache contextCache;
    private final TimeProvider timeProvider;
    /**
     * Each syncTime call replaces this; disposing it cancels a pending sync, and its callback then
     * never fires.
     */
    private Disposable syncDisposable;
    /**
     * Milliseconds by which the device clock runs ahead of network time; 0 applies no correction.
     */
    private long delta;

    public RealTime(final Supplier<Observable<Date>> dateSupplier, final Context context, final ContextCache contextCache) {
        this(dateSupplier, context, contextCache, new SystemTimeProvider());
    }

    public RealTime(final Supplier<Observable<Date>> dateSupplier, final Context context, final ContextCache contextCache, TimeProvider timeProvider) {
        this.dateSupplier = dateSupplier;
        this.context = context;
        this.contextCache = contextCache;
        this.timeProvider = timeProvider;
        // Fetch the cached delta when the instance is first initialized
        delta = contextCache.getNtpTimeDelta(context);
    }

    public void syncTime(final Callback callback) {
        // Runs on the io scheduler because the fallback client blocks on sockets; results arrive
        // on the main thread. The device clock is read as the network time arrives, so the delay
        // until delivery stays out of the delta. On success both the delta and the sync timestamp
        // are stored.
        syncDisposable = dateSupplier.get()
                .map(date -> timeProvider.currentTimeMillis() - date.getTime())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        newDelta -> {
                            saveDelta(newDelta);
                            contextCache.saveNtpTimeDeltaRenewedTimestamp(context, timeProvider.currentTimeMillis());
                            if (callback != null) {
                                callback.success();
                            }
                        },
                        error -> {
                            if (callback != null) {
                                // The message can be null; for example, an NTPException built only
                                // from NO_SERVER_AVAILABLE carries no message.
                                callback.error(error.getMessage());
                            } else {
                                Timber.e(error, "Failed to sync time!");
                            }
                        }
                );
    }

    /**
     * Example: the device clock reads 12:00:05.000 and delta is 5000, so the result is
     * 12:00:00.000; a negative delta moves the result forward instead.
     */
    public Date now() {
        var systemTime = timeProvider.currentTimeMillis();
        var inAccuracyFix = getDelta();
        var fakeTime = systemTime - inAccuracyFix;
        return new Date(fakeTime);
    }

    public long getDelta() {
        return delta;
    }

    /**
     * Example: a sync three days ago gives about 259,200,000 ms, below the threshold, so this is
     * true. After clearCachedTime the timestamp is 0, so it is false for any present-day clock.
     */
    public boolean isSynced() {
        return timeProvider.currentTimeMillis() - getPreviousSyncTimestamp() < IS_SYNCED_THRESHOLD;
    }

    public long getPreviousSyncTimestamp() {
        return contextCache.getNtpTimeDeltaRenewedTimestamp(context);
    }

    public void dispose() {
        if (syncDisposable != null && !syncDisposable.isDisposed()) {
            syncDisposable.dispose();
        }
    }

    /**
     * After this, now() returns the raw device time and isSynced reports false until the next
     * successful sync.
     */
    public void clearCachedTime() {
        contextCache.saveNtpTimeDelta(context, 0L);
        contextCache.saveNtpTimeDeltaRenewedTimestamp(context, 0L);
        delta = 0L; // Reset in-memory delta
    }

    /**
     * Positive when the device clock is ahead of network time.
     */
    void saveDelta(final long newDelta) {
        contextCache.saveNtpTimeDelta(context, newDelta);
        delta = newDelta;
    }

    public interface Callback {
        void success();

        void error(final String message);
    }

    public interface ContextCache {
        long getNtpTimeDelta(final Context context);

        long getNtpTimeDeltaRenewedTimestamp(final Context context);

        void saveNtpTimeDelta(final Context context, long timeToSave);

        void saveNtpTimeDeltaRenewedTimestamp(final Context context, final long timestamp);
    }
}
