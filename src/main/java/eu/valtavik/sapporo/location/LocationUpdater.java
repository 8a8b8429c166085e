/*
 * Schedules and runs periodic location work through a broadcast receiver that requeues itself
 * after each run. refreshLocationService decides from the stored interval, priority and last start
 * time whether to trigger a run now, and queueWork either broadcasts at once or sets an alarm for
 * a delay. onReceive records its start time, then either fetches a real location and requeues
 * after the update interval, or sends only a keep-alive and requeues after ten minutes. It fetches
 * only when fine location is allowed and background location is granted or the run was started
 * from the foreground. Fetched locations and keep-alives both go to LocationUpdateSender.
 */
package eu.valtavik.sapporo.location;

import android.Manifest;
import android.app.AlarmManager;
import android.app.BackgroundServiceStartNotAllowedException;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import eu.valtavik.sapporo.interfaces.LocationHandler;
import eu.valtavik.sapporo.maps.CustomMapsUrlValidator;
import eu.valtavik.sapporo.misc.BuildConfig;
import eu.valtavik.sapporo.misc.utils.AlarmUtils;
import eu.valtavik.sapporo.service.LocationService;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class LocationUpdater extends BroadcastReceiver
{

    /**
     * Intent extra marking a foreground-started run, which lets onReceive fetch a location without
     * background location permission.
     */
    private static final String FOREGROUND_INITIATED_FETCH = "foreground_initiated_fetch";

    /**
     * Also the lowest effective interval when fine location is not granted.
     */
    public static final long DEFAULT_KEEPALIVE_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(10);


    public static void refreshLocationService(final Context c)
    {
        // Passes the stored interval back in, so an interval change cannot trigger here; only a
        // priority change or an elapsed interval can.
        refreshLocationService(c, LocationPreferences.getLocationUpdateInterval(c));
    }


    /**
     * Stores time between updates and priority in preferences. If either has changed, or the
     * update interval has been reached, queues LocationUpdater.
     *
     * @param c               Context
     * @param locationUpdateInterval Location update interval
     */
    public static void refreshLocationService(final Context c, long locationUpdateInterval)
    {
        // Without fine location only keep-alives are sent, so the interval is raised to at least
        // ten minutes; for example, a 60000 ms request becomes 600000 ms.
        if (!LocationPermissionManager.isLocationAllowed(c, Manifest.permission.ACCESS_FINE_LOCATION)) {
            locationUpdateInterval = Math.max(locationUpdateInterval, DEFAULT_KEEPALIVE_INTERVAL_MILLIS);
        }

        // Due when the last start plus the interval lies in the past; for example, a start at 1000
        // with interval 600000 is due once the clock passes 601000.
        boolean startedByExecutionDue =
                LocationPreferences.getLastLocationServiceStartTime(c) + locationUpdateInterval < System.currentTimeMillis();

        int locationUpdatePriority = LocationPreferences.getLocationUpdatePriority(c);

        // Restart if fetch priority or interval has changed, or the interval has been reached. Returns otherwise.
        if (locationUpdatePriority != LocationPreferences.getLocationCurrentPriority(c)
                || locationUpdateInterval != LocationPreferences.getLocationUpdateInterval(c)) {
            Timber.v("Changing location settings. Interval = " + locationUpdateInterval + ", Priority = " + locationUpdatePriority);
            // Both values are stored before queueing, and onReceive reads this interval when it
            // schedules the next alarm.
            LocationPreferences.setLocationUpdatePriority(c, locationUpdatePriority);
            LocationPreferences.setLocationUpdateInterval(c, locationUpdateInterval);
        } else {
            if (startedByExecutionDue) {
                Timber.i("Location update interval reached. Start location updater.");
            } else {
                return;
            }
        }

        // Restart LocationUpdater
        queueWork(c, false);
    }

    /**
     * Runs the receiver immediately with no delay.
     */
    public static void queueWork(Context context, boolean foregroundInitiatedFetch)
    {
        queueWork(context, 0, foregroundInitiatedFetch);
    }

    private static void queueWork(
            Context context,
            long delayMillis,
            boolean foregroundInitiatedFetch
    )
    {
        Timber.i("Work queued with delay: %d and foregroundInitiated: %b", delayMillis, foregroundInitiatedFetch);
        // A zero delay broadcasts directly with the flag. A delayed run goes through the alarm's
        // intent, which carries no flag, so it reads as false.
        if (delayMillis == 0) {
            context.sendBroadcast(intent(context).putExtra(FOREGROUND_INITIATED_FETCH, foregroundInitiatedFetch));
            return;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Without an AlarmManager no alarm is set and no further run is queued.
        if (alarmManager == null) return;

        AlarmUtils.set(
                alarmManager,
                System.currentTimeMillis() + delayMillis,
                pendingIntent(context)
        );
    }

    /**
     * Cancels only the pending alarm; a run already in progress still queues a new one when it
     * finishes.
     */
    public static void stopLocationUpdates(final Context c)
    {
        Timber.i("Stopping location updates.");
        AlarmManager alarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager == null) return;

        alarmManager.cancel(pendingIntent(c));
    }

    /**
     * queueWork and stopLocationUpdates build identical intents here, so cancel matches the alarm
     * that was set; FLAG_CANCEL_CURRENT replaces any earlier matching pending intent.
     */
    private static PendingIntent pendingIntent(Context context)
    {
        return PendingIntent.getBroadcast(
                context,
                132435,
                intent(context),
                PendingIntent.FLAG_CANCEL_CURRENT |
                        PendingIntent.FLAG_IMMUTABLE
        );
    }

    private static Intent intent(Context context)
    {
        return new Intent(context, LocationUpdater.class);
    }


    @Override
    public void onReceive(final Context context, Intent intent) {
        Timber.i("Starting LocationUpdater");

        // Recorded first, so refreshLocationService measures its due time from this run.
        LocationPreferences.setLastLocationServiceStartTime(context, System.currentTimeMillis());

        LocationUpdateScheduler.cancelPendingUpdates(context);

        // Before Android 10 (API 29) background location needs no separate permission, so only
        // later versions check ACCESS_BACKGROUND_LOCATION.
        boolean canRunInBackground =
                Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                        || ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                ) == PackageManager.PERMISSION_GRANTED;

        boolean foregroundFetch =
                intent.getBooleanExtra(FOREGROUND_INITIATED_FETCH, false);

        // Example: on API 29+ without background permission, a foreground-started run still
        // fetches, but its alarm-driven follow-up has no flag and falls back to keep-alives.
        if (LocationPermissionManager.isLocationAllowed(context, Manifest.permission.ACCESS_FINE_LOCATION)
                && (canRunInBackground || foregroundFetch)
        ) {
            Timber.i("Starting location fetch");
            handleLocationFetchAndKeepAlive(context);
            queueWork(context, LocationPreferences.getLocationUpdateInterval(context), false);
        } else {
            Timber.i("Rescheduling Keep-alive update");
            handleKeepAlive(context);
            queueWork(context, DEFAULT_KEEPALIVE_INTERVAL_MILLIS, false);
        }
    }


    /**
     * Wraps a fresh platform Location with provider "Keep-alive" in the app model and hands it on
     * with upload enabled; handleLocation skips caching for locations the model reports as
     * keep-alive.
     */
    public static void handleKeepAlive(final Context context)
    {
        Location androidLocation = new Location("Keep-alive");
        eu.valtavik.sapporo.data.model.Location keepAlive = new eu.valtavik.sapporo.data.model.Location(androidLocation);

        Timber.d("Sending Keep-alive update");

        LocationUpdateSender.handleLocation(context, keepAlive);
    }


    // Uses the foreground SingleLocationService when possible, otherwise falls back to LocationService.
    private void handleLocationFetchAndKeepAlive(final Context context)
    {
        if (SingleLocationService.isLocationServiceUsable(context)) {
            boolean googlePlayAllowed = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
            boolean customMapsActive = CustomMapsUrlValidator.hasValidCustomMapsUrl(context);

            // The Google handler is chosen only when Play services report success and no valid
            // custom maps URL is set; every other case uses CustomLocationHandler.
            final LocationHandler handler = googlePlayAllowed && !customMapsActive
                            ? new GoogleLocationHandler()
                            : new CustomLocationHandler();

            Timber.i("Starting locations with handler: %s", handler.getProviderName());

            SingleLocationService.startLocationFetch(context, handler);
            return;
        }

        LocationService.getOne(context, new LocationService.Callback() {
            @Override
            public void got(final Location loc)
            {
                if (loc != null) {
                    // Only locations newer than the stored update timestamp are sent, but every
                    // non-null location is stored in preferences.
                    if (loc.getTime() > LocationPreferences.getLocationUpdateTimestamp(context)) {
                        LocationUpdateSender.handleLocation(context, new eu.valtavik.sapporo.data.model.Location(loc));
                    }

                    LocationPreferences.storeLocation(context, loc);
                }
            }

            @Override
            public void got(final Throwable err)
            {
                // On Android 12 (API 31) and later the system can refuse a service start from the
                // background; that case is logged as a warning, not an error.
                if (new BuildConfig().sdkIntAtLeast(Build.VERSION_CODES.S)
                        && err instanceof BackgroundServiceStartNotAllowedException) {
                    Timber.w("Could not start location fetch service from background due to Android restrictions.");
                } else {
                    Timber.e(err, "Something funky with locations, got error");
                }
            }

            @Override
            public boolean acceptLocationFromProvider(String providerName)
            {
                // Every provider is accepted.
                return true;
            }
        });
    }
}
