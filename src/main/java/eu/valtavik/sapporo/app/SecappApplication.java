/*
 * Sets up process-wide services when the app process starts and exposes the running instance
 * through static accessors. onCreate stores the instance, wraps the default uncaught-exception
 * handler so crashes are logged and reported before the previous handler runs, then initializes
 * logging, Firebase, the optional TETRA service, polling, the REST client, data services, Joda
 * time, an NTP-backed RealTime, Bluetooth buttons, Maps and preference-driven sticky notification
 * services. Static helpers reach the TETRA message service class by name through reflection, so
 * callers can query it, request its permissions and send alarms or replies without a compile-time
 * dependency on it.
 */
package eu.valtavik.sapporo.app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.firebase.FirebaseApp;

import eu.valtavik.sapporo.Poller;
import eu.valtavik.sapporo.bluetooth_buttons.BluetoothButtonsService;
import eu.valtavik.sapporo.data.Alarm;
import eu.valtavik.sapporo.data_services.AlarmDataService;
import eu.valtavik.sapporo.data_services.ConversationDataService;
import eu.valtavik.sapporo.misc.IconHandler;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.ReleaseLoggingTree;
import eu.valtavik.sapporo.misc.UnhandledExceptionReporter;
import eu.valtavik.sapporo.realtime.NtpClient;
import eu.valtavik.sapporo.realtime.RealTime;
import eu.valtavik.sapporo.rest.RetrofitClient;
import eu.valtavik.sapporo.service.NotificationButtonsService;
import eu.valtavik.sapporo.service.NotificationLoneworkService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.danlew.android.joda.JodaTimeAndroid;

import timber.log.Timber;

public class SecappApplication extends MultiDexApplication implements OnMapsSdkInitializedCallback {

    /**
     * Every reflective helper looks up this fully qualified name with Class.forName; when no class
     * by that name can be loaded, the lookup throws and the helper falls back.
     */
    private static final String TETRA_MESSAGE_SERVICE = "eu.valtavik.sapporo.dabatExtra.TetraMessageService";
    /**
     * Assigned in onCreate and read by the static accessors, which see null before then.
     */
    private static SecappApplication _instance;

    /**
     * Built in onCreate after JodaTimeAndroid.init; null until then.
     */
    private RealTime realTime;


    public static SecappApplication get() {
        return _instance;
    }

    public static RealTime getRealtimeInstance() {
        // Returns null instead of throwing when called before onCreate has stored the instance.
        return _instance != null ? _instance.getRealTimeInstance() : null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Stored first so get() and appName() already return this instance while the rest of
        // onCreate runs.
        _instance = this;

        // The previous handler is captured before being replaced so handleUncaughtException can
        // chain to it; without it, the platform's normal crash handling would be lost.
        Thread.UncaughtExceptionHandler originalHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handleUncaughtException(t, e, originalHandler));

        // Planted before the other initializations so their Timber calls are recorded by this
        // tree.
        Timber.plant(new ReleaseLoggingTree(getApplicationContext()));
        FirebaseApp.initializeApp(this);
        tryStartTetraMessagService(this);
        Poller.start(this);
        // The returned API object is discarded; the call only forces the client to be created
        // during startup.
        RetrofitClient.getInstance(this).getApi();

        UnhandledExceptionReporter.getInstance().uploadExceptions(this);
        // Result discarded; the call only forces the singleton to be created now.
        AlarmDataService.getInstance();
        ConversationDataService.getInstance().readSilencedChats(this);

        JodaTimeAndroid.init(this);

        // Must be built before syncRealTime, which dereferences this field.
        realTime = new RealTime(
                new NtpClient(),
                getApplicationContext(),
                new PreferencesHelper()
        );

        // The outcome is only logged, so a failed sync does not stop startup.
        syncRealTime(); // Get real time from NTP server

        BluetoothButtonsService.startIfShould(this);

