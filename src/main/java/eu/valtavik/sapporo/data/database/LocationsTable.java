package eu.valtavik.sapporo.data.database;

import android.content.ContentValues;
import android.database.Cursor;

import eu.valtavik.sapporo.data.model.Location;

/**
 * Maps Location objects to the "locations" table. Rows are keyed by their time value, not by id.
 */
public class LocationsTable extends DatabaseTable<Location> {
   static final String TABLE_NAME = "locations";
   static final String COLUMN_BEARING = "bearing";
   static final String COLUMN_PROVIDER = "provider";
   static final String COLUMN_LON = "lon";
   static final String COLUMN_LAT = "lat";
   static final String COLUMN_ALT = "alt";
   static final String COLUMN_SPEED = "speed";
   static final String COLUMN_ACCURACY = "accuracy";
   public static final String COLUMN_TIME = "time";

   /**
    * time is the only primary key and is NOT NULL, so two locations with the same time value share
    * one row key. The id and company_id columns are never written by BuildContentValues here.
    */
   static final String SQL_CREATE_TABLE = "CREATE TABLE locations (" +
      "id INTEGER," +
      "company_id INTEGER, " +
      "bearing REAL, " +
      "provider TEXT, " +
      "lon REAL, " +
      "lat REAL, " +
      "alt REAL, " +
      "speed REAL, " +
      "accuracy REAL, " +
      "time INTEGER PRIMARY KEY NOT NULL" +
      ");";

   static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS locations";

   /**
    * gets the name of the table
    *
    * @return table name
    */
   @Override
   public String getTableName() {
      return TABLE_NAME;
   }

   /**
    * gets the drop table comand for this table
    *
    * @return ddl statement
    */
   @Override
   public String getDropTableCommand() {
      return SQL_DROP_TABLE;
   }

   /**
    * gets the create table ddl
    *
    * @return ddl command
    */
   @Override
   public String getCreateTableCommand() {
      return SQL_CREATE_TABLE;
   }

   /**
    * Content values builder to simplify creation for add and update methods
    *
    * @param location      location to be filled into values
    * @param contentValues values to be filled
    */
   @Override
   protected void BuildContentValues(Location location, ContentValues contentValues) {
      contentValues.put(COLUMN_BEARING, location.bearing);
      contentValues.put(COLUMN_PROVIDER, location.provider);
      contentValues.put(COLUMN_LON, location.lon);
      contentValues.put(COLUMN_LAT, location.lat);
      contentValues.put(COLUMN_ALT, location.alt);
      contentValues.put(COLUMN_SPEED, location.speed);
      contentValues.put(COLUMN_ACCURACY, location.accuracy);
      // This value is the row key (see getPrimaryKeyColumn), so it must be set and unique per
      // stored location.
      contentValues.put(COLUMN_TIME, location.time);
   }

   /**
    * parses a location object from a database cursor
    *
    * @param cursor the cursor to be evaluated
    * @return locations object
    */
   @Override
   public Location parseCursor(Cursor cursor) {
      // The cursor's projection must include every column read below, because getColumnIndex
      // returns -1 for a column missing from the query.
      return new Location(
         cursor,
         cursor.getDouble(cursor.getColumnIndex(COLUMN_BEARING)),
         cursor.getString(cursor.getColumnIndex(COLUMN_PROVIDER)),
         cursor.getDouble(cursor.getColumnIndex(COLUMN_LON)),
         cursor.getDouble(cursor.getColumnIndex(COLUMN_LAT)),
         cursor.getDouble(cursor.getColumnIndex(COLUMN_ALT)),
         cursor.getDouble(cursor.getColumnIndex(COLUMN_SPEED)),
         cursor.getDouble(cursor.getColumnIndex(COLUMN_ACCURACY)),
         cursor.getLong(cursor.getColumnIndex(COLUMN_TIME))
      );
   }

   /**
    * returns the column name of the primary key
    *
    * @return primary key column name
    */
   @Override
   public String getPrimaryKeyColumn() {
      // time is returned instead of "id" because it is the key declared in SQL_CREATE_TABLE.
      return COLUMN_TIME;
   }

   /**
    * populates a given model object with the values from the database cursors current record
    *
    * @param cursor the database cursor
    * @param object the model object to be populated
    */
   @Override
   public void populate(Cursor cursor, Location object) {
   }
}
