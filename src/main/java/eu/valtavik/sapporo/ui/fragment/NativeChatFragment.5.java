package eu.valtavik.sapporo.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.model.Attachment;
import eu.valtavik.sapporo.data.model.Chat;
import eu.valtavik.sapporo.data.model.ChatMessage;
import eu.valtavik.sapporo.data_services.ConversationDataService;
import eu.valtavik.sapporo.exceptions.InvalidFileException;
import eu.valtavik.sapporo.interfaces.IcontactActions;
import eu.valtavik.sapporo.maps.StaticImages;
import eu.valtavik.sapporo.misc.AttachmentHandler;
import eu.valtavik.sapporo.misc.ImageAttachmentHandler;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.Utils;
import eu.valtavik.sapporo.misc.utils.ColorUtils;
import eu.valtavik.sapporo.misc.utils.FileUtils;
import eu.valtavik.sapporo.misc.utils.NetworkUtils;
import eu.valtavik.sapporo.misc.utils.PermissionUtils;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;
import eu.valtavik.sapporo.misc.utils.TimeUtils;
import eu.valtavik.sapporo.ui.activity.ThreadActivity;
import eu.valtavik.sapporo.ui.dialogs.ImageViewerDialog;
import eu.valtavik.sapporo.ui.views.ThemeColorDialogBuilder;
import eu.valtavik.sapporo.ui.views.VoiceMessageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

public class NativeChatFragment extends AttachmentCapableFragment implements IcontactActions, ConversationDataService.TopicListener {

    private boolean isFilteringInfoMessages;

    /**
     * Picasso keeps only a weak reference to a Target, so each instance is also stored in
     * locationLoaderTargets to keep it reachable until the bitmap arrives.
     */
    private class LocationLoaderTarget implements Target {
        ImageView thumbnail;
        String key;

