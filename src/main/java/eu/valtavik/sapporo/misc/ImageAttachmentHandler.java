/*
 * Shows an Attachment's image in an ImageView. AttachmentHandler fetches the file, using its
 * thumbnail instance when thumbnail is true, and Glide then decodes and displays it. A failure
 * becomes a placeholder, or an error icon plus a toast.
 */
package eu.valtavik.sapporo.misc;

import android.content.Context;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.model.Attachment;
import eu.valtavik.sapporo.misc.utils.NetworkUtils;

import java.io.File;

public class ImageAttachmentHandler {

    public static void loadFile(final Context context, Attachment attachment, final ImageView imageView, final boolean thumbnail) {
        AttachmentHandler a_handler = thumbnail ? AttachmentHandler.getInstance(AttachmentHandler.Type.THUMBNAIL) : AttachmentHandler.getInstance();
        a_handler.loadFile(context, attachment, new AttachmentHandler.Callback() {
            @Override
            public void ready(File f) {
                setImageFileToView(context, f, imageView, thumbnail);
            }

            @Override
            public void error(Throwable t) {
                // The literal is on the left, so a null message simply falls through to the toast
                // branch. A missing thumbnail shows a placeholder without any toast.
                if ("thumbnail_not_found".equals(t.getMessage())) {
                    imageView.setImageResource(R.drawable.ic_photo_placeholder_48dp);
                    return;
                }
                String description = NetworkUtils.getErrorDescription(context, t);
                Toast.makeText(context, description, Toast.LENGTH_LONG).show();
                imageView.setImageResource(R.drawable.ic_error_64dp);
            }
        });
    }

    public static void setImageFileToView(final Context context, final File f, final ImageView imageView, final boolean thumbnail) {
        // Using the application context ties the request to the app's lifecycle rather than an
        // activity's. Disk caching is off, so each load decodes the file again, and decoding is
        // limited to 300 x 300.
        Glide.with(context.getApplicationContext())
                .load(f)
                .centerInside()
                .error(R.drawable.ic_error_outline_black_24dp)
                .placeholder(R.drawable.ic_placeholder)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .apply(new RequestOptions().override(300,300))
                .into(imageView);
    }

}
