/*
 * Stores downloaded attachment content on disk and keeps a per-file cache of video thumbnails.
 * saveFile streams a response body into the file's local path. Before copying, it drops any cached
 * thumbnail and returns early when the database already holds the same revision. setThumbnail
 * fills an ImageView from the cached PNG. Without one, it builds a thumbnail from the video,
 * scales it to 150 pixels high, shows it at once and writes it out in the background. Both
 * thumbnail methods find the file in the private attachment_thumbnails directory by
 * MdoFile.localFileName, so they share one cache.
 */
package eu.valtavik.sapporo.misc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Size;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import eu.valtavik.sapporo.data.model.mdo.MdoFile;
import eu.valtavik.sapporo.misc.utils.ThreadUtils;
import eu.valtavik.sapporo.room_database.AppDatabase;
import eu.valtavik.sapporo.room_database.daos.MdoDao;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

import timber.log.Timber;

public class MdoFileHandler {
    final Context context;
    final MdoDao dao;

    public MdoFileHandler(Context context) {
        this.context = context;
        this.dao = AppDatabase.getAppDatabase(context).mdoDao();
    }

    /**
     * Saves the given {@link ResponseBody} to file. If the saving was successful, it sets the file
     * path in the {@link MdoFile file model}. This function is blocking.
     *
     * @param responseBody The {@link ResponseBody} containing the file.
     * @param file         File information with data as received from API.
     * @throws IOException
     */
    public void saveFile(ResponseBody responseBody, MdoFile file) throws IOException {
        saveContentToFile(responseBody, file);
    }

    public static void setThumbnail(Context context, MdoFile file, ImageView imageView, Drawable placeholder) {
        Bitmap thumbnail;
        File placesDirectory = context.getDir("attachment_thumbnails", Context.MODE_PRIVATE);
        File attachmentFile = new File(placesDirectory, MdoFile.localFileName(file));
        // A cached PNG is decoded as is and not resized again. If decoding fails, thumbnail stays
        // null and the placeholder is shown.
        if (attachmentFile.exists()) {
            thumbnail = BitmapFactory.decodeFile(attachmentFile.getAbsolutePath());
        } else {
            // No file, get the video thumbnail and save to file
            thumbnail = getThumbnail(context, file);
            // With maxWidth 0 and filter true, resize always scales to a height of 150. A 300x600
            // frame gets scale 150/600 = 0.25 and becomes 75x150, while a 100-pixel-high frame is
            // enlarged by 1.5. Once resize makes a new bitmap, it recycles the unscaled one.
            if (thumbnail != null && (thumbnail = resize(thumbnail, 0, 150, true)) != null) {
                final Bitmap thumbnailToSave = thumbnail;
                ThreadUtils.asyncExecute(() -> {
                    OutputStream outputStream = null;
                    try {
                        outputStream = new FileOutputStream(attachmentFile);
                        thumbnailToSave.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
                        outputStream.flush();
                    } catch (Exception e) {
                        Timber.e(e);
                    } finally {
                        if (outputStream != null) {
                            tryClose(outputStream);
                        }
                    }
                });
            }
        }

        if (thumbnail != null) {
            imageView.setImageBitmap(thumbnail);
        } else {
            imageView.setImageDrawable(placeholder);
        }
    }

    /**
     * Returns true when there was no cached thumbnail, otherwise the result of File.delete, so
     * false means the cached file is still on disk.
     */
    public static boolean deleteThumbnail(Context context, MdoFile file) {
        File placesDirectory = context.getDir("attachment_thumbnails", Context.MODE_PRIVATE);
        File attachmentFile = new File(placesDirectory, MdoFile.localFileName(file));
        if (attachmentFile.exists()) {
            return attachmentFile.delete();
        }
        return true;
    }

