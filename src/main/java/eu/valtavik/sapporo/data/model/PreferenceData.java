/*
 * Holds a stored session key, backend and encrypted flag as a row in PreferenceDataTable, built
 * from a cursor, from explicit values or from a Parcel.
 */
package eu.valtavik.sapporo.data.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import eu.valtavik.sapporo.data.database.DatabaseClass;
import eu.valtavik.sapporo.data.database.DatabaseHelper;
import eu.valtavik.sapporo.data.database.DatabaseTable;
import eu.valtavik.sapporo.data.database.PreferenceDataTable;

public class PreferenceData extends DatabaseClass<PreferenceData> {
    public String session_key;
    public String backend;
    public boolean encrypted;

    @Override
    public DatabaseTable<PreferenceData> table() {
        return new PreferenceDataTable();
    }

    /**
     * Standard Constructor, used to work with a database cursor
     *
     * @param cursor Database cursor
     */
    public PreferenceData(Cursor cursor) {
        super(cursor);
    }

    /**
     * Uses the fixed id 1 for the base class, so each instance built here has the same id.
     */
    public PreferenceData( String session_key, String backend, boolean encrypted ) {
        super(1, -2L);
        this.session_key = session_key;
        this.backend = backend;
        this.encrypted = encrypted;
    }

    /**
     * Reads the base state, then the session key, the backend and an int flag where only 1 means
     * encrypted; a writer must follow this order.
     */
    public PreferenceData(Parcel in) {
        super(in);
        this.session_key = in.readString();
        this.backend = in.readString();
        this.encrypted = in.readInt() == 1;
    }

    /**
     * No extra rows are read or saved for this type, so both hooks are empty.
     */
    @Override
    protected void afterRead(SQLiteDatabase database, DatabaseHelper helper) {

    }

    @Override
    protected void customSave(SQLiteDatabase database, DatabaseHelper helper) {

    }

    public static final Parcelable.Creator<PreferenceData> CREATOR
            = new Parcelable.Creator<PreferenceData>() {
        public PreferenceData createFromParcel(Parcel in) {
            return new PreferenceData(in);
        }

        public PreferenceData[] newArray(int size) {
            return new PreferenceData[size];
        }
    };
}
