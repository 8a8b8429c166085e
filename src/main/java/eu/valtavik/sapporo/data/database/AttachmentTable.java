/*
 * Maps Attachment objects to the attachments table, where name is the only field this class writes
 * and reads. parseCursor creates the Attachment from the current cursor row and then calls
 * populate to set the name.
 */
package eu.valtavik.sapporo.data.database;

import android.content.ContentValues;
import android.database.Cursor;

import eu.valtavik.sapporo.data.model.Attachment;

public class AttachmentTable extends DatabaseTable<Attachment> {

	public final static String TABLE_NAME = "attachments";
	public final static String COLUMN_ALARM_ID="alarm_id";
	final static String COLUMN_CHAT_MESSAGE_ID="chat_message_id";
	final static String COLUMN_NAME = "name";
	final static String COLUMN_ACK_ID="ack_id";
	static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS "+TABLE_NAME;
	/**
	 * alarm_id, chat_message_id and ack_id exist in the schema, but BuildContentValues does not
	 * put them and populate does not read them, so any values in them are not written by this
	 * class.
	 */
	static final String SQL_CREATE_TABLE = "CREATE TABLE "+TABLE_NAME+" ("
	+"id INTEGER PRIMARY KEY, "
	+"company_id INTEGER, "
	+COLUMN_NAME+" TEXT, "
	+COLUMN_ALARM_ID+" INTEGER, "
	+COLUMN_CHAT_MESSAGE_ID+" INTEGER, "
	+COLUMN_ACK_ID+" INTEGER "
	+" );";
	
	@Override
	protected void BuildContentValues(Attachment object, ContentValues values) {
		values.put(COLUMN_NAME, object.getName());

	}

	@Override
	public Attachment parseCursor(Cursor cursor) {
		Attachment m = new Attachment(cursor);
		populate(cursor,m);
		return m;
	}

	@Override
	public void populate(Cursor cursor, Attachment object) {
		object.setName(cursor.getString(cursor.getColumnIndex(COLUMN_NAME)));
		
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
		return SQL_DROP_TABLE;
	}

}
