package eu.valtavik.sapporo.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.database.DatabaseHelper;
import eu.valtavik.sapporo.data.model.Attachment;
import eu.valtavik.sapporo.data.model.Chat;
import eu.valtavik.sapporo.data.model.ChatMessage;
import eu.valtavik.sapporo.databinding.ActivityMediaGalleryBinding;
import eu.valtavik.sapporo.misc.AttachmentHandler;
import eu.valtavik.sapporo.misc.ImageAttachmentHandler;
import eu.valtavik.sapporo.misc.utils.DeviceUtils;
import eu.valtavik.sapporo.misc.utils.FileUtils;
import eu.valtavik.sapporo.misc.utils.PermissionUtils;
import eu.valtavik.sapporo.ui.dialogs.ImageViewerDialog;
import eu.valtavik.sapporo.ui.utils.InsetsUtils;
import eu.valtavik.sapporo.ui.views.ThemeColorDialogBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Activity gathers past message attachments and shows them in a grid-like list to the user.
 * Files can be opened by tapping the item view. The images can be saved by
 * long pressing the view.
 * <p>
 * Images opened by the user can be seen in a scalable view inside of a popup dialog.
 */
public class MediaGalleryActivity extends BaseActivity<ActivityMediaGalleryBinding> {
    /**
     * The dimensions of the attachment list thumbnail is defined here
     * as a constant to keep things presentable and consistent.
     * <p>
     * These can be changed to better fit different needs.
     */
    private static final int ATTACHMENT_ITEM_WIDTH_DP = 90;
    /**
     * The width also sets the grid column count, and width and height together make every grid
     * item square.
     */
    private static final int ATTACHMENT_ITEM_HEIGHT_DP = 90;

    /**
     * When broadcast with {@link #ACTION_ATTACHMENTS_DELETED}, triggers the BroadcastReceiver
     * attached to this activity.
     * <p>
     * Once received, the attachments with the IDs within the intent-received
     * ID array are removed from the source attachment list and this
     * activity's grid list adapter.
     */
    public static final String EXTRA_DELETED_ATTACHMENT_IDS = "deleted_attachment_ids";
    public static final String ACTION_ATTACHMENTS_DELETED = "attachments_deleted";
    /**
     * Receives the callback if images have been removed by the user.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only the deletion action is handled here. Its extra carries the IDs of the
            // attachments to drop.
            if (!ACTION_ATTACHMENTS_DELETED.equals(action)) {
                return;
            }

            long[] removedAttachmentIds = intent.getLongArrayExtra(MediaGalleryActivity.EXTRA_DELETED_ATTACHMENT_IDS);
            removeAttachments(removedAttachmentIds);
        }
    };

    /**
     * The attachments of the chat's past messages, together with the locally stored
     * attachments of the chat when local saving is allowed.
     */
    private List<Attachment> attachments;
    /**
     * Adapter takes the attachments and translates them into a list of thumbnail views, hooking
     * the respective click listeners to each grid item.
     */
    private AttachmentsListAdapter adapter;
    private Chat chat;
    /**
     * Extra keys written by launch and read back in getChat and loadAttachments.
     */
    private static final String EXTRA_ATTACHMENTS = "attachments";
    private static final String EXTRA_CHAT = "chat";

    /**
     * Launches the media gallery activity with an array list of attachments and the related chat object
     * as intent extras.
     */
    public static void launch(final Context context, final Chat chat, final List<ChatMessage> chatMessages) {
        Intent intent = new Intent(context, MediaGalleryActivity.class);
        // The attachments are worked out here, before launch, from the messages, and travel as a
        // parcelable list.
        intent.putParcelableArrayListExtra(EXTRA_ATTACHMENTS, getAttachments(chatMessages));
        intent.putExtra(EXTRA_CHAT, chat);
        context.startActivity(intent);
    }

