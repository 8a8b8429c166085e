/*
 * Stores indoor map metadata and image bytes in one SQLite table and converts rows to and from
 * MapClass objects. One shared instance from getInstance owns a SQLiteOpenHelper. Every operation
 * opens a writable database, does its work (writes inside a transaction), then closes both the
 * database and the helper in a finally block, so no connection stays open between calls. Failures
 * are printed and turned into -1, null or false. Rows are matched by the id column, which is not
 * unique; the table's own key is the autoincrement row_id.
 */
package eu.valtavik.sapporo.map;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

class IndoorMapDatabase {

    // Field names
    private static final String ROW_ID = "row_id"; // Local row ID
    /**
     * Used by updateMap and getMapById to match rows; the schema does not make it unique, so
     * several rows can carry the same value.
     */
    private static final String KEY_1_ID = "id"; // Map ID
    private static final String KEY_2_LAST_MODIFIED = "last_modified"; // Last modification
    private static final String KEY_3_MAP_ID = "map_id"; // The name of the map
    private static final String KEY_4_ROOT_ID = "root_id"; // The name of the root folder
    private static final String KEY_5_LABEL = "label"; // The name to display to user
    private static final String KEY_6_FULL_FILE_PATH = "full_file_path"; // The full map path with file.type
    private static final String KEY_7_FLOOR_ID = "floor_id"; // The level of the map for multilevel buildings
    private static final String KEY_8_DEFAULT_ID = "default_id"; // Default map ID for the building
    private static final String KEY_9_DATUM = "datum"; // Geodetic datum of the coordinates
    private static final String KEY_10_SW_LAT = "sw_lat"; // Latitude in South West corner
    private static final String KEY_11_SW_LON = "sw_lon"; // Longitude in South West corner
    private static final String KEY_12_NE_LAT = "ne_lat"; // Latitude in North East corner
    private static final String KEY_13_NE_LON = "ne_lon"; // Longitude in North East corner
    private static final String KEY_14_MARKER_LAT = "marker_lat"; // Latitude of the map marker
    private static final String KEY_15_MARKER_LON = "marker_lon"; // Longitude of the map marker
    private static final String KEY_16_IMAGE_ID = "image_id"; // Image id
    private static final String KEY_17_IMAGE_NAME = "image_name"; // Image name
    private static final String KEY_18_TYPE = "type"; // Image type
    private static final String KEY_19_IMAGE = "image"; // Image data

    /**
     * SQLiteOpenHelper compares this with the stored version; raising it calls onUpgrade, which
     * makes no schema change.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "imapsdb";
    private static final String DATABASE_TABLE = "imapstable";

    // SQL CREATE STATEMENTS
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + DATABASE_TABLE +
            "(" + ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            KEY_1_ID + " INTEGER, " +
            KEY_2_LAST_MODIFIED + " BIGINT, " +
            KEY_3_MAP_ID + " VARCHAR(255), " +
            KEY_4_ROOT_ID + " VARCHAR(255), " +
            KEY_5_LABEL + " VARCHAR(255), " +
            KEY_6_FULL_FILE_PATH + " VARCHAR(255), " +
            KEY_7_FLOOR_ID + " SMALLINT, " +
            KEY_8_DEFAULT_ID + " INTEGER, " +
            KEY_9_DATUM + " VARCHAR(20), " +
            KEY_10_SW_LAT + " REAL, " +
            KEY_11_SW_LON + " REAL, " +
            KEY_12_NE_LAT + " REAL, " +
            KEY_13_NE_LON + " REAL, " +
            KEY_14_MARKER_LAT + " REAL, " +
            KEY_15_MARKER_LON + " REAL, " +
            KEY_16_IMAGE_ID + " INTEGER, " +
            KEY_17_IMAGE_NAME + " VARCHAR(255), " +
            KEY_18_TYPE + " VARCHAR(20), " +
            KEY_19_IMAGE + " BLOB " +
            ")";


    private static IndoorMapDatabase indoorMapDatabase;
    private Context context;
    private IndoorMapDBHelper indoorMapDBHelper;

    /**
     * Returns the one instance; only the context passed on the first call is kept, and later
     * arguments are ignored.
     */
    public static IndoorMapDatabase getInstance(final Context c) {
        if (indoorMapDatabase == null)
            indoorMapDatabase = new IndoorMapDatabase(c);
        return indoorMapDatabase;
    }

