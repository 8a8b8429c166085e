/*
 * Builds the removeChats body from chats, converting each chat into a four-number identity of
 * group, two users and message. That identity type can also be read from a string map, passed
 * through an Android Parcel and compared by value, with equals and hashCode using the same four
 * fields.
 */
package eu.valtavik.sapporo.data.model.RequestModels;

import android.os.Parcel;
import android.os.Parcelable;

import eu.valtavik.sapporo.data.model.Chat;

import java.util.Locale;
import java.util.Map;

public class DeleteConversationsRequest extends ActionModel {

    @Override
    protected String getAction() {
        return "removeChats";
    }

    /**
     * One item per chat, in the same order as the input.
     */
    private final ConversationIdItem[] chats;

    /**
     * An empty array gives an empty list.
     */
    public DeleteConversationsRequest(Chat[] chats) {
        this.chats = new ConversationIdItem[chats.length];

        for (int i = 0; i < chats.length; i++) {
            this.chats[i] = new ConversationIdItem(chats[i]);
        }
    }

    /**
     * Identifies one conversation by group, both users and message; all four are final, so an item
     * never changes after creation.
     */
    public static class ConversationIdItem implements Parcelable {
        public final long group_id, user1_id, user2_id, message_id;

        public static ConversationIdItem parse(Map<String, String> rawChat) {
            // A map missing any of the four keys gives null instead of an item.
            if (!rawChat.containsKey("message_id")) return null;
            if (!rawChat.containsKey("user1_id")) return null;
            if (!rawChat.containsKey("user2_id")) return null;
            if (!rawChat.containsKey("group_id")) return null;

            // Long.parseLong throws NumberFormatException on a null or non-numeric value, so a key
            // mapped to bad text fails here rather than returning null.
            long message_id = Long.parseLong(rawChat.get("message_id"));
            long user1_id = Long.parseLong(rawChat.get("user1_id"));
            long user2_id = Long.parseLong(rawChat.get("user2_id"));
            long group_id = Long.parseLong(rawChat.get("group_id"));

            return new ConversationIdItem(group_id, user1_id, user2_id, message_id);
        }

        public ConversationIdItem(long group_id, long user1, long user2, long message) {
            this.group_id = group_id;
            this.user1_id = user1;
            this.user2_id = user2;
            this.message_id = message;
        }

        public ConversationIdItem(Chat chat) {
            // The chat's own id is stored as message_id.
            this(chat.getGroupId(), chat.getUser1(), chat.getUser2(), chat.getId());
        }

        //region Parcelable
        public static final Parcelable.Creator<ConversationIdItem> CREATOR
                = new Parcelable.Creator<ConversationIdItem>() {
            // Rebuilds an item through the private Parcel constructor.
            @Override
            public ConversationIdItem createFromParcel(Parcel in) {
                return new ConversationIdItem(in);
            }

            @Override
            public ConversationIdItem[] newArray(int size) {
                return new ConversationIdItem[size];
            }
        };

	    /**
	     * No file descriptors are written, hence 0.
	     */
	    @Override
	    public int describeContents() {
			return 0;
	    }

	    @Override
	    public void writeToParcel(Parcel dest, int flags) {
			// The write order, group, user1, user2, message, must match the read order in the
			// Parcel constructor, or the fields come back swapped.
			dest.writeLong(group_id);
			dest.writeLong(user1_id);
			dest.writeLong(user2_id);
			dest.writeLong(message_id);
		}

		private ConversationIdItem(Parcel in) {
			group_id   = in.readLong();
			user1_id   = in.readLong();
			user2_id   = in.readLong();
			message_id = in.readLong();
		}
		//endregion

        @Override
        public boolean equals(Object obj) {
            // Also false for null, since instanceof fails on null.
            if (!(obj instanceof ConversationIdItem)) return false;

            ConversationIdItem other = (ConversationIdItem) obj;

            // Two items are equal only when all four ids match.
            return other.message_id == this.message_id &&
                    other.group_id == this.group_id &&
                    other.user2_id == this.user2_id &&
                    other.user1_id == this.user1_id;
        }

        @Override
        public int hashCode() {
            // Folds each long into an int by XORing its halves, then mixes with 31; e.g.
            // message_id 4294967296 gives 4294967297, cast to 1.
            int result = (int) (message_id ^ (message_id >>> 32));
            result = 31 * result + (int) (group_id ^ (group_id >>> 32));
            result = 31 * result + (int) (user2_id ^ (user2_id >>> 32));
            result = 31 * result + (int) (user1_id ^ (user1_id >>> 32));
            return result;
        }

        @Override
        public String toString() {
            // Prints the fields in message, user1, user2, group order, unlike the Parcel order.
            return String.format(Locale.US, "Message: %d, User1: %d, User2: %d, Group: %d",
                    message_id,user1_id,  user2_id, group_id);
        }
    }
}
