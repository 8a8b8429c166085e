/*
 * Shows an incoming alarm over the lock screen with its title, description, icon and distance to
 * the alarm zone, and offers open, open-video and dismiss buttons. When the alarm's level allows
 * flashing, each resume starts two background threads: one pulses the system screen brightness and
 * one blinks every camera torch. A touch on the activity, or a sudden drop in accelerometer
 * magnitude, stops them and restores the saved brightness. A static list of live instance ids
 * links these screens to the ringing service, which is killed by any button press. It is also
 * killed when the last screen is destroyed, or on pause with the screen off, but only once a
 * one-second grace period has passed.
 */
package eu.valtavik.sapporo.ui.activity;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.Alarm;
import eu.valtavik.sapporo.data_services.AlarmDataService;
import eu.valtavik.sapporo.data_services.DataRunnable;
import eu.valtavik.sapporo.databinding.ActivityFullscreenMessageNotificationBinding;
import eu.valtavik.sapporo.location.CachedLocationClient;
import eu.valtavik.sapporo.location.LocationUpdateManager;
import eu.valtavik.sapporo.misc.IconHandler;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.Utils;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;
import eu.valtavik.sapporo.service.RingService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class FullscreenMessageNotification extends BaseActivity<ActivityFullscreenMessageNotificationBinding> implements SensorEventListener {

    /**
     * Creation time in milliseconds, used as this instance's key in references;
     * List.remove(Object) later removes one entry equal to it.
     */
    private final Long id;
    private final long CAN_BE_STOPPED_AFTER_START_MILLIS = 1000;
    /**
     * Fixed when the instance is constructed; onDestroy and onPause kill the ring service only
     * after this moment, so a screen closed or paused within its first second leaves ringing
     * alone.
     */
    private final long canBeStoppedAfter = System.currentTimeMillis() + CAN_BE_STOPPED_AFTER_START_MILLIS;
    /**
     * Volatile because the flash thread reads it while the main thread clears it.
     */
    private volatile boolean mIsFlashing = false;
    Thread mFlashThread;
    /**
     * One torch cycle is 100 ms on and 4900 ms off, a blink every 5 seconds.
     */
    private static final long FLASH_ON_TIME = 100;
    private static final long FLASH_OFF_TIME = 4900;

    /**
     * Shared by every instance in the process: onCreate adds an id and onDestroy removes it, so an
     * empty list means no full-screen alarm is left open.
     */
    private static List<Long> references = new ArrayList<>();

    private Alarm mMessage;
    private boolean respectLockScreen;
    private Thread mScreenFlasherThread;
    private volatile boolean mIsScreenFlashing = false;
    /**
     * Brightness and mode saved by the screen flasher thread before it forces manual mode;
     * restoreUserScreenBrightness writes them back.
     */
    private int mScreenBrightness;
    private int mScreenBrightnessMode;
    /**
     * Last accelerometer magnitude; 0 means no reading has been taken yet.
     */
    private volatile double mPreviousAcceleration;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;

    /**
     * The action embeds the current time, so each intent differs from earlier ones under
     * Intent.filterEquals and is not matched to an older PendingIntent. The request code is the id
     * cast to int plus 2000000, for example id 42 gives 2000042.
     */
    public static PendingIntent pendingIntent(Context context, Alarm message) {
        Intent intent = new Intent(context, FullscreenMessageNotification.class)
                .putExtra("message", message)
                .setAction(String.format(Locale.ENGLISH, "FullScreenMessage_%d", System.currentTimeMillis()));

        return PendingIntent.getActivity(
                context,
                (int) message.getId() + 2000000,
                intent,
                PendingIntent.FLAG_IMMUTABLE);
    }

    public FullscreenMessageNotification() {
        id = Long.valueOf(System.currentTimeMillis());
    }

    @Override
    protected ActivityFullscreenMessageNotificationBinding getBinding() {
        return ActivityFullscreenMessageNotificationBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before anything else so that onDestroy can always remove the same id.
        references.add(id);

        viewBinding.bOpen.setOnClickListener((v) -> onOpenClick());
        viewBinding.bDismiss.setOnClickListener((v) -> onDismissClick());
        viewBinding.bOpenVideo.setOnClickListener((v) -> onOpenVideoClick());

        int itemColor = ThemeUtils.getThemeBackgroundColor(FullscreenMessageNotification.this);
        viewBinding.bOpen.setTextColor(itemColor);
        viewBinding.bDismiss.setTextColor(itemColor);
        viewBinding.bOpenVideo.setTextColor(itemColor);

        // Hides the navigation bar; sticky immersive mode lets it return briefly on a swipe and
        // then hide again.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // API 27 and later use the activity methods to show over the lock screen and turn the
        // screen on, and below S_V2 also ask the keyguard to dismiss; older versions set the
        // equivalent window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S_V2) {
                KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                keyguardManager.requestDismissKeyguard(FullscreenMessageNotification.this, null);
            }
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        }

        Intent intent = getIntent();
        Alarm message = intent.getParcelableExtra("message");
        // A missing alarm extra throws and ends the activity, since the rest of the screen depends
        // on mMessage.
        if (message == null) {
            throw new IllegalStateException("Message must be bundled in extras.");
        }

        // The screen is kept on only when continuous ringing is enabled for this alarm's level.
        if (PreferencesHelper.isContinuousRingingEnabled(getApplicationContext(), message.getAlarm_level())) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        handleMessage(message);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new alarm delivered to a running instance replaces the displayed one; the id and the
        // window flags set in onCreate are left unchanged.
        Alarm message = intent.getExtras().getParcelable("message");
        if (message == null) {
            throw new IllegalStateException("Message must be bundled in extras.");
        }

        handleMessage(message);
    }

    private void handleMessage(Alarm message) {
        // Set first because onResume, onPause, onDestroy and the buttons all read mMessage.
        mMessage = message;

        displayMessage(message);

        // Locationless or encrypted alarms hide the distance with INVISIBLE, which keeps its space
        // in the layout; the other paths use GONE.
        if ( mMessage.isLocationless() || mMessage.isEncrypted() ) {
            viewBinding.tvLocation.setVisibility(View.INVISIBLE);
        }
        else {
            // Refreshes the cached location if a newer fix exists, then reads the cache; with no
            // cached fix or an empty distance string the label is removed.
            LocationUpdateManager.updateLastKnownLocationIfNewerAvailable(this);
            Location currentLocation = new CachedLocationClient(this).getCachedLocation();
            if ( currentLocation != null ) {
                LatLng currentLocationLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

                LatLng alarmLatLng = new LatLng(message.getLat(), message.getLon());

                String distance = Utils.formatDistanceToAlarmZone(this, currentLocationLatLng, alarmLatLng, message.getRadius());

                if (!TextUtils.isEmpty(distance)) {
                    viewBinding.tvLocation.setVisibility(View.VISIBLE);
                    viewBinding.tvLocation.setText(distance);
                } else {
                    viewBinding.tvLocation.setVisibility(View.GONE);
                }
            }
            else {
                viewBinding.tvLocation.setVisibility(View.GONE);
            }
        }
    }

    private void displayMessage(Alarm message) {
        // This method only hides the description; nothing here makes it visible again.
        if (TextUtils.isEmpty(message.getDescription())) {
            viewBinding.tvDescription.setVisibility(View.GONE);
        }

        viewBinding.rlContent.setBackgroundColor(ThemeUtils.getThemeBackgroundColor(this));

        viewBinding.tvTitle.setText(message.getTitle());
        viewBinding.tvDescription.setText(message.getDescription());

        // The video button is only ever shown here, when the alarm both prioritizes and has a
        // video call.
        if ( message.isPrioritizeVideoCall() && message.hasVideoCall() ) {
            viewBinding.bOpenVideo.setVisibility(View.VISIBLE);
        }

        // queued swaps the icon for a spinner while loading; success restores the icon and sizes
        // it to fit the box computed below.
        IconHandler.getInstance(this).loadImage(message.getIcon(), new IconHandler.CompletionHandler() {
            @Override
            public void success(@NonNull Bitmap bitmap) {
                viewBinding.ivIcon.setVisibility(View.VISIBLE);
                viewBinding.pbIcon.setVisibility(View.GONE);
                // Stock icons are masked white before display.
                if (IconHandler.iconIsStock(message.getIcon())) {
                    bitmap = IconHandler.whiteMask(bitmap);
                }
                viewBinding.ivIcon.setImageBitmap(bitmap);

                DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();

                // The box is the full screen width and 0.85 × 0.8 = 68% of the screen height; on a
                // 1080 × 2400 screen that is 1080 × 1632.
                int maxImageWidth = displayMetrics.widthPixels;
                int maxImageHeight = (int) ((float) displayMetrics.heightPixels * 0.85 * 0.8);

                float imageRatio = (float) bitmap.getWidth() / bitmap.getHeight();

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewBinding.ivIcon.getLayoutParams();
                int verticalPadding;

                // Compares the image aspect with the box aspect (1080 / 1632 ≈ 0.66 in the
                // example); a wider image is limited by width, otherwise by height.
                if (imageRatio > (float) maxImageWidth / maxImageHeight) {
                    //width is determining factor
                    if (bitmap.getWidth() < maxImageWidth) {
                        // A narrow image is widened to a third of the box: a 200 px bitmap in a
                        // 1080 box gets width 360 and 360 px padding above and below. A 600 px
                        // bitmap keeps its size and gets (1080 − 600) / 2 = 240.
                        if (bitmap.getWidth() < maxImageWidth / 3) {
                            layoutParams.width = maxImageWidth / 3;
                            verticalPadding = maxImageWidth / 3;
                        } else {
                            verticalPadding = (maxImageWidth - bitmap.getWidth()) / 2;
                        }
                    } else {
                        // A bitmap at least as wide as the box fills the width; a landscape image
                        // is padded to centre it in a square, for example ratio 2 gives (1080 −
                        // 540) / 2 = 270.
                        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                        if (imageRatio > 1.0F) {
                            verticalPadding = (maxImageWidth - (int) ((float) maxImageWidth / imageRatio)) / 2;
                        } else {
                            verticalPadding = 0;
                        }
                    }
                } else if (bitmap.getHeight() <= maxImageHeight) {
                    //height is determining factor
                    if (bitmap.getHeight() < maxImageHeight / 3) {
                        layoutParams.height = maxImageHeight / 3;
                    }
                    verticalPadding = (maxImageHeight - bitmap.getHeight()) / 2;
                } else {
                    // A bitmap taller than the box is clamped to the box height with no padding.
                    layoutParams.height = maxImageHeight;
                    verticalPadding = 0;
                }

                viewBinding.ivIcon.setLayoutParams(layoutParams);
                viewBinding.ivIcon.setPadding(0, verticalPadding, 0, verticalPadding);
            }

            @Override
            public void failure(@NonNull Exception e) {
                // Shows an error image in place of the icon.
                viewBinding.ivIcon.setImageResource(R.drawable.ic_error_64dp);
            }

            @Override
            public void queued() {
                viewBinding.pbIcon.setVisibility(View.VISIBLE);
                viewBinding.ivIcon.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on each resume and used by onPause to decide whether turning the screen off stops
        // the ringing.
        respectLockScreen = PreferencesHelper.isRespectLockScreenOn(this);

        // Runs on each resume; both start methods check their thread field, so a running flasher
        // is not started twice.
        if ( PreferencesHelper.isFlashingAllowed(this, mMessage.getAlarm_level() ) ) {
            startScreenFlashing();
            startFlashing();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if ( PreferencesHelper.isFlashingAllowed(this, mMessage.getAlarm_level() ) ) {
            stopScreenFlashing();
            stopFlashing();
        }

        // The ring service is killed only when this was the last open full-screen alarm and the
        // grace period has passed.
        references.remove(id);
        if (references.isEmpty() && System.currentTimeMillis() > canBeStoppedAfter) {
            RingService.kill(this);
        }
    }

    @Override
    protected void afterWindowFocusChanged() {
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pickup detection stops while paused; a later resume registers it again through
        // startScreenFlashing, since stopScreenFlashing cleared the thread.
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // Without a PowerManager the ring service is killed at once, ignoring the grace period and
        // the lock-screen preference.
        if (pm == null) {
            Timber.d("PowerManager null, killing RingService");
            RingService.kill(this);
            return;
        }

        // The screen going non-interactive counts as the user locking the phone, which stops
        // ringing only when the lock-screen preference is on.
        if (!pm.isInteractive() && respectLockScreen && System.currentTimeMillis() > canBeStoppedAfter) {
            Timber.d("Lock screen activated, killing RingService.");
            RingService.kill(this);
        }

        if ( PreferencesHelper.isFlashingAllowed(this, mMessage.getAlarm_level() ) ) {
            stopScreenFlashing();
            stopFlashing();
        }
    }

    /**
     * Back is ignored, so the screen can only be left through its buttons.
     */
    @Override
    public void onBackPressed() {
        // disable back button
    }

    /**
     * Needs the write-settings grant. A saved automatic mode is restored by switching automatic
     * mode back on; otherwise the saved brightness is written back, and the mode stays manual as
     * it was before.
     */
    private void restoreUserScreenBrightness() {
        if (!Settings.System.canWrite(this)) {
            return;
        }

        ContentResolver cResolver = this.getContentResolver();
        if ( mScreenBrightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC ) {
            Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        } else {
            Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, mScreenBrightness);
        }
    }



    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if ( sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER ) {
            // Only the magnitude of the acceleration is used, so the device's orientation does not
            // matter.
            float[] mGravity = sensorEvent.values.clone();
            float x = mGravity[0];
            float y = mGravity[1];
            float z = mGravity[2];
            double a = Math.sqrt(x*x + y*y + z*z);

            // The first reading only sets the baseline.
            if ( mPreviousAcceleration == 0 ) {
                mPreviousAcceleration = a;
                return;
            }

            // Only a drop of at least 2 m/s² counts as a pickup. A device resting at about 9.8
            // that reads 7.5 gives delta 2.3 and stops the flashing. A rise gives a negative delta
            // and just moves the baseline.
            double delta = mPreviousAcceleration - a;
            double stayUnnoticedDeltaThreshold = 2f;
            if ( delta < stayUnnoticedDeltaThreshold ) {
                mPreviousAcceleration = a;
                return;
            }

            stopScreenFlashing();
            stopFlashing();

            restoreUserScreenBrightness();

            // Unregistered so later movement does no further work; the baseline is left as it was.
            mSensorManager.unregisterListener(this);

            Timber.d("Device picked up! Stopping at delta: " + delta);
        }
    }

    private void startScreenFlashing() {
        // Runs only when no flasher thread exists and the app may write system settings; otherwise
        // neither the flashing nor the pickup listener starts.
        if (mScreenFlasherThread == null && Settings.System.canWrite(this)) {
            mScreenFlasherThread = new Thread(() -> {
                ContentResolver cResolver = this.getContentResolver();
                // Values are saved inside the thread before manual mode is forced, so the finally
                // block can restore them.
                mScreenBrightness = Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, 255);
                mScreenBrightnessMode = Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                try {
                    // Each cycle is full brightness for 1 s and then brightness 1 for 9 s.
                    while (mIsScreenFlashing) {
                        Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, 255);
                        Thread.sleep(1000);
                        Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, 1);
                        Thread.sleep(9000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    restoreUserScreenBrightness();
                }
            });
            // Set before start so the loop's first check passes.
            mIsScreenFlashing = true;

            mScreenFlasherThread.start();

            // The pickup listener is registered only together with screen flashing.
            mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL );
        }
    }

    private void stopScreenFlashing() {
        // The flag is cleared first, and interrupt breaks the current sleep so the loop ends
        // quickly.
        mIsScreenFlashing = false;
        if (mScreenFlasherThread != null) {
            mScreenFlasherThread.interrupt();
            try {
                // Blocks the caller until the thread's finally block has restored brightness; an
                // interrupt of the caller is re-asserted rather than lost.
                mScreenFlasherThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Cleared so the next startScreenFlashing can create a new thread.
            mScreenFlasherThread = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        stopFlashing();
        if ( mIsScreenFlashing ) {
            stopScreenFlashing();
            restoreUserScreenBrightness();
            mSensorManager.unregisterListener(this);
            Timber.d("Screen touched. Stoping flashing.");
        }
        return super.onTouchEvent(event);
    }

    /**
     * Reloads the alarm by id. On success it opens MessageActivity with the loaded alarm and
     * finishes; on error it logs and opens MessageActivity with the alarm already held.
     */
    private void retryLoadingMessage() {
        DataRunnable<Alarm> success = new DataRunnable<>();
        success.setRunnable(() -> {
            MessageActivity.launch(FullscreenMessageNotification.this, success.mData);
            finish();
        });
        DataRunnable<Throwable> error = new DataRunnable<>();
        error.setRunnable(() -> {
            Timber.d(error.mData.getLocalizedMessage());
            MessageActivity.launch(FullscreenMessageNotification.this, mMessage);
        });
        AlarmDataService.getInstance().getWithId(mMessage.getId(), true, success, error);
    }

    private void startFlashing() {
        // A thread that exists means blinking is already running.
        if ( mFlashThread != null ) {
            return;
        }

        mIsFlashing = true;
        mFlashThread = new Thread(() -> {
            CameraManager mng = (CameraManager) getSystemService(CAMERA_SERVICE);
            // The list of cameras with a flash is read once per thread.
            List<String> cameraIds = getFlashyCameras();

            try {
                while ( mIsFlashing ) {

                    for(String cameraId : cameraIds) {
                        mng.setTorchMode(cameraId, true);
                    }

                    Thread.sleep(FLASH_ON_TIME);

                    for(String cameraId : cameraIds) {
                        mng.setTorchMode(cameraId, false);
                    }

                    Thread.sleep(FLASH_OFF_TIME);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Daemon, so this thread does not keep the process alive.
        mFlashThread.setDaemon(true);
        mFlashThread.start();
    }

    /**
     * Collects the ids of cameras that report a flash; a missing camera service gives an empty
     * list, and a camera access error returns the ids found before it.
     */
    private List<String> getFlashyCameras() {
        CameraManager mng = (CameraManager) getSystemService(CAMERA_SERVICE);
        List<String> ids = new ArrayList<>();

        if ( mng != null ) {
            try {
                for(String cameraId : mng.getCameraIdList()) {
                    CameraCharacteristics c = mng.getCameraCharacteristics(cameraId);
                    Boolean flashAvailable = c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    if ( flashAvailable ) {
                        ids.add(cameraId);
                    }
                }
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
        return ids;
    }

    /**
     * Clears the flag and interrupts the sleep without waiting for the thread, then turns every
     * flash off from the calling thread. This covers a stop during the on phase and also runs when
     * no thread existed.
     */
    private void stopFlashing() {
        if ( mFlashThread != null ) {
            mIsFlashing = false;
            mFlashThread.interrupt();
            mFlashThread = null;
        }

        CameraManager mng = (CameraManager) getSystemService(CAMERA_SERVICE);
        for(String cameraId : getFlashyCameras()) {
            if ( mng != null ) {
                try {
                    mng.setTorchMode(cameraId, false);
                } catch ( Exception e ) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void showNotificationForDismissed(@NonNull Context context, @NonNull String notificationTitle, long alarmId) {
        int notificationColor = ContextCompat.getColor(context, R.color.secapp_1000_blue);
        String defaultChannel = context.getString(R.string.notifications_default);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        // Uses a low-importance channel with no sound or vibration; it bypasses Do Not Disturb
        // only when notification policy access is granted.
        NotificationChannel channel = new NotificationChannel("secapp_default_channel", defaultChannel, NotificationManager.IMPORTANCE_LOW);
        channel.setLightColor(notificationColor);
        channel.setSound(null, null);
        channel.enableVibration(false);
        if (mNotificationManager.isNotificationPolicyAccessGranted()) {
            channel.setBypassDnd(true);
        }
        mNotificationManager.createNotificationChannel(channel);

        Intent intent = new Intent(context, MessageActivity.class).putExtra("message_id", alarmId);
        // The request code and the notification id are both the alarm id cast to int, so a second
        // dismissal of the same alarm replaces its notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                (int)alarmId,
                intent,
                PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(context, "secapp_default_channel")
                .setSmallIcon(ThemeUtils.getNotificationIcon3DrawableID())
                .setContentTitle(context.getString(R.string.title_notification_new_message))
                .setContentText(notificationTitle)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setGroup("message")
                .setAutoCancel(true)
                .setColor(notificationColor)
                .setContentIntent(pendingIntent)
                .build();

        mNotificationManager.notify((int)alarmId, notification);
    }

    private void onOpenClick() {
        onOpen(false);
    }

    private void onDismissClick() {
        // Ringing is stopped before the notification is posted and the screen closes.
        RingService.kill(this);

        showNotificationForDismissed(this, mMessage.getTitle(), mMessage.getId());

        finish();
    }

    private void onOpenVideoClick() {
        onOpen(true);
    }

    private void onOpen(boolean openVideo) {
        // Ringing stops before anything opens, whichever path follows.
        RingService.kill(this);

        // An id of 0 goes through retryLoadingMessage; any other id opens the message, or the
        // video meeting with the microphone closed.
        if (mMessage.getId() != 0) {
            if ( openVideo ) {
                MessageActivity.launchAtMeetWithMicClosed(this, mMessage.getId());
            } else {
                MessageActivity.launch(this, mMessage);
            }
        } else {
            retryLoadingMessage();
        }

        finish();
    }
}
