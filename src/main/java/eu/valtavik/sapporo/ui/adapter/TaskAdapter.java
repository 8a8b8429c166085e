/*
 * Binds a list of tasks, categories and files to rows of a RecyclerView, choosing for each task
 * type which of the row's pre-inflated widgets to show and how to fill them. Each bind first
 * resets every widget in a recycled holder. It then fills the name, description and linked site
 * path, registers a UiUpdaterClass for the item, and finally calls setCellValue, which also
 * handles later refreshes through UIUpdater.update. User input is not written to the model here:
 * yes/no taps, committed text, file taps and confirmed status choices are passed to the
 * OnItemActionListener. Each focus change of the response field is also sent as a local broadcast
 * carrying the editing flag.
 */
package eu.valtavik.sapporo.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.model.mdo.Category;
import eu.valtavik.sapporo.data.model.mdo.JobPackageStatusList;
import eu.valtavik.sapporo.data.model.mdo.MdoFile;
import eu.valtavik.sapporo.data.model.mdo.Task;
import eu.valtavik.sapporo.data.model.mdo.TaskOrCategory;
import eu.valtavik.sapporo.data.model.mdo.TaskType;
import eu.valtavik.sapporo.data.model.mdo.UIUpdater;
import eu.valtavik.sapporo.misc.MdoFileHandler;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.Utils;
import eu.valtavik.sapporo.misc.utils.ColorUtils;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;
import eu.valtavik.sapporo.ui.toast.CommonToasts;
import eu.valtavik.sapporo.ui.views.EditText;
import eu.valtavik.sapporo.ui.views.ThemeColorDialogBuilder;
import eu.valtavik.sapporo.viewmodels.MdoViewModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class TaskAdapter extends RecyclerView.Adapter<TaskAdapter.TaskViewHolder> {

    /**
     * Action of the local broadcast sent whenever the response field gains or loses focus;
     * receivers read the boolean extra below.
     */
    public static String EDITING_CHANGED = "task_adapter_editing_changed";
    /**
     * Boolean extra of that broadcast: true when the field has just gained focus, false when it
     * has lost it.
     */
    public static String EDITING_CHANGED_EXTRA_EDITING = "task_adapter_editing_changed_editing";

    /**
     * One updater per bound item, keyed through the item's own equals/hashCode. Entries are added
     * on first bind and are never removed except by clearReferences, so the map grows with every
     * distinct item shown.
     */
    private final Map<TaskOrCategory, UiUpdaterClass> uiUpdaterMap = new HashMap<>();

    /**
     * Callbacks that receive all user interaction with a row. The adapter only renders; value
     * changes and clicks are handed to these methods.
     */
    public interface OnItemActionListener {
        void onItemClick(TaskOrCategory item, TaskViewHolder holder, View anchor);
        boolean onItemLongClick(TaskOrCategory item, TaskViewHolder holder);
        boolean onFileLongClick(MdoFile item, Task task, TaskViewHolder holder);
        void onFileClick(MdoFile item, TaskAdapter.TaskViewHolder holder, Task task);
        boolean onCommentLongClick(Task item, TaskViewHolder holder);
        void onItemValueChanged(Task task, Object value, TaskViewHolder holder);
        void updateUi();
    }

    /**
     * Built once in the constructor and applied to every holder in onCreateViewHolder, so all
     * package-status buttons share the same tint and text colour.
     */
    final ColorStateList packageStatusButtonColorStateList;
    final int packageStatusButtonTextColor;

    /**
     * Caches the row's child views so that binding does not repeat findViewById lookups. Field
     * item is assigned by setCellValue and always names the object the row currently shows.
     */
    public class TaskViewHolder extends RecyclerView.ViewHolder{
        public TextView nameField;
        private TextView descriptionField;
        public ImageView typeIcon;
        public EditText responseField;
        public ImageView statusColorIndicator;
        public TextView typeField;
        public LinearLayout imageAttachmentContainer;
        private LinearLayout attachments;
        public TaskOrCategory item;
        public ImageView unSyncedIcon;
        private LinearLayout booleanView;
        private AppCompatButton noButton;
        private AppCompatButton yesButton;
        private AppCompatButton packageStatusButton;
        private TextView textView;
        private TextView showImagesButton;
        private TextView comments;
        private TextView sitePathDetailsField;

        public TaskViewHolder(View v) {
            super(v);
            nameField = v.findViewById(R.id.name_field);
            descriptionField  = v.findViewById(R.id.description_field);
            typeIcon = v.findViewById(R.id.type_icon);
            responseField = v.findViewById(R.id.response_field);
            statusColorIndicator = v.findViewById(R.id.dynamic_indicator);
            typeField = v.findViewById(R.id.type_field);
            imageAttachmentContainer = v.findViewById(R.id.horizontalAttachments);
            attachments = v.findViewById(R.id.verticalAttachments);
            unSyncedIcon = v.findViewById(R.id.unsynced_icon);
            booleanView = v.findViewById(R.id.type_bool_view);
            noButton = v.findViewById(R.id.type_bool_view_no);
            yesButton = v.findViewById(R.id.type_bool_view_yes);
            packageStatusButton = v.findViewById(R.id.package_status_button);
            textView = v.findViewById(R.id.textview);
            showImagesButton = v.findViewById(R.id.showImagesButton);
            comments = v.findViewById(R.id.comments);
            sitePathDetailsField = v.findViewById(R.id.site_path_details_field);
        }

        /**
         * Re-renders from holder.item rather than from the item the updater was created for. A
         * recycled holder therefore refreshes whatever it currently shows.
         */
        public void updateValue() {
            setCellValue(this, this.item);
        }

        /**
         * Returns null if this row's item has never been bound, because the map is filled only in
         * onBindViewHolder.
         */
        public UIUpdater getUiUpdater() {
            return uiUpdaterMap.get(item);
        }
    }

    /**
     * Lets model code ask for a refresh of an item's row without knowing which holder currently
     * displays it.
     */
    private class UiUpdaterClass implements UIUpdater {

        /**
         * Not final: onBindViewHolder repoints it at the newest holder bound to the same item.
         */
        private TaskViewHolder viewHolder;

        public UiUpdaterClass(TaskViewHolder viewHolder) {
            this.viewHolder = viewHolder;
        }

        @Override
        public void update() {
            // After a refresh the enclosing screen may also need an update. updateFragment decides
            // this from the live-sync preference.
            if(viewHolder != null) {
                viewHolder.updateValue();
            }
            updateFragment();
        }
    }

    private List<TaskOrCategory> dataSet;
    private boolean editable;
    private OnItemActionListener listener;
    private Activity context;
    private View focusEater;
    private LocalBroadcastManager broadcastManager;
    /**
     * A single Intent instance is reused for every broadcast; putExtra overwrites the editing flag
     * each time.
     */
    private Intent editinChagnedIntent;
    private MdoViewModel mdoViewModel;

    /**
     * Provide a suitable constructor (depends on the kind of dataset)
     */
    public TaskAdapter(Activity context, Boolean editable, List<TaskOrCategory> myDataset, OnItemActionListener listener, View focusEater, MdoViewModel mdoViewModel) {
        this.context = context;
        this.editable = editable;
        dataSet = myDataset;
        this.listener = listener;
        this.focusEater = focusEater;
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
        this.editinChagnedIntent = new Intent(EDITING_CHANGED);
        this.mdoViewModel = mdoViewModel;
        // The enabled button tint is the theme background; the disabled tint blends that colour
        // with white. Text uses a colour chosen to contrast with the background.
        int themeBackgroundColor = ThemeUtils.getThemeBackgroundColor(context);
        packageStatusButtonTextColor = ColorUtils.getContrastingColorForBackground(themeBackgroundColor);
        packageStatusButtonColorStateList = new ColorStateList(
                new int[][]{
                        new int[]{ android.R.attr.state_enabled},
                        new int[]{-android.R.attr.state_enabled}
                },
                new int[] {
                        themeBackgroundColor,
                        ColorUtils.getBlendedColor(Color.WHITE, themeBackgroundColor)
                }
        );
    }

    // Create new views (invoked by the layout manager)
    @Override
    public TaskAdapter.TaskViewHolder onCreateViewHolder(ViewGroup parent,
                                                         int viewType) {
        // create a new view
        RelativeLayout v = (RelativeLayout) LayoutInflater.from(parent.getContext())
                                    .inflate(R.layout.list_item_task, parent, false);

        // Tint and text colour are set here once per holder, because reset and setCellValue never
        // change them on rebind.
        TaskViewHolder holder = new TaskViewHolder(v);

        holder.packageStatusButton.setTextColor(packageStatusButtonTextColor);
        holder.packageStatusButton.setBackgroundTintList(packageStatusButtonColorStateList);

        return holder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final TaskAdapter.TaskViewHolder holder, int position) {
        final TaskOrCategory task = dataSet.get(position);

        // Holders are recycled, so every optional widget is hidden and cleared first. The switch
        // in setCellValue then re-enables only the widgets that the item's type needs.
        reset(holder);

        ThemeUtils.setThemeColorToViewWithWhiteBackground(context, holder.responseField);

        // The whole row reports clicks with a null anchor; the name and description fields pass
        // themselves so the listener can anchor UI to them.
        holder.itemView.setOnClickListener(v -> {
            listener.onItemClick(task, holder, null);
        });

        holder.nameField.setOnClickListener(v -> {
            listener.onItemClick(task, holder, holder.nameField);
        });

        holder.itemView.setOnLongClickListener(v -> listener.onItemLongClick(task, holder));
        holder.nameField.setOnLongClickListener(v -> listener.onItemLongClick(task, holder));

        holder.nameField.setText(task.getItemName());
        holder.typeIcon.setImageResource(task.getIconResource());
        // The icon is tinted black here, but setCellValue may hide it or replace the image for
        // categories and files.
        holder.typeIcon.setColorFilter(ContextCompat.getColor(context, R.color.black), PorterDuff.Mode.SRC_IN);

        final String description = task.getDescription();
        if (!TextUtils.isEmpty(description)) {
            holder.descriptionField.setVisibility(View.VISIBLE);
            holder.descriptionField.setText(description);
            holder.descriptionField.setOnClickListener(v -> listener.onItemClick(task, holder, holder.descriptionField));
            holder.descriptionField.setOnLongClickListener(v -> listener.onItemLongClick(task, holder));
        } else {
            holder.descriptionField.setVisibility(View.GONE);
        }


        // Runs before setCellValue. It handles non-task items itself by hiding the site-path
        // field.
        setLinkedTaskDetailToCell(holder, task);
        // Reuses an existing updater if one exists and only retargets its holder, so model code
        // holding that updater keeps reaching the visible row.
        UiUpdaterClass uuc = uiUpdaterMap.get(task);
        if(uuc == null) {
            uuc = new UiUpdaterClass(holder);
            uiUpdaterMap.put(task, uuc);
        } else {
            uuc.viewHolder = holder;
        }

        // Must come last, since it fills the type-specific widgets that reset has just hidden.
        setCellValue(holder, task);
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    /**
     * Only affects rows bound after the change, because reset reads this flag to enable the input
     * widgets.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * Drops every registered updater. Updaters obtained earlier still hold their last holder and
     * keep working until they are discarded.
     */
    public void clearReferences() {
        uiUpdaterMap.clear();
    }

    /**
     * When live sync is on, the listener is not asked to refresh the screen after a row update.
     */
    private void updateFragment() {
        if(!PreferencesHelper.isMdoLiveSyncOn(context) && listener != null) {
            listener.updateUi();
        }
    }

    /**
     * Clears text, child views and listeners' visible targets so nothing from the previous item
     * shows through. Input widgets take their enabled state from the current editable flag.
     */
    private void reset(TaskViewHolder holder) {
        holder.responseField.setText("");
        holder.comments.setText("");
        holder.descriptionField.setText("");
        holder.showImagesButton.setText(R.string.mdo_images_show);
        holder.imageAttachmentContainer.removeAllViews();
        holder.attachments.removeAllViews();
        holder.statusColorIndicator.setBackgroundColor(Color.RED);
        holder.responseField.setEnabled(editable);
        holder.yesButton.setEnabled(editable);
        holder.noButton.setEnabled(editable);
        holder.descriptionField.setVisibility(View.GONE);
        holder.responseField.setVisibility(View.GONE);
        holder.imageAttachmentContainer.setVisibility(View.GONE);
        holder.attachments.setVisibility(View.GONE);
        holder.booleanView.setVisibility(View.GONE);
        holder.typeField.setVisibility(View.GONE);
        holder.textView.setVisibility(View.GONE);
        holder.statusColorIndicator.setVisibility(View.GONE);
        holder.unSyncedIcon.setVisibility(View.INVISIBLE);
        holder.showImagesButton.setVisibility(View.GONE);
        holder.comments.setVisibility(View.GONE);
        holder.statusColorIndicator.setVisibility(View.GONE);
        holder.statusColorIndicator.setBackgroundColor(Color.RED);
        holder.packageStatusButton.setVisibility(View.GONE);
        holder.sitePathDetailsField.setVisibility(View.GONE);
    }

    /**
     * Renders the type-specific part of a row and records the item in the holder. It is called
     * both on bind and from UIUpdater refreshes, so it must leave the row correct starting from
     * any earlier state of the same item.
     */
    private void setCellValue(final TaskViewHolder holder, final TaskOrCategory object ) {
        holder.item = object;
        if(object instanceof Task) {
            final Task task = (Task)object;

            int statusIconResource = task.statusIconResource();
            // A resource id of 0 means the task has no status icon. INVISIBLE keeps the icon's
            // space so the layout does not shift.
            if(statusIconResource != 0) {
                holder.unSyncedIcon.setVisibility(View.VISIBLE);
                holder.unSyncedIcon.setImageResource(statusIconResource);
            } else {
                holder.unSyncedIcon.setVisibility(View.INVISIBLE);
            }

            final int color = task.getColor();
            holder.statusColorIndicator.setVisibility(View.VISIBLE);
            holder.statusColorIndicator.setBackgroundColor(color);
            holder.typeIcon.setVisibility(View.VISIBLE);

            final String response = task.getResponse();

            final TaskType uiType = task.getUiType();
            List<MdoFile> files = task.getFiles();

            // Each case shows only its own widget. All others stay hidden from reset, and the
            // default case shows the raw type value as text.
            switch (uiType) {
                case YESNO:
                    holder.booleanView.setVisibility(View.VISIBLE);
                    final ColorStateList defaultColor = ContextCompat.getColorStateList(context, R.color.task_button_background_gray);
                    // The response is stored as a string: "1" highlights yes in green, "0"
                    // highlights no in red, and anything else, including null, leaves both gray.
                    if ("1".equals(response)) {
                        ViewCompat.setBackgroundTintList(holder.yesButton, ContextCompat.getColorStateList(context, R.color.task_button_background_green));
                        ViewCompat.setBackgroundTintList(holder.noButton, defaultColor);
                    } else if ("0".equals(response)) {
                        ViewCompat.setBackgroundTintList(holder.yesButton, defaultColor);
                        ViewCompat.setBackgroundTintList(holder.noButton, ContextCompat.getColorStateList(context, R.color.task_button_background_red));
                    } else {
                        ViewCompat.setBackgroundTintList(holder.yesButton, defaultColor);
                        ViewCompat.setBackgroundTintList(holder.noButton, defaultColor);
                    }

                    holder.yesButton.setOnLongClickListener(v -> listener.onItemLongClick(object, holder));
                    // The tint changes immediately after the listener call, so the button reflects
                    // the tap before any model refresh rebinds the row.
                    holder.yesButton.setOnClickListener(v -> {
                        listener.onItemValueChanged(task, true, holder);
                        ViewCompat.setBackgroundTintList(holder.yesButton, ContextCompat.getColorStateList(context, R.color.task_button_background_green));
                        ViewCompat.setBackgroundTintList(holder.noButton, defaultColor);
                    });
                    holder.noButton.setOnLongClickListener(v -> listener.onItemLongClick(object, holder));
                    holder.noButton.setOnClickListener(v -> {
                        listener.onItemValueChanged(task, false, holder);
                        ViewCompat.setBackgroundTintList(holder.yesButton, defaultColor);
                        ViewCompat.setBackgroundTintList(holder.noButton, ContextCompat.getColorStateList(context, R.color.task_button_background_red));
                    });
                    break;
                case LOCATION:
                    // Empty or one-character responses leave the text view hidden. Otherwise
                    // locations are separated by pipes: "a|b|c" splits into 3 and shows the count
                    // string, while a response without a pipe is shown as is.
                    if(!TextUtils.isEmpty(response) && response.length() != 1 ) {
                        holder.textView.setVisibility(View.VISIBLE);
                        String[] latLongLocations = response.split("\\|");
                        int locationCount = latLongLocations.length;
                        if (locationCount == 1) {
                            holder.textView.setText(response);
                        } else {
                            String sb = context.getString(R.string.mdo_locations_count, locationCount);
                            holder.textView.setText(sb);
                        }
                    }
                    break;
                case DATE:
                    holder.textView.setVisibility(View.VISIBLE);
                    Date date;
                    String dateString = "";
                    if (!TextUtils.isEmpty(task.getResponse())) {
                        // The response holds seconds; the int 1000 is widened to long by the Long
                        // operand, so the product does not overflow int. For example, "90" becomes
                        // 90000 ms.
                        long longDate = 1000 * Long.valueOf(task.getResponse());
                        date = new Date(longDate);
                        // Input subtype 1 adds hours and minutes to the displayed date; every
                        // other subtype shows the date only.
                        if (task.getInputSubType() == 1)
                            dateString = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(date);
                        else
                            dateString = new SimpleDateFormat("dd.MM.yyyy ", Locale.getDefault()).format(date);
                    }
                    holder.textView.setText(dateString);
                    break;
                case ATTACHMENT:
                    holder.attachments.setVisibility(View.VISIBLE);
                    showVerticalAttachments(holder, task, files);
                    break;
                case PICTURE:
                case VIDEO:
                    holder.imageAttachmentContainer.setVisibility(View.VISIBLE);
                    showHorizontalAttachments(holder, task, files);
                    break;
                case NUMBER:
                case INPUT:
                    // NUMBER and INPUT share one EditText. Only its input type and IME action
                    // differ: numbers allow sign and decimals and show a Done action, while text
                    // allows multiple lines with no action.
                    holder.responseField.setVisibility(View.VISIBLE);
                    holder.responseField.setText(response);
                    if (uiType == TaskType.NUMBER) {
                        holder.responseField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                        holder.responseField.setImeOptions(EditorInfo.IME_ACTION_DONE);

                    } else {
                        holder.responseField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
                        holder.responseField.setImeOptions(EditorInfo.IME_ACTION_NONE);
                    }

                    // On gaining focus, the cursor moves to the end. On losing focus, the typed
                    // text is committed through the listener. A non-numeric NUMBER entry is
                    // rejected with a toast and replaced by the task's stored response.
                    holder.responseField.setOnFocusChangeListener((v, hasFocus) -> {
                        String newResponse = holder.responseField.getText().toString();

                        if (hasFocus) {
                            holder.responseField.setSelection(newResponse.length());
                        } else {
                           if (uiType == TaskType.NUMBER && !Utils.isNumeric(newResponse, true)) {
                                Toast.makeText(context, context.getString(R.string.number_task_value_must_be_numeric), Toast.LENGTH_SHORT).show();
                                holder.responseField.setText(task.getResponse());
                            } else {
                                listener.onItemValueChanged(task, newResponse, holder);
                            }
                        }

                        // Sent on every focus change, both gain and loss, after any commit or
                        // revert above.
                        broadcastManager.sendBroadcast(editinChagnedIntent.putExtra(EDITING_CHANGED_EXTRA_EDITING, hasFocus));
                    });
                    // Done moves focus to focusEater, which triggers the focus-loss branch above
                    // and commits the value. Returning false keeps the default IME handling.
                    holder.responseField.setOnEditorActionListener((v, actionId, event) -> {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            focusEater.requestFocus();
                        }
                        return false;
                    });
                    // Closing the keyboard with Back also moves focus away, so the value is
                    // committed the same way as with Done.
                    holder.responseField.setOnKeyPreImeListener((keyCode, event1) -> {
                        if (event1.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                            focusEater.requestFocus();
                        }
                        return false;
                    });
                    break;
                case SIGNATURE:
                    holder.attachments.setVisibility(View.VISIBLE);
                    holder.attachments.removeAllViews();

                    // Only one signature image is shown even if the task holds several files.
                    MdoFile fileWithHighestId = null;
                    // Pick the newest signature file: files not yet synced (id 0) win, compared by local id;
                    // otherwise the one with the highest id
                    for (MdoFile file : files) {
                        if (fileWithHighestId == null) {
                            fileWithHighestId = file;
                        } else if (file.getId() == 0) {
                            // Between two unsynced files, the larger local id wins, and an
                            // unsynced file always replaces a synced one.
                            if (fileWithHighestId.getId() != 0 || file.getLocalId() > fileWithHighestId.getLocalId()) {
                                fileWithHighestId = file;
                            }
                        } else {
                            // file id is not 0.
                            if (fileWithHighestId.getId() != 0 && file.getId() > fileWithHighestId.getId()) {
                                fileWithHighestId = file;
                            }
                        }
                    }
                    if (fileWithHighestId != null) {
                        ImageView child = new ImageView(context);

                        String path = fileWithHighestId.systemPathToFile();
                        Picasso.get()
                                .load(path)
                                .placeholder(ContextCompat.getDrawable(context, R.drawable.ic_photo_placeholder_48dp))
                                .resize(0, 150)
                                .into(child);
                        holder.attachments.addView(child);

                        // Layout params are read only after addView, because LinearLayout supplies
                        // LinearLayout.LayoutParams when the child is added; before that, the
                        // child has none to cast.
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
                        params.setMargins(0, 0, 10, 0);
                        child.setLayoutParams(params);

                        final MdoFile finalFileWithHighestId = fileWithHighestId;
                        child.setOnClickListener(v -> listener.onFileClick(finalFileWithHighestId, holder, task));
                    }
                    break;
                case SELECTIONLIST:
                case DYNAMIC:
                    holder.textView.setVisibility(View.VISIBLE);
                    // Multi-select responses are pipe-separated; spaces are added around each pipe
                    // for display, so "a|b" shows as "a | b".
                    if (task.getMultiple() == 1 && response != null) {
                        holder.textView.setText(response.replaceAll("\\|", " | "));
                    } else {
                        holder.textView.setText(response);
                    }
                    break;
                case SMARTFIELD:
                    holder.textView.setVisibility(View.VISIBLE);
                    long value;
                    try {
                        // A non-numeric or null response blanks the text and leaves the case
                        // early. Long.parseLong throws for null, and the Double fallback then
                        // throws as well.
                        value = getLongFromString(response);
                    } catch (Exception e) {
                        holder.textView.setText(null);
                        break;
                    }
                    String smartFieldText = response;
                    // Durations are stored in seconds. For example, 90061 gives days 1, hours
                    // 25−24=1, minutes 1501−25·60=1 and seconds 90061−1501·60=1, so the text is
                    // "1d 01:01:01".
                    if (task.getInputType() == TaskType.DURATION) {
                        int days = (int) TimeUnit.SECONDS.toDays(value);
                        long hours = TimeUnit.SECONDS.toHours(value) - (days * 24);
                        long minutes = TimeUnit.SECONDS.toMinutes(value) - (TimeUnit.SECONDS.toHours(value) * 60);
                        long seconds = TimeUnit.SECONDS.toSeconds(value) - (TimeUnit.SECONDS.toMinutes(value) * 60);
                        smartFieldText = String.format(Locale.getDefault(), "%dd %02d:%02d:%02d", days, hours, minutes, seconds);
                    }
                    holder.textView.setText(smartFieldText);
                    break;
                case QR:
                    holder.textView.setVisibility(View.VISIBLE);
                    holder.textView.setText(response);
                    break;
                case PACKAGE_STATUS:
                    updatePackageStatusTaskButton(holder, task);
                    break;
                default:
                    holder.typeField.setText(uiType.value);
                    holder.typeField.setVisibility(View.VISIBLE);
            }

            // File-native tasks already showed their files in the switch. Other tasks with files
            // get a toggle button, and their image strip stays hidden until the button is pressed.
            if(task.fileNativeTask() || files.isEmpty()) {
                if(!task.fileNativeTask()) {
                    holder.showImagesButton.setVisibility(View.GONE);
                    holder.imageAttachmentContainer.removeAllViews();
                }
            } else {
                holder.showImagesButton.setVisibility(View.VISIBLE);

                holder.showImagesButton.setOnClickListener(view -> {
                    // The current visibility decides the action: a hidden strip is shown and the
                    // label becomes "hide", and the reverse.
                    boolean showContainer = holder.imageAttachmentContainer.getVisibility() == View.GONE;

                    int showText = showContainer ? R.string.mdo_images_hide : R.string.mdo_images_show;

                    holder.imageAttachmentContainer.setVisibility(showContainer ? View.VISIBLE : View.GONE);
                    holder.showImagesButton.setText(showText);
                });

                showHorizontalAttachments(holder, task, files);
            }

            // Comments are suppressed for smart fields, task actions and package-status tasks; the
            // package-status task's comment holds a status id, not text.
            if (TextUtils.isEmpty(task.getComment()) || uiType == TaskType.SMARTFIELD || uiType == TaskType.TASKACTION
                    || task.isPackageStatusTask()) {
                holder.comments.setVisibility(View.GONE);
            } else {
                holder.comments.setVisibility(View.VISIBLE);
                holder.comments.setText(task.getComment());
                holder.comments.setOnLongClickListener(v -> listener.onCommentLongClick(task, holder));
                holder.comments.setOnClickListener(v -> {
                    // Toggles between 2 lines and effectively unlimited lines. The trailing arrow
                    // points down while collapsed and up while expanded.
                    int maxLines = holder.comments.getMaxLines() == 2 ? 999 : 2;

                    holder.comments.setMaxLines(maxLines);
                    holder.comments.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_bubble_24dp,
                                                                            0,
                                                                            maxLines == 2 ? R.drawable.ic_keyboard_arrow_down : R.drawable.ic_keyboard_arrow_up_black,
                                                                            0);
                });
            }
        } else if(object instanceof Category) {
            holder.typeField.setVisibility(View.VISIBLE);
            holder.typeField.setText(context.getString(R.string.category));

            Category category = (Category)object;
            // Categories show a sync icon only when their attachments are set to auto-download;
            // otherwise the icon is hidden.
            if(category.isAutoDownloadAttachments()) {
                holder.typeIcon.setVisibility(View.VISIBLE);
                holder.typeIcon.setImageResource(R.drawable.ig_sync);
            } else {
                holder.typeIcon.setVisibility(View.GONE);
            }
        } else if(object instanceof MdoFile) {
            holder.typeIcon.setVisibility(View.VISIBLE);
            boolean exists = ((MdoFile)object).exists();
            // File rows show whether the file exists locally, with a cloud-done or cloud-download
            // icon.
            holder.typeIcon.setImageResource(exists ? R.drawable.ic_cloud_done:R.drawable.ic_cloud_download);
        }
    }

    /**
     * The task's comment holds a package status id as a string. If it equals the root job
     * package's current status, the button is disabled, since choosing it would change nothing.
     */
    private void updatePackageStatusTaskButton(TaskViewHolder holder, Task task) {
        boolean sameStatus = String.valueOf(mdoViewModel.rootJob().getJobPackage().getStatus()).equals(task.getComment());
        holder.packageStatusButton.setVisibility(View.VISIBLE);
        // "?" stays as the label until setStatusNameToCell's callback supplies a name.
        holder.packageStatusButton.setText("?");
        holder.packageStatusButton.setEnabled(!sameStatus); /* Disable button if status is same */
        holder.packageStatusButton.setOnClickListener(v -> {
            // Editability is read at click time, so a later setEditable affects existing rows here
            // without rebinding.
            if(editable) {
                showPackageStatusConfirmationDialog(holder, task);
            } else {
                CommonToasts.showReportNotEditableToast(context);
            }
        });
        setStatusNameToCell(holder, task);
    }

    /**
     * Clears the strip first so that repeated binds of the same holder do not append duplicate
     * thumbnails. Videos get a thumbnail through MdoFileHandler; all other types load the file
     * path with Picasso.
     */
    private void showHorizontalAttachments(TaskViewHolder holder, Task task, List<MdoFile> files) {
        Drawable videoPlaceholder = ContextCompat.getDrawable(context, R.drawable.ic_task_video_placeholder);
        Drawable imagePlaceholder = ContextCompat.getDrawable(context, R.drawable.ic_photo_placeholder_48dp);
        holder.imageAttachmentContainer.removeAllViews();

        for(MdoFile file : files) {
            ImageView child = new ImageView(context);
            if (task.getType() == TaskType.VIDEO) {
                MdoFileHandler.setThumbnail(context, file, child, videoPlaceholder);
            } else {
                String path = file.systemPathToFile();
                Picasso
                        .get()
                        .load(path)
                        .placeholder(imagePlaceholder)
                        .resize(0, 150)
                        .into(child);
            }
            holder.imageAttachmentContainer.addView(child);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
            params.setMargins(0,0,10,0);
            child.setLayoutParams(params);

            // Each child captures its own file, so a tap reports exactly the thumbnail that was
            // pressed.
            child.setOnClickListener(v -> listener.onFileClick(file, holder, task));
            child.setOnLongClickListener(v -> listener.onFileLongClick(file, task, holder));
        }
    }

    /**
     * Lists files as tappable names, with a bottom margin of 10 between entries; files without a
     * name show the unknown label.
     */
    private void showVerticalAttachments(TaskViewHolder holder, Task task, List<MdoFile> files) {
        holder.attachments.removeAllViews();
        for (MdoFile file : files) {
            TextView child = new TextView(context);
            child.setTextColor(ContextCompat.getColor(context, R.color.secapp_button));
            if(TextUtils.isEmpty(file.getFilename())) {
                child.setText(context.getString(R.string.unknown));
            } else {
                child.setText(file.getFilename());
            }
            holder.attachments.addView(child);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
            params.setMargins(0,0,0,10);
            child.setLayoutParams(params);

            child.setOnClickListener(v -> listener.onFileClick(file, holder, task));
        }
    }

    /**
     * Accepts integer or decimal text: "42" parses directly, while "12.6" fails parseLong and
     * rounds to 13. Text that neither parser accepts propagates the exception to the caller.
     */
    private long getLongFromString(final String stringValue) {
        try {
            return Long.parseLong(stringValue);
        } catch (NumberFormatException e) {
            return Math.round(Double.parseDouble(stringValue));
        }
    }

    /**
     * The message embeds the button's current label, i.e. the status name. Confirming reports the
     * task's stored status id as the new value; Cancel just dismisses.
     */
    private void showPackageStatusConfirmationDialog(TaskViewHolder holder, Task task) {
        new ThemeColorDialogBuilder(context)
                .setTitle(R.string.mdo_report_select_status_title)
                .setMessage(context.getString(R.string.mdo_report_select_status_message, holder.packageStatusButton.getText()))
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    listener.onItemValueChanged(task, task.getComment(), holder);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Looks up the status name through the view model's callback. If the list is null, the button
     * keeps "?". If no status id matches the task's comment, the button shows the unknown label
     * and is disabled even when updatePackageStatusTaskButton enabled it.
     */
    private void setStatusNameToCell(TaskViewHolder holder, Task task) {
        mdoViewModel.getCurrentJobPackageStatusList(jobPackageStatusList -> {
            if (jobPackageStatusList == null) {
                return;
            }

            for (JobPackageStatusList.JobPackageStatus status : jobPackageStatusList.getStatuses()) {
                if (String.valueOf(status.getId()).equals(task.getComment())) {
                    holder.packageStatusButton.setText(status.getLocalizedName());
                    return;
                }
            }

            holder.packageStatusButton.setText(context.getString(R.string.mdo_report_unknown_status));
            holder.packageStatusButton.setEnabled(false);
        });
    }

    /**
     * The visible text is the raw linked path. The content description replaces each pipe with ",
     * " for screen readers, so "a|b" is read as "a, b".
     */
    private void setLinkedTaskDetailToCell(TaskViewHolder holder, TaskOrCategory item) {
        if(!(item instanceof Task)) {
            holder.sitePathDetailsField.setVisibility(View.GONE);
            return;
        }

        Task task = (Task) item;
        if(task.getLinkedSiteDetailPath() == null || task.getLinkedSiteDetailPath().isEmpty()) {
            holder.sitePathDetailsField.setVisibility(View.GONE);
            return;
        }

        holder.sitePathDetailsField.setText(task.getLinkedSiteDetailPath());
        holder.sitePathDetailsField.setVisibility(View.VISIBLE);
        String text = context.getString(R.string.mdo_site_path_details, task.getLinkedSiteDetailPath().replace("|", ", "));
        holder.sitePathDetailsField.setContentDescription(text);
    }
}
