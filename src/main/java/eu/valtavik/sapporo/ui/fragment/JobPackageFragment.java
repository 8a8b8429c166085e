/*
 * Shows one category of a job package as a list of its tasks and subcategories, and sends each
 * tap, long press or value change on that list to the matching input flow. The activity-scoped
 * MdoViewModel holds the current category as live data. Each change rebuilds
 * tasksAndCategoriesList through extract and refreshes the counters and the category attachment
 * panel. Before a picker, dialog, scanner or external editor opens, the item being worked on is
 * stored in viewModel.currentActiveItem and its row in currentActiveViewHolder. The later
 * callbacks onFileReady, onActivityResult, onRequestPermissionsResult and the picker callbacks
 * read those fields, so they must be set first. Every change is written through
 * viewModel.handleUpdate, with a UIUpdater that redraws the affected row or attachment list.
 */
package eu.valtavik.sapporo.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Layout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.model.mdo.Category;
import eu.valtavik.sapporo.data.model.mdo.JobPackage;
import eu.valtavik.sapporo.data.model.mdo.JobPackageStatusList;
import eu.valtavik.sapporo.data.model.mdo.MdoFile;
import eu.valtavik.sapporo.data.model.mdo.MdoItem;
import eu.valtavik.sapporo.data.model.mdo.SelectionListOption;
import eu.valtavik.sapporo.data.model.mdo.Task;
import eu.valtavik.sapporo.data.model.mdo.TaskOrCategory;
import eu.valtavik.sapporo.data.model.mdo.TaskType;
import eu.valtavik.sapporo.data.model.mdo.UIUpdater;
import eu.valtavik.sapporo.databinding.FragmentReportBinding;
import eu.valtavik.sapporo.misc.AlarmReportStatusUpdater;
import eu.valtavik.sapporo.misc.AttachmentHandler;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;
import eu.valtavik.sapporo.misc.utils.ThreadUtils;
import eu.valtavik.sapporo.ui.activity.QrScannerActivity;
import eu.valtavik.sapporo.ui.activity.SignatureActivity;
import eu.valtavik.sapporo.ui.adapter.TaskAdapter;
import eu.valtavik.sapporo.ui.dialogs.DateTimePickerDialog;
import eu.valtavik.sapporo.ui.dialogs.MdoImageViewerDialog;
import eu.valtavik.sapporo.ui.toast.CommonToasts;
import eu.valtavik.sapporo.ui.views.SearchableDialog;
import eu.valtavik.sapporo.ui.views.ThemeColorDialogBuilder;
import eu.valtavik.sapporo.viewmodels.MdoViewModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * Builds on AttachmentCapableFragment, which supplies showChooseSourceDialog and reports the
 * chosen file back through onFileReady or onFileCancelled.
 */
public class JobPackageFragment extends AttachmentCapableFragment {

    /**
     * Duration in milliseconds of the arrow rotation run by animateAttachments.
     */
    private static final int ANIMATION_TIME = 300;

    /**
     * Request code for the storage permission asked before an image edit;
     * onRequestPermissionsResult matches it and calls editImage again with the stored task and
     * file.
     */
    private static final int PERMISSIONS_WRITE_EXTERNAL_STORAGE_IMAGE_EDIT = 7;

    /**
     * Request code for the camera permission; on a grant, scanQr runs again only if the active
     * item is still a QR task.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 13251;

    /**
     * Request code for the image editor chooser; onActivityResult handles only this code itself
     * and passes every other code to the superclass.
     */
    private static final int REQUEST_CODE_EDIT_IMAGE = 10320;

    /**
     * Line limit for a collapsed name or description field in a row.
     */
    private static final int TOPIC_MAXLINES_COLLAPSED = 2;

    /**
     * Line limit used as the expanded state; toggleViewIfNeeded compares a field's maxLines
     * against this value to decide which way to switch.
     */
    private static final int TOPIC_MAXLINES_EXPANDED = 99;

    /**
     * Set to null in onDestroyView, so callbacks that can arrive later, such as the sync callback
     * in showCategoryAttachments, check it first.
     */
    protected FragmentReportBinding binding;

    /**
     * Obtained from the activity in onCreate.
     */
    protected MdoViewModel viewModel;

    /**
     * Flat display list shared with the TaskAdapter by reference; extract fills it in place, and
     * the adapter must then be notified.
     */
    protected List<TaskOrCategory> tasksAndCategoriesList = new ArrayList<>();

    /**
     * Last category shown; compared with each new one so adapter references are cleared only when
     * the category really changes.
     */
    private MdoItem currentCategory;

    private TaskAdapter adapter;

    /**
     * Row of the item being worked on; results that arrive later, such as a QR scan, a date or an
     * edited image, use its UIUpdater to redraw that row.
     */
    private TaskAdapter.TaskViewHolder currentActiveViewHolder;

    /**
     * Target of the current image edit, kept across the permission request and the editor
     * activity; onActivityResult registers it with the view model.
     */
    private MdoFile currentMdoFileLocal;

