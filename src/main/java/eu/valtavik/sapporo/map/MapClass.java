package eu.valtavik.sapporo.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Metadata of one indoor map. Coordinate pairs are stored as [latitude, longitude]. The image is
 * held as PNG bytes and/or a Bitmap, and each form is built from the other on first request.
 */
public class MapClass {

    private long id; // UID
    private long lastModified; // Date of modification with milliseconds
    private String mapId; // Map ID without extension or root folder
    private String rootId; // Root folder id without the map name
    private String label; // Map Label
    private String type; // Image Format --- ".png" by default
    private double[] dNE; // North east boundaries coordinates for the picture
    private double[] dSW; // South west boundaries coordinates for the picture
    private double[] marker; // Geographical Coordinates for the Map Marker
    private long defaultId; // Default marker Map id
    private boolean isOnline; // If the map is online
    private String fullFilePath; // Map file path, if known
    private long imageId;
    private String imageName;
    private byte[] image;
    private Bitmap bitmap;
    private int floorId;
    private String datum;
    private String brainId;

    /**
     * Constructor of a map with default metadata
     *
     * @param uniqueId = metadata UID for the map, also used as default id
     * @param mapName  = name of the map
     * @param rootName = name of the parent folder
     * @param online   = whether the map is online
     */
    public MapClass(long uniqueId, String mapName, String rootName, boolean online) {
        // defaultId equals id here, so isDefault() is true until setDefaultId changes it.
        id = uniqueId;
        mapId = mapName;
        rootId = rootName;
        defaultId = uniqueId;
        // Joined with no separator, e.g. map "lobby" and root "b1" give "lobbyb1".
        label = mapName + rootId;
        type = ".png";
        datum = "WGS84";
        brainId = mapName;
        floorId = 0;
        dSW = new double[2];
        dNE = new double[2];
        marker = new double[2];
        lastModified = 0;
        isOnline = online;
        fullFilePath = null;
        image = null;
        bitmap = null;
    }

    /**
     * Constructor of a map with default type and datum and the given boundaries
     *
     * @param mapName   = name of the map
     * @param rootName  = name of the parent folder
     * @param online    = whether the map is online
     * @param northEast = latitude and longitude of the north east corner
     * @param southWest = latitude and longitude of the south west corner
     */
    MapClass(String mapName, String rootName, boolean online, double[] northEast, double[] southWest) {
        // id, defaultId, imageId and imageName keep their zero or null defaults here, and brainId
        // stays null.
        super();
        mapId = mapName;
        rootId = rootName;
        label = mapName + rootId;
        type = ".png";
        datum = "WGS84";
        floorId = 0;
        dSW = new double[2];
        dNE = new double[2];
        marker = new double[2];
        // Also places the marker at the centre of the given box.
        setBoundaries(northEast, southWest);
        lastModified = 0;
        isOnline = online;
        image = null;
        bitmap = null;
    }

    public long getId() {
        return this.id;
    }

    public void setDefaultId(long dId) {
        this.defaultId = dId;
    }

    public void setFloorId(int floor) {
        this.floorId = floor;
    }

    void setLabel(String label) {
        this.label = label;
    }

    void setType(String type) {
        this.type = type;
    }

    void setDatum(String datum) {
        this.datum = datum;
    }

    void setBrainId(String brainId) {
        this.brainId = brainId;
    }

    public void setMap(String mapName, String rootName) {
        this.mapId = mapName;
        this.rootId = rootName;
    }

    public void setMap(String mapName, String rootName, double[] dir, double[] dis) {
        setMap(mapName, rootName);
        setBoundaries(dir, dis);
    }

    /**
     * The given arrays are stored as they are, not copied, so later changes to them move this
     * map's bounds. Both need at least two elements. The marker is reset to the centre: NE [10,
     * 30] and SW [0, 20] give a marker at (5, 25).
     */
    public void setBoundaries(double[] dir, double[] dis) {
        this.dNE = dir;
        this.dSW = dis;
        setMarkerLocation((dis[0] + dir[0]) / 2, (dis[1] + dir[1]) / 2);
    }

