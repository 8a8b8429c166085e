/*
 * Lets a fragment attach a file, either by capturing a photo or video with the camera or by
 * picking content from another app, and hands the result to subclasses through onFileReady or
 * onFileCancelled. Each flow first checks a runtime permission. When one is missing, it requests
 * it with the same request code the activity launch would use, and onRequestPermissionsResult
 * replays the matching dispatch method once the permission is granted. A camera capture writes
 * into a cache file whose path is kept in mCurrentNewFilePath across the round trip, while picked
 * content is copied into a cache file before being reported. It also offers upload size checks and
 * builds quick reply buttons.
 */
package eu.valtavik.sapporo.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.utils.FileUtils;
import eu.valtavik.sapporo.misc.utils.PermissionUtils;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;
import eu.valtavik.sapporo.rest.RetrofitClient;
import eu.valtavik.sapporo.ui.views.ThemeColorDialogBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * Fragment that has functionality for handling file/media attachments such as images, videos, other
 * general files.
 */
public abstract class AttachmentCapableFragment extends ConnectivityActionListenerFragment {
    /**
     * Request codes pack a FileType value into bits 1 and 2 and an action into bit 0, so each code
     * is (type << 1) | action. REQUEST_CODE_TYPE_MASK (0x6) covers the type bits and
     * REQUEST_CODE_ACTION_MASK (0x1) covers the action bit.
     */
    public static final int REQUEST_CODE_TYPE_FILE = 0;
    public static final int REQUEST_CODE_TYPE_IMAGE = 1;
    public static final int REQUEST_CODE_TYPE_VIDEO = 2;
    public static final int REQUEST_CODE_TYPE_MASK = 0x6;
    private static final int REQUEST_CODE_ACTION_TAKE_NEW = 0;
    private static final int REQUEST_CODE_ACTION_SELECT = 1;
    public static final int REQUEST_CODE_ACTION_MASK = 0x1;
    /**
     * The resulting codes are: select file = (0 << 1) | 1 = 1, take photo = (1 << 1) | 0 = 2,
     * select image = 3, take video = 4, select video = 5. All five are distinct, which the switch
     * in onRequestPermissionsResult relies on.
     */
    private static final int REQUEST_CODE_SELECT_FILE =
            (REQUEST_CODE_TYPE_FILE << 1) | REQUEST_CODE_ACTION_SELECT;
    private static final int REQUEST_CODE_TAKE_PHOTO =
            (REQUEST_CODE_TYPE_IMAGE << 1) | REQUEST_CODE_ACTION_TAKE_NEW;
    private static final int REQUEST_CODE_SELECT_IMAGE_FILE =
            (REQUEST_CODE_TYPE_IMAGE << 1) | REQUEST_CODE_ACTION_SELECT;
    private static final int REQUEST_CODE_TAKE_VIDEO =
            (REQUEST_CODE_TYPE_VIDEO << 1) | REQUEST_CODE_ACTION_TAKE_NEW;
    private static final int REQUEST_CODE_SELECT_VIDEO_FILE =
            (REQUEST_CODE_TYPE_VIDEO << 1) | REQUEST_CODE_ACTION_SELECT;
    /**
     * Absolute path of the cache file handed to the camera app; it is the only record of where the
     * capture goes until the result arrives.
     */
    private String mCurrentNewFilePath;

