/*
 * Stores each incoming location in the local database when caching is allowed, then uploads cached
 * rows to the server, or falls back to an SMS when there is no data connection. handleLocation and
 * sendLocationsToServer both re-dispatch themselves onto an AsyncTask worker when called on the
 * main thread, so database reads and writes happen off it. After a successful upload, the sent
 * time range is deleted from the database, and the last-sent and keep-alive timestamps are written
 * to LocationPreferences. sendLocationAsSMS reads the same update timestamp to throttle SMS
 * fallbacks.
 */
package eu.valtavik.sapporo.location;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import eu.valtavik.sapporo.data.database.DatabaseHelper;
import eu.valtavik.sapporo.data.database.LocationsTable;
import eu.valtavik.sapporo.data.model.Location;
import eu.valtavik.sapporo.data.model.RequestModels.PutLocationsRequest;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.Utils;
import eu.valtavik.sapporo.misc.utils.NetworkUtils;
import eu.valtavik.sapporo.rest.RetrofitClient;
import eu.valtavik.sapporo.service.SmsService;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import timber.log.Timber;

public class LocationUpdateSender
{

    /**
     * Cap on rows read for one upload; when more are cached, only the 1000 newest by time go into
     * the request.
     */
    private final static int MAX_UPLOAD_ITEM_COUNT = 1000;

    /**
     * Overload that always uploads after the optional store.
     */
    public static void handleLocation(final Context context, final Location location)
    {
        handleLocation(context, location, true);
    }

    public static void handleLocation(final Context context, final Location location, boolean upload)
    {
        // Re-enters with the same arguments on a background thread, so the database write and
        // upload never run on the main thread.
        if (Utils.isMainThread()) {
            AsyncTask.execute(() -> handleLocation(context, location, upload));
            return;
        }

        // Keep-alive locations are never written to the database, and real locations are cached
        // only when the preference allows it.
        if (PreferencesHelper.isMobileCachingAllowed(context) && !location.isKeepAlive()) {
            // A failed save is only logged, so the upload below still runs with whatever is
            // already cached.
            try {
                DatabaseHelper
                        .getInstance(context)
                        .saveObject(location);
            } catch (Exception e) {
                Timber.e(e, "Error storing location");
            }
        }

        if (upload) {
            sendLocationsToServer(context, location);
        }
    }


    /**
     * Builds one request from up to MAX_UPLOAD_ITEM_COUNT cached rows. A real lastLocation is not
     * appended to a non-empty batch; it reaches the server only through the database or, when the
     * table is empty, on its own.
     */
    public static void sendLocationsToServer(final Context context, final Location lastLocation)
    {
        if (Utils.isMainThread()) {
            AsyncTask.execute(() -> sendLocationsToServer(context, lastLocation));
            return;
        }

        LocationsTable locationsTable = new LocationsTable();
        // The query orders newest first, and firstElement takes only the first emitted list, so
        // one query result drives at most one request.
        DatabaseHelper
                .getInstance(context)
                .getTableAsList(locationsTable,
                        "time DESC",
                        null,
                        null,
                        MAX_UPLOAD_ITEM_COUNT)
                .firstElement()
                .subscribe(locations -> {
                    // Example: with 5 cached rows and a keep-alive lastLocation, the request
                    // carries 6 locations; with an empty table only lastLocation is sent, and
                    // nothing is sent if it is null.
                    if (locations.size() > 0) {
                        if (lastLocation != null && lastLocation.isKeepAlive()) {
                            locations.add(lastLocation);
                        }
                        PutLocationsRequest request = new PutLocationsRequest(context, locations);
                        sendLocationRequestToServer(context, request);
                    } else {
                        if (lastLocation != null) {
                            PutLocationsRequest request = new PutLocationsRequest(context, lastLocation);
                            sendLocationRequestToServer(context, request);
                        }
                    }
                }, throwable -> Timber.e(throwable));
    }

