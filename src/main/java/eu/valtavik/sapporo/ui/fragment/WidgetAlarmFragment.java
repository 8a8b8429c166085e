/*
 * Shows a five-second countdown for a widget button's message template, then sends the template to
 * the backend, and can also send a TETRA SDS alarm. When there is no data connection but a
 * cellular network is available, it skips the countdown and falls back to SMS: sent directly,
 * offered in a prompt, or opened in the SMS app. The backend send and the SDS send run side by
 * side, each setting its own ready flag, and whichever finishes second opens the message view and
 * closes the host activity. SMS sends that need a permission are stored as a runnable and run from
 * the permission result.
 */
package eu.valtavik.sapporo.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.trello.rxlifecycle4.components.support.RxFragment;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.app.SecappApplication;
import eu.valtavik.sapporo.data.Alarm;
import eu.valtavik.sapporo.data.model.ResponseModels.SendTemplateResponseModel;
import eu.valtavik.sapporo.data_services.AlarmDataService;
import eu.valtavik.sapporo.data_services.DataRunnable;
import eu.valtavik.sapporo.databinding.FragmentWidgetAlarmBinding;
import eu.valtavik.sapporo.location.CachedLocationClient;
import eu.valtavik.sapporo.location.LocationUpdater;
import eu.valtavik.sapporo.misc.MessageTemplateSender;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.Utils;
import eu.valtavik.sapporo.misc.utils.NetworkUtils;
import eu.valtavik.sapporo.misc.utils.widget.WidgetUtils;
import eu.valtavik.sapporo.rest.RetrofitClient;
import eu.valtavik.sapporo.rest.SecappError;
import eu.valtavik.sapporo.service.SmsService;
import eu.valtavik.sapporo.ui.activity.GenericWebViewActivity;
import eu.valtavik.sapporo.ui.activity.MessageActivity;
import eu.valtavik.sapporo.ui.views.ThemeColorDialogBuilder;

import java.util.Locale;

import timber.log.Timber;

/**
 * Hosted by an activity that this fragment finishes on most exit paths, so each user choice ends
 * the whole screen.
 */
public class WidgetAlarmFragment extends RxFragment {

    private FragmentWidgetAlarmBinding binding;
    private String mTitle;
    private String mDescription;
    private String mDirections;
    private boolean mAllowModificationBeforeSend;
    /**
     * Backend template ID, used both for the backend send and in the "TEMPLATE <id>" SMS body.
     */
    private long mTemplateId;
    /**
     * Defaults to -1 when the argument is absent; only used to open the modify web view.
     */
    private long mOneClickButtonId;
    /**
     * Selects the preference overrides in onCreateView, the SDS preference in handleSDSSending and
     * the SMS body in sendSMS.
     */
    private String mTemplate;

    /**
     * Replaced by each startTimer call; stopTimer cancels only the most recent instance.
     */
    private CountDownTimer mTimer;

    /**
     * Set when the backend send fails for lack of connectivity and cleared on retry.
     */
    private boolean failed = false;

    private static final int PERMISSION_REQUEST_CODE_SEND_SMS = 2;

    SmsService mSmsService;
    
    /**
     * Action deferred until the SEND_SMS permission is granted; run once and cleared in
     * onRequestPermissionsResult.
     */
    private Runnable afterPermissionRunnable;

    /**
     * sdsReady and apiReady mark the SDS and backend sends as finished; each completion path
     * checks the other flag, so only the second finisher navigates.
     */
    private boolean sdsReady = false;
    private boolean apiReady = false;
    /**
     * -1 means no backend message ID, which makes launchSDSMessageView show a locally built alarm.
     */
    private long apiId = -1;

