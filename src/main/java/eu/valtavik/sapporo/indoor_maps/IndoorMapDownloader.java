package eu.valtavik.sapporo.indoor_maps;

import android.content.Context;

import eu.valtavik.sapporo.rest.RetrofitClient;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Downloads indoor map images one at a time from a FIFO queue, storing each map in
 * IndoorMapDatabase whether or not its image arrived. queue starts the chain only when nothing is
 * running, and each result removes the head and calls downloadImage again until the queue is
 * empty, then reports to the callback.
 */
class IndoorMapDownloader {
    private List<IndoorMap> queue = new ArrayList<>();
    private boolean running;
    /**
     * Set by any successful download and never reset, so completed(!success) reports an error only
     * if every download failed; 1 of 3 succeeding gives completed(false).
     */
    private boolean success = false;
    private IndoorMapHandler.Callback callback;
    private Context context;

    IndoorMapDownloader(final Context c, IndoorMapHandler.Callback callback) {
        this.callback = callback;
        context = c;
    }

    void queue(final IndoorMap indoorMap) {
        queue.add(indoorMap);
        if (!running) {
            running = true;
            downloadImage();
        }
    }

    private void downloadImage() {
        if (queue.isEmpty()) {
            if (callback != null) callback.completed(!success);
            running = false;
            return;
        }
        final IndoorMap im = queue.get(0);
        RetrofitClient.getInstance(context).getApi().downloadFile(im.getImageId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        response -> {
                            im.setImage(response);
                            IndoorMapDatabase.upsert(context, im);
                            success = true;
                            queue.remove(0);
                            downloadImage();
                        },
                        throwable -> {
                            Timber.e("Error loading image: " + throwable.getMessage());
                            // The map is still saved, without fresh image bytes, so its metadata
                            // reaches the database.
                            IndoorMapDatabase.upsert(context, im);
                            queue.remove(0);
                            downloadImage();
                        }
                );
    }
}
