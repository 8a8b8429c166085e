package eu.valtavik.sapporo.ui.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.LocationListener;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentActivity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.model.Attachment;
import eu.valtavik.sapporo.data.model.Chat;
import eu.valtavik.sapporo.data.model.ChatMessage;
import eu.valtavik.sapporo.data.model.ChatUser;
import eu.valtavik.sapporo.data.model.GroupData;
import eu.valtavik.sapporo.data.model.Topic;
import eu.valtavik.sapporo.data_services.ConversationDataService;
import eu.valtavik.sapporo.databinding.FragmentNativeChatBinding;
import eu.valtavik.sapporo.interfaces.IcontactActions;
import eu.valtavik.sapporo.misc.AttachmentHandler;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.Utils;
import eu.valtavik.sapporo.misc.utils.FileUtils;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;
import eu.valtavik.sapporo.misc.utils.TimeUtils;
import eu.valtavik.sapporo.rest.RetrofitClient;
import eu.valtavik.sapporo.service.RingService;
import eu.valtavik.sapporo.ui.activity.BaseActivity;
import eu.valtavik.sapporo.ui.views.ThemeColorDialogBuilder;
import eu.valtavik.sapporo.ui.views.VoiceMessageView;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

import timber.log.Timber;

public class NativeChatFragment extends AttachmentCapableFragment implements
        IcontactActions,
        ConversationDataService.TopicListener
{

    public static final int ANIMATION_TIME = 300;
    private static final String AUDIO_RECORDER_FILE_EXT_3GP = ".3gp";
    private static final String AUDIO_RECORDER_FILE_EXT_MP4 = ".mp4";
    private static final String AUDIO_RECORDER_FOLDER = "AudioRecorder";
    public static final int DEFAULT_CHAT_ID = -99;
    private static final int EXPIRED_MESSAGE_CLEAN_INTERVAL_SECONDS = 15;
    private static final int PERMISSIONS_RECORD_AUDIO = 7;
    private static final int PERMISSIONS_REQUEST_FINE_LOCATION = 5;
    private static final int PERMISSIONS_WRITE_EXTERNAL_STORAGE = 6;
    private static final String TIMESTAMP_TAG = "timestamp";
    private static final ArrayList<Chat.Identifier> refreshableChatIdentifier = new ArrayList<>();

    private static volatile boolean mLocked = false;

    private static AttachmentHandler attachmentHandler =
            AttachmentHandler.getInstance();

    private final Handler timestampUpdateHandler = new Handler();
    private final int nLastToShowNewMessageMessage = 3;

    private List<ChatMessage> mList = new ArrayList<>();
    private List<TextView> mTimeStamps = new ArrayList<>();
    private List<TextView> mDateStamps = new ArrayList<>();
    private List<String> mKeywords = new ArrayList<>();
    private String mCopyableString = "";
    private boolean mCanDeleteAll = false;
    private boolean mDeleting = false;
    private HashMap<Long, View> mMessagesToDeleted = new HashMap<>();
    private HashMap<String, View> mCustomMessagesToDeleted = new HashMap<>();
    private List<ChatUser> mAttendees = new ArrayList<>();

    /**
     * Assumes mTimeStamps holds one view per message at the same index as mList.
     */
    private final Runnable timestampUpdater = new Runnable()
    {
        public void run()
        {
            if(!mLocked)
            {
                Timber.d("Updating chat timestamps...");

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
            // Reposted even when the update was skipped, so the loop runs every 60 s until its
            // callbacks are removed from timestampUpdateHandler.
            timestampUpdateHandler.postDelayed(timestampUpdater, 60000);
        }
    };

    private ActionMode actionMode;
    private ActionMode.Callback actionCallback = new ActionMode.Callback()
    {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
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
            // The menu is never changed after creation, so there is nothing to refresh.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            // Every item in this menu leads to the delete confirmation.
            confirmDeleteMessages();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            // Closing the action mode from outside the menu also leaves delete mode; the guard
            // stops toggleDeleting from switching it back on.
            if(mDeleting)
            {
                toggleDeleting();
            }
        }
    };
    private Chat mChat;
    private Topic topic;
    private String tmpTopic;

    private LinearLayout chatMainContainer;
    private GroupData groupData;

    private NativeChatFragment parent;
    private MediaPlayer mediaPlayer;
    private VoiceMessageView currentlyPlayingView;

    private long mThread = -1;
    private boolean topReached = false;
    private int[] mTimeStampPosition = new int[2];
    private boolean mHasTopTimestamp = false;
    private int chatInputLines = 1;

    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;

    private boolean topicViewExpanded = false;
    private Attachment mAttachment;
    private View rootView;
    private FragmentNativeChatBinding binding;
    private boolean attendeesLoaded = false;
    private boolean attendeesLoadFailed = false;
    private boolean callCancelled = false;
    private Dialog adminControlsDialog;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    private Long mChatMessageIdToDelete;
    private boolean previousLoadWasInitial = false;
    private String mCustomMessageIdToDelete;
    private Disposable expiredMessageRemoveScheduler;
    private boolean hasExpiredMessages;
    private boolean isFilteringInfoMessages;
    private boolean isLongClick;
    private boolean mGetInitialChatMessagesLock = false;
    private HashMap<String, Bitmap> locationBitmaps = new HashMap<>();
    private Picasso mPicasso;
    private ArrayList<LocationLoaderTarget> locationLoaderTargets = new ArrayList<>();
    private Handler notificationHider;
    private TextView mLastTimeStamp;
    private LocationListener mLocationListener;
    private RetrofitClient mRetrofitClient;
    private boolean mStateRestored;
    private Long mThreadIdToOpen;
    private long sendMessageTouchDownTimestamp;

    private final Handler voiceMessageHandler = new Handler(Looper.getMainLooper());
    private final int VOICE_RECORDING_DELAY_MILLIS = 100;
    private final int VOICE_RECORDING_MIN_DURATION_MILLIS = 1000;
    private double lastRecordFileSize;
    private String lastRecordingPath;
    private long startMillis;

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if("update_chat".equals(intent.getAction()))
            {
                // The chat id is read as an int and widened; a missing extra gives -99, the same
                // value as DEFAULT_CHAT_ID, so it matches only a chat whose id is -99.
                long chatId = intent.getIntExtra("chat_id", -99);
                boolean pollerRequest = intent.getBooleanExtra("poller_request", false);

                // Group chats are identified by their group id, all others by their chat id
                long openChatId = mChat.getType() == Chat.ChatType.GROUP ? mChat.getGroupId() : mChat.getId();
                // A poller request refreshes the open chat whatever chat id it carries.
                if(openChatId == chatId || pollerRequest)
                {
                    getNewMessages(true);
                }
            }
        }
    };

    private int lastHeight = -1;

    private MediaRecorder recorder = null;
    private int currentFormat = 0;
    /**
     * Paired by index with file_exts and selected by currentFormat: index 0 is
     * MediaRecorder.OutputFormat.MPEG_4 (2) with ".mp4", index 1 is THREE_GPP (1) with ".3gp".
     * Keep both arrays the same length and order.
     */
    private int[] output_formats = new int[]{2, 1};
    private String[] file_exts = new String[]{".mp4", ".3gp"};

    private MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener()
    {
        @Override
        public void onError(MediaRecorder mr, int what, int extra)
        {
            Log.d("NativeChatFragment", "recorder onError");
        }
    };

    private Handler mHandler = new Handler();

    /**
     * Needs mediaPlayer and currentlyPlayingView to be set; it reposts itself every 100 ms until
     * removed from mHandler.
     */
    private Runnable mUpdateTimeTask = new Runnable()
    {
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

    /**
     * Ticks once a second; the label shows the time since startMillis, so a start 65000 ms ago
     * shows 65000 ms formatted by formateMilliSecond.
     */
    private Runnable mUpdateRecorderTimeTask = new Runnable()
    {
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
                // No repost happens on this path, so the timer label stops updating.
                Toast.makeText(getContext(), getString(R.string.error_recording_failed), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Instances are kept in locationLoaderTargets because Picasso holds a Target only weakly; a
     * target with no other reference can be collected before its bitmap arrives.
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

    private int mUserId;
    private String mUserName;

    // Fragments need a public no-argument constructor
    public NativeChatFragment()
    {
    }

    /**
     * An empty list gives false.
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
     * A null identifier never matches. The fields compared depend on the open chat's type; GENERAL
     * needs all four to be equal.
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
                    // The comparison is ordered: the same two users with user1 and user2 swapped
                    // do not match.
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
     * The list is static, so it is shared by every fragment instance; duplicates are kept.
     */
    public static void shouldRefreshWith(Chat.Identifier chatIdentifier)
    {
        refreshableChatIdentifier.add(chatIdentifier);
    }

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
     * callCancelled is set on the calling thread before the cancel runs on a new thread.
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
     * Precedence: both user ids above 0 pick the one-to-one chat, else a group id above 0 picks
     * the group chat, else messageId is used. With user1 = 5, user2 = 0 and groupId = 3, the group
     * chat is chosen.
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

        // mChat is set on the instance rather than in arguments; retaining the instance keeps it
        // across configuration changes.
        chatFragment.setRetainInstance(true);
        return chatFragment;
    }

    private static NativeChatFragment _instance = null;

    /**
     * _instance is read once into a local, so the null check and the call use the same fragment. A
     * null chatMainContainer means its views are not built yet.
     */
    public static void notifyMessagesDeleted(Long[] ChatMessageIds)
    {
        NativeChatFragment fragment = _instance;
        if (fragment != null && fragment.chatMainContainer != null)
        {
            fragment.deleteMessages(ChatMessageIds);
        }
    }

    private void deleteMessages(Long[] messageIds)
    {
        Context context = getContext();
        if(context != null)
        {
            // Seconds, not milliseconds: 12345678 ms gives 12345.
            long currentTime = new Date().getTime() / 1000L;
            int childrenCount = chatMainContainer.getChildCount();
            for(int i = 0; i < childrenCount; i++)
            {
                View view = chatMainContainer.getChildAt(i);
                Object tag = view != null ? view.getTag() : null;
                // Only children tagged with a Long message id are considered.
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
                            // Posting to the main looper runs the view change on the UI thread
                            // whichever thread calls this.
                            Handler deleteTextHandler = new Handler(Looper.getMainLooper());
                            deleteTextHandler.post(() ->
                            {
                                markViewDeleted(context, view, currentTime);
                            });
                            // A view carries one id, so the first match ends the search.
                            break;
                        }
                        markMessagesDeleted(messageIds, currentTime);
                    }
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable("chat", mChat);
        outState.putParcelable("attachment", mAttachment);
        // Saved as [x, y] and read back as rpos.
        outState.putIntArray("scroll_position", new int[]{binding.chatScrollView.getScrollX(), binding.chatScrollView.getScrollY()});
        outState.putString("text", binding.chatTextInputBox.getText().toString());

        // Dismissed so the dialog does not outlive the window being torn down.
        if(mImageViewerDialog != null)
        {
            mImageViewerDialog.dismiss();
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null)
        {
            // The attachment and text are restored only when the chat was saved with them.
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

                // In landscape the y position is pushed down by a sixth of the width, e.g. 1920 px
                // wide adds 320 px. The 200 ms delay lets the restored content lay out first,
                // since a scroll past the current content height would be clamped.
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

        // Reset to false in onCreate, so it is true only once the view state has been restored.
        mStateRestored = true;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        mUserId = PreferencesHelper.getUserId(getActivity());
        mUserName = PreferencesHelper.getUsersName(getActivity());

        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        mStateRestored = false;

        mKeywords = Utils.getChatHighlightKeywords(getContext());

        final Context context = getContext();
        // Every failed thumbnail load through this instance is logged and shown as a long toast.
        mPicasso = new Picasso.Builder(context)
                .listener((picasso, uri, exception) ->
                {
                    Timber.w(exception, "Failed to load location map thumbnail");
                    Toast.makeText(context, getString(R.string.error_failed_to_load_location_map_thumbnail), Toast.LENGTH_LONG).show();
                })
                .build();
        // The most recently created fragment becomes the target of notifyMessagesDeleted.
        _instance = this;
    }

}