    /**
     * The argument keys must match the ones read in onCreate.
     */
    public static WidgetAlarmFragment newInstance(long templateId, String templateName, String templateDescription, String templateDirections, boolean allowModificationBeforeSend, long oneClickButtonId) {
    	WidgetAlarmFragment f = new WidgetAlarmFragment();
        Bundle args = new Bundle();
        args.putLong("widget_button_template_id", templateId);
        args.putString("widget_button_template_name", templateName);
        args.putString("widget_button_template_description", templateDescription);
        args.putString("widget_button_template_directions", templateDirections);
        args.putBoolean("widget_button_allow_modification_before_send", allowModificationBeforeSend);
        args.putLong("widget_oneclick_button_id", oneClickButtonId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment cannot work without the button arguments, so it fails fast instead of
        // showing empty texts.
        if (getArguments() == null) {
            throw new IllegalStateException("Give me the clicked button id!");
        }
        Bundle args = getArguments();
        mTitle = args.getString("widget_button_template_name");
        mTemplateId = args.getLong("widget_button_template_id");
        mDescription = args.getString("widget_button_template_description");
        mDirections = args.getString("widget_button_template_directions");
        // Missing flags default to no modification and a button ID of -1.
        mAllowModificationBeforeSend = args.getBoolean("widget_button_allow_modification_before_send", false);
        mOneClickButtonId = args.getLong("widget_oneclick_button_id", -1);
        mTemplate = "custom";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling here keeps a pending countdown from calling sendAlert after the fragment is
        // destroyed.
        stopTimer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Modify is shown only when the template allows editing, and it is hidden again when the
        // countdown ends or a send fails.
        binding = FragmentWidgetAlarmBinding.inflate(inflater, container, false);
        binding.bCancel.setOnClickListener((v)->onCancelClick());
        binding.bRetry.setOnClickListener((v)->onRetryClick());

        if (mAllowModificationBeforeSend) {
            binding.bModify.setVisibility(View.VISIBLE);
            binding.bModify.setOnClickListener((v)->onModifyClick());
        } else {
            binding.bModify.setVisibility(View.GONE);
        }

        Context context = getContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String usersName = PreferencesHelper.getUsersName(context);

        // Override template info with user defined texts
        switch (mTemplate) {
            // Each case reads its texts from preferences, falling back to string resources; the
            // description default includes the user's name.
            case "major":
                mTitle = preferences.getString("panic_button_title_major", getString(R.string.message_high_priority_title));
                mDescription = preferences.getString("panic_button_desc_major", getString(R.string.new_message_description, usersName));
                mDirections = preferences.getString("panic_button_dir_major", getString(R.string.message_high_priority));
                break;
            case "minor":
                mTitle = preferences.getString("panic_button_title_minor", getString(R.string.message_normal_priority_title));
                mDescription = preferences.getString("panic_button_desc_minor", getString(R.string.new_message_description, usersName));
                mDirections = preferences.getString("panic_button_dir_minor", getString(R.string.message_normal_priority));
                break;
            case "ended":
                mTitle = preferences.getString("panic_button_title_cancel", getString(R.string.message_low_priority_title));
                mDescription = preferences.getString("panic_button_desc_cancel", getString(R.string.new_message_description, usersName));
                mDirections = preferences.getString("panic_button_dir_cancel", getString(R.string.message_low_priority));
                break;
        }

        // These are the argument texts unless a case above replaced them.
        binding.tvTitle.setText(mTitle);
        binding.tvDescription.setText(mDescription);
        binding.tvMessage.setText(mDirections);

        // Trigger a location update.
        LocationUpdater.queueWork(context, true);

        // Without a data connection but with a cellular network, fall back to SMS;
        // otherwise send the template after the countdown.
        if (!NetworkUtils.isDataConnectionAvailable(context) && NetworkUtils.isCellNetworkAvailable(context)) { // No Data Connection
            // Matches the SMS path in attemptSMSFallback; here it runs at once instead of after a
            // failed backend send, and no countdown is started.
            if (Utils.isDirectSmsEnabledForCurrentBuild()) {
                if (PreferencesHelper.isSmsFallbackEnabledForSos(context)) { // SMS fallback
                    if (checkAndAskSMSPermissions(context)) {
                        sendSMS();
                    } else {
                        // The permission was just requested, so the SMS is sent from
                        // onRequestPermissionsResult if the user grants it.
                        afterPermissionRunnable = this::sendSMS;
                    }
                } else {
                    promptSendSMS();
                }
            } else {
                makeBackUpSmsDialog(context);
            }
        } else {
            // Sets the initial label to 5 because the first onTick reports about 4.99 seconds,
            // which shows as 4.
            binding.tvTimer.setText(getString(R.string.label_panic_message_timer, 5));
            startTimer();

        }

        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so the view can be released; later callbacks such as
        // handleSendingFailed_noConnection check binding for null.
        binding = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void onCancelClick() {
        // Stopping first keeps onFinish from sending the alert while the activity is closing.
        stopTimer();
        Activity activity = getActivity();
        activity.finish();
    }

    private void onRetryClick() {
        // Resets the screen to its countdown state and restarts the five-second timer from the
        // beginning.
        failed = false;

        binding.bRetry.setVisibility(View.GONE);
        binding.bCancel.setVisibility(View.VISIBLE);

        if (mAllowModificationBeforeSend) {
           binding.bModify.setVisibility(View.VISIBLE);
        }

        startTimer();
    }

    private void onModifyClick() {
        Timber.d("Modify button clicked for button ID: %d", mOneClickButtonId);
        // The timer is stopped before leaving so the unmodified template is not sent in the
        // background.
        stopTimer();
        GenericWebViewActivity.launchOneClickModify(getContext(), mOneClickButtonId);
        getActivity().finish();
    }

    private void startTimer() {
        // Counts down 5000 ms in 1000 ms steps; onTick divides the remaining time by 1000, so 3999
        // ms shows as 3.
        mTimer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                binding.tvTimer.setText(getString(R.string.label_panic_message_timer, (millisUntilFinished / 1000)));
            }

            @Override
            public void onFinish() {
                // Editing is no longer possible once the send starts.
                binding.bModify.setVisibility(View.GONE);
                sendAlert();
                stopTimer();
            }
        }.start();
    }

