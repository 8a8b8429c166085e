/*
 * Stores indoor maps in a local SQLite table, one row per map keyed by its id, with the image kept
 * as a BLOB. Every public method opens its own DBHelper and database and closes both before
 * returning, so no connection is held between calls. Rows are written through makeContentValues
 * and read back by column position, which relies on ALL_KEYS listing the columns in the same order
 * as the cursor indices 0 to 11 used in get and getAll.
 */
package eu.valtavik.sapporo.indoor_maps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class IndoorMapDatabase {
    private static final String DATABASE_NAME = "indoorMapDB";
    private static final String DATABASE_TABLE = "indoorMapTable";
    private static final int DATABASE_VERSION = 1;
    private static final String KEY_1_MAP_ID = "mapId";
    private static final String KEY_2_BUILDING_ID = "buildingId";
    private static final String KEY_3_IMAGE_NAME = "imageName";
    private static final String KEY_4_IMAGE_ID = "imageId";
    private static final String KEY_5_ID = "id";
    private static final String KEY_6_MARKER_LAT = "markerLat";
    private static final String KEY_7_MARKER_LON = "markerLon";
    private static final String KEY_8_SW_LAT = "swLat";
    private static final String KEY_9_NE_LAT = "neLat";
    private static final String KEY_10_NE_LON = "neLon";
    private static final String KEY_11_SW_LON = "swLon";
    private static final String KEY_12_IMAGE = "image";
    /**
     * Projection order for reads; index 3 is imageId, 4 is id and 11 is image, matching the
     * positional getters below.
     */
    private static final String[] ALL_KEYS = new String[]{KEY_1_MAP_ID, KEY_2_BUILDING_ID, KEY_3_IMAGE_NAME, KEY_4_IMAGE_ID,
            KEY_5_ID, KEY_6_MARKER_LAT, KEY_7_MARKER_LON, KEY_8_SW_LAT, KEY_9_NE_LAT, KEY_10_NE_LON, KEY_11_SW_LON, KEY_12_IMAGE};

    /**
     * id is the INTEGER PRIMARY KEY, so at most one row exists per map id; imageId and image may
     * hold NULL.
     */
    private static final String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + DATABASE_TABLE + "(" +
                    KEY_1_MAP_ID + " VARCHAR(255), " +
                    KEY_2_BUILDING_ID + " VARCHAR(255), " +
                    KEY_3_IMAGE_NAME + " VARCHAR(255), " +
                    KEY_4_IMAGE_ID + " INTEGER, " +
                    KEY_5_ID + " INTEGER PRIMARY KEY, " +
                    KEY_6_MARKER_LAT + " REAL, " +
                    KEY_7_MARKER_LON + " REAL, " +
                    KEY_8_SW_LAT + " REAL, " +
                    KEY_9_NE_LAT + " REAL, " +
                    KEY_10_NE_LON + " REAL, " +
                    KEY_11_SW_LON + " REAL, " +
                    KEY_12_IMAGE + " BLOB" +
                    ")";

    /**
     * Maps every IndoorMap getter to its column, id included, so an insert sets the primary key
     * explicitly; a null imageId is stored as NULL.
     */
    private static ContentValues makeContentValues(final IndoorMap indoorMap) {
        ContentValues cv = new ContentValues();

        cv.put(KEY_1_MAP_ID, indoorMap.getMapId());
        cv.put(KEY_2_BUILDING_ID, indoorMap.getBuildingId());
        cv.put(KEY_3_IMAGE_NAME, indoorMap.getImageName());
        cv.put(KEY_4_IMAGE_ID, indoorMap.getImageId());
        cv.put(KEY_5_ID, indoorMap.getId());
        cv.put(KEY_6_MARKER_LAT, indoorMap.getMarkerLat());
        cv.put(KEY_7_MARKER_LON, indoorMap.getMarkerLon());
        cv.put(KEY_8_SW_LAT, indoorMap.getSwLat());
        cv.put(KEY_9_NE_LAT, indoorMap.getNeLat());
        cv.put(KEY_10_NE_LON, indoorMap.getNeLon());
        cv.put(KEY_11_SW_LON, indoorMap.getSwLon());
        cv.put(KEY_12_IMAGE, indoorMap.getImage());

        return cv;
    }

    public static void upsert(final Context context, final IndoorMap indoorMap) {
        DBHelper helper = new DBHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        boolean shouldUpdate;
        // id is a long, so it is written straight into the clause without quoting.
        String where = KEY_5_ID + " = " + indoorMap.getId();
        Cursor c = db.query(DATABASE_TABLE, new String[]{KEY_5_ID}, where, null, null, null, null);
        ContentValues cv = makeContentValues(indoorMap);

        if (c != null) {
            // Only an existing row leads to update; with no row the map is inserted.
            shouldUpdate = c.getCount() == 1;
            c.close();
        } else {
            shouldUpdate = false;
        }

        try {
            db.beginTransaction();
            // If update or insertOrThrow throws, the exception is printed,
            // setTransactionSuccessful is skipped and endTransaction rolls the write back; the
            // caller is not told.
            if (shouldUpdate) db.update(DATABASE_TABLE, cv, where, null);
            else db.insertOrThrow(DATABASE_TABLE, null, cv);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, so the transaction ends and both database and helper are closed
            // even after a failure.
            db.endTransaction();
            db.close();
            helper.close();
        }

    }

    /**
     * Returns the stored map with this id, or null when no row exists.
     */
    public static IndoorMap get(final Context context, final long id) {
        IndoorMap indoorMap = null;
        DBHelper helper = new DBHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        String where = KEY_5_ID + " = " + id;
        Cursor c = db.query(DATABASE_TABLE, ALL_KEYS, where, null, null, null, null);

        if (c != null) {
            // The primary key limits the result to zero or one row.
            if (c.getCount() == 1) {
                c.moveToFirst();
                // A NULL imageId column is read back as null. id comes from the argument, not
                // from column 4.
                indoorMap = new IndoorMap(c.getString(0), c.getString(1), c.getString(2), c.isNull(3) ? null : c.getLong(3), id,
                        c.getDouble(5), c.getDouble(6), c.getDouble(7), c.getDouble(8), c.getDouble(9), c.getDouble(10), c.getBlob(11));
            }
            c.close();
        }
        db.close();
        helper.close();

        return indoorMap;
    }

    /**
     * Reads every row in table order; an empty table gives an empty list, never null.
     */
    public static List<IndoorMap> getAll(final Context context) {
        List<IndoorMap> indoorMapList = new ArrayList<>();
        DBHelper helper = new DBHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor c = db.query(DATABASE_TABLE, ALL_KEYS, null,
                null, null, null, null);

        if (c != null) {
            while (c.moveToNext()) {
                //Always order of ALL_KEYS
                indoorMapList.add(new IndoorMap(c.getString(0), c.getString(1), c.getString(2), c.isNull(3) ? null : c.getLong(3), c.getLong(4),
                        c.getDouble(5), c.getDouble(6), c.getDouble(7), c.getDouble(8), c.getDouble(9), c.getDouble(10), c.getBlob(11)));
            }
            c.close();
        }

        db.close();
        helper.close();

        return indoorMapList;
    }

    /**
     * Removes all rows in one transaction; if the database cannot be opened it returns without
     * deleting anything.
     */
    public static void deleteAll(final Context context) {
        DBHelper helper = new DBHelper(context);
        SQLiteDatabase db;
        try {
            db = helper.getWritableDatabase();
        } catch (Exception e) {
            return;
        }
        db.beginTransaction();
        try {
            db.delete(DATABASE_TABLE, null, null);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
            helper.close();
        }
    }



    /**
     * Opens the indoorMapDB file at version 1 with no cursor factory or error handler, via a chain
     * of constructors ending in SQLiteOpenHelper.
     */
    private static class DBHelper extends SQLiteOpenHelper {

        private DBHelper(Context context) { this(context, null); }
        private DBHelper(Context context, SQLiteDatabase.CursorFactory factory) {
            this(context, DATABASE_NAME, factory, DATABASE_VERSION);
        }
        private DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            this(context, name, factory, version, null);
        }
        private DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
                        DatabaseErrorHandler errorHandler) {
            super(context, name, factory, version, errorHandler);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.beginTransaction();
            try {
                // IF NOT EXISTS makes this a no-op when the table is already there.
                db.execSQL(CREATE_TABLE);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Reruns the creation script; with IF NOT EXISTS an existing table keeps its columns
            // and rows, and as the version is 1 this runs only once the version is raised.
            onCreate(db);
        }
    }

}
