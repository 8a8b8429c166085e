/*
 * Builds a full-screen, transparent-background image viewer for an attachment. A spinning progress
 * drawable shows until AttachmentHandler delivers a local file, which Glide then loads into a
 * zoomable PhotoView. An error toast and icon replace it if loading fails. A tap closes the
 * viewer. When the caller allows it, a long press asks for confirmation and then saves the image
 * to public storage, first requesting the storage permission on older Android versions. The dialog
 * is returned unshown, so the caller must show it.
 */
package eu.valtavik.sapporo.ui.dialogs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.github.chrisbanes.photoview.PhotoView;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.model.Attachment;
import eu.valtavik.sapporo.misc.AttachmentHandler;
import eu.valtavik.sapporo.misc.utils.NetworkUtils;
import eu.valtavik.sapporo.ui.views.ThemeColorDialogBuilder;

import java.io.File;

public class ImageViewerDialog {

    public static Dialog create(final Activity activity, final Attachment attachment, final boolean publicStorageSaveAllowed) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = dialog.getLayoutInflater();
        dialog.setContentView(inflater.inflate(R.layout.dialog_image_viewer, null));
        // The transparent window background plus a MATCH_PARENT layout make the dialog cover the
        // whole screen with no frame of its own.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Lets the content draw behind the system bars. From Android P on, it may also extend into
        // display cutouts along the short edges.
        WindowCompat.setDecorFitsSystemWindows(dialog.getWindow(), false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            dialog.getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        // A 40-pixel-radius spinner stands in as the image until the file arrives; start() is
        // needed for it to animate.
        CircularProgressDrawable progressDrawable = new CircularProgressDrawable(activity);
        progressDrawable.setStrokeWidth(5f);
        progressDrawable.setCenterRadius(40f);
        progressDrawable.setAlpha(255);
        progressDrawable.start();

        PhotoView photoView = dialog.findViewById(R.id.imageView);
        photoView.setOnClickListener(v -> {
            dialog.cancel();
        });
        photoView.setImageDrawable(progressDrawable);

        AttachmentHandler.getInstance().loadFile(activity, attachment, new AttachmentHandler.Callback() {

            @Override
            public void ready(File file) {
                // Loads from the file path, with the application context so the load is not tied
                // to this activity. Decoding failures show the error icon.
                Glide.with(activity.getApplicationContext())
                        .load(file.getPath())
                        .centerInside()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .error(R.drawable.ic_error_64dp)
                        .into(photoView);
            }

            @Override
            public void error(Throwable throwable) {
                // Load failures get a readable message from NetworkUtils, plus a centred error
                // icon so it is not scaled like a photo.
                String errorMessage = NetworkUtils.getErrorDescription(activity, throwable);
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                photoView.setImageResource(R.drawable.ic_error_64dp);
                photoView.setScaleType(ImageView.ScaleType.CENTER);
            }
        });

        photoView.setOnLongClickListener(v -> {
            // Attached to both buttons of the confirmation; only the positive button starts the
            // save, so the negative one just closes the prompt.
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        AttachmentHandler.getInstance().saveImageToPublicStorage(activity, attachment, new AttachmentHandler.Callback() {

                            @Override
                            public void ready(File file) {
                                Toast.makeText(activity, R.string.dialog_image_saving_saved, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void error(Throwable throwable) {
                                Toast.makeText(activity, R.string.dialog_image_saving_save_failed, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            };

            // With saving disallowed the long press is still consumed, so it does nothing at all.
            if (!publicStorageSaveAllowed) {
                return true;
            }
            // Before Android Q, writing to shared storage needs WRITE_EXTERNAL_STORAGE. When it is
            // missing, only the permission request is made and no save prompt appears, so the user
            // must long-press again after granting it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        7777);
            } else {
                new ThemeColorDialogBuilder(activity)
                        .setMessage(R.string.dialog_save_image)
                        .setPositiveButton(R.string.yes, dialogClickListener)
                        .setNegativeButton(R.string.cancel, dialogClickListener).show();
            }
            // Returning true marks the long press as handled, so releasing the finger does not
            // also trigger the tap that closes the viewer.
            return true;
        });
        return dialog;
    }

}
