/*
 * Holds one indoor map as parsed from JSON by Gson: ids, a marker position, the southwest and
 * northeast corners of the map area, and the raw image bytes. The image can come from a download
 * via setImage or from the local database via mergeLocal, and getBitmap decodes it lazily and
 * caches the result. _bitmap is transient, so Gson neither reads nor writes it.
 */
package eu.valtavik.sapporo.indoor_maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;

import okhttp3.ResponseBody;
import timber.log.Timber;

public class IndoorMap {
    @SerializedName("map_id")
    private String mapId;

    @SerializedName("root_id")
    private String buildingId;

    @SerializedName("image_name")
    private String imageName;

    @SerializedName("image_id")
    private Long imageId;

    @SerializedName("id")
    private long id;

    @SerializedName("marker_lat")
    private double markerLat;

    @SerializedName("marker_lon")
    private double markerLon;

    @SerializedName("sw_lat")
    private double swLat;

    @SerializedName("ne_lat")
    private double neLat;

    @SerializedName("ne_lon")
    private double neLon;

    @SerializedName("sw_lon")
    private double swLon;

    /**
     * Raw encoded image bytes; null or empty means no usable image, as gotImage checks.
     */
    private byte[] image;

    /**
     * Cache of the decoded image, filled by getBitmap and cleared by setImage.
     */
    private transient Bitmap _bitmap = null;

    public IndoorMap(String mapId, String buildingId, String imageName, Long imageId, long id,
            double markerLat, double markerLon, double swLat, double neLat, double neLon, double swLon, byte[] image) {
        this.mapId = mapId;
        this.buildingId = buildingId;
        this.imageName = imageName;
        this.imageId = imageId;
        this.id = id;
        this.markerLat = markerLat;
        this.markerLon = markerLon;
        this.swLat = swLat;
        this.neLat = neLat;
        this.neLon = neLon;
        this.swLon = swLon;
        this.image = image;
    }

    /**
     * Leaves image null, so gotImage is false until one is set.
     */
    public IndoorMap(String mapId, String buildingId, String imageName, Long imageId, long id,
                     double markerLat, double markerLon, double swLat, double neLat, double neLon, double swLon) {
        this(mapId, buildingId, imageName, imageId, id, markerLat, markerLon, swLat, neLat, neLon, swLon, null);
    }

    public String getMapId() {
        return mapId;
    }

    public String getBuildingId() {
        return buildingId;
    }

    public String getImageName() {
        return imageName;
    }

    public Long getImageId() {
        return imageId;
    }

    public long getId() {
        return id;
    }

    public double getMarkerLat() {
        return markerLat;
    }

    public double getMarkerLon() {
        return markerLon;
    }

    public double getSwLat() {
        return swLat;
    }

    public double getNeLat() {
        return neLat;
    }

    public double getNeLon() {
        return neLon;
    }

    public double getSwLon() {
        return swLon;
    }

    public byte[] getImage() {
        return image;
    }

    /**
     * The image needs downloading unless the given map has a non-empty image
     * with the same imageId as this IndoorMap
     * @param old   Possibly outdated indoor map
     */
    public boolean shouldDownloadImage(final IndoorMap old) {
        if (old == null || old.getImageId() == null) return true;
        if (old.image == null || old.image.length == 0) return true;
        // Example: old with imageId 5 and 2000 bytes against this with imageId 5 gives false; this
        // with imageId 6, or an empty old image, gives true.
        if (old.getImageId().equals(imageId)) return false;
        return true;
    }

    /**
     * If internal database's image has same imageId than this IndoorMap, then use that
     * image value and avoid downloading from API
     * @param context   Parent context for internal database
     */
    public void mergeLocal(final Context context) {
        final IndoorMap internal = IndoorMapDatabase.get(context, id);
        // Copies the stored bytes only when the row for this id has the same non-null imageId and
        // the same imageName; any difference leaves image untouched so the caller can download it.
        if(internal == null || internal.imageId == null || !internal.imageId.equals(imageId) || internal.imageName == null || !internal.imageName.equals(imageName)) return;
        image = internal.image;
    }

    public void setImage(ResponseBody response) {
        try {
            image = response.bytes();
            // Drops the decoded bitmap so the next getBitmap decodes the new bytes.
            _bitmap = null;
        } catch (IOException e) {
            // On failure image keeps its previous bytes and the cached bitmap stays as it was.
            Timber.e(e, "Error reading indoor map image");
        }
    }

    /**
     * @return  Southwest corner of map area
     */
    public LatLng getSW() {
        return new LatLng(swLat, swLon);
    }

    /**
     * @return  Northeast corner of map area
     */
    public LatLng getNE() {
        return new LatLng(neLat, neLon);
    }

    public Bitmap getBitmap() {
        // Decodes once and caches; if decoding yields null the next call tries again, and with no
        // image it returns null.
        if (_bitmap == null && image != null) _bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        return _bitmap;
    }

    public boolean gotImage() {
        return image != null && image.length > 0;
    }
}
