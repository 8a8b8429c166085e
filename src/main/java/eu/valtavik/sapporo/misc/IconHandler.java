/*
 * Loads icon bitmaps by name from three places in turn: an in-memory map, PNG files in an
 * app-private directory, and the backend at backend + "media/img/icons/" + name. When neither
 * local place has the icon, the caller's CompletionHandler is recorded in completionHandlers under
 * the icon name, and a download thread is started if none is running. That thread downloads, saves
 * and reports each pending name until the map is empty. completionHandlers is both the download
 * queue and the lock that guards isRunning, so entries are added and removed only inside
 * synchronized blocks on it. Waiting callers get their results on the main looper, scaled so that
 * neither side exceeds the larger screen dimension.
 */
package eu.valtavik.sapporo.misc;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Handler;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import eu.valtavik.sapporo.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Class responsible for handling icons. Queries and caches it locally.
 */
public class IconHandler {
    /**
     * Callbacks for one loadImage request. queued runs synchronously inside loadImage when a
     * download is needed, and success or failure then runs on the main thread once that download
     * ends. When the icon is already in memory or on disk, success runs synchronously on the
     * caller's thread and queued is never called. failure receives null when the server's response
     * could not be decoded as an image.
     */
    public interface CompletionHandler {
        void success(Bitmap map);

        void failure(Exception e);

        void queued();
    }

    private static volatile IconHandler mInstance;

    /**
     * Double-checked locking on the volatile field creates one instance, which keeps the context
     * from the first call. The backend is read from preferences on every call and pushed into the
     * instance, so a changed backend setting applies to downloads started afterwards.
     */
    public static IconHandler getInstance(Context c) {
        String backend = PreferencesHelper.getBackend(c);
        if (mInstance == null) {
            synchronized (IconHandler.class) {
                if (mInstance == null) {
                    mInstance = new IconHandler(c, backend);
                }
            }

        }
        mInstance.setBackend(backend);
        return mInstance;
    }

    private Context context;
    private String backend;
    private String directoryName = "images";

    private Map<String, List<CompletionHandler>> completionHandlers = new HashMap<String, List<CompletionHandler>>();
    private boolean isRunning = false;
    private Map<String, Bitmap> cache = new HashMap<String, Bitmap>();
    /**
     * Larger of the screen's width and height in pixels, for example 2400 on a 1080 x 2400
     * display; scale() shrinks bitmaps to fit within it.
     */
    private final int maxDimension;

    private IconHandler(Context context, String backend) {
        this.context = context;
        this.backend = backend;
        maxDimension = Math.max(Resources.getSystem().getDisplayMetrics().widthPixels, Resources.getSystem().getDisplayMetrics().heightPixels);
    }

    private void setBackend(String backend) {
        this.backend = backend;
    }

    private File createFile(String iconName) {
        File dir = context.getDir(directoryName, Context.MODE_PRIVATE);
        return new File(dir, iconName);
    }