    /**
     * Returns a list of attachments from the given messages. Messages with no attachments are skipped.
     * <p>
     * Messages that have been marked as deleted are skipped as well.
     */
    private static ArrayList<Attachment> getAttachments(final List<ChatMessage> chatMessages) {
        ArrayList<Attachment> attachments = new ArrayList<>();

        for (ChatMessage chatMessage : chatMessages) {
            Attachment attachment = chatMessage.getAttachment();

            // A deleted_at of zero means the message is not deleted. Any other value skips it.
            if (attachment == null || chatMessage.getDeleted_at() != 0) {
                continue;
            }

            // Message order is kept. An empty message list gives an empty, non-null list.
            attachments.add(attachment);
        }

        return attachments;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter intentFilter = new IntentFilter(ACTION_ATTACHMENTS_DELETED);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);

        // getChat must run before loadAttachments, which reads chat to check local saving for its
        // company.
        getChat();
        loadAttachments();
        setupAttachmentsList();
        setUpEdgeToEdge();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);

        super.onDestroy();
    }

    private void setUpEdgeToEdge() {
        InsetsUtils.Companion.setStandaloneToolbarInsetsWithHeightExpansion(findViewById(R.id.toolbar));

        InsetsUtils.Companion.setContentPaddingInRespectToNavigationAndCutouts(
                findViewById(R.id.attachments_list),
                MediaGalleryActivity.this
        );
    }

    @Override
    protected ActivityMediaGalleryBinding getBinding() {
        return ActivityMediaGalleryBinding.inflate(getLayoutInflater());
    }

    @Override
    protected SupportActionBarSettings getSupportActionBarSettings() {
        return new SupportActionBarSettings(null, true, true);
    }

    /**
     * Extracts the chat object reference from the intent.
     */
    private void getChat() {
        Parcelable parcelableExtra = getIntent().getParcelableExtra(EXTRA_CHAT);

        // A missing or non-Chat extra leaves chat null. This turns off both local attachments and
        // saving to public storage.
        if (parcelableExtra instanceof Chat) {
            chat = (Chat) parcelableExtra;
        }
    }

    /**
     * Loads the attachments from the intent and, when allowed, the locally stored ones
     * into a single list.
     */
    private void loadAttachments() {
        ArrayList<Attachment> attachments = getIntent().getParcelableArrayListExtra(EXTRA_ATTACHMENTS);

        // Local attachments are added only when there is a chat and its company allows local
        // saving.
        if (chat != null && PermissionUtils.isLocalSaveAllowedForCompany(this, chat.getCompanyId())) {
            addAttachmentsFromLocalStorageTo(attachments);
        }

        this.attachments = attachments;
    }

    /**
     * Adds the chat's attachments stored in the local database that are not yet in the list.
     */
    private void addAttachmentsFromLocalStorageTo(final List<Attachment> attachments) {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(this);
        // Changes the given list in place, adding local attachments after the ones passed in the
        // intent.
        List<Attachment> localStorageAttachments = databaseHelper.getChatAttachments(chat);

        for (Attachment attachment : localStorageAttachments) {
            // Null entries are skipped. Entries already in the list are skipped as decided by
            // contains, so each is added once.
            if (attachment == null || attachments.contains(attachment)) {
                continue;
            }

            attachments.add(attachment);
        }
    }

    /**
     * Initializes recycler view for the gallery as a grid view and sets
     * up the adapter for it.
     */
    private void setupAttachmentsList() {
        // With no attachments the adapter is never created and stays null, which removeAttachments
        // checks before notifying.
        if (attachments == null || attachments.size() == 0) {
            showEmptyListingText();

            return;
        }

        adapter = new AttachmentsListAdapter();

        RecyclerView attachmentsList = findViewById(R.id.attachments_list);
        // The span count is calculated by dividing the device screen width by
        // the set thumbnail width.
        int spanCount = DeviceUtils.screenWidth(this) / DeviceUtils.dpToPx(ATTACHMENT_ITEM_WIDTH_DP);
        attachmentsList.setLayoutManager(new GridLayoutManager(this, spanCount));
        attachmentsList.setAdapter(adapter);
    }

    /**
     * Removes the attachments from this activity's list and the adapter used by it.
     */
    private void removeAttachments(final long[] ids) {
        // Each ID removes at most its first match. IDs that are not in the list are ignored.
        for (long id : ids) {
            // Find the correct item on source attachments list.
            int position = 0;

            while (position < attachments.size()) {
                if (attachments.get(position).getId() != id) {
                    position++;

                    continue;
                }

                // position is read before the removal, and it matches the adapter index because
                // the adapter reads this same list.
                attachments.remove(attachments.get(position));

                if (adapter != null) {
                    // A targeted removal notice keeps the grid positions in line with the
                    // shortened list.
                    adapter.notifyItemRemoved(position);
                }

                break;
            }
        }
    }

    /**
     * Called if there are no attachments to be shown.
     */
    private void showEmptyListingText() {
        // Without a view binding the empty state is not shown.
        if (viewBinding == null) {
            return;
        }

        viewBinding.attachmentsList.setVisibility(View.GONE);
        viewBinding.noAttachmentsText.setText(R.string.empty_media_gallery);
        viewBinding.noAttachmentsText.setVisibility(View.VISIBLE);
    }

    private boolean isSavingToPublicStorageAllowed() {
        // With no chat there is no company to check, so saving is refused.
        if (chat == null) {
            return false;
        }

        return PermissionUtils.isSavingToPublicStorageAllowedForItem(this, chat.getCompanyId());
    }

    /**
     * Simple adapter for getting {@link Attachment} entities translated into list items.
     */
    private class AttachmentsListAdapter extends RecyclerView.Adapter<AttachmentsListAdapter.ViewHolder> {
        private final LayoutInflater inflater = LayoutInflater.from(MediaGalleryActivity.this);

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.list_item_attachment, parent, false);

            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The adapter reads the activity's attachments list directly, so every change to that
            // list needs a matching notify call.
            holder.setupFor(attachments.get(position));
        }

        @Override
        public int getItemCount() {
            return attachments.size();
        }

        private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
            private final ImageView thumbnail;
            private final TextView filename;

            private ViewHolder(View itemView) {
                super(itemView);

                // Inflating with the parent gives itemView layout params, and setDimensions
                // depends on them.
                thumbnail = itemView.findViewById(R.id.attachment_thumbnail);
                filename = itemView.findViewById(R.id.attachment_filename);
                setDimensions();
                // A generic icon is shown until the holder is bound to an attachment.
                setDefaultThumbnail();

                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
            }

            @Override
            public void onClick(View view) {
                int position = getAdapterPosition();

                if (position == RecyclerView.NO_POSITION) {
                    return;
                }

                Attachment attachment = attachments.get(position);

                // Images open in the in-app viewer. All other files are loaded and handed to
                // AttachmentHandler.openFile.
                if (FileUtils.isImageFile(attachment.getName())) {
                    openImage(attachment);
                } else {
                    openFile(attachment);
                }
            }

            @Override
            public boolean onLongClick(View v) {
                int position = getAdapterPosition();

                if (position == RecyclerView.NO_POSITION) {
                    return true;
                }

                Attachment attachment = attachments.get(position);

                // The save dialog is offered only for images, and only when saving to public
                // storage is allowed for the chat's company.
                if (FileUtils.isImageFile(attachment.getName()) && isSavingToPublicStorageAllowed()) {
                    new ThemeColorDialogBuilder(MediaGalleryActivity.this)
                            .setMessage(R.string.dialog_save_image).setPositiveButton(R.string.yes, (dialog, which) -> AttachmentHandler.getInstance().saveImageToPublicStorage(MediaGalleryActivity.this, attachment, new AttachmentHandler.Callback() {
                                @Override
                                public void ready(File attachment) {
                                    Toast
                                            .makeText(
                                                    MediaGalleryActivity.this,
                                                    R.string.dialog_image_saving_saved,
                                                    Toast.LENGTH_SHORT
                                            )
                                            .show();
                                }

                                @Override
                                public void error(Throwable throwable) {
                                    Timber.e(throwable, "Error saving an attachment file!");
                                    Toast
                                            .makeText(
                                                    MediaGalleryActivity.this,
                                                    R.string.dialog_image_saving_save_failed,
                                                    Toast.LENGTH_SHORT
                                            )
                                            .show();
                                }
                            })).setNegativeButton(R.string.cancel, null).show();
                }

                // Long presses are always consumed, even when no dialog is shown, so they never
                // also trigger onClick.
                return true;
            }

            public void setupFor(final Attachment attachment) {
                filename.setText(attachment.getName());

                setThumbnailByFileType(attachment);
            }

            /**
             * The checks go image, audio, video, then a generic file icon.
             */
            private void setThumbnailByFileType(final Attachment attachment) {
                if (FileUtils.isImageFile(attachment.getName())) {
                    // The placeholder goes in first so a recycled holder does not keep showing the
                    // previous item's picture while the new one loads.
                    thumbnail.setImageDrawable(AppCompatResources.getDrawable(MediaGalleryActivity.this, R.drawable.ic_photo_placeholder_48dp));
                    ImageAttachmentHandler.loadFile(MediaGalleryActivity.this, attachment, thumbnail, true);

                    return;
                }

                if (FileUtils.isAudioFile(attachment.getName())) {
                    thumbnail.setImageDrawable(AppCompatResources.getDrawable(MediaGalleryActivity.this, R.drawable.ic_audio_file));

                    return;
                }

                if (FileUtils.isVideoFile(attachment.getName())) {
                    thumbnail.setImageDrawable(AppCompatResources.getDrawable(MediaGalleryActivity.this, R.drawable.ic_movie));

                    return;
                }

                setDefaultThumbnail();
            }

            private void setDefaultThumbnail() {
                thumbnail.setImageDrawable(AppCompatResources.getDrawable(MediaGalleryActivity.this, R.drawable.ic_file));
            }

            private void openImage(final Attachment attachment) {
                ImageViewerDialog.create(MediaGalleryActivity.this, attachment, isSavingToPublicStorageAllowed()).show();
            }

            private void openFile(final Attachment attachment) {
                // A spinner replaces the thumbnail while the file loads. Both callbacks put the
                // type thumbnail back.
                setFileLoadingThumbnail();

                AttachmentHandler.getInstance().loadFile(MediaGalleryActivity.this, attachment, new AttachmentHandler.Callback() {
                    @Override
                    public void ready(File localFile) {
                        if (localFile == null) {
                            Timber.w("The loaded file was null!");
                            setThumbnailByFileType(attachment);

                            return;
                        }

                        AttachmentHandler.openFile(MediaGalleryActivity.this, localFile);

                        setThumbnailByFileType(attachment);
                    }

                    @Override
                    public void error(Throwable throwable) {
                        Timber.e(throwable, "Error loading the file!");
                        Toast.makeText(MediaGalleryActivity.this, R.string.error_loading_file, Toast.LENGTH_LONG).show();

                        setThumbnailByFileType(attachment);
                    }
                });
            }

            private void setFileLoadingThumbnail() {
                CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(MediaGalleryActivity.this);
                circularProgressDrawable.setStrokeWidth(5f);
                circularProgressDrawable.setCenterRadius(40f);
                // Fully opaque. start() below is what makes the spinner animate.
                circularProgressDrawable.setAlpha(255);

                circularProgressDrawable.start();

                thumbnail.setImageDrawable(circularProgressDrawable);
            }

            private void setDimensions() {
                // Both sides use 90 dp, so items are square and as wide as the column size assumed
                // in setupAttachmentsList.
                itemView.getLayoutParams().width = DeviceUtils.dpToPx(ATTACHMENT_ITEM_WIDTH_DP);
                itemView.getLayoutParams().height = DeviceUtils.dpToPx(ATTACHMENT_ITEM_HEIGHT_DP);
            }
        }
    }
}
