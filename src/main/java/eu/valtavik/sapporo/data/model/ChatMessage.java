/*
 * Models one chat message that is stored in SQLite, passed through Parcels and read from JSON. It
 * links to an Attachment by id in the database and resolves that link in afterRead. The message
 * type is kept as a raw string and mapped to the Type enum on each read. getMainThread derives the
 * main thread from the threads list when no main thread is set.
 */
package eu.valtavik.sapporo.data.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import eu.valtavik.sapporo.data.database.AttachmentTable;
import eu.valtavik.sapporo.data.database.ChatMessageTable;
import eu.valtavik.sapporo.data.database.DatabaseClass;
import eu.valtavik.sapporo.data.database.DatabaseHelper;
import eu.valtavik.sapporo.data.database.DatabaseTable;

import java.io.File;

import timber.log.Timber;

/**
 * Represents a message in a Chat
 */
public class ChatMessage extends DatabaseClass<ChatMessage>
{
	public static final Parcelable.Creator<ChatMessage> CREATOR
			= new Parcelable.Creator<ChatMessage>() {
		@Override
		public ChatMessage createFromParcel(final Parcel source) {
			return new ChatMessage(source);
		}

		@Override
		public ChatMessage[] newArray(final int size) {
			return new ChatMessage[size];
		}
	};

	private long sender_id;
	private String sender;
	private String text;
	private long time;
	/**
	 * New messages default to SENT unless the sender changes the status.
	 */
	private Status status = Status.SENT;
	private Attachment attachment;
	private long deleted_at;
	private String type;
	private String customId;
	@SerializedName("chat_alias")
	private String chatAlias;

	/**
	 * Attachment id read from the database; afterRead replaces it with the loaded Attachment.
	 */
	private long fk_attachment;
	private File file;

	@SerializedName("thread_color")
	private String threadColor;

	private long mainThread;
	private String[] threads;
	public boolean selfSent = false;

	@Override
	public DatabaseTable<ChatMessage> table()
	{
		return new ChatMessageTable();
	}

	@Override
	protected void customSave(final SQLiteDatabase db, final DatabaseHelper helper)
	{
	}
	@Override
	protected void afterRead(final SQLiteDatabase db, final DatabaseHelper helper)
	{
		// referenced attachment
		if (fk_attachment != 0)
		{
			attachment = helper.getById(new AttachmentTable(), fk_attachment);

			fk_attachment = 0;
		}
	}

	/**
	 * Delivery state; getStatus gives the int code 0 for ERROR, 1 for PENDING and 2 for SENT.
	 */
	public enum Status {
		ERROR(0),
		PENDING(1),
		SENT(2);

		private final int status;

		Status(final int status) {
			this.status = status;
		}

		public int getStatus() {
			return this.status;
		}
	}

	public enum Type
	{
		message,
		topic,
		adduser,
		location,
		report_value_change,
		grant_group_admin,
		revoke_group_admin,
		removeuser,
		;

		/**
		 * Null or any unrecognised string maps to message, so old or new server types never fail.
		 */
		public static Type make(final String type)
		{
			if (type == null)
			{
				return message;
			}
			switch (type)
			{
				case "topic":
					return topic;
				case "adduser":
					return adduser;
				case "removeuser":
					return removeuser;
				case "location":
					return location;
				case "report_value_change":
					return report_value_change;
				case "grant_group_admin":
					return grant_group_admin;
				case "revoke_group_admin":
					return revoke_group_admin;
				case "message":
				default:
					return message;
			}
		}

		/**
		 * Gets if the message's type represents an "information" message
		 * @return If an "information" message
		 */
		public boolean infoMessage()
		{
			// Location and plain messages are not info messages; every other type is.
			switch (this)
			{
				case topic:
				case adduser:
				case removeuser:
				case report_value_change:
				case grant_group_admin:
				case revoke_group_admin:
					return true;
				case message:
				default:
					return false;
			}
		}
	}


