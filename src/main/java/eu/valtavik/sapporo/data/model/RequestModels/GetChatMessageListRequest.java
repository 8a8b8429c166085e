/*
 * Builds the getChatMessages query for one chat. The private constructor fills the chat's ids by
 * chat type, and the factories set the direction and the message id to page from: getInitial reads
 * backwards with no offset, getOld reads backwards from an id and getNew reads forward from one. A
 * page is limited to 20 and can be narrowed to one thread.
 */
package eu.valtavik.sapporo.data.model.RequestModels;

import eu.valtavik.sapporo.data.model.Chat;

import java.util.Locale;

public class GetChatMessageListRequest extends ActionModel {
    @Override
    protected String getAction() {
        return "getChatMessages";
    }

    private Long message_id;
    private Long user1_id, user2_id;
    private Long offset_id;
    /**
     * Fixed page size; no setter changes it.
     */
    private int limit = 20;
    private String thread = null;
    private Boolean backwards;
    private Long group_id;
    /**
     * Serialized through the enum constant, while toString gives the same text.
     */
    private LastReadMode set_last_read_mode;

    public enum LastReadMode {
        set_all_read("set_all_read"),
        never("never");

        private String v;

        LastReadMode(String val) {
            if (val == null) v = "set_all_read";
            else v = val;
        }

        /**
         * Returns the wire value, equal to the constant's name for both values.
         */
        @Override
        public String toString() {
            return v;
        }
    }

    // sets the chat IDs according to the chat type
    private GetChatMessageListRequest(Chat chat, Boolean backwards, LastReadMode set_last_read_mode) {
        this.backwards = backwards;
        this.set_last_read_mode = set_last_read_mode;

        // Exactly one id family is filled per type; a chat of any other type leaves all of them
        // null.
        if (chat.getType() == Chat.ChatType.ONE_TO_ONE) {
            this.user1_id = chat.getUser1();
            this.user2_id = chat.getUser2();
        } else if (chat.getType() == Chat.ChatType.MESSAGE) {
            this.message_id = chat.getId();
        } else if (chat.getType() == Chat.ChatType.GROUP) {
            this.group_id = chat.getGroupId();
        }
    }

    /**
     * Backwards with no offset_id, and every message marked read.
     */
    public static GetChatMessageListRequest getInitial(Chat chat) {
        return new GetChatMessageListRequest(chat, true, LastReadMode.set_all_read);
    }

    public static GetChatMessageListRequest getInitial(Chat chat, LastReadMode lastReadMode) {
        return new GetChatMessageListRequest(chat, true, lastReadMode);
    }

    /**
     * Forward from id, fetching messages after the given one.
     */
    public static GetChatMessageListRequest getNew(Chat chat, long id, LastReadMode lastReadMode) {
        GetChatMessageListRequest model = new GetChatMessageListRequest(chat, false, lastReadMode);
        model.offset_id = id;
        return model;
    }

    /**
     * Backwards from id, fetching messages before the given one.
     */
    public static GetChatMessageListRequest getOld(Chat chat, long id, LastReadMode lastReadMode) {
        GetChatMessageListRequest model = new GetChatMessageListRequest(chat, true, lastReadMode);
        model.offset_id = id;
        return model;
    }

    public int getLimit() {
        return limit;
    }

    public void setThread(long thread_id) {
        // Locale.ENGLISH keeps the digits ASCII, e.g. 42 becomes "42".
        thread = String.format(Locale.ENGLISH, "%d", thread_id);
    }
}
