/*
 * Foreground service that requests high-accuracy updates every second through a client made by the
 * LocationHandler in the start intent, and stops once one fix meets the handler's accuracy limit.
 * Each start command carrying a handler tears down the previous client and handler before starting
 * again. A 45-second main-thread timeout and the system's onTimeout both stop the service when no
 * accurate fix arrives. stop() is the shared teardown: it removes updates, calls stopped() on the
 * handler and cancels the timeout.
 */
package eu.valtavik.sapporo.location;

import static com.google.android.gms.location.Priority.PRIORITY_HIGH_ACCURACY;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.exceptions.AccuracyException;
import eu.valtavik.sapporo.interfaces.LocationHandler;
import eu.valtavik.sapporo.location.interfaces.LocationClient;
import eu.valtavik.sapporo.misc.utils.PermissionUtils;

import java.io.Serializable;

import timber.log.Timber;

public class SingleLocationService extends Service
{
    private static final long STOP_TIMEOUT_MILLI_SECONDS = 45 * 1000;

    public static final String EXTRA_HANDLER = "handler";

    /**
     * Runs on the main looper, the same looper that location callbacks use, so the timeout and
     * callbacks never run at the same time.
     */
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());

    private LocationClient locationProviderClient;

    private LocationHandler locationHandler;

    private Runnable timeoutRunnable;

    static boolean isLocationServiceUsable(final Context context)
    {
        return PermissionUtils.isIgnoringBatteryOptions(context);
    }

    static void startLocationFetch(final Context context, final LocationHandler handlerClass)
    {
        Timber.i("Starting SingleLocationService");
        Intent intent = new Intent(context, SingleLocationService.class);
        // The handler is sent as a Serializable extra and recognized with instanceof in
        // onStartCommand.
        intent.putExtra(EXTRA_HANDLER, handlerClass);
        // startForegroundService requires a prompt startForeground call, which onCreate makes.
        context.startForegroundService(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        Timber.i("SingleLocationService created");

        startForeground(125, getNotification());
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        Timber.i("SingleLocationService destroyed");

        stop();
    }

    @Override
    public int onStartCommand(
            Intent intent, int flags,
            int startId
    )
    {
        // With a null intent, an active fetch is left running and an idle service stops.
        if (intent == null) {
            if (locationHandler == null) {
                stopSelf();
            }
            return START_NOT_STICKY;
        }

        Serializable handler = intent.getSerializableExtra(EXTRA_HANDLER);

        // An intent without a LocationHandler extra changes nothing, and any current fetch
        // continues.
        if (handler instanceof LocationHandler) {
            // Clears the previous handler and timeout first, so a repeated start restarts the
            // 45-second window.
            stop();

            locationHandler = (LocationHandler) handler;

            // On missing permission the handler gets a SecurityException; stopSelf then leads to
            // onDestroy, whose stop() still calls stopped() on this handler.
            if (!locationHandler.checkLocationPermission(this)) {
                locationHandler.gotError(new SecurityException("No location permissions"));
                stopSelf();
                return START_NOT_STICKY;
            }

            startRequestingLocations();
            startTimeoutHandler();
        }

        return START_NOT_STICKY;
    }

    /**
     * System timeout for a foreground service, handled the same way as the self timeout.
     */
    @Override
    public void onTimeout(int startId)
    {
        super.onTimeout(startId);
        Timber.w("Location service timed out");
        stop();
        stopSelf();
    }

    private void selfTimeout()
    {
        Timber.w("Location service self timed out");
        stop();
        stopSelf();
    }

    @Override
    public IBinder onBind(final Intent intent)
    {
        return null;
    }

    private void startRequestingLocations()
    {
        // Requests high-accuracy fixes every second, with 1000 ms also as the fastest accepted
        // rate.
        LocationRequest locationRequest = new LocationRequest.Builder(
                PRIORITY_HIGH_ACCURACY,
                1_000L
        ).setMinUpdateIntervalMillis(1_000L).build();

        Timber.i("Starting location fetch");

        locationProviderClient = locationHandler.createClient(this);

        locationProviderClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                getMainLooper()
        );
    }

    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(@NonNull final LocationResult locationResult)
        {
            Location loc = locationResult.getLastLocation();

            if (loc == null) {
                Timber.i("No location received");
                return;
            }

            if (locationHandler == null) {
                Timber.i("No handler attached");
                return;
            }

            Timber.i("Location received");

            // Example: with a limit of 50 and an accuracy of 80 m, the handler gets an
            // AccuracyException and updates continue until a fix within 50 m arrives or a timeout
            // fires.
            if (loc.getAccuracy() > locationHandler.accuracyLimit()) {
                locationHandler.gotError(new AccuracyException(locationHandler.accuracyLimit(), loc.getAccuracy()));
            } else {
                locationHandler.onNewLocation(SingleLocationService.this, loc);
                // stopSelf leads to onDestroy, whose stop() removes updates and detaches the
                // handler.
                stopSelf();
            }
        }
    };

    /**
     * The handler is nulled after stopped(), so a second stop, such as selfTimeout followed by
     * onDestroy, notifies it only once.
     */
    private void stop()
    {
        if (locationProviderClient != null) {
            locationProviderClient.removeLocationUpdates(locationCallback);
        }

        if (locationHandler != null) {
            locationHandler.stopped();
            locationHandler = null;
        }

        stopTimeoutHandler();
    }

    private void startTimeoutHandler()
    {
        // Kept so stopTimeoutHandler can remove exactly this callback.
        timeoutRunnable = this::selfTimeout;
        timeoutHandler.postDelayed(timeoutRunnable, STOP_TIMEOUT_MILLI_SECONDS);
    }

    private void stopTimeoutHandler()
    {
        if (timeoutRunnable != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
        }
    }

    private Notification getNotification()
    {
        String channelName = getString(R.string.location_service_channel_name);
        String channelId = "location_service";

        // A low-importance channel with sound and vibration off; it is created on every service
        // creation.
        NotificationChannel channel = new NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setSound(null, null);
        channel.enableVibration(false);

        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);

        Notification.Builder notificationBuilder = new Notification.Builder(this, channelId);

        String title = getString(R.string.location_service_notification_title);
        String content = getString(R.string.location_service_notification_content);

        return notificationBuilder
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setSound(null)
                .setVibrate(null)
                .setPriority(Notification.PRIORITY_LOW)
                .build();
    }
}
