/*
 * Models a chat channel that is stored in SQLite, passed through Parcels and read from JSON via
 * Gson field names. A channel is one of four kinds (message, general, one-to-one, group), chosen
 * from which ids are set; the static make factories and the five-argument constructor pick that
 * kind in different priority orders. Saving also writes the newest ChatMessage into chat_messages,
 * and reading loads it back through fk_msg in afterRead. Identifier gives a value key for a chat,
 * and compareTo orders chat lists with the general chat first and the rest by newest message.
 */
package eu.valtavik.sapporo.data.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import eu.valtavik.sapporo.data.Alarm;
import eu.valtavik.sapporo.data.database.ChatMessageTable;
import eu.valtavik.sapporo.data.database.ChatTable;
import eu.valtavik.sapporo.data.database.DatabaseClass;
import eu.valtavik.sapporo.data.database.DatabaseHelper;
import eu.valtavik.sapporo.data.database.DatabaseTable;
import eu.valtavik.sapporo.data_services.AlarmDataService;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.utils.TimeUtils;

import java.util.Locale;

/**
 * Represents an active chat channel
 */
public class Chat extends DatabaseClass<Chat> implements Comparable
{
	public static final Parcelable.Creator<Chat> CREATOR
			= new Parcelable.Creator<Chat>() {
		@Override
		public Chat createFromParcel(final Parcel source) {
			return new Chat(source);
		}

		@Override
		public Chat[] newArray(final int size) {
			return new Chat[size];
		}
	};

	private long user_ack_id;
	private long group_id;
	private long user1;
	private long user2;
	private long owner_id;
	private String name;
	private boolean sticky;
	private ChatMessage message;

	private ChatType type;
	private String icon;
	private int unread;
	/**
	 * Id of the newest message; set during reading and cleared by afterRead once the message has
	 * been loaded.
	 */
	public long fk_msg;
	private boolean autoDownloadAttachments;

	/**
	 * Seconds a message stays valid; zero or less means messages never expire.
	 */
	@SerializedName("message_time_limit")
	private long messageTimeLimit;

	/**
	 * Value key for a chat. When messageId, user1, user2 and groupId are all zero it stands for
	 * the company-wide chat and only companyId counts; otherwise companyId is ignored.
	 */
	public static class Identifier
	{
		public final long messageId;
		public final long user1;
		public final long user2;
		public final long groupId;
		public final long companyId;

		public Identifier(final Context context, final long messageId, final long user1, final long user2,
		                  final long groupId)
		{
			this(messageId, user1, user2, groupId, PreferencesHelper.getCompanyId(context));
		}

		public Identifier(final long messageId, final long user1, final long user2,
		                  final long groupId, final long companyId)
		{
			this.messageId = messageId;
			this.user1 = user1;
			this.user2 = user2;
			this.groupId = groupId;
			this.companyId = companyId;
		}

		public String messageIdString()
		{
			return String.valueOf(messageId);
		}

		public String user1String()
		{
			return String.valueOf(user1);
		}

		public String user2String()
		{
			return String.valueOf(user2);
		}

		public String groupIdString()
		{
			return String.valueOf(groupId);
		}

		public String companyIdString()
		{
			return String.valueOf(companyId);
		}

		@Override
		public boolean equals(final Object o)
		{
			if (o instanceof Identifier)
			{
				final Identifier i = (Identifier)o;
				// For example, (0,0,0,0,company 5) equals (0,0,0,0,company 5) but not
				// (0,0,0,0,company 6), while (9,0,0,0,company 5) equals (9,0,0,0,company 6).
				if (messageId == 0 && user1 == 0 && user2 == 0 && groupId == 0)
				{
					return i.messageId == 0 && i.groupId == 0 && i.user1 == 0 && i.user2 == 0 &&
							i.companyId == companyId;
				}
				else
				{
					return i.messageId == messageId && i.user1 == user1 && i.user2 == user2 &&
							i.groupId == groupId;
				}
			}

			return super.equals(o);
		}

		@Override
		public int hashCode()
		{
			// Uses the same two branches as equals, so keys that compare equal get the same hash:
			// companyId for an all-zero key, otherwise the four ids shifted and ORed together.
			return (int)((messageId == 0 && user1 == 0 && user2 == 0 && groupId == 0) ?
					companyId : (messageId | (user1 << 1) | (user2 << 2) | (groupId << 3)));
		}