    private void stopTimer() {
        if(mTimer != null) {
            mTimer.cancel();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only a grant runs the deferred action; a denial leaves it in place, and nothing further
        // is sent.
        if (requestCode == PERMISSION_REQUEST_CODE_SEND_SMS) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (null != afterPermissionRunnable) {
                    afterPermissionRunnable.run();
                    // Cleared after running so a later permission result cannot repeat the send.
                    afterPermissionRunnable = null;
                }
            }
        }
    }

    private void sendAlert() {
        sendTemplate();
    }

    /**
     * Opens the message view for the sent message and closes the host activity.
     */
    private void launchSDSMessageView() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // With no backend ID, the alarm is rebuilt from the shown texts with a "tetra:/me" source
        // and no acknowledgement.
        if (apiId == -1) {
            // No message ID, so show a locally created message for the sent SDS.
            Alarm alarm = Alarm.createFromSDS(Uri.parse("tetra:/me"),
                    mTitle, mDescription, mDirections);
            alarm.setAck(null);
            MessageActivity.launch(activity, alarm);
        } else {
            MessageActivity.launch(activity, apiId);
        }
        activity.finish();
    }

    /**
     * Sends an SDS with the supplied title, description, directions.
     */
    private void sendSDS(final Context context) {
        // Both callbacks show a toast through the captured context; only success sets sdsReady.
        SecappApplication.trySendTetraAlarm(context, mTitle, mDescription, mDirections, new SecappApplication.Callback() {
            @Override
            public void success() {
                Toast.makeText(context, getString(R.string.snack_message_sent), Toast.LENGTH_SHORT).show();
                sdsReady = true;
                // The backend side has already finished, so this callback is the second to
                // complete and must navigate.
                if (apiReady) {
                    launchSDSMessageView();
                }
            }

            @Override
            public void failure(Exception e) {
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Send alert to backend with the supplied template.
     */
    private void sendTemplate() {
        // The SDS decision comes before the activity check, so an SDS can go out even when the
        // backend send is skipped.
        handleSDSSending();

        // Send the message template to the backend.
        final Activity activity = getActivity();
        if (activity == null) {
            Timber.w("Failed to send template because Activity is null!");
            return;
        }

        // The sender gets the REST API, a cached location client, preferences and the activity.
        final MessageTemplateSender templateSender = new MessageTemplateSender(
                RetrofitClient.getInstance(activity).getApi(),
                new CachedLocationClient(activity),
                new PreferencesHelper(),
                activity,
                false
        );

        // Success stores the new message ID and fetches the full alarm. Errors are split between
        // server-reported SecappError and other failures, which may switch to SMS.
        MessageTemplateSender.Callback callback = new MessageTemplateSender.Callback() {
            @Override
            public void onSuccess(@NonNull SendTemplateResponseModel response) {
                Timber.d("Sent OneClick message with ID: %d", response.getId());
                Toast.makeText(getActivity(), getString(R.string.snack_message_sent), Toast.LENGTH_SHORT).show();

                // Save one-click message ID in preferences.
                PreferencesHelper.setPanicButtonMessageId(activity, response.getId());

                // The fetch result goes to the runnables below, which set apiReady and navigate
                // when the SDS side is already done.
                AlarmDataService.getInstance().getWithId(response.getId(), true, getPostFetchRunnable(response), getOnFailureRunnable(response));
            }

            @Override
            public void onError(@NonNull Throwable exception) {
                if (exception instanceof SecappError) {
                    handleSendingFailed_secappError(exception);
                } else {
                    // The retry UI is shown only when no SMS path could be started.
                    if (!attemptSMSFallback()) handleSendingFailed_noConnection();
                }
            }
        };

        templateSender.sendTemplate(mTemplateId, callback);

        // Update all one-click widget instances.
        WidgetUtils.updateOneClickWidgets(activity);
    }

    /**
     * Builds the success action for the alarm fetch. It captures the host activity now, so the
     * activity must exist when the send finishes.
     */
    private DataRunnable<Alarm> getPostFetchRunnable(SendTemplateResponseModel response){
        DataRunnable<Alarm> runnable = new DataRunnable<>();

        // Get the nullable host activity.
        Activity hostActivity = getActivity();
        if (hostActivity == null) {
            Timber.w("Failed to create runnable because activity is null!");
            // Returned without an action, so nothing is launched or marked ready.
            return runnable;
        }

        runnable.setRunnable(()->{
            // Video-call messages are not opened here; the activity is still finished if the SDS
            // side is done.
            if (!response.gotVideoCall()) {
                // If not videoCall message, launch it
                MessageActivity.launch(hostActivity, runnable.mData.getId());
            }

            apiReady = true;
            if (sdsReady) {
                hostActivity.finish();
            }
        });

        return runnable;
    }

    /**
     * Builds the failure action for the alarm fetch. If the SDS is done, it shows a locally built
     * alarm and closes the activity; otherwise it only sets apiReady, so sendSDS's success
     * callback navigates later.
     */
    private DataRunnable<Throwable> getOnFailureRunnable(SendTemplateResponseModel response){
        DataRunnable<Throwable> runnable = new DataRunnable<>();

        // Get the nullable host activity.
        Activity hostActivity = getActivity();
        if (hostActivity == null) {
            Timber.w("Failed to create runnable because activity is null!");
            return runnable;
        }


        // On failure, show a locally created message if the SDS was already sent
        runnable.setRunnable(()->{
            apiReady = true;
            if (sdsReady) {
                Alarm alarm = Alarm.createFromSDS(Uri.parse("tetra:/me"),
                        mTitle, mDescription, mDirections);
                alarm.setAck(null);
                MessageActivity.launch(hostActivity, alarm);
                hostActivity.finish();
            }
        });

        return runnable;
    }

    private void handleSendingFailed_secappError(Throwable exception) {
        // Uses a generic failure text when the error carries no message. The countdown and buttons
        // stay as they are.
        String errorMessage = TextUtils.isEmpty(exception.getMessage())
                ? getString(R.string.snack_error_message_failed)
                : exception.getMessage();

        FragmentActivity activity = getActivity();
        if (activity != null) {
            Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    private void handleSendingFailed_noConnection() {
        // Marking the backend side as ready lets a later SDS success still open the message view.
        apiReady = true;
        failed = true;
        if (binding != null) {
            binding.bCancel.setVisibility(View.GONE);
            binding.bModify.setVisibility(View.GONE);
            binding.bRetry.setVisibility(View.VISIBLE);
        }
        Context context = getContext();
        if (context != null)
            Toast.makeText(context, R.string.error_no_connectivity, Toast.LENGTH_LONG).show();
    }

    /**
     * Attempts to handle an SMS fallback sending.
     */
    private boolean attemptSMSFallback() {
        // Returns true when any SMS path was started, even a prompt or a dialog the user may
        // decline. Returns false only when there is no context or no cellular network.
        final Context context = getContext();
        if (context == null) {
            Timber.w("Couldn't handle data connection error because context is null!");
            return false;
        }
        if (!NetworkUtils.isCellNetworkAvailable(context)) {
            Timber.w("Couldn't send SMS fallback message because there is no cellular network connection!");
            return false;
        }
        if (Utils.isDirectSmsEnabledForCurrentBuild()) {
            if (PreferencesHelper.isSmsFallbackEnabledForSos(context)) { // SMS fallback
                if (checkAndAskSMSPermissions(context)) {
                    sendSMS();
                } else {
                    afterPermissionRunnable = this::sendSMS;
                }
            } else {
                promptSendSMS();
            }
        } else {
            // Returns true even when the dialog exits early because no company number is stored.
            makeBackUpSmsDialog(context);
        }
        return true;
    }

    /**
     * Sends an SDS only for the "major", "minor" or "ended" template when its matching preference
     * is enabled. Otherwise it marks the SDS side as done when PMR is available, so the backend
     * completion alone can finish the screen.
     */
    private void handleSDSSending() {
        final Context context = getContext();
        if (context != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            // Send an SDS for major, minor or cancel template if enabled in the matching preference.
            // Otherwise mark the SDS part as done when PMR is available.
            if ("major".equals(mTemplate)
                    && preferences.getBoolean(getString(R.string.preferences_sds_panic_high_key), false)) {
                sendSDS(context);
            } else if ("minor".equals(mTemplate)
                    && preferences.getBoolean(getString(R.string.preferences_sds_panic_med_key), false)) {
                sendSDS(context);
            } else if ("ended".equals(mTemplate)
                    && preferences.getBoolean(getString(R.string.preferences_sds_panic_low_key), false)) {
                sendSDS(context);
            } else {
                if (SecappApplication.pmrAvailable()) {
                    sdsReady = true;
                }
            }
        } else {
            // Without a context, the same PMR rule applies because the preferences cannot be read.
            if (SecappApplication.pmrAvailable()) {
                sdsReady = true;
            }
        }
    }

    /**
     * Returns whether the permission is granted now. When it is not, it starts a request and
     * callers keep the send in afterPermissionRunnable.
     */
    private boolean checkAndAskSMSPermissions(Context context) {
        boolean hasSmsPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS)
                == PackageManager.PERMISSION_GRANTED;

        if (!hasSmsPermission) {
            requestPermissions(new String[]{Manifest.permission.SEND_SMS},
                    PERMISSION_REQUEST_CODE_SEND_SMS);
        }
        return hasSmsPermission;
    }

    /**
     * Asks the user before using SMS; only the positive button sends, and cancel just closes the
     * dialog while the screen stays open.
     */
    private void promptSendSMS() {
        Activity activity = getActivity();
        if (activity == null) return;
        ThemeColorDialogBuilder builder = new ThemeColorDialogBuilder(activity);
        builder.setTitle(getString(R.string.prompt_no_data_use_sms));
        builder.setPositiveButton(android.R.string.yes, (dialog, which) -> {
            if (checkAndAskSMSPermissions(activity)) {
                sendSMS();
            } else {
                afterPermissionRunnable = this::sendSMS;
            }

            dialog.dismiss();
        });

        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());

        builder.create().show();
    }

    private void sendSMS() {
        // Requires an attached activity; the SMS service gets the application context.
        Context context = getActivity().getApplicationContext();
        Toast.makeText(getActivity(), R.string.sending_sms, Toast.LENGTH_SHORT).show();
        SmsService.Callback callback = (type, result, number, sent, total) -> {
            Activity activity = getActivity();
            if (activity != null) {
                // Every handled result ends by finishing the activity; only the early return for
                // unfinished parts skips that.
                switch (result) {
                    case Activity.RESULT_OK:
                        // Wait until every part has been sent
                        if (type == 1 || sent != total) {
                            // The callback runs once for each part; for example, sent 2 of 3
                            // returns here, and only the callback for 3 of 3 shows the toast and
                            // finishes.
                            return;
                        }
                        Toast.makeText(activity, getString(R.string.snack_message_sent), Toast.LENGTH_SHORT).show();
                        break;
                    // The service reports -2 when sending was refused, shown here as a permission
                    // denial.
                    case -2:
                        Toast.makeText(activity, getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        Toast.makeText(activity, getString(R.string.snack_error_message_failed), Toast.LENGTH_SHORT).show();
                        break;
                }
                activity.finish();
            }
        };
        if (mSmsService == null) {
            mSmsService = SmsService.get();
        }
        // "ended" sends "KESKEYTYS " plus the description; other templates send the ID, for
        // example "TEMPLATE 42". Locale.ENGLISH keeps the digits ASCII.
        if (mTemplate.equals("ended")) {
            mSmsService.sendSmsToSecapp(context, "KESKEYTYS " + mDescription, callback);
        } else {
            mSmsService.sendSmsToSecapp(context,
                    String.format(Locale.ENGLISH, "TEMPLATE %d", mTemplateId),
                    callback);
        }
    }

    /**
     * Used when direct SMS is disabled for this build. It opens the SMS app to the company number
     * with the body prefilled, so the user sends the message by hand.
     */
    private void makeBackUpSmsDialog(Context context) {
        if (context == null) {
            Timber.w("Context null, cant show dialog");
            return;
        }
        String companyPhoneNumber = PreferencesHelper.getCompanyPhoneNumber(context);
        // With no stored number there is nowhere to send, so a toast is shown and the activity
        // stays open.
        if (TextUtils.isEmpty(companyPhoneNumber)) {
            Toast.makeText(context, R.string.send_template_sms_dialog_null_number,Toast.LENGTH_LONG).show();
            return;
        }
        new ThemeColorDialogBuilder(context)
                .setTitle(R.string.send_template_sms_dialog_title)
                .setMessage(R.string.send_template_sms_dialog_message)
                .setPositiveButton(R.string.ok, (d, i) -> {
                    Uri uri = Uri.parse(String.format(Locale.ENGLISH, "smsto:%s", companyPhoneNumber));
                    Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
                    smsIntent.putExtra("sms_body",  String.format(Locale.ENGLISH, "TEMPLATE %d", mTemplateId));
                    startActivity(smsIntent);

                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                })
                .setNegativeButton(R.string.cancel, (d, i) -> {
                    Toast.makeText(context, R.string.send_template_sms_dialog_cancel_toast, Toast.LENGTH_LONG).show();
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                })
                .show();
    }
}
