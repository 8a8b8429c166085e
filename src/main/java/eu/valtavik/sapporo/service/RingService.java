package eu.valtavik.sapporo.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.misc.Constants;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.TextToSpeechFileGenerator;
import eu.valtavik.sapporo.misc.utils.DeviceUtils;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;

import java.io.File;

import timber.log.Timber;

/**
 * Rings for an alarm of priority 2 or 3 until stopped: the priority's sound (chosen ringtone, else
 * raw high/medium) at the volume set for it, vibration, and the alarm text spoken after the sound
 * when a text is given. Continuous ringing repeats sound and speech; otherwise they play once.
 * Plays on the alarm stream, so unless the settings respect the device's sound settings it is
 * heard in silent mode too. Runs in the foreground while ringing.
 */
public class RingService extends Service {

    public static final String ACTION_STOP = "stop_ring_service";
    private static final String EXTRA_PRIORITY = "priority";
    private static final String EXTRA_TEXT = "text";
    private static final int NOTIFICATION_ID = 7160;
    private static final String CHANNEL_ID = "secapp_default_channel";
    private static final long[] VIBRATION_PATTERN = {0, 1000, 1000};

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AudioAttributes alarmAttributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
    private AudioManager audioManager;
    private Vibrator vibrator;
    private MediaPlayer player;
    private boolean playingSpeech;
    private Uri soundUri;
    private Uri bundledSound;
    private Uri speechUri;
    private TextToSpeechFileGenerator speechGenerator;
    private boolean continuous;
    private Integer savedAlarmVolume;
    private boolean speechFailed;
    // Counts stops, so speech callbacks of an earlier alarm are ignored.
    private int ringRound;

    public static void launch(Context context, int priority, String ttsText) {
        Intent intent = new Intent(context, RingService.class)
                .putExtra(EXTRA_PRIORITY, priority)
                .putExtra(EXTRA_TEXT, ttsText);
        try {
            ContextCompat.startForegroundService(context, intent);
        } catch (IllegalStateException e) {
            // Android refuses foreground starts from some background states.
            Timber.e(e, "Ringing could not be started");
        }
    }

    /**
     * Sent as the stop action, which queues behind a pending launch: stopping a service before its
     * startForeground call would crash the app.
     */
    public static void kill(Context context) {
        try {
            context.startService(new Intent(context, RingService.class).setAction(ACTION_STOP));
        } catch (IllegalStateException e) {
            // Background apps may not start services; then it is not ringing in the foreground.
            context.stopService(new Intent(context, RingService.class));
        }
    }

