/*
 * Keeps chat settings, a mute end time and whether attachments download automatically, together
 * with the message, group and two user ids they belong to, in MessageAndChatPreferenceTable. A row
 * is built from a cursor, from explicit values or from a Parcel.
 */
package eu.valtavik.sapporo.data.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import eu.valtavik.sapporo.data.database.DatabaseClass;
import eu.valtavik.sapporo.data.database.DatabaseHelper;
import eu.valtavik.sapporo.data.database.DatabaseTable;
import eu.valtavik.sapporo.data.database.MessageAndChatPreferenceTable;

public class MessageAndChatPreference extends DatabaseClass<MessageAndChatPreference> {

    public long message_id;
    public long group_id;
    public long user_1_id;
    public long user_2_id;
    public long chat_muted_until;
    public boolean auto_download_attachments;

    @Override
    public DatabaseTable<MessageAndChatPreference> table() {
        return new MessageAndChatPreferenceTable();
    }

    /**
     * Standard Constructor, used to work with a database cursor
     *
     * @param cursor Database cursor
     */
    public MessageAndChatPreference(Cursor cursor) {
        super(cursor);
    }

    /**
     * Passes the fixed id 1 to the base class, so every instance built here carries the same id
     * whatever its fields hold. Note that auto_download_attachments comes before chat_muted_until
     * here, unlike the field order.
     */
    public MessageAndChatPreference( long message_id, long group_id, long user_1_id, long user_2_id, boolean auto_download_attachments, long chat_muted_until ) {
        super(1, -2L);
        this.message_id = message_id;
        this.group_id = group_id;
        this.user_1_id = user_1_id;
        this.user_2_id = user_2_id;
        this.chat_muted_until = chat_muted_until;
        this.auto_download_attachments = auto_download_attachments;
    }

    /**
     * Reads the base state, then four longs, then the mute time as an int widened to long, then an
     * int flag where only 1 means true. A matching writer must use this order and these types.
     */
    public MessageAndChatPreference(Parcel in) {
        super(in);
        this.message_id = in.readLong();
        this.group_id = in.readLong();
        this.user_1_id = in.readLong();
        this.user_2_id = in.readLong();
        this.chat_muted_until = in.readInt();
        this.auto_download_attachments = in.readInt() == 1;
    }

    /**
     * This type has no related rows to load after reading or to write after saving.
     */
    @Override
    protected void afterRead(SQLiteDatabase database, DatabaseHelper helper) {

    }

    @Override
    protected void customSave(SQLiteDatabase database, DatabaseHelper helper) {

    }

    public static final Parcelable.Creator<MessageAndChatPreference> CREATOR
            = new Parcelable.Creator<MessageAndChatPreference>() {
        public MessageAndChatPreference createFromParcel(Parcel in) {
            return new MessageAndChatPreference(in);
        }

        public MessageAndChatPreference[] newArray(int size) {
            return new MessageAndChatPreference[size];
        }
    };
}