        public LocationLoaderTarget(ImageView thumbnail, String key) {
            this.thumbnail = thumbnail;
            this.key = key;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // Cache by location key so rebuilt message views reuse the bitmap instead of
            // downloading it again.
            locationBitmaps.put(key, bitmap);
            thumbnail.setImageBitmap(bitmap);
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

    private LinearLayout chatMainContainer;
    private HashMap<Long, View> mMessagesToDeleted;
    private Dialog mImageViewerDialog;
    private Chat mChat;
    private boolean mDeleting;
    private long mThread;
    private Long mThreadIdToOpen;
    private Attachment mAttachment;
    private List<String> mKeywords;
    /**
     * Being static, one handler is shared by all instances of this fragment.
     */
    private static AttachmentHandler attachmentHandler = AttachmentHandler.getInstance();

    private MediaRecorder recorder;

    private List<TextView> mDateStamps;
    private Picasso mPicasso;
    private HashMap<String, Bitmap> locationBitmaps;
    private ArrayList<LocationLoaderTarget> locationLoaderTargets;
    private Long mChatMessageIdToDelete;
    private String mCustomMessageIdToDelete;

    private void addTimestamp(final ChatMessage next, final boolean addToStart) {
        View v = View.inflate(getActivity(), R.layout.chat_time_stamp, null);
        final TextView dateStamp = (TextView) v.findViewById(R.id.dateStamp);

        dateStamp.setText(TimeUtils.formatDateWithEndSpace(getResources(), next.getTime()));

        // The tag marks this view as a date separator rather than a message.
        v.setTag("timestamp");
        ThemeUtils.setThemeColorToTextView(getContext(), dateStamp);

        // Inserting at index 0 in both the list and the container keeps mDateStamps in the same
        // order as the views on screen.
        if (addToStart) {
            mDateStamps.add(0, dateStamp);
            chatMainContainer.addView(v, 0);
        } else {
            mDateStamps.add(dateStamp);
            chatMainContainer.addView(v);
        }

        // This is re-run so the new stamp follows the same hiding rules as the existing ones.
        if (isFilteringInfoMessages) {
            hideUnnecessaryTimestamps();
        }
    }

    /**
     * This is thrown when the fragment has no activity, so callers can skip building views for a
     * detached fragment.
     */
    class FragmentNotAttachedException extends Exception {
    }

    private View inflateChatMessage(final ChatMessage message, final ChatMessage previousMessage) throws FragmentNotAttachedException {
        Context c = getContext();
        Activity activity = getActivity();
        if (activity == null) {
            throw new FragmentNotAttachedException();
        }

        // Info messages use their own layout and skip everything below, including the thread
        // indicator and the delete checkbox.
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
            // Received messages containing a keyword get the highlight background, and all others
            // are reset to white.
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

        // The tag is a Long server id, or a String when a custom id is set. The delete branch
        // below depends on this type difference to pick which id field to fill.
        if (message.getCustomId() == null) {
            v.setTag(message.getId());
        } else {
            v.setTag(message.getCustomId());
        }

        // Deleted messages return early. They get no click listener, no context menu and no status
        // icon, and their checkbox is disabled.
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
                // mAttachment and mImageViewerDialog track the open viewer. The cancel listener
                // clears both.
                image.setOnClickListener(v1 -> {
                    mAttachment = attachement;
                    mImageViewerDialog = ImageViewerDialog.create(activity, attachement, savingToPublicStorageAllowed);
                    mImageViewerDialog.setOnCancelListener(dialog -> {
                        mAttachment = null;
                        mImageViewerDialog = null;
                    });
                    mImageViewerDialog.show();
                });

                image.setOnLongClickListener(v12 -> {
                    // The activity is read again because the fragment may have detached between
                    // inflating and the long press.
                    final Activity activity1 = getActivity();
                    if (activity1 == null) {
                        return false;
                    }

                    List<String> items = new ArrayList<>();

                    int threadIndex = -1;
                    // This uses the same mThread condition as the delete option, so the thread and
                    // delete options always appear or disappear together.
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

                    // Cancel has no index of its own, so picking it matches no branch and only
                    // closes the dialog.
                    items.add(getString(R.string.cancel));
                    // Option positions depend on the flags. For example, with mThread 0 and saving
                    // allowed the list is Thread=0, Save=1, Delete=2, Cancel=3. With mThread 5 and
                    // saving not allowed, only Cancel=0 exists and the other indexes stay -1,
                    // which no tap can match.
                    CharSequence[] items_array = new CharSequence[items.size()];
                    items.toArray(items_array);

                    // Final copies are needed because the lambda captures these indexes.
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
                            // Below Android Q, writing to public storage needs
                            // WRITE_EXTERNAL_STORAGE. Request code 6 identifies this request in
                            // the permission result.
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

                                            // This runs as soon as the save is started. Success or
                                            // failure is reported by the callbacks above.
                                            Timber.d("AttachmentHandler: image saved");
                                        })
                                        .setNegativeButton(R.string.cancel, null)
                                        .show();
                            }

                        } else if (which == deleteItemIndex) {
                            if (check != null && v != null && canDelete(v)) {
                                // A tag of any other type leaves delete mode untouched.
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
                file.setOnClickListener(v13 -> {
                    // The entry is disabled and greyed while loading so repeated taps cannot start
                    // parallel loads. Both callbacks restore it.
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

        if (message.getType() == ChatMessage.Type.location) {
            makeLocationMessage(message, v);
        }

        // Location messages hide the text because it holds the location key. Messages with blank
        // text and no local file have nothing to show. When a local file is set, a sending
        // placeholder replaces the text.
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

        registerForContextMenu(v);
        check.setButtonTintList(ColorStateList.valueOf(ThemeUtils.getThemeBackgroundColor(c)));
        // The checkbox only mirrors selection. Toggling goes through the row click listener, which
        // keeps the checked state and mMessagesToDeleted in step.
        check.setClickable(false);
        check.setTag(message.getSender_id());

        View.OnClickListener clickListener = v14 -> {
            if (mDeleting && canDelete(message)) {
                if (check.isChecked()) {
                    check.setChecked(false);
                    mMessagesToDeleted.remove(message.getId());
                    // Deselecting the last selected message leaves delete mode.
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
        // Visibility is fixed when the view is built from mDeleting at that moment.
        check.setVisibility(mDeleting && canDelete(message) ? View.VISIBLE : View.GONE);

        if (isOwnMessage(message)) {
            updateMessageStatusIcon(v, message.getStatus());
        }

        return v;
    }

    /**
     * The file is fetched right away just to show its duration. Playback later reads only an
     * existing local copy. Until that fetch finishes, tapping play logs a warning and does
     * nothing.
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
                    // The callback can arrive after this method returned, so the captured context
                    // is checked before its resources are read.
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
            // Playback starts only when no recorder is active and the file has content. A
            // zero-length file shows a toast. A tap while recording with a non-empty file is
            // ignored.
            if (recorder == null && !isEmptyAudioFile) {
                playAudioMessage(audioFile.getAbsolutePath(), voiceMessageView);
            } else if (isEmptyAudioFile) {
                showEmptyAudioFileErrorToastMessage();
            }
        });
    }

    private void showEmptyAudioFileErrorToastMessage() {
        Activity activity = getActivity();
        if (activity != null) {
            String emptyFileError = activity.getResources().getText(R.string.error_unable_to_play_empty_file).toString();
            Toast.makeText(activity, emptyFileError, Toast.LENGTH_SHORT).show();
        }
    }

    private void makeLocationMessage(final ChatMessage message, final View v) {
        Context c = getContext();
        if (c == null) {
            return;
        }
        final TextView file = (TextView) v.findViewById(R.id.chatMessageFile);
        final ImageView image = ((ImageView) v.findViewById(R.id.chatMessageImage));
        // The message text is the location key. It is used both in the map URL and as the bitmap
        // cache key.
        final String key = message.getText();
        PreferencesHelper preferencesHelper = new PreferencesHelper();
        String customMapUrl = preferencesHelper.getCustomMapsUrl(c);
        // This size matches resize(150, 250) below.
        final String mapUrl = StaticImages.staticMapsUrlFor(c, customMapUrl, key, "150x250");
        // Without a map URL this returns before the image is made visible and before the file
        // indicator is hidden.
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

        // A tap prefers a larger static map opened as a view intent. It falls back to a geo intent
        // only when no such URL can be built.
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

    private void openMap(String key) {
        // In the geo URI, the 0,0 coordinates with a q parameter ask the map app to search for the
        // key.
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

    private void setSentTimeAndStatusColorOnCustomTheme(final View chatMessageView) {
        if (chatMessageView == null) return;
        TextView sentTime = (TextView) chatMessageView.findViewById(R.id.chatMessageTime);
        ImageView messageStatus = chatMessageView.findViewById(R.id.sentMessageStatusIcon);
        // The contrast color comes from the theme color that tints the sent bubble, so the time
        // and status icon stay readable on any theme.
        int sentTimeColor = ColorUtils.getContrastingColorForBackground(ThemeUtils.getThemeBackgroundColor(getContext()));
        sentTime.setTextColor(sentTimeColor);
        messageStatus.setColorFilter(sentTimeColor);
    }

    /**
     * The order sets precedence. The message's own color comes first. Next, when mThread is above
     * 0, the previous message's color carries on. A main-thread message with a custom id gets no
     * color. Any other main-thread message gets a color derived from its main thread id.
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

    private CharSequence getSenderAlias(ChatMessage message) {
        return Utils.makeAlias(message.getSender(), message.getChatAlias());
    }

}
