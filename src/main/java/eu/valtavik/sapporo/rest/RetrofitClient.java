/*
 * Process-wide holder of the HTTP clients, the Secapp and document-service Retrofit APIs, and the
 * session state they share. Construction restores a session from login preferences, an encrypted
 * database backup or legacy credentials, and setEndpoint builds both APIs for the restored
 * backend. Interceptors read mSession and mMdoSession on every request, so changing a session
 * takes effect without rebuilding the APIs. Document calls need getMdoAPI(companyId) first to
 * obtain a per-company key. Attachments bypass Retrofit and are posted with the plain OkHttp
 * client on a background thread, with results delivered on the main looper.
 */
package eu.valtavik.sapporo.rest;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.ToNumberPolicy;
import com.google.gson.stream.JsonToken;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.app.SecappApplication;
import eu.valtavik.sapporo.data.AlarmAcknowledgement;
import eu.valtavik.sapporo.data.DeviceData;
import eu.valtavik.sapporo.data.database.DatabaseHelper;
import eu.valtavik.sapporo.data.model.Attachment;
import eu.valtavik.sapporo.data.model.Chat;
import eu.valtavik.sapporo.data.model.ErrorModel;
import eu.valtavik.sapporo.data.model.MdoUploadable;
import eu.valtavik.sapporo.data.model.PreferenceData;
import eu.valtavik.sapporo.data.model.RequestModels.CloseSessionRequestModel;
import eu.valtavik.sapporo.data.model.RequestModels.GetMdoSessionKeyRequestModel;
import eu.valtavik.sapporo.data.model.RequestModels.UploadRequestBody;
import eu.valtavik.sapporo.data.model.ResponseModels.GetMdoSessionKeyResponseModel;
import eu.valtavik.sapporo.data.model.ResponseModels.ResponseModel;
import eu.valtavik.sapporo.data.model.UserResponse;
import eu.valtavik.sapporo.data.model.mdo.Category;
import eu.valtavik.sapporo.exceptions.BadStatusCodeException;
import eu.valtavik.sapporo.exceptions.FileTooLargeException;
import eu.valtavik.sapporo.exceptions.SecappException;
import eu.valtavik.sapporo.misc.IgnoringTypeAdapter;
import eu.valtavik.sapporo.misc.KeystoreCryptor;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.utils.DeviceUtils;
import eu.valtavik.sapporo.misc.utils.NotificationUtils;
import eu.valtavik.sapporo.service.RegistrationJobIntentService;
import eu.valtavik.sapporo.service.UnregisterSessionService;
import eu.valtavik.sapporo.ui.activity.MessageListActivity;

import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import timber.log.Timber;

public class RetrofitClient {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile RetrofitClient sInstance;
    /**
     * mCredentials holds basic-auth credentials from default preferences and is sent only while
     * mSession is empty.
     */
    private String mSession, mCredentials;

    private SecappAPI mSecappAPI;
    private MdoAPI mMdoAPI;
    private final SecappEndpoint secappEndpoint = new SecappEndpoint();
    private final MdoEndpoint mdoEndpoint = new MdoEndpoint();
    /**
     * Used only for attachment uploads; each Retrofit API gets its own client with its own
     * interceptor.
     */
    private final OkHttpClient okHttpClient;
    private final String deviceId;
    private Gson mGson;
    private final static String LOGOUT_PAGE = "nlogout";
    /**
     * first is the company id the key was issued for, second is the key. Cleared by setSession and
     * logout so the next getMdoAPI fetches a fresh key.
     */
    private Pair<Long, String> mMdoSession;

    private static final double MAX_UPLOAD_SIZE_MB = 200.0;

    /**
     * restoreSessionData may build both APIs through setEndpoint. It relies only on the endpoint
     * fields, already set by field initializers, and not on okHttpClient or deviceId, which are
     * assigned after it.
     */
    private RetrofitClient(Context context) {
        restoreSessionData(context);
        okHttpClient = getOkHttpClientBuilder().build();
        deviceId = DeviceUtils.getDeviceId(context);
    }

    public static RetrofitClient getInstance(Context context) {
        return getInstance(context, true);
    }

    /**
     * With create false this only reports an existing instance and returns null if none was built
     * yet.
     */
    public static RetrofitClient getInstance(Context context, boolean create) {
        if (sInstance == null && create) {
            synchronized (RetrofitClient.class) {
                if (sInstance == null) {
                    sInstance = new RetrofitClient(context);
                }
            }
        }

        return sInstance;
    }

    public static String getWebLogoutUrl(Context context) {
        return RetrofitClient.getInstance(context).getEndpoint().getBaseUrl() + LOGOUT_PAGE;
    }

