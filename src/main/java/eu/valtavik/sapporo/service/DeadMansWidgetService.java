/*
 * Runs a foreground service that acts as a dead man's switch: after the server accepts a start
 * request, it counts down from a server-given number of seconds and restarts the countdown
 * whenever the accelerometer, or optionally GPS, shows movement. Sensor, location and network
 * callbacks all feed processTime, which ends or auto-restarts an expired countdown and reports the
 * newest movement time to the server at a throttled rate. A one-second Timer pushes the formatted
 * time left to the widget provider, and each widget update is sent twice, explicitly and as a
 * package-scoped action broadcast. Start waits for the shared RealTime clock to sync first, and
 * kill releases the wake lock, sensor listener, location updates and timer before stopping the
 * service.
 */
package eu.valtavik.sapporo.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.app.SecappApplication;
import eu.valtavik.sapporo.data.model.Location;
import eu.valtavik.sapporo.data.model.RequestModels.DmwDeviceMovedRequest;
import eu.valtavik.sapporo.data.model.RequestModels.PutLocationsRequest;
import eu.valtavik.sapporo.data.model.RequestModels.StartDmwRequest;
import eu.valtavik.sapporo.data.model.RequestModels.StopDmwRequest;
import eu.valtavik.sapporo.location.LocationMovementWatcher;
import eu.valtavik.sapporo.location.LocationPermissionManager;
import eu.valtavik.sapporo.location.LocationUpdateSender;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.TimberLogger;
import eu.valtavik.sapporo.misc.Utils;
import eu.valtavik.sapporo.misc.utils.DeviceUtils;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;
import eu.valtavik.sapporo.realtime.RealTime;
import eu.valtavik.sapporo.rest.RetrofitClient;
import eu.valtavik.sapporo.widget.DeadMansWidgetProvider;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

public class DeadMansWidgetService extends Service implements SensorEventListener
{
	public static final String START_DMW = "eu.valtavik.sapporo.widget.DEAD_MANS_WIDGET_START_SERVICE";
	public static final String STOP_DMW = "eu.valtavik.sapporo.widget.DEAD_MANS_WIDGET_STOP_SERVICE";

	public static final String DMW_START_SUCCESS_RESPONSE = "eu.valtavik.sapporo.widget.DEAD_MANS_WIDGET_START_SUCCESS_RESPONSE";
	public static final String DMW_START_FAIL = "eu.valtavik.sapporo.widget.DEAD_MANS_WIDGET_START_FAILURE";
	public static final String DMW_STOP_SUCCESS_RESPONSE = "eu.valtavik.sapporo.widget.DEAD_MANS_WIDGET_STOP_SUCCESS_RESPONSE";
	public static final String DMW_STOP_FAIL = "eu.valtavik.sapporo.widget.DEAD_MANS_WIDGET_STOP_FAILURE";
	public static final String TIMER_UPDATE_DMW = "eu.valtavik.sapporo.widget.DEAD_MANS_WIDGET_TIMER_UPDATE";
	public static final String TIMER_UPDATE_DMW_EXTRA_TIME_STRING = TIMER_UPDATE_DMW + ".TIME_STRING";
	public static final String DMW_TIMER_ENDED = "eu.valtavik.sapporo.widget.DEAD_MANS_WIDGET_TIMER_ENDED";
	public static final String DMW_TIMER_HITS = "eu.valtavik.sapporo.widget.DEAD_MANS_WIDGET_TIMER_HITS";
	public static final String DMW_MISSING_TIME = "eu.valtavik.sapporo.widget.DEAD_MANS_WIDGET_MISSING_TIME";
	public static final String DMW_MISSING_LOCATION_PRIVILEGES = "eu.valtavik.sapporo.widget.DEAD_MANS_WIDGET_MISSING_LOCATION_PRIVILEGES";

	/**
	 * Shared by the starting and the started notification, so the second startForeground call
	 * replaces the first notification.
	 */
	private static final int DMW_NOTIFICATION_ID = 53632349;

