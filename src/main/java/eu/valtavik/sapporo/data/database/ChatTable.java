/*
 * Maps Chat objects to and from rows of the chats table and supplies the SQL that creates and
 * drops it. Writing goes through the base toContentValues, which fills id and company_id before
 * BuildContentValues adds the chat columns. Reading goes through parseCursor, which builds a Chat
 * from the cursor and then calls populate for the remaining columns. Flags are stored as 1 or 0
 * and the chat type as its enum constant name, and populate turns both back the same way.
 */
package eu.valtavik.sapporo.data.database;

import android.content.ContentValues;
import android.database.Cursor;

import eu.valtavik.sapporo.data.model.Chat;
import eu.valtavik.sapporo.data.model.ChatMessage;

public class ChatTable extends DatabaseTable<Chat> {

	public static final String COLUMN_NAME                        = "name";
	static final String TABLE_NAME                               = "chats";
	static final String COLUMN_USER_ACK_ID                       = "user_ack_id";
	static final String COLUMN_USER_1_ID                         = "user1";
	static final String COLUMN_USER_2_ID                         = "user2";
	static final String COLUMN_GROUP_ID                          = "group_id";
	static final String COLUMN_OWNER_ID                          = "owner_id";
	static final String COLUMN_STICKY                            = "sticky";
	static final String COLUMN_FK_CHAT_MESSAGE                   = "fk_chat_message";
	static final String COLUMN_CHAT_TYPE                         = "type";
	static final String COLUMN_ICON                              = "icon";
	static final String COLUMN_UNREAD                            = "unread";
	static final String COLUMN_AUTO_DOWNLOAD_ATTACHMENTS         = "auto_download_attachments";
	static final String COLUMN_MESSAGE_TIME_LIMIT                = "message_time_limit";
	/**
	 * A row is keyed by id together with user1, user2 and group_id, so one id can occur in several
	 * rows when those differ. The foreign key names chat_messages, which DatabaseOpenHelper
	 * creates after this table; SQLite accepts a reference to a table that does not exist yet.
	 * Databases that get the last two columns through upgrade steps 40 and 49 have DEFAULT 0 on
	 * them, while freshly created ones have no default.
	 */
	static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
			                                       COLUMN_ID              + " INTEGER, " +
			                                       COLUMN_COMPANY_ID      + " INTEGER, " +
			                                       COLUMN_USER_ACK_ID     + " INTEGER, " +
			                                       COLUMN_USER_1_ID       + " INTEGER, " +
			                                       COLUMN_USER_2_ID       + " INTEGER, " +
			                                       COLUMN_GROUP_ID        + " INTEGER, " +
			                                       COLUMN_OWNER_ID        + " INTEGER, " +
			                                       COLUMN_NAME            + " TEXT, "    +
			                                       COLUMN_STICKY          + " INTEGER, " +
			                                       COLUMN_FK_CHAT_MESSAGE + " INTEGER, " +
			                                       COLUMN_CHAT_TYPE       + " TEXT, "    +
			                                       COLUMN_ICON            + " TEXT, "    +
			                                       COLUMN_UNREAD          + " INTEGER, " +
			                                       COLUMN_AUTO_DOWNLOAD_ATTACHMENTS          + " INTEGER, " +
			                                       COLUMN_MESSAGE_TIME_LIMIT             + " INTEGER, " +
			                                       " PRIMARY KEY ( "      + COLUMN_ID + ", " + COLUMN_USER_1_ID + ", "
			                                                              + COLUMN_USER_2_ID + ", " + COLUMN_GROUP_ID + " ), " +
	                                               makeForeignKey(COLUMN_FK_CHAT_MESSAGE, "chat_messages", COLUMN_ID) + " );";
	static final String SQL_DROP_TABLE   = "DROP TABLE IF EXISTS " + TABLE_NAME;