    public static void vibrateOnce(long millis, Context context) {
        if (context == null) {
            return;
        }
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(millis);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || ACTION_STOP.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A service started with startForegroundService must call startForeground at once.
        startForeground(NOTIFICATION_ID, buildNotification(intent.getStringExtra(EXTRA_TEXT)));
        stopRinging();
        ring(intent.getIntExtra(EXTRA_PRIORITY, 3), intent.getStringExtra(EXTRA_TEXT));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopRinging();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void ring(int priority, String text) {
        continuous = PreferencesHelper.isContinuousRingingEnabled(this, priority);
        boolean respectDevice = PreferencesHelper.shouldRespectDeviceSoundSettings(this, priority);
        int ringerMode = audioManager.getRingerMode();
        boolean soundAllowed = !respectDevice
                || (ringerMode == AudioManager.RINGER_MODE_NORMAL && !DeviceUtils.isDndOn(this));
        boolean vibrate = PreferencesHelper.isVibrationAllowed(this, priority)
                && (!respectDevice || ringerMode != AudioManager.RINGER_MODE_SILENT);

        if (vibrate) {
            vibrate();
        }
        soundUri = soundAllowed ? chosenSound(priority) : null;
        boolean speak = soundAllowed && text != null && !text.isEmpty();
        if (soundUri != null || speak) {
            setAlarmVolume(priority);
        }
        if (soundUri != null) {
            play(soundUri, false);
        }
        if (speak) {
            startSpeech(text);
        } else if (soundUri == null && !(vibrate && continuous)) {
            // Nothing to wait for but the vibration.
            handler.postDelayed(this::stopSelf, vibrate ? 2000 : 0);
        }
    }

    private void startSpeech(String text) {
        final int round = ringRound;
        speechFailed = false;
        // The generator may report an error before its constructor returns.
        TextToSpeechFileGenerator generator = new TextToSpeechFileGenerator(this, new TextToSpeechFileGenerator.Callback() {
            @Override
            public void onDone(File file) {
                if (round != ringRound) {
                    return;
                }
                speechUri = Uri.fromFile(file);
                // Idle: the sound has played once and waits for the speech, or there is no sound.
                if (player == null) {
                    play(speechUri, true);
                }
            }

            @Override
            public void onError() {
                if (round != ringRound) {
                    return;
                }
                speechFailed = true;
                releaseSpeech();
                if (player == null && !continuous) {
                    stopSelf();
                }
            }
        }, text);
        if (speechFailed) {
            generator.release();
        } else {
            speechGenerator = generator;
        }
    }

    /**
     * The ringtone set for the priority; unset falls back to raw high (3) or medium (2), and ""
     * (silent) gives null.
     */
    private Uri chosenSound(int priority) {
        String key = getString(priority == 3 ? R.string.preferences_ringtone_high_key : R.string.preferences_ringtone_normal_key);
        bundledSound = Uri.parse(priority == 3
                ? Constants.RESOURCE_RAW_RINGTONE_SAPPORO_HIGH : Constants.RESOURCE_RAW_RINGTONE_SAPPORO_MEDIUM);
        String uri = PreferenceManager.getDefaultSharedPreferences(this).getString(key, null);
        if (uri == null) {
            return bundledSound;
        }
        return uri.isEmpty() ? null : Uri.parse(uri);
    }

    private void play(Uri uri, boolean speech) {
        releasePlayer();
        playingSpeech = speech;
        player = new MediaPlayer();
        player.setAudioAttributes(speech ? new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build() : alarmAttributes);
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnCompletionListener(mp -> onPlayed());
        try {
            player.setDataSource(this, uri);
            player.prepare();
            player.start();
        } catch (Exception e) {
            Timber.e(e, "Cannot play %s", uri);
            releasePlayer();
            // A ringtone that no longer exists gives way to the bundled sound.
            if (!speech && !uri.equals(bundledSound)) {
                soundUri = bundledSound;
                play(soundUri, false);
            } else {
                stopSelf();
            }
        }
    }

    /**
     * Sound, then speech once made; the round repeats while ringing is continuous.
     */
    private void onPlayed() {
        boolean wasSpeech = playingSpeech;
        releasePlayer();
        if (!wasSpeech && speechUri != null) {
            play(speechUri, true);
        } else if (continuous && soundUri != null) {
            play(soundUri, false);
        } else if (continuous && speechUri != null) {
            play(speechUri, true);
        } else if (wasSpeech || speechGenerator == null) {
            stopSelf();
        }
    }

    private void vibrate() {
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        int repeat = continuous ? 0 : -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(VIBRATION_PATTERN, repeat), alarmAttributes);
        } else {
            vibrator.vibrate(VIBRATION_PATTERN, repeat);
        }
    }

    /**
     * The volume is set for the ring stream in the settings, so it is scaled to the alarm stream.
     */
    private void setAlarmVolume(int priority) {
        int ringMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        int alarmMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        int volume = PreferencesHelper.getAlarmVolume(this, priority, ringMax);
        try {
            int current = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, Math.round((float) volume * alarmMax / Math.max(1, ringMax)), 0);
            if (savedAlarmVolume == null) {
                savedAlarmVolume = current;
            }
        } catch (SecurityException e) {
            Timber.w(e, "Alarm volume not changed");
        }
    }

    private void stopRinging() {
        ringRound++;
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        releaseSpeech();
        if (speechUri != null) {
            //noinspection ResultOfMethodCallIgnored
            new File(speechUri.getPath()).delete();
            speechUri = null;
        }
        soundUri = null;
        if (vibrator != null) {
            vibrator.cancel();
        }
        if (savedAlarmVolume != null) {
            try {
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, savedAlarmVolume, 0);
            } catch (SecurityException e) {
                Timber.w(e, "Alarm volume not restored");
            }
            savedAlarmVolume = null;
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void releaseSpeech() {
        if (speechGenerator != null) {
            speechGenerator.release();
            speechGenerator = null;
        }
    }

    private Notification buildNotification(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Quiet channel, as FullscreenMessageNotification makes it; this service makes the sound.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.notifications_default), NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            channel.enableVibration(false);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        PendingIntent stop = PendingIntent.getService(this, 0,
                new Intent(this, RingService.class).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(ThemeUtils.getNotificationIcon3DrawableID())
                .setContentTitle(getString(R.string.title_notification_new_message))
                .setContentText(text)
                .setColor(ThemeUtils.getThemeBackgroundColor(this))
                .setSilent(true)
                .addAction(0, getString(R.string.dismiss), stop)
                .setDeleteIntent(stop)
                .build();
    }
}