	/**
	 * formatTimeLeft shows minutes above 60 seconds, ten-second steps above 20 seconds and single
	 * seconds at 20 or less.
	 */
	public static final long showMinutesTimeLimitSeconds = 60L; // 1min
	public static final long showTenSecondsTimeLimitSeconds = 20L; // 20s

	/**
	 * Bounds for the server update interval in processTime, in milliseconds, which is a fifth of
	 * the time left clamped into this range.
	 */
	private static final long MIN_INTERVAL = 5 * 1000L; // 5s
	private static final long MAX_INTERVAL = 1 * 60 * 1000L; // 1min
	private static final long INTERVAL_MULTIPLIER = 5L;

	/**
	 * Compared against the drop in acceleration magnitude between two readings, in m/s².
	 */
	private static final double ACCELERATION_THRESHOLD = 0.7;

	/**
	 * Intent extra key; when true, startDmw skips the early startForeground call.
	 */
	private final String isStartedFromBackground = "background_start";

	/**
	 * The watcher calls this lambda with a location to keep, while handleLocation separately asks
	 * it whether the device has moved.
	 */
	private final LocationMovementWatcher LOCATION_MOVEMENT_WATCHER = new LocationMovementWatcher(new TimberLogger(), location -> {
		Timber.i("Saving location for possible sending");

		saveLocation(location);
	});

	private SensorManager sensorManager;
	private PowerManager powerManager;
	private Sensor accelerometer;
	private PowerManager.WakeLock wakeLock;

	/**
	 * Timestamps in milliseconds from the RealTime clock; lastUpdatedMovement holds the movement
	 * time most recently sent to the server, so the same movement is not sent twice.
	 */
	private long lastMovementTime;
	private long lastServerUpdateTime;
	private long lastUpdatedMovement;
	/**
	 * Countdown length in seconds, taken from the start response.
	 */
	private long serverAlarmTimeLimit;

	private boolean listenerRegistered = false;
	private boolean rerunOnExpire;
	private boolean expired = false;
	private boolean useLocations;

	private String deviceId;

	/**
	 * Counts automatic countdown restarts since the last start and goes to the widget once it is
	 * above zero.
	 */
	private int hits = 0;

	private Timer timer;

	/**
	 * Buffered locations waiting to be sent, used only when mobile caching is not allowed.
	 */
	private final List<Location> locations = new ArrayList<>();
	private final CompositeDisposable compositeDisposable = new CompositeDisposable();

	/**
	 * Runs on the Timer's own thread, not the main thread.
	 */
	private final TimerTask widgetTimeUpdaterTask = new TimerTask() {
		@Override
		public void run() {
			updateWidgetTime();
		}
	};

	private double previousAcceleration;

	/**
	 * Static, so the widget can read the last shown value while the service runs; updateWidgetTime
	 * and stopDmw write it.
	 */
	private static String lastTimeLeftString = "";

	/**
	 * Returns "?" before any countdown string has been shown or after a successful stop.
	 */
	public static String getLastTimeLeftString()
	{
		if (lastTimeLeftString.isEmpty())
			return "?";

		return lastTimeLeftString;
	}

	/**
	 * The application-wide clock; every timestamp here comes from it rather than the system clock,
	 * and onDestroy disposes it.
	 */
	private final RealTime realTime = SecappApplication.get().getRealTimeInstance();

	/**
	 * True while a sync started by startDmw is pending; the callback field lets a stale callback
	 * recognise that it was replaced.
	 */
	private boolean waitingRealTime = false;
	private RealTime.Callback realTimeSyncCallback;