	/**
	 * Only chat-specific columns are added here, because id and company_id are already present.
	 * When the chat has no message, fk_chat_message is left out, so an insert stores NULL there
	 * and an update keeps the stored value.
	 */
	@Override
	protected void BuildContentValues(Chat object, ContentValues contentValues) {
		contentValues.put(COLUMN_USER_ACK_ID,     object.getUser_ack_id());
		contentValues.put(COLUMN_USER_1_ID,       object.getUser1());
		contentValues.put(COLUMN_USER_2_ID,       object.getUser2());
		contentValues.put(COLUMN_GROUP_ID,        object.getGroupId());
		contentValues.put(COLUMN_OWNER_ID,        object.getOwnerId());
		contentValues.put(COLUMN_NAME,            object.getName());
		contentValues.put(COLUMN_STICKY,          object.isSticky() ? 1 : 0);
		ChatMessage chatMessage = object.getMessage();
		if(chatMessage != null) {
			contentValues.put(COLUMN_FK_CHAT_MESSAGE, chatMessage.getId());
		}
		// getType() must not return null, since name() is called on it. The text stored is the
		// constant's name, which populate later hands to setType.
		contentValues.put(COLUMN_CHAT_TYPE,       object.getType().name());
		contentValues.put(COLUMN_ICON,            object.getIcon());
		contentValues.put(COLUMN_UNREAD,          object.getUnread());
		contentValues.put(COLUMN_AUTO_DOWNLOAD_ATTACHMENTS, object.isAutoDownloadAttachments() ? 1 : 0);
		contentValues.put(COLUMN_MESSAGE_TIME_LIMIT, object.getMessageTimeLimit());
	}

	@Override
	public Chat parseCursor(Cursor c) {
		Chat conversation = new Chat(c);

		populate(c, conversation);

		return conversation;
	}

	/**
	 * Fills an existing Chat from the current cursor row, covering every chats column except id
	 * and company_id. Columns are looked up by name, so the cursor must select all of them.
	 */
	@Override
	public void populate(Cursor c, Chat conversation) {
		conversation.setUser_ack_id(c.getLong(c.getColumnIndex(COLUMN_USER_ACK_ID)));
		conversation.setUser1(c.getLong(c.getColumnIndex(COLUMN_USER_1_ID)));
		conversation.setUser2(c.getLong(c.getColumnIndex(COLUMN_USER_2_ID)));
		conversation.setGroupId(c.getLong(c.getColumnIndex(COLUMN_GROUP_ID)));
		conversation.setOwnerId(c.getLong(c.getColumnIndex(COLUMN_OWNER_ID)));
		conversation.setName(c.getString(c.getColumnIndex(COLUMN_NAME)));
		// Only 1 counts as true, which matches what BuildContentValues writes; a NULL reads as 0
		// and so as false.
		conversation.setSticky(c.getInt(c.getColumnIndex(COLUMN_STICKY)) == 1);
		// A NULL fk_chat_message reads as 0 through getLong, so the check leaves fk_msg untouched
		// when no message is linked. For example, a stored 17 sets fk_msg to 17. Only the id is
		// kept; the message itself is not loaded here.
		Long fk_chat_message = c.getLong(c.getColumnIndex(COLUMN_FK_CHAT_MESSAGE));
		if (fk_chat_message > 0) {
			conversation.fk_msg = fk_chat_message;
		}
		conversation.setType(c.getString(c.getColumnIndex(COLUMN_CHAT_TYPE)));
		conversation.setIcon(c.getString(c.getColumnIndex(COLUMN_ICON)));
		conversation.setUnread(c.getInt(c.getColumnIndex(COLUMN_UNREAD)));
		conversation.setAutoDownloadAttachments(c.getInt(c.getColumnIndex(COLUMN_AUTO_DOWNLOAD_ATTACHMENTS)) == 1);
		conversation.setMessageTimeLimit(c.getLong(c.getColumnIndex(COLUMN_MESSAGE_TIME_LIMIT)));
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
