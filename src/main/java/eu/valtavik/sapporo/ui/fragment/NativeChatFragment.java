/*
 * Displays one chat conversation and lets the user read, send, delete and manage its messages.
 * Message pages come from the server through RetrofitClient and are cached with DatabaseHelper
 * when the company allows it. Each message is inflated into a view and added to chatMainContainer,
 * while mList, mTimeStamps and mDateStamps track the same content in display order. The static
 * mLocked flag lets only one message load run at a time. Text, files, photos, voice recordings and
 * locations are sent as locally shown pending messages that the server response later confirms.
 * Group chats also get attendee lists and admin controls, and chats with a time limit drop expired
 * messages on a 15-second timer.
 */
package eu.valtavik.sapporo.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import eu.valtavik.sapporo.Poller;
import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.Alarm;
import eu.valtavik.sapporo.data.database.DatabaseHelper;
import eu.valtavik.sapporo.data.model.Attachment;
import eu.valtavik.sapporo.data.model.Chat;
import eu.valtavik.sapporo.data.model.Chat.ChatType;
import eu.valtavik.sapporo.data.model.ChatMessage;
import eu.valtavik.sapporo.data.model.ChatUser;
import eu.valtavik.sapporo.data.model.GroupData;
import eu.valtavik.sapporo.data.model.ListCompany;
import eu.valtavik.sapporo.data.model.RequestModels.AddUsersToChatRequestModel;
import eu.valtavik.sapporo.data.model.RequestModels.DeleteChatMessagesRequest;
import eu.valtavik.sapporo.data.model.RequestModels.GetChatMessageListRequest;
import eu.valtavik.sapporo.data.model.RequestModels.GetChatUserListRequest;
import eu.valtavik.sapporo.data.model.RequestModels.GetGroupChatRequest;
import eu.valtavik.sapporo.data.model.RequestModels.ManageGroupChatAdminRequestModel;
import eu.valtavik.sapporo.data.model.RequestModels.RemoveUsersFromChatRequest;
import eu.valtavik.sapporo.data.model.RequestModels.SendChatMessageRequest;
import eu.valtavik.sapporo.data.model.RequestModels.SetChatDataControllerRequest;
import eu.valtavik.sapporo.data.model.RequestModels.UploadRequestBody;
import eu.valtavik.sapporo.data.model.Topic;
import eu.valtavik.sapporo.data.model.User;
import eu.valtavik.sapporo.data.model.UserResponse;
import eu.valtavik.sapporo.data_services.AlarmDataService;
import eu.valtavik.sapporo.data_services.ConversationDataService;
import eu.valtavik.sapporo.databinding.FragmentNativeChatBinding;
import eu.valtavik.sapporo.exceptions.FileTooLargeException;
import eu.valtavik.sapporo.exceptions.InvalidFileException;
import eu.valtavik.sapporo.exceptions.SecappException;
import eu.valtavik.sapporo.interfaces.IcontactActions;
import eu.valtavik.sapporo.maps.StaticImages;
import eu.valtavik.sapporo.misc.AttachmentHandler;
import eu.valtavik.sapporo.misc.Constants;
import eu.valtavik.sapporo.misc.ImageAttachmentHandler;
import eu.valtavik.sapporo.misc.NickTokenizer;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.Utils;
import eu.valtavik.sapporo.misc.utils.ColorUtils;
import eu.valtavik.sapporo.misc.utils.DeviceUtils;
import eu.valtavik.sapporo.misc.utils.FileUtils;
import eu.valtavik.sapporo.misc.utils.NetworkUtils;
import eu.valtavik.sapporo.misc.utils.PermissionUtils;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;
import eu.valtavik.sapporo.misc.utils.TimeUtils;
import eu.valtavik.sapporo.rest.RetrofitClient;
import eu.valtavik.sapporo.service.RingService;
import eu.valtavik.sapporo.ui.activity.BaseActivity;
import eu.valtavik.sapporo.ui.activity.MediaGalleryActivity;
import eu.valtavik.sapporo.ui.activity.MessageActivity;
import eu.valtavik.sapporo.ui.activity.NativeChatActivity;
import eu.valtavik.sapporo.ui.activity.ThreadActivity;
import eu.valtavik.sapporo.ui.dialogs.AddContactDialog;
import eu.valtavik.sapporo.ui.dialogs.CompanySelectorDialog;
import eu.valtavik.sapporo.ui.dialogs.ImageViewerDialog;
import eu.valtavik.sapporo.ui.dialogs.MuteChatDialog;
import eu.valtavik.sapporo.ui.dialogs.SimpleMultiSelectionDialog;
import eu.valtavik.sapporo.ui.utils.InsetsUtils;
import eu.valtavik.sapporo.ui.views.BetterScrollView;
import eu.valtavik.sapporo.ui.views.SwipeButton;
import eu.valtavik.sapporo.ui.views.ThemeColorDialogBuilder;
import eu.valtavik.sapporo.ui.views.VoiceMessageView;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.SSLException;

import okhttp3.Call;

import timber.log.Timber;

/**
 * Receives picked files through the AttachmentCapableFragment hooks, added users through
 * IcontactActions.contactsResult, and topic load and create results through the
 * ConversationDataService.TopicListener callbacks gotTopic, gotTopicError and createTopicStatus.
 */
