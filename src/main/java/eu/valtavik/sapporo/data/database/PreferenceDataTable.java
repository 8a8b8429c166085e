/*
 * Maps PreferenceData objects to rows of the preference_datas table, each holding a session key, a
 * backend string and an encrypted flag. parseCursor creates the object from the cursor and leaves
 * all field reading to populate, which mirrors the three columns written by BuildContentValues.
 */
package eu.valtavik.sapporo.data.database;

import android.content.ContentValues;
import android.database.Cursor;

import eu.valtavik.sapporo.data.model.PreferenceData;

public class PreferenceDataTable extends DatabaseTable<PreferenceData> {
    static final String TABLE_NAME = "preference_datas";
    public static final String COLUMN_SESSION = "session_key";
    public static final String COLUMN_BACKEND = "backend";
    public static final String COLUMN_ENCRYPTED = "encrypted";
    public static final String COLUMN_SILENCED_CHATS = "silenced_chats";

    /**
     * IF NOT EXISTS lets the create command run against a database that already has this table
     * without failing.
     */
    static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
            "id INTEGER PRIMARY KEY NOT NULL, " +
            "company_id INTEGER, " +
            COLUMN_SESSION + " TEXT, " +
            COLUMN_BACKEND + " TEXT, " +
            COLUMN_ENCRYPTED + " INTEGER" +
            ");";
    final static String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

    /**
     * Only the three data columns are written; id and company_id are not set here.
     */
    @Override
    protected void BuildContentValues(PreferenceData preferenceData, ContentValues contentValues) {
        contentValues.put(COLUMN_SESSION, preferenceData.session_key);
        contentValues.put(COLUMN_BACKEND, preferenceData.backend);
        contentValues.put(COLUMN_ENCRYPTED, preferenceData.encrypted);
    }

    @Override
    public PreferenceData parseCursor(Cursor cursor) {
        PreferenceData preferenceData = new PreferenceData(cursor);
        populate(cursor, preferenceData);
        return preferenceData;
    }

    @Override
    public void populate(Cursor cursor, PreferenceData preferenceData) {
        preferenceData.session_key = cursor.getString(cursor.getColumnIndex(COLUMN_SESSION));
        preferenceData.backend = cursor.getString(cursor.getColumnIndex(COLUMN_BACKEND));
        // The flag is true only when the stored integer is exactly 1; 0 or any other value reads
        // as false.
        preferenceData.encrypted = cursor.getInt(cursor.getColumnIndex(COLUMN_ENCRYPTED)) == 1;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getCreateTableCommand() {
        return SQL_CREATE_TABLE;
    }

    @Override
    public String getDropTableCommand() {
        // IF EXISTS means dropping the table when it is absent does not raise an error.
        return SQL_DROP_TABLE;
    }
}