		@Override
		public String toString()
		{
			if (messageId == 0 && user1 == 0 && user2 == 0 && groupId == 0)
			{
				return String.format(Locale.ENGLISH, "company:%d", companyId);
			}
			else
			{
				// Gives, for example, "9,0,0,3" for message 9 in group 3, or "company:5" for the
				// all-zero key.
				return String.format(Locale.ENGLISH, "%d,%d,%d,%d",
						messageId, user1, user2, groupId);
			}
		}
	}

	/**
	 * Fields must be read in exactly the order writeToParcel writes them, after the fields that
	 * the base class reads.
	 */
	public Chat(final Parcel source) {
		super(source);

		user_ack_id = source.readLong();
		user1 = source.readLong();
		user2 = source.readLong();
		group_id = source.readLong();
		owner_id = source.readLong();
		name = source.readString();
		sticky = source.readInt() == 1;
		message = source.readParcelable(ChatMessage.class.getClassLoader());
		type = ChatType.fromString(source.readString());
		icon = source.readString();
		unread = source.readInt();
		autoDownloadAttachments = source.readInt() == 1;
		messageTimeLimit = source.readLong();
	}

	/**
	 * Picks the type by priority: a positive id wins, then group, then user1, then company. For
	 * example, id 0 with group 7 gives GROUP, and all zeros give UNKNOWN.
	 */
	public Chat(final long id, final long company_id,
	            final long group_id, final long user1, final long user2)
	{
		super(id, company_id);
		this.group_id = group_id;
		this.user1 = user1;
		this.user2 = user2;

		if (id > 0)
		{
			this.type = ChatType.MESSAGE;
		}
		else if (group_id > 0)
		{
			this.type = ChatType.GROUP;
		}
		else if (user1 > 0)
		{
			this.type = ChatType.ONE_TO_ONE;
		}
		else if (company_id > 0)
		{
			this.type = ChatType.GENERAL;
		}
		else
		{
			this.type = ChatType.UNKNOWN;
		}
	}

	public Chat(final long id, final Long company_id)
	{
		super(id, company_id);
	}

	public Chat(final Cursor cursor)
	{
		super(cursor);
	}

	@Override
	public DatabaseTable<Chat> table()
	{
		return new ChatTable();
	}

