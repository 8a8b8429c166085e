/*
 * Downloads attachments, either full files or thumbnails, into the app-private "attachments"
 * directory and serves them from there on later requests; each cached file is named after the
 * attachment id. One lazily created handler exists per Type, and both share a rate limiter of
 * three requests per second. Requests go into a synchronized queue. The caller that flips the
 * running flag starts a chain in which each download removes its item, fetches it, posts the
 * result to the main thread and then starts the next item. The class also copies cached images
 * into the public Pictures/Secapp gallery and opens files through a FileProvider chooser.
 */
package eu.valtavik.sapporo.misc;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.common.util.concurrent.RateLimiter;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.model.Attachment;
import eu.valtavik.sapporo.misc.utils.FileUtils;
import eu.valtavik.sapporo.rest.RetrofitClient;
import eu.valtavik.sapporo.rest.SecappAPI;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Instances are obtained only through getInstance, which returns the per-Type singleton. The
 * private constructor fixes whether an instance handles thumbnails and which limiter it uses.
 */
@SuppressWarnings("Convert2Lambda")
public class AttachmentHandler {

    private static final String CACHE_DIR = "attachments";

    /**
     * Chooses both the suffix of the cache file name and the download endpoint.
     */
    private final boolean isThumbnail;

    /**
     * Holds items waiting to download, oldest first. An item is removed as soon as its download
     * starts. Iterating this list requires holding its lock, as loadFile does.
     */
    private final List<DownloadQueueItem> mDownloadQueue = Collections.synchronizedList(new ArrayList<DownloadQueueItem>());

    /**
     * True while a download chain is active; compareAndSet(false, true) lets exactly one caller
     * start the chain.
     */
    private AtomicBoolean mIsRunning = new AtomicBoolean(false);

    /**
     * Ids for which the server reported no thumbnail, by a 404 or the placeholder header. Later
     * thumbnail requests for these ids fail at once without a network call.
     */
    private final List<Long> attachmentsWithoutThumbnails = new ArrayList<>();
    /**
     * Message of the Error passed to Callback.error when a thumbnail does not exist, so callers
     * can tell it apart from other failures.
     */
    public static final String THUMBNAIL_NOT_FOUND_ERROR = "thumbnail_not_found";
    /**
     * Permits per second for the shared limiter.
     */
    private static final double RATELIMIT =3.0;

    private final RateLimiter rateLimiter;

    /**
     * Shared by both Type instances, so thumbnail and full-file downloads together stay within the
     * limit.
     */
    private static final RateLimiter sharedRateLimiter = RateLimiter.create(RATELIMIT);

    private AttachmentHandler(boolean isThumbnail, RateLimiter rateLimiter) {
        this.isThumbnail = isThumbnail;
        this.rateLimiter = rateLimiter;
    }

    /**
     * Defaults to the full-file handler.
     */
    public static AttachmentHandler getInstance() {
        return getInstance(Type.OTHER);
    }

    public static AttachmentHandler getInstance(Type type) {
        return type.instance();
    }

