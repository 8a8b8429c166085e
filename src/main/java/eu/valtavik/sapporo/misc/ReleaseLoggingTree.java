/*
 * Timber tree for release builds that keeps the parent's file logging and passes only info,
 * warning and error messages. It tags messages as [C:tag] and forwards errors to the server when
 * logged in.
 */
package eu.valtavik.sapporo.misc;

import android.content.Context;
import android.util.Log;

import eu.valtavik.sapporo.data.model.RequestModels.CreateErrorMessageRequest;
import eu.valtavik.sapporo.rest.RetrofitClient;

import io.reactivex.rxjava3.schedulers.Schedulers;

import timber.log.Timber;

public class ReleaseLoggingTree extends FileWritingLogTree {
    public ReleaseLoggingTree(final Context appContext) {
        super(appContext);
    }

    @Override
    protected void log(final int priority, final String tag, final String message, final Throwable throwable) {
        super.log(priority, tag, message, throwable);

        // Errors tagged [C:JitsiMeetLogger] are left out of server reporting, but super.log has
        // already written them.
        if (priority == Log.ERROR && !"[C:JitsiMeetLogger]".equals(tag)) {
            RetrofitClient retrofitClient = RetrofitClient.getInstance(getmAppContext(), false);
            if (retrofitClient == null || !retrofitClient.isAuthenticated()) {
                // Errors are only reported to the server when authenticated
                return;
            }
            // The report is sent fire-and-forget on the io scheduler, with tag and message joined
            // as "tag: message". The returned subscription is not kept.
            retrofitClient.getApi().createErrorMessage(new CreateErrorMessageRequest(getmAppContext(), tag + ": " + message))
                .subscribeOn(Schedulers.io())
                .subscribe(body -> {},
                        throwable1 -> Timber.wtf("Things are so bad I can't even log." + throwable1.getMessage()),
                        () -> Timber.d("Error logged to server: " + message)
                );
        }
    }

    @Override
    protected String createStackElementTag(StackTraceElement element) {
        return String.format("[C:%s]", super.createStackElementTag(element));
    }

    @Override
    protected boolean isLoggable(int priority) {
        // Debug, verbose and assert messages never reach log in this tree.
        return priority == Log.ERROR || priority == Log.INFO || priority == Log.WARN;
    }
}