    /**
     * The preference write and encrypted backup run later on AsyncTask's executor and read
     * mSession at that time, so the session must already be set. A null encryption result skips
     * the backup, and only a positive row id marks it done. Device data is stored at once on the
     * caller's thread.
     */
    public void storeLogin(Context context, UserResponse response, DeviceData DeviceData) {
        AsyncTask.execute(() -> {
            PreferencesHelper.storeLoginInfo(context, response.getUsername(), mSession, secappEndpoint.getBaseUrl());

            String key = KeystoreCryptor.encrypt(mSession);
            if (key != null) {
                PreferenceData data = new PreferenceData(key, secappEndpoint.getBaseUrl(), true);
                long id = DatabaseHelper.getInstance(context).saveObject(data);
                if (id > 0) {
                    PreferencesHelper.setCredentialsBackupDone(context);
                } else {
                    Timber.e("Failed to save credentials");
                }
            }
        });

        if (DeviceData != null) {
            PreferencesHelper.setDeviceData(context, DeviceData);
        }
    }

    public static void logout() {
        logout(false);
    }

    /**
     * The notification is shown even with no client instance. The document key is dropped before
     * the session check, so it goes even when no Secapp session exists. mSession is cleared only
     * when the close call errors or completes, so isAuthenticated stays true until then. An empty
     * session returns early, skipping both the main-thread logout and clearKey.
     */
    public static void logout(boolean showErrorInLoginMessage) {
        Application app = SecappApplication.get();
        if (app == null) return;
        if (showErrorInLoginMessage) notifyUserOfLogout(app);
        if (sInstance == null) return;

        sInstance.mMdoSession = null;

        if (TextUtils.isEmpty(sInstance.mSession)) return;

        CloseSessionRequestModel request = new CloseSessionRequestModel(sInstance.mSession);

        sInstance.getApi().closeSession(request, CloseSessionRequestModel.okhttpTag)
                .subscribeOn(Schedulers.io())
                .subscribe(response -> {
                    PreferencesHelper.setDeviceData(app, null);
                    Timber.d("Session ended");
                }, throwable -> {
                    // A failed close is queued for retry by the unregister service before the
                    // local session is dropped.
                    UnregisterSessionService.createUnregisterTask(app);
                    sInstance.mSession = null;
                }, () -> {
                    sInstance.mSession = null;
                });

        if (showErrorInLoginMessage) {
            Timber.i("Unauthorized request");
            // The 401 arrives on a network thread; the lists the screens show are cleared on the main one.
            new Handler(Looper.getMainLooper()).post(() -> MessageListActivity.logout(app));
        }

        // Runs right away, without waiting for the asynchronous close call.
        KeystoreCryptor.clearKey();
    }

    /**
     * Returns without a notification when the user has disabled this channel; the other arguments
     * are passed through to NotificationUtils as they are.
     */
    private static void notifyUserOfLogout(final Context context) {
        String channel = "logged_out";
        boolean enabled = DeviceUtils.isNotificationsEnabled(context, channel);
        if (!enabled) {
            Timber.w("User has blocked notifications for channel %s", channel);
            return;
        }

        NotificationUtils.showNotification(context, channel,
            context.getString(R.string.error_in_login_channel),
            context.getString(R.string.error_in_login_title),
            12,
            context.getString(R.string.error_in_login_content),
            null,
            null,
            "err",
            null,
            null,
            null,
            true,
            true,
            4,
            NotificationUtils.defaultNotificationSound());
    }

    /**
     * Only checks that a session key is present, not that the server still accepts it.
     */
    public boolean isAuthenticated() {
        return !TextUtils.isEmpty(mSession);
    }

    public SecappAPI getApi() {
        return mSecappAPI;
    }

    /**
     * May make a blocking network request, so it must not be called on the main thread. A cached
     * key is reused only for the same company and when non-empty: cached (5, key) with company 7
     * fetches a new key and stores (7, newKey). The returned API is the same object every time,
     * because the key is added by the interceptor when each request is sent.
     */
    public MdoAPI getMdoAPI(long companyIdForMdoSession) throws Exception {
        // It's possible that the user is multi-company and the currently remembered
        // MDO session is for another company. Get a new session for the new company.
        if (mMdoSession == null || mMdoSession.first == null || mMdoSession.first != companyIdForMdoSession
                || TextUtils.isEmpty(mMdoSession.second)) {

            retrofit2.Response<GetMdoSessionKeyResponseModel> mdoSessionResponse = mSecappAPI.getMdoSessionKeySYNC(
                    new GetMdoSessionKeyRequestModel(companyIdForMdoSession, deviceId)).execute();

            GetMdoSessionKeyResponseModel result = mdoSessionResponse.body();
            // Retrofit gives a null body for a non-2xx reply, which is reported with its status
            // code.
            if (result == null) {
                throw new BadStatusCodeException("code: " + mdoSessionResponse.code());
            }
            mMdoSession = Pair.create(companyIdForMdoSession, result.getSession_key());
        }

        return mMdoAPI;
    }

