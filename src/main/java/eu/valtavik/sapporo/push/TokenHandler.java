/*
 * Fetches the Firebase Cloud Messaging registration token, keeps the latest one in memory, and
 * offers it two ways: pushed through a lazily created subject, or read by a periodic poll. fetch()
 * sets the shared state to FETCHING, and the task's listeners then set COMPLETED with the token or
 * FAILED with the error, forwarding the outcome to the subject if one exists and has not
 * terminated. watchNetwork retries fetch only after a failure that left no token, once
 * connectivity returns. Polling never starts a fetch; it only reads the stored token, so fetch
 * must be called separately for polling to find one.
 */
package eu.valtavik.sapporo.push;

import android.content.Context;

import androidx.lifecycle.LifecycleOwner;

import com.google.firebase.messaging.FirebaseMessaging;

import eu.valtavik.sapporo.misc.utils.NetworkUtils;
import eu.valtavik.sapporo.misc.utils.StringUtils;
import eu.valtavik.sapporo.networkwatcher.NetworkWatcher;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class TokenHandler {

    /**
     * FETCHING stops a second fetch from starting while one runs, and FAILED with a null token is
     * the only case in which a network change triggers a retry.
     */
    private State state = State.INITIAL;
    private PublishSubject<String> tokenPublisher;
    private Disposable tokenPollingDisposable;
    private int tokenPollIntervalMillis = 5000; // Default to 5 seconds
    private int tokenRetryCount;
    private String token;

    public TokenHandler() {
    }

    /**
     * PublishSubject does not replay, so a token fetched before a subscriber attaches can only be
     * read through getToken.
     */
    public PublishSubject<String> getTokenPublisher() {
        initializeTokenPublisher();
        return tokenPublisher;
    }

    public String getToken() {
        initializeTokenPublisher();
        return token;
    }

    public void watchNetwork(Context context, LifecycleOwner lifecycleOwner) {
        Timber.i("Watching network changes for token fetch retries");
        var connectivityManager = NetworkUtils.getConnectivityManager(context);
        var networkWatcher = new NetworkWatcher(connectivityManager);
        networkWatcher.observe(lifecycleOwner, isConnected -> {
            if (isConnected && state == State.FAILED && token == null) {
                Timber.i("Connection restored, retrying token fetch");
                fetch();
            }
        });
    }

    /**
     * A completed or failed earlier fetch does not block a new one; only one still in progress
     * does. The listeners run on their own single-thread executors, not on the caller's thread.
     */
    public void fetch() {
        if (state == State.FETCHING) {
            Timber.i("Token fetch already in progress");
            return;
        }

        state = State.FETCHING;
        var task = FirebaseMessaging.getInstance().getToken();
        task.addOnFailureListener(Executors.newSingleThreadExecutor(), this::handleFetchFailure);
        task.addOnSuccessListener(Executors.newSingleThreadExecutor(), this::handleFetchSuccess);
    }

    public void startPollingForToken(TokenPollCallback callback, int maxRetries) {
        Timber.i("Starting token polling.");

        tokenRetryCount = 0;
        // Observable.interval first fires one interval after subscription. With the default 5000
        // ms and maxRetries 3, the token is checked at 5 s, 10 s and 15 s, and the timeout is
        // reported on the third empty check.
        tokenPollingDisposable = Observable.interval(tokenPollIntervalMillis, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        tick -> {
                            tokenRetryCount++;
                            var tokenString = getToken();

                            if (tokenString != null) {
                                callback.onTokenRetrieved(tokenString);
                                stopPollingForToken(); // Stop polling after retrieving a valid token
                            } else if (tokenRetryCount >= maxRetries) {
                                var message = "Token polling timed out after " + maxRetries + " retries";
                                callback.onTokenFetchTimeout(message);
                                stopPollingForToken(); // Stop polling after reaching max retries
                            }
                        },
                        error -> {
                            callback.onTokenFetchError(error);
                            stopPollingForToken(); // Ensure polling is stopped on error
                        }
                );
    }

    public void stopPollingForToken() {
        if (tokenPollingDisposable != null && !tokenPollingDisposable.isDisposed()) {
            Timber.i("Stopping token polling");
            tokenPollingDisposable.dispose();
        }

        tokenPollingDisposable = null;
    }

    /**
     * The interval is read only when polling starts, so a new value takes effect from the next
     * startPollingForToken call.
     */
    public void setTokenPollInterval(int interval) {
        tokenPollIntervalMillis = interval;
    }

    private void handleFetchSuccess(String token) {
        Timber.i("Token fetch successful: %s", StringUtils.maskString(token, 4));
        state = State.COMPLETED;

        this.token = token;

        // Once an earlier error has terminated the subject, later successful fetches reach callers
        // only through getToken.
        if (tokenPublisher != null && !tokenPublisher.hasComplete() && !tokenPublisher.hasThrowable()) {
            tokenPublisher.onNext(token);
        }
    }

    private void handleFetchFailure(Exception e) {
        Timber.i("Token fetch failed: %s", e.getMessage());
        state = State.FAILED;

        // A terminated subject must not receive another error
        if (tokenPublisher != null && !tokenPublisher.hasComplete() && !tokenPublisher.hasThrowable()) {
            tokenPublisher.onError(e);
        }
    }

    /**
     * Synchronized so that two threads calling getToken or getTokenPublisher at the same time
     * cannot create two subjects.
     */
    private synchronized void initializeTokenPublisher() {
        if (tokenPublisher == null) {
            Timber.i("Initializing tokenPublisher");
            tokenPublisher = PublishSubject.<String>create();
        }
    }

    enum State {
        INITIAL,
        FETCHING,
        COMPLETED,
        FAILED
    }

    public interface TokenPollCallback {
        void onTokenRetrieved(String tokenString);

        void onTokenFetchTimeout(String message);

        void onTokenFetchError(Throwable error);
    }
}
