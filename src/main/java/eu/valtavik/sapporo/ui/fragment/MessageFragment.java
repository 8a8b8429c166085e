/*
 * Shows one alarm message and lets the user answer it with OK or NOK, an optional text or quick
 * reply, and photo attachments. A factory packs either a message id or a whole parcelled alarm
 * into the arguments; onCreate resolves the alarm and derives a read, unread or unknown mode, and
 * onCreateView builds the message card and the reply bars from that mode. A reply changes the
 * acknowledgement on the alarm, then sendResponse sends it over data, SMS or SDS, and each success
 * path calls updateResponse to move the local OK/NOK/NA counts and redraw the response. Chosen
 * files queue in mAttachments and upload one at a time. Asynchronous callbacks check binding
 * because they may finish after the view is destroyed.
 */
package eu.valtavik.sapporo.ui.fragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.app.SecappApplication;
import eu.valtavik.sapporo.data.Alarm;
import eu.valtavik.sapporo.data.AlarmAcknowledgement;
import eu.valtavik.sapporo.data.model.Attachment;
import eu.valtavik.sapporo.data.model.RequestModels.GetMdoSessionKeyRequestModel;
import eu.valtavik.sapporo.data.model.RequestModels.RequestSetRead;
import eu.valtavik.sapporo.data.model.RequestModels.StartAutomationRequest;
import eu.valtavik.sapporo.data.model.RequestModels.StopAutomationRequest;
import eu.valtavik.sapporo.data.model.RequestModels.UploadRequestBody;
import eu.valtavik.sapporo.data.model.ResponseModels.ResponseModel;
import eu.valtavik.sapporo.data_services.AlarmDataService;
import eu.valtavik.sapporo.data_services.DataRunnable;
import eu.valtavik.sapporo.databinding.FragmentMessageBinding;
import eu.valtavik.sapporo.interfaces.ChangeResponseInterface;
import eu.valtavik.sapporo.location.LocationPreferences;
import eu.valtavik.sapporo.misc.AttachmentHandler;
import eu.valtavik.sapporo.misc.IconHandler;
import eu.valtavik.sapporo.misc.ImageAttachmentHandler;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.Utils;
import eu.valtavik.sapporo.misc.utils.DeviceUtils;
import eu.valtavik.sapporo.misc.utils.FileUtils;
import eu.valtavik.sapporo.misc.utils.NetworkUtils;
import eu.valtavik.sapporo.misc.utils.PermissionUtils;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;
import eu.valtavik.sapporo.misc.utils.TimeUtils;
import eu.valtavik.sapporo.rest.RetrofitClient;
import eu.valtavik.sapporo.service.SmsService;
import eu.valtavik.sapporo.ui.activity.BaseActivity;
import eu.valtavik.sapporo.ui.activity.MessageActivity;
import eu.valtavik.sapporo.ui.dialogs.ImageViewerDialog;
import eu.valtavik.sapporo.ui.views.ResizeAnimation;
import eu.valtavik.sapporo.ui.views.ThemeColorDialogBuilder;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * Implements ResponseListener so that AlarmDataService.sendResponse, which is given this fragment,
 * reports the outcome of a data-network reply back through responseListenerCallback.
 */
public class MessageFragment extends AttachmentCapableFragment implements AlarmDataService.ResponseListener {

    public static final String TAG = "secapp.MessageFragment";
    
    /**
     * The mode picks which reply controls appear. It is READ when the alarm has no acknowledgement
     * or already has an answer, and UNREAD when an acknowledgement exists but its answer is still
     * null.
     */
    public static final int READ_MESSAGE = 0;
    public static final int UNREAD_MESSAGE = 1;
    /**
     * Used when the alarm could not be resolved or has id 0. The reply bars are then hidden and
     * only the reload button is offered.
     */
    public static final int UNKNOWN_MESSAGE = 2;

    /**
     * Key for the fragment arguments. The other three keys are used only in the saved-instance
     * bundle.
     */
    private static final String BUNDLE_MESSAGE_ID = "message_id";
    private static final String STATE_LOADING = "responses_loading";
    private static final String STATE_MESSAGE_MODE = "previous_mode";
    private static final String SAVED_MESSAGE = "saved_message";

    /**
     * Request code passed to the activity's requestPermissions, so the permission result is
     * delivered to the activity and not to this fragment.
     */
    private static final int PERMISSIONS_WRITE_EXTERNAL_STORAGE = 6;

    /**
     * The alarm on screen. Saved state and updateAlarm can replace it. Most view code below
     * assumes it is non-null once onCreateView has passed its null check.
     */
    private Alarm mMessage;
    
    /**
     * One of the three mode constants. It changes to READ after a successful reply, and to UNREAD
     * after an SDS failure.
     */
    private int mMessageMode;
    
    /**
     * Tracks whether the reply progress indicator is showing. It is written by showProgress and
     * hideProgress, saved, and restored in onCreateView.
     */
    private boolean mLoading;
    
    /**
     * The acknowledgement captured when sendResponse starts. sendSMS reads its answer and text to
     * compose the SMS body.
     */
    private AlarmAcknowledgement mReplyCache;
    
    /**
     * Created on the first upload and reused for every later file.
     */
    private RetrofitClient mRetrofitClient;

    /**
     * Fetched from SmsService.get on the first SMS send.
     */
    SmsService mSmsService;

    // UI elements
    private FragmentMessageBinding binding;

    /**
     * Multiplied by DOUBLE_TO_INT_RATIO and cast to int: 0.8 * 256 = 204.8, which truncates to an
     * alpha of 204 out of 255.
     */
    private final double BUTTON_DRAWABLE_ALPHA = 0.8;
    private final int DOUBLE_TO_INT_RATIO = 256;

    /**
     * Cleared in onDestroyView with binding, so each new view is inflated with the current context.
     */
    private View _rootView;

    /**
     * Counts every file queued in this fragment instance and is never decreased. Together with the
     * remaining queue size it gives the "n/total" progress text.
     */
    private int mAttachmentCount;
    /**
     * Queue of local file paths that are waiting to be uploaded. The head is the file currently
     * being sent or the one that last failed.
     */
    private final List<String> mAttachments = new ArrayList<>();
    // True while the head of mAttachments is being uploaded
    private boolean mUploadingAttachment;

    /**
     * The answer already reflected in the alarm's counters. Null means the user is still counted
     * in the NA bucket. updateResponse moves one count away from this bucket.
     */
    private Boolean previousAcknowledgement = null;

    /**
     * Alarms with id -2 or -3 are put into the arguments as a parcelable, because onCreate does
     * not look them up by id. Any other alarm passes only its id and is reloaded from
     * AlarmDataService. Retaining the instance keeps fields such as the upload queue across
     * configuration changes.
     */
    public static MessageFragment newInstance(Alarm alarm) {
        if (alarm.getId() == -2 || -3 == alarm.getId()) {
            Bundle args = new Bundle();
            args.putLong(BUNDLE_MESSAGE_ID, alarm.getId());
            args.putParcelable("message", alarm);
            MessageFragment fragment = new MessageFragment();
            fragment.setArguments(args);
            fragment.setRetainInstance(true);
            return fragment;
        }
        return newInstance(alarm.getId());
    }

    /**
     * Stores only the id. onCreate resolves it through AlarmDataService without a server fetch,
     * which is what the false flag requests.
     */
    public static MessageFragment newInstance(long messageId) {
        Bundle args = new Bundle();
        args.putLong(BUNDLE_MESSAGE_ID, messageId);
        MessageFragment fragment = new MessageFragment();
        fragment.setArguments(args);
        fragment.setRetainInstance(true);
        return fragment;
    }
    