    private IndoorMapDatabase(final Context c) {
        context = c;
        // The helper is built once here but closed at the end of every operation;
        // getWritableDatabase reopens it on the next call.
        indoorMapDBHelper = new IndoorMapDBHelper(context);
    }

    /**
     * Inserts a new row even when a row with the same id exists and returns its row_id, or -1 when
     * the insert fails or throws.
     */
    long insertMap(final MapClass map) {
        // defines a map with its content value for the indoor map database
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_1_ID, map.getId());
        initialValues.put(KEY_2_LAST_MODIFIED, map.getLastModified());
        initialValues.put(KEY_3_MAP_ID, map.getMapId());
        initialValues.put(KEY_4_ROOT_ID, map.getRootId());
        initialValues.put(KEY_5_LABEL, map.getLabel());
        initialValues.put(KEY_6_FULL_FILE_PATH, map.getFullFilePath());
        initialValues.put(KEY_7_FLOOR_ID, map.getFloorId());
        initialValues.put(KEY_8_DEFAULT_ID, map.getDefaultId());
        initialValues.put(KEY_9_DATUM, map.getDatum());
        initialValues.put(KEY_10_SW_LAT, map.getSBoundary());
        initialValues.put(KEY_11_SW_LON, map.getWBoundary());
        initialValues.put(KEY_12_NE_LAT, map.getNBoundary());
        initialValues.put(KEY_13_NE_LON, map.getEBoundary());
        initialValues.put(KEY_14_MARKER_LAT, map.getMarkerLatitude());
        initialValues.put(KEY_15_MARKER_LON, map.getMarkerLongitude());
        initialValues.put(KEY_16_IMAGE_ID, map.getImageId());
        initialValues.put(KEY_17_IMAGE_NAME, map.getImageName());
        initialValues.put(KEY_18_TYPE, map.getType());
        // getImage compresses the map's bitmap to PNG bytes when no bytes were set, so a map
        // holding only a bitmap still stores an image; with neither, the column is null.
        initialValues.put(KEY_19_IMAGE, map.getImage());

        long result = -1;
        SQLiteDatabase iMapDB = indoorMapDBHelper.getWritableDatabase();
        iMapDB.beginTransaction();
        try {
            result = iMapDB.insert(DATABASE_TABLE, null, initialValues);
            // Without this mark endTransaction rolls the insert back, which is what happens when
            // insert throws.
            iMapDB.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            iMapDB.endTransaction();
            // Database and helper are closed after every call, so nothing from this call stays
            // open for the next.
            iMapDB.close();
            indoorMapDBHelper.close();
        }

