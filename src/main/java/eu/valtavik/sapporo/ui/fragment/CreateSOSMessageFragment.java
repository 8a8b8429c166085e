/*
 * Lets the user compose an SOS message, pick a template and priority, optionally arm a DMS, and
 * send. Choosing a template fills the text, the SMS checkbox and the priority. The priority sets
 * the alarm key that buildMessage puts into the outgoing GroupMessage. onSendClick takes one of
 * three paths, in this order: stop a running DMS, start a DMS if a duration was picked in the HMS
 * picker, or send a message with the cached location attached when locations are enabled. Network
 * calls run on the io scheduler, and a snackbar reports the result on the main thread.
 */
package eu.valtavik.sapporo.ui.fragment;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.AudioAttributes;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.codetroopers.betterpickers.hmspicker.HmsPickerDialogFragment;
import com.google.android.material.snackbar.Snackbar;
import com.trello.rxlifecycle4.components.support.RxFragment;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.model.DMSMessage;
import eu.valtavik.sapporo.data.model.GroupMessage;
import eu.valtavik.sapporo.data.model.MessageTemplate;
import eu.valtavik.sapporo.databinding.FragmentCreateAlarmBinding;
import eu.valtavik.sapporo.location.CachedLocationClient;
import eu.valtavik.sapporo.location.LocationUpdateManager;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.Utils;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;
import eu.valtavik.sapporo.rest.RetrofitClient;
import eu.valtavik.sapporo.service.NotificationClearer;
import eu.valtavik.sapporo.service.SOSDmsService;
import eu.valtavik.sapporo.service.SmsService;
import eu.valtavik.sapporo.ui.adapter.TemplateSpinnerAdapter;
import eu.valtavik.sapporo.ui.views.TitledHmsPickerBuilder;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import timber.log.Timber;

/**
 * Implements the picker handler so the duration chosen in the dialog opened by addDMS arrives in
 * onDialogHmsSet.
 */
public class CreateSOSMessageFragment extends RxFragment implements HmsPickerDialogFragment.HmsPickerDialogHandlerV2 {

    public final static String TAG = "secapp.CreateSOSMessageFragment";

    /**
     * Set in onCreateView and cleared in onDestroyView; the DMS start callbacks check it for null
     * before touching views.
     */
    private FragmentCreateAlarmBinding binding;

    /**
     * Alarm key sent with each message. It stays null until a template is selected or a priority
     * button is clicked; handlePriority and mRadioButtonListener must map priorities to the same
     * keys.
     */
    private String mKey;
    /**
     * Spinner entries in display order; built once in onCreate, so the retained instance keeps
     * them across view recreation.
     */
    private List<MessageTemplate> mTemplates;

    /**
     * DMS duration in minutes from the picker. Any value above zero makes onSendClick start a DMS
     * instead of sending; addDMS sets -1 to disarm, which the > 0 checks treat like 0.
     */
    private int mDMSTime = 0;
    /**
     * Last message handed to sendMessage; cleared on success and kept on failure so the snackbar's
     * retry action can resend it.
     */
    private GroupMessage mCache;

    @Inject
    SmsService mSmsService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Priorities: 3 = high, 2 = normal, 1 = low
        mTemplates = new ArrayList<>();
        mTemplates.add(new MessageTemplate(getString(R.string.message_high_priority_title), getString(R.string.message_high_priority), 3, true));
        mTemplates.add(new MessageTemplate(getString(R.string.message_normal_priority_title), getString(R.string.message_normal_priority), 2, true));
        mTemplates.add(new MessageTemplate(getString(R.string.message_low_priority_title), getString(R.string.message_low_priority), 1, false));
        // Arguments are title, message text, priority (3/2/1) and whether the SMS checkbox gets
        // ticked; the custom entry has empty text, normal priority and no SMS.
        mTemplates.add(new MessageTemplate(getString(R.string.message_custom), "", 2, false));

        // The instance survives configuration changes, so mTemplates, mKey, mDMSTime and mCache
        // keep their values while only the view is rebuilt.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentCreateAlarmBinding.inflate(inflater, container, false);

        // --- Buttons ---
        // Send the Message
        binding.bSend.setOnClickListener((view) -> onSendClick());
        // Add DMS
        binding.bDMS.setOnClickListener((view) -> addDMS());

