/*
 * Sends a stored message template to the server, attaching the device position when one is
 * available, and reports the outcome through a Callback. sendTemplate fails fast with
 * NoDataConnectionException when offline. Otherwise it builds the request, runs the call on the io
 * scheduler and handles the reply on the main thread. A successful reply records the sent id in
 * preferences, notifies the callback and may open a video call screen.
 */
package eu.valtavik.sapporo.misc;

import android.content.Context;
import android.location.Location;

import eu.valtavik.sapporo.app.SecappApplication;
import eu.valtavik.sapporo.data.model.RequestModels.SendSosButtonMessageRequest;
import eu.valtavik.sapporo.data.model.ResponseModels.SendTemplateResponseModel;
import eu.valtavik.sapporo.exceptions.NoDataConnectionException;
import eu.valtavik.sapporo.location.CachedLocationClient;
import eu.valtavik.sapporo.misc.utils.NetworkUtils;
import eu.valtavik.sapporo.misc.utils.PermissionUtils;
import eu.valtavik.sapporo.rest.SecappAPI;
import eu.valtavik.sapporo.rest.SecappError;
import eu.valtavik.sapporo.ui.activity.MessageActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import timber.log.Timber;

public class MessageTemplateSender {

    private final SecappAPI api;
    private final CachedLocationClient locationClient;
    private final PreferencesHelper preferencesHelper;
    private final Context context;
    /**
     * True when the send was triggered from outside the app. It decides whether the overlay
     * permission is needed before the call screen is launched, and it is passed on to that screen.
     */
    private final boolean requestedFromOutsideApp;
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    public MessageTemplateSender(SecappAPI api, CachedLocationClient locationClient,
            PreferencesHelper preferencesHelper, Context context, boolean requestedFromOutsideApp) {
        this.api = api;
        this.locationClient = locationClient;
        this.preferencesHelper = preferencesHelper;
        this.context = context;
        this.requestedFromOutsideApp = requestedFromOutsideApp;
    }

    public void sendTemplate(long id, Callback callback) {
        if (!NetworkUtils.isDataConnectionAvailable(context)) {
            callback.onError(new NoDataConnectionException(context));
            return;
        }

        // A null location still sends the template, just without coordinates, through the
        // no-argument request constructor.
        Location location = locationClient.getValidatedLocation();
        SendSosButtonMessageRequest request;
        if (location != null) {
            request = new SendSosButtonMessageRequest(location.getLatitude(), location.getLongitude(), location.getAccuracy());
        } else {
            request = new SendSosButtonMessageRequest();
        }
        Timber.i("Has location: %b", location != null);
        request.setId(id);
        compositeDisposable.add(
                api.sendSosButtonMessage(request)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(body -> {
                            // A reply that arrives but is not OK becomes a SecappError and goes to
                            // onError, and the sent id is not saved.
                            if (!body.isOK()) {
                                callback.onError(new SecappError(SecappApplication.get(), body));
                                return;
                            }
                            Timber.d("Sent template id: %d", body.getId());
                            preferencesHelper.setSentPanicButtonId(context, body.getId());
                            // onSuccess runs before the video call check, so the caller is
                            // notified even when the call screen is not opened.
                            callback.onSuccess(body);

                            if (body.gotVideoCall()) {
                                Timber.i("Should start video call now");

                                PermissionUtils permissionUtils = PermissionUtils.defaultPermissionUtils(context, false);
                                // Launching from outside the app needs the draw-over-other-apps
                                // permission; without it the call is only logged and skipped.
                                // In-app requests launch without this check.
                                if (requestedFromOutsideApp && !permissionUtils.canDrawOverOtherApps()) {
                                    Timber.w("Cannot start video call, no draw over other apps permission");
                                    return;
                                }

                                MessageActivity.launchAtMeetWithMicOpen(context, body.getId(), requestedFromOutsideApp);
                            }
                        }, e -> callback.onError(e))
        );
    }

    public interface Callback {
        void onSuccess(SendTemplateResponseModel body);

        void onError(Throwable e);
    }
}