        return result;
    }

    /**
     * Overwrites all columns of every row whose id equals map.getId(); the updated row count is
     * discarded, so callers cannot tell whether any row matched.
     */
    void updateMap(final MapClass map) {
        // defines values to update for an existent map with the given id
        ContentValues newValues = new ContentValues();
        newValues.put(KEY_1_ID, map.getId());
        newValues.put(KEY_2_LAST_MODIFIED, map.getLastModified());
        newValues.put(KEY_3_MAP_ID, map.getMapId());
        newValues.put(KEY_4_ROOT_ID, map.getRootId());
        newValues.put(KEY_5_LABEL, map.getLabel());
        newValues.put(KEY_6_FULL_FILE_PATH, map.getFullFilePath());
        newValues.put(KEY_7_FLOOR_ID, map.getFloorId());
        newValues.put(KEY_8_DEFAULT_ID, map.getDefaultId());
        newValues.put(KEY_9_DATUM, map.getDatum());
        newValues.put(KEY_10_SW_LAT, map.getSBoundary());
        newValues.put(KEY_11_SW_LON, map.getWBoundary());
        newValues.put(KEY_12_NE_LAT, map.getNBoundary());
        newValues.put(KEY_13_NE_LON, map.getEBoundary());
        newValues.put(KEY_14_MARKER_LAT, map.getMarkerLatitude());
        newValues.put(KEY_15_MARKER_LON, map.getMarkerLongitude());
        newValues.put(KEY_16_IMAGE_ID, map.getImageId());
        newValues.put(KEY_17_IMAGE_NAME, map.getImageName());
        newValues.put(KEY_18_TYPE, map.getType());
        newValues.put(KEY_19_IMAGE, map.getImage());

        // Gets the data repository in write mode:
        SQLiteDatabase iMapDB = indoorMapDBHelper.getWritableDatabase();
        iMapDB.beginTransaction();
        try {
            // The long id is concatenated into the where clause, e.g. id 42 gives "id=42".
            iMapDB.update(DATABASE_TABLE, newValues, KEY_1_ID + "=" + map.getId(), null);
            iMapDB.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            iMapDB.endTransaction();
            iMapDB.close();
            indoorMapDBHelper.close();
        }
    }

    /**
     * Returns every column of every row, including row_id and image bytes, or null if the query or
     * copy throws.
     */
    Cursor getAllTitles() {
        SQLiteDatabase iMapDB = indoorMapDBHelper.getWritableDatabase();
        try {
            // Rows are copied out so the returned cursor stays readable once the database is closed.
            return copyOf(iMapDB.rawQuery("select * from " + DATABASE_TABLE, null));
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            iMapDB.close();
            indoorMapDBHelper.close();
        }
    }

    /**
     * Copies all rows of c into an in-memory MatrixCursor and closes c afterwards, even when
     * copying fails.
     */
    private static Cursor copyOf(final Cursor c) {
        try {
            MatrixCursor copy = new MatrixCursor(c.getColumnNames(), c.getCount());
            while (c.moveToNext()) {
                Object[] row = new Object[c.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    // Each value is read with the getter matching its stored SQLite type, so
                    // integers stay Long, reals Double and blobs byte[]; any other type goes
                    // through getString.
                    switch (c.getType(i)) {
                        case Cursor.FIELD_TYPE_NULL:
                            row[i] = null;
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            row[i] = c.getLong(i);
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row[i] = c.getDouble(i);
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            row[i] = c.getBlob(i);
                            break;
                        default:
                            row[i] = c.getString(i);
                    }
                }
                copy.addRow(row);
            }
            return copy;
        } finally {
            c.close();
        }
    }

    /**
     * Deletes every row in one transaction; returns true only if at least one row was removed, so
     * an empty table and a thrown error both give false.
     */
    boolean deleteAllMaps() {
        int doneDelete = -1;
        SQLiteDatabase iMapDB = indoorMapDBHelper.getWritableDatabase();
        iMapDB.beginTransaction();
        try {
            doneDelete = iMapDB.delete(DATABASE_TABLE, null, null);
            iMapDB.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            iMapDB.endTransaction();
            iMapDB.close();
            indoorMapDBHelper.close();
        }
        return doneDelete > 0;
    }

    /**
     * Builds a MapClass for each row in cursor order; returns null rather than an empty list when
     * the table has no rows.
     */
    List<MapClass> getAllMaps() {
        List<MapClass> maps = null;
        Cursor c = null;
        SQLiteDatabase iMapDB = indoorMapDBHelper.getWritableDatabase();
        try {
            indoorMapDBHelper.onOpen(iMapDB);
            // This column order fixes the indexes used below: 0 id, 1 last_modified, 2 map_id, 3
            // root_id, 4 label, 5 full_file_path, 6 floor_id, 7 default_id, 8 datum, 9 to 12
            // sw_lat, sw_lon, ne_lat, ne_lon, 13 and 14 marker, 15 image_id, 16 image_name, 17
            // type, 18 image.
            c = iMapDB.query(DATABASE_TABLE, new String[]{KEY_1_ID, KEY_2_LAST_MODIFIED,
                            KEY_3_MAP_ID, KEY_4_ROOT_ID, KEY_5_LABEL, KEY_6_FULL_FILE_PATH,
                            KEY_7_FLOOR_ID, KEY_8_DEFAULT_ID, KEY_9_DATUM, KEY_10_SW_LAT, KEY_11_SW_LON,
                            KEY_12_NE_LAT, KEY_13_NE_LON, KEY_14_MARKER_LAT, KEY_15_MARKER_LON,
                            KEY_16_IMAGE_ID, KEY_17_IMAGE_NAME, KEY_18_TYPE, KEY_19_IMAGE},
                    null, null, null, null, null);
            if (c.getCount() > 0)
                maps = new ArrayList<>();
            while (c.moveToNext()) {
                // The constructor sets defaultId to id and label to map_id plus root_id, but both
                // are then replaced by stored values; online is always false for loaded maps.
                MapClass map = new MapClass(c.getLong(0), c.getString(2), c.getString(3), false);
                map.setLastModified(c.getLong(1));
                map.setLabel(c.getString(4));
                map.setFullFilePath(c.getString(5));
                map.setFloorId(c.getInt(6));
                map.setDefaultId(c.getLong(7));
                map.setDatum(c.getString(8));
                //noinspection SuspiciousNameCombination,SuspiciousNameCombination,SuspiciousNameCombination
                map.setBoundaries(c.getDouble(11), c.getDouble(9), c.getDouble(10), c.getDouble(12));
                map.setMarkerLocation(c.getDouble(13), c.getDouble(14));
                map.setImageId(c.getLong(15));
                map.setImageName(c.getString(16));
                // Only the image bytes are set; getBitmap decodes them into a Bitmap later, on
                // first request.
                map.setImage(c.getBlob(18));
                map.setType(c.getString(17));
                maps.add(map);
            }
        } catch (Exception ex) {
            // maps read before the failure are kept
            ex.printStackTrace();
        } finally {
            if (c != null)
                c.close();
            iMapDB.close();
            indoorMapDBHelper.close();
        }
        return maps;
    }

    /**
     * Returns a map built from the first row the cursor gives for this id, or null when none
     * matches; other rows sharing the id are ignored.
     */
    MapClass getMapById(final long id) {
        MapClass map = null;
        Cursor c = null;
        SQLiteDatabase iMapDB = indoorMapDBHelper.getWritableDatabase();
        try {
            c = iMapDB.query(DATABASE_TABLE, new String[]{KEY_1_ID, KEY_2_LAST_MODIFIED,
                            KEY_3_MAP_ID, KEY_4_ROOT_ID, KEY_5_LABEL, KEY_6_FULL_FILE_PATH,
                            KEY_7_FLOOR_ID, KEY_8_DEFAULT_ID, KEY_9_DATUM, KEY_10_SW_LAT, KEY_11_SW_LON,
                            KEY_12_NE_LAT, KEY_13_NE_LON, KEY_14_MARKER_LAT, KEY_15_MARKER_LON,
                            KEY_16_IMAGE_ID, KEY_17_IMAGE_NAME, KEY_18_TYPE, KEY_19_IMAGE},
                    KEY_1_ID + " = " + id, null, null, null, null);
            // Index mapping and boundary order are the same as in getAllMaps.
            if (c != null && c.getCount() > 0) {
                c.moveToNext();
                map = new MapClass(c.getLong(0), c.getString(2), c.getString(3), false);
                map.setLastModified(c.getLong(1));
                map.setLabel(c.getString(4));
                map.setFullFilePath(c.getString(5));
                map.setFloorId(c.getInt(6));
                map.setDefaultId(c.getLong(7));
                map.setDatum(c.getString(8));
                //noinspection SuspiciousNameCombination
                map.setBoundaries(c.getDouble(11), c.getDouble(9), c.getDouble(10), c.getDouble(12));
                map.setMarkerLocation(c.getDouble(13), c.getDouble(14));
                map.setImageId(c.getLong(15));
                map.setImageName(c.getString(16));
                map.setImage(c.getBlob(18));
                map.setType(c.getString(17));
            }
        } catch (Exception ex) {
            // a partly filled map is still returned
            ex.printStackTrace();
        } finally {
            if (c != null)
                c.close();
            iMapDB.close();
            indoorMapDBHelper.close();
        }
        return map;
    }


    /**
     * Helper that creates the indoor map database
     */
    private static class IndoorMapDBHelper extends SQLiteOpenHelper {
        /**
         * Name and version are fixed, so every helper opens the same database file.
         */
        private IndoorMapDBHelper(final Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs only when the database file is first created; the table statement runs inside a
         * transaction so a failure is rolled back.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.beginTransaction();
            try {
                db.execSQL(CREATE_TABLE);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