    /**
     * Receives the type part of the request code (the code shifted right by one), the file's
     * absolute path, and true only for a camera capture rather than a copied pick.
     */
    abstract void onFileReady(int requestCode, String path, boolean isNewFile);
    abstract void onFileCancelled();

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the path lets a camera result still find its file when the fragment is recreated
        // while the camera app is in front.
        outState.putString("mCurrentNewFilePath", mCurrentNewFilePath);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey("mCurrentNewFilePath")) {
            mCurrentNewFilePath = savedInstanceState.getString("mCurrentNewFilePath");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Bit 0 alone picks the branch, so every request code, including ones not defined here,
        // lands in either the capture branch or the select branch.
        int actionType = requestCode & REQUEST_CODE_ACTION_MASK;
        if (actionType == REQUEST_CODE_ACTION_TAKE_NEW) {
            // A capture with no remembered path is treated as cancelled, since there is no file to
            // report.
            if (resultCode == Activity.RESULT_OK && mCurrentNewFilePath != null) {
                // Example: a video capture uses code 4, and 4 >> 1 = 2, which is
                // REQUEST_CODE_TYPE_VIDEO.
                onFileReady(requestCode >> 1, mCurrentNewFilePath, true);
            } else {
                onFileCancelled();
            }
        } else if (actionType == REQUEST_CODE_ACTION_SELECT) {
            if (resultCode == Activity.RESULT_OK) {
                FileUtils fileUtils = new FileUtils();
                Activity activity = getActivity();
                if (activity == null || data == null || data.getData() == null) {
                    onFileCancelled();
                    return;
                }

                try {
                    Uri uri = data.getData();
                    // The chosen content is copied into a cache file named after the source's
                    // display name, so subclasses get a plain file path instead of a content URI.
                    // safeCacheFile can reject the name by throwing UnsafeFileException.
                    String originalFileName = fileUtils.getFileNameFromUri(activity, uri);
                    File chosenFile = fileUtils.safeCacheFile(activity, originalFileName);
                    ContentResolver contentResolver = activity.getContentResolver();
                    InputStream inputStream;
                    inputStream = contentResolver.openInputStream(uri);
                    fileUtils.saveStreamToFile(chosenFile, inputStream);
                    // onFileReady runs only if the copy left a file behind; otherwise neither
                    // callback runs.
                    if (chosenFile.exists()) {
                        onFileReady(requestCode >> 1, chosenFile.getAbsolutePath(), false);
                    }
                } catch (FileUtils.UnsafeFileException e) {
                    Toast.makeText(activity, R.string.unsafefile, Toast.LENGTH_LONG).show();
                    Timber.e(e, "Unsafe file name");
                } catch (IOException e) {
                    Toast.makeText(activity, R.string.generic_file_error, Toast.LENGTH_LONG).show();
                    Timber.e(e);
                }
            } else {
                onFileCancelled();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked, matching the single permission each flow here
        // requests. A denial shows a toast and dispatches nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                // Each case re-runs the dispatch method that asked for the permission, and that
                // method checks permissions again before launching.
                case REQUEST_CODE_TAKE_PHOTO:
                    dispatchUseCameraIntent(FileType.IMAGE);
                    break;
                case REQUEST_CODE_SELECT_FILE:
                    dispatchSelectFileIntent();
                    break;
                case REQUEST_CODE_TAKE_VIDEO:
                    dispatchUseCameraIntent(FileType.VIDEO);
                    break;
                case REQUEST_CODE_SELECT_IMAGE_FILE:
                    dispatchSelectPictureIntent();
                    break;
                case REQUEST_CODE_SELECT_VIDEO_FILE:
                    dispatchSelectVideoIntent();
                    break;
                default:
                    // Codes not owned by this class are passed up only when the first permission
                    // was granted.
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
        }
    }

    protected void showChooseSourceDialog(FileType fileType) {
        Context context = getContext();
        int dialogPrompt;
        // Images and videos get a choice between camera and files; any other type skips the dialog
        // and goes straight to the file picker.
        if (fileType == FileType.VIDEO) {
            dialogPrompt = R.string.choose_video_source_dialog_prompt;
        } else if (fileType == FileType.IMAGE) {
            dialogPrompt = R.string.choose_image_source_dialog_prompt;
        } else {
            dispatchSelectFileIntent(FileType.FILE);
            return;
        }

        new ThemeColorDialogBuilder(context)
                .setTitle(dialogPrompt)
                .setItems(R.array.choose_image_source_options, (dialogInterface, which) -> {
                    switch (which) { // Note that our case statement does not handle default:
                        case 0: // Use the camera
                            dispatchUseCameraIntent(fileType);
                            break;
                        case 1: // Select from Files
                            dispatchSelectFileIntent(fileType);
                            break;
                    }
                })
                .show();
    }

    protected void dispatchUseCameraIntent(FileType fileType) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        int requestCode;
        String action;
        if (fileType == FileType.IMAGE) {
            requestCode = REQUEST_CODE_TAKE_PHOTO;
            action = MediaStore.ACTION_IMAGE_CAPTURE;
        } else if (fileType == FileType.VIDEO) {
            requestCode = REQUEST_CODE_TAKE_VIDEO;
            action = MediaStore.ACTION_VIDEO_CAPTURE;
        } else {
            return;
        }

        // Without the camera permission the capture stops here; the grant comes back through
        // onRequestPermissionsResult under the same request code, which starts this method again.
        String[] permissions = { Manifest.permission.CAMERA };
        if (ContextCompat.checkSelfPermission(activity, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(permissions, requestCode);
            return;
        }

        Intent takePictureIntent = new Intent(action);

        File file = null;
        try {
            // The output file is created in the app cache before launching. Its content URI from
            // the FileProvider authority is then passed as EXTRA_OUTPUT so the camera app writes
            // straight into it.
            file = fileType.createFile(activity);
        } catch (IOException ex) {
            Timber.e(ex, "Image file creation failed");
        }
        // If creating the file failed, the intent is dropped and a toast is shown instead of
        // starting the camera.
        if (file != null) {
            Uri photoFile = FileProvider.getUriForFile(activity, "eu.valtavik.sapporo.fileprovider", file);
            // The path is stored before launching so onActivityResult can report this file when
            // the capture succeeds.
            mCurrentNewFilePath = file.getAbsolutePath();
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoFile);
        } else {
            takePictureIntent = null;
        }

        if (takePictureIntent != null) {
            startActivityForResult(takePictureIntent, requestCode);
        } else {
            Toast.makeText(getContext(), "Opening camera failed.", Toast.LENGTH_LONG).show();
        }
    }

    protected void dispatchSelectPictureIntent() { dispatchSelectFileIntent(FileType.IMAGE); }

    protected void dispatchSelectVideoIntent() {
        dispatchSelectFileIntent(FileType.VIDEO);
    }

    protected void dispatchSelectFileIntent() {
        dispatchSelectFileIntent(FileType.FILE);
    }

    protected void dispatchSelectFileIntent(FileType fileType) {
        if (getActivity() == null) return;
        // The select request code doubles as the permission request code, so a grant in
        // onRequestPermissionsResult relaunches the same picker.
        int permissionRequestCode = getPermissionRequestCodeByFileType(fileType);

        String[] permissions = getUngrantedMediaReadPermissions();
        if (permissions.length > 0) {
            requestPermissions(permissions, permissionRequestCode);
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            // CATEGORY_OPENABLE limits results to content that can be opened as a stream, which
            // the copy in onActivityResult needs.
            intent.setTypeAndNormalize(fileType.mimeType);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(intent, permissionRequestCode);
        }
    }

    protected boolean isFileTooLargeForUpload(final File file)
            throws FileNotFoundException {
        // The comparison is inclusive, so a file exactly at the limit already counts as too large;
        // with a 10 MB maximum, a 10.0 MB file is rejected.
        final double megabytes = FileUtils.getFileSizeInMegabytes(file);
        return megabytes >= RetrofitClient.getMaxUploadSizeMb();
    }

    protected String getTooLargeFileErrorMessage() {
        // The limit is shown with one decimal in the default locale, followed by the megabyte
        // abbreviation. A limit of 10 becomes "10.0", or "10,0" in locales that use a decimal
        // comma.
        return getString(R.string.chat_message_send_failed_maxFilesize,
                String.format(Locale.getDefault(),
                        "%.1f %s",
                        RetrofitClient.getMaxUploadSizeMb(),
                        getString(R.string.abbreviation_megabytes)));
    }

    /**
     * Rebuilds the quick reply row. Existing children are removed first so repeated calls do not
     * stack buttons, then one button is added per stored reply, all sharing the same click
     * listener and background drawable.
     */
    public static void initQuickResponses(final Context context,
                                          final View.OnClickListener onClickListener,
                                          final ViewGroup parentView) {
        parentView.removeAllViews();

        List<String> responses = PreferencesHelper.getQuickReplies(context);

        final int color = ThemeUtils.getThemeBackgroundColor(context);
        // px2 holds the display density truncated to an int, roughly one dp in pixels. On a 2.75
        // density screen it is 2, giving a 2 px stroke, a 4 px corner radius and a 4 px margin on
        // each side.
        final int px2 =
                (int) (context.getResources().getDisplayMetrics().density);
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(px2 * 2);
        shape.setStroke(px2, color);
        final LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(2 * px2, 0, 2 * px2, 0);
        for (String s : responses) {
            final Button button = new Button(context);
            button.setText(s);
            // Clearing the transformation method shows the reply text as stored, instead of any
            // all-caps styling from the button theme.
            button.setTransformationMethod(null);
            button.setTextColor(color);
            button.setBackground(shape);
            button.setOnClickListener(onClickListener);
            parentView.addView(button, params);
        }
    }

    /**
     * Maps a type to its select code; any type other than IMAGE or VIDEO, including FILE, gets the
     * generic file code.
     */
    private int getPermissionRequestCodeByFileType(final FileType fileType) {
        if (fileType == FileType.IMAGE) {
            return AttachmentCapableFragment.REQUEST_CODE_SELECT_IMAGE_FILE;
        } else if (fileType == FileType.VIDEO) {
            return AttachmentCapableFragment.REQUEST_CODE_SELECT_VIDEO_FILE;
        } else {
            return AttachmentCapableFragment.REQUEST_CODE_SELECT_FILE;
        }
    }

    /**
     * Returns an empty array when nothing needs asking, which callers treat as leave to launch the
     * picker directly. On API 33 and later it is always empty.
     */
    private String[] getUngrantedMediaReadPermissions() {
        Context context = getContext();
        List<String> permissions = new ArrayList<>();
        // If Android 13 or above, this permission is unnecessary. Also need to keep Android 12 compatibility.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2 // Android 12L
                && !PermissionUtils.hasReadExternalStoragePermission(context)) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        return permissions.toArray(new String[0]);
    }
    /**
     * Each constant pairs the MIME filter used by the picker with the type value used in the
     * request code bits.
     */
    public enum FileType {
        IMAGE("image/*", REQUEST_CODE_TYPE_IMAGE),
        VIDEO("video/*", REQUEST_CODE_TYPE_VIDEO),
        FILE("*/*", REQUEST_CODE_TYPE_FILE);
        public final String mimeType;
        public final int requestCodeType;

        FileType(String type, int requestCodeType) {
            this.mimeType = type;
            this.requestCodeType = requestCodeType;
        }

        public File createFile(final Context context) throws IOException {
            // File.createTempFile adds random digits between the name and the extension, so two
            // captures in the same second still get distinct files, such as
            // img_<date>_140509<digits>.jpg.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String prefix = "";
            String extension = "";
            // FILE keeps an empty prefix and extension, giving a name that starts with an
            // underscore. dispatchUseCameraIntent returns before creating a file for FILE, so only
            // IMAGE and VIDEO reach this method from there.
            if (this == VIDEO) {
                prefix = "vid";
                extension = ".mp4";
            } else if (this == IMAGE) {
                prefix = "img";
                extension = ".jpg";
            }
            String imageFileName = String.format("%s_%s", prefix, timeStamp);
            File storageDir = context.getCacheDir();
            File image = File.createTempFile(imageFileName, extension, storageDir);
            return image;
        }
    }
    /**
     * Left empty, so connectivity changes have no effect on this fragment unless a subclass
     * overrides it.
     */
    @Override
    void onConnectionLost() {

    }

    /**
     * Likewise does nothing when the connection comes back.
     */
    @Override
    void onConnectionRestored() {

    }
}