    /**
     * The document key belongs to the old session, so it is discarded with it.
     */
    public void setSession(String session) {
        mSession = session;
        mMdoSession = null;
    }

    public String getSession() {
        return mSession;
    }

    public Pair<Long, String> getmMdoSession() {
        return mMdoSession;
    }

    /**
     * The order matters: the document backend is derived from the Secapp endpoint just set, and
     * its URL must be loaded before buildMdoAPI reads it. Rebuilding replaces both API objects,
     * and references obtained earlier keep the old base URL.
     */
    public void setEndpoint(Context context, String baseUrl) {
        secappEndpoint.setBackend(baseUrl);
        buildSecappAPI(secappEndpoint.getUrl());
        mdoEndpoint.loadBackend(context, secappEndpoint);
        buildMdoAPI(mdoEndpoint.getUrl());
    }

    /**
     * An empty URL falls back to the derived backend, which is never empty, so the recursion stops
     * after one step. mdoEndpoint.getUrl throws unless a backend was set before, so setEndpoint
     * must have run. The change is not persisted.
     */
    public void setMdoBackend(String url) {
        if (TextUtils.isEmpty(url)) {
            setMdoBackend(mdoEndpoint.getBackendFor(secappEndpoint));
            return;
        }
        if (url.equals(mdoEndpoint.getUrl())) {
            return;
        }

        mdoEndpoint.setBackend(url);
        buildMdoAPI(mdoEndpoint.getUrl());
    }

