/*
 * Fetches the indoor map list from the server on an IO thread and handles it on the main thread.
 * For each map, handleMaps first reuses an image cached in IndoorMapDatabase, saves maps that need
 * nothing more, and hands the rest to one IndoorMapDownloader, which then owns the callback.
 */
package eu.valtavik.sapporo.indoor_maps;

import android.content.Context;
import android.widget.Toast;

import eu.valtavik.sapporo.data.model.RequestModels.GetIndoormapsRequest;
import eu.valtavik.sapporo.data.model.ResponseModels.GetIndoorMapsResponse;
import eu.valtavik.sapporo.rest.RetrofitClient;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class IndoorMapHandler {

    public interface Callback {
        void completed(boolean error);
    }

    public static void loadIndoorMaps(Context context) {
        loadIndoorMaps(context, null);
    }

    public static void loadIndoorMaps(Context context, Callback callback) {
        RetrofitClient.getInstance(context).getApi().getIndoormaps(new GetIndoormapsRequest())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        response -> IndoorMapHandler.handleMaps(context, response, callback),
                        e -> {
                            Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            if (callback != null) callback.completed(true);
                        }
                );
    }

    private static void handleMaps(final Context context, final GetIndoorMapsResponse response, Callback callback) {
        if (!response.isOK()) {
            Toast.makeText(context, response.getError(), Toast.LENGTH_SHORT).show();
            if (callback != null) callback.completed(true);
            return;
        }

        IndoorMapDownloader imd = null;
        for (IndoorMap indoorMap : response.getMaps()) {
            indoorMap.mergeLocal(context); //Merge [cached] image to indoormap

            // Example: a map whose cached row matches is saved with that image, one with a null
            // imageId is saved without one, and one with a new imageId is queued.
            if (indoorMap.gotImage() || indoorMap.getImageId() == null) {
                // No need to download image if value from internal database is usable or there is no image
                IndoorMapDatabase.upsert(context, indoorMap);
            } else {
                // Results are delivered to the main thread, which is running this loop, so every
                // map is queued before the first download finishes.
                if (imd == null) imd = new IndoorMapDownloader(context, callback);
                imd.queue(indoorMap);
            }
        }

        // With no downloads queued, success is reported here; otherwise the downloader reports
        // once its queue drains.
        if (imd == null && callback != null) callback.completed(false);
    }

}