    /**
     * Note the argument order: north, south, west, east.
     */
    public void setBoundaries(double north, double south, double west, double east) {
        setBoundaries(new double[]{north, east}, new double[]{south, west});
    }

    /**
     * Writes into the existing marker array, so that array must already exist with two slots.
     */
    public void setMarkerLocation(final double latitude, final double longitude) {
        this.marker[0] = latitude;
        this.marker[1] = longitude;
    }

    double getMarkerLatitude() {
        return this.marker[0];
    }

    double getMarkerLongitude() {
        return this.marker[1];
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    String getMapId() {
        return this.mapId;
    }

    String getRootId() {
        return this.rootId;
    }

    String getFullMapName() {
        // Root first with a dot, e.g. root "b1" and map "lobby" give "b1.lobby".
        return rootId + "." + mapId;
    }

    long getDefaultId() {
        return this.defaultId;
    }

    boolean isDefault() {
        return this.id == this.defaultId;
    }

    int getFloorId() {
        return this.floorId;
    }

    String getLabel() {
        return this.label;
    }

    String getType() {
        return this.type;
    }

    String getDatum() {
        return this.datum;
    }

    String getBrainId() {
        return this.brainId;
    }

    double[] getNEBoundary() {
        return this.dNE;
    }

    double[] getSWBoundary() {
        return this.dSW;
    }

    double getNBoundary() {
        return this.dNE[0];
    }

    double getSBoundary() {
        return this.dSW[0];
    }

    double getWBoundary() {
        return this.dSW[1];
    }

    double getEBoundary() {
        return this.dNE[1];
    }

    private double getLatitude(@NonNull final double[] location) {
        return location[0];
    }

    private double getLongitude(@NonNull final double[] location) {
        return location[1];
    }

    long getLastModified() {
        return this.lastModified;
    }

    /**
     * Checks if the current object and given map have differences
     *
     * @param mapMetadata = given map
     * @return always true
     */
    public boolean checkDifference(@NonNull final MapClass mapMetadata) {
        return true;
    }

    @Override
    public String toString() {
        return " Id = " + id + "\n" +
                "mapId = " + mapId + "\n" +
                "rootId = " + rootId + "\n" +
                "label = " + label + "\n" +
                "defaultId = " + defaultId + "\n" +
                "floor = " + floorId + "\n" +
                "brainId = " + brainId + "\n" +
                "type = " + type + "\n" +
                "datum = " + datum + "\n" +
                "North = " + getLatitude(dNE) + "\n" +
                "East = " + getLongitude(dNE) + "\n" +
                "South = " + getLatitude(dSW) + "\n" +
                "West = " + getLongitude(dSW) + "\n" +
                "ImageId = " + imageId + "\n" +
                "ImageName = " + imageName + "\n" +
                "Image = " + image + "\n" +
                "Bitmap = " + bitmap;
    }

    boolean isForOnline() {
        return isOnline;
    }

    void setFullFilePath(String filePath) {
        fullFilePath = filePath;
    }

    String getFullFilePath() {
        return fullFilePath;
    }

    File getMapFile() {
        // fullFilePath must be set first, because File rejects a null path.
        return new File(fullFilePath);
    }

    public void setImageId(long id) {
        imageId = id;
    }

    public long getImageId() {
        return imageId;
    }

    public void setImageName(String name) {
        imageName = name;
    }

    String getImageName() {
        return imageName;
    }

    /**
     * The Bitmap is left as it is. Once both forms are set, each getter returns its own, and they
     * may differ.
     */
    public void setImage(byte[] imageAsBytes) {
        this.image = imageAsBytes;
    }

    public byte[] getImage() {
        // Encoded once and then cached. Later bitmap changes are not reflected in the bytes.
        if (image == null && bitmap != null) {
            image = convertToByteArray();
        }
        return image;
    }

    private byte[] convertToByteArray() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 0 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
        return stream.toByteArray();
    }

    void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    Bitmap getBitmap() {
        // If the bytes cannot be decoded, this stays null and decoding is tried again on the next
        // call.
        if (bitmap == null && image != null) {
            bitmap = convertToBitmap();
        }
        return bitmap;
    }

    private Bitmap convertToBitmap() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }
}