    /**
     * An empty public constructor lets the framework recreate the fragment. All of its input comes
     * from the arguments bundle.
     */
    public MessageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looks up the alarm first, then lets a saved copy override it. This way an answer given
        // before recreation, which lives only on the parcelled alarm, is not lost to a stale
        // lookup.
        long messageId = getArguments().getLong(BUNDLE_MESSAGE_ID);
        if(messageId == -2 || messageId == -3) {
            mMessage = getArguments().getParcelable("message");
        }
        else {
            mMessage = AlarmDataService.getInstance().getWithId(messageId,false);
        }
        if (savedInstanceState != null) {
            mMessage = savedInstanceState.getParcelable(SAVED_MESSAGE);
        }

        // Example: an acknowledgement with answer null gives UNREAD and previousAcknowledgement
        // null. An answer of true gives READ with previousAcknowledgement true. With no
        // acknowledgement at all the mode is READ and the baseline stays null.
        if(mMessage == null || mMessage.getId() == 0) {
            mMessageMode = UNKNOWN_MESSAGE;
        } else {
            previousAcknowledgement = mMessage.getAck() == null ? null : mMessage.getAck().getAcknowledged();
            mMessageMode = mMessage.getAck() == null || mMessage.getAck().getAcknowledged() != null ? READ_MESSAGE : UNREAD_MESSAGE;
        }
        
        // Asks the framework to include this fragment in the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // _rootView is cleared in onDestroyView, so each new view is inflated with the current context.
        if(_rootView == null) {
            binding = FragmentMessageBinding.inflate(inflater, container, false);
            _rootView = binding.getRoot();
        } else {
            binding = FragmentMessageBinding.bind(_rootView);
        }

        // Listeners are set on every call because the binding object is new each time, even when
        // it wraps a reused root view.
        binding.bOK.setOnClickListener(view -> onPositiveReply());
        binding.bNOK.setOnClickListener(view -> onNegativeReply());
        binding.bTakePhoto.setOnClickListener(view -> onTakePhoto());
        binding.bSendMessage.setOnClickListener(view -> onSendClick());
        binding.bChangeResponse.setOnClickListener(view -> onChangeResponseClick());
        binding.reloadMessageButton.setOnClickListener(view -> onReloadMessage());
        binding.resendAttachments.setOnClickListener(view -> onResendAttachments());
        // The restored mode overrides the one derived in onCreate. A reply made before recreation
        // then keeps the bars in their post-reply state.
        if (savedInstanceState != null) {
            mLoading = savedInstanceState.getBoolean(STATE_LOADING);
            mMessageMode = savedInstanceState.getInt(STATE_MESSAGE_MODE);
        }

        // Without an alarm only the bare layout is returned. Everything below dereferences
        // mMessage.
        if (mMessage == null) {
            return binding.getRoot();
        }
        
        initMessageView(mMessage);

        initResponseBar();

        // Messages that arrived as SDS or SMS cannot take a photo attachment, so the photo button
        // is removed.
        if (mMessage.isSds() || mMessage.isSms()) {
            binding.bTakePhoto.setVisibility(View.GONE);
        }


        ((BaseActivity) getActivity()).getSupportActionBar().setTitle(mMessage.getTitle());

        initQuickResponses();

        Context context = getContext();
        // Sets the offline label's starting state. After that, onConnectionLost and
        // onConnectionRestored toggle it. A missing context counts as offline.
        if (context != null && NetworkUtils.isDataConnectionAvailable(context)) {
            binding.offlineLabel.setVisibility(View.GONE);
        } else {
            binding.offlineLabel.setVisibility(View.VISIBLE);
        }

        context = getContext();
        if (context != null) {
            // Tints the change-response button's compound drawables and its text with the theme
            // background color.
            Drawable[] drawables = binding.bChangeResponse.getCompoundDrawables();
            ThemeUtils.setThemeColorToDrawables(drawables, context);
            binding.bChangeResponse.setTextColor(ThemeUtils.getThemeBackgroundColor(context));
        }