        // Passing this as the callback makes onMapsSdkInitialized receive whichever renderer was
        // actually chosen.
        MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, this);

        PreferencesHelper preferencesHelper = new PreferencesHelper();
        if (preferencesHelper.isOneClickStickyNotificationEnabled(this)) {
            NotificationButtonsService.start(this);
        }
        if (preferencesHelper.isLoneWorkStickyNotificationEnabled(this)) {
            NotificationLoneworkService.start(this);
        }
    }


    /**
     * Delegates to handleUncaughtDebugException; the thread argument is not used.
     */
    private void reportUncaughtDebugException(Thread t, Throwable e) {
        handleUncaughtDebugException(e);
    }

    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
        // Only logs; a renderer value not listed here passes through with no message.
        switch (renderer) {
            case LATEST:
                Timber.i("The latest version of the renderer is used.");
                break;
            case LEGACY:
                Timber.i("The legacy version of the renderer is used.");
                break;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Drops cached icons to release memory when the system reports low memory.
        IconHandler.getInstance(this).clearCache();
    }

    /**
     * Returns the custom application name if one is set, otherwise defaults to
     * manifest defined name
     * @return The name of the app
     */
    public static String appName() {
        String customAppName = PreferencesHelper.getCustomAppName(_instance);
        if (!TextUtils.isEmpty(customAppName)) {
            return customAppName;
        } else {
            ApplicationInfo applicationInfo = _instance.getApplicationInfo();
            int stringId = applicationInfo.labelRes;
            // A labelRes of 0 means the manifest label is not a string resource, so the literal
            // nonLocalizedLabel is used instead.
            return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : _instance.getString(stringId);
        }
    }

    /**
     * Logs and reports first so the crash is recorded even though the process ends: if a previous
     * handler exists it decides how to terminate, otherwise the process exits with status 1.
     */
    private void handleUncaughtException(final Thread thread, final Throwable e, final Thread.UncaughtExceptionHandler originalHandler) {
        // log locally and hand to the exception reporter
        Log.e("Secapp", Log.getStackTraceString(e));
        UnhandledExceptionReporter.getInstance().handleException(this, e);

        // Pass exception to original handler
        if (originalHandler != null) {
            originalHandler.uncaughtException(thread, e);
        } else {
            System.exit(1);
        }
    }

    /**
     * Unlike handleUncaughtException, this never chains to a previous handler and always exits
     * with status 1.
     */
    private void handleUncaughtDebugException(Throwable e) {
        // log locally and hand to the exception reporter
        Log.e("Secapp", Log.getStackTraceString(e));
        UnhandledExceptionReporter.getInstance().handleException(this, e);

        // Force exit without passing exception to original handler
        System.exit(1);
    }

    /* Dynamic classloading */
    public static boolean pmrAvailable() {
        // The TETRA service class may be absent from the build. Every reflective helper here
        // catches any Exception, logs it at verbose level, and falls back to false, to the
        // callback's failure, or to doing nothing.
        try {
            Class<?> serviceClass = Class.forName(TETRA_MESSAGE_SERVICE);
            Method serviceRunning = serviceClass.getMethod("pmrAvailable");
            Object isRunning = serviceRunning.invoke(null);
            // A return value that is not a Boolean falls through to false.
            if (isRunning != null && isRunning instanceof Boolean) {
                return (boolean) isRunning;
            }
        } catch (Exception e) {
            Timber.v(e, "Class/method not found!");
        }

        return false;
    }


    public static boolean needsPmrPermissions() {
        try {
            Class<?> serviceClass = Class.forName(TETRA_MESSAGE_SERVICE);
            Method serviceRunning = serviceClass.getMethod("needsPermissions");
            Object isNeeding = serviceRunning.invoke(null);
            if (isNeeding != null && isNeeding instanceof Boolean) {
                return (boolean) isNeeding;
            }
        } catch (Exception e) {
            Timber.v(e, "Class/method not found!");
        }

        return false;
    }

    public static void tryStartTetraMessagService(Context context) {
        try {
            Class<?> serviceClass = Class.forName(TETRA_MESSAGE_SERVICE);
            Method serviceStart = serviceClass.getMethod("start", Context.class);
            serviceStart.invoke(null, context);
        } catch (Exception e) {
            Timber.v(e, "Class/method not found!");
        }
    }

    @SuppressWarnings({"JavaReflectionMemberAccess", "SameParameterValue"})
    public static void tryAskTetraPermissions(Activity context, int requestCode) {
        // The PERMISSIONS field is read only when the service itself reports that permissions are
        // needed.
        if (needsPmrPermissions()) {
            try {
                Class<?> serviceClass = Class.forName(TETRA_MESSAGE_SERVICE);
                // The static field must hold a String[]; any other value means no permission
                // request is made.
                Field permissions = serviceClass.getDeclaredField("PERMISSIONS");
                if (permissions != null) {
                    Object obj = permissions.get(null);

                    if (obj != null && obj instanceof String[]) {
                        String[] perms = (String[]) obj;
                        // The result arrives in the activity's onRequestPermissionsResult with the
                        // same requestCode.
                        context.requestPermissions(perms, requestCode);
                    }
                }
            } catch (Exception e) {
                Timber.v(e, "Class/method not found!");
            }
        }
    }

    public static void trySendTetraAlarm(Context context, String title, String description, String direction, Callback callback) {
        try {
            Class<?> serviceClass = Class.forName(TETRA_MESSAGE_SERVICE);
            // The parameter types must match exactly, including this class's Callback. If lookup
            // or invocation fails, the callback's failure is called with the exception.
            Method sendAlarm = serviceClass.getMethod("sendAlarm", Context.class, String.class, String.class, String.class, Callback.class);
            sendAlarm.invoke(null, context, title, description, direction, callback);
        } catch (Exception e) {
            Timber.v(e, "Class/method not found!");
            if (callback != null) {
                callback.failure(e);
            }
        }
    }

    /**
     * Works like trySendTetraAlarm with an Alarm in place of the text fields; an exception thrown
     * inside sendReply reaches the catch wrapped in InvocationTargetException, so callback.failure
     * receives that wrapper.
     */
    public static void trySendTetraReply(Context context, Alarm alarm, Callback callback) {
        try {
            Class<?> serviceClass = Class.forName(TETRA_MESSAGE_SERVICE);
            Method sendReply = serviceClass.getMethod("sendReply", Context.class, Alarm.class, Callback.class);
            sendReply.invoke(null, context, alarm, callback);
        } catch (Exception e) {
            Timber.v(e, "Class/method not found!");
            if (callback != null) {
                callback.failure(e);
            }
        }
    }

    /**
     * Null until onCreate has created the RealTime.
     */
    public RealTime getRealTimeInstance() {
        return this.realTime;
    }

    /**
     * Passed through reflection to the TETRA service, whose sendAlarm and sendReply signatures
     * must name this exact interface for getMethod to find them.
     */
    public interface Callback {
        void success();
        void failure(Exception error);
    }

    /**
     * Both outcomes are only logged; on success the synced time is read back from realTime.now().
     */
    private void syncRealTime() {
        realTime.syncTime(new RealTime.Callback() {
            @Override
            public void success() {
                Timber.i("NTP time: %s", realTime.now().toString());
            }

            @Override
            public void error(String message) {
                Timber.w("Failed to fetch NTP time: %s", message);
            }
        });
    }
}