public class NativeChatFragment extends AttachmentCapableFragment implements
        IcontactActions,
        ConversationDataService.TopicListener
{

    /**
     * Same value as the literal 300 ms duration that animateTopic gives the topic arrow rotation.
     */
    public static final int ANIMATION_TIME = 300;
    private static final String AUDIO_RECORDER_FILE_EXT_3GP = ".3gp";
    private static final String AUDIO_RECORDER_FILE_EXT_MP4 = ".mp4";
    private static final String AUDIO_RECORDER_FOLDER = "AudioRecorder";
    /**
     * Same value as the default that mBroadcastReceiver uses when an "update_chat" broadcast has
     * no "chat_id" extra.
     */
    public static final int DEFAULT_CHAT_ID = -99;
    /**
     * Same value as the literal 15-second interval that observeMessagesForExpiration passes to
     * Observable.interval.
     */
    private static final int EXPIRED_MESSAGE_CLEAN_INTERVAL_SECONDS = 15;
    private static final int PERMISSIONS_RECORD_AUDIO = 7;
    /**
     * requestPermissions is called with the literals: 7 for RECORD_AUDIO from the send button, 5
     * for location from checkLocationPermission, and 6 for storage when saving an image.
     */
    private static final int PERMISSIONS_REQUEST_FINE_LOCATION = 5;
    private static final int PERMISSIONS_WRITE_EXTERNAL_STORAGE = 6;
    /**
     * Same text as the tag that addTimestamp puts on date label views and that isTimestampView
     * checks.
     */
    private static final String TIMESTAMP_TAG = "timestamp";
    /**
     * Static, so it is shared by every instance. shouldRefreshWith appends to it, onResume tests
     * it against the open chat, and it is cleared after a refresh check and after each successful
     * getNewMessages.
     */
    private static final ArrayList<Chat.Identifier> refreshableChatIdentifier = new ArrayList<>();

    /**
     * Static and volatile, so one flag covers every instance, including a thread fragment and its
     * parent. It is set while an initial, older or new message load runs. getNewMessages and
     * getOlderMessages return at once while it is set, and timestampUpdater skips its pass.
     */
    private static volatile boolean mLocked = false;

    /**
     * Shared singleton used to download attachments, save images to public storage and find
     * already-downloaded audio files.
     */
    private static AttachmentHandler attachmentHandler =
            AttachmentHandler.getInstance();

    /**
     * Created with the no-argument constructor, so it uses the looper of the thread that builds
     * the fragment. onResume posts timestampUpdater on it and onPause removes it.
     */
    private final Handler timestampUpdateHandler = new Handler();
    /**
     * Same value as the literal 3 that showNewMessageNotification uses both as the minimum list
     * size and as the offset from the end.
     */
    private final int nLastToShowNewMessageMessage = 3;

    /**
     * Messages shown in the chat, oldest first. Index i must match mTimeStamps index i, because
     * timestampUpdater and removeMessages use one index for both lists. Every path that adds or
     * removes a message updates both lists together.
     */
    private List<ChatMessage> mList = new ArrayList<>();
    /**
     * The time TextView of each message view, in the same order as mList.
     */
    private List<TextView> mTimeStamps = new ArrayList<>();
    /**
     * Date label TextViews from top to bottom. scrollChanged depends on this order to pick the
     * label for the floating date, and getOlderMessages removes index 0 as the top label.
     */
    private List<TextView> mDateStamps = new ArrayList<>();
    /**
     * Loaded in onCreate. inflateChatMessage tints a received bubble with the highlight color when
     * Utils.isHighlighted matches its text against these keywords.
     */
    private List<String> mKeywords = new ArrayList<>();
    /**
     * Set from a message's text in onCreateContextMenu, read by the copy, share and topic actions
     * in onContextItemSelected, then reset to null after any item is chosen.
     */
    private String mCopyableString = "";
    /**
     * Lets the user select any message for deletion, not only their own. onResume sets it from
     * privileges or ownership, and getChatAttendees recomputes it for group chats once attendees
     * arrive.
     */
    private boolean mCanDeleteAll = false;
    /**
     * True while the multi-select delete mode is active. Only toggleDeleting flips it.
     */
    private boolean mDeleting = false;
    /**
     * Selected server message ids mapped to their views. deleteMessages sends these ids to the
     * server and marks the matching views after the response.
     */
    private HashMap<Long, View> mMessagesToDeleted = new HashMap<>();
    /**
     * Selected unsent messages, keyed by their String custom id. deleteMessages only removes their
     * views locally and sends nothing for them.
     */
    private HashMap<String, View> mCustomMessagesToDeleted = new HashMap<>();
    /**
     * Chat users from the last successful getChatUserList call. Admin checks, the attendee dialog,
     * autocomplete and the removal dialog all read this list.
     */
    private List<ChatUser> mAttendees = new ArrayList<>();

    private final Runnable timestampUpdater = new Runnable()
    {
        // Refreshes the relative time text of every message once a minute. It skips a pass while
        // mLocked is set, because a load may be changing mList and mTimeStamps at that moment. It
        // reschedules itself in both branches, so it keeps running until onPause removes it.
        public void run()
        {
            if(!mLocked)
            {
                Timber.d("Updating chat timestamps...");

                // mList and mTimeStamps are read with the same index i, so the two lists must be
                // the same length here.
                int m = mList.size();
                for(int i=0; i<m; i++)
                {
                    mTimeStamps.get(i).setText(TimeUtils.formatTimeHoursWithEndspace(getResources(), mList.get(i).getTime()));
                }
            }
            else
            {
                Timber.d("Thread busy, skipping timestamp update this time.");
            }
            // Reposts itself every 60 000 ms whether or not the update ran.
            timestampUpdateHandler.postDelayed(timestampUpdater, 60000);
        }
    };

    /**
     * Contextual action bar started by toggleDeleting when delete mode begins, and finished when
     * it ends.
     */
    private ActionMode actionMode;
    /**
     * Drives the delete-mode action bar. Any action item asks for confirmation and then deletes.
     * Closing the bar ends delete mode.
     */
    private ActionMode.Callback actionCallback = new ActionMode.Callback()
    {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            // Inflates the multi-select menu, recolors the support action bar on BaseActivity
            // hosts, and tints the action icons.
            mode.getMenuInflater().inflate(R.menu.message_list_multiselect_action_menu, menu);

            FragmentActivity activity = getActivity();
            if(activity instanceof BaseActivity)
            {
                ((BaseActivity)activity).setSupportActionBarColor();
            }

            ThemeUtils.setActionModeIconColors(getActivity(), menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            // Returns false because nothing in the menu changes after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            // Every item in this menu leads to the same delete confirmation, so the item id is not
            // checked.
            confirmDeleteMessages();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            // If the system closes the bar while mDeleting is still true, such as with back,
            // toggleDeleting turns the mode off and clears selections. When toggleDeleting itself
            // finished the bar, mDeleting is already false and nothing happens here.
            if(mDeleting)
            {
                toggleDeleting();
            }
        }
    };
    /**
     * The open chat. Its type (MESSAGE, GROUP, ONE_TO_ONE or GENERAL) decides titles, menus,
     * permissions, identifiers and request parameters throughout. newInstance sets it, and saved
     * state restores it.
     */
    private Chat mChat;
    /**
     * Last topic received through gotTopic. The edit dialog prefills from it.
     */
    private Topic topic;
    /**
     * Trimmed text the user last confirmed in the topic edit dialog. The retry action of the
     * failure snackbar in createTopicStatus resends it.
     */
    private String tmpTopic;

    /**
     * The LinearLayout holding the chat in display order. Date label views are tagged "timestamp",
     * confirmed messages are tagged with their Long server id, and pending ones with their String
     * custom id. Much of the lookup code relies on these tags.
     */
    private LinearLayout chatMainContainer;
    /**
     * Null until getGroupData returns. It drives the subtitle, the admin controls menu item and
     * the admin dialog, and is reset when the data controller company changes.
     */
    private GroupData groupData;

    /**
     * Chat fragment that opened this one as a thread, or null. Deletions, thread colors and a
     * final refresh on destroy are forwarded to it.
     */
    private NativeChatFragment parent;
    /**
     * Created on first playback and released to null by resetPlayer, so a null value means nothing
     * is loaded.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Voice message view whose playback state and progress mUpdateTimeTask updates. It must be
     * non-null whenever mediaPlayer is playing.
     */
    private VoiceMessageView currentlyPlayingView;

    /**
     * -1 shows the whole chat. A positive id shows only that thread: loads call request.setThread,
     * new messages get it as main thread, and thread and topic actions are hidden.
     */
    private long mThread = -1;
    /**
     * Set when a page returns fewer messages than requested. getOlderMessages then stops asking
     * the server.
     */
    private boolean topReached = false;
    /**
     * Scratch array reused by getLocationInWindow in scrollChanged, so no array is allocated for
     * each scroll event.
     */
    private int[] mTimeStampPosition = new int[2];
    /**
     * True while a date label sits above the oldest shown message. getOlderMessages may remove it
     * before prepending a page.
     */
    private boolean mHasTopTimestamp = false;
    /**
     * Line count of the input box after the last text change. The text watcher compares against it
     * to detect added lines.
     */
    private int chatInputLines = 1;

    /**
     * Kept so onDestroyView can remove the same global layout listener it added.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;

    /**
     * Whether the topic text is expanded. animateTopic flips it, and resetTopicView and
     * createTopicStatus collapse it.
     */
    private boolean topicViewExpanded = false;
    /**
     * Image attachment open in the viewer. It is saved in instance state so onResume can reopen
     * the viewer, and the viewer's cancel listener clears it.
     */
    private Attachment mAttachment;
    /**
     * Kept across view recreation because the fragment is retained. onCreateView rebinds this view
     * instead of inflating a new one.
     */
    private View rootView;
    private FragmentNativeChatBinding binding;
    /**
     * Set only in the completion callback of getChatAttendees. onAttendeesClicked refuses to open
     * the list until then.
     */
    private boolean attendeesLoaded = false;
    /**
     * Set by a failed attendee load. The next onAttendeesClicked starts a new load.
     */
    private boolean attendeesLoadFailed = false;
    /**
     * Set by callCancel just before an upload is cancelled. The upload error callback then removes
     * the placeholder instead of reporting an error, and resets the flag.
     */
    private boolean callCancelled = false;
    /**
     * Kept so the dialog can be dismissed on pause or destroy, reopened from the company selector,
     * and not stacked twice.
     */
    private Dialog adminControlsDialog;
    /**
	 * Keeps all disposable Rx tasks
	 */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Server id of the message offered for deletion by a context menu or long-press.
     * onContextItemSelected resets it to null.
     */
    private Long mChatMessageIdToDelete;
    /**
     * True after getInitialChatMessages succeeds and until the next getOlderMessages completes.
     * The first older page then always removes the top date label.
     */
    private boolean previousLoadWasInitial = false;
    /**
     * Custom id of an unsent message offered for deletion. It is reset together with
     * mChatMessageIdToDelete.
     */
    private String mCustomMessageIdToDelete;
    /**
     * Subscription of the 15-second expiration timer. A disposed or null value means no
     * observation is running.
     */
    private Disposable expiredMessageRemoveScheduler;
    /**
     * Whether some messages were left out as expired. It decides if the expired messages notice
     * appears on reveal or at the top.
     */
    private boolean hasExpiredMessages;
    /**
     * Whether automatic info messages are hidden. New info views are inflated as GONE, and orphan
     * date labels are hidden while it is true.
     */
    private boolean isFilteringInfoMessages;
    /**
     * Set by a long press on message text so the following ACTION_UP is consumed and no click
     * fires.
     */
    private boolean isLongClick;
    /**
     * Keeps getInitialChatMessages from running twice at once. It is separate from mLocked, which
     * the other loads also use.
     */
    private boolean mGetInitialChatMessagesLock = false;
    /**
     * Map thumbnails keyed by the message text (its coordinates), so re-inflated location messages
     * skip the download.
     */
    private HashMap<String, Bitmap> locationBitmaps = new HashMap<>();
    /**
     * Picasso instance of this fragment. Its listener reports map thumbnail failures, and
     * onDestroy shuts it down.
     */
    private Picasso mPicasso;
    /**
     * Keeps a strong reference to every pending Target, because Picasso holds targets only weakly
     * and an unreferenced one could be collected before the bitmap arrives.
     */
    private ArrayList<LocationLoaderTarget> locationLoaderTargets = new ArrayList<>();
    /**
     * Handler that hides the new message banner 5 seconds after it appears.
     */
    private Handler notificationHider;
    /**
     * Date label last copied into the floating scroll date label, so the text is reposted only
     * when the label changes.
     */
    private TextView mLastTimeStamp;
    /**
     * Listener that enables the share button once a location fix arrives. Cancelling or sending
     * removes it from the LocationManager.
     */
    private LocationListener mLocationListener;
    /**
     * Created on first use by each request method, then reused.
     */
    private RetrofitClient mRetrofitClient;
    /**
     * False from onCreate until onViewStateRestored runs. onResume loads new messages
     * unconditionally only while it is false.
     */
    private boolean mStateRestored;
    /**
     * Thread id that the context menu or image menu will open in ThreadActivity, chosen by
     * setThreadIdToOpen.
     */
    private Long mThreadIdToOpen;
    /**
     * Time of the last ACTION_DOWN on the send button. ACTION_UP compares against it to tell a tap
     * from a hold.
     */
    private long sendMessageTouchDownTimestamp;

    /**
     * Main-looper handler for the delayed recording start and the recorder timer ticks.
     * removeCallbacksAndMessages(null) on it cancels both.
     */
    private final Handler voiceMessageHandler = new Handler(Looper.getMainLooper());
    /**
     * Same value as the literal 100 ms hold delay used by the send button touch listener.
     */
    private final int VOICE_RECORDING_DELAY_MILLIS = 100;
    /**
     * Same value as the literal 1000 ms minimum that stopRecording requires before a recording is
     * sent.
     */
    private final int VOICE_RECORDING_MIN_DURATION_MILLIS = 1000;
    /**
     * Recording size in megabytes at the previous timer tick. isRecordingReachingMaxSize measures
     * growth from it, and resumeNormalInput resets it to 0.
     */
    private double lastRecordFileSize;
    /**
     * Path of the current recording file, set by getFilename. It is cleared after a stop so a
     * later size check cannot reuse it.
     */
    private String lastRecordingPath;
    /**
     * Time recording began, set by updateRecorderTime. The on-screen timer and the minimum
     * duration check measure from it.
     */
    private long startMillis;

    /**
     * Refreshes the open chat when an "update_chat" local broadcast names this chat, or when the
     * poller asks for a refresh. It is registered in onResume and unregistered in onPause.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if("update_chat".equals(intent.getAction()))
            {
                // The extra is read as an int, with -99 when it is absent, then widened to long
                // for the comparison.
                long chatId = intent.getIntExtra("chat_id", -99);
                boolean pollerRequest = intent.getBooleanExtra("poller_request", false);

                // Group chats are identified by their group id, all others by their chat id
                long openChatId = mChat.getType() == Chat.ChatType.GROUP ? mChat.getGroupId() : mChat.getId();
                // A poller request refreshes whatever chat is open, while a targeted broadcast
                // must match the open chat's id.
                if(openChatId == chatId || pollerRequest)
                {
                    getNewMessages(true);
                }
            }
        }
    };

    /**
     * Height difference (keyboard and other insets) seen on the previous layout pass. -1 until the
     * first pass.
     */
    private int lastHeight = -1;

    /**
     * Non-null exactly while a recording is set up. Other code uses it as the "recording in
     * progress" flag, and playback is blocked while it is set.
     */
    private MediaRecorder recorder = null;
    /**
     * Only read in this class, so startRecording always uses the first entry of output_formats.
     */
    private int currentFormat = 0;
    private int[] output_formats = new int[]{2, 1};
    private String[] file_exts = new String[]{".mp4", ".3gp"};

    /**
     * Only logs recorder errors. Recording state is not changed here.
     */
    private MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener()
    {
        @Override
        public void onError(MediaRecorder mr, int what, int extra)
        {
            Log.d("NativeChatFragment", "recorder onError");
        }
    };

    /**
     * Handler bound to the constructing thread's looper. It drives the playback progress updates,
     * which pause and resetPlayer stop with removeCallbacksAndMessages.
     */
    private Handler mHandler = new Handler();

    private Runnable mUpdateTimeTask = new Runnable()
    {
        // Runs every 100 ms during playback. It writes the current position as time and converts
        // position against duration into a progress percentage through FileUtils. Pausing or
        // resetting the player stops it by clearing mHandler.
        public void run()
        {
            long duration = mediaPlayer.getDuration();
            long currentPosition = mediaPlayer.getCurrentPosition();
            currentlyPlayingView.getDurationView().setText("" + TimeUtils.formateMilliSecond(currentPosition));

            int progress = FileUtils.getProgressPercentage(currentPosition, duration);
            currentlyPlayingView.getProgressBar().setProgress(progress);
            mHandler.postDelayed(this, 100);
        }
    };

    private Runnable mUpdateRecorderTimeTask = new Runnable()
    {
        // Runs once a second while recording, after a first delay of one second. While the file is
        // not near the upload limit it shows the elapsed time and reschedules itself. Otherwise it
        // vibrates, shows a toast, sends what was recorded and restores the text input.
        public void run()
        {
            try
            {
                if(!isRecordingReachingMaxSize())
                {
                    binding.recorderTimer.setText("" + TimeUtils.formateMilliSecond(System.currentTimeMillis() - startMillis));
                    voiceMessageHandler.postDelayed(this, 1000);
                    return;
                }

                // Size limit reached: keep what was recorded and return to the normal input
                RingService.vibrateOnce(200L, getContext());
                Toast.makeText(getContext(), getString(R.string.recording_reached_max_size), Toast.LENGTH_LONG).show();
                stopRecording(true);
                resumeNormalInput();
            }
            catch(FileNotFoundException e)
            {
                // A missing recording file ends the timer: the error toast is shown and the task
                // is not reposted.
                Toast.makeText(getContext(), getString(R.string.error_recording_failed), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Picasso target for a location map thumbnail. The loaded bitmap is stored in locationBitmaps
     * under the message's coordinate key before it is shown, so later inflations of the same
     * location reuse it.
     */
    private class LocationLoaderTarget implements Target
    {
        ImageView thumbnail;
        String key;
        public LocationLoaderTarget(ImageView thumbnail, String key)
        {
            this.thumbnail = thumbnail;
            this.key = key;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
        {
            locationBitmaps.put(key, bitmap);
            thumbnail.setImageBitmap(bitmap);
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable)
        {
            thumbnail.setImageDrawable(errorDrawable);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable)
        {
            thumbnail.setImageDrawable(placeHolderDrawable);
        }
    }

    /**
     * Set in onCreate from preferences. isOwnMessage, isUserAdmin, leaving a chat and new message
     * sender ids all use it.
     */
    private int mUserId;
    /**
     * Sender name put on locally created messages before the server confirms them.
     */
    private String mUserName;

    // Fragments need a public no-argument constructor
    public NativeChatFragment()
    {
    }

    /**
     * True when any identifier in the list matches the open chat. An empty list gives false.
     */
    public static boolean shouldTriggerRefreshIn(Chat openChat, ArrayList<Chat.Identifier> chatsWithNewMessages)
    {
        for (Chat.Identifier chatIdentifier : chatsWithNewMessages)
        {
            if(shouldTriggerRefreshIn(openChat, chatIdentifier))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Matching depends on the open chat's type. MESSAGE compares message ids, GROUP compares group
     * ids, ONE_TO_ONE compares both user ids in order, and GENERAL requires all four fields to
     * match. A null identifier or any other type gives false.
     */
    public static boolean shouldTriggerRefreshIn(Chat openChat, Chat.Identifier chatWithNewMessages)
    {
        if(chatWithNewMessages == null)
        {
            return false;
        }
        else
        {
            switch (openChat.getType())
            {
                case MESSAGE:
                    return openChat.getId() == chatWithNewMessages.messageId;

                case GROUP:
                    return openChat.getGroupId() == chatWithNewMessages.groupId;

                case ONE_TO_ONE:
                    return openChat.getUser1() == chatWithNewMessages.user1
                           && openChat.getUser2() == chatWithNewMessages.user2;

                case GENERAL:
                    return openChat.getId() == chatWithNewMessages.messageId &&
                           openChat.getGroupId() == chatWithNewMessages.groupId &&
                           openChat.getUser1() == chatWithNewMessages.user1 &&
                           openChat.getUser2() == chatWithNewMessages.user2;

                default:
                    return false;
            }
        }
    }

    /**
     * Queues an identifier for the next onResume check. Duplicates are kept, and the list is
     * cleared after it is checked.
     */
    public static void shouldRefreshWith(Chat.Identifier chatIdentifier)
    {
        refreshableChatIdentifier.add(chatIdentifier);
    }

    /**
     * Asks for confirmation before deleting the selected messages. Cancel leaves selection mode
     * and the selections untouched.
     */
    private void confirmDeleteMessages()
    {
        Context context = getContext();
        new ThemeColorDialogBuilder(context)
                .setMessage(context.getString(R.string.confirm_delete_messages_dialog_prompt))
                .setPositiveButton(R.string.yes, (dialog1, which) ->
                {
                    deleteMessages();
                })
                .setNegativeButton(R.string.cancel,(dialog, which) ->
                {
                    //Cancel deleting
                })
                .show();
    }

    /**
     * Marks the upload as cancelled before cancelling the OkHttp call, so the error callback that
     * follows removes the placeholder. The cancel itself runs on a new background thread.
     */
    private void callCancel(Call call)
    {
        Runnable runnable = () ->
        {
            call.cancel();
        };

        callCancelled = true;
        new Thread(runnable).start();
    }

    private Dialog mImageViewerDialog;

    /**
     * Chooses the chat lookup by which ids are positive. A user pair wins first, then a group id,
     * and otherwise the message id. For example, user1=4, user2=9, groupId=3 gives the one-to-one
     * chat. setRetainInstance keeps the instance, and with it mChat, across configuration changes.
     */
    public static NativeChatFragment newInstance(final Context context, final long messageId, final long user1, final long user2, final long groupId, final String topic)
    {
        NativeChatFragment chatFragment = new NativeChatFragment();

        ConversationDataService convService = ConversationDataService.getInstance();
        if(user1 > 0 && user2 > 0)
        {
            chatFragment.mChat = convService.getChat(user1, user2, topic);
        }
        else if(groupId > 0)
        {
            chatFragment.mChat = convService.getGroupChat(groupId, context, topic);
        }
        else
        {
            chatFragment.mChat = convService.getChat(messageId);
        }

        chatFragment.setRetainInstance(true);
        return chatFragment;
    }

    /**
     * Most recently created instance. onCreate sets it, and onDestroy clears it only if it still
     * points at the destroyed instance.
     */
    private static NativeChatFragment _instance = null;

    /**
     * Static entry point for deletions that happen elsewhere. It does nothing until an instance
     * exists and its view has been created.
     */
    public static void notifyMessagesDeleted(Long[] ChatMessageIds)
    {
        NativeChatFragment fragment = _instance;
        if (fragment != null && fragment.chatMainContainer != null)
        {
            fragment.deleteMessages(ChatMessageIds);
        }
    }

    /**
     * Walks the container children and finds views tagged with a deleted id. Each such view is
     * turned into a "deleted at" bubble on the main looper, and the matching mList entries get the
     * deletion time. The time is in seconds, the same unit used by deleteMessages().
     */
    private void deleteMessages(Long[] messageIds)
    {
        Context context = getContext();
        if(context != null)
        {
            long currentTime = new Date().getTime() / 1000L;
            int childrenCount = chatMainContainer.getChildCount();
            for(int i = 0; i < childrenCount; i++)
            {
                View view = chatMainContainer.getChildAt(i);
                Object tag = view != null ? view.getTag() : null;
                if(tag instanceof Long)
                {
                    Long messageId = (Long) tag;
                    if(messageId != null)
                    {
                        for(Long number : messageIds)
                        {
                            if(!number.equals(messageId))
                            {
                                continue;
                            }
                            // The view change is posted to the main looper, since callers may not
                            // be on the UI thread.
                            Handler deleteTextHandler = new Handler(Looper.getMainLooper());
                            deleteTextHandler.post(() ->
                            {
                                markViewDeleted(context, view, currentTime);
                            });
                            break;
                        }
                        markMessagesDeleted(messageIds, currentTime);
                    }
                }
            }
        }
    }

    /**
     * Saves the chat, any open image attachment, the scroll offsets and the unsent text. The open
     * viewer is dismissed because onResume opens a new one from mAttachment.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable("chat", mChat);
        outState.putParcelable("attachment", mAttachment);
        outState.putIntArray("scroll_position", new int[]{binding.chatScrollView.getScrollX(), binding.chatScrollView.getScrollY()});
        outState.putString("text", binding.chatTextInputBox.getText().toString());

        if(mImageViewerDialog != null)
        {
            mImageViewerDialog.dismiss();
        }
    }

    /**
     * Restores the chat, attachment and draft text, then scrolls back after 200 ms. In landscape,
     * width/6 is added to the saved y. For example, on a 1920x1080 landscape display the offset is
     * 1920/6 = 320 px.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null)
        {
            if(savedInstanceState.containsKey("chat"))
            {
                mChat = savedInstanceState.getParcelable("chat");
                mAttachment = savedInstanceState.getParcelable("attachment");
                binding.chatTextInputBox.setText(savedInstanceState.getString("text", ""));
            }

            int[] rpos = savedInstanceState.getIntArray("scroll_position");
            if(rpos != null)
            {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int height = displayMetrics.heightPixels;
                int width = displayMetrics.widthPixels;

                if(width > height)
                {
                    binding.chatScrollView.postDelayed(() -> binding.chatScrollView.scrollTo(rpos[0], rpos[1] + width / 6), 200);
                }
                else
                {
                    binding.chatScrollView.postDelayed(() -> binding.chatScrollView.scrollTo(rpos[0], rpos[1]), 200);
                }
            }
        }

        // Marks the state as restored, so onResume skips its unconditional new message load unless
        // a refresh for this chat is pending.
        mStateRestored = true;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // User id and name are read before super.onCreate and reused for every own-message check.
        mUserId = PreferencesHelper.getUserId(getActivity());
        mUserName = PreferencesHelper.getUsersName(getActivity());

        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        mStateRestored = false;

        mKeywords = Utils.getChatHighlightKeywords(getContext());

        final Context context = getContext();
        // Map thumbnails use a separate Picasso instance whose listener logs and shows a toast for
        // each failed load. onDestroy shuts it down.
        mPicasso = new Picasso.Builder(context)
                .listener((picasso, uri, exception) ->
                {
                    Timber.w(exception, "Failed to load location map thumbnail");
                    Toast.makeText(context, getString(R.string.error_failed_to_load_location_map_thumbnail), Toast.LENGTH_LONG).show();
                })
                .build();
        // Makes notifyMessagesDeleted deliver to this instance from now on.
        _instance = this;
    }

    /**
     * Sets up everything that must be active while the chat is visible: expiration checks, delete
     * rights, input listeners, the broadcast receiver, the timestamp updater, polling, topic
     * loading and titles. It also starts the initial or new message loads. onPause undoes the
     * receiver, updater, polling and expiration timer.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Expired messages are checked once at once, then every 15 seconds while resumed.
        if (mChat.canMessagesExpire()) {
            checkAndHandleExpiredMessages();
            observeMessagesForExpiration();
        }
        FragmentActivity mContext = getActivity();
        // GENERAL chats need company privilege 1 or higher. MESSAGE chats also accept the owner.
        // GROUP chats need admin status from mAttendees, which is still empty on the first resume
        // until getChatAttendees recomputes it.
        if (mChat.getType() == Chat.ChatType.GENERAL) {
            mCanDeleteAll = PreferencesHelper.getPrivilegeFor(mContext, mChat.getCompanyId()) >= 1;
        } else if (mChat.getType() == Chat.ChatType.MESSAGE) {
            mCanDeleteAll =
                    PreferencesHelper.getPrivilegeFor(mContext, mChat.getCompanyId()) >= 1 ||
                            mChat.getOwnerId() == PreferencesHelper.getUserId(mContext);
        } else if (mChat.getType() == Chat.ChatType.GROUP) {
            mCanDeleteAll = isUserAdmin();
        } else {
            mCanDeleteAll = false;
        }

        // With nothing shown yet, the initial loading indicator is placed below the root layout
        // for general chats (which have no topic view) and below the topic view otherwise. The
        // scroll view stays invisible until initialReveal.
        if (mList == null || mList.size() == 0) {
            if (mChat.getType() == Chat.ChatType.GENERAL) {
                RelativeLayout.LayoutParams initialLoadingIndicatorParams =
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                initialLoadingIndicatorParams.addRule(RelativeLayout.BELOW, R.id.chatRootLayout);
                binding.chatLoadingMoreMessagesContainerInitial.setLayoutParams(initialLoadingIndicatorParams);
            } else {
                RelativeLayout.LayoutParams initialLoadingIndicatorParams =
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                initialLoadingIndicatorParams.addRule(RelativeLayout.BELOW, R.id.chatTopicView);
                binding.chatLoadingMoreMessagesContainerInitial.setLayoutParams(initialLoadingIndicatorParams);
            }

            binding.chatScrollView.setVisibility(View.INVISIBLE);
            binding.expiredMessagesNotification.setVisibility(View.INVISIBLE);
            binding.chatLoadingMoreMessagesContainerInitial.setVisibility(View.VISIBLE);
        }

        // Swiping the record button discards the recording. Releasing it normally stops the
        // recording and sends it.
        binding.swipeButton.setSwipeListener(new SwipeButton.SwipeListener() {

            @Override
            public void onSwipe() {
                if (recorder != null) {
                    stopRecording(false);
                    resumeNormalInput();
                }
            }

            @Override
            public void onNormalTouchUp() {
                if (recorder != null) {
                    stopRecording(true);
                    resumeNormalInput();
                }
            }

            @Override
            public void onFinally() {
            }
        });

        binding.chatSendButton.setClickable(true);

        // A press with an empty input box schedules recording after 100 ms. Releasing within 100
        // ms cancels that and calls sendNormalChat, which shows the "hold down" hint. Releasing
        // later, and any move event, goes to the swipe button, which stops or discards the
        // recording. For example, an 80 ms tap shows the hint, while a two-second hold records and
        // sends.
        binding.chatSendButton.setOnTouchListener((v, event) -> {
            boolean textBoxIsEmpty = TextUtils.isEmpty(binding.chatTextInputBox.getText().toString().trim());
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                sendMessageTouchDownTimestamp = System.currentTimeMillis();

                if (!textBoxIsEmpty) {
                    return false;
                }

                // No recording starts while a voice message plays. Without RECORD_AUDIO permission
                // it requests it with code 7 and records nothing.
                voiceMessageHandler.postDelayed(() -> {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        return;
                    }
                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 7);
                    } else {
                        binding.voiceMessageInputLayout.setVisibility(View.VISIBLE);
                        binding.chatSendLayout.setVisibility(View.GONE);
                        startRecording();
                    }
                }, 100);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                long touchDownCurrentTimeDiff = System.currentTimeMillis() - sendMessageTouchDownTimestamp;
                // Text in the box always sends on release. An empty box only hands the release to
                // the swipe button once the 100 ms hold has passed.
                if (textBoxIsEmpty && touchDownCurrentTimeDiff > 100) {
                    binding.swipeButton.dispatchTouchEvent(event);
                } else {
                    voiceMessageHandler.removeCallbacksAndMessages(null);
                    sendNormalChat();
                }
            } else {
                binding.swipeButton.dispatchTouchEvent(event);
            }
            return false;
        });

        // Set subtitle
        if (groupData != null) {
            // Group subtitles need groupData, which getGroupData fetches when it is missing. Other
            // chat types keep their current subtitle.
            setSubtitle(groupData.getDataControllerCompanyName());
        } else {
            if (mChat.getType() == Chat.ChatType.GROUP) {
                getGroupData();
            } else if (mChat.getType() == Chat.ChatType.GENERAL) {
                setSubtitle(PreferencesHelper.getCompanyName(getContext()));
            }
        }

        try {
            // Clears any notification posted for this chat. Any exception is only printed, so a
            // missing notification service cannot stop onResume.
            int notificationId = mChat.getNotificationId();
            NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        setCustomColors();

        // Set return key to submit text
        binding.chatTextInputBox.setImeOptions(EditorInfo.IME_ACTION_DONE);
        binding.chatTextInputBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String input = binding.chatTextInputBox.getText().toString().trim();
                    if (input.equals("")) {
                        return false;
                    }

                    ChatMessage newMsg = makeMessage(input);
                    binding.chatTextInputBox.setText("");
                    sendMessage(newMsg);
                }
                return false;
            }
        });

        // register for updates
        IntentFilter filter = new IntentFilter("update_chat");
        // Registered here and unregistered in onPause, so broadcasts only refresh a visible chat.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, filter);
        // The first timestamp refresh runs one minute after resume, and then every minute.
        timestampUpdateHandler.postDelayed(timestampUpdater, 60 * 1000);

        // Only an empty chat loads from scratch. getInitialChatMessages also ignores a second call
        // while it runs.
        if (mList == null || mList.isEmpty()) {
            getInitialChatMessages();
        }

        // Loads newer messages on a fresh start or when a refresh for this chat was queued.
        // getInitialChatMessages has already set mLocked above when it ran, so in that case this
        // call returns at once, and the queue is still cleared.
        if (!mStateRestored || shouldTriggerRefreshIn(mChat, refreshableChatIdentifier)) {
            getNewMessages(true);
            refreshableChatIdentifier.clear();
        }

        // Only message and group chats have a topic. The retry button is hidden while the topic
        // loads, and the view starts collapsed.
        if (mChat.getType() == Chat.ChatType.MESSAGE || mChat.getType() == Chat.ChatType.GROUP) {
            binding.chatTopicViewRetryButton.setVisibility(View.GONE);
            ConversationDataService.getInstance().getTopic(mChat, this);
            resetTopicView();
        }


        // Show the pending attachment in the image viewer
        if (mAttachment != null) {
            // Reopens the image that was open before a configuration change. Cancelling clears
            // both fields so it is not reopened again.
            mImageViewerDialog = ImageViewerDialog.create(getActivity(), mAttachment,
                    PermissionUtils.isSavingToPublicStorageAllowedForItem(getActivity(), mChat.getCompanyId()));
            mImageViewerDialog.setOnCancelListener(di -> {
                mAttachment = null;
                mImageViewerDialog = null;
                di.dismiss();
            });
            mImageViewerDialog.show();
        }

        // Place the cursor at the end of the EditText, rather than at the beginning
        binding.chatTextInputBox.post(() -> binding.chatTextInputBox.setSelection(binding.chatTextInputBox.getText().length()));

        // Swaps the send icon between microphone and send as text appears or disappears. When a
        // line is added within the box's max lines, it also scrolls the chat down by one line
        // height, posted 100 ms later.
        binding.chatTextInputBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (binding == null) {
                    return;
                }

                if (s.toString().equals("")){
                    binding.chatSendButton.setImageResource(R.drawable.ic_mic_24dp);
                }else {
                    binding.chatSendButton.setImageResource(R.drawable.ic_action_send);
                }

                int currentLines = binding.chatTextInputBox.getLineCount();
                if (currentLines > chatInputLines && currentLines <= binding.chatTextInputBox.getMaxLines()) {
                    binding.chatScrollView.postDelayed(() -> {
                        if (binding == null) {
                            return;
                        }
                        binding.chatScrollView.scrollBy(0, binding.chatTextInputBox.getLineHeight());
                    }, 100);

                }
                chatInputLines = currentLines;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // A thread fragment is titled "thread", a general chat gets the general discussion title,
        // and group or one-to-one chats get the chat name. The MESSAGE type keeps the host's
        // title.
        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            if (mThread > 0) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.thread);
            } else if (mChat.getType() == Chat.ChatType.GENERAL) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.general_discussion);
            } else if (mChat.getType() == Chat.ChatType.GROUP || mChat.getType() == Chat.ChatType.ONE_TO_ONE) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mChat.getName());
            }
        }

        if (mContext != null) {
            // Chat polling runs only while the fragment is resumed. onPause stops it.
            Poller.startChatPolling(mContext);
        }

        if (binding.chatTextInputBox != null) {
            // A restored multi-line draft loses focus, so the keyboard does not open over the chat
            // at once.
            chatInputLines = binding.chatTextInputBox.getLineCount();
        }
        if (chatInputLines > 1) {
            binding.chatTextInputBox.clearFocus();
        }

        // Place the cursor at the end of the EditText when it gains focus
        binding.chatTextInputBox.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                binding.chatTextInputBox.post(() -> binding.chatTextInputBox.setSelection(binding.chatTextInputBox.getText().length()));
            }
        });

        hideBottomLoadingIndicator();
        setUpEdgeToEdge();
    }

    /**
     * Stops playback and discards any recording in progress without sending it. It also stops the
     * receiver, the timestamp updater, polling and the expiration timer, and closes the admin
     * dialog.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (mediaPlayer != null && currentlyPlayingView != null) {
            resetPlayer();
        }

        if (recorder != null) {
            stopRecording(false);
            resumeNormalInput();
        }

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
        timestampUpdateHandler.removeCallbacks(timestampUpdater);

        Context mContext = getContext();

        if (mContext != null) {
            Poller.stopChatPolling(mContext);
        }
        stopObservingMessageExpiration();
        closeAdminControlsDialog();
    }

    /**
     * Releases the map thumbnail loader and its caches, gives up the static instance, and asks the
     * parent chat to load new messages so changes made in a thread show there.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mPicasso.shutdown();
        locationBitmaps.clear();
        locationLoaderTargets.clear();
        if (_instance != null && _instance.equals(this)) {
            _instance = null;
        }
        closeAdminControlsDialog();
        if (parent != null) {
            parent.getNewMessages(true);
        }
    }

    /**
     * Identifier of the open chat, in the same form that shouldRefreshWith and
     * shouldTriggerRefreshIn compare.
     */
    public Chat.Identifier getChatIdentifier() {
        return mChat.identifier();
    }

    /**
     * Must be called before the view is created and resumed, because titles, topic visibility and
     * every load request read mThread.
     */
    public void setThread(long id) {
        mThread = id;
    }

    /**
     * Called when this fragment shows a thread of parent. Deletions, thread colors and refreshes
     * are forwarded to parent.
     */
    public void setParent(NativeChatFragment parent) {
        this.parent = parent;
    }

    /**
     * Keeps the visible messages in place when the keyboard opens or closes. The first call only
     * records the height. Later calls shift the scroll by the height change. For example, a change
     * from 100 to 900 at scrollY 500 gives 1300. When scrolled to the maximum and the height
     * shrinks, the scroll position is kept instead.
     */
    private void heightChanged(int newHeight) {
        if (lastHeight == -1) {
            // do not change anything on the first shot
            lastHeight = newHeight;
            return;
        }
        if (newHeight == lastHeight || binding == null) {
            return;
        }
        int scrollY = binding.chatScrollView.getScrollY();
        int max = binding.chatScrollView.getMaxYrange();
        int newY = scrollY + newHeight - lastHeight;
        lastHeight = newHeight;
        if (scrollY < max || newY >= scrollY) {
            binding.chatScrollView.setScrollY(newY);
        } else {
            binding.chatScrollView.setScrollY(scrollY);
        }
    }

    /**
     * Rebinds the retained root view if one exists. It then wires the topic, retry, camera and
     * keyboard listeners, the scroll listener that drives paging and the floating date label,
     * topic visibility, the custom logo and the quick replies.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null) {
            binding = FragmentNativeChatBinding.inflate(inflater, container, false);
            rootView = binding.getRoot();
        } else {
            binding = FragmentNativeChatBinding.bind(rootView);
        }

        chatMainContainer = rootView.findViewById(R.id.chatMainContainer);

        binding.chatTopicViewEditButton.setOnClickListener(view -> onTopicEditClick());

        // Retry reloads the topic and new messages, and hides the button until the next failure
        // shows it again.
        binding.chatTopicViewRetryButton.setOnClickListener(view -> {
            binding.chatTopicViewRetryButton.setVisibility(View.GONE);
            ConversationDataService.getInstance().getTopic(mChat, this);
            getNewMessages(true);
        });

        binding.chatCameraButton.setOnClickListener(view -> showChooseSourceDialog(FileType.IMAGE));

        // The difference between the window root height and this fragment's height grows when the
        // keyboard opens. heightChanged adjusts the scroll by that change.
        keyboardListener = () -> heightChanged(rootView.getRootView().getHeight() - rootView.getHeight());

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);

        binding.chatLogoScrollView.setEnabled(false);
        final TypedValue value = new TypedValue();
        // Action bar height in pixels, or 0 if the theme does not define it. Date labels above
        // this line count as scrolled past.
        final int actionbarSize = getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)
                ? TypedValue.complexToDimensionPixelSize(value.data, getResources().getDisplayMetrics()) : 0;
        BetterScrollView.ScrollChangedListener scrollChangedListener = new BetterScrollView.ScrollChangedListener() {
            @Override
            public void onBottomPull() {
                // Pulling past the bottom hides the new message banner, shows the bottom loader
                // and loads newer messages without a banner.
                if (binding != null) {
                    binding.newMessageNotification.setVisibility(View.GONE);
                    binding.loadingContainerBottom.setVisibility(View.VISIBLE);
                }
                getNewMessages(false);
            }

            @Override
            public void onTopReached() {
                // Reaching the top loads an older page, or retries the initial load if nothing is
                // shown yet.
                if (mList != null && !mList.isEmpty()) {
                    getOlderMessages();
                } else {
                    getInitialChatMessages();
                }
            }

            @Override
            public void scrollStateChanged(BetterScrollView.ScrollState scrollState) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (binding != null) {
                        binding.currentScrollDateLabel.setVisibility(scrollState == BetterScrollView.ScrollState.SCROLLING ? View.VISIBLE : View.GONE);
                    }
                });
            }

            @Override
            public void scrollChanged(int x, int y) {
                // Finds the first date label whose window y is at or below the action bar and
                // shows the label before it, the date of the section now at the top. For example,
                // with labels at y -200, 50 and 600 and an action bar of 56, label 2 is the first
                // match, so label 1 is shown. If every label is above, the last one is used and
                // the expired notice is hidden.
                int listSize = mDateStamps.size();

                if (listSize == 0) return;
                if ((binding != null)) {
                    for (int i = 0; i < listSize; i++) {
                        TextView dateStamp = mDateStamps.get(i);
                        dateStamp.getLocationInWindow(mTimeStampPosition);
                        if (mTimeStampPosition[1] - actionbarSize >= 0) {
                            TextView dateStampToUse = i > 0 ? mDateStamps.get(i - 1) : dateStamp;
                            refreshLastTimeStampToScrollLabel(dateStampToUse);
                            return;
                        }
                    }
                    TextView dateStampToUse = mDateStamps.get(listSize - 1);
                    refreshLastTimeStampToScrollLabel(dateStampToUse);
                    if (binding.expiredMessagesNotification != null) {
                        binding.expiredMessagesNotification.setVisibility(View.INVISIBLE);
                    }
                }

            }
        };
        binding.chatScrollView.setOnScrollChangedListener(scrollChangedListener);
        chatMainContainer.requestDisallowInterceptTouchEvent(true);
        binding.loadingContainerTop.setVisibility(View.VISIBLE);

        // The retained mChat normally survives. Saved state is read only when it was lost.
        if (savedInstanceState != null && mChat == null && savedInstanceState.containsKey("chat")) {
            mChat = (Chat) savedInstanceState.getParcelable("chat");
        }

        // The topic bar appears only in the main view of message and group chats, and tapping it
        // expands or collapses it.
        if (mThread < 1 && (mChat.getType() == Chat.ChatType.MESSAGE || mChat.getType() == Chat.ChatType.GROUP)) {
            binding.chatTopicView.setOnClickListener(view -> animateTopic());
            binding.chatTopicView.setVisibility(View.VISIBLE);
        } else {
            binding.chatTopicView.setVisibility(View.GONE);
        }

        setCustomThemedThreadView();

        // A custom logo is shown only when a custom URL is configured and its logo file exists on
        // disk.
        if (!TextUtils.isEmpty(PreferencesHelper.getCustomUrl(getContext())) && getContext() != null) {
            File logoFile = FileUtils.getLogoFile(getContext());
            if (logoFile.exists()) {
                Picasso.get().load(logoFile).into(binding.chatLogo);
            }
        }

        initQuickResponses();
        ThemeUtils.setThemeColorToTextView(getContext(), binding.currentScrollDateLabel);

        return rootView;
    }

    /**
     * Removes the layout listener, cancels every Rx task added to the composite, and drops the
     * binding. Callbacks that run later check binding for null before touching views.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (keyboardListener != null) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
            keyboardListener = null;
        }

        compositeDisposable.dispose();
        compositeDisposable = new CompositeDisposable();

        binding = null;
    }

    /**
     * Copies the given label's date into the floating label, only when it differs from the last
     * one used. The view change is posted to the main looper.
     */
    private void refreshLastTimeStampToScrollLabel(TextView scrollDateTextView) {
        if (scrollDateTextView != null && scrollDateTextView != mLastTimeStamp) {
            this.mLastTimeStamp = scrollDateTextView;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (binding != null && binding.currentScrollDateLabel != null) {
                    binding.currentScrollDateLabel.setText(mLastTimeStamp.getText());
                }
            });
        }
    }

    /**
     * Collapses the topic bar to two lines with the right arrow, and hides the edit button.
     */
    private void resetTopicView() {
        topicViewExpanded = false;
        binding.chatTopicViewArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_collapse_hint_arrow_right));
        binding.chatTopicViewTextView.setMaxLines(2);
        binding.chatTopicViewEditButton.setVisibility(View.GONE);
    }

    /**
     * Sets the arrow image for the current state and rotates it by 90 degrees, +90 when expanding
     * and -90 when collapsing. fillAfter keeps the rotated pose. The state then flips: expanded
     * shows up to 99 scrollable lines and the edit button, and collapsed shows two ellipsized
     * lines.
     */
    private void animateTopic() {
        binding.chatTopicViewArrow.setImageDrawable(getResources().getDrawable(topicViewExpanded ?
                R.drawable.ic_collapse_hint_arrow_down : R.drawable.ic_collapse_hint_arrow_right));
        // animate arrow
        RotateAnimation rotateAnim = new RotateAnimation(0, topicViewExpanded ? -90 : 90,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnim.setDuration(300);
        rotateAnim.setFillEnabled(true);
        rotateAnim.setFillAfter(true);
        binding.chatTopicViewArrow.setAnimation(rotateAnim);
        binding.chatTopicViewArrow.startAnimation(rotateAnim);
        topicViewExpanded = !topicViewExpanded;
        // show or hide the text
        if (topicViewExpanded) {
            binding.chatTopicViewTextView.setMovementMethod(new ScrollingMovementMethod());
            binding.chatTopicViewTextView.setMaxLines(99);
            binding.chatTopicViewTextView.setEllipsize(null);
            binding.chatTopicViewEditButton.setVisibility(View.VISIBLE);
        } else {
            binding.chatTopicViewTextView.setMovementMethod(null);
            binding.chatTopicViewTextView.setMaxLines(2);
            binding.chatTopicViewTextView.setEllipsize(TextUtils.TruncateAt.END);
            binding.chatTopicViewEditButton.setVisibility(View.GONE);
        }
    }


    /**
     * Opens a multi-line editor prefilled with the current topic. Confirming trims the text, cuts
     * it to 4096 characters (a 5000-character text keeps its first 4096), ignores an empty result,
     * and sends it through createTopic. The result comes back in createTopicStatus.
     */
    public void onTopicEditClick() {
        FragmentActivity a = getActivity();
        EditText topicEditText = null;
        ThemeColorDialogBuilder dialog = new ThemeColorDialogBuilder(a);
        dialog.setTitle(getString(R.string.dialog_topic_title));
        topicEditText = new EditText(a);
        topicEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        topicEditText.setMaxLines(10);
        topicEditText.setHorizontallyScrolling(false);
        topicEditText.setText(topic == null ? "" : topic.getText());
        ThemeUtils.setThemeColorToViewWithWhiteBackground(a, topicEditText);
        dialog.setView(topicEditText);
        final EditText finalv = topicEditText;
        dialog.setPositiveButton(getString(R.string.positive), (dialog1, which) -> {
                tmpTopic = finalv.getText().toString().trim();
                if (tmpTopic.length() > 4096) {
                    tmpTopic = tmpTopic.substring(0, 4096);
                }
                if (tmpTopic.equals("")) {
                    return;
                }

                ConversationDataService.getInstance().createTopic(mChat, tmpTopic, NativeChatFragment.this);

        });
        dialog.setNegativeButton(getString(R.string.cancel),
                (dialog1, which) -> dialog1.cancel());
        AlertDialog alertDialog = dialog.create();
        if(alertDialog.getWindow() != null) {
            // Asks for the soft keyboard to be visible when the dialog appears.
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        alertDialog.show();
        finalv.requestFocus();
    }

    /**
     * Only makes items visible, never hides them. The delete chat item needs a non-general chat
     * with delete rights, the mute item flips to unmute when silenced, share location hides when
     * locations are off, the filter title follows the current state, and admin controls need edit
     * privileges. Items missing from the menu are skipped.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem deleteChatItem = menu.findItem(R.id.action_delete_chat);
        if (mChat != null && mChat.getType() != Chat.ChatType.GENERAL && mCanDeleteAll && deleteChatItem != null) {
            deleteChatItem.setVisible(true);
        }
        MenuItem silenceChatItem = menu.findItem(R.id.mute_conversation);
        if (silenceChatItem != null && ConversationDataService.getInstance().isChatSilenced(mChat)){
            silenceChatItem.setIcon(R.drawable.gi_volume_max_white);
            silenceChatItem.setTitle(R.string.unmute);
        }
        MenuItem shareItem = menu.findItem(R.id.action_share_location);
        if (shareItem != null) {
            if (!PreferencesHelper.isLocationsEnabledNow(getContext())) {
                shareItem.setVisible(false);
            }
        }
        MenuItem showMessagesItem = menu.findItem(R.id.action_filter_info_messages);
        if (showMessagesItem != null) {
            showMessagesItem.setTitle(isFilteringInfoMessages ? R.string.show_all_messages
                    : R.string.hide_automatic_messages);
        }
        MenuItem adminControlsItem = menu.findItem(R.id.action_admin_controls);
        if (adminControlsItem != null) {
            if (groupData != null && groupData.isEditPrivileges()) {
                adminControlsItem.setVisible(true);
            }
        }
    }

    /**
     * Handled items return true. Admin controls returns directly, the others break to the shared
     * return, and unknown items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_admin_controls:
                showAdminControlsDialog();
                return true;
            case R.id.action_delete:
                confirmDeleteMessages();
                break;
            case R.id.action_delete_chat:
                deleteCurrentChat();
                break;
            case R.id.action_delete_chat_messages:
                toggleDeleting();
                break;
            case R.id.action_filter_info_messages:
                toggleFilterInfoMessages(item);
                break;
            case R.id.action_send_file:
                onAttachFileClicked();
                break;
            case R.id.action_share_location:
                checkLocationPermission();
                break;
            case R.id.action_show_attachments:
                onAttachmentsMenuItemClicked();
                break;
            case R.id.action_show_users:
                onAttendeesClicked();
                break;
            case R.id.mute_conversation:
                toggleConversationMute();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Opens the gallery of attachments found in the messages loaded so far.
     */
    private void onAttachmentsMenuItemClicked() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        MediaGalleryActivity.launch(context, mChat, mList);
    }

    /**
     * A silenced chat is unmuted at once by passing null as the end time. Otherwise the mute
     * dialog picks an end time. Both paths rebuild the options menu so the mute item's icon and
     * title match.
     */
    private void toggleConversationMute() {
        Activity activity = getActivity();
        if (!(activity instanceof AppCompatActivity)) return;

        final AppCompatActivity appCompatActivity = (AppCompatActivity) activity;

        if (ConversationDataService.getInstance().isChatSilenced(mChat)) {
            ConversationDataService.getInstance().silenceChat(mChat, null, activity);
            activity.invalidateOptionsMenu();
        } else {
            MuteChatDialog.show(appCompatActivity, mChat, mutedUntil -> {
                ConversationDataService.getInstance().silenceChat(mChat, mutedUntil, activity);
                activity.invalidateOptionsMenu();
            });
        }
    }

    /**
     * Shows or hides every info message in mList. Showing also makes all date labels visible
     * again, and hiding also hides labels left with no message after them. Sender names are then
     * recomputed from the visible views.
     */
    private void toggleFilterInfoMessages(final MenuItem menuItem) {
        List<ChatMessage> infoMessages = getInfoMessages();
        if (isFilteringInfoMessages) {
            isFilteringInfoMessages = false;
            menuItem.setTitle(getString(R.string.hide_automatic_messages));
            showMessages(infoMessages);
            showAllTimestamps();
        } else {
            isFilteringInfoMessages = true;
            menuItem.setTitle(getString(R.string.show_all_messages));
            hideMessages(infoMessages);
        }
        updateSenderNamePositions();
    }

    /**
     * Selects the messages whose type reports itself as an info message, in mList order.
     */
    private List<ChatMessage> getInfoMessages() {
        List<ChatMessage> footers = new ArrayList<>();
        for (ChatMessage m : mList) {
            if (m.getType().infoMessage())
                footers.add(m);
        }
        return footers;
    }

    /**
     * Asks first and deletes only on yes. One-to-one chats use the "hide" wording. The delete goes
     * through ConversationDataService with a one-element list.
     */
    private void deleteCurrentChat() {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        String confirmText = mChat.getType() == ChatType.ONE_TO_ONE
                ? context.getResources().getString(R.string.do_you_want_to_hide_chat)
                : context.getResources().getString(R.string.do_you_want_to_delete_chat);

        //ask for confirmation before deleting
        new ThemeColorDialogBuilder(context)
        .setMessage(confirmText)
        .setPositiveButton(R.string.yes, (dialog, which) -> {
            List<Chat> chats = new ArrayList<>();
            chats.add(mChat);
            ConversationDataService.getInstance().delete(context, chats);
        })
        .setNegativeButton(R.string.cancel, null)
        .show();
    }

    /**
     * Unsent selected messages are removed from the screen at once. With no server ids left, it
     * only leaves delete mode. Otherwise the server reports which ids were deleted. Those are
     * marked in ConversationDataService, mList and their views, the parent is told, and ids the
     * user lacked rights for trigger a toast. On failure the unsent selections are cleared and a
     * snackbar shows the error, while delete mode stays on.
     */
    private void deleteMessages() {
        for (String s : mCustomMessagesToDeleted.keySet()) {
            View v = mCustomMessagesToDeleted.get(s);
            chatMainContainer.removeView(v);
        }
        final int size = mMessagesToDeleted.size();
        if (size == 0) {
            toggleDeleting();
            return;
        }
        final Context context = getContext();
        // Deletion time in seconds, taken before the request and applied to every id the server
        // confirms.
        final long deleted_at = new Date().getTime() / 1000L;
        final Long[] chatMessageIds = new Long[size];
        mMessagesToDeleted.keySet().toArray(chatMessageIds);
        DeleteChatMessagesRequest body =
                new DeleteChatMessagesRequest(chatMessageIds);
        RetrofitClient.getInstance(context)
                .getApi()
                .deleteChatMessages(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // A response with no deleted ids means the user may delete none of them, so
                    // nothing is marked.
                    if (response.deleted == null || response.deleted.length <= 0) {
                        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, context.getString(R.string.delete_chat_messages_no_privileges_any), Toast.LENGTH_LONG).show());
                        return;
                    }

                    ConversationDataService.getInstance().markDeleted(response.deleted, deleted_at);
                    markMessagesDeleted(response.deleted, deleted_at);

                    new Handler(Looper.getMainLooper()).post(() -> {
                        for (Long c : response.deleted) {
                            View v = mMessagesToDeleted.get(c);
                            if (v == null) continue;
                            markViewDeleted(context, v, deleted_at);
                        }
                        toggleDeleting();
                        if (response.notDeleted != null && response.notDeleted.length > 0) {
                            Toast.makeText(context, context.getString(R.string.delete_chat_messages_no_privileges_some), Toast.LENGTH_LONG).show();
                        }
                    });

                    if (parent != null) {
                        parent.deleteMessages(chatMessageIds);
                    }
                }, throwable -> {
                    mCustomMessagesToDeleted.clear();
                    Snackbar.make(rootView, throwable.getLocalizedMessage(), Snackbar.LENGTH_LONG).show();
                });
    }

    /**
     * Sets the deletion time on the first mList message with each id, then broadcasts the
     * attachment ids found in those messages so the media gallery can drop them.
     */
    private void markMessagesDeleted(final Long[] chatMessageIds, final long deleted_at) {
        for (Long id : chatMessageIds) {
            for (ChatMessage message : mList) {
                if (message.getId() == id) {
                    message.setDeleted_at(deleted_at);
                    break;
                }
            }
        }

        notifyMediaGalleryAttachmentsDeleted(chatMessageIds);
    }

    /**
     * If the now deleted ChatMessages included Attachments, we want to notify MediaGalleryActivity
     * that those attachments have been deleted.
     *
     * @param chatMessageIds the ids of ChatMessages that have been deleted
     */
    private void notifyMediaGalleryAttachmentsDeleted(final Long[] chatMessageIds) {
        // The broadcast is sent even when no attachment matched, carrying an empty array.
        Context context = getContext();
        if (context == null) {
            return;
        }

        ArrayList<Long> attachmentIds = getAttachmentIds(chatMessageIds);
        Intent deletedIntent = new Intent("attachments_deleted");
        long[] array = new long[attachmentIds.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = attachmentIds.get(i);
        }
        deletedIntent.putExtra("deleted_attachment_ids", array);
        LocalBroadcastManager.getInstance(context).sendBroadcast(deletedIntent);
    }

    /**
     * Returns ids of attachments associated with ChatMessages specified by their ids.
     *
     * @param chatMessageIds ids of ChatMessages
     * @return list of attachment ids
     */
    private ArrayList<Long> getAttachmentIds(final Long[] chatMessageIds) {
        // Collects every matching message in mList that has an attachment.
        ArrayList<Long> ids = new ArrayList<>();
        for (Long id : chatMessageIds) {
            for (ChatMessage message : mList) {
                if (message.getId() == id && message.getAttachment() != null) {
                    ids.add(message.getAttachment().getId());
                }
            }
        }
        return ids;
    }

    /**
     * Changes an existing bubble into its deleted form: checkbox disabled, file, image and voice
     * views hidden, text replaced by the "deleted at" time. It also stops offering the context
     * menu. The "deleted" tag keeps onCreateContextMenu from copying that text.
     */
    private void markViewDeleted(final Context context,
                                 final View v,
                                 final long deleted_at) {
        View cb = v.findViewById(R.id.chatMessageCheckbox);
        View file = v.findViewById(R.id.chatMessageFile);
        View image = v.findViewById(R.id.chatMessageImage);
        TextView text = v.findViewById(R.id.chatMessageText);
        VoiceMessageView voiceMessageView = v.findViewById(R.id.voiceMessageView);
        if (cb != null) {
            cb.setEnabled(false);
        }
        if (file != null) {
            file.setVisibility(View.GONE);
        }
        if (image != null) {
            image.setVisibility(View.GONE);
        }
        if (voiceMessageView != null) {
            voiceMessageView.setVisibility(View.GONE);
        }
        if (text != null) {
            text.setVisibility(View.VISIBLE);
            text.setTag("deleted");
            text.setText(String.format(context.getString(R.string.text_deletedAt), TimeUtils.formatTimeHoursWithEndspace(context.getResources(), deleted_at)));
        }
        unregisterForContextMenu(v);
    }

    /**
     * Flips delete mode with nothing preselected.
     */
    private void toggleDeleting() {
        toggleDeleting(null, null);
    }

    /**
     * Flips delete mode and clears both selection maps. The input bar is hidden while selecting,
     * and the action bar is started or finished. Each message's checkbox is shown only when the
     * message is deletable. A given server id or custom id starts out checked. For example,
     * choosing delete on message 42 calls this with 42 and enters the mode with 42 selected.
     */
    private void toggleDeleting(final Long check, final String custom_check) {
        mDeleting = !mDeleting;
        getActivity().invalidateOptionsMenu();
        mMessagesToDeleted.clear();
        mCustomMessagesToDeleted.clear();
        binding.chatInputMainContainer.setVisibility(mDeleting ? View.GONE : View.VISIBLE);
        if (mDeleting) {
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionCallback);
        } else if (actionMode != null) {
            actionMode.finish();
        } else if(getActivity() instanceof ThreadActivity) {
            ((ThreadActivity) getActivity()).setDeletingModeOff();
        }
        int vcount = chatMainContainer.getChildCount();
        for (int i = 0; i < vcount; i++) {
            View v = chatMainContainer.getChildAt(i);
            CheckBox checkBox = v.findViewById(R.id.chatMessageCheckbox);
            // Date label views have no checkbox, so they are skipped.
            if (checkBox != null && v != null) {
                checkBox.setVisibility(mDeleting && canDelete(v) ?
                        View.VISIBLE :
                        View.GONE);
                if (check != null && check.equals(v.getTag())) {
                    checkBox.setChecked(true);
                    mMessagesToDeleted.put((Long) v.getTag(), v);
                } else if (custom_check != null && custom_check.equals(v.getTag())) {
                    checkBox.setChecked(true);
                    mCustomMessagesToDeleted.put((String) v.getTag(), v);
                } else {
                    checkBox.setChecked(false);
                }
            }
        }
    }

    /**
     * Android calls this after onCreateOptionsMenu each time the menu is shown, so the delete chat
     * visibility set here, from isUserAdmin, replaces the one set there.
     */
    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        MenuItem showUsersItem = menu.findItem(R.id.action_show_users);
        if (showUsersItem != null) {
            showUsersItem.setVisible(mChat.getType() == ChatType.GROUP || mChat.getType() == ChatType.GENERAL);
        }
        final MenuItem deleteChatsItem = menu.findItem(R.id.action_delete_chat);
        if (deleteChatsItem != null && mChat != null) {
            deleteChatsItem.setVisible(isUserAdmin());
            if (mChat.getType() == ChatType.ONE_TO_ONE) {
                deleteChatsItem.setTitle(R.string.action_delete_chat_oneToOne);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * The attendee load starts once the activity exists. Its results feed admin checks,
     * autocomplete and the attendee dialog.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey("chat")) {
            this.mChat = savedInstanceState.getParcelable("chat");
        }
        getChatAttendees();
        hideTopLoadingIndicator();
    }

    /**
     * Shows the received topic, or empty text for a null topic. It is ignored once the view is
     * gone.
     */
    @Override
    public void gotTopic(final Topic t) {
        if (binding == null) {
            return;
        }
        topic = t;
        binding.chatTopicViewTextView.setText(t == null ? "" : t.getText());
    }

    /**
     * Shows the network error description in place of the topic and reveals the retry button.
     */
    @Override
    public void gotTopicError(Throwable throwable) {
        if (binding != null) {
            binding.chatTopicViewRetryButton.setVisibility(View.VISIBLE);
            FragmentActivity activity = getActivity();
            if (activity != null) {
                String errorDesc = NetworkUtils.getNetworkErrorDescription(activity);
                binding.chatTopicViewTextView.setText(errorDesc);
            }
        }
    }

    /**
     * On success it reloads the topic and new messages (where the topic change message appears)
     * and collapses an expanded bar. On failure it shows a snackbar whose retry sends tmpTopic
     * again when one is stored.
     */
    @Override
    public void createTopicStatus(final Throwable error) {
        if (getActivity() == null) {
            return;
        }
        if (error == null) {
            ConversationDataService.getInstance().getTopic(mChat, this);
            getNewMessages(true);
            if (topicViewExpanded) {
                animateTopic();
            }
            return;
        }
        View v = getView();
        if (v != null) {
            Snackbar s = Snackbar.make(v, getString(R.string.error_topic_create), Snackbar.LENGTH_LONG);
            if (tmpTopic != null) {
                s.setAction(getString(R.string.action_retry), view ->
                        ConversationDataService.getInstance().createTopic(mChat, tmpTopic, this));
            }
            s.show();

        }
    }

    /**
     * A previous failure starts a new load. Because that load is asynchronous, the list stays
     * unavailable until it completes. Group chats get leave and, for editors, admin buttons.
     * Message chats offer adding users to the sender or to staff of the message's company.
     */
    public void onAttendeesClicked() {
        // Just in case we're trying again:
        if (attendeesLoadFailed) {
            attendeesLoadFailed = false;
            getChatAttendees();
        }
        if (!attendeesLoaded) {
            if (getView() != null) {
                Snackbar.make(getView(), getString(R.string.error_attendees_loading), Snackbar.LENGTH_LONG)
                        .show();
            }
            return;
        }
        View view = getLayoutInflater().inflate(R.layout.dialog_chat_userlist, null, false);
        setUpAttendeesListing(view, R.id.recyclerView);
        final ThemeColorDialogBuilder dialog = new ThemeColorDialogBuilder(getActivity());
        dialog.setTitle(getString(R.string.attendees_dialog_title)).setView(view);
        if (mChat.getType() == ChatType.GROUP) {
            if (groupData != null && groupData.isEditPrivileges()) {
                dialog.setNeutralButton(getString(R.string.chat_admin_controls), (dialog1, which) -> showAdminControlsDialog());
            }
            dialog.setNegativeButton(getString(R.string.leave_chat), (dialog1, which) -> leaveChatIfConfirmed());
        } else if (mChat.getType() == ChatType.MESSAGE) {
            Alarm alarm = AlarmDataService.getInstance().getWithId(mChat.getId());
            String myUserName = PreferencesHelper.getUsersName(getActivity());
            if (alarm != null && myUserName != null) {
                if (alarm.getSender().equals(myUserName) || PermissionUtils.hasStaffPermissionsForCompany(
                        getActivity(), alarm.getCompanyId())) {
                    dialog.setNeutralButton(getString(R.string.dialog_action_add_users), (dialog1, which) -> showAddUsersDialog());
                }
            }
        }
        dialog.show();
    }

    /**
     * In natural portrait rotation only the input bar is padded for navigation and input insets.
     * Other rotations also pad the topic bar and, for cutouts, the message list.
     */
    private void setUpEdgeToEdge() {
        if (getActivity() == null) {
            return;
        }
        if (DeviceUtils.getDisplayRotation(getActivity()) == Surface.ROTATION_0) {
            InsetsUtils.Companion.setZeroViewPadding(getActivity().findViewById(R.id.chatTopicView));
            InsetsUtils.Companion.setZeroViewPadding(getActivity().findViewById(R.id.chatScrollView));
            InsetsUtils.Companion.setContentBottomPaddingInRespectToNavigationAndInputs(getActivity().findViewById(R.id.chatInputMainContainer));
        } else {
            InsetsUtils.Companion.setContentPaddingInRespectToNavigationBar(getActivity().findViewById(R.id.chatTopicView));
            InsetsUtils.Companion.setContentPaddingInRespectToNavigationBar(getActivity().findViewById(R.id.chatInputMainContainer));
            InsetsUtils.Companion.setContentPaddingInRespectToNavigationAndCutouts(getActivity().findViewById(R.id.chatScrollView), getActivity());
        }
    }

    /**
     * Builds the admin dialog anew each time. Grant lists basic users in the data controller
     * company, and revoke lists admins but refuses when only one is left. Disabled buttons are
     * only drawn in the disabled color and still show their toast when tapped. The company change
     * button appears only for the owner inside the data controller company when more than one
     * company is active.
     */
    private void showAdminControlsDialog() {
        closeAdminControlsDialog();

        Context context = getContext();
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_chat_admin_controls, null);
        if (dialogView == null || context == null || groupData == null) {
            return;
        }

        Button grantButton = dialogView.findViewById(R.id.grantButton);
        grantButton.setOnClickListener(v -> {
            List<ChatUser> users = getBasicUsersInDataCompany();
            if (users.isEmpty()) {
                Toast.makeText(getActivity(), R.string.no_users_in_data_company, Toast.LENGTH_LONG).show();
                return;
            }
            showAdminPrivilegesUserSelectDialog(users, getString(R.string.grant_privileges), true);
        });
        int normalTextColor = ThemeUtils.getThemeBackgroundColor(context);
        int disabledTextColor = context.getColor(R.color.done_text_color_disabled);
        if (getBasicUsersInDataCompany().isEmpty()) {
            grantButton.setTextColor(disabledTextColor);
        } else {
            grantButton.setTextColor(normalTextColor);
        }

        Button revokeButton = dialogView.findViewById(R.id.revokeButton);
        revokeButton.setOnClickListener(v -> {
            List<ChatUser> admins = getAdmins();
            if (admins.size() <= 1) {
                Toast.makeText(getActivity(), R.string.group_chat_must_have_at_least_one_admin, Toast.LENGTH_LONG).show();
                return;
            }
            showAdminPrivilegesUserSelectDialog(admins, getString(R.string.revoke_privileges), false);
        });
        if (getAdmins().size() > 1) {
            revokeButton.setTextColor(normalTextColor);
        } else {
            revokeButton.setTextColor(disabledTextColor);
        }

        Button addUsersButton = dialogView.findViewById(R.id.addUsersButton);
        addUsersButton.setOnClickListener(v -> showAddUsersDialog());
        addUsersButton.setTextColor(normalTextColor);

        Button removeUsersButton = dialogView.findViewById(R.id.removeUsersButton);
        removeUsersButton.setOnClickListener(v -> showRemoveUsersDialog());
        removeUsersButton.setTextColor(normalTextColor);

        ListCompany[] activeCompanies = UserResponse.activeCompanies(context);
        Button changeDataCompanyButton = dialogView.findViewById(R.id.changeDataCompanyButton);
        if (groupData.isChatOwnerAndInDataControllerCompany() && activeCompanies.length > 1) {
            changeDataCompanyButton.setOnClickListener(v -> {
                showCompanySelectorDialog(context, activeCompanies);
                // The admin dialog is dismissed while the selector is open. The selector's
                // dismissed callback shows it again.
                adminControlsDialog.dismiss();
            });
            changeDataCompanyButton.setTextColor(normalTextColor);
        } else {
            changeDataCompanyButton.setVisibility(View.GONE);
        }

        adminControlsDialog = new ThemeColorDialogBuilder(context).setView(dialogView).setTitle(R.string.chat_admin_controls).create();
        adminControlsDialog.show();
    }



    /**
     * Request code passed to AddContactDialog and matched in contactsResult.
     */
    private static final int ACTIVITY_USERLIST_RESULT = 5;


    /**
     * Position of the admin header in the attendee list, used whenever admins exist.
     */
    private static final int INDEX_ADMINS = 0;
    /**
     * View types of the attendee list: section header rows and user rows.
     */
    private static final int ITEM_TYPE_HEADER = 1;
    private static final int ITEM_TYPE_DATA = 2;


    /**
     * This class is used to signify a message flow that is consequent to the fragment
     * (that it belongs to) being detached from the activity while the flow was running.
     */
    class FragmentNotAttachedException extends Exception {
    }

    /**
     * Safe to call when the dialog was never created.
     */
    private void closeAdminControlsDialog() {
        if (adminControlsDialog != null) adminControlsDialog.dismiss();
    }

    /**
     * Choosing the current company does nothing. Otherwise the change is sent, and on success
     * groupData is cleared and fetched again, which updates the subtitle and menu. The request is
     * added to compositeDisposable so onDestroyView cancels it.
     */
    private void showCompanySelectorDialog(Context context, ListCompany[] companies) {
        final CompanySelectorDialog.Callback callback = new CompanySelectorDialog.Callback() {

            @Override
            public void selected(ListCompany company) {
                if (groupData.getDataControllerCompanyId() == company.getId()) return;

                final SetChatDataControllerRequest request = new SetChatDataControllerRequest(company.getId(), mChat.getGroupId());
                final Disposable disposable = RetrofitClient.getInstance(context).getApi()
                        .setChatDataController(request)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                response -> {
                                    groupData = null;
                                    getGroupData();

                                    Toast.makeText(context, R.string.chat_company_changed, Toast.LENGTH_SHORT).show();
                                },
                                e -> Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show()
                        );

                compositeDisposable.add(disposable);
            }

            @Override
            public void dismissed() {
                adminControlsDialog.show();
            }
        };

        CompanySelectorDialog.show(context, companies, groupData.getDataControllerCompanyId(), R.string.select_company, callback);
    }


    /**
     * The selected users return through contactsResult with ACTIVITY_USERLIST_RESULT.
     */
    private void showAddUsersDialog() {
        new AddContactDialog(getActivity(), this, this.mAttendees, ACTIVITY_USERLIST_RESULT);
    }

    /**
     * Lists every attendee for removal, with select-all allowed. A selection that includes every
     * current admin is refused, so the chat keeps at least one admin.
     */
    private void showRemoveUsersDialog() {
        final Context context = getContext();
        if(context==null) {
            return;
        }
        final SimpleMultiSelectionDialog.Callback callback = users -> {
                if (users.containsAll(this.getAdmins())) {
                    Toast.makeText(context, R.string.group_chat_must_have_at_least_one_admin, Toast.LENGTH_LONG).show();
                    return;
                }
                removeUsersFromChat(extractUserIds(users));
        };

        final CharSequence[] attendeeNames = extractChatUserNames(mAttendees);

        SimpleMultiSelectionDialog dialog = new SimpleMultiSelectionDialog<>(context, mAttendees, attendeeNames, callback);
        dialog.setTitle(getString(R.string.remove_users_from_chat));
        dialog.setCanSelectAll(true);
        dialog.show();
    }

    /**
     * Select-all is offered only when granting. The selected ids go to setAdminRightsTo.
     */
    private void showAdminPrivilegesUserSelectDialog(List<ChatUser> candidates, String title, boolean grantPrivileges) {
        final Context context = getContext();
        if(context == null) {
            return;
        }

        final SimpleMultiSelectionDialog.Callback callback = users -> setAdminRightsTo(extractUserIds(users), grantPrivileges);
        final CharSequence[] attendeeNames = extractChatUserNames(candidates);

        SimpleMultiSelectionDialog dialog = new SimpleMultiSelectionDialog<>(context, candidates, attendeeNames, callback);
        dialog.setTitle(title);
        dialog.setCanSelectAll(grantPrivileges);
        dialog.show();
    }

    /**
     * Ids are in the same order as the given users.
     */
    private long[] extractUserIds(final List<ChatUser> users) {
        final long[] selectedUserIds = new long[users.size()];
        for (int i = 0; i < users.size(); i++) {
            selectedUserIds[i] = users.get(i).getId();
        }
        return selectedUserIds;
    }

    /**
     * Display names in the same order as users, ready for a multi-selection dialog.
     */
    private CharSequence[] extractChatUserNames(final List<ChatUser> users) {
        final int attendeeCount = users.size();
        final CharSequence[] attendeeNames = new CharSequence[attendeeCount];
        for(int i = 0; i < attendeeCount; i++) {
            attendeeNames[i] = getUserDisplayNameForAttendeesList(users.get(i));
        }
        return attendeeNames;
    }

    /**
     * Alias-formatted name, with a star appended for group admins.
     */
    private CharSequence getUserDisplayNameForAttendeesList(final ChatUser chatUser) {
        final CharSequence userName = Utils.makeAlias(chatUser.getName(), chatUser.getChatAlias());
        if(chatUser.isGroupAdmin()) {
            return userName + " ☆";
        } else {
            return userName;
        }
    }

    /**
     * Flattens admins and basic users into one list, with a null entry as each section header. For
     * example, two admins and three users give [null, a1, a2, null, u1, u2, u3] with headers at 0
     * and 3. With no admins, the users header moves to 0 and the admin index stays -1.
     */
    private void setUpAttendeesListing(View rootview, int resourceOfListing) {
        final List<ChatUser> admins = getAdmins();
        final List<ChatUser> normalUsers = getBasicUsers();

        // Tag used to find the row TextView again when binding.
        final int TAG_TEXT = 123;
        RecyclerView attendeesListView = rootview.findViewById(resourceOfListing);
        List<Object> allItems = null;
        int adminsIndex = -1;
        int usersIndex = -1;

        final int adminCount = admins.size();
        final int normalUsersCount = normalUsers.size();
        final Context context = getContext();
        allItems = new ArrayList<>();

        if(adminCount > 0) {
            adminsIndex = INDEX_ADMINS;
            allItems.add(null); //header
            allItems.addAll(admins);
        }

        if(normalUsersCount > 0) {
            usersIndex = allItems.size();
            allItems.add(null); //header
            allItems.addAll(normalUsers);
        }


        attendeesListView.setLayoutManager(new LinearLayoutManager(getContext()));
        final int adminHeaderIndex = adminsIndex;
        final int userHeaderIndex = usersIndex;
        final List finalAttendeeList = allItems;

        // Header rows get bold italic text and a top margin. The text comes from whichever stored
        // header index the position matches.
        attendeesListView.setAdapter(new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
                final TextView chatUserView = new TextView(context);
                chatUserView.setTag(TAG_TEXT);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                int margin = DeviceUtils.dpToPx(8);

                if(viewType == ITEM_TYPE_HEADER) {
                    chatUserView.setTypeface(null, Typeface.BOLD_ITALIC);
                    chatUserView.setTextColor(ContextCompat.getColor(context, R.color.almost_black));
                    layoutParams.setMargins(0, margin, 0, margin);
                } else {
                    layoutParams.setMargins(0, 0, 0, margin);
                }

                chatUserView.setLayoutParams(layoutParams);

                return new RecyclerView.ViewHolder(chatUserView) {};
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
                final TextView chatuserView = viewHolder.itemView.findViewWithTag(TAG_TEXT);
                final ChatUser chatUser = (ChatUser) finalAttendeeList.get(i);

                if(chatUser == null) {
                    if(adminHeaderIndex != -1 && i == adminHeaderIndex) {
                        chatuserView.setText(context.getString(R.string.admins));
                    } else if(userHeaderIndex != -1 && i == userHeaderIndex) {
                        chatuserView.setText(context.getString(R.string.users));
                    }
                } else {
                    chatuserView.setText(getUserDisplayNameForAttendeesList(chatUser));
                }
            }

            @Override
            public int getItemCount() {
                return finalAttendeeList.size();
            }

            @Override
            public int getItemViewType(int position) {
                if(position == adminHeaderIndex || position == userHeaderIndex) {
                    return ITEM_TYPE_HEADER;
                } else {
                    return ITEM_TYPE_DATA;
                }
            }
        });
    }

    /**
     * Attendees flagged as group admin, in attendee order.
     */
    private List<ChatUser> getAdmins() {
        final List<ChatUser> admins = new ArrayList<>();
        for (ChatUser chatUser : mAttendees) {
            if(chatUser.isGroupAdmin()) {
                admins.add(chatUser);
            }
        }
        return admins;
    }

    /**
     * Attendees that are not group admins, in attendee order.
     */
    private List<ChatUser> getBasicUsers() {
        final List<ChatUser> basicUsers = new ArrayList<>();
        for (ChatUser chatUser : mAttendees) {
            if(!chatUser.isGroupAdmin()) {
                basicUsers.add(chatUser);
            }
        }
        return basicUsers;
    }

    /**
     * Basic users inside the data controller company, the only users that can be granted admin
     * rights.
     */
    private List<ChatUser> getBasicUsersInDataCompany() {
        final List<ChatUser> basicUsers = new ArrayList<>();
        for (ChatUser basicUser : getBasicUsers()) {
            if(basicUser.isInDataControllerCompany()) {
                basicUsers.add(basicUser);
            }
        }
        return basicUsers;
    }

    /**
     * Sends the grant or revoke for all given ids. On success, attendees reload and the attendee
     * list opens again. If the current user was among the ids, group data is fetched again so the
     * admin menu item follows the new rights.
     */
    private void setAdminRightsTo(final long[] userIds, boolean isNowAdmin) {
        final Disposable disposable = RetrofitClient.getInstance(getContext()).getApi()
                .manageGroupChatAdmin(new ManageGroupChatAdminRequestModel(mChat.getGroupId(), userIds, isNowAdmin))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        (result) -> {
                            getChatAttendees(true);
                            final Context context = getContext();
                            if(context != null) {
                                boolean hasChangedSelfPrivileges = false;
                                final long myId = PreferencesHelper.getUserId(context);
                                for (long userId : userIds) {
                                    if(myId == userId) {
                                        hasChangedSelfPrivileges = true;
                                        break;
                                    }
                                }
                                if(hasChangedSelfPrivileges) {
                                    /*
                                    If privileges of the user himself changed we need to
                                    re-download the group data, otherwise the option to
                                    manage admin rights might remain invisible,
                                    even for the new admins.
                                     */
                                    getGroupData();
                                }
                            }

                            final String message = isNowAdmin? getString(R.string.admin_privileges_granted) : getString(R.string.admin_privileges_revoked);
                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                        },
                        (error) -> {
                            Timber.w(error, "Failed to set admin privileges!");
                            Toast.makeText(getContext(), getString(R.string.error_chat_admin_privileges_change), Toast.LENGTH_SHORT).show();
                        }
                );

        compositeDisposable.add(disposable);
    }

    /**
     * Looks the current user up in mAttendees. It returns false before attendees load or when the
     * user is not listed.
     */
    private boolean isUserAdmin() {
        for (ChatUser chatUser : this.mAttendees) {
            if(chatUser.getId() == mUserId) {
                return chatUser.isGroupAdmin();
            }
        }
        return false;
    }
    /**
     * Asks for confirmation before the user removes only themselves.
     */
    private void leaveChatIfConfirmed() {
        final Context context = getContext();
        if(context == null) {
            return;
        }
        new ThemeColorDialogBuilder(context)
                .setTitle(R.string.confirm_leave_chat)
                .setPositiveButton(R.string.yes, (dialog, which) -> leaveChat())
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    /**
     * Leaving is removing a one-element list holding the current user.
     */
    private void leaveChat() {
        removeUsersFromChat(new long[] {mUserId});
    }

    /**
     * Ignores an empty id list or a detached fragment. If the current user is among the ids, a
     * successful removal finishes the activity. The "left chat" wording is used only when the user
     * was the sole id. For example, ids {me, 7} finish the activity with the "users removed"
     * message. Otherwise attendees reload.
     */
    private void removeUsersFromChat(final long[] userIds) {
        final Activity activity = getActivity();
        if(activity == null || userIds.length == 0) {
            return;
        }

        final boolean isUserRemovingItself = containsUserItself(userIds);
        final boolean isLeaving = isUserRemovingItself && userIds.length == 1;
        final RemoveUsersFromChatRequest requestModel = new RemoveUsersFromChatRequest(mChat.getGroupId(), userIds);
        final Disposable disposable= RetrofitClient.getInstance(activity).getApi()
                .removeUsersFromChat(requestModel)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        model -> {
                            if(model.isOK()) {
                                if(isUserRemovingItself) {
                                    /*
                                     Since the user has been removed we don't
                                     want to open this chat again.
                                     */
                                    activity.finish();
                                } else {
                                    getChatAttendees(true);
                                }
                                Toast.makeText(activity, isLeaving? getString(R.string.left_chat) : getString(R.string.users_removed_from_chat), Toast.LENGTH_SHORT).show();
                            } else {
                                Timber.w(model.getError());
                                Toast.makeText(activity, isLeaving? getString(R.string.error_leaving_chat) : getString(R.string.error_remove_one_or_more_users_from_chat), Toast.LENGTH_LONG).show();
                            }
                        },
                        error -> {
                            Timber.w(error, "Failed to remove users from the chat!");
                            final String errorMessage = isLeaving ? getString(R.string.error_leaving_chat) : getString(R.string.error_remove_users_from_chat);
                            Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                        }

                );
        compositeDisposable.add(disposable);
    }

    /**
     * Linear search for the current user's id.
     */
    private boolean containsUserItself(final long[] userIds) {
        for (long userId : userIds) {
            if(userId == mUserId) {
                return true;
            }
        }
        return false;
    }

	@Override
	public void contactsResult(List<User> userList, int reqCode) {
		// Only ACTIVITY_USERLIST_RESULT is handled. Success and failure both reload attendees and
		// new messages, where any added-user info messages appear. Completion closes the admin
		// dialog.
		switch (reqCode) {
			case ACTIVITY_USERLIST_RESULT:

                RetrofitClient.getInstance(getActivity()).getApi()
						.addUsersToChat(new AddUsersToChatRequestModel(mChat.getId(), mChat.getGroupId(), userList))
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(model -> {
							getChatAttendees();
							getNewMessages(false);
						}, error -> {
							try {
							    final View view = getView();
							    if (view != null)
							    Snackbar.make(view, getString(R.string.error_add_user_failed), Snackbar.LENGTH_LONG).show();

							    getChatAttendees();
								getNewMessages(false);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}, this::closeAdminControlsDialog);
				break;
		}
	}

		/**
		 * Rebuilds the chat from a full list. It clears the container and all three tracking
		 * lists, adds a date label for the first message, then adds each unexpired message with a
		 * label where the next message's date differs. Expired messages are marked deleted in the
		 * database. The floating label starts at the first date, or "today" when there is none,
		 * and the chat scrolls to the bottom.
		 */
		private void initChatMessages(final List<ChatMessage> input) {
			chatMainContainer.removeAllViews();
			mList.clear();
			mTimeStamps.clear();
			mDateStamps.clear();
			final int length = input.size();

			if (!input.isEmpty()) {
				addTimestamp(input.get(0), false);
				mHasTopTimestamp = true;
			}

            final List<ChatMessage> expiredMessages = new ArrayList<>();

			for (int index = 0; index < length; index++) {
				final ChatMessage currentMsg = input.get(index);

                // Expired messages are kept out of mList and the view, and collected for the
                // database update.
                if(mChat.isMessageExpired(currentMsg, getContext())) {
                    expiredMessages.add(currentMsg);
                } else {
                    final ChatMessage previousMsg = index > 0 ? input.get(index - 1) : null;
                    final ChatMessage nextMsg = (index < length - 1 ? input.get(index + 1) : null);

                    // --------------------------
                    // CONFIGURE MESSAGE
                    // --------------------------
                    try {
                        // A detached fragment throws here. The exception is printed and the
                        // message still goes into mList.
                        final View newView = inflateChatMessage(currentMsg, previousMsg);
                        final TextView timeStamp = newView.findViewById(R.id.chatMessageTime);
                        mTimeStamps.add(timeStamp);
                        chatMainContainer.addView(newView);
                    } catch (FragmentNotAttachedException e) {
                        e.printStackTrace();
                    }

                    mList.add(currentMsg);

                    // --------------------------
                    // CONFIGURE TRAILING TIMESTAMP MESSAGE
                    // --------------------------
                    // If both messages were sent on different dates
                    if (nextMsg != null) {
                        // The label for the next message's date goes after the current message and
                        // before the next one.
                        if (NotEqualDate(currentMsg, nextMsg))
                            addTimestamp(nextMsg, false);
                    }
                }
			}

			if (mDateStamps.size() == 0) {
				binding.currentScrollDateLabel.setText(getString(R.string.today));
			} else {
				binding.currentScrollDateLabel.setText(mDateStamps.get(0).getText());
			}

			// hasExpiredMessages decides whether initialReveal shows the expired notice.
			if (expiredMessages.size() > 0) {
			    hasExpiredMessages = true;
			    deleteMessagesFromDatabase(expiredMessages);
            } else {
			    hasExpiredMessages = false;
            }

			initialScrollDown();
		}



	/**
	 * An empty box shows the "hold down to record" hint, which is what a quick tap on the
	 * microphone reaches. Otherwise the box is cleared and the text is shown as pending, then
	 * sent.
	 */
	public void sendNormalChat() {
		String textMessage = binding.chatTextInputBox.getText().toString().trim();
		if (textMessage.equals("")) {
			Toast.makeText(getContext(), getString(R.string.chat_hold_down_to_record), Toast.LENGTH_SHORT).show();
			return;
		}

		binding.chatTextInputBox.setText("");
		ChatMessage newMsg = makeMessage(textMessage);
		sendMessage(newMsg);
		binding.chatScrollView.setMaxYrangeZero();
	}




	/**
	 * Messages with a local file are sent as an upload. Others are posted, with their pending view
	 * found by custom id. Success stores the server id, time and SENT status, retags the view with
	 * the id, clears the custom id and applies the thread color. Failure marks ERROR, shows a
	 * network-dependent toast and reveals a resend button that calls this method again.
	 */
	public void sendMessage(final ChatMessage message) {
		if (message == null) return;

        if(message.getFile() != null) {
            sendFile(message.getFile(), message);
            return;
        }

		Timber.d("Sending chat message to chat id " + mChat.getId());

		if (mRetrofitClient == null)
			mRetrofitClient = RetrofitClient.getInstance(getContext());

		final SendChatMessageRequest requestModel = new SendChatMessageRequest(mChat, message);
		// makeMessage tagged the view with the custom id. A resend still finds it because success
		// is what replaces the tag.
		final View messageView = chatMainContainer.findViewWithTag(message.getCustomId());

		if (messageView != null) {
			final View progress = messageView.findViewById(R.id.chatMessageSending);
			if (progress != null) {
				progress.setVisibility(View.VISIBLE);
			}
		}

		mRetrofitClient.getApi().sendChatMessage(requestModel)
				.compose(bindToLifecycle())
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(model -> {
					message.setId(model.getId());
					message.setTime(model.getTime());
					message.setStatus(ChatMessage.Status.SENT);
					updateMessageStatusIcon(messageView, message.getStatus());
					if (messageView != null) {
						// Retagging with the server id lets later lookups by id, such as deletion,
						// thread updates and duplicate removal in getNewMessages, find this view.
						messageView.setTag(model.getId());

						CheckBox checkbox = (CheckBox) messageView.findViewById(R.id.chatMessageCheckbox);
						if (checkbox != null) checkbox.setEnabled(true);

						final View progress = messageView.findViewById(R.id.chatMessageSending);
						if (progress != null) {
							progress.setVisibility(View.GONE);
						}

						final ImageButton button = messageView.findViewById(R.id.chatMessageResend);
						if (button != null)
							button.setVisibility(View.GONE);
					}

					// Clearing the custom id marks the message as confirmed for getNewMessages,
					// which then can use its id as a starting point.
					message.setCustomId(null);
					if (model.getThreadColor() != null)
						message.setThreadColor(model.getThreadColor());


					if (messageView != null) {
						View threadIndicatorView = messageView.findViewById(R.id.threadIndicator);
						if (threadIndicatorView != null)
							setThreadIndicator(getMessageThreadColorHex(message, null), threadIndicatorView);
					}


					if (message.getAttachment() != null)
					    scrollDown();

					// The first reply in a thread makes the parent's copy of the thread message
					// show the thread color.
					if (mThread > 0)
						setThreadToParentMessage(mThread, model.getThreadColor());

					Timber.d("Success, message sent.");
				}, error -> {
					message.setStatus(ChatMessage.Status.ERROR);
					updateMessageStatusIcon(messageView, message.getStatus());
					if (getContext() == null) {
						Timber.e(error, "Null context");
						return;
					}

					// In local data mode only the generic network description is shown. Otherwise
					// the toast describes the specific error.
					if (ConversationDataService.getInstance().IsLocalData())
						Toast.makeText(getContext(), NetworkUtils.getNetworkErrorDescription(getContext()), Toast.LENGTH_LONG).show();
					else {
						Toast.makeText(getContext(), NetworkUtils.getErrorDescription(getContext(), error), Toast.LENGTH_SHORT).show();
						Timber.w(error, "Error sending message");
					}
					if (messageView != null) {
						View progress = messageView.findViewById(R.id.chatMessageSending);
						if (progress != null) {
							progress.setVisibility(View.GONE);
						}

						ImageButton button = messageView.findViewById(R.id.chatMessageResend);
						if (button != null) {
							messageView.setClickable(true);
							button.setVisibility(View.VISIBLE);
							// The listener is attached only once, so repeated failures do not
							// stack listeners.
							if (!button.hasOnClickListeners())
								button.setOnClickListener(view -> {
								    button.setVisibility(View.GONE);
								    sendMessage(message);
                                });
						}
					}

				}, () -> ChatListFragment.shouldRefresh = true);
	}

	//region Media

	public void onAttachFileClicked() {
        // The file picker result arrives in onFileReady.
        dispatchSelectFileIntent();
	}





	/**
	 * Decodes the photo at reduced size: inSampleSize 2 when the memory class is at least 128 MB,
	 * otherwise 8. For example, a 4000x3000 photo becomes 2000x1500 or 500x375. It turns the
	 * bitmap by the EXIF orientation, writes it back over the original path, and uploads that
	 * file.
	 */
	protected void onPhotoReady(final String photoPath) {
        Bitmap photo = null;

        final ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        final int memClass = activityManager != null? activityManager.getMemoryClass() : 0;

        // Devices with more memory get a less downsampled image
        if(memClass >= 128) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            photo = BitmapFactory.decodeFile(photoPath, options);
        } else {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 8;
            photo = BitmapFactory.decodeFile(photoPath, options);
        }

		ExifInterface exifInterface;
		try {
			exifInterface = new ExifInterface(photoPath);

			// Only 90, 180 and 270 degree orientations are turned. Any other value leaves the
			// bitmap as decoded.
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_UNDEFINED);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
				photo = FileUtils.rotateImage(photo, 90);
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
				photo = FileUtils.rotateImage(photo, 180);
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
				photo = FileUtils.rotateImage(photo, 270);

		} catch (IOException e) {
			Timber.e(e, "An error occurred.");

			// When the EXIF data cannot be read, the bitmap is discarded before the save.
			photo = null;
		}

		FileUtils.saveBitmapToFile(photo, photoPath);
		sendFile(new File(photoPath), null);
	}




    /**
     * Photos are downscaled and rotated first, other files upload unchanged. requestCode is not
     * used.
     */
    @Override
    void onFileReady(int requestCode, String filePath, boolean isPhoto) {
        if(isPhoto) {
            onPhotoReady(filePath);
        } else {
            final File file = new File(filePath);
            sendFile(file, null);
        }
    }




	//endregion

	//region Helpers

	/**
	 * Helper to set the style to italic
	 */
	public static CharSequence setTextStyleItalic(CharSequence source)
	{
	    // Applies one italic span over the whole text, with flags 0.
	    StyleSpan iss=new StyleSpan(android.graphics.Typeface.ITALIC);
	    SpannableString sb = new SpannableString(source);
	    sb.setSpan(iss, 0, source.length(), 0);

	    return sb;
	}

    /**
	 *
	 * Compare the two chat messages if
	 * both are sent on the same date.
	 *
	 * @return true if it is not equal, otherwise false
	 */
	private boolean NotEqualDate(final ChatMessage A, final ChatMessage B) {
		// Compares the formatted date strings of both messages, so two times count as one date
		// exactly when TimeUtils.formatDate renders them the same. A null B counts as the same
		// date.
		final String mTimeMessageA = TimeUtils.formatDate(getResources(), A.getTime());
		if (B != null) {
			final String mTimeMessageB = TimeUtils.formatDate(getResources(), B.getTime());
			return !mTimeMessageA.equals(mTimeMessageB);
		}

		return false;
	}

	//endregion


    private void addTimestamp(final ChatMessage next, final boolean addToStart) {
        // Inflates a date label for the given message's time, tags the root "timestamp" and adds
        // it at the top or bottom of the container. The inner TextView goes into mDateStamps at
        // the same end, so both stay in the same order. While info messages are filtered, labels
        // left with nothing below are hidden again.
        View v = View.inflate(getActivity(), R.layout.chat_time_stamp, null);
        final TextView dateStamp = (TextView) v.findViewById(R.id.dateStamp);

        dateStamp.setText(TimeUtils.formatDateWithEndSpace(getResources(), next.getTime()));

        v.setTag("timestamp");
        ThemeUtils.setThemeColorToTextView(getContext(), dateStamp);

        if (addToStart) {
            mDateStamps.add(0, dateStamp);
            chatMainContainer.addView(v, 0);
        } else {
            mDateStamps.add(dateStamp);
            chatMainContainer.addView(v);
        }

        if (isFilteringInfoMessages) {
            hideUnnecessaryTimestamps();
        }
    }

    /**
     * Builds the view for one message. Info types get a single italic line. Own messages get a
     * theme-colored sent bubble, and others a received bubble that is highlighted for keywords and
     * shows the sender when shouldShowSenderName allows. Deleted messages stop early as a "deleted
     * at" line. Attachments become an image, voice or file view, and location messages a map
     * thumbnail. The view gets a context menu and a click handler that toggles delete selection.
     */
    private View inflateChatMessage(final ChatMessage message, final ChatMessage previousMessage) throws FragmentNotAttachedException {
        Context c = getContext();
        Activity activity = getActivity();
        if (activity == null) {
            throw new FragmentNotAttachedException();
        }

        if (message.getType().infoMessage()) {
            return inflateInfoMessage(activity, message);
        }

        final View v;
        boolean isSentMessage = isOwnMessage(message);

        if (isSentMessage) {
            v = View.inflate(activity, R.layout.chat_bubble_sent, null);
            ThemeUtils.setThemeColorToDrawable(((View) v.findViewById(R.id.chatMessageContent)).getBackground(), c);
            setSentTimeAndStatusColorOnCustomTheme(v);
        } else {
            v = View.inflate(activity, R.layout.chat_bubble_received, null);
            Drawable background = (v.findViewById(R.id.chatMessageBackground)).getBackground();
            if (Utils.isHighlighted(mKeywords, message.getText())) {
                background.setTint(activity.getColor(R.color.highlight_background));
            } else {
                background.setTint(activity.getColor(R.color.white));
            }

            TextView sender = (TextView) v.findViewById(R.id.chatMessageSender);

            if (shouldShowSenderName(message, previousMessage)) {
                sender.setText(getSenderAlias(message));
                sender.setVisibility(View.VISIBLE);
            } else {
                sender.setVisibility(View.GONE);
            }
        }
        View threadIndicator = v.findViewById(R.id.threadIndicator);
        String colorHex = getMessageThreadColorHex(message, previousMessage);
        setThreadIndicator(colorHex, threadIndicator);

        final File messageFile = message.getFile();
        final Attachment attachement = message.getAttachment();
        final TextView file = ((TextView) v.findViewById(R.id.chatMessageFile));
        final ImageView image = ((ImageView) v.findViewById(R.id.chatMessageImage));
        final VoiceMessageView voiceMessageView = ((VoiceMessageView) v.findViewById(R.id.voiceMessageView));
        final TextView content = ((TextView) v.findViewById(R.id.chatMessageText));
        final TextView time = ((TextView) v.findViewById(R.id.chatMessageTime));
        final CheckBox check = ((CheckBox) v.findViewById(R.id.chatMessageCheckbox));
        final ProgressBar sending = ((ProgressBar) v.findViewById(R.id.chatMessageSending));

        time.setText(TimeUtils.formatTimeHoursWithEndspace(getResources(), message.getTime()));

        // Pending messages are tagged with the String custom id and confirmed ones with the Long
        // server id. Many lookups and canDelete rely on this type difference.
        if (message.getCustomId() == null) {
            v.setTag(message.getId());
        } else {
            v.setTag(message.getCustomId());
        }

        // Deleted messages return before the context menu and click listener are set up, so they
        // cannot be selected or copied.
        if (message.getDeleted_at() != 0) {
            check.setEnabled(false);
            file.setVisibility(View.GONE);
            image.setVisibility(View.GONE);
            voiceMessageView.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
            content.setTag("deleted");
            content.setText(String.format(getString(R.string.text_deletedAt), TimeUtils.formatTimeHoursWithEndspace(getResources(), message.getDeleted_at())));
            return v;
        } else if (attachement != null) {
            Timber.d("Attachment found id: " + String.valueOf(attachement.getId()));
            if (FileUtils.isImageFile(attachement.getName())) {
                final boolean savingToPublicStorageAllowed = PermissionUtils
                        .isSavingToPublicStorageAllowedForItem(activity, mChat.getCompanyId());
                // The attachment is stored before the viewer opens, so onResume can reopen it
                // after a configuration change.
                image.setOnClickListener(v1 -> {
                    mAttachment = attachement;
                    mImageViewerDialog = ImageViewerDialog.create(activity, attachement, savingToPublicStorageAllowed);
                    mImageViewerDialog.setOnCancelListener(dialog -> {
                        mAttachment = null;
                        mImageViewerDialog = null;
                    });
                    mImageViewerDialog.show();
                });

                // Builds the long-press menu from optional entries and records each entry's index.
                // With no thread set and saving allowed it is [thread, save, delete, cancel] with
                // indexes 0, 1, 2. Inside a thread without saving only [cancel] remains and every
                // index is -1. Cancel matches no index, so it only closes the menu.
                image.setOnLongClickListener(v12 -> {
                    final Activity activity1 = getActivity();
                    if (activity1 == null) {
                        return false;
                    }

                    List<String> items = new ArrayList<>();

                    int threadIndex = -1;
                    if (mThread < 1) {
                        threadIndex = 0;
                        items.add(getString(R.string.thread));
                    }

                    int saveItemIndex = -1;
                    if (savingToPublicStorageAllowed) {
                        saveItemIndex = items.size();
                        items.add(getString(R.string.item_image_save));
                    }

                    // remember that after adding threadIndex and saveItemIndex
                    // we cannot change it (unless we add more options)
                    int deleteIndex = -1;
                    if (mThread < 1) {
                        deleteIndex = items.size();
                        items.add(getString(R.string.delete_chat_messages));
                    }

                    items.add(getString(R.string.cancel));
                    CharSequence[] items_array = new CharSequence[items.size()];
                    items.toArray(items_array);

                    final int threadItemIndex = threadIndex;
                    final int saveItemIndex1 = saveItemIndex;
                    final int deleteItemIndex = deleteIndex;

                    new ThemeColorDialogBuilder(activity1).setItems(items_array, (dialog, which) -> {
                        if (which == threadItemIndex) {
                            setThreadIdToOpen(message);
                            if (mThreadIdToOpen != null) {
                                ThreadActivity.start(activity1, mChat, mThreadIdToOpen, this);
                            }

                        } else if (which == saveItemIndex1) {
                            // Storage permission is needed only before Android Q. When missing it
                            // is requested with code 6, and the save does not start.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(c,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                requestPermissions(permissions, 6);
                            } else {
                                new ThemeColorDialogBuilder(activity1)
                                        .setMessage(R.string.dialog_save_image)
                                        .setPositiveButton(R.string.yes, (dialog1, which1) -> {
                                            if (which1 != DialogInterface.BUTTON_POSITIVE) {
                                                return;
                                            }
                                            if (sending != null) {
                                                sending.setVisibility(View.VISIBLE);
                                            }
                                            attachmentHandler.saveImageToPublicStorage(activity1, attachement, new AttachmentHandler.Callback() {
                                                @Override
                                                public void ready(File file) {
                                                    if (sending != null) {
                                                        sending.setVisibility(View.GONE);
                                                    }
                                                    Toast.makeText(activity1, R.string.dialog_image_saving_saved, Toast.LENGTH_SHORT).show();
                                                }

                                                @Override
                                                public void error(Throwable t) {
                                                    if (sending != null) {
                                                        sending.setVisibility(View.GONE);
                                                    }
                                                    Toast.makeText(activity1, R.string.dialog_image_saving_save_failed, Toast.LENGTH_SHORT).show();
                                                }
                                            });

                                            Timber.d("AttachmentHandler: image saved");
                                        })
                                        .setNegativeButton(R.string.cancel, null)
                                        .show();
                            }

                        } else if (which == deleteItemIndex) {
                            // A deletable message enters delete mode with itself preselected,
                            // while other messages enter delete mode with nothing selected. A view
                            // tag of any type other than Long or String ends without action.
                            if (check != null && v != null && canDelete(v)) {
                                if (v.getTag() instanceof Long) {
                                    mChatMessageIdToDelete = (Long) v.getTag();
                                } else if (v.getTag() instanceof String) {
                                    mCustomMessageIdToDelete = (String) v.getTag();
                                } else {
                                    return;
                                }

                                toggleDeleting(mChatMessageIdToDelete, mCustomMessageIdToDelete);
                            } else {
                                toggleDeleting();
                            }
                        }
                    }).show();

                    return true;
                });

                image.setVisibility(View.VISIBLE);
                // Hide the generic file indicator
                file.setVisibility(View.GONE);

                // Downloads and shows the image thumbnail into the bubble.
                ImageAttachmentHandler.loadFile(activity, attachement, image, true);
            } else if (FileUtils.isAudioFile(attachement.getName())) {
                inflateVoiceChatMessage(c, attachement, voiceMessageView, file);
            } else {
                voiceMessageView.setVisibility(View.GONE);
                // Hide the image view
                image.setVisibility(View.GONE);

                file.setText(attachement.getName());
                file.setVisibility(View.VISIBLE);
                file.setClickable(true);
                // Downloads the attachment, then opens it with an external app. The link is
                // disabled and grayed until the callback runs, so repeated taps cannot start more
                // downloads. Download errors show a toast and enable the link again.
                file.setOnClickListener(v13 -> {
                    file.setEnabled(false);
                    file.setTextColor(Color.GRAY);
                    if (sending != null) {
                        sending.setVisibility(View.VISIBLE);
                    }
                    attachmentHandler.loadFile(activity, attachement, new AttachmentHandler.Callback() {
                        @Override
                        public void ready(File loadedFile) {
                            file.setEnabled(true);
                            file.setTextColor(ThemeUtils.getThemeBackgroundColor(activity));
                            if (sending != null) {
                                sending.setVisibility(View.GONE);
                            }
                            AttachmentHandler.openFile(activity, loadedFile);
                        }

                        @Override
                        public void error(Throwable t) {
                            String msg = NetworkUtils.getErrorDescription(activity, t);
                            int duration = Toast.LENGTH_LONG;
                            Toast.makeText(activity, msg, duration).show();

                            file.setEnabled(true);
                            file.setTextColor(ThemeUtils.getThemeBackgroundColor(activity));
                            if (sending != null) {
                                sending.setVisibility(View.GONE);
                            }
                        }
                    });
                });
            }
        } else {
            // Hide the generic file indicator
            file.setVisibility(View.GONE);
        }

        // Location messages replace the image with a map thumbnail built from the text.
        if (message.getType() == ChatMessage.Type.location) {
            makeLocationMessage(message, v);
        }

        // Text is hidden for empty text without a local file, and always for locations, whose text
        // holds coordinates. A message with a local file shows a "sending" placeholder that
        // sendFile overwrites with upload progress.
        if ((message.getText().trim().equals("") && messageFile == null) || message.getType() == ChatMessage.Type.location) {
            content.setVisibility(View.GONE);
        } else {
            content.setVisibility(View.VISIBLE);

            if (isOwnMessage(message)) {
                content.setTag(message.getId());
            }

            if (messageFile == null) {
                content.setText(message.getText());
            } else {
                content.setText(getString(R.string.chat_message_sending));
            }
        }

        // The context menu offers copy, share, topic, thread and delete, depending on
        // onCreateContextMenu.
        registerForContextMenu(v);
        check.setButtonTintList(ColorStateList.valueOf(ThemeUtils.getThemeBackgroundColor(c)));
        check.setClickable(false);
        // The checkbox carries the sender id. The click listener, not the checkbox, changes
        // selection.
        check.setTag(message.getSender_id());

        // Works only in delete mode for deletable messages. Unchecking the last selected message
        // leaves delete mode.
        View.OnClickListener clickListener = v14 -> {
            if (mDeleting && canDelete(message)) {
                if (check.isChecked()) {
                    check.setChecked(false);
                    mMessagesToDeleted.remove(message.getId());
                    if (mMessagesToDeleted.size() == 0) {
                        toggleDeleting();
                    }
                } else {
                    check.setChecked(true);
                    mMessagesToDeleted.put(message.getId(), v);
                }
            }
        };

        setChatMessageActionListeners(content);
        v.setOnClickListener(clickListener);
        check.setVisibility(mDeleting && canDelete(message) ? View.VISIBLE : View.GONE);

        if (isOwnMessage(message)) {
            updateMessageStatusIcon(v, message.getStatus());
        }

        return v;
    }

    /**
     * Shows the voice view instead of the file link and downloads the audio so its duration can be
     * shown, or an empty time text when the file is invalid. Play uses the already-downloaded
     * file, refuses an empty file with a toast, and does nothing while a recording is in progress.
     */
    private void inflateVoiceChatMessage(Context context, final Attachment attachement, final VoiceMessageView voiceMessageView, final TextView file) {
        file.setText(attachement.getName());
        file.setVisibility(View.GONE);
        voiceMessageView.setVisibility(View.VISIBLE);
        ImageButton playButton = ((ImageButton) voiceMessageView.findViewById(R.id.voiceMessageBtn));
        TextView tvVoiceMessageLength = (TextView) voiceMessageView.findViewById(R.id.voiceMessageLength);

        attachmentHandler.loadFile(context, attachement, new AttachmentHandler.Callback() {
            @Override
            public void ready(File file) {
                try {
                    String duration = FileUtils.getDuration(file);
                    tvVoiceMessageLength.setText(duration);
                } catch (InvalidFileException e) {
                    if(context != null) {
                        String emptyTime = context.getResources().getText(R.string.empty_time).toString();
                        tvVoiceMessageLength.setText(emptyTime);
                    }
                }
            }

            @Override
            public void error(Throwable t) {
                String msg = NetworkUtils.getErrorDescription(context, t);
                int duration = Toast.LENGTH_LONG;
                Toast.makeText(context, msg, duration).show();
            }
        });

        playButton.setOnClickListener(view -> {
            File audioFile = attachmentHandler.getExistingFile(context, attachement);
            if (audioFile == null) {
                Timber.w("Audio file was not found");
                return;
            }
            boolean isEmptyAudioFile = audioFile.length() <= 0;
            if (recorder == null && !isEmptyAudioFile) {
                playAudioMessage(audioFile.getAbsolutePath(), voiceMessageView);
            } else if (isEmptyAudioFile) {
                showEmptyAudioFileErrorToastMessage();
            }
        });
    }

    /**
     * Skipped when the fragment is detached.
     */
    private void showEmptyAudioFileErrorToastMessage() {
        Activity activity = getActivity();
        if (activity != null) {
            String emptyFileError = activity.getResources().getText(R.string.error_unable_to_play_empty_file).toString();
            Toast.makeText(activity, emptyFileError, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The message text is the coordinate key for both the map URL and the bitmap cache. An empty
     * URL shows an error icon. A cached bitmap is reused, and otherwise Picasso loads a 150x250
     * image without disk or memory caching. Tapping opens a 1000x1000 map URL in a viewer, or a
     * geo intent when no URL can be built.
     */
    private void makeLocationMessage(final ChatMessage message, final View v) {
        Context c = getContext();
        if (c == null) {
            return;
        }
        final TextView file = (TextView) v.findViewById(R.id.chatMessageFile);
        final ImageView image = ((ImageView) v.findViewById(R.id.chatMessageImage));
        final String key = message.getText();
        PreferencesHelper preferencesHelper = new PreferencesHelper();
        String customMapUrl = preferencesHelper.getCustomMapsUrl(c);
        final String mapUrl = StaticImages.staticMapsUrlFor(c, customMapUrl, key, "150x250");
        if (TextUtils.isEmpty(mapUrl)) {
            image.setImageResource(R.drawable.ic_error_outline_black_24dp);
            return;
        }

        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (locationBitmaps.containsKey(key)) {
            image.setImageBitmap(locationBitmaps.get(key));
        } else {
            LocationLoaderTarget target = new LocationLoaderTarget(image, key);
            locationLoaderTargets.add(target);
            mPicasso.load(mapUrl)
                    .error(R.drawable.ic_error_outline_black_24dp)
                    .placeholder(R.drawable.static_location_preview)
                    .resize(150, 250)
                    .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .into(target);
        }

        image.setVisibility(View.VISIBLE);
        // Hide the generic file indicator
        file.setVisibility(View.GONE);

        image.setOnClickListener(v1 -> {
            String mapUrlDialog = StaticImages.staticMapsUrlFor(c,
                    customMapUrl,
                    key,
                    "1000x1000");
            if (!TextUtils.isEmpty(mapUrlDialog)) {
                c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mapUrlDialog)));
                return;
            }
            openMap(key);
        });
    }

    /**
     * Opens any app that handles geo URIs with the coordinates as the search query. Without such
     * an app a toast is shown.
     */
    private void openMap(String key) {
        Uri uri = Uri.parse("geo:0,0?q=" + key);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Context context = getContext();
            if (context != null) {
                Toast.makeText(context, R.string.error_no_map_software_found, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Picks a color that contrasts with the theme color for the sent time and status icon, so they
     * stay readable on the themed bubble.
     */
    private void setSentTimeAndStatusColorOnCustomTheme(final View chatMessageView) {
        if (chatMessageView == null) return;
        TextView sentTime = (TextView) chatMessageView.findViewById(R.id.chatMessageTime);
        ImageView messageStatus = chatMessageView.findViewById(R.id.sentMessageStatusIcon);
        int sentTimeColor = ColorUtils.getContrastingColorForBackground(ThemeUtils.getThemeBackgroundColor(getContext()));
        sentTime.setTextColor(sentTimeColor);
        messageStatus.setColorFilter(sentTimeColor);
    }

    /**
     * Picks the thread color in this order: the message's own color; inside a thread view, the
     * previous message's color; null for a pending reply; a palette color from the main thread id.
     * A message with none of these gets null, which hides the indicator.
     */
    private String getMessageThreadColorHex(ChatMessage message, ChatMessage previousMessage) {
        String colorHex = null;

        boolean isMessageInsideThreadTimeline = mThread > 0 && previousMessage != null;

        if (!TextUtils.isEmpty(message.getThreadColor())) {
            colorHex = message.getThreadColor();
        } else if (isMessageInsideThreadTimeline && !TextUtils.isEmpty(previousMessage.getThreadColor())) {
            colorHex = previousMessage.getThreadColor();
        } else if (message.getMainThread() > 0 & message.getCustomId() != null) {
            colorHex = null;
        } else if (message.getMainThread() > 0) {
            colorHex = threadColor(message.getMainThread());
        }
        return colorHex;
    }

    /**
     * Sender name combined with the chat alias through Utils.makeAlias.
     */
    private CharSequence getSenderAlias(ChatMessage message) {
        return Utils.makeAlias(message.getSender(), message.getChatAlias());
    }


    /**
     * Chooses the italic text through a chain of conditions. Deletion comes first, then added
     * users, topic changes, admin grants and revokes, and removed users. Each of the last five has
     * a form with and one without a sender, and any other info type is treated as a changed report
     * value. The view is tagged with the message id and starts hidden while info messages are
     * filtered.
     */
    private View inflateInfoMessage(final Activity activity, final ChatMessage msg) {
        View v = View.inflate(activity, R.layout.chat_adduser_and_topic, null);
        TextView t = (TextView) v.findViewById(R.id.chat_adduser_topic_textview);

        t.setText(setTextStyleItalic(
                (msg.getDeleted_at() != 0)
                        ? String.format(
                        getString(R.string.text_deletedAt),
                        TimeUtils.formatTimeHoursWithEndspace(getResources(), msg.getDeleted_at()))

                        : (msg.getType() == ChatMessage.Type.adduser)
                            ? String.format(getString(R.string.text_chat_addUser),
                                msg.getSender(),
                                msg.getText())

                            : (msg.getType() == ChatMessage.Type.topic)
                                ? (msg.getSender().isEmpty()
                                    ? getString(R.string.text_topic_change_title_without_user) + msg.getText()

                                    : String.format(getString(R.string.text_topic_change_title), msg.getSender())
                                        + msg.getText())

                                : (msg.getType() == ChatMessage.Type.grant_group_admin)
                                    ? (TextUtils.isEmpty(msg.getSender()))
                                        ? String.format(getString(R.string.text_chat_grant_privileges_no_sender), msg.getText())
                                        : String.format(getString(R.string.text_chat_grant_privileges), msg.getSender(), msg.getText())

                                    : (msg.getType() == ChatMessage.Type.revoke_group_admin)
                                        ? (TextUtils.isEmpty(msg.getSender()))
                                            ? String.format(getString(R.string.text_chat_revoke_privileges_no_sender), msg.getText())
                                            : String.format(getString(R.string.text_chat_revoke_privileges), msg.getSender(), msg.getText())

                                        : (msg.getType() == ChatMessage.Type.removeuser)
                                            ? (TextUtils.isEmpty(msg.getSender()))
                                                ? String.format(getString(R.string.text_chat_removeuser_no_sender), msg.getText())
                                                : String.format(getString(R.string.text_chat_removeuser), msg.getSender(), msg.getText())

                                            // Any other info message is a changed report value
                                            : TextUtils.isEmpty(msg.getSender())
                                                ? String.format(getString(R.string.text_chat_reportValueChanged), msg.getText())
                                                : String.format(getString(R.string.text_chat_reportValueChanged_withUser), msg.getSender(), msg.getText())));

        v.setTag(msg.getId());

        if (isFilteringInfoMessages) {
            v.setVisibility(View.GONE);
        }

        return v;
    }

    /**
     * Goes through the chat message list and hides any timestamp views
     * that are not followed by a message view.
     */
    private void hideUnnecessaryTimestamps() {

        // Views already hidden do not count, so a label whose messages are all hidden is treated
        // as orphan.
        List<View> list = getOrphanTimestamps();

        for (View timestampView : list) {
            timestampView.setVisibility(View.GONE);
        }
    }

    /**
     * Removes orphan date labels from the container and from mDateStamps, so the tracking list
     * matches the views after expired messages are removed.
     */
    private void removeUnnecessaryTimestamps() {

        List<View> list = getOrphanTimestamps();

        for (View timestampView : list) {
            chatMainContainer.removeView(timestampView);

            for (TextView dateStamp : mDateStamps) {
                // mDateStamps holds the inner TextView while the container holds the inflated
                // root, so both the view itself and its parent are compared.
                if (timestampView == dateStamp || timestampView == dateStamp.getParent()) {
                    // The break right after removal ends the iteration before the list is touched
                    // again.
                    mDateStamps.remove(dateStamp);
                    break;
                }
            }
        }
    }

    /**
     * Among visible children, a date label is orphan when the next visible child is also a label,
     * or when it is the last one. For example, [T1, M1, T2, T3, M2, T4] gives T2 and T4. The
     * search returns as soon as it reaches the last child.
     */
    private List<View> getOrphanTimestamps() {

        ArrayList<View> list = new ArrayList<>();

        List<View> views = getVisibleMessageViews();

        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);

            if (isTimestampView(view)) {
                // A timestamp at the very end has no message after it,
                // so it is an orphan and the search ends here.
                if (i == (views.size() - 1)) {
                    list.add(view);
                    return list;

                } else {
                    // Otherwise check if the next view is also a timestamp, and if
                    // it is, add the current view to the list.
                    View nextView = views.get(i + 1);

                    if (isTimestampView(nextView)) {
                        list.add(view);
                    }
                }
            }
        }

        return list;
    }

    /**
     * Container children with VISIBLE visibility, in display order.
     */
    private List<View> getVisibleMessageViews() {
        ArrayList<View> views = new ArrayList<>();

        for (int i = 0; i < chatMainContainer.getChildCount(); i++) {
            View view = chatMainContainer.getChildAt(i);

            if (view.getVisibility() == View.VISIBLE) {
                views.add(view);
            }
        }

        return views;
    }

    /**
     * Makes every date label visible, including ones hidden as orphans while filtering.
     */
    private void showAllTimestamps() {
        for (View timestampView : getTimestampViews()) {
            timestampView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Container children tagged "timestamp", in display order.
     */
    private List<View> getTimestampViews() {
        List<View> list = new ArrayList<>();

        for (int i = 0; i < chatMainContainer.getChildCount(); i++) {
            View view = chatMainContainer.getChildAt(i);

            if (isTimestampView(view)) {
                list.add(view);
            }
        }

        return list;
    }

    /**
     * Date labels are identified only by their "timestamp" tag.
     */
    private boolean isTimestampView(final View view) {
        return "timestamp".equals(view.getTag());
    }

    /**
     * Recomputes sender visibility from what is actually visible, so hidden info messages are not
     * treated as predecessors. A message whose previous visible view is a date label has no
     * message before it, so its name is shown.
     */
    private void updateSenderNamePositions() {
        List<View> views = getVisibleMessageViews();

        int size = views.size();

        if (size == 0) {
            // We have no message views so we have no sender name TextViews to use
            return;
        }

        for (int i = 0; i < size; i++) {
            View messageView = views.get(i);

            if (isTimestampView(messageView)) {
                // Timestamp views do not have sender names
                continue;
            }

            ChatMessage message = getChatMessage(messageView);

            if (message != null && !isOwnMessage(message)) {
                TextView senderName = (TextView) messageView.findViewById(R.id.chatMessageSender);

                if (senderName != null) {

                    boolean shouldShowSender = shouldShowSenderName(
                            message,
                            i > 0 ? getChatMessage(views.get(i - 1)) : null);

                    if (shouldShowSender) {
                        senderName.setText(getSenderAlias(message));
                        senderName.setVisibility(View.VISIBLE);

                    } else {
                        senderName.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * @param message The message whose sender is to be checked.
     * @param previousMessage The message preceding {@code message}, or {@code null} if there is none
     * @return {@code true} if a sender name should be displayed for {@code message}, or {@code false} if it should not.
     */
    private boolean shouldShowSenderName(
            final ChatMessage message,
            final ChatMessage previousMessage) {

        // A name is hidden only after a plain message from the same sender on the same date. For
        // example, a reply after an info message from the same person still shows the name.
        if (message == null || isOwnMessage(message)) {
            return false;
        }

        /*
         * If the previous message is a plain message by the same sender,
         * the name is only needed when the two messages have different dates.
         */
        if (previousMessage != null
            && (previousMessage.getSender_id() == message.getSender_id())
            && (previousMessage.getType() == ChatMessage.Type.message)) {

            // Show the name if the messages have different dates.
            return NotEqualDate(message, previousMessage);
        }

        // There is no previous message, it is from another sender,
        // or it is not a plain message.
        return true;
    }

    /**
     * Only views tagged with a Long id resolve to a message, so pending messages with String tags
     * are never deletable through this check.
     */
    private boolean canDelete(View messageView) {
        if (messageView == null) {
            return false;
        }

        return canDelete(getChatMessage(messageView));
    }

    /**
     * A message can be deleted when it is not already deleted and the user either may delete
     * everything or sent it.
     */
    private boolean canDelete(ChatMessage message) {
        if (message == null) {
            return false;
        }

        boolean alreadyDeleted = isMessageAlreadyDeleted(message);

        return !alreadyDeleted && (mCanDeleteAll || isOwnMessage(message));
    }

    /**
     * A positive deletion time means deleted. The default 0 means it is still present.
     */
    private boolean isMessageAlreadyDeleted(ChatMessage message) {
        if (message == null) {
            return false;
        }

        return message.getDeleted_at() > 0;
    }

    /**
     * Null is treated as someone else's message.
     */
    private boolean isOwnMessage(final ChatMessage message) {
        if (message == null) {
            return false;
        }

        return isOwnMessage(message.getSender_id());
    }

    /**
     * Compares against the id read from preferences in onCreate.
     */
    private boolean isOwnMessage(final long senderId) {
        return senderId == mUserId;
    }

    /**
     * Returns the first mList message whose server id equals the value, or whose custom id equals
     * its decimal text. Null gives null.
     */
    private ChatMessage getChatMessage(final Long messageId) {

        if (messageId == null) {
            return null;
        }

        for (ChatMessage message : mList) {
            if (message.getId() == messageId || messageId.toString().equals(message.getCustomId())) {
                return message;
            }
        }
        return null;
    }

    /**
     * Only views tagged with a Long id map to messages. Date labels and pending views give null.
     */
    private ChatMessage getChatMessage(final View messageView) {

        if (isTimestampView(messageView)) {
            return null;
        }

        Object tag = messageView.getTag();

        if (!(tag instanceof Long)) {
            return null;
        }

        long messageId = (Long) tag;

        return getChatMessage(messageId);
    }

    /**
     * A long press is left unconsumed, so normal long-press handling continues, and it sets a
     * flag. The ACTION_UP that follows is consumed so no click fires. Every ACTION_DOWN resets the
     * flag, and all other events go to the view's own handling.
     */
    private void setChatMessageActionListeners(TextView messageView) {
        messageView.setOnLongClickListener(view -> {
            isLongClick = true;

            return false;
        });

        messageView.setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP && isLongClick) {
                isLongClick = false;

                return true;
            }

            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                isLongClick = false;
            }

            return view.onTouchEvent(motionEvent);
        });
    }

    /**
     * Loads attendees without reopening the attendee dialog.
     */
    private void getChatAttendees() {
        getChatAttendees(false);
    }

    /**
     * Requests the user list and retries twice, after 1 and 2 seconds. The third error is passed
     * on. On success it replaces mAttendees, rebuilds autocomplete, recomputes group delete rights
     * and, when asked, reopens the attendee list in place of the admin dialog. Only completion
     * sets attendeesLoaded.
     */
    private void getChatAttendees(boolean spawnUserlist) {
        if (mRetrofitClient == null) {
            mRetrofitClient = RetrofitClient.getInstance(getContext());
        }

        GetChatUserListRequest request = new GetChatUserListRequest(mChat);

        mRetrofitClient.getApi().getChatUserList(request)
            .subscribeOn(Schedulers.io())
            .compose(this.bindToLifecycle())
            .retryWhen(errors -> errors
                .zipWith(Observable.range(1, 3), (n, i) -> {

                    // Errors are zipped with indexes 1 to 3. Indexes 1 and 2 wait that many
                    // seconds and resubscribe, and index 3 ends with the error.
                    if (i < 3) {
                        return Observable.timer(i, TimeUnit.SECONDS);

                    } else {
                        return Observable.error(n);
                    }
                })
                .flatMap(retry -> retry)
            )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                connection -> {
                    mAttendees.clear();
                    mAttendees.addAll(connection.getUsers());
                    initAutoComplete();

                    if (mChat.getType() == Chat.ChatType.GROUP) {
                        mCanDeleteAll = isUserAdmin();
                    }

                    if (spawnUserlist) {
                        closeAdminControlsDialog();
                        onAttendeesClicked();
                    }
                },

                e -> {
                    attendeesLoadFailed = true;
                    e.printStackTrace();

                    Timber.d("Failed to load chat attendees: " + e.getMessage());
                },
                () -> attendeesLoaded = true
            );
    }

    /**
     * Offers the fixed chat keywords plus each attendee's nick entries as completions from the
     * first typed character, split into tokens by NickTokenizer.
     */
    private void initAutoComplete() {
        List<String> list = new ArrayList<>();
        Collections.addAll(list, Constants.CHAT_KEYWORDS);

        for (ChatUser user : mAttendees) {
            user.fillChatAutocompletesTo(list);
        }

        String[] nicks = list.toArray(new String[0]);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.simple_expandable_list_item_1, nicks);

        binding.chatTextInputBox.setAdapter(adapter);
        binding.chatTextInputBox.setThreshold(1);
        binding.chatTextInputBox.setTokenizer(new NickTokenizer());

        Timber.d("Nick autocomplete initialized.");
    }

    /**
     * Loads the first batch of recent chat messages from the server,
     * falling back to the cached chat messages on error, and populates
     * the chat window.
     */
    private void getInitialChatMessages() {
        // Takes both locks before the request and releases them in both callbacks. Success sets
        // topReached when fewer messages than the limit came back, for example 30 of 50. It
        // rebuilds the chat, caches the page when allowed, clears unread state, asks the message
        // list to reload and applies the server's message time limit. Failure rebuilds from the
        // cache under the same permission rule.
        if (mGetInitialChatMessagesLock) {
            Timber.d("We are already fetching initial chat messages. Discarding...");

            return;
        }

        mGetInitialChatMessagesLock = true;
        mLocked = true;

        if (mRetrofitClient == null) {
            mRetrofitClient = RetrofitClient.getInstance(getContext());
        }

        GetChatMessageListRequest request = GetChatMessageListRequest.getInitial(mChat);

        final int limit = request.getLimit();

        if (mThread > 0) {
            request.setThread(mThread);
        }

        Disposable disposable = mRetrofitClient.getApi().getChatMessageList(request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                response -> {

                    // If we got less messages in this request than we asked for, the top
                    // of the chat messages was reached.
                    topReached = response.getMessages().size() < limit;

                    initChatMessages(response.getMessages());

                    Timber.d("Initial messages loaded.");

                    // Caching is allowed for chats without a company, or when the company permits
                    // local saves.
                    if (mChat.getCompanyId() <= 0 || PermissionUtils.isLocalSaveAllowedForCompany(getContext(), mChat.getCompanyId())) {
                        DatabaseHelper.getInstance(getContext()).saveChatMessages(mChat, response.getMessages());

                        Timber.d("Cached messages.");
                    }

                    previousLoadWasInitial = true;

                    mLocked = false;
                    mGetInitialChatMessagesLock = false;

                    // After the chat has been opened, the chat is considered to be totally read...
                    ConversationDataService.getInstance().clearUnread(mChat);

                    // ...also in terms of alarms.
                    if (mChat.getId() > 0) {
                        AlarmDataService.getInstance().clearUnread(mChat.getId());
                    }

                    // Ask for the message list to be reloaded.
                    Context context = getContext();

                    if (context != null) {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("reload_message_list"));
                    }

                    hasExpiredMessages = response.hasExpiredMessages();
                    // The server may set or change the time limit here, so expiration watching
                    // starts once it applies.
                    mChat.setMessageTimeLimit(response.getMessageTimeLimit());

                    if (mChat.canMessagesExpire()) {
                        observeMessagesForExpiration();
                    }

                    hideTopLoadingIndicator();
                    hideBottomLoadingIndicator();
                },

                e -> {
                    Timber.d("Error loading chat messages: " + e.getMessage());
                    try {

                        if (mChat.getCompanyId() <= 0
                                || PermissionUtils.isLocalSaveAllowedForCompany(getContext(), mChat.getCompanyId())) {

                            // Load messages from local cache if loading from the server fails.
                            initChatMessages(
                                    DatabaseHelper
                                            .getInstance(getContext())
                                            .getChatMessages(mChat.getId(), mChat.getUser1(), mChat.getUser2(), mChat.getGroupId()));

                            Timber.d("Read messages from cache.");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    mLocked = false;
                    mGetInitialChatMessagesLock = false;

                    hideTopLoadingIndicator();
                    hideBottomLoadingIndicator();
                }
            );

        compositeDisposable.add(disposable);
    }

    private void hideTopLoadingIndicator() {
        if (binding != null) {
            binding.loadingContainerTop.setVisibility(View.GONE);
        }
    }

    private void hideBottomLoadingIndicator() {
        if (binding != null) {
            binding.loadingContainerBottom.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the page before the oldest shown message and inserts it above. A page of at most one
     * message ends paging. Otherwise the newest returned message is dropped and the rest go in
     * newest first. Each insert is followed by a scroll by its height, which keeps the view in
     * place. Paging stops when fewer than limit-1 remain: with limit 50, 49 kept means more pages,
     * and 29 means the top.
     */
    private void getOlderMessages() {

        if (mList == null || mList.isEmpty()) {
            return;
        }

        // While another load runs or the top was reached, only the expired notice may appear,
        // telling the user why no older messages come.
        if (mLocked || topReached) {
            if (hasExpiredMessages) {
                binding.expiredMessagesNotification.setVisibility(View.VISIBLE);
            }

            return;
        }

        mLocked = true;

        binding.currentScrollDateLabel.setVisibility(View.GONE);
        binding.loadingContainerTop.setVisibility(View.VISIBLE);

        if (mRetrofitClient == null) {
            mRetrofitClient = RetrofitClient.getInstance(getContext());
        }

        // Paging is anchored on the oldest shown message's server id.
        long oldestMessageId = mList.get(0).getId();

        GetChatMessageListRequest request = GetChatMessageListRequest.getOld(
                mChat,
                oldestMessageId,
                GetChatMessageListRequest.LastReadMode.set_all_read);

        final int limit = request.getLimit();

        if (mThread > 0) {
            request.setThread(mThread);
        }

        Disposable disposable = mRetrofitClient.getApi().getChatMessageList(request)
            .subscribeOn(Schedulers.io())
            .compose(this.bindToLifecycle())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                response -> {
                    List<ChatMessage> messages = response.getMessages();

                    // Cache loaded messages.
                    if (mChat.getCompanyId() <= 0
                            || PermissionUtils.isLocalSaveAllowedForCompany(getContext(), mChat.getCompanyId())) {

                        DatabaseHelper.getInstance(getContext()).saveChatMessages(mChat, messages);

                        Timber.d("Cached messages.");
                    }

                    // A page with no message older than the shown ones ends paging.
                    if (messages.size() <= 1) {
                        mLocked = false;
                        topReached = true;
                        return;
                    }

                    if (!messages.isEmpty()) {
                        // The last returned message is not displayed.
                        messages.remove(messages.size() - 1);

                        int lastMessageIndex = messages.size() - 1;

                        // Remove the date label at the top of the already
                        // shown messages if the newest loaded message has the
                        // same date, or if the previous load was the initial one.
                        if (mHasTopTimestamp && !mList.isEmpty()) {
                            // The old top label goes when the newest loaded message shares its
                            // date, or always after the initial load. Its date is added again
                            // between messages where needed.
                            if (!NotEqualDate(mList.get(0), messages.get(lastMessageIndex)) || previousLoadWasInitial) {

                                // There should no longer be a timestamp at the top of the chat list
                                // because it will go to the first message due to the newly loaded messages.
                                mHasTopTimestamp = false;

                                TextView timestamp = mDateStamps.get(0);

                                chatMainContainer.removeView((View) timestamp.getParent());

                                mDateStamps.remove(0);
                            }
                        }

                        // Go from the newest loaded message to the oldest,
                        // inserting each at the top of the chat window;
                        // expired messages are skipped.

                        for (int i = lastMessageIndex; i >= 0; i--) {

                            ChatMessage current = messages.get(i);

                            if (mChat.isMessageExpired(current, getContext())) {
                                hasExpiredMessages = true;

                                continue;
                            }

                            // The message shown right after the current one: the next
                            // loaded message, or for the newest loaded one the oldest
                            // message already shown. If the latter has the same sender,
                            // its sender name is hidden.
                            ChatMessage succeeding = null;

                            // For the newest loaded message, the following message is the oldest
                            // one already shown, whose sender name is hidden when both come from
                            // the same sender.
                            if (i < lastMessageIndex) {
                                succeeding = messages.get(i + 1);

                            } else if (!mList.isEmpty()) {
                                succeeding = mList.get(0);

                                if (succeeding.getSender_id() == current.getSender_id()) {
                                    View succeedingView = chatMainContainer.findViewWithTag(succeeding.getId());

                                    if (succeedingView != null) {
                                        TextView succeedingSender = succeedingView.findViewById(R.id.chatMessageSender);

                                        if (succeedingSender != null) {
                                            succeedingSender.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            }

                            ChatMessage preceding = (i > 0) ? messages.get(i - 1) : null;

                            try {
                                View inflated = inflateChatMessage(current, preceding);

                                //noinspection ConstantConditions
                                TextView time = inflated.findViewById(R.id.chatMessageTime);

                                mTimeStamps.add(0, time);
                                mList.add(0, current);

                                // If the next inflated message's date is non-equal from the
                                // current message added, we need to add a date label view to
                                // the next message.
                                if (succeeding != null && NotEqualDate(current, succeeding)) {
                                    // The label is inserted at index 0 before the current view, so
                                    // the order becomes current message, label, following message.
                                    addTimestamp(succeeding, true);
                                }

                                chatMainContainer.addView(inflated, 0);

                                // Posted so the measured height is known. Scrolling by it keeps
                                // the messages that were visible on screen.
                                inflated.post(() -> {

                                    // This is required to bring the scroll view view down to
                                    // about the position that it was before the newly loaded
                                    // messages were inserted.
                                    if (binding != null) {
                                        binding.chatScrollView.scrollBy(0, inflated.getMeasuredHeight());
                                    }
                                });

                            } catch (FragmentNotAttachedException e) {

                                // The process can be no longer performed as the fragment
                                // was detached from the activity while a loop was running.
                                return;
                            }
                        }

                        // A date label is at the top of the chat list again.
                        mHasTopTimestamp = true;

                        // Add a date label for the topmost message.
                        addTimestamp(messages.get(0), true);

                        Timber.d("More old messages loaded.");

                        mLocked = false;

                        // The page was cut by one above, so a full page holds limit-1 messages.
                        boolean wasTopReached = messages.size() < (limit - 1);

                        topReached = wasTopReached;
                    }
                },

                e -> {
                    e.printStackTrace();

                    Timber.d("Error loading old chat messages: " + e.getMessage());

                    mLocked = false;
                },

                () -> {
                    hideTopLoadingIndicator();
                    previousLoadWasInitial = false;
                }
            );

        compositeDisposable.add(disposable);
    }


    /**
     * Each quick reply button sends its own trimmed label as a new message.
     */
    private void initQuickResponses() {
        View.OnClickListener onClickL = view -> {
            ChatMessage chatMessage = makeMessage(((Button) view).getText().toString().trim());
            sendMessage(chatMessage);
        };
        initQuickResponses(getContext(), onClickL, binding.llQuickReplyContainer);
    }

    /**
     * Walks back from the newest message to find the starting id. Pending messages are skipped,
     * self-sent confirmed ones are noted and passed over, and the first received confirmed message
     * stops the walk. For example, with [A 10 received, B 11 own, C pending], the request starts
     * at 10. Because own messages were passed, views returned again, such as 11, are removed and
     * re-added from the response.
     */
    private void getNewMessages(final boolean showNotification) {
        if (mLocked) return;
        mLocked = true;
        if (mRetrofitClient == null) {
            mRetrofitClient = RetrofitClient.getInstance(getContext());
        }
        long sinceId = 0L;
        boolean containsLocalMessage = false;
        for (int i = mList.size() - 1; i >= 0; i--) {
            ChatMessage next = mList.get(i);
            // With an empty list the start is 0. If the walk never stops, the oldest message's id
            // is used.
            sinceId = next.getId();
            if (next.getCustomId() == null && sinceId != 0L) {
                if (next.selfSent) {
                    containsLocalMessage = true;
                } else {
                    break;
                }
            }
        }

        final boolean finalContainsLocalMessage = containsLocalMessage;
        GetChatMessageListRequest request =
                GetChatMessageListRequest.getNew(
                        mChat, sinceId, GetChatMessageListRequest.LastReadMode.set_all_read);
        if (mThread > 0L) {
            request.setThread(mThread);
        }
        mRetrofitClient
                .getApi()
                .getChatMessageList(request)
                .subscribeOn(Schedulers.io())
                .compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(r -> {
                    final List<ChatMessage> messages = r.getMessages();
                    if (mChat.getCompanyId() <= 0L || PermissionUtils.isLocalSaveAllowedForCompany(getContext(), mChat.getCompanyId())) {
                        DatabaseHelper dbHelper = DatabaseHelper.getInstance(getContext());
                        dbHelper.saveChatMessages(mChat, messages);
                        Timber.d("Cached messages.");
                    }
                    if (finalContainsLocalMessage) {
                        // Remove the views of returned messages that are already shown
                        for (ChatMessage chatMessage :messages) {
                            View foundViewToDelete = chatMainContainer.findViewWithTag(chatMessage.getId());
                            if (foundViewToDelete != null) {
                                TextView tvToDelete = foundViewToDelete.findViewById(R.id.chatMessageTime);
                                mTimeStamps.remove(tvToDelete);
                                chatMainContainer.removeView(foundViewToDelete);
                                mList.remove(chatMessage);
                            }
                        }
                    }

                    int newMessageCount = 0;
                    ChatMessage updateTopicMessage = null;
                    for (int i = 0, messagesSize = messages.size(); i < messagesSize; i++) {
                        ChatMessage next = messages.get(i);
                        if (next.getMainThread() > 0L) {
                            // Replies anywhere in the response mark their thread parent, including
                            // in a parent fragment, even when the reply itself is expired.
                            setThreadToParentMessage(next.getMainThread(), next.getThreadColor());
                        }

                        if (mChat.isMessageExpired(next, getContext())) {
                            hasExpiredMessages = true;
                            continue;
                        }

                        ChatMessage lastMsg = mList.isEmpty() ? null : mList.get(mList.size() - 1);
                        // A date label goes before a message whose date differs from the last
                        // shown one, or before the first message of an empty chat.
                        if (lastMsg == null || NotEqualDate(next, lastMsg)) {
                            addTimestamp(next, false);
                        }

                        View messageView;
                        // Plain messages take the previous response message, or the last shown
                        // one, for sender name decisions. Info messages need none.
                        if (next.getType() == ChatMessage.Type.message) {
                            ChatMessage prevMessage;
                            if (i > 0) {
                                prevMessage = messages.get(i - 1);
                            } else {
                                prevMessage = mList.isEmpty() ? null : mList.get(mList.size() - 1);
                            }
                            try {
                                messageView = inflateChatMessage(next, prevMessage);
                            } catch (FragmentNotAttachedException e) {
                                return;
                            }
                        } else {
                            if (next.getType() == ChatMessage.Type.topic) {
                                // Tracks the newest topic change message, and the topic is fetched
                                // once after the loop instead of once per message.
                                if (updateTopicMessage == null ||
                                        updateTopicMessage.getId() < next.getId()) {
                                    updateTopicMessage = next;
                                }
                            }
                            try {
                                messageView = inflateChatMessage(next, null);
                            } catch (FragmentNotAttachedException e) {
                                return;
                            }
                        }
                        TextView tvTime = messageView.findViewById(R.id.chatMessageTime);

                        mTimeStamps.add(tvTime);
                        mList.add(next);

                        chatMainContainer.addView(messageView);
                        newMessageCount++;
                    }

                    if (updateTopicMessage != null) {
                        // if the message is a topic message, update the chat
                        ConversationDataService.getInstance().getTopic(mChat, this);
                    }

                    try {
                        int notificationId = mChat.getNotificationId();
                        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(notificationId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    FragmentActivity activity = getActivity();
                    // A MessageActivity host counts the new messages as unread, and a
                    // NativeChatActivity host clears its notification.
                    if (activity instanceof MessageActivity) {
                        ((MessageActivity) activity).incrementUnreadChatMessagesCount(newMessageCount);
                    } else if (activity instanceof NativeChatActivity) {
                        ((NativeChatActivity) activity).clearNotification();
                    }

                    if (!mList.isEmpty()) {
                        ConversationDataService.getInstance()
                                .updateLastRead(mChat, mList.get(mList.size() - 1));
                    }

                    hideBottomLoadingIndicator();

                    boolean isInfoOnly = containsOnlyInfoMessages(messages);

                    // The banner is suppressed only when the new messages are all info messages
                    // and those are hidden.
                    if (newMessageCount > 0 && showNotification) {
                        if (!isInfoOnly || !isFilteringInfoMessages) {
                            showNewMessageNotification();
                        }
                    }

                    if (isFilteringInfoMessages) {
                        updateSenderNamePositions();
                    }

                    Timber.d(messages.size() + " new messages loaded.");
                    refreshableChatIdentifier.clear();
                    mLocked = false;
                }, e -> {
                    e.printStackTrace();
                    hideBottomLoadingIndicator();
                    Timber.d("Error loading new chat messages: " + e.getMessage());
                    mLocked = false;
                });

    }

    /**
     * True when every message is an info type. An empty list also gives true.
     */
    private boolean containsOnlyInfoMessages(final List<ChatMessage> messages) {
        for (ChatMessage message : messages) {
            final ChatMessage.Type type = message.getType();
            if (!type.infoMessage()) return false;
        }

        return true;
    }

    /**
     * Pending message for a local file, uploaded by sendFile.
     */
    private ChatMessage makeMessage(File file) {
        return makeMessage(null, null, file, false);
    }

    /**
     * Message that refers to an uploaded attachment, sent after a file upload succeeds.
     */
    private ChatMessage makeMessage(Attachment attach) {
        return makeMessage(attach, null, null, false);
    }

    /**
     * Plain text message.
     */
    private ChatMessage makeMessage(String text) {
        return makeMessage(null, text, null, false);
    }

    /**
     * Text message typed as a location when isLocation is true, with the coordinates as text.
     */
    private ChatMessage makeMessage(String text, boolean isLocation) {
        return makeMessage(null, text, null, isLocation);
    }

    /**
     * Creates a pending own message with custom id "c" plus the current milliseconds, NTP time and
     * the thread if any. Content is taken in the order text, attachment, then file. With none, or
     * a detached fragment, it returns null. The view is inflated and appended right away, after a
     * date label when the date changed, and the chat scrolls to the bottom.
     */
    private ChatMessage makeMessage(Attachment attach, String text, File file, boolean isLocation) {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setCustomId("c" + System.currentTimeMillis());
        chatMessage.setSender_id(mUserId);
        chatMessage.setSender(mUserName);
        chatMessage.setTime(TimeUtils.getCurrentNtpTimeSeconds(getContext()));
        chatMessage.setStatus(ChatMessage.Status.PENDING);
        chatMessage.selfSent = true;
        if (mThread > 0L) {
            chatMessage.setMainThread(mThread);
        }

        if (isLocation) {
            chatMessage.setType(ChatMessage.Type.location);
        } else {
            chatMessage.setType(ChatMessage.Type.message);
        }

        if (text != null) {
            chatMessage.setText(text);
        } else if (attach != null) {
            chatMessage.setAttachment(attach);
        } else if (file != null) {
            chatMessage.setFile(file);
        } else {
            return null;
        }

        View messageView;
        // The previous message decides the sender name and thread color of the new bubble.
        ChatMessage previous = mList.isEmpty() ? null : mList.get(mList.size() - 1);
        try {
            messageView = inflateChatMessage(chatMessage, previous);
        } catch (FragmentNotAttachedException e) {
            return null;
        }
        TextView tvTime = messageView.findViewById(R.id.chatMessageTime);

        mList.add(chatMessage);
        mTimeStamps.add(tvTime);

        if (previous == null || NotEqualDate(chatMessage, previous)) {
            addTimestamp(chatMessage, false);
        }

        chatMainContainer.addView(messageView);
        scrollDown();
        return chatMessage;
    }

    /**
     * Only sent bubbles contain a status icon. Pending shows a history icon, SENT a check mark and
     * ERROR a warning.
     */
    private void updateMessageStatusIcon(final View messageView, final ChatMessage.Status status) {
        if (messageView == null || status == null) {
            return;
        }

        ImageView statusIcon = messageView.findViewById(R.id.sentMessageStatusIcon);
        if (statusIcon == null) {
            return;
        }
        switch (status) {
            case PENDING:
                statusIcon.setImageResource(R.drawable.ic_baseline_history_toggle_off_24);
                break;
            case SENT:
                statusIcon.setImageResource(R.drawable.ic_baseline_done_24);
                break;
            case ERROR:
                statusIcon.setImageResource(R.drawable.ic_baseline_warning_24);
                break;
        }
    }

    /**
     * Scrolls to the bottom after 200 ms, giving just-added views time to lay out.
     */
    private void scrollDown() {
        {
            binding.chatScrollView.postDelayed(
                    () -> {
                        if (binding != null) {
                            binding.chatScrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    },
                    200L
            );
        }
    }

    /**
     * Scrolls to the bottom after one second, hides the initial loading indicator and reveals the
     * chat 100 ms later.
     */
    private void initialScrollDown() {
        {
            binding.chatScrollView.postDelayed(
                    () -> {
                        if (binding != null) {
                            binding.chatScrollView.fullScroll(View.FOCUS_DOWN);
                            binding.chatLoadingMoreMessagesContainerInitial.setVisibility(View.GONE);
                            initialReveal();
                        }
                    },
                    1000L
            );
        }
    }

    /**
     * Makes the chat visible, and the expired notice when messages were left out.
     */
    private void initialReveal() {
        binding.chatScrollView.postDelayed(
                () -> {
                    if (binding != null) {
                        binding.chatScrollView.setVisibility(View.VISIBLE);
                        if (hasExpiredMessages) {
                            binding.expiredMessagesNotification.setVisibility(View.VISIBLE);
                        }
                    }
                },
                100L
        );
    }

    /**
     * Rejects files over the upload limit and missing files with a toast. A pending message is
     * created unless one is passed for a resend. Upload progress replaces its text with
     * percentages, and a cancel button aborts the call. Success removes the placeholder and posts
     * a new message with the attachment. Failure removes it when cancelled or too large, and
     * otherwise shows the error with a resend button.
     */
    private void sendFile(final File f, ChatMessage chatMessage) {
        try {
            if (isFileTooLargeForUpload(f)) {
                Toast.makeText(getContext(), getTooLargeFileErrorMessage(), Toast.LENGTH_LONG).show();
                return;
            }
        } catch (FileNotFoundException e) {
            Toast.makeText(getContext(), getString(R.string.error_file_uploading_failed), Toast.LENGTH_SHORT).show();
            return;
        }

        if (chatMessage == null) {
            chatMessage = makeMessage(f);
        }

        View messageView = chatMainContainer.findViewWithTag(chatMessage.getCustomId());
        TextView tvPercent = null;
        View ibCancel;
        if (messageView != null) {
            ibCancel = messageView.findViewById(R.id.chatMessageCancel);
            if (ibCancel != null) {
                ibCancel.setVisibility(View.VISIBLE);
            }
            tvPercent = messageView.findViewById(R.id.chatMessageText);
            if (tvPercent != null) {
                tvPercent.setText(getString(R.string.chat_message_sending));
            }
        }
        if (mRetrofitClient == null) {
            mRetrofitClient = RetrofitClient.getInstance(getContext());
        }
        UploadRequestBody.UploadCallbacks uploadCallbacks = null;
        if (tvPercent != null) {
            TextView finalTvPercent = tvPercent;
            // Each progress callback writes the percentage, for example "42%", into the
            // placeholder text.
            uploadCallbacks = percent -> finalTvPercent.setText(percent + "%");
        }
        Timber.d("Sending file");
        UploadRequestBody requestBody = new UploadRequestBody(f, uploadCallbacks);
        ChatMessage tmpMessage = chatMessage;
        RetrofitClient.Callback callback = new RetrofitClient.Callback() {
            @Override
            public void success(Attachment attachment) {
                Timber.d("Success, file sent.");
                if (tmpMessage != null) {
                    View messageViewToDelete = chatMainContainer.findViewWithTag(tmpMessage.getCustomId());
                    if (messageViewToDelete != null) {
                        chatMainContainer.removeView(messageViewToDelete);
                    }
                }
                // The placeholder goes and a fresh message with the attachment's id and name is
                // sent in its place.
                Attachment newAttachment = new Attachment(attachment.getId(), attachment.getName());
                ChatMessage msg = makeMessage(newAttachment);
                sendMessage(msg);
            }

            @Override
            public void error(Throwable throwable) {
                View messageViewToCancel = chatMainContainer.findViewWithTag(tmpMessage.getCustomId());
                tmpMessage.setStatus(ChatMessage.Status.ERROR);
                String body = null;
                boolean isGiverUp = false;
                if (getActivity() == null) {
                    Timber.e("NativeChatFragment: retrofit upload error. " + throwable.getMessage());
                    return;
                } else if (callCancelled && messageViewToCancel != null) {
                    chatMainContainer.removeView(messageViewToCancel);
                } else {
                    //some other error
                    if (throwable instanceof SSLException || throwable instanceof UnknownHostException) {
                        body = String.format(getString(R.string.chat_message_send_failed), getString(R.string.error_connection_lost)) + "\n"
                                + getString(R.string.chat_message_send_failed_retry);
                    } else if (throwable instanceof FileTooLargeException || throwable instanceof SecappException && "maxsizeexceeded".equals(((SecappException) throwable).getErrorCode())) {
                        body = String.format(getString(R.string.chat_message_send_failed), getTooLargeFileErrorMessage());
                        isGiverUp = true;
                    } else {
                        body = String.format(getString(R.string.chat_message_send_failed), throwable.getMessage()) + "\n"
                                + getString(R.string.chat_message_send_failed_retry);
                    }
                    updateMessageStatusIcon(messageViewToCancel, tmpMessage.getStatus());
                    Toast.makeText(getContext(), body, Toast.LENGTH_LONG).show();
                    Timber.e("Error sending message: " + throwable.getMessage());
                    if (messageViewToCancel != null) {
                        View cancelView = messageViewToCancel.findViewById(R.id.chatMessageCancel);
                        if (cancelView != null) {
                            cancelView.setVisibility(View.GONE);
                        }
                        ImageButton ib = messageViewToCancel.findViewById(R.id.chatMessageResend);
                        if (ib != null) {
                            ib.setVisibility(isGiverUp ? View.GONE : View.VISIBLE);
                            ib.setClickable(!isGiverUp);
                            if (!isGiverUp && !ib.hasOnClickListeners()) {
                                ib.setOnClickListener(view -> {
                                    ib.setVisibility(View.GONE);
                                    ib.setClickable(false);
                                    // The resend goes through sendMessage, which sends the file
                                    // again because the message still holds it.
                                    sendMessage(tmpMessage);
                                });
                            }
                        }
                        CheckBox cb = messageViewToCancel.findViewById(R.id.chatMessageCheckbox);
                        if (cb != null) {
                            cb.setEnabled(true);
                        }
                        if (isGiverUp) {
                            chatMainContainer.removeView(messageViewToCancel);
                        } else {
                            TextView tv = messageViewToCancel.findViewById(R.id.chatMessageText);
                            if (tv != null) {
                                tv.setText(body);
                                tv.setClickable(false);
                            }
                        }
                    }
                }
                // Reset after every error, so a later failure is reported normally.
                callCancelled = false;
            }
        };
        Call call = mRetrofitClient.uploadFile(getActivity(),
                requestBody,
                callback, mChat);
        if (messageView != null && call != null) {
            ibCancel = messageView.findViewById(R.id.chatMessageCancel);
            if (ibCancel != null) {
                // The cancel button is wired only after the call exists, so a tap before that
                // point cannot cancel.
                ibCancel.setOnClickListener(view -> callCancel(call));
                ibCancel.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Needs more than three messages. If the third-newest message view is on screen, the chat
     * scrolls down to the new messages. Otherwise, unless the newest message is the user's own, a
     * banner appears for 5 seconds and a tap on it scrolls down. For example, with 10 messages the
     * view for index 7 is checked.
     */
    private void showNewMessageNotification() {
        if (mList.size() > 3) {
            Rect scrollBounds = new Rect();
            binding.chatScrollView.getHitRect(scrollBounds);
            ChatMessage lastFully = mList.get(mList.size() - 3);
            Object tag = lastFully.getCustomId() == null ? lastFully.getId() : lastFully.getCustomId();
            View lastFullyView = chatMainContainer.findViewWithTag(tag);
            if (lastFullyView != null && lastFullyView.getLocalVisibleRect(scrollBounds)) {
                scrollDown();
            } else if (!isOwnMessage(mList.get(mList.size() - 1))) {
                binding.newMessageNotification.setVisibility(View.VISIBLE);
                notificationHider = new Handler();
                notificationHider.postDelayed(() -> {
                    if (binding == null) return;
                    binding.newMessageNotification.setVisibility(View.GONE);
                }, 5000L);
                if (!binding.newMessageNotification.hasOnClickListeners()) {
                    binding.newMessageNotification.setOnClickListener(view -> {
                        scrollDown();
                        binding.newMessageNotification.setVisibility(View.GONE);
                    });
                }
            }
        }
    }

    /**
     * Builds the context menu with item ids 1 copy, 2 share, 3 set as topic, 4 delete and 5 open
     * thread. Copy and share need text that is not a deletion notice. Thread needs a confirmed
     * message outside a thread view. Topic is for message and group chats. Delete needs a message
     * the user may delete, and its id is stored for onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        TextView tvText = v.findViewById(R.id.chatMessageText);
        if (tvText != null && !"deleted".equals(tvText.getTag())) {
            mCopyableString = tvText.getText().toString();
        } else {
            mCopyableString = null;
        }

        if (v.getTag() instanceof Long && mThread <= 0L) {
            menu.add(0, 5, 0, R.string.thread);
            // The thread to open is chosen now, while the pressed message is known.
            setThreadIdToOpen(getChatMessage((Long) v.getTag()));
        } else {
            mThreadIdToOpen = null;
        }

        if (!TextUtils.isEmpty(mCopyableString)) {
            menu.add(0, 1, 0, R.string.copy);
            menu.add(0, 2, 0, R.string.share);
            if (mThread <= 0L &&
                    (mChat.getType() == Chat.ChatType.MESSAGE || mChat.getType() == Chat.ChatType.GROUP)) {
                menu.add(0, 3, 0, R.string.topic_create);
            }
        }

        if (v.findViewById(R.id.chatMessageCheckbox) == null) {
            return;
        }
        if (v == null) {
            return;
        }
        if (!canDelete(v)) {
            return;
        }
        if (v.getTag() instanceof Long) {
            mChatMessageIdToDelete = (Long) v.getTag();
        } else if (v.getTag() instanceof String) {
            mCustomMessageIdToDelete = (String) v.getTag();
        } else {
            return;
        }
        menu.add(0, 4, 0, R.string.delete_chat_messages);
    }


    /**
     * Runs the chosen context action from the values stored when the menu was built. Those values
     * are cleared after any item, so an action cannot act on an earlier message.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            //copy to clipboard
            ClipboardManager myClipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (myClipboard != null && mCopyableString != null) {
                ClipData myClip = ClipData.newPlainText("textToCopy", mCopyableString);
                myClipboard.setPrimaryClip(myClip);
            }
        } else if (item.getItemId() == 2) {
            //share
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            sendIntent.putExtra(Intent.EXTRA_TEXT, mCopyableString);
            // The chooser is given a single space as its title.
            startActivity(Intent.createChooser(sendIntent, " "));
        } else if (item.getItemId() == 3) {
            if (mChat != null && mCopyableString != null) {
                ConversationDataService.getInstance().createTopic(mChat, mCopyableString, this);
            }
        } else if (item.getItemId() == 4) {
            toggleDeleting(mChatMessageIdToDelete, mCustomMessageIdToDelete);
        } else if (item.getItemId() == 5) {
            if (mThreadIdToOpen != null) {
                ThreadActivity.start(getActivity(), mChat, mThreadIdToOpen, this);
            }
        }
        mCustomMessageIdToDelete = null;
        mChatMessageIdToDelete = null;
        mCopyableString = null;

        return super.onContextItemSelected(item);
    }

    /**
     * With fine location granted the share dialog opens at once. Otherwise both location
     * permissions are requested with code 5, whose result opens the dialog.
     */
    private void checkLocationPermission() {
        int permissionState = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        // If the permission is granted, get the location,
        // otherwise, request permission
        if (permissionState == PackageManager.PERMISSION_GRANTED) {
            sendLocationDialog();
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 5);
        }
    }

    /**
     * Only request code 5 leads to an action: the share dialog opens when the first permission was
     * granted. Other handled codes just read the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 5: // location sharing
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

    /**
     * Warns when GPS is off, then asks for confirmation. Without a last known location from GPS or
     * the network, the continue button starts disabled and grayed, and the first fix received by
     * the listener enables it. Updates are requested from both providers with no minimum time or
     * distance, and cancelling unregisters the listener.
     */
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
                    locationManager.removeUpdates(mLocationListener);
                    mLocationListener = null;
                })
                .setOnCancelListener(dialog12 -> {
                    locationManager.removeUpdates(mLocationListener);
                    mLocationListener = null;
                });

        if (locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) == null
                && locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) == null) {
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
        // Stops location updates, then sends the last known fix with the smaller accuracy radius,
        // since a lower getAccuracy value means a tighter estimate. For example, GPS at 12 m beats
        // network at 30 m. The text is "lat,lon", such as "1.5,2.25". Without any fix or
        // permission, a toast is shown.
        ChatMessage msg;
        Location gpsLocation = null;
        Location networkLocation = null;
        Location bestLocation;
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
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

    /**
     * Creates an empty ".aac" temp file in the cache directory with a "voice_" prefix and the
     * current milliseconds, and remembers its path for the size check and sending. It returns an
     * empty string if the file cannot be created.
     */
    private String getFilename(){
        String message = "voice_" + System.currentTimeMillis();
        File cacheDir = getContext().getCacheDir();
        try {
            File voiceFile = File.createTempFile(message, ".aac", cacheDir);
            lastRecordingPath = voiceFile.getAbsolutePath();
            return lastRecordingPath;
        } catch (IOException e) {
            Timber.e("voice file creation failed: " + e.getMessage());
            return "";
        }
    }

    /**
     * Sets up mono AAC at 16 kHz from the microphone into a new temp file, resets the timer text
     * and starts the timer before preparing. prepare and start failures are only logged, and
     * recorder stays non-null.
     */
    private void startRecording() {
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(output_formats [currentFormat]);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioSamplingRate(16000);
        recorder.setAudioChannels(1);
        recorder.setOutputFile(getFilename());
        recorder.setOnErrorListener(errorListener);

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

    /**
     * Cancels the timer and pending start, measures the duration and stops the recorder. If stop
     * throws, a hint appears for recordings under one second, and the method returns after finally
     * has released the recorder. When sending is asked for, recordings under 1000 ms are refused
     * with the hint, and longer ones are uploaded.
     */
    private void stopRecording(boolean doSend) {
        voiceMessageHandler.removeCallbacksAndMessages(null);
        final long recordDurationMs = System.currentTimeMillis() - startMillis;
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (Exception e) {
                if(recordDurationMs < 1000){
                    //Only show user notification if duration is less than minimum
                    Toast.makeText(getContext(), R.string.chat_hold_down_to_record, Toast.LENGTH_LONG).show();
                    Timber.i(e, "Error in stopping record, but minimum duration not reached so ignoring");
                } else {
                    Timber.e(e, "Catched error when stopping record");
                }

                lastRecordingPath = "";

                return;
            } finally {
                // release the media recorder object
                recorder.reset();
                recorder.release();
                recorder = null;
            }

            if (doSend) {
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

    /**
     * Starts a different message only when nothing plays, resetting the previous view first. It
     * resumes the same message when paused, and pauses it when playing. Tapping another message
     * during playback matches no branch and does nothing. Errors are only logged.
     */
    public void playAudioMessage(String path, View view) {
        if (mediaPlayer == null)
            mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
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
            // A new file needs a reset before the data source can be set. The view shows pause,
            // and the progress loop starts after start.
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
    public void updateProgressBar() {
        // The first progress update runs after 100 ms, and mUpdateTimeTask then reposts itself.
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }
    //end of Handler stuff

    //Handler for displaying duration of voice message currently being recorded in voice message input
    public void updateRecorderTime() {
        // The first timer tick runs after one second. startMillis is set right after posting,
        // before that tick reads it.
        voiceMessageHandler.postDelayed(mUpdateRecorderTimeTask, 1000);
        startMillis = System.currentTimeMillis();
    }

    /**
     * Shows the text input again and resets the size baseline for the next recording.
     */
    private void resumeNormalInput() {
        lastRecordFileSize = 0;
        binding.voiceMessageInputLayout.setVisibility(View.GONE);
        binding.chatSendLayout.setVisibility(View.VISIBLE);
    }
    /**
     * Expects both mediaPlayer and currentlyPlayingView to be set, which each caller checks. It
     * stops and releases the player, stops the progress loop and resets the view to its original
     * duration and play icon.
     */
    private void resetPlayer() {
        mediaPlayer.stop();
        mHandler.removeCallbacksAndMessages(null);
        mediaPlayer.reset();
        mediaPlayer.release();
        currentlyPlayingView.getPlayButton().setImageResource(R.drawable.ic_play_curve2);
        currentlyPlayingView.showOriginalDuration();
        currentlyPlayingView.getProgressBar().setProgress(1);
        currentlyPlayingView.setPaused(false);
        currentlyPlayingView = null;
        mediaPlayer = null;
    }

    /**
     * Predicts the next growth: recording stops once the current size plus three times the growth
     * since the last one-second tick reaches the upload limit. For example, with a 10 MB limit,
     * 9.3 MB last tick and 9.5 MB now, 9.5 is not below 10 - 0.6 = 9.4, so it returns true.
     */
    private boolean isRecordingReachingMaxSize() throws FileNotFoundException {
        File recordingFile = new File(lastRecordingPath);
        double recordFileSize = FileUtils.getFileSizeInMegabytes(recordingFile);
        double fileSizeDiff = recordFileSize - lastRecordFileSize;
        if (recordFileSize < (RetrofitClient.getMaxUploadSizeMb() - (fileSizeDiff * 3))) {
            lastRecordFileSize = recordFileSize;
            return false;
        }
        return true;
    }

    /**
     * Tints the input box and the three loading indicators with the theme color. mutate() keeps
     * the tint from changing other users of the same drawables.
     */
    private void setCustomColors() {
        ThemeUtils.setThemeColorToViewWithWhiteBackground(getContext(), binding.chatTextInputBox);
        int primaryColorDark = ThemeUtils.getThemeBackgroundColor(getContext());
        ThemeUtils.setThemeColorToDrawables(new Drawable[] {
                binding.progressBarInitial.getIndeterminateDrawable().mutate(),
                binding.chatBottomProgressBar.getIndeterminateDrawable().mutate(),
                binding.loadingOlderMessagesProgressBar.getIndeterminateDrawable().mutate()}, primaryColorDark);
    }

    /**
     * Checks every 15 seconds on the main thread. A running observation is not started twice.
     */
    private void observeMessagesForExpiration() {
        if (isObservingMessageExpiration()) {
            return;
        }

        this.expiredMessageRemoveScheduler = Observable.interval(15, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(elapsedTime -> checkAndHandleExpiredMessages());
    }

    /**
     * Disposes a running timer and always clears the field.
     */
    private void stopObservingMessageExpiration() {
        if (isObservingMessageExpiration()) {
            this.expiredMessageRemoveScheduler.dispose();
        }
        this.expiredMessageRemoveScheduler = null;
    }

    /**
     * Observation is running when a subscription exists and is not disposed.
     */
    private boolean isObservingMessageExpiration() {
        return (this.expiredMessageRemoveScheduler != null && !this.expiredMessageRemoveScheduler.isDisposed());
    }

    /**
     * Removes expired messages from the database, mList and the view. It then deletes date labels
     * left orphaned, recomputes sender names and shows the expired notice.
     */
    private void checkAndHandleExpiredMessages() {
        List<ChatMessage> expiredMessages = getExpiredMessages();
        if (expiredMessages.size() > 0) {
            removeMessages(expiredMessages);
            removeUnnecessaryTimestamps();
            updateSenderNamePositions();
            binding.expiredMessagesNotification.setVisibility(View.VISIBLE);
        }
    }

    /**
     * If the newest message is expired, every shown message is treated as expired. Otherwise it
     * collects the expired messages from the oldest up to the first unexpired one. An empty list
     * gives an empty copy.
     */
    private List<ChatMessage> getExpiredMessages() {
        if (isNewestMessageExpired()) {
            return new ArrayList<>(mList);  // can be 0 or more
        }
        List<ChatMessage> expiredMessages = new ArrayList<>();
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

    /**
     * An empty list counts as expired, so getExpiredMessages returns an empty copy without
     * checking messages one by one.
     */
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
        // mList and mTimeStamps are removed at the same index, so they stay aligned.
        deleteMessagesFromDatabase(messages);
        for (ChatMessage msg : messages) {
            int index = mList.indexOf(msg);
            if (index >= 0) {
                mList.remove(index);
                mTimeStamps.remove(index);
            }
            removeMessageView(msg);
        }
    }

    /**
     * Marks messages deleted in database.
     * @param messages messages to mark as deleted
     */
    private void deleteMessagesFromDatabase(final List<ChatMessage> messages) {
        // Does nothing once the fragment is detached.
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
        // Only views tagged with the message's Long server id match, so pending views are not
        // removed here.
        for (int i = 0; i < chatMainContainer.getChildCount(); i++) {
            View view = chatMainContainer.getChildAt(i);
            Object tag = view.getTag();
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
        // Views are found by server id tag. Date labels left orphaned are then hidden.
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
        // Date labels are not touched here. The caller shows them separately.
        for (ChatMessage msg : messages) {
            setMessageViewVisibility(msg, View.VISIBLE);
        }
    }

    /**
     * Sets visibility of message
     * @param msg message to find view by and set visibility
     */
    private void setMessageViewVisibility(ChatMessage msg, int viewVisibility) {
        // Every child tagged with the message's server id gets the visibility.
        for (int i = 0; i < chatMainContainer.getChildCount(); i++) {
            View view = chatMainContainer.getChildAt(i);
            Object tag = view.getTag();
            if (tag instanceof Long && tag.equals(msg.getId()))
                view.setVisibility(viewVisibility);
        }
    }

    /**
     * Maps a thread id onto a fixed palette of twelve colors by remainder. For example, id 25
     * gives 25 % 12 = 1, the second entry.
     */
    private String threadColor(long id) {
        String[] colors = {"#E6194B", "#66CC72", "#FFE119", "#4363D8", "#F58231", "#42D4F4", "#F032E6",
                "#FABED4", "#469990", "#DCBEFF", "#9A6324", "#000000"};
        int index = (int) (id % colors.length);
        return colors[index];
    }

    /**
     * Null hides the indicator but keeps its space. A color that fails to parse falls back to dark
     * gray with a logged warning.
     */
    private void setThreadIndicator(String color, View threadIndicator) {
        if(color != null) {
            threadIndicator.setVisibility(View.VISIBLE);
            try {
                threadIndicator.getBackground().setTint(Color.parseColor(color));
            } catch (IllegalArgumentException e) {
                Timber.w(e, "Parsing hex color %s failed with exception", color);
                Timber.i("Falling back to gray color as thread color");
                threadIndicator.getBackground().setTint(Color.DKGRAY);
            }
        } else {
            threadIndicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The message's main thread is opened, or the message itself when it starts a thread of its
     * own.
     */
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
        // The parent is updated first, so the chain reaches the top chat. Only the first matching
        // message is changed, and nothing happens when it already has this thread.
        if (parent != null) {
            parent.setThreadToParentMessage(threadId, threadColor);
        }

        boolean foundMainThread = false;
        int index = 0;
        int listSize = mList.size();

        while (index < listSize && !foundMainThread) {
            ChatMessage chatMessage = mList.get(index);

            // Update the threadId for first parent thread message
            if (chatMessage.getId() == threadId) {
                // Nothing to do if the thread is already set
                if (chatMessage.getMainThread() == threadId) {
                    break;
                }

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

    /**
     * Finds the container child tagged with the message's main thread id. After
     * setThreadToParentMessage that id equals the message's own id, so this returns the message's
     * own indicator.
     */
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

    /**
     * Styles the topic bar with a white background, dark text and a theme-colored edit button, and
     * shows its bottom divider.
     */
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

    /**
     * Fetches the group settings, then rebuilds the options menu, where the admin items depend on
     * them, and shows the data controller company as subtitle. Errors are only logged.
     */
    private void getGroupData() {
        RetrofitClient.getInstance(getContext()).getApi()
                .getGroupChat(new GetGroupChatRequest(mChat.getGroupId()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(model -> {
                    groupData = new GroupData(model);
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

}