        setupLocationData();

        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both are cleared so that the next onCreateView inflates a fresh view. Callbacks that run
        // later see a null binding and return early.
        binding = null;
        _rootView = null;
    }

    /**
     * Stores the server-reported counts on the alarm, then redraws. If the alarm is null, only the
     * redraw runs, and it returns at once.
     */
    public void updateResponseCount(final int okCount, final int nokCount, final int naAckCount) {
        if(mMessage != null) {
            mMessage.setOkAckCount(okCount);
            mMessage.setNokAckCount(nokCount);
            mMessage.setNaAckCount(naAckCount);
        }
        updateResponseCount();
    }

    /**
     * Does nothing when the view is gone, when the user lacks response privileges, or when the
     * alarm hides responses. The counters are therefore only revealed to privileged users.
     */
    public void updateResponseCount() {

        if(binding == null) {
            return;
        }
        if(mMessage == null ||
           !mMessage.isResponse_privileges() ||
           mMessage.isHideResponses()
        ) {
            return;
        }

        // Set the TextViews
        binding.mergeMessage.tvResponseCountOK.setText(String.format(Locale.ENGLISH, "%d", mMessage.getOkAckCount()));
        binding.mergeMessage.tvResponseCountNOK.setText(String.format(Locale.ENGLISH, "%d", mMessage.getNokAckCount()));
        binding.mergeMessage.tvResponseCountNA.setText(String.format(Locale.ENGLISH, "%d", mMessage.getNaAckCount()));

        revealResponseCount();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_LOADING, mLoading);
        outState.putInt(STATE_MESSAGE_MODE, mMessageMode);
        outState.putParcelable(SAVED_MESSAGE, mMessage);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The location and target fields are refreshed on every resume, because the stored device
        // location may have changed while the screen was away.
        if (mMessage != null) {
            if(!mMessage.isLocationless()) {
                setLocationFieldText();
            }
            if (mMessage.isTarget_enabled()) {
                if (!TextUtils.isEmpty(mMessage.getTargetName())) {
                    binding.mergeMessage.tvTargetName.setVisibility(View.VISIBLE);
                    binding.mergeMessage.tvTargetName.setText(mMessage.getTargetName());
                } else {
                    binding.mergeMessage.tvTargetName.setVisibility(View.GONE);
                }

                // The address is underlined only while the view is clickable. initMessageView sets
                // it non-clickable when the message has no target url.
                if(binding.mergeMessage.tvTargetAddress.isClickable()) {
                    // The underline spans the whole address, from 0 to its length.
                    SpannableString spanString = new SpannableString(mMessage.getTarget_address());
                    spanString.setSpan(new UnderlineSpan(), 0, mMessage.getTarget_address().length(), 0);
                    binding.mergeMessage.tvTargetAddress.setText(spanString);
                } else {
                    binding.mergeMessage.tvTargetAddress.setText(mMessage.getTarget_address());
                }

                binding.mergeMessage.tvTargetAddress.setVisibility(View.VISIBLE);

            } else {
                binding.mergeMessage.tvTargetName.setVisibility(View.GONE);
                binding.mergeMessage.tvTargetAddress.setVisibility(View.GONE);
            }

            // The dimmed drawables apply only while the OK/NOK bar is offered.
            if (mMessageMode == UNREAD_MESSAGE) {
                setButtonDrawableAlphas();
            }

            // Marks the alarm as read on the server only when it has an acknowledgement that is
            // not read yet. Setting the local flag on success stops later resumes from sending the
            // request again. Failures are only logged.
            if(mMessage.getAck() != null && !mMessage.getAck().isRead()) {

                RetrofitClient.getInstance(getContext()).getApi().setRead(
                        new RequestSetRead(mMessage.getId())
                    ).subscribeOn(
                            Schedulers.io()
                    ).subscribe(
                            responseModel -> {
                                mMessage.getAck().setRead(true);
                                Timber.d("Success, sent state reed!");
                                },
                            throwable -> {
                                Timber.e("Could not fetch message from server!: " + throwable.getMessage());
                        },
                            () -> {}
                    );
            }

        }
    }

    /**
     * Builds the location line from the last stored device location and the alarm. The line is
     * hidden when no location is stored, when the formatted string is empty, or when the alarm is
     * encrypted.
     */
    private void setLocationFieldText() {
        if (binding == null) {
            return;
        }

        Location location = LocationPreferences.getAndroidLocation(getActivity());

        if (location != null) {
            String locationString = Utils.formatMessageLocationString(getActivity(), mMessage, new LatLng(location.getLatitude(), location.getLongitude()));
            if (TextUtils.isEmpty(locationString) || mMessage.isEncrypted()) {
                binding.mergeMessage.tvLocation.setVisibility(View.GONE);
            }
            else {
                binding.mergeMessage.tvLocation.setVisibility(View.VISIBLE);
                binding.mergeMessage.tvLocation.setText(locationString);
            }
        }
        else {
            binding.mergeMessage.tvLocation.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        // When the fragment becomes visible, the unread-chat badge is hidden. It is only made
        // visible again by initMessageView.
        if (visible) {
            if(binding != null) {
                binding.mergeMessage.tvChatCount.setVisibility(View.INVISIBLE);
            }
        }
        super.setMenuVisibility(visible);
    }

    /**
     * The OK/NOK bar only shows in UNREAD mode, which requires an acknowledgement, so getAck is
     * non-null here. The bar is hidden before sending, and failure paths show it again.
     */
    public void onPositiveReply() {

        changeResponseBar(false);
        mMessage.getAck().setAcknowledged(true);
        sendResponse();
    }

    public void onNegativeReply() {
        changeResponseBar(false);
        mMessage.getAck().setAcknowledged(false);
        sendResponse();
    }

    /**
     * Opens the base class's source chooser. A picked or captured image comes back through
     * onFileReady.
     */
    public void onTakePhoto() {

        showChooseSourceDialog(FileType.IMAGE);
    }

    /**
     * Extra text is allowed only after an answer exists. The method also returns when the trimmed
     * text is empty and no files are queued; for example, "   " with an empty queue does nothing.
     * The text reply is sent before the queued files are uploaded against the same
     * acknowledgement.
     */
    public void onSendClick() {
        if (mMessage.getAck() == null || mMessage.getAck().getAcknowledged() == null) {
            return;
        }
        String text = binding.etMessage.getText().toString().trim();
        if (TextUtils.isEmpty(text) && mAttachments.size() == 0) {
            return;
        }

        hideKeyboard();
        binding.etMessage.setText("");
        changeMessageBarVisibility(false);
        mMessage.getAck().setMessage(text);
        sendResponse();
        if (mAttachments.size() > 0) {
            uploadAttachments(mMessage.getAck());
        }
    }

    /**
     * Opens the response dialog only when the hosting activity implements ChangeResponseInterface.
     * Otherwise the click does nothing.
     */
    public void onChangeResponseClick() {
        if (getActivity() instanceof ChangeResponseInterface) {
            ((ChangeResponseInterface) getActivity()).showResponseDialog(mMessage);
        }
    }

    /**
     * Fades the title in over 300 ms, and only when it is not already visible, so repeated replies
     * do not restart the fade.
     */
    public void revealResponseTitle() {
        if (binding != null && binding.tvResponseTitle.getVisibility() != View.VISIBLE) {
            binding.tvResponseTitle.setVisibility(View.VISIBLE);
            binding.tvResponseTitle.setAlpha(0);
            binding.tvResponseTitle.animate().setDuration(300).alpha(1).start();
        }
    }

    public void revealResponse() {
        if (binding == null) {
            return;
        }
        // The scroll is delayed 400 ms so that the newly shown response is laid out first. Binding
        // is checked again because the view may be destroyed during the delay.
        binding.scrollView.postDelayed(() -> {
            if (binding == null) {
                return;
            }
            binding.scrollView.fullScroll(ScrollView.FOCUS_DOWN);
        }, 400);
        binding.tvResponse.setVisibility(View.VISIBLE);
        Animation pulse = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.z_axis_bounce);
        binding.tvResponse.startAnimation(pulse);

    }

    /**
     * Fades the spinner in from alpha 0 over 300 ms and marks loading. The end listener checks
     * binding because the animation can finish after onDestroyView.
     */
    public void showProgress() {
        if(binding == null) {
            return;
        }
        binding.progress.setVisibility(View.VISIBLE);
        binding.progress.setAlpha(0);
        binding.progress.animate().setDuration(300).alpha(1)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if(binding == null) {
                            return;
                        }
                        binding.progress.setVisibility(View.VISIBLE);
                    }
                }).start();
        mLoading = true;
    }

    /**
     * Fades the spinner out and only sets it to GONE when the animation ends, so it stays in the
     * layout until the fade completes.
     */
    public void hideProgress() {
        if(binding == null) {
            return;
        }
        binding.progress.animate().setDuration(300).alpha(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationCancel(animation);
                if(binding == null) {
                    return;
                }
                binding.progress.setVisibility(View.GONE);
            }
        }).start();
        mLoading = false;
    }

    /**
     * The button is disabled so only one reload runs. The true flag makes AlarmDataService fetch
     * the alarm from the server. On success a new MessageActivity is started with the fresh alarm
     * and this one is finished; on error the button is enabled again.
     */
    public void onReloadMessage() {

        binding.reloadMessageButton.setEnabled(false);
        // The context is captured before the asynchronous fetch, and the success runnable uses
        // this reference.
        Context context = getContext();
        final DataRunnable<Alarm> retrieved = new DataRunnable<>();

        retrieved.setRunnable(() -> {
            MessageActivity.launch(context, retrieved.mData);
            getActivity().finish();
        });

        final DataRunnable<Throwable> error = new DataRunnable<>();
        error.setRunnable(() -> {
            binding.reloadMessageButton.setEnabled(true);
            Timber.d(error.mData.getLocalizedMessage());
        });

        AlarmDataService.getInstance().getWithId(mMessage.getId(),true, retrieved, error);
    }

    /**
     * Restarts the queue from its head, which is the file that failed, because an error never
     * removes it.
     */
    public void onResendAttachments() {
        binding.resendAttachments.setVisibility(View.GONE);
        uploadAttachments(mMessage.getAck());
    }

    /**
     * Writes the alarm's translated report status. It does nothing when no view exists.
     */
    public void updateReportStatusText(Context context) {
        if(binding != null) {
            binding.tvReportStatus.setText(mMessage.translatedStatusName(context));
        }
    }

    /**
     * Cancelling the file chooser changes nothing, and the upload queue is left as it was.
     */
    @Override
    void onFileCancelled() {

    }

    @Override
    protected void onFileReady(int fileType, String path, boolean fromCamera) {
        File file = new File(path);

        try {
            if (isFileTooLargeForUpload(file)) {
                Toast.makeText(
                        getContext(),
                        getTooLargeFileErrorMessage(),
                        Toast.LENGTH_LONG
                ).show();
                return;
            }
        } catch(FileNotFoundException e) {
            Toast.makeText(
                    getContext(),
                    getString(R.string.error_file_uploading_failed),
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        binding.vChangeResponse.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The thumbnail height is a quarter of the measured width. For example, a width of 1080
        // gives a height of 270.
        int photoHeight = binding.vChangeResponse.getMeasuredWidth() / 4;
        LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, photoHeight);

        imgParams.setMargins(8, 0, 16, 0);
        ImageView img = new ImageView(getActivity());
        img.setImageResource(R.drawable.ic_photo_placeholder_48dp); // <- Placeholder for a real photo
        img.setLayoutParams(imgParams);
        img.setOnClickListener(v -> {
        });
        binding.llPhotoContainer.addView(img);
        mAttachmentCount++;
        mAttachments.add(path);
        // The thumbnail is decoded at 100x100 and centre-cropped. Disk caching is off because the
        // source is already a local file.
        Glide.with(getContext())
                .load(file)
                .error(R.drawable.ic_error_outline_black_24dp)
                .placeholder(R.drawable.ic_placeholder)
                .apply(new RequestOptions().override(100, 100))
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(img);

        uploadAttachments(mMessage.getAck());
    }

    /**
     * Hides the sending text and shows the resend button, which restarts the queue at the failed
     * file.
     */
    private void showErrorSendingFilesButton() {
        if (binding == null) {
            return;
        }
        hideProgressAttachments();
        binding.resendAttachments.setVisibility(View.VISIBLE);
    }

    private void showProgressAttachments() {
        if (getActivity() == null || binding == null) {
            return;
        }
        if (mAttachmentCount > 1) {
            // Example: with 3 files queued in total and 2 still in the list, the current file is 3
            // - 2 + 1 = 2, so the text ends in "2/3". A single file shows "..." instead of a
            // fraction.
            int currentAttachment = mAttachmentCount - mAttachments.size() + 1;
            binding.progressAttachments.setText(getString(R.string.sending_files) + " " + currentAttachment + "/" + mAttachmentCount);
        }
        else {
            binding.progressAttachments.setText(getString(R.string.sending_files) + "...");
        }

        binding.progressAttachments.setVisibility(View.VISIBLE);
        binding.progressAttachments.setAlpha(0);
        binding.progressAttachments.animate().setDuration(300).alpha(1)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if(binding != null) {
                            binding.progressAttachments.setVisibility(View.VISIBLE);
                        }
                    }
                }).start();
    }

    /**
     * Replaces the text and icon with the finished state and fades it in again. It runs only when
     * the whole queue has drained.
     */
    private void showProgressAttachmentsFinished() {
        if (getActivity() == null || binding == null) {
            return;
        }
        binding.progressAttachments.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_file_send_finished, 0, 0, 0);
        binding.progressAttachments.setText(getString(R.string.sending_files_finished));

        binding.progressAttachments.setVisibility(View.VISIBLE);
        binding.progressAttachments.setAlpha(0);
        binding.progressAttachments.animate().setDuration(300).alpha(1)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if(binding == null) {
                            return;
                        }
                        binding.progressAttachments.setVisibility(View.VISIBLE);
                    }
                }).start();
    }

    private void hideProgressAttachments() {
        binding.progressAttachments.animate().setDuration(300).alpha(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationCancel(animation);
                if(binding == null) {
                    return;
                }
                binding.progressAttachments.setVisibility(View.GONE);
            }
        }).start();
    }

    /**
     * Animates the counter row open only on its first reveal, so later count updates do not replay
     * the animation.
     */
    private void revealResponseCount() {
        if(binding == null) {
            return;
        }
        if (binding.mergeMessage.responseCount.getVisibility() != View.VISIBLE) {
            setVisibilityWithAnimation(true, new View[]{binding.mergeMessage.responseCount});
        }
    }

    /**
     * Fills the message card from m, but several lines read mMessage. Callers pass mMessage, so
     * both refer to the same alarm. Encrypted alarms show a fixed icon and hide the description,
     * time, sender and location.
     */
    private void initMessageView(final Alarm m) {
        if (m.isEncrypted()) {
            binding.mergeMessage.ivIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_encrypted));
        }
        else {
            IconHandler.getInstance(getContext()).loadToImageView(binding.mergeMessage.ivIcon, m.getIcon());
        }
        binding.mergeMessage.tvTitle.setText(m.getTitle());
        if(TextUtils.isEmpty(m.getDescription()) || m.isEncrypted()) {
            binding.mergeMessage.tvDescription.setVisibility(View.GONE);
        } else {
            binding.mergeMessage.tvDescription.setText(m.getDescription());
        }

        if (m.isEncrypted()) {
            // Hide the meta info for encrypted messages
            binding.mergeMessage.tvTimeDate.setVisibility(View.GONE);
            binding.mergeMessage.tvSender.setVisibility(View.GONE);
            binding.mergeMessage.tvLocation.setVisibility(View.GONE);
        }
        else {
            binding.mergeMessage.tvSender.setText(mMessage.getSender());
            String time = TimeUtils.formatTime(getResources(), mMessage.getSent_time());
            if (!TextUtils.isEmpty(mMessage.getSender())) {
                // When a sender is shown, the time gets a leading bullet separator so the two read
                // as one line.
                binding.mergeMessage.tvTimeDate.setText(String.format(" \u2022 %s", time));
            } else {
                binding.mergeMessage.tvTimeDate.setText(time);
            }
        }

        String level = "";
        // Levels 1 to 3 map to low, medium and high labels. Any other value leaves the priority
        // text empty.
        switch (mMessage.getAlarm_level()) {
            case 1:
                level = getString(R.string.low_level);
                break;
            case 2:
                level = getString(R.string.medium_level);
                break;
            case 3:
                level = getString(R.string.high_level);
                break;
        }

        binding.mergeMessage.tvPriority.setText(level);
        binding.mergeMessage.tvMessage.setText(m.getDirections());

        // The answer section appears only when an answer exists. Otherwise the message bar and the
        // response bar are hidden as well, and initResponseBar may show the response bar again
        // afterwards.
        if (m.getAck() != null && m.getAck().getAcknowledged() != null) {
            binding.tvResponseTitle.setVisibility(View.VISIBLE);
            binding.tvResponse.setVisibility(View.VISIBLE);
            setResponse();
        } else {
            binding.tvResponseTitle.setVisibility(View.GONE);
            binding.tvResponse.setVisibility(View.GONE);
            binding.llMessageBar.setVisibility(View.GONE);
            binding.llResponseBar.setVisibility(View.GONE);
        }

        if (m.isResponse_privileges()) {
            updateResponseCount();
        }

        // Initialise the image button for messages with unread chat messages

        int unreadChatCount = mMessage.getUnread_chat_messages();
        // The badge appears only for a positive count. mutate gives this view its own drawable
        // copy, so the tint does not change other users of the same background. A tap disables the
        // badge and switches to the chat tab.
        if (unreadChatCount > 0) {
            binding.mergeMessage.tvChatCount.setVisibility(View.VISIBLE);
            ThemeUtils.setThemeColorToDrawable(binding.mergeMessage.tvChatCount.getBackground().mutate(), getContext());
            binding.mergeMessage.tvChatCount.setText(Integer.toString(unreadChatCount, 10));

            View.OnClickListener tilePressed = v -> {
                v.setClickable(false);
                ((BaseActivity) getActivity()).switchToChatTab();
            };
            binding.mergeMessage.tvChatCount.setOnClickListener(tilePressed);
        }

        // The address is clickable only when the alarm has a target url. onResume reads this flag
        // to decide whether to underline the address.
        if (TextUtils.isEmpty(m.getTargetUrl())) {
            binding.mergeMessage.tvTargetAddress.setClickable(false);
        } else {
            binding.mergeMessage.tvTargetAddress.setOnClickListener(this::openTargetAddress);
        }

        setupReportUI();

        // Both containers are emptied before they are refilled, so rebuilding the card does not
        // duplicate attachments. Image files, chosen by name, become thumbnails; any other file
        // becomes an underlined text link.
        if(m.getAttachments().size() > 0) {
            binding.mergeMessage.messageAttachmentContainer.setVisibility(View.VISIBLE);
            binding.mergeMessage.messageAttachmentContainer.removeAllViews();
            binding.mergeMessage.llImageAttachmentContainer.removeAllViews();

            for (Attachment a : m.getAttachments()) {
                if(FileUtils.isImageFile(a.getName())) {

                    ImageView img = new ImageView(getActivity());
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_photo_placeholder_48dp));
                    // Whether saving is allowed is read once when the thumbnail is built, and the
                    // same value feeds both the viewer dialog and the long-press handler.
                    boolean isSavingAllowed = PermissionUtils.isSavingToPublicStorageAllowedForItem(getActivity(), mMessage.getCompanyId());
                    img.setOnClickListener(view -> ImageViewerDialog.create(getActivity(), a, isSavingAllowed).show());
                    // The long press is always consumed. Checks run in this order: context
                    // present, saving allowed, and on API levels below 29 the storage-write
                    // permission. Without the permission it is requested and the user must
                    // long-press again. Only then is the confirmation dialog shown.
                    img.setOnLongClickListener(view -> {
                        Context context = getContext();
                        if (context == null) {
                            return true;
                        }

                        if(!isSavingAllowed) {
                            Toast.makeText(
                                    getContext(),
                                    R.string.dialog_image_saving_offline_saving_disabled,
                                    Toast.LENGTH_SHORT
                            ).show();
                            return true;
                        }

                        if(Build.VERSION.SDK_INT < 29 &&
                                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                                getActivity() != null)
                        {
                            getActivity().requestPermissions(
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    PERMISSIONS_WRITE_EXTERNAL_STORAGE
                            );
                            return true;
                        }

                        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    //Yes button clicked

                                    AttachmentHandler.getInstance().saveImageToPublicStorage(
                                            getContext(),
                                            a,
                                            new AttachmentHandler.Callback() {

                                                @Override
                                                public void ready(File file) {
                                                    Toast.makeText(
                                                            getContext(),
                                                            R.string.dialog_image_saving_saved,
                                                            Toast.LENGTH_SHORT
                                                    ).show();
                                                }

                                                @Override
                                                public void error(Throwable error) {

                                                    Toast.makeText(
                                                            getContext(),
                                                            R.string.dialog_image_saving_save_failed,
                                                            Toast.LENGTH_SHORT
                                                    ).show();
                                                }
                                            }
                                    );
                                    Timber.d("AttachmentHandler: image saved");
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    //No button clicked
                                    break;
                            }
                        };

                        new ThemeColorDialogBuilder(getContext())
                                .setMessage(R.string.dialog_save_image)
                                .setPositiveButton(R.string.yes, dialogClickListener)
                                .setNegativeButton(R.string.cancel, dialogClickListener)
                                .show();

                        return true;
                    });
                    binding.mergeMessage.llImageAttachmentContainer.addView(img);
                    // A new ImageView has no layout params until addView gives it the parent's
                    // defaults, so the right margin is applied after adding.
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) img.getLayoutParams();
                    params.setMargins(0,0,10,0);
                    img.setLayoutParams(params);
                    ImageAttachmentHandler.loadFile(getContext(), a, img, true);

                } else {
                    // Tapping the link disables it and greys it until AttachmentHandler finishes
                    // loading. Then it is restored, and either the file opens or a network error
                    // description is shown.
                    final TextView tv = new TextView(getActivity());

                    SpannableString spanString = new SpannableString(a.getName());
                    spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);

                    tv.setText(spanString);
                    tv.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_attachment_16dp,
                            0,
                            0,
                            0
                    );
                    tv.setTextColor(ThemeUtils.getThemeBackgroundColor(getContext()));
                    tv.setClickable(true);
                    tv.setOnClickListener(v -> {
                        v.setClickable(false);
                        tv.setTextColor(Color.GRAY);
                        Activity context = getActivity();
                        AttachmentHandler.getInstance().loadFile(context, a, new AttachmentHandler.Callback() {
                            @Override
                            public void ready(File file) {
                                tv.setClickable(true);
                                tv.setEnabled(true);
                                tv.setTextColor(ThemeUtils.getThemeBackgroundColor(context));
                                AttachmentHandler.openFile(context, file);
                            }

                            @Override
                            public void error(Throwable error) {
                                tv.setClickable(true);
                                tv.setEnabled(true);
                                tv.setTextColor(ThemeUtils.getThemeBackgroundColor(context));
                                String message = NetworkUtils.getErrorDescription(context, error);
                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                            }
                        });
                    });
                    binding.mergeMessage.messageAttachmentContainer.addView(tv);
                }
            }
        }

        final Activity activity = getActivity();
        // Automations are listed only when the alarm is flagged for them, has a non-null array,
        // and the user's privilege for the alarm's company is at least 1.
        if(m.isAutomation() && m.getAutomations() != null && PreferencesHelper.getPrivilegeFor(activity, m.getCompanyId()) >= 1) {
            binding.mergeMessage.llAutomations.setVisibility(View.VISIBLE);
            // The expand/collapse listener is added only if the header has none yet, so a single
            // toggle is bound.
            if(!binding.mergeMessage.automationsHeader.hasOnClickListeners()) {
                binding.mergeMessage.automationsHeader.setClickable(true);
                binding.mergeMessage.automationsHeader.setOnClickListener(v -> {
                    boolean expanding = binding.mergeMessage.llAutomationsContent.getVisibility() == View.GONE;
                    binding.mergeMessage.llAutomationsContent.setVisibility(expanding ? View.VISIBLE : View.GONE);
                    // Expanding rotates the indicator from 0 to 90 degrees around its centre, and
                    // collapsing rotates it from 90 back to 0. fillAfter keeps the final angle
                    // after the 300 ms animation.
                    RotateAnimation anim = new RotateAnimation(expanding ? 0f : 90f, expanding ? 90f : 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    anim.setDuration(300);
                    anim.setFillEnabled(true);
                    anim.setFillAfter(true);
                    binding.mergeMessage.fragmentMessageAutomationsIndicator.setAnimation(anim);
                    binding.mergeMessage.fragmentMessageAutomationsIndicator.startAnimation(anim);
                });
            }
            Alarm.Automation[] automations = m.getAutomations();
            LayoutInflater inflater = activity.getLayoutInflater();
            // One listener serves every automation button and reads the automation from the
            // button's tag. A confirmation dialog runs toggleAutomation only on the positive
            // answer.
            View.OnClickListener clickListener = (View v) -> {
                Alarm.Automation automation = (Alarm.Automation) v.getTag();
                Button b = (Button)v;
                new ThemeColorDialogBuilder(activity)
                        .setTitle(R.string.action_stopAutomation_title)
                        .setMessage(R.string.action_stopAutomation_Message)
                        .setPositiveButton(R.string.positive, (dialog, which) -> toggleAutomation(b, automation))
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            };
            binding.mergeMessage.llAutomationsContent.removeAllViews();
            for (Alarm.Automation a : automations) {
                LinearLayout automationContent = (LinearLayout) inflater.inflate(
                        R.layout.fragment_message_automation,
                        binding.mergeMessage.llAutomationsContent,
                        false
                );
                TextView tvName = automationContent.findViewById(R.id.fragment_message_automation_textView1);
                TextView tvDetails = automationContent.findViewById(R.id.fragment_message_automation_textView2);
                Button button = automationContent.findViewById(R.id.fragment_message_automation_button);

                tvName.setText(a.getTranslatedType(activity));
                tvDetails.setText(a.getTranslatedDesctription(activity));
                // Only an automation that is neither paused nor done gets an enabled, themed
                // button with its tag and listener. The others get a disabled grey button with no
                // tag, labelled stopped if paused, otherwise done.
                if (!a.paused && !a.done) {
                    button.setText(getString(R.string.action_stopAutomation_Stop));
                    button.setEnabled(true);
                    button.setBackgroundTintList(ColorStateList.valueOf(ThemeUtils.getThemeBackgroundColor(activity)));
                    button.setTag(a);
                    button.setOnClickListener(clickListener);
                }
                else {
                    button.setText(getString(a.paused ? R.string.action_stopAutomation_Stopped : R.string.action_stopAutomation_Done));
                    button.setEnabled(false);
                    button.setBackgroundTintList(ColorStateList.valueOf(Color.LTGRAY));
                    button.setTag(null);
                    button.setOnClickListener(null);
                }
                binding.mergeMessage.llAutomationsContent.addView(automationContent);
            }
        }
    }

    /**
     * The address is disabled while the session key is requested with the company id and device
     * id, and enabled again on any outcome if the view still exists. An empty key shows the
     * server's error. Otherwise "&key=" and the key are appended to the target url, so the url is
     * expected to already carry a query.
     */
    private void openTargetAddress(View v) {
        binding.mergeMessage.tvTargetAddress.setEnabled(false);

        GetMdoSessionKeyRequestModel requestModel = new GetMdoSessionKeyRequestModel(
                mMessage.getCompanyId(),
                DeviceUtils.getDeviceId(getContext())
        );

        RetrofitClient.getInstance(getContext()).getApi().getMdoSessionKey(requestModel).subscribeOn(
                Schedulers.io()
        ).observeOn(
                AndroidSchedulers.mainThread()
        ).subscribe(
                responseModel -> {

                    if(TextUtils.isEmpty(responseModel.getSession_key())) {
                        Toast.makeText(getActivity(), responseModel.getError(), Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(mMessage.getTargetUrl() + "&key=" + responseModel.getSession_key()));
                        intent.putExtra("user",PreferencesHelper.getUsername(getContext()));
                        startActivity(intent);
                    }
                    if (binding != null) {
                        binding.mergeMessage.tvTargetAddress.setEnabled(true);
                    }
                },
                throwable -> {
                    Timber.e("Fetching MDO session key failed:"+ throwable.getMessage());
                    Toast.makeText(getActivity(),throwable.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    if (binding != null) {
                        binding.mergeMessage.tvTargetAddress.setEnabled(true);
                    }
                }
        );
    }

    /**
     * A paused automation sends a start request and any other sends a stop request. The button
     * stays disabled on both success branches. It is re-enabled with the error text on a non-OK
     * response, and silently on a thrown error.
     */
    private void toggleAutomation(@NonNull Button button, @NonNull Alarm.Automation automation) {
        button.setEnabled(false);
        Observable<ResponseModel> responseModelObservable = automation.paused
                ? RetrofitClient.getInstance(getContext()).getApi().startAlarmAutomation(new StartAutomationRequest(automation.id))
                : RetrofitClient.getInstance(getContext()).getApi().stopAlarmAutomation(new StopAutomationRequest(automation.id));

        // The context is captured now, and the callbacks use this reference for toasts and labels.
        Context context = getContext();

        responseModelObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        response -> {
                            // The "alreadycompleted" error code is checked before isOK, and it
                            // marks the automation done rather than paused.
                            if ("alreadycompleted".equals(response.getError_code())) {
                                Toast.makeText(context, R.string.action_stopAutomation_AlreadyCompleted, Toast.LENGTH_LONG).show();
                                button.setText(context.getString(R.string.action_stopAutomation_Done));
                                button.setBackgroundTintList(ColorStateList.valueOf(Color.LTGRAY));
                                automation.done = true;
                            }
                            else if (response.isOK()) {
                                button.setText(context.getString(R.string.action_stopAutomation_Stopped));
                                button.setBackgroundTintList(ColorStateList.valueOf(Color.LTGRAY));
                                automation.paused = true;
                            } else {
                                button.setEnabled(true);
                                Toast.makeText(context, response.getError(), Toast.LENGTH_LONG).show();
                            }
                        },
                        throwable -> {
                            Timber.e(throwable, "Error stopping / starting automation.");
                            button.setEnabled(true);
                        }
                );
    }

    /**
     * Chooses the reply controls from the mode. UNKNOWN shows the reload button and hides every
     * reply control, and so does an alarm that hides responses. UNREAD shows the OK/NOK bar. READ
     * shows the change-response view only when an acknowledgement exists.
     */
    private void initResponseBar() {

        if(mMessageMode == MessageFragment.UNKNOWN_MESSAGE) {
            binding.reloadMessageButton.setVisibility(View.VISIBLE);
        }

        if(mMessage.isHideResponses() || mMessageMode == MessageFragment.UNKNOWN_MESSAGE) {
            binding.vReplyDivider.setVisibility(View.GONE);
            binding.llResponseBar.setVisibility(View.GONE);
            binding.vChangeResponse.setVisibility(View.GONE);
            return;
        }

        if (mMessageMode == UNREAD_MESSAGE) {
            binding.vReplyDivider.setVisibility(View.VISIBLE);
            binding.llResponseBar.setVisibility(View.VISIBLE);
        } else if(mMessageMode == READ_MESSAGE) {
            binding.vChangeResponse.setVisibility(mMessage.getAck() == null ? View.GONE : View.VISIBLE);
        }
    }


    /**
     * Sets the left compound drawable of both buttons to alpha 204. getView guards against calls
     * that come before the view exists.
     */
    private void setButtonDrawableAlphas() {
        if (getView() != null) {
            if (binding.bOK.getCompoundDrawables()[0] != null) {
                binding.bOK.getCompoundDrawables()[0].setAlpha((int) (BUTTON_DRAWABLE_ALPHA * DOUBLE_TO_INT_RATIO));
            }
            if (binding.bNOK.getCompoundDrawables()[0] != null) {
                binding.bNOK.getCompoundDrawables()[0].setAlpha((int) (BUTTON_DRAWABLE_ALPHA * DOUBLE_TO_INT_RATIO));
            }
        }

    }

    /**
     * Showing sets each view INVISIBLE, measures its natural height, and grows it from 0 to that
     * height, making it VISIBLE when the animation starts. Hiding shrinks the view from its
     * measured height to 0 and sets it GONE at the end, so it no longer takes space.
     */
    private void setVisibilityWithAnimation(boolean show, final View[] views) {
        for (final View v : views) {
            ResizeAnimation animation = new ResizeAnimation(v);
            animation.setDuration(200);

            if (show) {
                v.setVisibility(View.INVISIBLE);
                v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                animation.setParams(0, v.getMeasuredHeight());
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        v.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                v.startAnimation(animation);
            } else {
                v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                animation.setParams(v.getMeasuredHeight(), 0);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        v.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                v.startAnimation(animation);
            }
        }
    }


    private void changeMessageBarVisibility(boolean v) {
        if (v) {
            // Both views move together, so the divider never shows without the message bar.
            setVisibilityWithAnimation(true, new View[]{binding.vReplyDivider, binding.llMessageBar});
        } else {
            setVisibilityWithAnimation(false, new View[]{binding.vReplyDivider, binding.llMessageBar});
        }
    }

    /**
     * Which bar moves depends on the mode at call time, and UNKNOWN moves none. Callers that set
     * READ before posting this call therefore reveal the change-response view, not the OK/NOK bar.
     */
    private void changeResponseBar(boolean v) {
        if (mMessageMode == UNREAD_MESSAGE) {
            if (v) {
                setVisibilityWithAnimation(true, new View[]{binding.llResponseBar});
            } else {
                setVisibilityWithAnimation(false, new View[]{binding.llResponseBar});
            }
        } else if (mMessageMode == READ_MESSAGE) {
            if (v) {
                setVisibilityWithAnimation(true, new View[]{binding.vChangeResponse});
            } else {
                setVisibilityWithAnimation(false, new View[]{binding.vChangeResponse});
            }
        }
    }

    /**
     * Uploads one file at a time, always the head of mAttachments. A success removes the head and
     * recurses until the list is empty. An error leaves the list unchanged, so onResendAttachments
     * restarts from the file that failed. A call while an upload runs starts none, since that
     * upload's success goes on to the files added meanwhile.
     */
    private void uploadAttachments(final AlarmAcknowledgement ack) {

        // Runs even when no upload starts, so a file added during an upload refreshes the
        // "n/total" text.
        showProgressAttachments();

        if (mAttachments.size() > 0 && !mUploadingAttachment) {
            if (mRetrofitClient == null) {
                mRetrofitClient = RetrofitClient.getInstance(getContext());
            }
            File file = new File(mAttachments.get(0));
            UploadRequestBody body = new UploadRequestBody(file, null);

            final RetrofitClient.Callback callback = new RetrofitClient.Callback() {
                @Override
                public void success(Attachment attachment) {
                    mUploadingAttachment = false;
                    if (mAttachments.size() > 0) {
                        mAttachments.remove(0);  // <- this is marked, it can be safely removed from attachments
                    }
                    if (mAttachments.size() > 0) {  // <- check if there are more attachments left to be sent
                        Timber.d("More files to sendReply. Sending next...");
                        uploadAttachments(ack); // if so, run the method again
                    } else {
                        Timber.d("That's all folks. No more filed to sendReply.");
                        showProgressAttachmentsFinished();
                        if(binding != null) {
                            binding.scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    }
                }

                @Override
                public void error(Throwable throwable) {
                    mUploadingAttachment = false;
                    Timber.d("Sending file failed: \n" + throwable.getLocalizedMessage());
                    showErrorSendingFilesButton();
                    if(binding != null) {
                        binding.scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                }
            };
            // The flag is set just before the request, so a file that arrives meanwhile is only
            // queued and is picked up by this upload's success callback.
            mUploadingAttachment = true;
            mRetrofitClient.uploadFile(getActivity(), body, callback, ack);
        }


    }

    /**
     * Captures the acknowledgement for sendSMS, then routes the reply. SMS and SDS alarms answer
     * through their own channel. Others go over data when it is available, or over SMS when only a
     * cell network is present, automatically if the preference allows and otherwise after a
     * prompt. With no network the bar comes back for unread alarms.
     */
    public void sendResponse() {
        hideKeyboard();
        if (mMessage == null || mMessage.getAck() == null) {
            return;
        }

        mReplyCache = mMessage.getAck();

        showProgress();
        revealResponseTitle();

        // The activity is dereferenced without a check, so this must run while the fragment is
        // attached.
        Activity current = getActivity();
        Context applicationContext = current.getApplicationContext();

        // SMS sending...
        if (mMessage.isSms()) {
            sendSMS();
            return;
        }
        // SDS sending...
        else if (mMessage.isSds()) {
            sendSDS();
            return;
        }
        // Message sending...
        else {
            if(NetworkUtils.isDataConnectionAvailable(applicationContext)) {
                AlarmDataService.getInstance().sendResponse(applicationContext,mMessage,this);
            } else if(NetworkUtils.isCellNetworkAvailable(applicationContext)) {
                if(PreferencesHelper.isSmsFallbackEnabledForReply(applicationContext)) {
                    sendSMS();
                } else {
                    promptSendSMS();
                }
            } else {
                Toast.makeText(getActivity(), R.string.error_no_connectivity, Toast.LENGTH_LONG).show();
                hideProgress();
                if (mMessageMode == UNREAD_MESSAGE) {
                    changeResponseBar(true);
                }
            }
        }

    }

    /**
     * On success the counts and answer are updated and the mode becomes READ. showMessageBar is
     * taken before the mode is overwritten, so the message bar opens only after a first answer. On
     * failure the mode is set to UNREAD, so the posted changeResponseBar shows the OK/NOK bar
     * again.
     */
    public void sendSDS() {
        final Context context = getContext();

        Toast.makeText(context, R.string.sending_sds, Toast.LENGTH_SHORT).show();

        SecappApplication.trySendTetraReply(context, mMessage, new SecappApplication.Callback() {

            @Override
            public void success() {

                hideProgress();
                updateResponse();
                final boolean showMessageBar = mMessageMode != READ_MESSAGE;

                mMessageMode = READ_MESSAGE;

                if (getView() != null) {
                    getView().post(() -> {
                        changeResponseBar(true);
                        changeMessageBarVisibility(showMessageBar);
                    });
                }

                Toast.makeText(context, getString(R.string.snack_message_sent), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void failure(Exception ex) {

                hideProgress();

                Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
                Timber.e(ex ,"Ex sending sds reply");

                mMessageMode = MessageFragment.UNREAD_MESSAGE;
                if (getView() != null) {
                    getView().post(() -> changeResponseBar(true));
                }
            }
        });
    }


	@Override
    public void responseListenerCallback(Throwable throwable) {
    
        if(binding == null) {
            return;
        }
        hideProgress();
        if(throwable == null) {
            if (getView() != null) {
                getView().post(this::updateResponse);
            }

            // Only a first answer switches the mode, and it does so before the posted calls run.
            // Those calls then reveal the change-response view and the message bar for extra text.
            if (mMessageMode != READ_MESSAGE) {
                // The message was read now, so we have a different user input
                // and also the Alarm details must be updated.
                mMessageMode = READ_MESSAGE;
                if (getView() != null) {
                    getView().post(() -> {
                        revealResponse();
                        changeResponseBar(true);
                        changeMessageBarVisibility(true);
                    });
                }
            }
            return;
        }
        if (getActivity() != null) {
            // Retry calls sendResponse again with the acknowledgement as it now stands on the
            // alarm.
            Snackbar.make(binding.bChangeResponse, getString(R.string.snack_error_response_failed), Snackbar.LENGTH_SHORT).setAction(getString(R.string.action_retry), (view) -> {
                sendResponse();
            }).show();
        }

        if (mMessageMode == UNREAD_MESSAGE) {
            if (getView() != null) {
                getView().post(() -> changeResponseBar(true));
            }
        }
    }

    /**
     * Asks before sending the reply as SMS. Cancelling only closes the dialog, so the progress and
     * the hidden bar stay as they are.
     */
    private void promptSendSMS() {
        final ThemeColorDialogBuilder builder = new ThemeColorDialogBuilder(getActivity());
        builder.setTitle(getString(R.string.prompt_no_data_use_sms));
        builder.setPositiveButton(android.R.string.yes, (DialogInterface dialog, int which) -> {
            sendSMS();
            dialog.dismiss();
        });
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    /**
     * Any view attached to the window supplies a valid token; the quick-reply container is used
     * here.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(binding.llQuickReplyContainer.getWindowToken(), 0);
    }

    /**
     * Requires an acknowledgement whose answer is non-null, because the Boolean is unboxed. It
     * draws OK or NOK with its icon, shows the extra text only when it is non-empty, and puts the
     * answer time after the title.
     */
    private void setResponse() {
        if(mMessage.isHideResponses()) {
            binding.tvResponse.setVisibility(View.GONE);
            binding.tvResponseExtra.setVisibility(View.GONE);
            binding.tvResponseTitle.setVisibility(View.GONE);
            return;
        }
        if (mMessage.getAck().getAcknowledged()) {

            binding.tvResponse.setText(getString(R.string.ok));
            binding.tvResponse.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_message_ok, 0, 0, 0);
        } else {
            binding.tvResponse.setText(getString(R.string.nok));
            binding.tvResponse.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_message_nok, 0, 0, 0);
        }

        if (!TextUtils.isEmpty(mMessage.getAck().getMessage())) {
            binding.tvResponseExtra.setVisibility(View.VISIBLE);
            binding.tvResponseExtra.setText(mMessage.getAck().getMessage());
        } else {
            binding.tvResponseExtra.setVisibility(View.GONE);
        }

        String time = TimeUtils.formatTime(getResources(), mMessage.getAck().getTime_acknowledged());
        binding.tvResponseTitle.setText(getText(R.string.label_response) + "   " + time);
    }

    /**
     * Only swaps the reference. Nothing on screen is redrawn until code that reads mMessage runs
     * again.
     */
    public void updateAlarm(Alarm a) {
        mMessage = a;
    }

    /**
     * Returns silently when direct SMS is disabled for this build. The callback ignores results
     * after detach, and also a status of 1 that has no phone number. Error code -2 reports denied
     * permission; -1 counts as sent only when every composed part was sent; other codes report
     * failure.
     */
    private void sendSMS() {
        if (!Utils.isDirectSmsEnabledForCurrentBuild()) {
            return;
        }
        final SmsService.Callback smsCallback = (status, errorCode, phoneNumber, composedCount, sentCount) -> {
            final FragmentActivity activity = getActivity();
            if (activity == null || status == 1 && phoneNumber == null) {
                return;
            }
            hideProgress();
            if (errorCode == -2) {
                Toast.makeText(activity, getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
            } else if(errorCode == -1) {
                if (composedCount == sentCount) {
                    Toast.makeText(activity, getString(R.string.snack_message_sent), Toast.LENGTH_SHORT).show();
                    updateResponse();
                    revealResponse();
                }
            }
            else {
                Toast.makeText(activity, getString(R.string.error_sms_message_failed), Toast.LENGTH_SHORT).show();
            }
        };

        Activity activity = getActivity();

        if (activity != null) {
            final Context applicationContext = activity.getApplicationContext();
            Toast.makeText(activity, R.string.sending_sms, Toast.LENGTH_SHORT).show();

            // The body is the answer word, a space, then the text. For example, true with "on my
            // way" gives "OK on my way", and a null text gives "OK ".
            String message = mReplyCache.getMessage();
            if (message == null) message = "";
            String reply;
            if (mReplyCache.getAcknowledged()) {
                reply = "OK " + message;
            }
            else {
                reply = "NOK " + message;
            }

            if (mSmsService == null) {
                mSmsService = SmsService.get();
            }
            // An SMS alarm is answered to the number stored in its description, but only when that
            // string is a valid global phone number. Every other alarm uses sendSmsToSecapp.
            if (mMessage.isSms()) {
                if (mMessage.getDescription() != null && PhoneNumberUtils.isGlobalPhoneNumber(mMessage.getDescription())) {
                    mSmsService.sendSms(applicationContext, mMessage.getDescription(), reply, smsCallback);
                }
                else {
                    Toast.makeText(applicationContext, R.string.error_sms_sending_failed ,Toast.LENGTH_SHORT).show();
                }
            }
            else {
                mSmsService.sendSmsToSecapp(applicationContext, reply, smsCallback);
            }
        }
    }

    /**
     * Moves one count from the bucket of the previously counted answer to the current one. For
     * example, previous null and current true take NA from 5 to 4 and OK from 2 to 3. An unchanged
     * answer leaves the counts as they are. The counts are then stored, the answer is stamped with
     * the current Unix time in seconds, and the response is redrawn.
     */
    private void updateResponse() {
        Boolean currentAcknowledgement = mMessage.getAck().getAcknowledged();
        // If the response was updated before and has changed, we update the values
        if (previousAcknowledgement == null || previousAcknowledgement != currentAcknowledgement) {
            // First get the count back to the previous state by decreasing the count
            // that was increased before
            if (previousAcknowledgement == null) {
                mMessage.setNaAckCount(mMessage.getNaAckCount() - 1);
            } else if (!previousAcknowledgement) {
                mMessage.setNokAckCount(mMessage.getNokAckCount() - 1);
            } else {
                mMessage.setOkAckCount(mMessage.getOkAckCount() - 1);
            }

            if (currentAcknowledgement) {
                mMessage.setOkAckCount(mMessage.getOkAckCount() + 1);
            } else {
                mMessage.setNokAckCount(mMessage.getNokAckCount() + 1);
            }

            previousAcknowledgement = currentAcknowledgement;
        }

        updateResponseCount();
        AlarmDataService.getInstance().updateAcknowledgementCounts(
                mMessage.getId(),
                mMessage.getOkAckCount(),
                mMessage.getNokAckCount(),
                mMessage.getNaAckCount());
        mMessage.getAck().setTime_acknowledged(System.currentTimeMillis() / 1000);
        setResponse();
    }

    /**
     * Quick-reply buttons are built by the base class inside llQuickReplyContainer. Tapping one
     * closes the message bar and sends the button's label as the reply text.
     */
    private void initQuickResponses() {
        View.OnClickListener listener = view -> {
            Button button = (Button) view;

            changeMessageBarVisibility(false);

            mMessage.getAck().setMessage(button.getText().toString());
            sendResponse();
        };

        super.initQuickResponses(getContext(), listener, binding.llQuickReplyContainer);
    }

    @Override
    void onConnectionLost() {
        binding.offlineLabel.setVisibility(View.VISIBLE);
    }

    @Override
    void onConnectionRestored() {
        binding.offlineLabel.setVisibility(View.GONE);
    }

    /**
     * Shows the coordinates with five decimals in the English locale, so the separator is always a
     * dot; for example, 60.123456 becomes "60.12346". A tap copies the unrounded "lat, lon" pair
     * to the clipboard.
     */
    private void setupLocationData() {

        // Ensure both of these are not null.
        // Context / View leaks, whatnot...
        if(mMessage == null || binding == null) {
            return;
        }

        if(mMessage.isLocationless()) {
            return;
        }

        final String dataString = String.format(
                Locale.ENGLISH,
                "%.5f, %.5f",
                mMessage.getLat(),
                mMessage.getLon()
        );

        final double lat = mMessage.getLat();
        final double lon = mMessage.getLon();

        final TextView locationDataValuesView = binding.mergeMessage.coordinateValues;
        locationDataValuesView.setText(dataString);

        // Adds the underline paint flag on top of the existing flags to mark the coordinates as
        // tappable.
        locationDataValuesView.setPaintFlags(locationDataValuesView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        locationDataValuesView.setOnClickListener(v -> {

            final Context context = getContext();
            if(context == null) {
                return;
            }

            final String coordinates = lat + ", " + lon;

            DeviceUtils.copyToClipboard(context, context.getString(R.string.label_location), coordinates);
        });

        binding.mergeMessage.coordinatesLabel.setText(R.string.label_coordinates);
        binding.mergeMessage.coordinatesLayout.setVisibility(View.VISIBLE);
    }

    private void setupReportUI() {
        // The report section appears only when the report url is non-blank, and the url must not
        // be null because it is trimmed here. The button opens the report tab only when the host
        // is a MessageActivity.
        if(!mMessage.getReport_url().trim().equals("")) {

            final Context context = getContext();

            final Drawable icon = mMessage.translatedStatusIcon(context);

            updateReportStatusText(context);
            binding.tvReportStatus.setCompoundDrawablesWithIntrinsicBounds( icon, null, null, null);

            binding.reportButton.setText(mMessage.getReport_name());

            binding.reportButton.setVisibility(View.VISIBLE);
            binding.reportDivider.setVisibility(View.VISIBLE);
            binding.tvReportStatus.setVisibility(View.VISIBLE);

            binding.reportButton.setBackgroundTintList(ColorStateList.valueOf(ThemeUtils.getThemeBackgroundColor(context)));
            binding.reportButton.setTextColor(ThemeUtils.getThemeForegroundColor(context));

            binding.reportButton.setOnClickListener(v -> {
                final FragmentActivity activity = getActivity();
                if(activity instanceof MessageActivity) {
                    ((MessageActivity) activity).showReportTab();
                }
            });
        }
    }
}
