package eu.valtavik.sapporo.data.database;

import android.content.ContentValues;
import android.database.Cursor;

import eu.valtavik.sapporo.data.model.MessageAndChatPreference;

/**
 * Per-message, per-group or per-user-pair chat settings. No primary key is declared, and every id
 * column defaults to 0.
 */
public class MessageAndChatPreferenceTable extends DatabaseTable<MessageAndChatPreference> {
    final static String TABLE_NAME = "message_and_chat_preferences";
    public static final String COLUMN_MESSAGE_ID = "message_id";
    public static final String COLUMN_GROUP_ID = "group_id";
    public static final String COLUMN_USER_1_ID = "user_1_id";
    public static final String COLUMN_USER_2_ID = "user_2_id";
    public static final String COLUMN_CHAT_MUTED_UNTIL = "chat_muted_until";
    public static final String COLUMN_AUTO_DOWNLOAD_ATTACHMENTS = "auto_download_attachments";
    /**
     * IF NOT EXISTS makes this a no-op when the table is already there, so existing rows are kept.
     */
    final static String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
            "id INTEGER, " +
            "company_id INTEGER DEFAULT 0, " +
            COLUMN_MESSAGE_ID + " INTEGER DEFAULT 0, " +
            COLUMN_GROUP_ID + " INTEGER DEFAULT 0, " +
            COLUMN_USER_1_ID + " INTEGER DEFAULT 0, " +
            COLUMN_USER_2_ID + " INTEGER DEFAULT 0, " +
            COLUMN_CHAT_MUTED_UNTIL + " INTEGER DEFAULT 0, " +
            COLUMN_AUTO_DOWNLOAD_ATTACHMENTS + " INTEGER DEFAULT 0 " +
            ");";
    final static String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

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
     * gets the create table ddl
     *
     * @return ddl command
     */
    @Override
    public String getCreateTableCommand() {
        return SQL_CREATE_TABLE;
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
     * populates a given content value object with all fields of the given model object
     *
     * @param chatPreference the model object to be used as data source
     * @param contentValues  the content values to be filled
     */
    @Override
    protected void BuildContentValues(MessageAndChatPreference chatPreference, ContentValues contentValues) {
        contentValues.put(COLUMN_MESSAGE_ID, chatPreference.message_id);
        contentValues.put(COLUMN_GROUP_ID, chatPreference.group_id);
        contentValues.put(COLUMN_USER_1_ID, chatPreference.user_1_id);
        contentValues.put(COLUMN_USER_2_ID, chatPreference.user_2_id);
        // The boolean is stored as 1 or 0. populate treats only 1 as true.
        contentValues.put(COLUMN_AUTO_DOWNLOAD_ATTACHMENTS, chatPreference.auto_download_attachments);
        // stored in seconds, -1 when not muted
        if (chatPreference.chat_muted_until > 0) {
            // Milliseconds are stored as whole seconds, and the sub-second part is lost: 90,500 ms
            // becomes 90.
            contentValues.put(COLUMN_CHAT_MUTED_UNTIL, chatPreference.chat_muted_until / 1000);
        } else {
            // Zero and all negative values collapse to -1.
            contentValues.put(COLUMN_CHAT_MUTED_UNTIL, -1);
        }
    }

    /**
     * parses a message and chat preference object from a database cursor
     *
     * @param cursor the cursor to be evaluated
     * @return a MessageAndChatPreference object
     */
    @Override
    public MessageAndChatPreference parseCursor(Cursor cursor) {
        MessageAndChatPreference chatPreference = new MessageAndChatPreference(cursor);
        populate(cursor, chatPreference);
        return chatPreference;
    }

    /**
     * populates a given model object with the values from the database cursors current record
     *
     * @param cursor         the database cursor
     * @param chatPreference the model object to be populated
     */
    @Override
    public void populate(Cursor cursor, MessageAndChatPreference chatPreference) {
        chatPreference.message_id = cursor.getLong(cursor.getColumnIndex(COLUMN_MESSAGE_ID));
        chatPreference.group_id = cursor.getLong(cursor.getColumnIndex(COLUMN_GROUP_ID));
        chatPreference.user_1_id = cursor.getLong(cursor.getColumnIndex(COLUMN_USER_1_ID));
        chatPreference.user_2_id = cursor.getLong(cursor.getColumnIndex(COLUMN_USER_2_ID));
        chatPreference.auto_download_attachments = cursor.getInt(cursor.getColumnIndex(COLUMN_AUTO_DOWNLOAD_ATTACHMENTS)) == 1;
        // Read with getInt, so stored seconds must fit in a 32-bit int.
        long chat_marked_until = cursor.getInt(cursor.getColumnIndex(COLUMN_CHAT_MUTED_UNTIL));
        if (chat_marked_until > 0) {
            // Seconds are turned back into milliseconds: 90 becomes 90,000.
            chatPreference.chat_muted_until = chat_marked_until * 1000;
        } else {
            // Non-positive values are kept as is. That gives -1 for rows written by
            // BuildContentValues, and 0 for rows that got the column default.
            chatPreference.chat_muted_until = chat_marked_until;
        }
    }
}