    /**
     * Downloads one icon, saves it to the private images directory and notifies everyone waiting
     * for it. The download thread then moves on to the next queued icon through
     * startNewExecution, so one thread works through the whole queue.
     */
    private void doStuff(String toOfficialName) {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        try {
            Timber.d("Downloading icon: %s", toOfficialName);
            URL url = new URL(backend + "media/img/icons/" + toOfficialName);
            connection = (HttpURLConnection) url.openConnection();
            // HttpURLConnection's getInputStream throws for error status codes, so an HTTP error
            // lands in the catch block and reaches callers as failure(e).
            inputStream = connection.getInputStream();
            Bitmap bitmapImg = BitmapFactory.decodeStream(inputStream);
            // The file holds the full-size download, and only the copies handed to callers are
            // scaled. The bitmap is not put into the memory cache, so the next loadImage reads it
            // back from disk.
            if (bitmapImg != null) {
                Timber.d("Saving icon: %s", toOfficialName);
                save(bitmapImg, toOfficialName);
            }
            List<CompletionHandler> handlers;
            // Removing the entry is what lets startNewExecution move on; if it stayed, the loop
            // would pick the same name again. A request for this name that arrives after this
            // point creates a new entry and triggers a second download.
            synchronized (completionHandlers) {
                handlers = completionHandlers.remove(toOfficialName);
            }
            if (handlers != null) {
                // Posting through a main-looper Handler makes the callbacks run on the UI thread
                // instead of the download thread.
                Handler handler = new Handler(context.getMainLooper());
                if (bitmapImg != null) {
                    // Scaled once, and the same Bitmap object is given to every waiting handler.
                    Bitmap finalBitmapImg = scale(bitmapImg);
                    for (final CompletionHandler c : handlers) {
                        handler.post(() -> c.success(finalBitmapImg));
                    }
                } else {
                    for (final CompletionHandler c : handlers) {
                        handler.post(() -> c.failure(null));
                    }
                }
            }
        } catch (Exception e) {
            Timber.w(e, "Error loading icon");
            Timber.d("Removing icon from queue.");
            final List<CompletionHandler> handlers;
            synchronized (completionHandlers) {
                // Removed here as well, so an icon that keeps failing is not retried endlessly by
                // the queue loop.
                handlers = completionHandlers.remove(toOfficialName);
            }
            if (handlers != null) {
                Handler handler = new Handler(context.getMainLooper());
                for (final CompletionHandler c : handlers) {
                    handler.post(() -> c.failure(e));
                }
            }
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Timber.e(e);
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The emptiness check and the reset of isRunning happen under the same lock that loadImage
     * holds while it adds a handler and calls tryToStart. A new request therefore either enters
     * the map before this check and is picked up here, or arrives after isRunning is false and
     * starts a new thread.
     */
    private void startNewExecution() {
        while (true) {
            String icon;
            synchronized (completionHandlers) {
                if (completionHandlers.isEmpty()) {
                    isRunning = false;
                    return;
                }
                // HashMap keys have no fixed order, so pending icons are fetched in arbitrary
                // order rather than request order.
                icon = (String) completionHandlers.keySet().toArray()[0];
            }
            doStuff(icon);
        }
    }

    /**
     * Called only from loadImage while it holds the completionHandlers lock, which makes this
     * test-and-set of isRunning atomic with respect to startNewExecution.
     */
    private void tryToStart(String iconname) {
        if (!isRunning) {
            isRunning = true;
            Runnable task = () -> {
                doStuff(iconname);
                startNewExecution();
            };
            new Thread(task).start();
        }
    }

    /**
     * Errors are printed and swallowed, so callers still receive the downloaded bitmap and only
     * the disk copy is lost. PNG is lossless, so the quality argument does not change the output.
     */
    private void save(Bitmap bitmapImage, String iconName) {
        FileOutputStream fos = null;
        try {
            File file = createFile(iconName);
            fos = new FileOutputStream(file);
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void clearCache() {
        cache.clear();
    }

    /**
     * Drops the memory cache, deletes each file and then the directory itself, and returns whether
     * the directory was removed (false if it was not a directory). Pending downloads are not
     * cancelled; they write into the directory again because getDir recreates it.
     */
    public boolean clear() {
        clearCache();
        File directory = context.getDir(directoryName, Context.MODE_PRIVATE);
        if (directory != null && directory.isDirectory()) {
            String[] children = directory.list();
            if (children != null) {
                for (String child : children) {
                    new File(directory, child).delete();
                }
            }

            boolean deleted = directory.delete();
            return deleted;
        }
        return false;
    }

    public void loadImage(final String iconname, CompletionHandler ch) {
        // On a memory hit, success is called immediately on the caller's thread and queued is
        // never called.
        Bitmap b = this.cache.get(iconname);
        if (b != null) {
            ch.success(b);
            return;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(createFile(iconname));
            b = BitmapFactory.decodeStream(fis);
            // A file that cannot be decoded is treated like a missing one, so the icon is
            // downloaded again and the file overwritten.
            if (b == null) throw new FileNotFoundException();
            b = scale(b);
            this.cache.put(iconname, b);
            ch.success(b);

        } catch (FileNotFoundException e) {
            synchronized (completionHandlers) {
                List<CompletionHandler> handlers = completionHandlers.get(iconname);
                // A request for a name that is already pending joins its list, so several views
                // waiting on one icon share a single download.
                if (handlers == null) {
                    handlers = new ArrayList<CompletionHandler>();
                    completionHandlers.put(iconname, handlers);
                }
                handlers.add(ch);
                ch.queued();
                tryToStart(iconname);
            }
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Timber.e(e);
                }
            }
        }
    }

    public void loadToImageView(final ImageView img, final String iconname) {
        loadImage(iconname, new CompletionHandler() {
            @Override
            public void success(Bitmap map) {
                if (img == null) return;
                img.setImageBitmap(map);
            }

            @Override
            public void failure(Exception e) {
                if (img == null) return;
                img.setImageResource(R.drawable.ic_error_64dp);
            }

            @Override
            public void queued() {
                // queued runs before the download finishes, so the view shows the placeholder
                // until success or failure replaces it.
                img.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_placeholder));
            }
        });
    }

    @Nullable
    private Bitmap scale(@Nullable Bitmap b) {
        if (b == null) return null;
        int width = b.getWidth();
        int height = b.getHeight();

        int maxBitmapDimension = Math.max(width, height);
        // Example: with maxDimension 2400, a 4800 x 3000 bitmap gives factor 0.5 and becomes 2400
        // x 1500. A 200 x 100 icon gives factor 12 and is returned unchanged, because only
        // downscaling is done. The int casts truncate the scaled sides.
        float factor = ((float) maxDimension) / ((float) maxBitmapDimension);

        if (factor < 1) {
            Timber.d("Scaling bitmap..");
            b = Bitmap.createScaledBitmap(b, (int) (factor * width), (int) (factor * height), false);
        }
        return b;
    }

    public static boolean iconIsStock(String iconname) {
        // Names starting with this fixed prefix count as non-stock and every other name as stock.
        // A null name throws NullPointerException.
        return !iconname.startsWith("u_304750_");

    }

    public static Bitmap whiteMask(Bitmap original) {
        // The copy is made mutable because Canvas only draws into mutable bitmaps; the original
        // bitmap is left untouched.
        Bitmap b = original.copy(original.getConfig(), true);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        p.setAntiAlias(true);
        int white = 0xFFFFFFFF;
        // SRC_IN keeps each source pixel's alpha but replaces its colour with white. Drawing the
        // bitmap over itself therefore turns opaque pixels white, and transparent areas stay
        // transparent.
        p.setColorFilter(new PorterDuffColorFilter(white, PorterDuff.Mode.SRC_IN));
        c.drawBitmap(b, 0, 0, p);
        return b;
    }
}