	/**
	 * Reads fields in the same order writeToParcel writes them; a null path means no local file.
	 */
	public ChatMessage(final Parcel source) {
		super(source);

		sender_id = source.readLong();
		sender = source.readString();
		text = source.readString();
		time = source.readLong();
		attachment = source.readParcelable(Attachment.class.getClassLoader());
		deleted_at = source.readLong();
		type = source.readString();
		customId = source.readString();
		String filePath = source.readString();
		if (filePath != null)
			file = new File(filePath);
		chatAlias = source.readString();
		mainThread = source.readLong();
		threadColor = source.readString();

	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		super.writeToParcel(dest, flags);
		dest.writeLong(sender_id);
		dest.writeString(sender);
		dest.writeString(text);
		dest.writeLong(time);
		dest.writeParcelable(attachment, flags);
		dest.writeLong(deleted_at);
		dest.writeString(type);
		dest.writeString(customId);
		// The file is stored as its absolute path string so the constructor can rebuild it.
		dest.writeString(file == null ? null : file.getAbsolutePath());
		dest.writeString(chatAlias);
		dest.writeLong(mainThread);
		dest.writeString(threadColor);

	}

	public ChatMessage(final Cursor cursor)
	{
		super(cursor);
	}

	/**
	 * Builds a message that is not yet tied to a database row, with id -1 and no company.
	 */
	public ChatMessage()
	{
		super(-1, null);
	}

	public void setFkAttachment(final long attachment)
	{
		this.fk_attachment = attachment;
	}

	public long getSender_id()
	{
		return sender_id;
	}

	public void setSender_id(final long sender_id)
	{
		this.sender_id = sender_id;
	}

	public String getSender()
	{
		return sender == null ? "" : sender;
	}

	public void setSender(final String sender)
	{
		this.sender = sender;
	}

	public String getText()
	{
		return text == null ? "" : text;
	}

	public void setText(final String text)
	{
		this.text = text;
	}

	public long getTime()
	{
		return time;
	}

	public void setTime(final long time)
	{
		this.time = time;
	}

	public Attachment getAttachment()
	{
		return attachment;
	}

	public void setAttachment(final Attachment attachment)
	{
		this.attachment = attachment;
	}

	public String getCustomId()
	{
		return customId;
	}
	
	public void setCustomId(final String customId)
	{
		this.customId = customId;
	}
	
	public File getFile()
	{
		return this.file;
	}
	
	public void setFile(final File file)
	{
		this.file = file;
	}

	public Type getType()
	{
		// Parses the stored string on every call, so setType(Type.topic) followed by getType()
		// gives topic.
		return Type.make(type);
	}

	public void setType(final Type type)
	{
		this.type = type.name();
	}

	public void setId(final long id)
	{
		this.id = id;
	}

	public long getDeleted_at()
	{
		return deleted_at;
	}

	public void setDeleted_at(final long deleted_at)
	{
		this.deleted_at = deleted_at;
	}

	public String getChatAlias() {
		return chatAlias;
	}

	public void setChatAlias(final String chatAlias) {
		this.chatAlias = chatAlias;
	}

	public long getMainThread()
	{
		// When no main thread is set, the first entry of threads is parsed and cached. For
		// example, {"42","7"} gives 42. A non-numeric entry is logged and the result stays 0, so
		// the parse is tried again on the next call.
		if (mainThread == 0 && threads != null && threads.length > 0)
		{
			try
			{
				setMainThread(Long.parseLong(threads[0]));
			}
			catch (final NumberFormatException e)
			{
				Timber.w(e);
			}
		}

		return mainThread;
	}

	public void setMainThread(final long mainThread)
	{
		this.mainThread = mainThread;
	}

	public String[] getThreads() {
		return threads;
	}

	public void setThreads(final String[] threads) {
		this.threads = threads;
	}

	public String getThreadColor() {
		return threadColor;
	}

	public void setThreadColor(final String color) {
		this.threadColor = color;
	}

	public void setStatus(final Status status) {
		this.status = status;
	}

	public Status getStatus() {
		return status;
	}
}