    /**
     * Copied from the job package of the last observed category; it gates editing clicks and is
     * passed on to the adapter.
     */
    private boolean editable = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("onCreate");
        // The instance is retained across configuration changes, so the fields above survive a
        // rotation while the view is rebuilt.
        setRetainInstance(true);
        // Scoped to the activity, so the current category and currentActiveItem are shared with
        // every other user of MdoViewModel in that activity.
        viewModel = ViewModelProviders.of(requireActivity()).get(MdoViewModel.class);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The binding must exist before createListing, which wires the list and observer to its
        // views.
        binding = FragmentReportBinding.inflate(inflater, container, false);
        Timber.d("onCreateView");

        createListing();

        // Toggles the category attachment panel. show is true when the panel is hidden now, and
        // animateAttachments receives its negation, so opening the panel turns the arrow from 0 to
        // 180 degrees and closing it turns the arrow back.
        binding.showCategoryAttachments.setOnClickListener(view -> {
            final boolean show = binding.categoryAttachments.getVisibility() == View.GONE;
            binding.categoryAttachments.setVisibility(show ? View.VISIBLE : View.GONE);

            animateAttachments(!show);
        });
        // Adds a file to the category itself; only a Category value becomes the active item, so
        // onFileReady attaches the file by category id. Other values are ignored.
        binding.categoryAttachmentsAdd.setOnClickListener(view -> {
            final MdoItem category = viewModel.getCurrentLiveCategory().getValue();
            if (category instanceof Category) {
                viewModel.currentActiveItem = (Category) category;
                showChooseSourceDialog(AttachmentCapableFragment.FileType.FILE);
            }
        });

        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view references, because the retained fragment outlives its view.
        binding = null;
    }

    /**
     * Copies an image attachment to a new PNG and opens an external editor on the copy, so the
     * original file stays as it was. On Android 10 and lower without write permission it explains,
     * stores the task and file, and asks for the permission; onRequestPermissionsResult then calls
     * this method again.
     */
    private void editImage(MdoFile mdoFile, Task task) {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        final int androidVersion = android.os.Build.VERSION.SDK_INT;

        if (androidVersion <= android.os.Build.VERSION_CODES.Q &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            new ThemeColorDialogBuilder(context)
                    .setMessage(R.string.dialog_image_editor_permission)
                    .setPositiveButton("OK", (dialog, which) -> {
                        viewModel.currentActiveItem = task;
                        currentMdoFileLocal = mdoFile;

                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                PERMISSIONS_WRITE_EXTERNAL_STORAGE_IMAGE_EDIT);
                    }).show();

            return;
        }

        // Keeps the text before the first match of the extension with its dot, so "photo.jpg"
        // gives "photo".
        final String baseName = String.format(Locale.ENGLISH, "%s",
                mdoFile.getFilename().split("." + AttachmentHandler.getFileExtension(mdoFile.getFilename()))[0]);
        boolean found = false;
        int idx = 1;
        String newFileName = "";
        File newFile = null;
        // Looks for the first index with no existing file. If photo_1.png exists and photo_2.png
        // does not, the copy becomes photo_2.png. Every copy gets a .png name, whatever the source
        // type.
        while (!found) {
            newFileName = baseName + "_" + idx + ".png";
            newFile = MdoFile.getFile(context, null, task.getId(), newFileName);
            found = !newFile.exists();
            idx++;
        }

        // A failed copy is logged and reported, and the editor is not launched.
        try {
            // A copy that fails is logged and reported, and the editor is not launched.
            AttachmentHandler.copy(new File(mdoFile.getFilePath()), newFile);
        } catch (Exception e) {
            Timber.e(e);
            Toast.makeText(context, context.getString(R.string.toast_image_editor_cant_save), Toast.LENGTH_LONG).show();
            return;
        }

        // The editor gets a content URI from FileProvider rather than a file path; the authority
        // must match the provider declared for the app.
        final Uri photoURI = FileProvider.getUriForFile(context, "eu.valtavik.sapporo.fileprovider",
                newFile);

        // Describes the copy so that onActivityResult can register it under the same task once
        // editing finishes.
        final MdoFile newMdoFile = new MdoFile();
        newMdoFile.setFilename(newFileName);
        newMdoFile.setTaskId(task.getId());
        newMdoFile.setFilePath(newFile.getAbsolutePath());

        viewModel.currentActiveItem = task;
        currentMdoFileLocal = newMdoFile;

        // EXTRA_OUTPUT points at the same URI, so an editor that honours it writes the result back
        // into the copy.
        final Intent intent = new Intent(Intent.ACTION_EDIT)
                .setDataAndType(photoURI, "image/*")
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

        // Grants read and write access to each activity that can handle the edit intent, because
        // the app the user picks is launched through a chooser.
        final List<ResolveInfo> resInfoList = context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        Intent chooserIntent = Intent.createChooser(intent, context.getString(R.string.mdo_file_chooser_title));

        try {
            startActivityForResult(chooserIntent, REQUEST_CODE_EDIT_IMAGE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getString(R.string.mdo_file_chooser_not_found), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sets up the RecyclerView and adapter over tasksAndCategoriesList and redraws everything each
     * time the current category changes. Without an activity it stops before the adapter and the
     * observer exist.
     */
    protected void createListing() {
        binding.taskList.setHasFixedSize(true);
        binding.taskList.setLayoutManager(new LinearLayoutManager(getContext()));

        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The adapter receives the list itself plus the focusEater view, which it can focus to
        // pull focus away from edit fields.
        adapter = new TaskAdapter(activity, editable,
                tasksAndCategoriesList, actionListener(activity), binding.focusEater, viewModel);

        binding.taskList.setAdapter(adapter);

        final InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Whenever focusEater gains focus the soft keyboard is hidden; item clicks and long
        // presses request focus on it for that reason.
        binding.focusEater.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });

        viewModel
                .getCurrentLiveCategory()
                .observe(getViewLifecycleOwner(), newCategory -> {
                    if (newCategory == null) {
                        return;
                    }
                    // Editable is updated only for categories that carry a job package; otherwise
                    // the previous value stays.
                    if (newCategory.getJobPackage() != null) {
                        editable = newCategory.getJobPackage().editable();
                        adapter.setEditable(editable);
                    }
                    // References in the adapter are cleared only when switching to a different
                    // category, not when the same category is emitted again.
                    if (currentCategory != null && !currentCategory.equals(newCategory)) {
                        adapter.clearReferences();
                    }

                    currentCategory = newCategory;

                    // The whole list is rebuilt on every emission, then the adapter is refreshed
                    // in one step.
                    tasksAndCategoriesList.clear();

                    // The attachment panel gets a limit of 1 when the category has neither
                    // subcategories nor tasks, and 2 otherwise.
                    if (newCategory.getCategories().isEmpty() && newCategory.getTasks().isEmpty()) {
                        binding.categoryAttachments.setMaxPortionOfScreen(1);
                    } else {
                        binding.categoryAttachments.setMaxPortionOfScreen(2);
                    }
                    extract(newCategory);

                    adapter.notifyDataSetChanged();

                    final String description = newCategory.getDescription();
                    if (description != null && !TextUtils.isEmpty(description)) {
                        binding.hierarchyView.setVisibility(View.VISIBLE);
                        binding.hierarchyView.getCategoryDescription().setText(description);
                    } else {
                        binding.hierarchyView.setVisibility(View.GONE);
                    }

                    // Counters are shown as done/total, so 3 of 5 mandatory tasks done reads
                    // "3/5"; Locale.ENGLISH keeps the digits ASCII.
                    MdoItem.Counter mdoCount = MdoItem.Counter.countMandatoryAndOptional(newCategory);
                    binding.mandatoryTasksCompleteText.setText(String.format(Locale.ENGLISH, "%d/%d", mdoCount.mandatoryDone, mdoCount.mandatoryTotal));
                    binding.voluntaryTasksCompleteText.setText(String.format(Locale.ENGLISH, "%d/%d", mdoCount.optionalDone, mdoCount.optionalTotal));

                    // The add button is shown only for categories that belong to a job package.
                    if (newCategory.getJobPackage() == null) {
                        binding.categoryAttachmentsAdd.setVisibility(View.GONE);
                    } else {
                        binding.categoryAttachmentsAdd.setVisibility(View.VISIBLE);
                    }
                    // Old attachment views are removed before deciding whether the panel is shown.
                    binding.categoryAttachmentsList.removeAllViews();
                    // A root job and a JobPackage have no category attachment panel; any other
                    // item is cast to Category and its files are listed.
                    if (newCategory.isRootJob() || newCategory instanceof JobPackage) {
                        setAttachmentsVisibility(false);
                    } else {
                        setAttachmentsVisibility(true);
                        showCategoryAttachments(activity, (Category) newCategory);
                    }
                });
    }

    /**
     * Builds one clickable TextView per category file and shows the sync indicator when the
     * category needs an update. It is called by the category observer, by the UIUpdater from
     * onFileReady and after a sync, and it clears the list first each time, so repeated calls do
     * not stack rows.
     */
    private void showCategoryAttachments(final Context context, Category newCategory) {
        final List<MdoFile> attachments = newCategory.getFiles();
        binding.categorySyncIndicator.setVisibility(newCategory.isNeedsUpdate() ? View.VISIBLE : View.GONE);

        binding.categoryAttachmentsList.removeAllViews();
        if (attachments == null || attachments.isEmpty()) {
            return;
        }

        // Sorts the list returned by getFiles in place, in MdoFile's natural order.
        Collections.sort(attachments);
        for (final MdoFile file : attachments) {
            final TextView textView = new TextView(context);
            textView.setTextColor(ContextCompat.getColor(context, R.color.secapp_button));
            if (TextUtils.isEmpty(file.getFilename())) {
                textView.setText(context.getString(R.string.unknown));
            } else {
                textView.setText(file.getFilename());
            }
            // A file with id 0 gets a sync icon, and tapping it starts a sync instead of opening
            // it.
            if (file.getId() == 0) {
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sync_grey_24dp, 0);
            }

            binding.categoryAttachmentsList.addView(textView);
            // The layout params are read after addView, since the TextView has none until the
            // LinearLayout assigns them.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 10);
            layoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
            textView.setLayoutParams(layoutParams);

            textView.setOnClickListener(v -> {
                if (file.getId() == 0) {
                    Toast.makeText(context, getString(R.string.notification_sync_ongoing), Toast.LENGTH_LONG).show();
                    // The callback redraws the list only while a view exists; the row is disabled
                    // so it cannot start a second sync while this one runs.
                    viewModel.sync(newCategory, () -> {
                        if (binding != null) {
                            showCategoryAttachments(context, newCategory);
                        }
                    }, 3);
                    textView.setEnabled(false);
                } else {
                    // Uses the row listener with no task or holder, so onFileClick treats the file
                    // as an ATTACHMENT and opens it externally.
                    actionListener(context).onFileClick(file, null, null);
                }
            });
        }
    }

    /**
     * Hides or shows the panel and its toggle button together.
     */
    protected void setAttachmentsVisibility(final boolean visible) {
        final int visibility = visible ? View.VISIBLE : View.GONE;
        binding.categoryAttachmentsWrapper.setVisibility(visibility);
        binding.showCategoryAttachments.setVisibility(visibility);
    }

    /**
     * Returns true when the click only expanded or collapsed a name or description field, so
     * onItemClick stops there. An expanded field collapses. A collapsed field expands only when
     * its last visible line is ellipsized, that is, when text was cut. A field not yet laid out,
     * or one whose text fits, returns false and the click is handled normally.
     */
    private boolean toggleViewIfNeeded(View viewClicked) {
        if (viewClicked instanceof TextView && (viewClicked.getId() == R.id.name_field || viewClicked.getId() == R.id.description_field)) {
            final TextView textView = (TextView) viewClicked;
            if (textView.getMaxLines() == TOPIC_MAXLINES_EXPANDED) {
                textView.setMaxLines(TOPIC_MAXLINES_COLLAPSED);
            } else {
                final Layout layout = textView.getLayout();
                if (layout != null) {
                    final int lines = layout.getLineCount();
                    if (lines > 0 && layout.getEllipsisCount(lines - 1) > 0) {
                        textView.setMaxLines(TOPIC_MAXLINES_EXPANDED);
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Starts with -1, which is out of range, so the category's contents go to the front of the
     * list.
     */
    private void extract(MdoItem category) {
        extract(category, -1);
    }

    /**
     * Inserts the category's tasks at currentPos, then inserts each subcategory at that same index
     * going backwards, so the subcategories end up before the tasks in their own order. Tasks T1,
     * T2 with subcategories A, B give [A, B, T1, T2]. A position out of range becomes 0; a valid
     * position is advanced by one so insertion follows the item there. A conditional subcategory
     * is not listed as a row. When its response matches, its contents are spliced right after its
     * parent task by recursion, so with T1 at index 2 the contents start at index 3. A parent task
     * missing from the list gives -1, which places them at the front.
     */
    protected void extract(MdoItem category, int currentPos) {

        if (category != null) {
            if (currentPos < 0 || currentPos >= tasksAndCategoriesList.size()) {
                currentPos = 0;
            } else {
                currentPos++;
            }
            List<Task> tasks = category.getTasks();
            tasksAndCategoriesList.addAll(currentPos, tasks);
            List<Category> subCategories = category.getCategories();

            for (int i = subCategories.size() - 1; i > -1; i--) {
                Category subCategory = subCategories.get(i);

                if (!subCategory.isConditional()) {
                    tasksAndCategoriesList.add(currentPos, subCategory);
                } else if (subCategory.responseIn(category)) {
                    Task parentTask = subCategory.getParentTask(category);
                    int newPos = tasksAndCategoriesList.indexOf(parentTask);
                    extract(subCategory, newPos);
                }
            }
        }
    }

    public void showSelectionListDialog(Task task, TaskAdapter.TaskViewHolder taskViewHolder) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        List<SelectionListOption> options = task.getOptions();

        final List<SearchableDialog.Item> items = new ArrayList<>();
        // A stored response holds the chosen values joined by "|", so "Red|Blue" opens with Red
        // and Blue checked; a null response checks nothing.
        final String[] activeOptions = task.getResponse() == null ? new String[0] : task.getResponse().split("\\|");
        for (SelectionListOption option : options) {
            final String text = option.getValue();
            boolean enabled = false;
            for (String activeOption : activeOptions) {
                if (activeOption.equals(text)) {
                    enabled = true;
                    break;
                }
            }
            items.add(new SearchableDialog.Item(-1, text, enabled));
        }
        // The dialog allows several choices only when getMultiple() is 1.
        final Dialog dialog = SearchableDialog.build(activity,
                task.getName(),
                items,
                task.getMultiple() == 1,
                (response, selectedItems) -> {
                    // An unchanged response is ignored; a DYNAMIC answer is followed by
                    // delayedShowCategory so the category is shown again.
                    if (TextUtils.equals(task.getResponse(), response)) {
                        return;
                    }
                    viewModel.handleUpdate(task, taskViewHolder.getUiUpdater(), null, response, false);
                    if (task.getType() == TaskType.DYNAMIC) {
                        viewModel.delayedShowCategory();
                    }
                });
        // editingChanged is true while the dialog is open and returns to false when it is
        // dismissed.
        dialog.setOnDismissListener(d -> viewModel.editingChanged(false));
        dialog.show();
        viewModel.editingChanged(true);
    }

    /**
     * These three open the source dialog for a file type; onFileReady later attaches the result to
     * viewModel.currentActiveItem, so callers set that item first.
     */
    public void addImageFromSource() {
        Timber.i("Picture task chosen");
        showChooseSourceDialog(AttachmentCapableFragment.FileType.IMAGE);
    }

    public void addVideoFromSource() {
        Timber.i("Video task chosen");
        showChooseSourceDialog(AttachmentCapableFragment.FileType.VIDEO);
    }

    public void addFileFromSource() {
        Timber.i("Attachment task chosen");
        showChooseSourceDialog(AttachmentCapableFragment.FileType.FILE);
    }

    /**
     * Edits a task's comment in a dialog prefilled with the current one. An unchanged comment is
     * not saved. A new comment is stored raw and written through handleUpdate with no file and no
     * response.
     */
    private void addComment(Task task, TaskAdapter.TaskViewHolder holder) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        final AppCompatEditText editText = new AppCompatEditText(activity);
        editText.setText(task.getComment());
        ThemeUtils.setThemeColorToViewWithWhiteBackground(activity, editText);

        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        final Dialog dialog = new ThemeColorDialogBuilder(activity)
                .setTitle(activity.getString(R.string.mdo_comment_title))
                .setView(editText)
                .setPositiveButton(R.string.ok, (okDialog, which) -> {
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    final Editable text = editText.getText();
                    final String newComment = text == null ? "" : text.toString();
                    if (newComment.equals(task.getComment())) {
                        return;
                    }
                    task.setRawComment(newComment);
                    viewModel.handleUpdate(task, holder.getUiUpdater(), null, null, false);
                })
                .setOnCancelListener(cancelledDialog -> new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    final View focusedChild = activity.getWindow().getCurrentFocus();
                    if (focusedChild != null) {
                        imm.hideSoftInputFromWindow(focusedChild.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }, 100))
                .create();

        dialog.show();
        // The keyboard is requested 100 ms after show, once the dialog's edit field is in the
        // window.
        new Handler(Looper.getMainLooper()).postDelayed(() -> imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT), 100);
    }

    /**
     * Scans a QR code into the active task. Without camera permission it asks and returns;
     * onRequestPermissionsResult calls it again if the active item is still a QR task. The result
     * is written to currentActiveItem using currentActiveViewHolder, both read when the result
     * arrives.
     */
    private void scanQr() {
        final Context context = getContext();
        if (context == null) {
            return;
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
            return;
        }

        QrScannerActivity.startWithBinder(context, new QrScannerActivity.QrWrapper(
                result -> viewModel.handleUpdate(viewModel.currentActiveItem, currentActiveViewHolder.getUiUpdater(), null, result, false)
        ));
    }

    /**
     * Captures a signature and saves the bitmap as a PNG in the task's file location, named by
     * seconds since the epoch: 1234567890123 ms gives "1234567890.png". A failed write is logged
     * and no file is registered. The stream is closed in finally whether or not the write
     * succeeded.
     */
    private void signature(Task task, TaskAdapter.TaskViewHolder holder) {
        final Context context = getContext();
        if (context == null) {
            return;
        }

        SignatureActivity.startWithBinder(context, new SignatureActivity.Binder(bitmap -> {
            final String fileName = String.format(Locale.ENGLISH, "%d.png", System.currentTimeMillis() / 1000);
            final File file = MdoFile.getFile(context, null, task.getId(), fileName);

            OutputStream out = null;
            try {
                out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
            } catch (Exception e) {
                Timber.e(e);
                return;
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    Timber.e(e);
                }
            }

            final MdoFile mdoFile = new MdoFile();
            mdoFile.setFilePath(file.getAbsolutePath());
            mdoFile.setFilename(fileName);
            mdoFile.setTaskId(task.getId());

            // Passing the MdoFile attaches the signature to the task; the response argument stays
            // null.
            viewModel.handleUpdate(task, holder.getUiUpdater(), mdoFile, null, false);
        }));
    }

    /**
     * Each request asks for one permission, so only the first grant result is checked. Both
     * branches rerun the blocked action only if the stored state still matches it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && viewModel.currentActiveItem instanceof Task
                    && ((Task) viewModel.currentActiveItem).getType() == TaskType.QR) {
                scanQr();
            }
        } else if (requestCode == PERMISSIONS_WRITE_EXTERNAL_STORAGE_IMAGE_EDIT) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && viewModel.currentActiveItem instanceof Task && currentMdoFileLocal != null) {
                editImage(currentMdoFileLocal, (Task) viewModel.currentActiveItem);
            }
        }
    }

    /**
     * Registers the edited image once the editor returns. RESULT_OK with no data or no target
     * shows an error toast. The copy runs on a background thread, then a toast and handleUpdate
     * run on the main thread. RESULT_CANCELED is silent; any other result code shows the error
     * toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_EDIT_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                final Context context = getContext();
                if (context != null) {
                    if (data == null || currentMdoFileLocal == null) {
                        Toast.makeText(context, getString(R.string.toast_image_editor_cant_save), Toast.LENGTH_LONG).show();
                        return;
                    }

                    ThreadUtils.asyncExecute(() -> {
                        final Uri uri = data.getData();
                        if (uri == null) {
                            return;
                        }

                        final String uriPath = uri.getPath();
                        // The URI path is appended to the cache directory: a cache of
                        // "/data/x/cache" and a path of "/edited/a.png" give
                        // "/data/x/cache/edited/a.png".
                        final String path = context.getCacheDir().getAbsolutePath() + uriPath;

                        final File oldFile = new File(path);
                        try {
                            // Rejects a path whose segments lead out of the cache directory. The
                            // throw goes to the same handler as a failed copy.
                            if (!isInsideDirectory(oldFile, context.getCacheDir())) {
                                throw new IOException("File is outside of the cache directory: " + uriPath);
                            }
                            AttachmentHandler.copy(oldFile, new File(currentMdoFileLocal.getFilePath()));
                        } catch (IOException e) {
                            Timber.w(e);
                            String oldUriPath = uri.getPath();
                            // Only when the URI path lacks "secapp_attachments" is the content
                            // read through the URI instead; otherwise the target keeps whatever
                            // content it already has.
                            if (oldUriPath != null && !oldUriPath.contains("secapp_attachments")) {
                                AttachmentHandler.copyFileFromUri(context, uri, currentMdoFileLocal.getFilePath());
                            }
                        }

                        // The toast and view model update are posted to the main looper; a null
                        // holder gives a null updater.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            Toast.makeText(context, getString(R.string.toast_image_editor_saved), Toast.LENGTH_LONG).show();
                            viewModel.handleUpdate(viewModel.currentActiveItem,
                                    currentActiveViewHolder == null ? null : currentActiveViewHolder.getUiUpdater(), currentMdoFileLocal, null, false);
                        });
                    });
                }
            } else if (resultCode != Activity.RESULT_CANCELED) {
                Toast.makeText(getContext(), getString(R.string.toast_image_editor_cant_save), Toast.LENGTH_LONG).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The separator is appended
     * so a sibling such as "cache2" does not pass as inside "cache": "/data/cache2/a" does not
     * start with "/data/cache/".
     */
    private static boolean isInsideDirectory(final File file, final File directory) throws IOException {
        final String basePath = directory.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    @Override
    void onFileCancelled() {
        Timber.d("File cancelled");
    }

    @Override
    protected void onFileReady(int fileType, String filePath, boolean isFromCamera) {
        final File file = new File(filePath);
        final MdoFile mdoFile = new MdoFile();
        mdoFile.setFilePath(file.getAbsolutePath());
        mdoFile.setFilename(file.getName());

        final UIUpdater uiUpdater;
        final boolean fileAttachmentJob;
        if (viewModel.currentActiveItem instanceof Task) {
            mdoFile.setTaskId(viewModel.currentActiveItem.getId());
            uiUpdater = currentActiveViewHolder.getUiUpdater();
            fileAttachmentJob = false;
        } else if (viewModel.currentActiveItem instanceof Category) {
            mdoFile.setCategoryId(viewModel.currentActiveItem.getId());
            fileAttachmentJob = viewModel.rootJob().isFileAttachmentJob();
            uiUpdater = () -> showCategoryAttachments(getContext(), (Category) viewModel.currentActiveItem);
        } else {
            throw new IllegalStateException("current task null");
        }

        viewModel.handleUpdate(viewModel.currentActiveItem, uiUpdater, mdoFile, null, fileAttachmentJob);
    }

    /**
     * Rotates the indicator about its centre: false turns it from 0 to 180 degrees, true from 180
     * back to 0. Fill-after keeps the end angle once the animation stops.
     */
    protected void animateAttachments(final boolean show) {
        final RotateAnimation anim = new RotateAnimation(!show ? 0f : 180f, !show ? 180f : 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        anim.setDuration(ANIMATION_TIME);
        anim.setFillEnabled(true);
        anim.setFillAfter(true);
        binding.showCategoryAttachmentsIndicator.setAnimation(anim);
        binding.showCategoryAttachmentsIndicator.startAnimation(anim);
    }

    /**
     * Opens the date-time picker and brackets it with editingChanged true and false. The chosen
     * value is in milliseconds and is stored as whole seconds, so 1600000000500 becomes
     * "1600000000". The update goes to currentActiveItem, which onItemClick set before calling
     * this.
     */
    private void showDatePicker(Task task) {
        new DateTimePickerDialog(getContext(), new DateTimePickerDialog.DateTimeCallback() {
            @Override
            public void onDateTimeSet(final Task task, final long value) {
                viewModel.editingChanged(false);
                final String timestamp = String.valueOf(value / 1000);
                viewModel.handleUpdate(viewModel.currentActiveItem, currentActiveViewHolder.getUiUpdater(), null, timestamp, false);
            }

            @Override
            public void onCancel() {
                viewModel.editingChanged(false);
            }
        }, task).show();
        viewModel.editingChanged(true);
    }

    private void showSmartFieldToast(final Context context) {
        Toast.makeText(context, context.getString(R.string.toast_smartfield_cant_set_value), Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks before downloading a file that is not stored locally; on yes it syncs that file and
     * redraws the row if a holder was given.
     */
    private void createDownloadAttachmentDialog(final MdoFile file,
                                                final TaskAdapter.TaskViewHolder holder) {
        final ThemeColorDialogBuilder dialogBuilder = new ThemeColorDialogBuilder(getContext());
        dialogBuilder
                .setMessage(R.string.dialog_title_download_single_attachment)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    viewModel.sync(file,
                            holder == null ? null : holder.getUiUpdater(), 6);
                })
                .setNegativeButton(R.string.no, null);
        dialogBuilder.show();
    }

    /**
     * Creates a new listener on each call, capturing the given context; editable is read when each
     * event happens, not when the listener is made.
     */
    private TaskAdapter.OnItemActionListener actionListener(final Context context) {
        return new TaskAdapter.OnItemActionListener() {

            @Override
            public void onFileClick(final MdoFile mdoFile, final TaskAdapter.TaskViewHolder holder,
                                    final Task task) {
                // A file missing locally leads to the download dialog instead. With no task the
                // type defaults to ATTACHMENT, which opens the file in an external app, as VIDEO
                // does; every other type shows the built-in image viewer.
                if (!mdoFile.exists()) {
                    createDownloadAttachmentDialog(mdoFile, holder);
                    return;
                }
                final String filePath = mdoFile.getFilePath();

                final TaskType type = task == null ? TaskType.ATTACHMENT : task.getUiType();
                switch (type) {
                    case ATTACHMENT:
                    case VIDEO:
                        AttachmentHandler.openFile(context, new File(filePath));
                        break;
                    default:
                        MdoImageViewerDialog.create(context, mdoFile).show();
                }
            }

            @Override
            public boolean onFileLongClick(final MdoFile file, final Task task,
                                           final TaskAdapter.TaskViewHolder holder) {
                if (!file.exists()) {
                    return true;
                }

                if (!editable) {
                    CommonToasts.showReportNotEditableToast(context);
                    return true;
                }

                final TaskType type = task.getUiType();
                final ThemeColorDialogBuilder dialogBuilder = new ThemeColorDialogBuilder(context);
                dialogBuilder.setNeutralButton(R.string.dialog_delete_picture_button, (dialog, which) ->
                        viewModel.deleteFile(task, file, holder.getUiUpdater()))
                        .setNegativeButton(R.string.cancel, null);
                if (type == TaskType.PICTURE) {
                    dialogBuilder.setMessage(R.string.dialog_edit_picture).setPositiveButton(R.string.edit,
                            (dialog, which) -> {
                                currentActiveViewHolder = holder;
                                editImage(file, task);
                            });
                } else {
                    dialogBuilder.setMessage(R.string.dialog_delete_picture);
                }
                dialogBuilder.show();
                return true;
            }

            @Override
            public boolean onCommentLongClick(final Task task, final TaskAdapter.TaskViewHolder holder) {
                addComment(task, holder);
                return true;
            }

            @Override
            public void onItemClick(final TaskOrCategory item, final TaskAdapter.TaskViewHolder holder, final View viewClicked) {
                Timber.d("onItemClick fragment");
                if (toggleViewIfNeeded(viewClicked)) {
                    return;
                }
                if (item instanceof Task) {
                    // Taking focus away from any edit field hides the keyboard before the next
                    // input opens.
                    binding.focusEater.requestFocus();

                    if (!editable) {
                        CommonToasts.showReportNotEditableToast(context);
                        return;
                    }

                    final Task task = (Task) item;
                    TaskType type = task.getUiType();

                    currentActiveViewHolder = holder;
                    viewModel.currentActiveItem = item;

                    switch (type) {
                        case PICTURE:
                            addImageFromSource();
                            break;
                        case VIDEO:
                            addVideoFromSource();
                            break;
                        case ATTACHMENT:
                            addFileFromSource();
                            break;
                        // These types change their value through onItemValueChanged, not through a
                        // click.
                        case YESNO:
                        case PACKAGE_STATUS:
                            break;
                        case SELECTIONLIST:
                        case DYNAMIC:
                            showSelectionListDialog(task, holder);
                            break;
                        case DATE:
                            showDatePicker(task);
                            break;
                        case INPUT:
                        case NUMBER:
                            // Text and number tasks are edited in place: focus moves to the row's
                            // response field and the keyboard is forced open.
                            holder.responseField.requestFocus();
                            ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                                    .showSoftInput(holder.responseField, InputMethodManager.SHOW_FORCED);
                            break;
                        case LOCATION:
                            viewModel.pickLocation(task, holder.getUiUpdater(), getActivity());
                            break;
                        case SIGNATURE:
                            signature(task, holder);
                            break;
                        case QR:
                            scanQr();
                            break;
                        case SMARTFIELD:
                            showSmartFieldToast(context);
                            break;
                        default:
                            break;
                    }
                } else if (item instanceof Category) {
                    viewModel.showCategory(((Category) item).getId());
                } else if (item instanceof MdoFile) {
                    MdoFile file = (MdoFile) item;
                    onFileClick(file, holder, null);
                }
            }

            @Override
            public boolean onItemLongClick(TaskOrCategory item, final TaskAdapter.TaskViewHolder holder) {
                if (item instanceof Task) {
                    if (!editable) {
                        CommonToasts.showReportNotEditableToast(context);
                        return false;
                    }
                    final Task task = (Task) item;
                    currentActiveViewHolder = holder;
                    viewModel.currentActiveItem = task;

                    if (task.isInputTask()) {
                        // Input tasks lose focus first, so their keyboard closes before the dialog
                        // appears.
                        binding.focusEater.requestFocus();
                    }

                    TaskType taskType = task.getType();
                    final List<Task.LongClickOption> options = new ArrayList<>();
                    if (!task.fileNativeTask() && taskType != TaskType.SMARTFIELD && taskType != TaskType.DYNAMIC) {
                        options.add(Task.LongClickOption.ADD_IMAGE);
                    }
                    if (taskType != TaskType.SMARTFIELD) {
                        options.add(Task.LongClickOption.ADD_COMMENT);
                        options.add(Task.LongClickOption.CLEAR);
                    }
                    if (task.isNeedsUpdate()) {
                        options.add(Task.LongClickOption.SYNC);
                    }
                    final int optionsNumber = options.size();
                    if (optionsNumber == 0 || context == null) {
                        return false;
                    }

                    final String[] textOptions = new String[optionsNumber];
                    for (int i = 0; i < optionsNumber; i++) {
                        textOptions[i] = context.getString(options.get(i).stringResource());
                    }

                    new ThemeColorDialogBuilder(context)
                            .setItems(textOptions, (dialog, which) -> {
                                final Task.LongClickOption option = options.get(which);
                                switch (option) {
                                    case ADD_COMMENT:
                                        addComment(task, holder);
                                        break;
                                    case ADD_IMAGE:
                                        addImageFromSource();
                                        break;
                                    case CLEAR:
                                        viewModel.clear(task, holder);
                                        if (task.getType() == TaskType.DYNAMIC) {
                                            viewModel.delayedShowCategory();
                                        }
                                        break;
                                    case SYNC:
                                        viewModel.sync(task, holder.getUiUpdater());
                                        break;
                                    default:
                                        Timber.w("Unhandled long click option: %s", option);
                                        break;
                                }
                            })
                            .show();
                    return true;
                } else if (item instanceof Category) {
                    final Category category = (Category) item;
                    // Categories inside a job package leave the press unconsumed. Other categories
                    // offer to flip automatic attachment download; turning it on also starts a
                    // full sync, after which the view model refreshes.
                    if (category.getJobPackage() != null) {
                        return false;
                    }

                    final boolean autoDownloadFlag = category.isAutoDownloadAttachments();
                    final boolean newFlag = !autoDownloadFlag;
                    new ThemeColorDialogBuilder(context)
                            .setTitle(R.string.download_files_automatically_title)
                            .setMessage(R.string.download_files_automatically_message)
                            .setPositiveButton(!autoDownloadFlag ? R.string.turn_on : R.string.turn_off,
                                    (dialog, which) -> {
                                        category.setAutoDownloadAttachments(newFlag);
                                        viewModel.handleUpdate(category, holder.getUiUpdater(), null, null, true);
                                        if (newFlag) {
                                            viewModel.sync(null, viewModel::refresh, 6);
                                        }
                                    })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                    return true;
                } else if (item instanceof MdoFile) {
                    final MdoFile file = (MdoFile) item;
                    // A file without local data consumes the press and does nothing more;
                    // otherwise the user can delete its local copy, then the list is refreshed.
                    if (!file.exists()) {
                        return true;
                    }

                    new ThemeColorDialogBuilder(context)
                            .setTitle(R.string.delete_local_data)
                            .setPositiveButton(R.string.delete, (dialog, id) -> {
                                file.deleteLocalData();
                                viewModel.refresh();
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                    return true;
                }
                // Other item types leave the long press unconsumed.
                return false;
            }

            @Override
            public void onItemValueChanged(Task task, Object value, TaskAdapter.TaskViewHolder holder) {
                final TaskType type = task.getUiType();

                switch (type) {
                    case INPUT:
                    case NUMBER:
                        if (value instanceof String && !value.equals(task.getResponse())) {
                            viewModel.handleUpdate(task, holder.getUiUpdater(), null, (String) value, false);
                        }
                        break;
                    case PACKAGE_STATUS:
                        if (value instanceof String) {
                            viewModel.handleUpdate(task, () -> {
                                viewModel.delayedShowCategory();

                                viewModel.getCurrentJobPackageStatusList(list -> {
                                    long id = Long.parseLong((String) value);

                                    for (JobPackageStatusList.JobPackageStatus status : list.getStatuses()) {
                                        if (status.getId() == id) {
                                            AlarmReportStatusUpdater.updateReportStatusToCurrentMessage(JobPackageFragment.this, status);
                                            break;
                                        }
                                    }
                                });
                            }, null, (String) value, false);
                        }
                        break;
                    case YESNO:
                        if (value instanceof Boolean) {
                            final String newValue = ((Boolean) value) ? "1" : "0";
                            if (!newValue.equals(task.getResponse())) {
                                viewModel.handleUpdate(task, holder.getUiUpdater(), null, newValue, false);
                            }
                        }
                        break;
                    default:
                        Timber.w("Unhandled task type: %s", type);
                }
            }

            @Override
            public void updateUi() {
                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }
            }
        };
    }
}
