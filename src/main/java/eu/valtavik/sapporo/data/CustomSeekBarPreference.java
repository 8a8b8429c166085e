/*
 * A dialog preference that sets the stored alarm volume for one priority level using a seek bar
 * over the ring stream range. While the dialog is open, each seek bar move sets the ring stream
 * volume and replays the tone configured for that level. On close it restores the earlier ring
 * volume, stops the tone, saves the new volume on a positive close and restores any Do Not Disturb
 * settings it saved. onPrepareDialogBuilder must run before onDialogClosed, because it records the
 * volume to restore; without notification policy access the dialog may show only a permission
 * prompt.
 */
package eu.valtavik.sapporo.data;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.interfaces.DoNotDisturbCallback;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.utils.DeviceUtils;
import eu.valtavik.sapporo.misc.utils.PermissionUtils;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;
import eu.valtavik.sapporo.ui.views.ThemeColorDialogPreference;

public class CustomSeekBarPreference extends ThemeColorDialogPreference {

    // The int representing the priority.
    private int mPriorityLevel;

    /**
     * Field initializers run after the superclass constructor, so getContext() is already
     * available here.
     */
    private AudioManager mAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    private final String text;
    /**
     * Stays null until a dialog with a seek bar has been prepared; onDialogClosed uses it as a
     * guard.
     */
    private Integer mInitialVolume;
    private int mFixedVolume;
    /**
     * Upper bound of the seek bar, so each seek bar step is one ring volume step.
     */
    private int mSystemMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING);

    // Reference to the NotificationManager
    private final NotificationManager mNotificationManager;

    // Stored notificationPolicy and interruption filter
    private NotificationManager.Policy mNotificationPolicy;
    /**
     * Stored with mNotificationPolicy and written back on close only when a policy was saved.
     */
    private int mInterruptionFilter = NotificationManager.INTERRUPTION_FILTER_ALL;

    private Ringtone ringtone;

    /**
     * Hint appended after text when notification policy access is missing.
     */
    private String additionalText;

    /**
     * Optional hook for asking for Do Not Disturb access; when unset, the dialog opens the
     * settings screen itself.
     */
    private DoNotDisturbCallback doNotDisturbCallback;

    /**
     * Constructor.
     *
     * @param context The context.
     * @param attrs   The preference attributes specified in the XML file.
     */
    public CustomSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Get the priority level attribute specified with the <CustomSeekBarPreference> tag.
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.CustomSeekBarPreference, 0, 0);

        // The priority level defaults to 2.
        mPriorityLevel = a.getInt(0, 2);
        a.recycle();

        // Set the text displayed in the volume dialog.
        if (mPriorityLevel == 2) {
            // Level 2 gets the medium text; every other level gets the high text.
            text = context.getString(R.string.preferences_medium_priority_volume_adjusting);
        } else { // high priority
            text = context.getString(R.string.preferences_high_priority_volume_adjusting);
        }

        // Get reference to the NotificationManager
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        Context context = builder.getContext();
        // Check for ACCESS_NOTIFICATION_POLICY permission
        if (!mNotificationManager.isNotificationPolicyAccessGranted()) {
            // Prefers the callback; otherwise starts the intent from PermissionUtils.
            DialogInterface.OnClickListener clickListener = (dialog, which) -> {
                if (doNotDisturbCallback != null) {
                    doNotDisturbCallback.requestDNDPermission();
                } else {
                    // If fallback is null use default behaviour.
                    context.startActivity(PermissionUtils.requestDoNotDisturbIntent());
                }
            };
            // In silent mode without access, changing the volume is not possible, so the dialog is
            // only a prompt. Returning here skips the seek bar and leaves mInitialVolume
            // unchanged.
            if (DeviceUtils.isDeviceInSilentMode(context)) {
                builder.setMessage(R.string.no_dnd_permissions);
                builder.setPositiveButton(R.string.ok, clickListener);
                builder.setNegativeButton(R.string.cancel, null);
                return;
            } else {
                // Not in silent mode: the seek bar is still shown, with an extra hint and a
                // neutral button that asks for access.
                additionalText = context.getString(R.string.preferences_volume_adjusting_dnd_not_granted);
                builder.setNeutralButton(R.string.preferences_volume_adjusting_dnd_button, clickListener);
            }
        } else {
            additionalText = null;
        }

        // Ring volume before the dialog, put back when it closes.
        mInitialVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);

        // Get the stored volume level for this priority level.
        mFixedVolume = PreferencesHelper.getAlarmVolume(getContext(), mPriorityLevel, mSystemMaxVolume);

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        String uriString;

        // Level 3 previews the high ringtone setting; all other levels use the normal one, each
        // falling back to a bundled raw sound when unset.
        if (mPriorityLevel == 3) {
            uriString = defaultSharedPreferences.getString(getContext().getString(R.string.preferences_ringtone_high_key), "");
            if (uriString.equals("")) {
                uriString = "android.resource://eu.valtavik.sapporo/raw/high";
            }

        } else {
            uriString = defaultSharedPreferences.getString(getContext().getString(R.string.preferences_ringtone_normal_key), "");
            if (uriString.equals("")) {
                uriString = "android.resource://eu.valtavik.sapporo/raw/medium";
            }
        }

        Uri uri = Uri.parse(uriString);

        // May be null, so the preview code checks it before playing.
        ringtone = RingtoneManager.getRingtone(getContext(), uri);
        createSeekBar(builder);
    }

    private void createSeekBar(AlertDialog.Builder builder) {
        // Get context for resources
        Context context = getContext();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.volume_seekbar, null);
        TextView textView = dialogView.findViewById(R.id.volume_seek_bar_dialog_text);
        if (!TextUtils.isEmpty(additionalText)) {
            String fullText = text.concat(additionalText);
            textView.setText(fullText);
        } else {
            textView.setText(text);
        }

        // Below Android 15 and only with policy access, Do Not Disturb is relaxed while the dialog
        // is open so the preview can be heard.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM
                && mNotificationManager.isNotificationPolicyAccessGranted()) {
            saveAndOverrideNotificationSettings();
        }

        builder.setView(dialogView);

        // Set up seek bar and UI options for changing various volume levels
        SeekBar seekBar = dialogView.findViewById(R.id.seekBar);
        seekBar.setMax(mSystemMaxVolume);
        seekBar.setProgress(mFixedVolume);
        int color = ThemeUtils.getThemeBackgroundColor(context);
        ThemeUtils.setThemeColorToDrawable(seekBar.getProgressDrawable(), color);
        ThemeUtils.setThemeColorToDrawable(seekBar.getThumb(), color);

        // Applies the saved volume at once so the first preview matches the seek bar position.
        mAudioManager.setStreamVolume(AudioManager.STREAM_RING, mFixedVolume, 0);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every change sets the ring volume and restarts the preview from the beginning.
                mFixedVolume = progress;
                mAudioManager.setStreamVolume(AudioManager.STREAM_RING, mFixedVolume, 0);
                if (ringtone != null) {
                    ringtone.stop();
                    ringtone.play();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        builder.setPositiveButton(R.string.positive, this);
        builder.setNegativeButton(R.string.cancel, this);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // Nothing to restore if the volume dialog was not set up
        if (mInitialVolume == null) {
            return;
        }

        Context context = getContext();
        // The ring volume is restored only with policy access or when the device is not silent.
        if (mNotificationManager.isNotificationPolicyAccessGranted()
                || !DeviceUtils.isDeviceInSilentMode(context)) {
            // Reset ring volume level
            mAudioManager.setStreamVolume(AudioManager.STREAM_RING, mInitialVolume, 0);
        }
        if (ringtone != null) {
            ringtone.stop();
        }

        // Only levels 3 and 2 have a store; for any other level a positive close saves nothing.
        if (positiveResult) {
            if (mPriorityLevel == 3) {
                PreferencesHelper.setHighPrioVolume(getContext(), mFixedVolume);
                notifyChanged();
            } else if (mPriorityLevel == 2) {
                PreferencesHelper.setMediumPrioVolume(getContext(), mFixedVolume);
                notifyChanged();
            }
        }

        // Restore the previously stored notificationPolicy and interruption filter
        if (mNotificationPolicy != null && mNotificationManager.isNotificationPolicyAccessGranted()) {
            mNotificationManager.setNotificationPolicy(mNotificationPolicy);
            mNotificationManager.setInterruptionFilter(mInterruptionFilter);
        }
    }

    public void setDoNotDisturbCallback(DoNotDisturbCallback dndCallback) {
        this.doNotDisturbCallback = dndCallback;
    }

    /**
     * Saves the current policy and filter first, then allows all interruptions with a policy that
     * admits reminders and calls or messages from contacts.
     */
    private void saveAndOverrideNotificationSettings() {
        // Store the current DND mode so we can restore it later
        mNotificationPolicy = mNotificationManager.getNotificationPolicy();
        mInterruptionFilter = mNotificationManager.getCurrentInterruptionFilter();

        // Override DND settings whilst adjusting volume
        NotificationManager.Policy permissiveNotificationPolicy = new NotificationManager.Policy(
                NotificationManager.Policy.PRIORITY_CATEGORY_REMINDERS,
                NotificationManager.Policy.PRIORITY_SENDERS_CONTACTS,
                NotificationManager.Policy.PRIORITY_SENDERS_CONTACTS);

        mNotificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        mNotificationManager.setNotificationPolicy(permissiveNotificationPolicy);
    }
}
