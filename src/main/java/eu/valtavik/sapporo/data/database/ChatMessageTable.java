/*
 * Maps ChatMessage objects to and from the chat_messages table. BuildContentValues writes the
 * sender, text, time, type, custom id, alias, deletion time and thread fields. It also writes the
 * key of an attached Attachment and the path of a file that exists. parseCursor creates a
 * ChatMessage from the cursor row and calls populate to read those columns back. The chat, group
 * and user columns are public and part of the schema, but this class does not write or read them.
 */
package eu.valtavik.sapporo.data.database;

import android.content.ContentValues;
import android.database.Cursor;

import eu.valtavik.sapporo.data.model.Attachment;
import eu.valtavik.sapporo.data.model.ChatMessage;

import java.io.File;

public class ChatMessageTable extends DatabaseTable<ChatMessage> {

	public final static String TABLE_NAME = "chat_messages";
	final static String COLUMN_SENDER_ID = "sender_id";
	final static String COLUMN_SENDER = "sender";
	final static String COLUMN_TEXT = "text";
	final static String COLUMN_TIME = "time";
	final static String COLUMN_FK_ATTACHMENT = "fk_attachment";
	final static String COLUMN_TYPE = "type";
	final static String COLUMN_DELETED_AT = "deleted_at";
	final static String COLUMN_CUSTOM_ID = "custom_id";
	final static String COLUMN_FILE = "file";
	final static String COLUMN_CHAT_ALIAS = "chat_alias";
	final static String COLUMN_THREAD = "thread";
	final static String COLUMN_THREAD_COLOR = "thread_color";
	
	
	public final static String COLUMN_CHAT_ID = "chat_id";
	public final static String COLUMN_GROUP_ID="group_id";
	public final static String COLUMN_USER_1_ID = "user1";
	public final static String COLUMN_USER_2_ID = "user2";
	
	
	static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS "+TABLE_NAME;
	static final String SQL_CREATE_TABLE = "CREATE TABLE "+TABLE_NAME+" ("
	+"id INTEGER PRIMARY KEY NOT NULL, "
	+"company_id INTEGER, "
	+COLUMN_CHAT_ID+" INTEGER, "
	+COLUMN_USER_1_ID+" INTEGER, "
	+COLUMN_USER_2_ID+" INTEGER, "
	+COLUMN_GROUP_ID+" INTEGER, "
	+COLUMN_SENDER_ID+" INTEGER, "
	+COLUMN_DELETED_AT+" INTEGER, "
	+COLUMN_SENDER+" TEXT, "
	+COLUMN_TEXT+" TEXT, "
	+COLUMN_TIME+" INTEGER, "
	+COLUMN_FK_ATTACHMENT+" INTEGER, "
	+COLUMN_TYPE+" TEXT, "
	+COLUMN_CUSTOM_ID+" TEXT, "
	+COLUMN_FILE+" TEXT, "
	+COLUMN_CHAT_ALIAS+" TEXT, "
	+COLUMN_THREAD+" INTEGER, "
	+COLUMN_THREAD_COLOR+" TEXT, "
	+ makeForeignKey(COLUMN_FK_ATTACHMENT, AttachmentTable.TABLE_NAME, "id")
	+" );";
	
	@Override
	protected void BuildContentValues(ChatMessage object, ContentValues values) {
		values.put(COLUMN_SENDER_ID, object.getSender_id());
		values.put(COLUMN_SENDER, object.getSender());
		values.put(COLUMN_TEXT, object.getText());
		values.put(COLUMN_TIME, object.getTime());
		// Without an attachment, the fk_attachment key is left out of values rather than put as
		// NULL. populate's isNull check handles a column that holds no value.
		Attachment att = object.getAttachment();
		if(att!=null)
			values.put(COLUMN_FK_ATTACHMENT, att.getId());
		// getType must not return null, since name() is called on it. The enum name stored here is
		// what ChatMessage.Type.make receives on read.
		values.put(COLUMN_TYPE,object.getType().name());
		values.put(COLUMN_CUSTOM_ID, object.getCustomId());
		File f = object.getFile();
		// A path is saved only for a file that exists at save time; otherwise the file column is
		// left out of values.
		if (f!=null && f.exists()){
			values.put(COLUMN_FILE, f.getAbsolutePath());
		}
		values.put(COLUMN_CHAT_ALIAS, object.getChatAlias());
		values.put(COLUMN_DELETED_AT,object.getDeleted_at());
		values.put(COLUMN_THREAD,object.getMainThread());
		values.put(COLUMN_THREAD_COLOR,object.getThreadColor());

	}

	@Override
	public ChatMessage parseCursor(Cursor cursor) {
		ChatMessage m = new ChatMessage(cursor);
		populate(cursor,m);
		return m;
	}

	@Override
	public void populate(Cursor cursor, ChatMessage object) {
		object.setSender_id(cursor.getLong(cursor.getColumnIndex(COLUMN_SENDER_ID)));
		object.setSender(cursor.getString(cursor.getColumnIndex(COLUMN_SENDER)));
		object.setText(cursor.getString(cursor.getColumnIndex(COLUMN_TEXT)));
		object.setTime(cursor.getLong(cursor.getColumnIndex(COLUMN_TIME)));
		int columnIndex =  cursor.getColumnIndex(COLUMN_FK_ATTACHMENT);
		if(!cursor.isNull(columnIndex))
			object.setFkAttachment(cursor.getLong(columnIndex));
		object.setType(ChatMessage.Type.make(cursor.getString(cursor.getColumnIndex(COLUMN_TYPE))));
		object.setDeleted_at(cursor.getLong(cursor.getColumnIndex(COLUMN_DELETED_AT)));
		object.setCustomId(cursor.getString(cursor.getColumnIndex(COLUMN_CUSTOM_ID)));
		// A NULL or all-whitespace path leaves the object's file unset, so a message saved without
		// an existing file reads back with no File. The File is created from the path without
		// checking that it still exists.
		String filePath = cursor.getString(cursor.getColumnIndex(COLUMN_FILE));
		if (filePath!=null && !filePath.trim().equals("")){
			File f = new File(filePath);
			object.setFile(f);
		}
		object.setChatAlias(cursor.getString(cursor.getColumnIndex(COLUMN_CHAT_ALIAS)));
		object.setMainThread(cursor.getLong(cursor.getColumnIndex(COLUMN_THREAD)));
		object.setThreadColor(cursor.getString(cursor.getColumnIndex(COLUMN_THREAD_COLOR)));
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