        // --- SMS ---
        // Hide stuff based on current app build
        if (!Utils.isDirectSmsEnabledForCurrentBuild()) {
            // Only the checkbox and its title are hidden; buildMessage still reads the checkbox
            // state.
            binding.cbSMS.setVisibility(View.GONE);
            binding.titleSMS.setVisibility(View.GONE);
        }

        // --- Template ---
        // Set up the templates spinner
        TemplateSpinnerAdapter adapter = new TemplateSpinnerAdapter(getActivity(), mTemplates);
        binding.sTemplates.setAdapter(adapter);
        // Automatically insert the selected template
        binding.sTemplates.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selecting a template replaces any text already typed, puts the cursor at the
                // end, and sets the SMS checkbox and priority, so mKey changes too.
                MessageTemplate template = (MessageTemplate) parent.getItemAtPosition(position);
                binding.etMessage.setText(template.getMessage());
                binding.etMessage.setSelection(template.getMessage().length());
                binding.cbSMS.setChecked(template.useSms());
                handlePriority(template.getPriority());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });


        // --- Priority ---
        // Default to normal priority
        binding.rbNormalPriority.setChecked(true);
        // Fills the normal-priority text without setting mKey; the key is set only by a template
        // selection or a radio click.
        setMessage(getString(R.string.message_normal_priority));
        binding.rbHighPriority.setOnClickListener(mRadioButtonListener);
        binding.rbNormalPriority.setOnClickListener(mRadioButtonListener);
        binding.rbLowPriority.setOnClickListener(mRadioButtonListener);

        // --- DMS ---
        // Show or hide DMS stuff based on if it's enabled from preferences
        Context context = getContext();
        // With DMS disabled the picker button is never reachable, so mDMSTime stays 0 and
        // onSendClick goes straight to sending.
        if (!PreferencesHelper.isDmsEnabled(context)) {
            binding.tAdditional.setVisibility(View.GONE);
            binding.bDMS.setVisibility(View.GONE);
        }

        // Update the view, if there's DMS enabled
        long time = PreferencesHelper.getDMS(context);
        // A stored end time above zero means a DMS is running; onSendClick makes the same check to
        // decide to stop it.
        if (time > 0) binding.bSend.setText(R.string.dms_stop);

        // Color everything
        setCustomColors(context);

        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }

    /**
     * Keeps the radio buttons and mKey in step for priorities 3, 2 and 1; any other value leaves
     * both unchanged.
     */
    private void handlePriority(int value) {
        switch (value) {
            case 3:
                binding.rbHighPriority.setChecked(true);
                mKey = "W9g1ol2ukR";
                break;
            case 2:
                binding.rbNormalPriority.setChecked(true);
                mKey = "8kkTOMA8NR";
                break;
            case 1:
                binding.rbLowPriority.setChecked(true);
                mKey = "JpJlaocVj7";
                break;
        }
    }

    private void setMessage(String message) {
        binding.etMessage.setText(message);
        binding.etMessage.setSelection(binding.etMessage.getText().toString().length());
    }

    /**
     * Returns null when the user's name or username is missing from preferences, and the caller
     * then sends nothing. Otherwise the directions are the trimmed text, the description embeds
     * the name, and the message starts locationless until onSendClick adds a fix.
     */
    private GroupMessage buildMessage() {
        String name = PreferencesHelper.getUsersName(getActivity());
        String username = PreferencesHelper.getUsername(getActivity());

        // Just in case
        if (name == null || username == null) {
            Timber.e("Well now you fucked up real good!");
            return null;
        }

        GroupMessage message = new GroupMessage();
        message.setAlarm_key(mKey);
        message.setDescription(getString(R.string.new_message_description, name));
        message.setDirections(binding.etMessage.getText().toString().trim());
        message.setUsername(username);
        message.setSend_sms(binding.cbSMS.isChecked());
        message.setLocationless(true);
        return message;
    }

    public void onSendClick() {
        Activity activity = getActivity();
        // Stored DMS end time in epoch milliseconds; above zero means one is running.
        long dms = PreferencesHelper.getDMS(activity);

        // Update the location
        LocationUpdateManager.updateLastKnownLocationIfNewerAvailable(activity);

        // Stopping takes priority over everything else and returns at once, so a click while a DMS
        // runs never sends a message.
        if (dms > 0) { // DMS is running, so stop it
            SOSDmsService.stopSOSDms(activity);
            binding.bSend.setText(R.string.action_send_message);
            return;
        }

        // End time is now plus the picked minutes, e.g. mDMSTime 15 gives now + 15 × 60000 = now +
        // 900000 ms.
        if (mDMSTime > 0) { // DMS was initated, so start it
            // Set the time of the "end of DMS signal"
            long time = System.currentTimeMillis() + 60000 * mDMSTime;

            // The end time is stored and the notification posted only after the server accepts the
            // start. On failure only an error snackbar is shown. Once the view is gone (the user
            // left the screen) only the end time is stored.
            RetrofitClient.getInstance(activity).getApi()
                    .startDMS(new DMSMessage(mDMSTime, binding.etMessage.getText().toString().trim()))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            response -> {
                                Timber.d("DMS started");
                                PreferencesHelper.setDMS(activity, time);
                                if (binding == null) return;
                                // The notification text computes its own end time from mDMSTime,
                                // while time is passed only for scheduling the notification's
                                // removal.
                                buildDMSNotification(time);
                                Snackbar.make(binding.bSend, getString(R.string.dms_activated), Snackbar.LENGTH_SHORT).show();
                                binding.bSend.setText(R.string.dms_stop);
                            },
                            throwable -> {
                                Timber.e(throwable);
                                if (binding == null) return;
                                Snackbar.make(binding.bSend, getString(R.string.snack_error_message_failed), Snackbar.LENGTH_SHORT).show();
                            });
            return;
        }

        // Build the new message
        GroupMessage message = buildMessage();

        // If the message is null, don't do anything
        if (message == null) {
            return;
        }

        // Get our last known location from our client
        CachedLocationClient locationClient = new CachedLocationClient(activity);
        // May be null, in which case the message stays locationless.
        Location location = locationClient.getCachedLocation();

        // A fix is attached only when location sharing is currently enabled and a cached location
        // exists; coordinates, accuracy and fix time come from it, plus an optional pin from its
        // extras.
        if (PreferencesHelper.isLocationsEnabledNow(getContext()) && location != null) {
            message.setLocationless(false);
            message.setLat(location.getLatitude());
            message.setLon(location.getLongitude());
            message.setAccuracy(location.getAccuracy());
            message.setTime(location.getTime());
            message.setPin(getPin(location));
        } else {
            message.setLocationless(true);
        }

        sendMessage(message);

        Timber.d("Built");
    }

    /**
     * Reads the "pin" string from the location's extras; null when there are no extras or no such
     * key.
     */
    private String getPin(Location location) {
        String pin = null;
        Bundle bundle = location.getExtras();
        if (bundle != null) pin = bundle.getString("pin");
        return pin;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Posts an ongoing high-importance notification with ID 808 on channel "sos_dms", silent and
     * without vibration. Its stop action starts SOSDmsService with "stop_old_dms". The shown end
     * time is now plus mDMSTime minutes in the resource format, e.g. 90 minutes at 14:00 shows
     * 15:30. The clearer then cancels ID 808 at the given time.
     */
    private void buildDMSNotification(long time) {
        Context context = getActivity();
        int foregroundColor = ThemeUtils.getThemeBackgroundColor(context);

        String timeString = DateTime.now(DateTimeZone.getDefault())
                .plusMinutes(mDMSTime)
                .toString(getString(R.string.format_time_dms));
        String cancelString = context.getString(R.string.dms_stop);

        {
            // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls, and
            // FLAG_IMMUTABLE keeps its extras fixed.
            PendingIntent stopDmsIntent = PendingIntent.getService(context, 1, new Intent(context, SOSDmsService.class).putExtra("stop_old_dms", true), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // When the fragment is detached, nothing is posted and no cancel is scheduled.
            if (getActivity() == null) {
                return;
            }

            // Re-creating an existing channel ID leaves its importance and sound as first created,
            // so later changes here reach only new installs.
            NotificationChannel notificationChannel = new NotificationChannel("sos_dms", "deadMansSwitch", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setLightColor(foregroundColor);
            notificationChannel.enableVibration(false);
            notificationChannel.setSound(null, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build());

            NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            // A fixed ID means a newer DMS notification replaces the previous one, and it must
            // match the ID passed to scheduleCancel.
            notificationManager.notify(808, new NotificationCompat.Builder(getActivity(), "sos_dms")
                    .setSmallIcon(ThemeUtils.getNotificationIcon3DrawableID())
                    .setContentTitle(getString(R.string.dms_notification))
                    .setColor(foregroundColor)
                    .setOngoing(true)
                    .setContentText(getString(R.string.dms_end, timeString))
                    .addAction(new NotificationCompat.Action(R.drawable.ic_action_stop_dms, cancelString, stopDmsIntent))
                    .build());
        }

        NotificationClearer.scheduleCancel(context, time, 808);

    }

    /**
     * Caches the message first so a retry has it. bindToLifecycle ends the subscription with the
     * fragment's lifecycle, and the retry action re-enters this method, caching the same message
     * again.
     */
    public void sendMessage(@NonNull GroupMessage message) {
        mCache = message;
        RetrofitClient.getInstance(getActivity()).getApi()
                .sendMessage(message)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(
                        response -> {
                            Snackbar.make(binding.bSend, getString(R.string.snack_message_sent), Snackbar.LENGTH_SHORT).show();
                            mCache = null;
                        },
                        throwable -> {
                            Snackbar.make(binding.bSend, getString(R.string.snack_error_message_failed), Snackbar.LENGTH_SHORT)
                                    .setAction(getString(R.string.action_retry), view -> {
                                        if (mCache != null) sendMessage(mCache);
                                    }).show();
                        }
                );
    }

    /**
     * Acts as a toggle: when armed it disarms and restores the add label and icon; otherwise it
     * opens the picker, which reports back through onDialogHmsSet via the target fragment.
     */
    public void addDMS() {
        if (mDMSTime > 0) {
            mDMSTime = -1;
            binding.bDMS.setText(getString(R.string.action_add_dms));
            Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_dms);
            binding.bDMS.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            return;
        }

        TitledHmsPickerBuilder hmsPicker = new TitledHmsPickerBuilder();
        hmsPicker.setFragmentManager(getFragmentManager())
                .setStyleResId(R.style.BetterPickersDialogFragment_Light)
                .setTargetFragment(this)
                .setTitleResource(R.string.positive)
                .setCancelResource(R.string.cancel)
                .show();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onDialogHmsSet(int reference, boolean isNegative, int hours, int minutes, int seconds) {
        // Converts to whole minutes, rounding up from 30 seconds, e.g. 1h 14m 45s gives 74 + 1 =
        // 75. A result of 0, such as 0h 0m 20s, returns early and leaves the DMS unarmed.
        int dmsTime = hours * 60 + minutes;
        if (seconds >= 30 && seconds <= 60) dmsTime++;
        if (dmsTime <= 0) return;
        Timber.d("DMS enabled");
        mDMSTime = dmsTime;
        binding.bDMS.setText(getString(R.string.action_remove_dms, dmsTime));
        // The cast requires the button to sit in a LinearLayout; its height switches to
        // WRAP_CONTENT before the remove icon is set.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) binding.bDMS.getLayoutParams();
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        binding.bDMS.setLayoutParams(params);
        Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_remove_dms);
        binding.bDMS.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    private void setCustomColors(final Context context) {
        // No context means the fragment is detached, so no colors are applied.
        if (context == null) {
            return;
        }
        binding.rbHighPriority.setButtonTintList(ColorStateList.valueOf(ThemeUtils.getThemeBackgroundColor(context)));
        binding.rbNormalPriority.setButtonTintList(ColorStateList.valueOf(ThemeUtils.getThemeBackgroundColor(context)));
        binding.rbLowPriority.setButtonTintList(ColorStateList.valueOf(ThemeUtils.getThemeBackgroundColor(context)));
        binding.bSend.setTextColor(ThemeUtils.getThemeBackgroundColor(context));
        binding.tvTemplateTitle.setTextColor(ThemeUtils.getThemeBackgroundColor(context));
        binding.tvTemplateTitle.setTextColor(ThemeUtils.getThemeBackgroundColor(context));
        binding.priorityTitle.setTextColor(ThemeUtils.getThemeBackgroundColor(context));
        binding.titleSMS.setTextColor(ThemeUtils.getThemeBackgroundColor(context));
        binding.tAdditional.setTextColor(ThemeUtils.getThemeBackgroundColor(context));
    }


    /**
     * Maps the clicked radio button's ID to the same keys handlePriority uses; an unknown ID
     * leaves mKey unchanged.
     */
    private View.OnClickListener mRadioButtonListener = (view) -> {
        switch (view.getId()) {
            case R.id.rbLowPriority:
                mKey = "JpJlaocVj7";
                break;
            case R.id.rbNormalPriority:
                mKey = "8kkTOMA8NR";
                break;
            case R.id.rbHighPriority:
                mKey = "W9g1ol2ukR";
                break;
        }
    };
}
