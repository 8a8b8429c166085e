/*
 * Attachment record that adds one name to what DatabaseClass holds. table() hands back a new
 * AttachmentTable for persistence, and neither the save hook nor the read hook does anything
 * extra. Parcels carry the base fields first and the name last.
 */
package eu.valtavik.sapporo.data.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import eu.valtavik.sapporo.data.database.AttachmentTable;
import eu.valtavik.sapporo.data.database.DatabaseClass;
import eu.valtavik.sapporo.data.database.DatabaseHelper;
import eu.valtavik.sapporo.data.database.DatabaseTable;

/**
 * A file attached to a message, response or chat message, stored by AttachmentTable.
 */
public class Attachment extends DatabaseClass<Attachment> {
    private String name;

    public Attachment(Cursor cursor) {
        super(cursor);
    }

    /**
     * Builds an attachment from an id and a name; the base class gets null as its second argument.
     */
    public Attachment(long id, String name) {
        super(id, null);
        this.name = name;
    }

    /**
     * Must read in the order writeToParcel writes, with the base fields first and then the name.
     */
    public Attachment(Parcel in) {
        super(in);
        name = in.readString();
    }

    @Override
    public DatabaseTable<Attachment> table() {
        return new AttachmentTable();
    }

    @Override
    protected void customSave(SQLiteDatabase db, DatabaseHelper helper) {
    }

    @Override
    protected void afterRead(SQLiteDatabase db, DatabaseHelper helper) {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
    }

    public static final Parcelable.Creator<Attachment> CREATOR = new Parcelable.Creator<Attachment>() {
        @Override
        public Attachment createFromParcel(Parcel source) {
            return new Attachment(source);
        }

        @Override
        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }
    };
}