	@Override
	protected void customSave(final SQLiteDatabase db, final DatabaseHelper helper)
	{
		// Stores the newest message together with the chat's id, users and group. CONFLICT_REPLACE
		// overwrites an existing row with the same key, so saving the chat again updates that row
		// rather than failing.
		final ChatMessage message = getMessage();
		if (message != null)
		{
			final ContentValues values = new ChatMessageTable().toContentValues(message);
			values.put("chat_id", getId());
			values.put("user1", getUser1());
			values.put("user2", getUser2());
			values.put("group_id", getGroupId());
			db.insertWithOnConflict("chat_messages", null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	@Override
	protected void afterRead(final SQLiteDatabase db, final DatabaseHelper helper)
	{
		// referenced message
		if (fk_msg != 0)
		{
			// Resolves the stored message id into a full ChatMessage. Resetting fk_msg marks the
			// reference as consumed.
			setMessage(helper.getById(new ChatMessageTable(), fk_msg));

			fk_msg = 0;
		}
	}

	/**
	 * Sorts the GENERAL chat first and chats with no message last, then puts the chat with the
	 * newer message first. Equal times return -1, not 0.
	 */
	@Override
	public int compareTo(final Object o)
	{
		// shortcut
		if (type == ChatType.GENERAL)
		{
			return -1;
		}
		else if (((Chat)o).getType() == ChatType.GENERAL)
		{
			return 1;
		}
		else if (getMessage() == null)
		{
			return 1;
		}
		else if (((Chat)o).getMessage() == null)
		{
			return -1;
		}

		// compare by newest message
		if (getMessage().getTime() < ((Chat)o).getMessage().getTime())
		{
			return 1;
		}
		else
		{
			return -1;
		}
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		super.writeToParcel(dest, flags);

		dest.writeLong(user_ack_id);
		dest.writeLong(user1);
		dest.writeLong(user2);
		dest.writeLong(group_id);
		dest.writeLong(owner_id);
		dest.writeString(name);
		dest.writeInt(sticky ? 1 : 0);
		dest.writeParcelable(message, flags);
		// Stores the type by its string, which the Parcel constructor turns back with
		// ChatType.fromString.
		dest.writeString(type.getString());
		dest.writeString(icon);
		dest.writeInt(unread);
		dest.writeInt(autoDownloadAttachments ? 1 : 0);
		dest.writeLong(messageTimeLimit);
	}

	public String getName()
	{
		if (name == null)
		{
			// Gives a fallback such as "Chat #12" and caches it in the field.
			name = "Chat #" + id;
		}

		return name;
	}

	public void setName(final String name)
	{
		this.name = name;
	}

	public boolean isSticky()
	{
		return sticky;
	}

	public void setSticky(final boolean sticky)
	{
		this.sticky = sticky;
	}

	public ChatMessage getMessage()
	{
		return message;
	}

	public void setMessage(final ChatMessage message)
	{
		this.message = message;
	}

	public ChatType getType()
	{
		return type;
	}

	public void setType(final ChatType type)
	{
		this.type = type;
	}

	public void setType(final String type)
	{
		setType(ChatType.fromString(type));
	}

	public String getIcon()
	{
		if (icon == null)
		{
			icon = "";
		}

		return icon;
	}

	public void setIcon(final String icon)
	{
		this.icon = icon;
	}

	public int getUnread()
	{
		return unread;
	}

	public void setUnread(final int unread)
	{
		this.unread = unread;
	}

	public long getUser_ack_id()
	{
		return user_ack_id;
	}

	public void setUser_ack_id(final long user_ack_id)
	{
		this.user_ack_id = user_ack_id;
	}

	public long getUser2()
	{
		return user2;
	}

	public void setUser2(final long user2)
	{
		this.user2 = user2;
	}

	public long getUser1()
	{
		return user1;
	}

	public void setUser1(final long user1)
	{
		this.user1 = user1;
	}

	public long getGroupId()
	{
		return group_id;
	}

	public void setGroupId(final long groupId)
	{
		this.group_id = groupId;
	}

	public long getOwnerId()
	{
		return this.owner_id;
	}

	public void setOwnerId(final long owner_id)
	{
		this.owner_id = owner_id;
	}

	public long getMessageTimeLimit()
	{
		return messageTimeLimit;
	}

	public void setMessageTimeLimit(final long timeLimit)
	{
		this.messageTimeLimit = timeLimit;
	}

	public Identifier identifier()
	{
		// A missing company id becomes -1 in the key.
		return new Identifier(id, user1, user2, group_id, company_id == null ? -1 : company_id);
	}

	public boolean isAutoDownloadAttachments()
	{
		return autoDownloadAttachments;
	}

	public void setAutoDownloadAttachments(final boolean autoDownloadAttachments)
	{
		this.autoDownloadAttachments = autoDownloadAttachments;
	}

	/**
	 * A chat channel's type
	 */
	public enum ChatType
	{
		@SerializedName("message")
		MESSAGE("message"),
		@SerializedName("general")
		GENERAL("general"),
		@SerializedName("one_to_one")
		ONE_TO_ONE("one_to_one"),
		@SerializedName("group")
		GROUP("group"),
		UNKNOWN("");

		private String type;

		private ChatType(final String type)
		{
			this.type = type;
		}

		private String getString()
		{
			return type;
		}

		/**
		 * Matching ignores case, so "GROUP" gives GROUP. Null or an unmatched string gives
		 * UNKNOWN.
		 */
		public static ChatType fromString(final String type)
		{
			if (type != null)
			{
				for (final ChatType t : values())
				{
					if (t.getString().equalsIgnoreCase(type))
					{
						return t;
					}
				}
			}

			return UNKNOWN;
		}
	}

	/**
	 * Adds the two user ids, so the id is the same whichever order the users are given. For
	 * example, users 12 and 30 give 42.
	 */
	public static int getNotificationId(final long user1, final long user2)
	{
		return (int)(user2 + user1);
	}

	public int getNotificationId()
	{
		// One-to-one chats use the sum of the user ids; all other types use the chat id cast to
		// int.
		return type == ChatType.ONE_TO_ONE ? getNotificationId(user1, user2) : (int)id;
	}

	/**
	 * Passes a null context, so GROUP and MESSAGE chats built here get no owner id.
	 */
	private static Chat make(final Alarm message,
	                         final long user1, final long user2, final long messageId)
	{
		return make(null, message, user1, user2, messageId, 0, null);
	}

	public static Chat make(final Context context, final Alarm message,
	                        final long user1, final long user2, final long messageId,
	                        final long groupId, final String groupName)
	{
		// Takes the id and company from the alarm when one is given; otherwise it looks up the
		// alarm by messageId, and the company stays null if none is found.
		final long id = message != null ? message.getId() : messageId;
		final Long companyId;
		if (message != null)
		{
			companyId = message.getCompanyId();
		}
		else
		{
			final Alarm alarm = AlarmDataService.getInstance().getWithId(id);
			companyId = alarm != null ? Long.valueOf(alarm.getCompanyId()) : null;
		}
		final Chat chat = new Chat(id, companyId);

		// Here both user ids must be nonzero for ONE_TO_ONE, and a group id beats a message id.
		// For example, make(12, 30, "x") gives a ONE_TO_ONE chat named "x", and make(5) gives a
		// MESSAGE chat.
		if (user1 != 0 && user2 != 0)
		{
			chat.setType(Chat.ChatType.ONE_TO_ONE);
			chat.setUser1(user1);
			chat.setUser2(user2);
		}
		else if (groupId != 0)
		{
			chat.setType(ChatType.GROUP);
			chat.setGroupId(groupId);
			chat.setName(groupName);

			if (context != null)
			{
				final long ownerId = PreferencesHelper.getUserId(context);
				chat.setOwnerId(ownerId);
			}
		}
		else if (id == 0)
		{
			chat.setType(ChatType.GENERAL);
		}
		else
		{
			chat.setType(Chat.ChatType.MESSAGE);

			if (context != null)
			{
				final long ownerId = PreferencesHelper.getUserId(context);
				chat.setOwnerId(ownerId);
			}
		}

		// The alarm's title replaces any group name set above.
		if (message != null)
		{
			chat.setIcon(message.getIcon());
			chat.setName(message.getTitle());
			if (message.getAck() != null)
			{
				chat.setUser_ack_id(message.getAck().getId());
			}
		}
		else if (!TextUtils.isEmpty(groupName))
		{
			chat.setName(groupName);
		}

		return chat;
	}

	public static Chat make(final Alarm message)
	{
		return make(message, 0, 0, 0);
	}

	public static Chat make(final long user1, final long user2, final String groupName)
	{
		return make(null, null, user1, user2, 0, 0, groupName);
	}

	public static Chat make(final long messageId)
	{
		return make(null, 0, 0, messageId);
	}

	/**
	 * Compares the chat id, group and both users; company, name and type are not part of equality.
	 */
	@Override
	public boolean equals(final Object o)
	{
		if (o instanceof Chat)
		{
			final Chat chat = (Chat)o;
			return chat.getId() == id && chat.getGroupId() == group_id &&
					chat.getUser1() == user1 && chat.getUser2() == user2;
		}
		return false;
	}
	

	/**
	 * Only one-to-one chats and message chats can be deleted. A message chat needs an active
	 * company whose id matches this chat's company and where the user is a message sender or
	 * staff.
	 */
	public boolean userHasDeletePermissions(final Context parentActivity) {
		switch (this.getType()) {
			case ONE_TO_ONE:
				return true;
				
			case GENERAL:
				return false;
			
			case MESSAGE:
				for (ListCompany company : UserResponse.activeCompanies(parentActivity)) {
					if (this.getCompanyId() == company.getId()) {
						return company.isMessageSender || company.isStaff;
					}
				}
				return false;

			case GROUP:
				return false;
			
			default:
				return false;
		}
	}

	public boolean canMessagesExpire()
	{
		return messageTimeLimit > 0;
	}

	public boolean isNewestMessageExpired(final Context context)
	{
		return isMessageExpired(message, context);
	}

	/**
	 * A missing message counts as expired. Otherwise it expires once its time plus the limit is
	 * before the current NTP time in seconds. For example, time 1000 with limit 60 is expired at
	 * 1061 but not at 1060.
	 */
	public boolean isMessageExpired(final ChatMessage message, final Context context)
	{
		if (message == null)
		{
			return true;
		}

		if (!canMessagesExpire())
		{
			return false;
		}

		return message.getTime() + messageTimeLimit < TimeUtils.getCurrentNtpTimeSeconds(context);
	}
}
