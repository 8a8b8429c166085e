/*
 * Null-tolerant helpers for disposing RxJava subscriptions and reusing a CompositeDisposable.
 */
package eu.valtavik.sapporo.misc;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

public class RxUtils {
    public static void unsubscribe(Disposable disposable) {
        if (disposable != null) {
            disposable.dispose();
        }
    }

    public static CompositeDisposable getNewCompositeSubscription(CompositeDisposable previous) {
        CompositeDisposable nextCompositeSubscription;
        // A disposed CompositeDisposable disposes anything added to it at once, so only a live one
        // is reused; otherwise a fresh one is returned.
        if (previous == null || previous.isDisposed()) {
            nextCompositeSubscription = new CompositeDisposable();
        } else {
            nextCompositeSubscription = previous;
        }
        return nextCompositeSubscription;
    }
}
