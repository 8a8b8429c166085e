package eu.valtavik.sapporo.ui.fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.database.DatabaseHelper;
import eu.valtavik.sapporo.data.model.Chat;
import eu.valtavik.sapporo.data.model.ChatMessage;
import eu.valtavik.sapporo.data.model.GroupData;
import eu.valtavik.sapporo.data.model.RequestModels.GetGroupChatRequest;
import eu.valtavik.sapporo.data_services.ConversationDataService;
import eu.valtavik.sapporo.databinding.FragmentNativeChatBinding;
import eu.valtavik.sapporo.interfaces.IcontactActions;
import eu.valtavik.sapporo.misc.utils.FileUtils;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;
import eu.valtavik.sapporo.misc.utils.TimeUtils;
import eu.valtavik.sapporo.rest.RetrofitClient;
import eu.valtavik.sapporo.ui.views.ThemeColorDialogBuilder;
import eu.valtavik.sapporo.ui.views.VoiceMessageView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class NativeChatFragment extends AttachmentCapableFragment implements IcontactActions,
        ConversationDataService.TopicListener {

    private long startMillis;
    private HashMap<String, Bitmap> locationBitmaps;
    private MediaRecorder recorder;
    private String lastRecordingPath;
    private double lastRecordFileSize;
    private int currentFormat;
    private int[] output_formats;
    private MediaRecorder.OnErrorListener errorListener;
    private MediaPlayer mediaPlayer;

    private LocationListener mLocationListener;
    private Chat mChat;
    private List<ChatMessage> mList;
    private FragmentNativeChatBinding binding;
    private LinearLayout chatMainContainer;
    private NativeChatFragment parent;
    private GroupData groupData;
    private Long mThreadIdToOpen;

    private VoiceMessageView currentlyPlayingView;
    private Disposable expiredMessageRemoveScheduler;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 5: // location sharing
                // The location dialog opens only if the first requested permission was granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendLocationDialog();
                }
                break;
            case 6: // audio recording
                if (grantResults.length > 0) {
                    int permissionCheck = grantResults[0];
                }
                break;
            case 7: // external storage
                if (grantResults.length > 0) {
                    int permissionCheck = grantResults[0];
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private void sendLocationDialog() {
        final ThemeColorDialogBuilder dialog = new ThemeColorDialogBuilder(getContext());
        final LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

        boolean gpsIsActive = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsIsActive) {
            Toast.makeText(getContext(), R.string.location_gps_disabled, Toast.LENGTH_LONG).show();
        }

        dialog.setTitle(R.string.location_share_title)
                .setMessage(R.string.location_share_confirmation)
                .setPositiveButton(R.string.action_continue, (dialogInterface, i) -> sendLocation())
                .setNegativeButton(R.string.cancel, (dialog1, which) -> {
                    // Both cancel and back-dismiss stop location updates so the listener does not
                    // outlive the dialog.
                    locationManager.removeUpdates(mLocationListener);
                    mLocationListener = null;
                })
                .setOnCancelListener(dialog12 -> {
                    locationManager.removeUpdates(mLocationListener);
                    mLocationListener = null;
                });

        // With no last known fix from either provider, the positive button stays disabled until
        // onLocationChanged delivers one.
        if (locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) == null
                && locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) == null) {
            // The buttons only exist after the dialog is shown, so they are changed in the show
            // listener.
            dialog.setOnShowListener(shownDialog -> {
                shownDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                shownDialog.getButton(DialogInterface.BUTTON_POSITIVE).
                        setTextColor(getResources().getColor(R.color.bpLine_dark));
            });
        }

        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
        final AlertDialog dialogFinal = alertDialog;
        int backgroundColor = ThemeUtils.getThemeBackgroundColor(getContext());
        // The listener is kept in a field so the dialog handlers and sendLocation can unregister
        // it.
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Log.v("sendLocationDialog()", "LOCATION CHANGE, lat=" + location.getLatitude()
                        + ", lon=" + location.getLongitude());
                // Allow positive button click if location service is available
                dialogFinal.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                // Set text color back to normal
                dialogFinal.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(backgroundColor);
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {
            }

            @Override
            public void onProviderEnabled(String s) {
            }

            @Override
            public void onProviderDisabled(String s) {
            }
        };

        // Updates are requested only with fine location granted. Zero time and distance means
        // every change is reported.
        if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // Listen to both GPS and network locations and write debug info
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    0, 0, mLocationListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    0,0, mLocationListener);
        }
    }

    /**
     * Sends user location. Only location with highest accuracy will be sent.
     */
    private void sendLocation() {
        ChatMessage msg;
        Location gpsLocation = null;
        Location networkLocation = null;
        Location bestLocation;
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        // Updates stop before the last known fixes are read, so no listener callback runs against
        // the closed dialog.
        locationManager.removeUpdates(mLocationListener);
        mLocationListener = null;

        if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // Pick the most accurate
            gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            if (gpsLocation != null && networkLocation != null) {
                // Must have both locations
                if (gpsLocation.getAccuracy() > networkLocation.getAccuracy()) {
                    bestLocation = networkLocation;
                } else {
                    bestLocation = gpsLocation;
                }
            } else if (gpsLocation != null) { // Only one is available
                bestLocation = gpsLocation;
            } else if (networkLocation != null) { // Only one is available
                bestLocation = networkLocation;
            } else {
                Toast.makeText(getContext(), R.string.error_dialog_location_unavailable, Toast.LENGTH_LONG).show();
                return;
            }

            Double lat = bestLocation.getLatitude();
            Double lon = bestLocation.getLongitude();

            // The text is sent as "lat,lon" using Double.toString, for example "60.17,24.94".
            String message = lat.toString() + "," + lon.toString();

            if (message.equals("")) {
                return;
            }
            msg = makeMessage(message, true);
            sendMessage(msg);
        } else {
            Toast.makeText(getContext(), R.string.error_location_disabled, Toast.LENGTH_LONG).show();
        }
    }

    private String getFilename(){
        // createTempFile inserts random characters between the prefix and ".aac", so each call
        // gives a distinct file in the cache directory.
        String message = "voice_" + System.currentTimeMillis();
        File cacheDir = getContext().getCacheDir();
        try {
            File voiceFile = File.createTempFile(message, ".aac", cacheDir);
            lastRecordingPath = voiceFile.getAbsolutePath();
            return lastRecordingPath;
        } catch (IOException e) {
            Timber.e("voice file creation failed: " + e.getMessage());
            // On failure an empty string is returned and lastRecordingPath keeps its previous
            // value.
            return "";
        }
    }

    private void startRecording() {
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // currentFormat must be a valid index into output_formats.
        recorder.setOutputFormat(output_formats [currentFormat]);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioSamplingRate(16000);
        recorder.setAudioChannels(1);
        recorder.setOutputFile(getFilename());
        recorder.setOnErrorListener(errorListener);

        // The timer text is reset and startMillis is stamped before prepare/start, so the measured
        // duration includes setup time.
        binding.recorderTimer.setText("0:00");
        updateRecorderTime();

        try {
            recorder.prepare();
            recorder.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Log.e("NativeChatFragment", "recording error: ", e);
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("NativeChatFragment", "recording error: ", e);
        }
    }

    private void stopRecording(boolean doSend) {
        // Stops the recorder timer ticks before the recorder is torn down.
        voiceMessageHandler.removeCallbacksAndMessages(null);
        // startMillis is set by updateRecorderTime in startRecording, so this is the time since
        // recording began.
        final long recordDurationMs = System.currentTimeMillis() - startMillis;
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (Exception e) {
                // MediaRecorder.stop() throws when almost nothing was recorded. Below one second
                // this is treated as a short press and not as an error.
                if(recordDurationMs < 1000){
                    //Only show user notification if duration is less than minimum
                    Toast.makeText(getContext(), R.string.chat_hold_down_to_record, Toast.LENGTH_LONG).show();
                    Timber.i(e, "Error in stopping record, but minimum duration not reached so ignoring");
                } else {
                    Timber.e(e, "Catched error when stopping record");
                }

                lastRecordingPath = "";

                // The finally block still runs on this return, so the recorder is always reset,
                // released and nulled. Clearing the path first means no file is sent.
                return;
            } finally {
                // release the media recorder object
                recorder.reset();
                recorder.release();
                recorder = null;
            }

            if (doSend) {
                // Recordings shorter than one second are dropped even when stop() succeeds.
                if (recordDurationMs < 1000){
                    // If the audio is shorter than one second, it is not sent
                    Toast.makeText(getContext(), R.string.chat_hold_down_to_record, Toast.LENGTH_LONG).show();
                } else {
                    File voiceFile = new File(lastRecordingPath);
                    sendFile(voiceFile, null);
                }
            }

            lastRecordingPath = "";
        }
    }

    public void playAudioMessage(String path, View view) {
        // The player is reused across calls and the listeners are set again each time. resetPlayer
        // nulls it, so the next call builds a new one.
        if (mediaPlayer == null)
            mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning false makes MediaPlayer call the completion listener, so an error also
                // ends in resetPlayer.
                return false;
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                resetPlayer();
                Log.d("MediaPlayer", "completion");
            }
        });
        try {
            // There are three cases. A different view starts fresh playback only while nothing is
            // playing. The same paused view resumes. The same playing view pauses. Tapping another
            // view while one plays matches none of these and does nothing.
            if (!mediaPlayer.isPlaying() && (currentlyPlayingView == null || currentlyPlayingView != view)) {
                if (currentlyPlayingView != null) {
                    currentlyPlayingView.getPlayButton().setImageResource(R.drawable.ic_play_curve2);
                    currentlyPlayingView.getProgressBar().setProgress(1);
                    currentlyPlayingView.showOriginalDuration();
                }
                mediaPlayer.reset();
                currentlyPlayingView = (VoiceMessageView) view;
                currentlyPlayingView.getPlayButton().setImageResource(R.drawable.ic_pause_24dp);

                mediaPlayer.setDataSource(path + File.separator);
                mediaPlayer.prepare();
                currentlyPlayingView.setOriginalDuration(TimeUtils.formateMilliSecond(mediaPlayer.getDuration()));
                currentlyPlayingView.setPaused(false);
                mediaPlayer.start();
                updateProgressBar();
                Log.d("MediaPlayer", "starting");
            } else if (!mediaPlayer.isPlaying() && ((VoiceMessageView) view).isPaused() && currentlyPlayingView == view) {
                currentlyPlayingView = (VoiceMessageView) view;
                currentlyPlayingView.getPlayButton().setImageResource(R.drawable.ic_pause_24dp);
                currentlyPlayingView.setPaused(false);
                mediaPlayer.start();
                Log.d("MediaPlayer", "continuing");
                updateProgressBar();
            } else if (currentlyPlayingView == view && mediaPlayer != null){
                mediaPlayer.pause();
                currentlyPlayingView.setPaused(true);
                // Stops the 100 ms progress refresh while paused.
                mHandler.removeCallbacksAndMessages(null);
                currentlyPlayingView.getPlayButton().setImageResource(R.drawable.ic_play_curve2);
                Log.d("MediaPlayer", "pausing");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Timber.e(e, "Error while playing voice message.");
        }
    }

    //Handler for visual refresh of voice message playback progress
    private Handler mHandler;
    public void updateProgressBar() {
        // Progress is refreshed every 100 ms. mUpdateTimeTask has to re-post itself to keep going.
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }
    private Runnable mUpdateTimeTask;
    //end of Handler stuff

    //Handler for displaying duration of voice message currently being recorded in voice message input
    private final Handler voiceMessageHandler;
    public void updateRecorderTime() {
        // The first tick comes after one second.
        voiceMessageHandler.postDelayed(mUpdateRecorderTimeTask, 1000);
        startMillis = System.currentTimeMillis();
    }
    private Runnable mUpdateRecorderTimeTask;

    private void resumeNormalInput() {
        lastRecordFileSize = 0;
        binding.voiceMessageInputLayout.setVisibility(View.GONE);
        binding.chatSendLayout.setVisibility(View.VISIBLE);
    }
    /**
     * currentlyPlayingView must be non-null here. Afterwards, both it and mediaPlayer are null.
     */
    private void resetPlayer() {
        mediaPlayer.stop();
        mHandler.removeCallbacksAndMessages(null);
        mediaPlayer.reset();
        currentlyPlayingView.getPlayButton().setImageResource(R.drawable.ic_play_curve2);
        currentlyPlayingView.showOriginalDuration();
        currentlyPlayingView.getProgressBar().setProgress(1);
        currentlyPlayingView.setPaused(false);
        currentlyPlayingView = null;
        mediaPlayer = null;
    }

    private boolean isRecordingReachingMaxSize() throws FileNotFoundException {
        File recordingFile = new File(lastRecordingPath);
        // On the first check lastRecordFileSize is 0, so the whole file size counts as growth.
        double recordFileSize = FileUtils.getFileSizeInMegabytes(recordingFile);
        double fileSizeDiff = recordFileSize - lastRecordFileSize;
        // Headroom is three times the growth since the last check, so the check trips before the
        // upload limit is reached. For example, with a 10 MB limit, a previous size of 4.0 and a
        // current size of 4.5, the growth is 0.5 and the threshold is 10 − 1.5 = 8.5, so this
        // returns false. lastRecordFileSize only advances while under the threshold, and
        // resumeNormalInput sets it back to 0.
        if (recordFileSize < (RetrofitClient.getMaxUploadSizeMb() - (fileSizeDiff * 3))) {
            lastRecordFileSize = recordFileSize;
            return false;
        }
        return true;
    }

    private void setCustomColors() {
        ThemeUtils.setThemeColorToViewWithWhiteBackground(getContext(), binding.chatTextInputBox);
        int primaryColorDark = ThemeUtils.getThemeBackgroundColor(getContext());
        // mutate() keeps the tint from spreading to other drawables that share the same constant
        // state.
        ThemeUtils.setThemeColorToDrawables(new Drawable[] {
                binding.progressBarInitial.getIndeterminateDrawable().mutate(),
                binding.chatBottomProgressBar.getIndeterminateDrawable().mutate(),
                binding.loadingOlderMessagesProgressBar.getIndeterminateDrawable().mutate()}, primaryColorDark);
    }

    private void observeMessagesForExpiration() {
        if (isObservingMessageExpiration()) {
            return;
        }

        // The first tick comes 15 seconds after subscribing, and later ticks follow every 15
        // seconds. The check runs on the main thread because it changes views. The guard above
        // keeps a second subscription from being created.
        this.expiredMessageRemoveScheduler = Observable.interval(15, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(elapsedTime -> checkAndHandleExpiredMessages());
    }

    private void stopObservingMessageExpiration() {
        if (isObservingMessageExpiration()) {
            this.expiredMessageRemoveScheduler.dispose();
        }
        // The field is cleared even if the subscription was already disposed, so the next observe
        // call starts a new one.
        this.expiredMessageRemoveScheduler = null;
    }

    private boolean isObservingMessageExpiration() {
        return (this.expiredMessageRemoveScheduler != null && !this.expiredMessageRemoveScheduler.isDisposed());
    }

    private void checkAndHandleExpiredMessages() {
        List<ChatMessage> expiredMessages = getExpiredMessages();
        if (expiredMessages.size() > 0) {
            removeMessages(expiredMessages);
            removeUnnecessaryTimestamps();
            updateSenderNamePositions();
            binding.expiredMessagesNotification.setVisibility(View.VISIBLE);
        }
    }

    private List<ChatMessage> getExpiredMessages() {
        // mList is assumed to run from oldest to newest. If the newest message has expired, every
        // message is treated as expired. An empty list also counts as expired, which returns an
        // empty copy, so nothing is removed.
        if (isNewestMessageExpired()) {
            // This is a copy because removeMessages removes from mList while looping over this
            // list.
            return new ArrayList<>(mList);  // can be 0 or more
        }
        List<ChatMessage> expiredMessages = new ArrayList<>();
        // The scan stops at the first unexpired message, because all later ones are newer.
        for (ChatMessage msg : mList) {
            if (mChat.isMessageExpired(msg, getContext())) {
                expiredMessages.add(msg);
            } else {
                // First unexpired message found, no need to continue loop
                break;
            }
        }
        return expiredMessages;
    }

    private boolean isNewestMessageExpired() {
        if (mList.size() == 0) {
            return true;    // nothing to check
        }
        ChatMessage lastMessage = mList.get(mList.size() - 1);
        return mChat.isMessageExpired(lastMessage, getContext());
    }

    /**
     * Updates given messages to be deleted in database, removes associated view and removes
     * message data from {@link #mList}
     * @param messages messages to remove
     */
    private void removeMessages(final List<ChatMessage> messages) {
        deleteMessagesFromDatabase(messages);
        for (ChatMessage msg : messages) {
            mList.remove(msg);
            removeMessageView(msg);
        }
    }

    /**
     * Marks messages deleted in database.
     * @param messages messages to mark as deleted
     */
    private void deleteMessagesFromDatabase(final List<ChatMessage> messages) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        DatabaseHelper.getInstance(context).setChatMessagesDeleted(messages);
    }

    /**
     * Removes view of given message from {@link #chatMainContainer}.
     * @param msg message to find view by and remove
     */
    private void removeMessageView(final ChatMessage msg) {
        // Must store values in list to be able to remove them (will throw exception when
        // removing views otherwise)
        List<View> chatMessagesForRemoval = new ArrayList<>();
        for (int i = 0; i < chatMainContainer.getChildCount(); i++) {
            View view = chatMainContainer.getChildAt(i);
            Object tag = view.getTag();
            // Every child whose Long tag equals the message id is removed, not just the first.
            if (tag instanceof Long && tag.equals(msg.getId())) {
                chatMessagesForRemoval.add(view);
            }
        }
        for (View viewForRemoval : chatMessagesForRemoval) {
            chatMainContainer.removeView(viewForRemoval);
        }
    }

    /**
     * Makes messages in {@code messages} not visible
     *
     * @param messages messages to hide
     */
    private void hideMessages(final List<ChatMessage> messages) {
        for (ChatMessage msg : messages) {
            setMessageViewVisibility(msg, View.GONE);
        }

        hideUnnecessaryTimestamps();
    }

    /**
     * Makes messages in {@code messages} visible
     *
     * @param messages messages to show
     */
    private void showMessages(final List<ChatMessage> messages) {
        for (ChatMessage msg : messages) {
            setMessageViewVisibility(msg, View.VISIBLE);
        }
    }

    /**
     * Sets visibility of message
     * @param msg message to find view by and set visibility
     */
    private void setMessageViewVisibility(ChatMessage msg, int viewVisibility) {
        for (int i = 0; i < chatMainContainer.getChildCount(); i++) {
            View view = chatMainContainer.getChildAt(i);
            Object tag = view.getTag();
            if (tag instanceof Long && tag.equals(msg.getId()))
                view.setVisibility(viewVisibility);
        }
    }

    private String threadColor(long id) {
        String[] colors = {"#E6194B", "#66CC72", "#FFE119", "#4363D8", "#F58231", "#42D4F4", "#F032E6",
                "#FABED4", "#469990", "#DCBEFF", "#9A6324", "#000000"};
        // The id picks one of 12 colors in a cycle. For example, id 25 gives 25 % 12 = 1, which is
        // "#66CC72". The id must be non-negative, because Java's % keeps the sign of the dividend.
        int index = (int) (id % colors.length);
        return colors[index];
    }

    private void setThreadIndicator(String color, View threadIndicator) {
        if(color != null) {
            threadIndicator.setVisibility(View.VISIBLE);
            try {
                // The tint is applied to the indicator's background drawable. Color.parseColor
                // throws IllegalArgumentException on malformed strings, and dark gray is used in
                // that case.
                threadIndicator.getBackground().setTint(Color.parseColor(color));
            } catch (IllegalArgumentException e) {
                Timber.w(e, "Parsing hex color %s failed with exception", color);
                Timber.i("Falling back to gray color as thread color");
                threadIndicator.getBackground().setTint(Color.DKGRAY);
            }
        } else {
            // INVISIBLE keeps the indicator's space so rows stay aligned.
            threadIndicator.setVisibility(View.INVISIBLE);
        }
    }

    private void setThreadIdToOpen(final ChatMessage msg) {
        mThreadIdToOpen = msg.getMainThread();

        // If getMainThread() is 0 the message itself is the thread to open
        if (mThreadIdToOpen == 0) {
            mThreadIdToOpen = msg.getId();
        }
    }

    /**
     * Forwards the given thread to {@link #parent} if set, then sets the given threadColor to the
     * thread parent message in this fragment's messages.
     *
     * @param threadId      ID of thread parent message
     * @param threadColor   Color to set for thread indicator
     */
    private void setThreadToParentMessage(final long threadId, final String threadColor) {
        // The thread is forwarded up the parent chain first, then applied in this fragment.
        if (parent != null) {
            parent.setThreadToParentMessage(threadId, threadColor);
        }

        boolean foundMainThread = false;
        int index = 0;
        int listSize = mList.size();

        // Only the first message whose id matches is updated.
        while (index < listSize && !foundMainThread) {
            ChatMessage chatMessage = mList.get(index);

            // Update the threadId for first parent thread message
            if (chatMessage.getId() == threadId) {
                // Nothing to do if the thread is already set
                if (chatMessage.getMainThread() == threadId) {
                    break;
                }

                // After this, getMainThread() equals the message's own id.
                // findThreadIndicatorForMessage relies on this to find this message's own view.
                chatMessage.setMainThread(threadId);
                chatMessage.setThreadColor(threadColor);

                View threadIndicator = findThreadIndicatorForMessage(chatMessage);
                if (threadIndicator != null) {
                    setThreadIndicator(getMessageThreadColorHex(chatMessage, null),
                            threadIndicator);
                }
                foundMainThread = true;
            }

            index++;
        }
    }

    private View findThreadIndicatorForMessage (ChatMessage chatMessage) {
        int childCount = chatMainContainer.getChildCount();

        for (int childIndex = 0; childIndex < childCount; childIndex++) {
            //Find thread parent message and get its thread indicator
            View childView = chatMainContainer.getChildAt(childIndex);
            if (childView != null && childView.getTag() instanceof  Long &&
                    ((Long) childView.getTag()) == chatMessage.getMainThread()) {
                return childView.findViewById(R.id.threadIndicator);
            }
        }
        return null;
    }

    private void setCustomThemedThreadView() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        int textColor = ContextCompat.getColor(context, R.color.black_87);

        binding.chatTopicViewEditButton.setTextColor(ThemeUtils.getThemeBackgroundColor(context));
        binding.chatTopicView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        binding.chatTopicViewTextView.setTextColor(textColor);
        binding.chatTopicViewTextView.setHintTextColor(textColor);
        binding.topicBottom.setVisibility(View.VISIBLE);
    }

    private void getGroupData() {
        RetrofitClient.getInstance(getContext()).getApi()
                .getGroupChat(new GetGroupChatRequest(mChat.getGroupId()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(model -> {
                    groupData = new GroupData(model);
                    // The options menu is rebuilt so it can reflect the loaded group data.
                    getActivity().invalidateOptionsMenu();
                    setSubtitle(groupData.getDataControllerCompanyName());
                }, e -> Timber.w(e));
    }

    @Override
    void onConnectionLost() {
    }

    @Override
    void onConnectionRestored() {
    }

    @Override
    void onFileCancelled() {
    }

    private class LocationLoaderTarget implements Target {
        ImageView thumbnail;
        String key;
        public LocationLoaderTarget(ImageView thumbnail, String key) {
            this.thumbnail = thumbnail;
            this.key = key;
        }
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // The bitmap is cached under key before it is shown, so later lookups for this
            // location can reuse it.
            locationBitmaps.put(key, bitmap);
            this.thumbnail.setImageBitmap(bitmap);
        }
        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            thumbnail.setImageDrawable(errorDrawable);
        }
        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            thumbnail.setImageDrawable(placeHolderDrawable);
        }
    }

    class FragmentNotAttachedException extends Exception {
    }
}