    /**
     * Deletes each direct child of the cache directory, then the directory itself. The return
     * value is the result of that last delete, which fails if any child remained; a null context
     * gives false. Context.getDir creates the directory if it is missing, so the isDirectory
     * branch is normally taken.
     */
    public boolean clearCache(final Context context) {
        if (context == null) {
            Timber.e("Calling clearCache() with null context parameter.");
            return false;
        }

        File dir = context.getDir(CACHE_DIR, Context.MODE_PRIVATE);
        if(null != dir && dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for(String s: children) {
                    new File(dir, s).delete();
                }
            }

            return dir.delete();
        }
        return false;
    }

    /**
     * Adds one item and starts the chain only if none is running; otherwise the running chain
     * picks the item up. No duplicate check is made here.
     */
    private void queue(final Context context, final DownloadQueueItem downloadQueueItem) {
        mDownloadQueue.add(downloadQueueItem);
        //TODO: if already in queue, return without adding?
        if (mIsRunning.compareAndSet(false, true)) {
            loadNextFileInQueue(context);
        }
    }

    /**
     * Batch form of queue: all items are appended before the chain is started, at most once.
     */
    private void queueList(final Context context, final List<DownloadQueueItem> attachments) {
        mDownloadQueue.addAll(attachments);
        //TODO: if already in queue, return without adding?
        if (mIsRunning.compareAndSet(false, true)) {
            loadNextFileInQueue(context);
        }
    }

    /**
     * Reports each cached attachment at once to a logging-only callback and queues the rest as one
     * batch. On the full-file handler, an attachment whose cache name FileUtils treats as an image
     * also requests its thumbnail from the thumbnail handler.
     */
    public void loadFiles(final Context context, final List<Attachment> attachments) {
        List<DownloadQueueItem> queuedAttachments = new ArrayList<>();

        for (Attachment a : attachments) {
            Callback callback = new Callback() {
                @Override
                public void ready(File file) {
                    Timber.d("file downloaded succesfully");
                }

                @Override
                public void error(Throwable th) {
                    Timber.w("error downloading file");//TODO: notify somehow?
                }
            };
            File existingFile = getFile(context, a);
            if (existingFile.exists()) {
                callback.ready(existingFile);
            }
            else {
                queuedAttachments.add(new DownloadQueueItem(a, callback));
            }

            if (!isThumbnail && FileUtils.isImageFile(existingFile.getName())) {
                AttachmentHandler thumbnailHandler = AttachmentHandler.getInstance(Type.THUMBNAIL);
                thumbnailHandler.loadFile(context, a, callback);
            }
        }
        queueList(context, queuedAttachments);
    }

    /**
     * Completes synchronously when the file is cached. Otherwise it queues the attachment unless
     * the same Attachment object is still waiting. That check compares references, not ids. It
     * also misses the item being downloaded, because that item has already left the queue.
     */
    public void loadFile(final Context context, final Attachment attachment, final Callback callback) {
        //Query file name
        File cachedFile = getFile(context, attachment);
        if(cachedFile.exists()) {
            callback.ready(cachedFile);
            return;
        }

        //ignore if already queued
        synchronized (mDownloadQueue) {
            for (DownloadQueueItem queued : mDownloadQueue) {
                if (queued.attachment == attachment) {
                    Timber.w("Already queued");
                    return;
                }
            }
        }


        queue(context, new DownloadQueueItem(attachment, callback));
    }

    /**
     * Get File info
     * @param context activity or application context
     * @param attachment attachment
     * @return File object
     */
    protected File getFile(final Context context, final Attachment attachment) {
        // Builds the cache path. Attachment id 42 named "report.pdf" gives "42.pdf", or
        // "42_thumbnail.pdf" on the thumbnail handler, and a name without an extension gives
        // "42.". The file need not exist.
        String originalFileExtension = getFileExtension(attachment.getName());
        File baseDir = context.getDir(CACHE_DIR, Context.MODE_PRIVATE);

        String filename;
        if (isThumbnail) {
            // A fixed locale keeps the number formatting, and so the file name, independent of the
            // device locale.
            filename = String.format(Locale.CHINESE, "%d_thumbnail.%s", attachment.getId(), originalFileExtension);
        }
        else {
            filename = String.format(Locale.CHINESE, "%d.%s", attachment.getId(), originalFileExtension);
        }
        return new File(baseDir, filename);
    }

    /**
     * Returns the cache file only if it exists on disk, else null.
     */
    public File getExistingFile(final Context context, final Attachment attachment) {
        File existingFile = getFile(context, attachment);
        if (existingFile.exists()) return existingFile;
        return null;
    }

    /**
     * Removes the item from the queue first, so that loadNextFileInQueue sees the next item, then
     * fetches it. On the main thread the work moves to a new thread; otherwise it runs inline.
     * Because the finally block starts the next item, later items run on that same worker thread,
     * each nested inside the previous one's call. Results reach the item's callback through the
     * main looper.
     */
    private void downloadFile(final Context context, final DownloadQueueItem downloadQueueItem) {
        final long id = downloadQueueItem.attachment.getId();
        final SecappAPI api = RetrofitClient.getInstance(context).getApi();

        Timber.i("Sending query for attachment %d", id);
        mDownloadQueue.remove(downloadQueueItem);
        Runnable fetchFile = () -> {
            try {
                // This check comes before the limiter, so no permit is spent on a known-missing
                // thumbnail.
                if (isThumbnail && attachmentsWithoutThumbnails.contains(id)) {
                    //avoid loading of file if it is known to not exist.
                    handleMissingThumbnail(downloadQueueItem);
                    return;
                }

                //this is here as a safety precaution to not re-fetch a file that was already downloaded
                File existingFile = getExistingFile(context, downloadQueueItem.attachment);
                if (existingFile != null) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        Timber.i("Found already existing file for attachment %d !", id);
                        downloadQueueItem.callback.ready(existingFile);
                    });
                    return;
                }

                //rate limit
                double waitTime = rateLimiter.acquire();

                Call<ResponseBody> call;
                if (isThumbnail) {
                    call = api.downloadThumbnailSync(id);
                }
                else {
                    call = api.downloadFileSync(id);
                }
                // Blocking call; in both branches below this code runs off the main thread.
                Response<ResponseBody> response = call.execute();

                // A 404 counts as missing only for thumbnails, but the placeholder header is
                // checked on every response.
                if ((isThumbnail && response.code() == 404) || hasPlaceholderThumbnail(response)) {
                    handleMissingThumbnail(downloadQueueItem, waitTime);
                    return;
                }

                // try-with-resources closes the stream whether or not saving succeeds. An
                // IOException while reading or saving goes to the callback; any other failure is
                // handled by the outer catch.
                try (final InputStream inputStream = response.body().byteStream()) {
                    File file = saveStreamToFile(context, inputStream, downloadQueueItem);

                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (waitTime > 0) {
                            Timber.i("Limiter slept for %.3f seconds", waitTime);
                        }

                        downloadQueueItem.callback.ready(file);
                    });
                } catch (IOException e) {
                    new Handler(Looper.getMainLooper()).post(() -> downloadQueueItem.callback.error(e));
                }
            } catch (Exception e) {
                Timber.w(e, "Error loading file");
                new Handler(Looper.getMainLooper()).post(() -> downloadQueueItem.callback.error(e));
            } finally {
                // Runs after every outcome, including the early returns, so the chain moves on to
                // the next item.
                loadNextFileInQueue(context);
            }
        };
        if (Utils.isMainThread()) {
            new Thread(fetchFile).start();
        }
        else {
            fetchFile.run();
        }
    }

    /**
     * Overload for the path before the request, where no limiter wait took place.
     */
    private void handleMissingThumbnail(DownloadQueueItem downloadQueueItem) {
        handleMissingThumbnail(downloadQueueItem, 0.0);
    }

    /**
     * Posts a THUMBNAIL_NOT_FOUND_ERROR error to the callback on the main thread. It also records
     * the id, at most once, so later thumbnail requests skip the network.
     */
    private void handleMissingThumbnail(DownloadQueueItem downloadQueueItem, double waitTime) {
        Error error = new Error(THUMBNAIL_NOT_FOUND_ERROR);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (waitTime > 0) {
                Timber.i("Limiter slept for %.3f seconds", waitTime);
            }
            Timber.i("Skipped download for non-existing thumbnail for %d", downloadQueueItem.attachment.getId());
            downloadQueueItem.callback.error(error);
        });
        if (!attachmentsWithoutThumbnails.contains(downloadQueueItem.attachment.getId())) {
            attachmentsWithoutThumbnails.add(downloadQueueItem.attachment.getId());
        }
    }

    /**
     * True when Content-Disposition splits on '=' into exactly two parts and the second is
     * img/thumbnail_placeholder.png, as in "attachment; filename=img/thumbnail_placeholder.png". A
     * quoted value or a second '=' does not match.
     */
    private boolean hasPlaceholderThumbnail(final Response<ResponseBody> response) {
        String contentDispositionHeaderValue = response.headers().get("Content-Disposition");
        if (!TextUtils.isEmpty(contentDispositionHeaderValue)) {
            String[] splitValues = contentDispositionHeaderValue.split("=");
            if (splitValues.length == 2 && "img/thumbnail_placeholder.png".equals(splitValues[1])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes straight to the final cache path. On an IOException the partial file is deleted so
     * that a later exists() check does not treat it as a finished download.
     */
    private File saveStreamToFile(final Context context, final InputStream inputStream, final DownloadQueueItem downloadQueueItem) throws IOException {
        File file = getFile(context, downloadQueueItem.attachment);
        try (OutputStream output = new BufferedOutputStream(new FileOutputStream(file.getAbsolutePath()))){

            byte data[] = new byte[1024];
            int count;
            while ((count = inputStream.read(data)) != -1) {
                output.write(data, 0, count);
            }

            output.flush();
        } catch (IOException e) {
            file.delete();
            throw e;
        }
        return file;
    }

    /**
     * Starts the head item, or ends the chain when the queue is empty. After the running flag is
     * cleared, the queue is checked again. An item added between the first check and the reset
     * would otherwise wait with no chain running, because its queue call saw the flag still set.
     * compareAndSet ensures that only one caller restarts the chain.
     */
    private void loadNextFileInQueue(final Context context) {
        if(mDownloadQueue.isEmpty()) {
            mIsRunning.set(false);
            if (mDownloadQueue.isEmpty() || !mIsRunning.compareAndSet(false, true)) {
                return;
            }
        }
        DownloadQueueItem item = mDownloadQueue.get(0);
        downloadFile(context, item);
    }


    /**
     * Handles file extension query and determines whether it is an actual file extension or not.
     *
     * NOTE: This is relatively simple implementation and may return invalid information on certain file names.
     *
     * @param filename name or originalName of the attachment e.g. example.txt
     * @return file extension
     */
    public static String getFileExtension(final String filename) {
        // Examples: "example.txt" gives "txt", "a.tar.gz" gives "gz", ".bashrc" and "noext" give
        // "", "a.b." gives "b." and "name." gives "".
        if (TextUtils.isEmpty(filename)) return "";
        int dotIndex = filename.lastIndexOf('.');

        if (dotIndex == filename.length() - 1) {
            //dot (.) found from end of string
            int prevDotIndex = filename.lastIndexOf('.', dotIndex - 1);
            if ((prevDotIndex) > -1) {
                return filename.substring(prevDotIndex + 1);
            }
        }
        else if (dotIndex > 0) {
            return filename.substring(dotIndex + 1);
        }

        return "";
    }

    /**
     * Copies the attachment into the public gallery, first downloading it through this handler's
     * queue when it is not cached. A null context or attachment is only logged and the callback is
     * not called. The download path bypasses loadFile's duplicate check.
     */
    public void saveImageToPublicStorage(Context context, Attachment attachment, Callback callback) {
        if (context == null) {
            Timber.e("Calling saveImageToPublicStorage() with null context parameter.");
            return;
        }
        if (attachment == null) {
            Timber.e("Calling saveImageToPublicStorage() with null attachment parameter.");
            return;
        }

        File existingFile =  getFile(context, attachment);
        if (existingFile.exists()) {
            saveFileToPublicImageStorage(context, existingFile, callback);
        }
        else {
            //we assume that if file does not exist it needs to be queued
            queue(context, new DownloadQueueItem(attachment, new Callback() {
                @Override
                public void ready(File file) {
                    saveFileToPublicImageStorage(context, file, callback);
                }

                @Override
                public void error(Throwable error) {
                    callback.error(error);
                }
            }));
        }
    }

    /**
     * Android 10 (API 29, Q) and later go through MediaStore; older versions write to the shared
     * Pictures directory.
     */
    private void saveFileToPublicImageStorage(final Context context, final File file, final Callback callback) {
        if (!file.exists()) {
            callback.error(new FileNotFoundException());
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveFileToPublicGalleryScopedStorage(context, file, callback);
        }
        else {
            saveFileToPublicGalleryWithoutScopedStorage(context, file, callback);
        }
    }

    /**
     * Copies the file into Pictures/Secapp, replacing any file of the same name, then asks the
     * media scanner to index the copy; the scan result is only logged. ready receives the cache
     * file, not the copy, and is called without waiting for the scan.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void saveFileToPublicGalleryWithoutScopedStorage(Context context, File file, Callback callback) {
        String path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).toString();
        File secappDirectory = new File(path + "/Secapp");
        secappDirectory.mkdirs();


        File newFile = new File(secappDirectory, file.getName());
        if (newFile.exists()) {
            newFile.delete();
        }

        try {
            copy(file, newFile);
        } catch (IOException e) {
            callback.error(e);
            return;
        }

        MediaScannerConnection.scanFile(context, new String[] {newFile.toString()}
                , null, (path1, uri) -> {
                    Timber.i("ExternalStorage: Scanned: %s", path1);
                    Timber.i("ExternalStorage: uri=%s", uri);
                });

        callback.ready(file);
    }


    /**
     * Inserts a pending MediaStore row under Pictures/Secapp, streams the file into it, then
     * clears IS_PENDING so the image becomes visible. On any failure the row is deleted and the
     * error is passed on. ready receives the cache file.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private void saveFileToPublicGalleryScopedStorage(Context context, File file, Callback callback) {
        String relativePath = Environment.DIRECTORY_PICTURES + File.separator + "Secapp";
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.IS_PENDING, true);
        // The MIME type comes from the lower-cased extension. "42.JPG" yields "jpg" and
        // image/jpeg, while "png" yields image/png through the default branch. The listed cases
        // are extensions whose MIME subtype differs from the extension.
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.toString().toLowerCase());
        //exceptions in mimetypes
        if ("jpg".equals(extension) || "jpe".equals(extension)) {
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        }
        else if ("tif".equals(extension)) {
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/tiff");
        }
        else if ("svg".equals(extension)) {
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/svg+xml");
        }
        else {
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/" + extension);
        }

        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        if (uri != null) {
            OutputStream stream = null;
            try
            {
                stream = context.getContentResolver().openOutputStream(uri);

                long copiedAmount = java.nio.file.Files.copy(file.toPath(), stream);
                // A copy of zero bytes counts as a failure, so no empty image is published.
                if (copiedAmount <= 0) {
                    throw new IOException(String.format("Copied %d bytes", copiedAmount));
                }

                // Updating the row with the same values and IS_PENDING set to false publishes the
                // entry.
                values.put(MediaStore.Images.Media.IS_PENDING, false);
                context.getContentResolver().update(uri, values, null, null);

                callback.ready(file);
            }
            catch (Exception e)
            {
                // Don't leave an orphan entry in the MediaStore
                context.getContentResolver().delete(uri, null, null);

                callback.error(e);
            }
            finally
            {
                if (stream != null)
                {
                    try {
                        stream.close();
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                }
            }
        }
        else {
            Timber.w("Uri null");
            callback.error(new IllegalStateException("Uri null"));
        }
    }

    /**
     * Copies src to dst, overwriting dst; both streams are closed even on failure.
     */
    public static void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            try (OutputStream out = new FileOutputStream(dst)) {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    /**
     * Copies a content URI to a file path. Failures are only logged, so callers are not told
     * whether the copy succeeded.
     */
    public static void copyFileFromUri(Context context, Uri uriSource, String destinationPath) {
        try {
            try (InputStream in = context.getContentResolver().openInputStream(uriSource)) {
                try (OutputStream out = new FileOutputStream(destinationPath)) {
                    // Transfer bytes from in to out
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                }
            }
        }catch (Exception e){
            Timber.e(e);
        }
    }

    /**
     * Opens the file in an app the user picks, through the app's FileProvider, with read
     * permission granted on the URI. APK files are refused with a toast, and a toast is also shown
     * when no app can handle the type.
     */
    public static void openFile(final Context context, final File file) {
        Uri fileUri = FileProvider.getUriForFile(context, "eu.valtavik.sapporo.fileprovider", file);
        String mimeType = context.getContentResolver().getType(fileUri);

        if ("application/vnd.android.package-archive".equals(mimeType)) {
            Toast.makeText(context, R.string.cannot_open_file, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, fileUri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .setDataAndType(fileUri, mimeType);

        Intent chooser = Intent.createChooser(intent, context.getString(R.string.mdo_file_chooser_title));

        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getString(R.string.mdo_file_chooser_not_found), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Pairs an attachment with the callback to notify when its download finishes or fails.
     */
    class DownloadQueueItem {
        final Attachment attachment;
        final Callback callback;

        DownloadQueueItem(final Attachment attachment, final Callback callback) {
            this.attachment = attachment;
            this.callback = callback;
        }
    }

    /**
     * Download results arrive on the main thread. Results for already-cached files, including
     * gallery saves of them, are reported on the calling thread.
     */
    public interface Callback {
        void ready(File file);
        void error(Throwable th);
    }

    /**
     * Selects between the thumbnail handler and the full-file handler; each constant lazily holds
     * its own instance.
     */
    public enum Type {
        THUMBNAIL,
        OTHER;

        private AttachmentHandler instance;

        private boolean isThumbnail() {
            return this == Type.THUMBNAIL;
        }

        /**
         * Creates the instance on first use under the class lock. It checks again inside the lock,
         * so concurrent first callers get the same object.
         */
        private AttachmentHandler instance() {
            if (instance == null) {
                synchronized (AttachmentHandler.class) {
                    if (instance == null) {
                        instance = new AttachmentHandler(this.isThumbnail(), sharedRateLimiter);
                    }
                }
            }
            return instance;
        }
    }
}