    public SecappEndpoint getEndpoint() {
        return secappEndpoint;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Both methods are invoked on the main looper, except for the size rejection, which is
     * reported on the caller's thread.
     */
    public interface Callback {
        void success(Attachment attachment);
        void error(Throwable error);
    }

    public Call uploadFile(Context context, UploadRequestBody requestBody,
                           Callback callback, AlarmAcknowledgement ack) {
        return uploadFile(context, requestBody, callback, ack, null);
    }

    public Call uploadFile(Context context, UploadRequestBody requestBody,
                           Callback callback, Chat chat) {
        return uploadFile(context, requestBody, callback, null, chat);
    }

    /**
     * Exactly one of ack and chat is non-null; a null chat selects the acknowledgement path, which
     * then requires ack.
     */
    private Call uploadFile(Context context, UploadRequestBody requestBody,
                           Callback callback, AlarmAcknowledgement ack, Chat chat) {
        // Since content-length doesn't actually contain the full length, just the length without the
        // body/boundaries, it doesn't contain the whole length necessarily.
        // This could still be useful for quickly dismissing big files here though.

        if (requestBody.contentLength() > getMaxUploadSizeBytes()) {
            Throwable error = new FileTooLargeException(context.getString(R.string.chat_message_error_fileTooLarge));
            callback.error(error);
            return null;
        }

        boolean isChatAttachment = chat != null;

        String filename = requestBody.getFile().getName();

        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("action", "uploadAttachment")
                .addFormDataPart("name", filename)
                .addFormDataPart("file", filename, requestBody)
                .addFormDataPart("type", isChatAttachment ? "chat" : "ack");

        if (isChatAttachment) {
            // Each chat type adds its own id fields; any other type adds none.
            switch (chat.getType()) {
                case MESSAGE:
                    multipartBuilder.addFormDataPart("message_id", String.valueOf(chat.getId()));
                    break;
                case ONE_TO_ONE:
                    multipartBuilder.addFormDataPart("user1_id", String.valueOf(chat.getUser1()));
                    multipartBuilder.addFormDataPart("user2_id", String.valueOf(chat.getUser2()));
                    break;
                case GROUP:
                    multipartBuilder.addFormDataPart("group_id", String.valueOf(chat.getGroupId()));
                    break;
            }
        } else {
            multipartBuilder.addFormDataPart("ack_id", String.valueOf(ack.getId()));
        }

        RequestBody multipart = multipartBuilder.build();

        // The session header is added by hand because okHttpClient has no session interceptor,
        // unlike the Secapp Retrofit client.
        Request request = new Request.Builder()
                .url(secappEndpoint.getUrl() + "action")
                .post(multipart)
                .addHeader("Secapp-Session-Key", mSession)
                .build();

        return runOnThread(request, callback, context);
    }

    /**
     * Starts a new thread per upload and returns the Call so the caller can cancel it; a cancelled
     * execute throws and reaches callback.error.
     */
    private Call runOnThread(final Request request, final Callback callback, final Context context) {

        final Call call = okHttpClient.newCall(request);

        Runnable executor = () -> {
            try {
                final Response response = call.execute();

                String json = getBody(response);

                // Parses the reply as an Attachment only after getBody has checked the HTTP status
                // and the status field.
                final Attachment result = mGson.fromJson(json, Attachment.class);

                new Handler(context.getMainLooper()).post(() ->
                        callback.success(result));

            } catch (final Exception e) {
                e.printStackTrace();

                new Handler(context.getMainLooper()).post(() ->
                        callback.error(e));
            }
        };

        new Thread(executor).start();

        return call;
    }

    /**
     * A non-2xx response is closed and turned into BadStatusCodeException with its code. A 2xx
     * body is then parsed as ErrorModel, and any status other than 1 becomes a SecappException.
     * mGson exists only after buildSecappAPI has run.
     */
    private String getBody(final Response response) throws SecappException, IOException {
        if (!response.isSuccessful()) {
            response.close();
            throw new BadStatusCodeException("code: " + response.code());
        }
        String json = response.body().string();

        final ErrorModel error = mGson.fromJson(json, ErrorModel.class);
        if (error != null) {
            if (error.getStatus() != 1) {
                throw new SecappException(error);
            }
        }
        return json;
    }

    public void backUpSession(Context context) {
        PreferencesHelper.backUpLoginData(context, mSession,
                secappEndpoint.getBaseUrl());
    }

    /**
     * Sources are tried in order: login preferences, where index 1 is the session and index 2 the
     * backend; then the database backup; then legacy credentials. A backup stored unencrypted is
     * copied back into preferences. The credential fallback also runs when decryption yields an
     * empty session. It sets the endpoint only if "use_development" holds a value.
     */
    private void restoreSessionData(Context context) {
        String[] sessionInfo = PreferencesHelper.getLoginInfo(context);
        if (sessionInfo != null && !TextUtils.isEmpty(sessionInfo[1]) && !TextUtils.isEmpty(sessionInfo[2])) {
            mSession = sessionInfo[1];
            setEndpoint(context, sessionInfo[2]);
        } else {
            PreferenceData preferenceData = DatabaseHelper.getInstance(context)
                    .getPreferenceData();

            if (preferenceData != null && !TextUtils.isEmpty(preferenceData.session_key)
                    && !TextUtils.isEmpty(preferenceData.backend)) {
                if (preferenceData.encrypted) {
                    mSession = KeystoreCryptor.decrypt(preferenceData.session_key);
                } else {
                    mSession = preferenceData.session_key;
                    backUpSession(context);
                }

                setEndpoint(context, preferenceData.backend);
                Timber.i("Credentials fetched from backup");
            }
        }

        if (TextUtils.isEmpty(mSession)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String credentials = prefs.getString("credentials", null);
            if (credentials != null) {
                mCredentials = credentials;
                credentials = prefs.getString("use_development", null);
                if (!TextUtils.isEmpty(credentials)) {
                    setEndpoint(context, credentials);
                }
            }
        }
    }


    /**
     * Read timeout is 30 seconds and write timeout 5 minutes, applied to every client built here.
     */
    public static final int READ_TIMEOUT = 30;
    public static final int WRITE_TIMEOUT = 5;
    public static final TimeUnit READ_TIMEOUT_FORMAT = TimeUnit.SECONDS;
    public static final TimeUnit WRITE_TIMEOUT_FORMAT = TimeUnit.MINUTES;

    /**
     * A fresh builder each call, so interceptors added by one API do not leak into another client.
     */
    private OkHttpClient.Builder getOkHttpClientBuilder() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.readTimeout(READ_TIMEOUT, READ_TIMEOUT_FORMAT);
        builder.writeTimeout(WRITE_TIMEOUT, WRITE_TIMEOUT_FORMAT);
        builder.addInterceptor(new RetryInterceptor(mdoEndpoint));
        return builder;
    }

