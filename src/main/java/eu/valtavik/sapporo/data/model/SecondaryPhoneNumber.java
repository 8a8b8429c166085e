/*
 * Models one extra phone number tied to a user id, stored through the database base class and
 * passed between components as a Parcelable. Instances come from a cursor row, a parcel, or the
 * two-argument constructor, which the user model calls when it rewrites its numbers. table()
 * supplies the table mapping, and both the save and read hooks do nothing here.
 */
package eu.valtavik.sapporo.data.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import eu.valtavik.sapporo.data.database.DatabaseClass;
import eu.valtavik.sapporo.data.database.DatabaseHelper;
import eu.valtavik.sapporo.data.database.DatabaseTable;
import eu.valtavik.sapporo.data.database.SecondaryPhoneNumberTable;

public class SecondaryPhoneNumber extends DatabaseClass<SecondaryPhoneNumber> {

    private long user_id;
    private String number;

    @Override
    public DatabaseTable<SecondaryPhoneNumber> table() {
        // A new table object is built on every call rather than shared.
        return new SecondaryPhoneNumberTable();
    }

    public SecondaryPhoneNumber(Cursor cursor) {
        super(cursor);
    }

    public SecondaryPhoneNumber() {
        super(0L, 0L);
    }

    public SecondaryPhoneNumber(long user_id, String number) {
        super(0L, 0L);
        this.user_id = user_id;
        this.number = number;
    }

    public long getUserId() {
        return user_id;
    }

    public void setUserId(long user_id) {
        this.user_id = user_id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * This row has no related rows to write, so the hook is left empty.
     */
    @Override
    protected void customSave(SQLiteDatabase database, DatabaseHelper helper) {

    }

    @Override
    protected void afterRead(SQLiteDatabase database, DatabaseHelper helper) {

    }

    public SecondaryPhoneNumber(Parcel parcel) {
        super(parcel);
    }

    /**
     * Rebuilds instances through the Parcel constructor, which hands the parcel to the base class.
     */
    public static final Parcelable.Creator<SecondaryPhoneNumber> CREATOR = new Parcelable.Creator<SecondaryPhoneNumber>() {
        @Override
        public SecondaryPhoneNumber createFromParcel(Parcel source) {
            return new SecondaryPhoneNumber(source);
        }

        @Override
        public SecondaryPhoneNumber[] newArray(int size) {
            return new SecondaryPhoneNumber[size];
        }
    };
}
