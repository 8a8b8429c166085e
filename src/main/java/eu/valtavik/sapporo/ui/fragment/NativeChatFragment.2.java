package eu.valtavik.sapporo.ui.fragment;
import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.squareup.picasso.Picasso;

import eu.valtavik.sapporo.Poller;
import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.model.Attachment;
import eu.valtavik.sapporo.data.model.Chat;
import eu.valtavik.sapporo.data.model.ChatMessage;
import eu.valtavik.sapporo.data.model.GroupData;
import eu.valtavik.sapporo.data_services.ConversationDataService;
import eu.valtavik.sapporo.databinding.FragmentNativeChatBinding;
import eu.valtavik.sapporo.interfaces.IcontactActions;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.utils.FileUtils;
import eu.valtavik.sapporo.misc.utils.PermissionUtils;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;
import eu.valtavik.sapporo.ui.dialogs.ImageViewerDialog;
import eu.valtavik.sapporo.ui.views.BetterScrollView;
import eu.valtavik.sapporo.ui.views.SwipeButton;
import eu.valtavik.sapporo.ui.views.VoiceMessageView;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NativeChatFragment extends AttachmentCapableFragment implements IcontactActions, ConversationDataService.TopicListener {
    
    private static final ArrayList<Chat.Identifier> refreshableChatIdentifier = new ArrayList<>();
    private static NativeChatFragment _instance;
    private final Handler timestampUpdateHandler = new Handler();
    private Chat mChat;
    private View rootView;
    private FragmentNativeChatBinding binding;
    private LinearLayout chatMainContainer;
    private NativeChatFragment parent;
    private long sendMessageTouchDownTimestamp;
    private GroupData groupData;
    private Attachment mAttachment;
    private Dialog mImageViewerDialog;
    private int chatInputLines;
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;
    private int lastHeight;
    private boolean topicViewExpanded;
    private Picasso mPicasso;
    private HashMap<String, Bitmap> locationBitmaps;
    private ArrayList<LocationLoaderTarget> locationLoaderTargets;
    private CompositeDisposable compositeDisposable;
    private MediaPlayer mediaPlayer;
    private VoiceMessageView currentlyPlayingView;
    private final Runnable timestampUpdater;
    private MediaRecorder recorder;
    private final Handler voiceMessageHandler;
    private BroadcastReceiver mBroadcastReceiver;
    private long mThread;
    private List<TextView> mDateStamps;
    private int[] mTimeStampPosition;
    private TextView mLastTimeStamp;
    private List<ChatMessage> mList;
    private boolean mCanDeleteAll;
    private boolean mStateRestored;

    @Override
    public void onResume() {
        super.onResume();
        if (mChat.canMessagesExpire()) {
            checkAndHandleExpiredMessages();
            observeMessagesForExpiration();
        }
        // Deleting all messages needs a company privilege of at least 1. In MESSAGE chats the
        // owner may also delete all, in GROUP chats only an admin may, and every other chat type
        // is denied.
        FragmentActivity mContext = getActivity();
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

        if (mList == null || mList.size() == 0) {
            // GENERAL chats never show the topic view, so the initial loading indicator is
            // anchored below the root layout instead.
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

        // A press on an empty input box starts a voice recording after 100 ms. A press on a box
        // with text sends the text. On release, a press held longer than 100 ms on an empty box
        // goes to the swipe button so it can end the recording. Any other release cancels the
        // pending recording and sends as normal text. Moves and other events also go to the swipe
        // button, so a swipe during recording is seen there. The handler returns false, so the
        // button's own click handling still runs.
        binding.chatSendButton.setOnTouchListener((v, event) -> {
            boolean textBoxIsEmpty = TextUtils.isEmpty(binding.chatTextInputBox.getText().toString().trim());
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                sendMessageTouchDownTimestamp = System.currentTimeMillis();

                if (!textBoxIsEmpty) {
                    return false;
                }

                // The delayed start checks its conditions again when it runs. It does nothing
                // while a voice message is playing, and it only requests the permission, without
                // recording, if RECORD_AUDIO has not been granted.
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
            setSubtitle(groupData.getDataControllerCompanyName());
        } else {
            if (mChat.getType() == Chat.ChatType.GROUP) {
                getGroupData();
            } else if (mChat.getType() == Chat.ChatType.GENERAL) {
                setSubtitle(PreferencesHelper.getCompanyName(getContext()));
            }
        }

        // The notification is cleared as a side task; any failure here is only logged, so the rest
        // of resume still runs.
        try {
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
        // The receiver, the timestamp updater and chat polling are started here and stopped in
        // onPause, so they only run while the fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, filter);
        timestampUpdateHandler.postDelayed(timestampUpdater, 60 * 1000);

        if (mList == null || mList.isEmpty()) {
            getInitialChatMessages();
        }

        // A refresh runs when the state was not restored or when this chat is in the shared static
        // list. The whole list is cleared afterwards, so entries for other chats are dropped as
        // well.
        if (!mStateRestored || shouldTriggerRefreshIn(mChat, refreshableChatIdentifier)) {
            getNewMessages(true);
            refreshableChatIdentifier.clear();
        }

        if (mChat.getType() == Chat.ChatType.MESSAGE || mChat.getType() == Chat.ChatType.GROUP) {
            binding.chatTopicViewRetryButton.setVisibility(View.GONE);
            ConversationDataService.getInstance().getTopic(mChat, this);
            resetTopicView();
        }


        // Show the pending attachment in the image viewer
        if (mAttachment != null) {
            mImageViewerDialog = ImageViewerDialog.create(getActivity(), mAttachment,
                    PermissionUtils.isSavingToPublicStorageAllowedForItem(getActivity(), mChat.getCompanyId()));
            // The pending attachment is dropped only on cancel. Otherwise it is shown again on the
            // next resume.
            mImageViewerDialog.setOnCancelListener(di -> {
                mAttachment = null;
                mImageViewerDialog = null;
                di.dismiss();
            });
            mImageViewerDialog.show();
        }

        // Place the cursor at the end of the EditText, rather than at the beginning
        binding.chatTextInputBox.post(() -> binding.chatTextInputBox.setSelection(binding.chatTextInputBox.getText().length()));

        binding.chatTextInputBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The watcher can fire after onDestroyView has set binding to null.
                if (binding == null) {
                    return;
                }

                if (s.toString().equals("")){
                    binding.chatSendButton.setImageResource(R.drawable.ic_mic_24dp);
                }else {
                    binding.chatSendButton.setImageResource(R.drawable.ic_action_send);
                }

                int currentLines = binding.chatTextInputBox.getLineCount();
                // The view scrolls by one line only when the input grows by a line and stays
                // within its max lines. chatInputLines is updated on every change, so shrinking
                // never scrolls.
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

        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            // A thread title wins over the chat type. MESSAGE chats get no title here.
            if (mThread > 0) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.thread);
            } else if (mChat.getType() == Chat.ChatType.GENERAL) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.general_discussion);
            } else if (mChat.getType() == Chat.ChatType.GROUP || mChat.getType() == Chat.ChatType.ONE_TO_ONE) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mChat.getName());
            }
        }

        if (mContext != null) {
            Poller.startChatPolling(mContext);
        }

        if (binding.chatTextInputBox != null) {
            chatInputLines = binding.chatTextInputBox.getLineCount();
        }
        // A multi-line draft is unfocused on resume.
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

    @Override
    public void onPause() {
        super.onPause();

        // The player is reset only when a view is currently playing.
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPicasso.shutdown();
        locationBitmaps.clear();
        locationLoaderTargets.clear();
        // The shared instance is cleared only when it still points to this fragment, so a newer
        // fragment stays registered.
        if (_instance != null && _instance.equals(this)) {
            _instance = null;
        }
        closeAdminControlsDialog();
        // When this fragment was opened from a parent chat, closing it makes the parent fetch new
        // messages.
        if (parent != null) {
            parent.getNewMessages(true);
        }
    }

    public Chat.Identifier getChatIdentifier() {
        return mChat.identifier();
    }

    public void setThread(long id) {
        mThread = id;
    }

    public void setParent(NativeChatFragment parent) {
        this.parent = parent;
    }

    /**
     * Keeps the reading position steady when the gap between the window and this view changes, for
     * example when the keyboard opens. The content is shifted by the change in height: scrollY
     * 1200, lastHeight 100, newHeight 900 gives newY 2000. The only case that is not shifted is
     * when the view is already scrolled to its maximum and the new position would be lower than
     * the current one; then it stays put.
     */
    private void heightChanged(int newHeight) {
        // The listener starts with lastHeight at -1, so the first measurement is only recorded as
        // a baseline and causes no scroll.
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root view is kept across view recreation. A later onCreateView rebinds the existing
        // view instead of inflating a new one.
        if (rootView == null) {
            binding = FragmentNativeChatBinding.inflate(inflater, container, false);
            rootView = binding.getRoot();
        } else {
            binding = FragmentNativeChatBinding.bind(rootView);
        }

        chatMainContainer = rootView.findViewById(R.id.chatMainContainer);

        binding.chatTopicViewEditButton.setOnClickListener(view -> onTopicEditClick());

        // The retry button is hidden before the topic and messages are fetched again.
        binding.chatTopicViewRetryButton.setOnClickListener(view -> {
            binding.chatTopicViewRetryButton.setVisibility(View.GONE);
            ConversationDataService.getInstance().getTopic(mChat, this);
            getNewMessages(true);
        });

        binding.chatCameraButton.setOnClickListener(view -> showChooseSourceDialog(FileType.IMAGE));

        keyboardListener = () -> heightChanged(rootView.getRootView().getHeight() - rootView.getHeight());

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);

        binding.chatLogoScrollView.setEnabled(false);
        final TypedValue value = new TypedValue();
        // Falls back to 0 when the theme does not define actionBarSize, so every stamp counts as
        // below the action bar.
        final int actionbarSize = getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)
                ? TypedValue.complexToDimensionPixelSize(value.data, getResources().getDisplayMetrics()) : 0;
        BetterScrollView.ScrollChangedListener scrollChangedListener = new BetterScrollView.ScrollChangedListener() {
            @Override
            public void onBottomPull() {
                if (binding != null) {
                    binding.newMessageNotification.setVisibility(View.GONE);
                    binding.loadingContainerBottom.setVisibility(View.VISIBLE);
                }
                getNewMessages(false);
            }

            @Override
            public void onTopReached() {
                // Reaching the top loads older messages once some exist. Otherwise it retries the
                // initial load.
                if (mList != null && !mList.isEmpty()) {
                    getOlderMessages();
                } else {
                    getInitialChatMessages();
                }
            }

            @Override
            public void scrollStateChanged(BetterScrollView.ScrollState scrollState) {
                // The label change is posted to the main thread, and binding is checked again when
                // it runs.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (binding != null) {
                        binding.currentScrollDateLabel.setVisibility(scrollState == BetterScrollView.ScrollState.SCROLLING ? View.VISIBLE : View.GONE);
                    }
                });
            }

            // Walks the date stamps in list order to find the first one whose window position is
            // at or below the bottom of the action bar. The label then shows the stamp just before
            // it, which is the day currently at the top. If no stamp is below the action bar, the
            // last stamp is used and the expired-messages notice is hidden.
            @Override
            public void scrollChanged(int x, int y) {
                int listSize = mDateStamps.size();

                if (listSize == 0) return;
                if ((binding != null)) {
                    for (int i = 0; i < listSize; i++) {
                        TextView dateStamp = mDateStamps.get(i);
                        // getLocationInWindow writes x and y into the array, so mTimeStampPosition
                        // needs at least two elements.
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

        // mChat is taken from the saved state only if it is still null. It must be set by this
        // point, because the lines below dereference it.
        if (savedInstanceState != null && mChat == null && savedInstanceState.containsKey("chat")) {
            mChat = (Chat) savedInstanceState.getParcelable("chat");
        }

        // The topic view is only shown for MESSAGE and GROUP chats, and never inside a thread.
        if (mThread < 1 && (mChat.getType() == Chat.ChatType.MESSAGE || mChat.getType() == Chat.ChatType.GROUP)) {
            binding.chatTopicView.setOnClickListener(view -> animateTopic());
            binding.chatTopicView.setVisibility(View.VISIBLE);
        } else {
            binding.chatTopicView.setVisibility(View.GONE);
        }

        setCustomThemedThreadView();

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

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (keyboardListener != null) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
            keyboardListener = null;
        }

        // A disposed CompositeDisposable rejects new subscriptions, so a fresh one is created for
        // the next view. Setting binding to null is what the callbacks check to know the view is
        // gone.
        compositeDisposable.dispose();
        compositeDisposable = new CompositeDisposable();

        binding = null;
    }

    private void refreshLastTimeStampToScrollLabel(TextView scrollDateTextView) {
        // Nothing is posted when the stamp has not changed. The posted task reads mLastTimeStamp
        // when it runs, so it shows the latest stamp.
        if (scrollDateTextView != null && scrollDateTextView != mLastTimeStamp) {
            this.mLastTimeStamp = scrollDateTextView;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (binding != null && binding.currentScrollDateLabel != null) {
                    binding.currentScrollDateLabel.setText(mLastTimeStamp.getText());
                }
            });
        }
    }

    private void resetTopicView() {
        topicViewExpanded = false;
        binding.chatTopicViewArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_collapse_hint_arrow_right));
        binding.chatTopicViewTextView.setMaxLines(2);
        binding.chatTopicViewEditButton.setVisibility(View.GONE);
    }

    private void animateTopic() {
        // The arrow image is chosen from the state before the toggle and then rotated 90 degrees.
        // setFillAfter keeps the rotated pose, so collapsed shows right turned to down, and
        // expanded shows down turned back to right.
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

}