    private void buildSecappAPI(String url) {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(url);

        OkHttpClient.Builder client = getOkHttpClientBuilder();
        client.addInterceptor(chain -> {
            Request.Builder originalBuilder = chain.request().newBuilder();
            // Read per request, so setSession and logout apply to calls made after the change. A
            // session key takes precedence over basic credentials, and with neither no auth header
            // is sent.
            String session = mSession;
            if (!TextUtils.isEmpty(session)) {
                originalBuilder.addHeader("Secapp-Session-Key", session);
            } else if (!TextUtils.isEmpty(mCredentials)) {
                originalBuilder.addHeader("Authorization", "Basic " + mCredentials);
            }
            return chain.proceed(originalBuilder.build());
        });

        builder.client(client.build());

        // Plain Gson without the hierarchy adapter, so delegating to it does not call this
        // deserializer again.
        final Gson defaultGson = new Gson();
        GsonBuilder gson = new GsonBuilder();

        gson.registerTypeHierarchyAdapter(ResponseModel.class, new JsonDeserializer<ResponseModel>() {
            public ResponseModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                    throws JsonParseException {
                // Intercept response in here in order to get tokenExpiredIn before response model conversion
                ResponseModel result = defaultGson.fromJson(json, typeOfT);
                // A positive tokenExpiredIn on any ResponseModel subclass triggers push-token
                // invalidation during parsing, before the caller sees the result.
                if (result instanceof ResponseModel && result.getTokenExpiredIn() > 0) {
                    Timber.i("Token expired in %d", result.getTokenExpiredIn());
                    RegistrationJobIntentService.invalidatePushTokenAndStartSync();
                }
                return result;
            }
        });

        // Kept in a field because getBody and runOnThread reuse it for upload replies.
        mGson = gson.create();

        builder.addConverterFactory(GsonConverterFactory.create(mGson));
        builder.addCallAdapterFactory(RxJava3CallAdapterFactory.create());

        mSecappAPI = builder.build().create(SecappAPI.class);
    }

    private void buildMdoAPI(String newurl) {
        // Values of Category.Data that are not JSON objects are ignored by this type adapter
        final GsonBuilder gsonBuilder = new GsonBuilder()
                .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
                .setLenient();
        IgnoringTypeAdapter.register(gsonBuilder, Category.Data.class, JsonToken.BEGIN_OBJECT);

        final Gson gson = gsonBuilder.create();

        final Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(newurl);

        // Registered before Gson, so its answers win. Returning null defers to Gson, and only
        // request bodies and parts pass through it.
        builder.addConverterFactory(new Converter.Factory() {
            @Nullable
            @Override
            public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                                  Annotation[] methodAnnotations,
                                                                  Retrofit retrofit) {
                // Parameterized types such as lists are not Class instances and go to Gson.
                if (!(type instanceof Class)) {
                    return null;
                }
                // Plain text parts, such as an upload's file name, go as they are, not as JSON strings.
                if (type == String.class) {
                    return (Converter<String, RequestBody>) value -> RequestBody.create(value, MediaType.get("text/plain; charset=utf-8"));
                }

                final String fqcn = ((Class) type).getName();
                Class<?> cls;
                try {
                    // Resolves the class again from its name; a failure defers to Gson.
                    cls = Class.forName(fqcn);
                } catch (ClassNotFoundException e) {
                    return null;
                }

                if (MdoUploadable.class.isAssignableFrom(cls)) {
                    return new Converter<MdoUploadable, RequestBody>() {
                        @Nullable
                        @Override
                        public RequestBody convert(MdoUploadable value) throws IOException {
                            return value.typedOutput();
                        }
                    };
                }

                return null;
            }
        });

        builder.addConverterFactory(GsonConverterFactory.create(gson));
        builder.addCallAdapterFactory(RxJava3CallAdapterFactory.create());

        OkHttpClient.Builder client = getOkHttpClientBuilder();
        client.addInterceptor(chain -> {
            Request amendedRequest = chain.request();

            // Reads the field once so the null check and the use see the same pair. With no key,
            // the request goes out unchanged.
            Pair<Long, String> mdoSession = mMdoSession;
            if (mdoSession == null || TextUtils.isEmpty(mdoSession.second)) {
                return chain.proceed(amendedRequest);
            }

            HttpUrl amendedUrl = amendedRequest.url()
                    .newBuilder()
                    .addQueryParameter("key", mdoSession.second)
                    .build();

            amendedRequest = amendedRequest.newBuilder().url(amendedUrl).build();

            return chain.proceed(amendedRequest);
        });

        builder.client(client.build());

        mMdoAPI = builder.build().create(MdoAPI.class);
    }

    /**
     * Returned as a double so it compares directly with the long content length; 200 × 1024 × 1024
     * gives 209,715,200.
     */
    public static double getMaxUploadSizeBytes() {
        return MAX_UPLOAD_SIZE_MB * 1024 * 1024;
    }

    public static double getMaxUploadSizeMb() {
        return MAX_UPLOAD_SIZE_MB;
    }
}