    /**
     * Uploads the request when a data connection exists; otherwise only the first location of the
     * request is tried as an SMS.
     */
    private static void sendLocationRequestToServer(
            final Context context,
            PutLocationsRequest request
    )
    {
        if (!NetworkUtils.isDataConnectionAvailable(context)) {
            Timber.i("No connection to send locations!");

            if (Utils.isDirectSmsEnabledForCurrentBuild()) {
                sendLocationAsSMS(context, request.locations[0]);
            }
        } else {
            RetrofitClient.getInstance(context)
                    .getApi()
                    .putLocations(request)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(responseModel -> {
                        // The first location in the request picks the log wording and supplies the
                        // time stored as last sent and by storeTimestamps.
                        Location location = request.locations[0];

                        if (location.isKeepAlive()) {
                            Timber.i("Sent %d (keep-alive) locations to server!", request.locations.length);
                        } else {
                            Timber.i("Sent %d locations to server!", request.locations.length);
                        }

                        LocationPreferences.setLastSentLocation(context, location.time, true);

                        // Finds the smallest and largest nonzero times; entries with time 0 are
                        // skipped so they cannot pull minTime to zero. Example: times 0, 100, 300
                        // give min 100 and max 300.
                        long minTime = Long.MAX_VALUE;
                        long maxTime = 0;
                        for (Location loc : request.locations) {
                            if (loc.time == 0) {
                                continue;
                            }

                            if (loc.time > maxTime) {
                                maxTime = loc.time;
                            }
                            if (loc.time < minTime) {
                                minTime = loc.time;
                            }
                        }

                        // maxTime stays 0 when every entry had time 0, and then nothing is
                        // deleted.
                        if (maxTime > 0) {
                            Timber.i("Removed %d locations from db",
                                    removeLocationsFromDatabase(context, maxTime, minTime));
                        }

                        storeTimestamps(context, location, true);
                    }, throwable -> {
                        // On upload failure only a warning is logged; the cached rows stay in the
                        // database for a later call.
                        Timber.w(throwable);
                    });
        }
    }

    /**
     * Sends only when the user enabled the SMS fallback and more than the configured interval, in
     * minutes, has passed since the stored location update timestamp.
     */
    private static void sendLocationAsSMS(final Context c, final Location loc)
    {
        Timber.i("sendLocationAsSMS() called...");
        if (PreferencesHelper.isSmsFallbackEnabledForLocation(c)) {
            // Example: an interval of 15 gives 15 * 60 * 1000 = 900000 ms, so a location 600000 ms
            // after the last stored update is skipped.
            long delayBetweenUpdatesMillis = PreferencesHelper.getSmsLocationInterval(c) * 60 * 1000;
            long lastLocationTimeMillis = LocationPreferences.getLocationUpdateTimestamp(c);
            if (loc.time - lastLocationTimeMillis > delayBetweenUpdatesMillis) {
                Timber.d("Updating location via SMS...");
                SmsService.Callback smsCallback = (type, resultCode, errorDescription, sent, full) -> {
                    // Timestamps are stored only on a successful result whose sent count equals
                    // the part count, so a multi-part message counts once.
                    if (resultCode == Activity.RESULT_OK) {
                        // Count the update once all parts have been sent
                        if (type != 1 && sent == full) {
                            Timber.i("Location updated by SMS.");
                            storeTimestamps(c, loc, true);
                        }
                    } else {
                        Timber.d("Location update by SMS failed: %s", errorDescription != null ? errorDescription : "null");
                    }
                };

                // The message is a fixed prefix followed by latitude and longitude, separated by
                // spaces.
                String smsTxt = "SIJAINTI " + loc.lat + " " + loc.lon;
                SmsService.get().sendSmsToSecapp(c.getApplicationContext(), smsTxt, smsCallback);
            } else {
                Timber.i("Last SMS location update was too recently. Skipping this time.");
            }
        } else {
            Timber.i("SMS updating not enabled by user.");
        }
    }

    /**
     * Returns the count reported by deleteItemsBetween; the upload callback passes the newest sent
     * time as from and the oldest as to.
     */
    private static int removeLocationsFromDatabase(final Context context, long from, long to)
    {
        LocationsTable locationsTable = new LocationsTable();
        return DatabaseHelper
                .getInstance(context)
                .deleteItemsBetween(locationsTable, from, to);
    }

    /**
     * The update timestamp advances only for a location with a positive time when fromServer is
     * true, while the keep-alive timestamp is set to now on every call.
     */
    private static void storeTimestamps(final Context c, final Location loc, boolean fromServer)
    {
        if (fromServer && loc != null && loc.time > 0) {
            LocationPreferences.setLocationUpdateTimestamp(c, loc.time);
        }

        LocationPreferences.setLocationKeepAliveTimestamp(c, System.currentTimeMillis());
    }
}