	@Override
	public void onSensorChanged(SensorEvent e)
	{
		Sensor mySensor = e.sensor;

		// Readings after expiry are ignored, so nothing reaches processTime once the countdown has
		// ended.
		if (mySensor.getType() == Sensor.TYPE_ACCELEROMETER && !expired)
		{
			float[] vals = e.values.clone();

			float x = vals[0];
			float y = vals[1];
			float z = vals[2];

			double acceleration = Math.sqrt(x * x + y * y + z * z);

			// Only a fall in magnitude counts as movement: previous 9.81 and current 9.0 give a
			// diff of 0.81, above 0.7, while a rise gives a negative diff and is ignored.
			double diff = previousAcceleration - acceleration;

			// Assume that first read is missed
			if (previousAcceleration == 0)
			{
				previousAcceleration = acceleration;

				return;
			}

			previousAcceleration = acceleration;

			if (diff > ACCELERATION_THRESHOLD)
			{
				Timber.i("DMW device acceleration threshold reached, new last moved: %d", lastMovementTime);

				lastMovementTime = realTime.now().getTime();
			}

			// Called on every accelerometer reading, so the expiry check and server throttling run
			// at sensor rate.
			processTime();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Nullable
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		deviceId = DeviceUtils.getDeviceId(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent ends the call without killing the service.
		if (intent == null)
			return START_NOT_STICKY;

		// A start request with the feature disabled in preferences falls through to the final
		// branch and stops the service without a widget broadcast.
		if (PreferencesHelper.isDeadMansWidgetEnabled(DeadMansWidgetService.this) && START_DMW.equals(intent.getAction()))
		{
			return startDmw(intent.getBooleanExtra(isStartedFromBackground, false));
		}
		else if (STOP_DMW.equals(intent.getAction()))
		{
			stopDmw();
		}
		else
		{
			Timber.i("DMW initial stop");
			kill(null);
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		realTime.dispose();
	}

	@DmwResponseType
	private int startDmw(boolean isFromBackground)
	{
		final long now = realTime.now().getTime();

		Timber.i("DMW starting at %d", now);

		// Called before any network work; a restart from the sync callback sets the background
		// flag and skips this call.
		if (!isFromBackground)
			startForeground(DMW_NOTIFICATION_ID, getNotification(getString(R.string.widget_dmw_starting)));

		if (!realTime.isSynced())
		{
			// A second start while a sync is pending acts as a cancel: clearing the callback makes
			// the pending callback return early, and the widget gets the stop response.
			if (waitingRealTime)
			{
				waitingRealTime = false;

				realTimeSyncCallback = null;

				kill(DMW_STOP_SUCCESS_RESPONSE);

				return START_NOT_STICKY;
			}

			// The widget shows the missing-time state while the clock syncs.
			updateWidget(DMW_MISSING_TIME);

			realTimeSyncCallback = new RealTime.Callback()
			{
				@Override
				public void success()
				{
					// Identity check against the field, so a callback that was cancelled or
					// replaced does nothing.
					if (realTimeSyncCallback != this)
						return;

					waitingRealTime = false;

					updateWidget(DMW_START_SUCCESS_RESPONSE);

					// Restarts the whole start path through onStartCommand now that the clock is
					// synced, with the background flag set.
					Intent startServiceIntent = new Intent(START_DMW, null,
							DeadMansWidgetService.this, DeadMansWidgetService.class);

					startServiceIntent.putExtra(isStartedFromBackground, true);

					startService(startServiceIntent);
				}

				@Override
				public void error(String message)
				{
					if (realTimeSyncCallback != this)
						return;

					waitingRealTime = false;

					kill(DMW_START_FAIL);
				}
			};

			realTime.syncTime(realTimeSyncCallback);

			// waitingRealTime is false here, because the true case returned above, so this sets it
			// to true.
			waitingRealTime = !waitingRealTime;

			return START_REDELIVER_INTENT;
		}

		PreferencesHelper preferencesHelper = new PreferencesHelper();

		useLocations = preferencesHelper.loneWorkShouldUseLocations(this);

		if (useLocations)
		{
			if (!LocationPermissionManager.isLocationAllowed(this, android.Manifest.permission.ACCESS_FINE_LOCATION))
			{
				Timber.w("Trying to start loneWork with locations while locations not allowed!");

				updateWidget(DMW_MISSING_LOCATION_PRIVILEGES);

				kill(DMW_MISSING_LOCATION_PRIVILEGES);

				return START_NOT_STICKY;
			}
			else
			{
				Timber.i("Using locations with loneWork");
			}
		}

		// The start time is sent in whole seconds.
		Disposable d = RetrofitClient.getInstance(DeadMansWidgetService.this).getApi()
				.startDeadMansWidget(new StartDmwRequest(now / 1000)).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(startDmwResponse ->
				{
					// A non-positive expiry or the "templatenotfound" error code is treated as the
					// feature being off on the server, and startup ends with a failure broadcast.
					if (startDmwResponse.expireSeconds <= 0 || "templatenotfound".equals(startDmwResponse.getError_code()))
					{
						Timber.i("DMW Feature disabled from backend, response.expireSeconds: %d and errorcode: %s", startDmwResponse.expireSeconds,
								startDmwResponse.getError_code());

						kill(DMW_START_FAIL);

						Toast.makeText(this, getString(R.string.error_lonework_template_not_found), Toast.LENGTH_LONG).show();

						return;
					}

					startForeground(DMW_NOTIFICATION_ID, getNotification(getString(R.string.widget_dmw_started)));

					// Each successful start resets the countdown state, also when the service was
					// already running.
					hits = 0;

					expired = false;
					serverAlarmTimeLimit = startDmwResponse.expireSeconds;
					rerunOnExpire = startDmwResponse.autoReset;
					lastMovementTime = lastServerUpdateTime = now;

					Timber.i("DIFF System: %s True: %s Difference: %s", System.currentTimeMillis(), lastServerUpdateTime, System.currentTimeMillis() - lastServerUpdateTime);

					// These guards let a repeated start reuse the existing timer, sensor listener
					// and wake lock instead of creating them again.
					if (timer == null)
					{
						timer = new Timer();
						// First tick one second after start, then once per second.
						timer.schedule(widgetTimeUpdaterTask, 1000, 1000);
					}

					if (!listenerRegistered)
					{
						listenerRegistered = true;
						sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
					}

					if (wakeLock == null)
						wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, String.format("%s:DMW", Utils.getApplicationName(DeadMansWidgetService.this)));

					// A partial wake lock keeps the CPU running with the screen off, so sensor
					// readings and the countdown continue.
					if (wakeLock != null && !wakeLock.isHeld())
						wakeLock.acquire();

					if (useLocations)
					{
						Timber.i("Using locations, starting location client");

						startLocations();
					}

					Timber.i("DMW started successfully, time expire seconds: %s", serverAlarmTimeLimit);
					PreferencesHelper.setIsDeadMansWidgetOn(DeadMansWidgetService.this, true);

					updateWidget(DMW_START_SUCCESS_RESPONSE);
				}, throwable ->
				{
					Timber.e(throwable, "DMW Starting failed");
					kill(DMW_START_FAIL);
				});

		compositeDisposable.add(d);

		return START_NOT_STICKY;
	}

	/**
	 * On failure the service keeps running and only the widget is told; on success the shown time
	 * is cleared and kill stops everything.
	 */
	private void stopDmw()
	{
		Timber.i("DMW Stopping...");

		StopDmwRequest request = new StopDmwRequest();

		Disposable d = RetrofitClient.getInstance(DeadMansWidgetService.this).getApi()
				.stopDeadMansWidget(request).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(model ->
				{
					Timber.i("DMW stopped succesfully");
					PreferencesHelper.setIsDeadMansWidgetOn(DeadMansWidgetService.this, false);

					lastTimeLeftString = "";

					kill(DMW_STOP_SUCCESS_RESPONSE);
				}, throwable ->
				{
					Timber.e(throwable, "DMW stopping failed");
					updateWidget(DMW_STOP_FAIL);
				});

		compositeDisposable.add(d);
	}

	private void updateWidgetTime()
	{
		// Skips the work while the screen is off; the next tick after the screen comes back on
		// sends the current value.
		if (!powerManager.isScreenOn())
			return;

		Intent widgetIntent = new Intent(DeadMansWidgetService.this, DeadMansWidgetProvider.class).setAction(TIMER_UPDATE_DMW);

		String timeLeftString = getRemainingTime();

		// Broadcasts only when the formatted text changes, which with minute rounding is far less
		// often than once per second.
		if (!timeLeftString.equals(lastTimeLeftString))
		{
			lastTimeLeftString = timeLeftString;

			widgetIntent.putExtra(TIMER_UPDATE_DMW_EXTRA_TIME_STRING, timeLeftString);

			if (hits > 0)
				widgetIntent.putExtra(DMW_TIMER_HITS, hits);

			sendBroadcast(widgetIntent);
			sendActionBroadcast(widgetIntent);
		}
	}

	private String getRemainingTime()
	{
		// The value is in milliseconds until the division: a 300 s limit with 120500 ms since the
		// last movement gives 179500, so 179 seconds; anything under 1 ms, negatives included,
		// becomes 0.
		long timeLeftSecondsTotal = (serverAlarmTimeLimit * 1000) - (realTime.now().getTime() - lastMovementTime);

		if (timeLeftSecondsTotal < 1L)
			timeLeftSecondsTotal = 0;
		else
			timeLeftSecondsTotal /= 1000;

		return formatTimeLeft(timeLeftSecondsTotal);
	}

	private void updateWidget(@NonNull String dmwAction)
	{
		Intent widgetIntent = new Intent(DeadMansWidgetService.this, DeadMansWidgetProvider.class).setAction(dmwAction);

		// A start success also carries the full countdown formatted, so the widget can show it
		// before the first timer tick.
		if (dmwAction.equals(DMW_START_SUCCESS_RESPONSE))
			widgetIntent.putExtra(TIMER_UPDATE_DMW_EXTRA_TIME_STRING, formatTimeLeft(serverAlarmTimeLimit));

		sendBroadcast(widgetIntent);
		sendActionBroadcast(widgetIntent);
	}

	/**
	 * Copies the action and extras into an implicit intent limited to this app's package, so
	 * receivers other than the widget provider inside the app also get the update.
	 */
	private void sendActionBroadcast(Intent sourceIntent)
	{
		Intent actionBroadcastIntent = new Intent(sourceIntent.getAction());

		actionBroadcastIntent.setPackage(getPackageName());

		if (sourceIntent.getExtras() != null)
			actionBroadcastIntent.putExtras(sourceIntent.getExtras());

		sendBroadcast(actionBroadcastIntent);
	}

	/**
	 * Teardown that can run from any state: each resource is checked before release, and a null
	 * action stops the service without telling the widget.
	 */
	private void kill(@Nullable String widgetAction)
	{
		if (wakeLock != null)
		{
			if (wakeLock.isHeld())
				wakeLock.release();

			wakeLock = null;
		}

		if (sensorManager != null && listenerRegistered)
		{
			listenerRegistered = false;

			sensorManager.unregisterListener(this);
		}

		stopLocations();

		if (timer != null)
		{
			timer.cancel();
			timer.purge();

			timer = null;
		}

		if (widgetAction != null)
			updateWidget(widgetAction);

		// stopForeground removes the notification before stopSelf ends the service.
		stopForeground(true);
		stopSelf();
	}

	private Notification getNotification(String statusMessage)
	{
		String channelName = getString(R.string.widget_dmw_channel);

		// IMPORTANCE_NONE keeps the required foreground notification from making sound or showing
		// a heads-up.
		NotificationChannel notificationChannel = new NotificationChannel("lonework_widget", channelName, NotificationManager.IMPORTANCE_NONE);

		notificationChannel.setLightColor(Color.BLUE);
		notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		if (manager == null)
		{
			Timber.e("Notification manager null");
			// Null is returned when the system gives no NotificationManager.
			return null;
		}

		manager.createNotificationChannel(notificationChannel);

		return new NotificationCompat.Builder(this, "lonework_widget")
				.setOngoing(true)
				.setContentTitle(Utils.getApplicationName(this))
				.setContentText(statusMessage)
				.setSmallIcon(ThemeUtils.getNotificationIconDrawableID())
				.setTicker(statusMessage)
				.setCategory(NotificationCompat.CATEGORY_SERVICE).build();
	}

	private void startLocations()
	{
		LocationService.getUpdates(this, new LocationService.Callback()
		{
			@Override
			public boolean acceptLocationFromProvider(String provider)
			{
				// Network-provider fixes are refused; every other provider is accepted.
				return !"network".equals(provider);
			}

			@Override
			public void got(android.location.Location location)
			{
				Timber.i("Got location for %s", location.getProvider());

				handleLocation(location);
			}

			@Override
			public void got(Throwable t)
			{
				// A location error stops the service and the widget is told it lacks location
				// privileges.
				DeadMansWidgetService.this.kill(DMW_MISSING_LOCATION_PRIVILEGES);

				updateWidget(DMW_MISSING_LOCATION_PRIVILEGES);

				Timber.e(t);
			}
		});
	}

	private void stopLocations()
	{
		// Only removes updates when this run started them, as startLocations is called only when
		// useLocations is set.
		if (!useLocations)
			return;

		LocationService.removeUpdates(this);
	}

	private void handleLocation(android.location.Location location)
	{
		// Movement by location counts the same as accelerometer movement and restarts the
		// countdown.
		if (LOCATION_MOVEMENT_WATCHER.hasMoved(location))
		{
			Timber.i("Location threshold reached, resetting timer");

			lastMovementTime = realTime.now().getTime();
		}

		processTime();
	}

	private void saveLocation(android.location.Location location)
	{
		// Only the main device stores locations; others drop them.
		if (!PreferencesHelper.isMainDevice(DeadMansWidgetService.this))
		{
			return;
		}
		if (PreferencesHelper.isMobileCachingAllowed(DeadMansWidgetService.this))
		{
			// With caching allowed, the location goes to LocationUpdateSender and the local list
			// stays unused.
			LocationUpdateSender.handleLocation(this, new Location(location), false);

			return;
		}

		locations.add(new Location(location));
	}

	private void sendLocations()
	{
		if (!PreferencesHelper.isMainDevice(DeadMansWidgetService.this))
		{
			return;
		}
		if (PreferencesHelper.isMobileCachingAllowed(DeadMansWidgetService.this))
		{
			LocationUpdateSender.sendLocationsToServer(this, null);

			return;
		}

		// A snapshot is sent, so locations added while the request is in flight stay in the list;
		// on failure the whole list is kept for the next attempt.
		final List<Location> locationsSnapshot = new ArrayList<>(locations);

		Timber.i("Sending %d locations", locationsSnapshot.size());

		PutLocationsRequest request = new PutLocationsRequest(DeadMansWidgetService.this, locationsSnapshot);

		Disposable d = RetrofitClient.getInstance(DeadMansWidgetService.this).getApi()
					.putLocations(request).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
					.subscribe(model ->
					{
						// removeAll drops only the sent objects, not any newer entries.
						locations.removeAll(locationsSnapshot);

						Timber.i("Clearing sent locations ...");
					}, Timber::w);

		compositeDisposable.add(d);
	}

	private void processTime()
	{
		final long now = realTime.now().getTime();

		// Example: a 600 s limit with 0 ms elapsed leaves 600000 ms, a fifth is 120000, clamped to
		// 60000; with 20000 ms left a fifth is 4000, raised to 5000.
		long timeLeftMillisTotal = serverAlarmTimeLimit * 1000 - (now - lastMovementTime);
		// Limit interval between 5s-1min
		final long UPDATER_INTERVAL = Math.max(Math.min(timeLeftMillisTotal / INTERVAL_MULTIPLIER, MAX_INTERVAL), MIN_INTERVAL);

		// expired is set only together with kill, so normally this branch runs when the time left
		// has gone negative.
		if (timeLeftMillisTotal < 0 || expired)
		{
			// Without auto-reset the countdown ends: the preference is cleared and the widget gets
			// the timer-ended broadcast.
			if (!rerunOnExpire)
			{
				expired = true;

				PreferencesHelper.setIsDeadMansWidgetOn(DeadMansWidgetService.this, false);
				kill(DMW_TIMER_ENDED);
				return;
			}

			// With auto-reset the countdown restarts from now and the hit count rises; since
			// lastServerUpdateTime is also now, no server update is sent on this same call.
			lastMovementTime = lastServerUpdateTime = now;

			expired = false;

			hits++;
		}

		long differenceFromLastMovement = now - lastServerUpdateTime;

		// Two conditions must hold: the interval has passed since the last server update, and
		// there is a movement time not yet sent.
		if (differenceFromLastMovement > UPDATER_INTERVAL)
		{
			if (lastUpdatedMovement != lastMovementTime)
			{
				// Both fields are set before the request is made, so calls that arrive while it is
				// in flight do not send the same movement again.
				lastServerUpdateTime = now;
				lastUpdatedMovement = lastMovementTime;

				final long timeForRequest = lastMovementTime;

				Timber.i("DMW Sending DMS update, device_id: %s, time: %d", deviceId, timeForRequest);

				// The server gets the movement time in seconds, not the time of sending.
				DmwDeviceMovedRequest request = new DmwDeviceMovedRequest(deviceId, timeForRequest / 1000);

				// Both callbacks are observed on the main thread, like the sensor and location callbacks.
				// sendLocations is therefore also entered from that thread.
				Disposable d = RetrofitClient.getInstance(DeadMansWidgetService.this).getApi()
						.deadMansWidgetMoved(request).subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(model ->
						{
							Timber.i("DMW moving time has been succesfully sent device_id: %s time: %d response code: %d",
									deviceId, timeForRequest, model.getStatus());

							if (useLocations)
								sendLocations();
						}, throwable ->
						{
							Timber.e(throwable, "DMW error occured when sending moving time");

							// Moving the last update time back by one interval and clearing the
							// sent movement makes the next processTime call send again at once.
							lastServerUpdateTime = lastServerUpdateTime - UPDATER_INTERVAL;
							lastUpdatedMovement = 0;
						});

				compositeDisposable.add(d);
			}
		}
	}

	private String formatTimeLeft(final long timeLeftInSeconds)
	{
		String formattedTime;

		// Minutes round half up: 150 s leaves remainder 30, so 2 minutes become 3, while 149 s
		// shows 2.
		if (timeLeftInSeconds > showMinutesTimeLimitSeconds)
		{
			long remainder = timeLeftInSeconds % 60;
			long minutesLeft = (timeLeftInSeconds - remainder) / 60;

			if (remainder >= 30)
			{
				minutesLeft += 1;
			}

			String formatting = getString(R.string.dmw_minutes_format);

			formattedTime = String.format(Locale.US, formatting, minutesLeft);
		}
		else if (timeLeftInSeconds > showTenSecondsTimeLimitSeconds)
		{
			// Ten-second steps round half up: 45 s gives 40 plus 10, so 50; exactly 60 s comes
			// here and shows 60.
			long remainder = timeLeftInSeconds % 10;
			long seconds = timeLeftInSeconds - remainder;

			if (remainder >= 5)
			{
				seconds += 10;
			}

			String formatting = getString(R.string.dmw_ten_seconds_format);

			formattedTime = String.format(Locale.US, formatting, seconds);
		}
		else
		{
			// 20 seconds or less, zero included, shows the exact value.
			String formatting = getString(R.string.dmw_seconds_format);

			formattedTime = String.format(Locale.US, formatting, timeLeftInSeconds);
		}

		return formattedTime;
	}

	/**
	 * Limits startDmw's result to the two return codes it uses, so onStartCommand can pass it on
	 * as its own result.
	 */
	@IntDef({START_NOT_STICKY, START_REDELIVER_INTENT})
	@Retention(RetentionPolicy.SOURCE)
	@interface DmwResponseType
	{}
}