    // region ====== Helper functions ======
    private static Bitmap resize(Bitmap input, int maxWidth, int maxHeight, boolean filter) {

        if (input == null) {
            return null;
        }

        int width = input.getWidth();
        int height = input.getHeight();

        if (maxHeight <= 0) {
            maxHeight = -1;
        }

        if (maxWidth <= 0) {
            maxWidth = -1;
        }

        // Scaling runs when either limit is exceeded, or always when filter is true. Non-positive
        // limits were set to -1 above and count as unconstrained. filter only opens this branch;
        // createBitmap below is still called with filtering off.
        if ((maxHeight >= 0 && height > maxHeight) || (maxWidth >= 0 && width > maxWidth) || filter) {
            float candidateHeightScale = (float) maxHeight / (float) height;
            float candidateWidthScale = (float) maxWidth / (float) width;

            float scale;
            if (maxWidth > 0) {
                if (maxHeight > 0) {
                    scale = Math.min(candidateHeightScale, candidateWidthScale);
                } else {
                    scale = candidateWidthScale;
                }
            } else {
                if (maxHeight > 0) {
                    scale = candidateHeightScale;
                } else {
                    return input;
                }
            }

            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);

            Bitmap scaledBitmap = Bitmap.createBitmap(input, 0, 0, width, height, matrix, false);
            // createBitmap can hand back the same object when no change is needed. Recycling only
            // a distinct source avoids freeing the bitmap being returned.
            if (scaledBitmap != input) {
                input.recycle();
            }
            input = scaledBitmap;
        }

        return input;
    }

    private static Bitmap getThumbnail(Context context, MdoFile file) {
        // On Android 10 and newer, the File-based API is used with a 150x150 target, and failures
        // yield null. Older releases use the path-based call, which reads the path that
        // saveContentToFile stores on the model.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                return ThumbnailUtils.createVideoThumbnail(MdoFile.getFile(context, file), new Size(150, 150), null);
            } catch (IOException e) {
                Timber.e("Failed to create thumbnail. " + e.getMessage());
            }
            return null;
        } else {
            //noinspection deprecation
            return ThumbnailUtils.createVideoThumbnail(file.getFilePath(), MediaStore.Images.Thumbnails.MINI_KIND);
        }
    }


    /**
     * Safely closes a Closeable object.
     *
     * @param closeable The {@link Closeable} stream to close
     */
    private static void tryClose(Closeable closeable) {
        // Close failures are logged and swallowed, so in a finally block they never replace an
        // exception thrown by the copy itself.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Timber.e(e);
            }
        }
    }

    /**
     * Gets the content of the {@link ResponseBody responseBody} and saves it to a file.
     *
     * @param responseBody: the {@link ResponseBody} containing the content.
     * @param file:         the {@link MdoFile} to which the content should be written to
     * @throws IOException
     */
    private void saveContentToFile(ResponseBody responseBody, MdoFile file) throws IOException {
        File outputFile = MdoFile.getFile(context, file);

        // The cached thumbnail is removed before the revision check, so it goes even when the
        // download is skipped and setThumbnail rebuilds it later.
        deleteThumbnail(context, file);

        // We already have this revision of the file, let's not download it again
        MdoFile saved = file.exists() ? dao.getFileByLocalId(file.getLocalId()) : null;
        // Returning here leaves the model's file path unchanged and the response body unread.
        if (saved != null && saved.getRevision() == file.getRevision()) {
            return;
        }

        byte[] fileReader = new byte[1024];

        String outputFilePath = outputFile.getAbsolutePath();

        // Picasso keys its memory cache by this URI, so invalidating it stops an image of the old
        // content from being shown after the file is rewritten.
        Picasso.get().invalidate("file://" + outputFilePath);

        InputStream inputStream = null;
        BufferedOutputStream outputStream = null;

        // If reading or writing throws, the exception propagates after both streams are closed,
        // and the file path is never set on the model.
        try {
            int read;
            inputStream = responseBody.byteStream();
            outputStream = new BufferedOutputStream(new FileOutputStream(outputFilePath));

            while ((read = inputStream.read(fileReader)) != -1) {
                outputStream.write(fileReader, 0, read);
            }

            outputStream.flush();
        } finally {
            // Cleanup after done
            tryClose(outputStream);
            tryClose(inputStream);
        }

        // Set the correct file model with the file path
        file.setFilePath(outputFilePath);
    }
    // endregion
}
