package eu.valtavik.sapporo.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import eu.valtavik.sapporo.app.SecappApplication;
import eu.valtavik.sapporo.data.Alarm;
import eu.valtavik.sapporo.data.model.Attachment;
import eu.valtavik.sapporo.data.model.Chat;
import eu.valtavik.sapporo.data.model.ChatMessage;
import eu.valtavik.sapporo.data.model.ListCompany;
import eu.valtavik.sapporo.data.model.MessageAcknowledgement;
import eu.valtavik.sapporo.data.model.MessageAndChatPreference;
import eu.valtavik.sapporo.data.model.PreferenceData;
import eu.valtavik.sapporo.data.model.User;
import eu.valtavik.sapporo.misc.utils.PermissionUtils;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

/**
 * Single access point to the app's SQLite database. Every method uses one writable connection, and
 * methods that call each other nest their transactions in the caller's.
 */
public class DatabaseHelper {

    private static volatile DatabaseHelper sInstance;

    public static DatabaseHelper getInstance(final Context context) {
        if (sInstance == null) {
            synchronized (DatabaseHelper.class) {
                if (sInstance == null) {
                    // Only the application context is kept, so the single instance never holds on
                    // to a shorter-lived context passed by the caller.
                    sInstance = new DatabaseHelper(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    private SQLiteDatabase database;

    private DatabaseHelper(final Context context) {
        // The database is opened once for the life of the process and shared by all callers.
        database = new DatabaseOpenHelper(context).getWritableDatabase();
    }

    /**
     * Saves/inserts given object (AlarmMessage, User, Company.. the object's class has to implement DatabaseClass interface).
     *
     * @param object inserted object
     * @param <T>    object class
     * @return object id
     */
    public <T extends DatabaseClass> long saveObject(final T object) {
        long id = -1;
        DatabaseTable table = object.table();
        database.beginTransaction();
        try {
            // CONFLICT_REPLACE removes any row that clashes on a unique key and inserts this one,
            // so saving again overwrites instead of failing. The id stays -1 if the insert fails
            // or throws.
            id = database.insertWithOnConflict(table.getTableName(), null, table.toContentValues(object), SQLiteDatabase.CONFLICT_REPLACE);
            // customSave runs inside the same transaction as the row insert, so the child rows it
            // writes commit or roll back together with this row.
            object.customSave(database, this);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Timber.w(e, "saving object failed");
        } finally {
            database.endTransaction();
        }
        return id;
    }

    /**
     * Save objects.
     * Creates {@link Observable} and inserts objects to database inside.
     *
     * @param list objects to save
     * @param <T>  object class
     * @return Observable objects
     * @see #saveObject(DatabaseClass)
     */
    public <T extends DatabaseClass> Observable<T> saveList(final List<T> list, boolean checkCompanyLocalSavePermission) {
        // A failure inside one saveObject ends its nested transaction without success, so the
        // whole batch rolls back when this outer transaction ends, even though earlier items were
        // already emitted. A failed item stops the batch, and the exception is logged and passed
        // to onError.
        return Observable.create((ObservableEmitter<T> emitter) -> {
            SecappApplication context = SecappApplication.get();
            database.beginTransaction();
            try {
                for (T t : list) {
                    // When the check is on, items whose company does not allow local saving are
                    // skipped and not emitted.
                    if(!checkCompanyLocalSavePermission || PermissionUtils.isLocalSaveAllowedForCompany(context, t.getCompanyId())) {
                        if (saveObject(t) == -1) {
                            throw new IllegalStateException("saving item failed");
                        }
                        emitter.onNext(t);
                    }
                }
                database.setTransactionSuccessful();
            } catch (Exception e) {
                Timber.w(e, "error saving");
                emitter.onError(e);
            } finally {
                database.endTransaction();
                emitter.onComplete();
            }
        });
    }

    /**
     * Remove target object from database.
     *
     * @param target object to remove
     * @param <T>    target object class
     */
    public <T extends DatabaseClass> void remove(T target) {
        DatabaseTable table = target.table();
        database.beginTransaction();
        try {
            // The where clause comes from the target object. A null clause would make delete
            // remove every row of the table.
            database.delete(table.getTableName(), target.whereClause(), null);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    public void saveChatMessages(final Chat chat, final List<ChatMessage> chatMessages) {
        android.content.ContentValues contentValues;
        database.beginTransaction();
        try {
            DatabaseTable<ChatMessage> table = new ChatMessageTable();
            String tableName = table.getTableName();
            long chatId = chat.getId(), chatUser1Id = chat.getUser1(), chatUser2Id = chat.getUser2(),
                    chatGroupId = chat.getGroupId();
            for (ChatMessage message : chatMessages) {
                Timber.d("Saving chat message: " + message.getId());
                contentValues = table.toContentValues(message);
                // The four chat keys are copied onto every message row. getChatMessages and
                // getChatAttachments match on all four exactly, so rows saved with other keys are
                // not found.
                contentValues.put("chat_id", chatId);
                contentValues.put("user1", chatUser1Id);
                contentValues.put("user2", chatUser2Id);
                contentValues.put("group_id", chatGroupId);
                database.insertWithOnConflict(tableName, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                Attachment attachment = message.getAttachment();
                if (attachment != null) {
                    // saveObject nests its own transaction in this one, so attachments commit or
                    // roll back with their messages.
                    saveObject(attachment);
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns rx observable for database table all rows
     *
     * @param dbTable table from which rows querying from
     * @param <T>     table rows class
     * @return {@link Observable}
     */
    public <T extends DatabaseClass> Observable<List<T>> getTableAsList(final DatabaseTable<T> dbTable) {
        return getTableAsList(dbTable, null, null);
    }

    /**
     * Returns rx observable for database table rows matching the search keyword
     *
     * @param dbTable            table from which rows querying from
     * @param keyword            search keyword
     * @param keywordTableColumn keyword table column to search
     * @param <T>                table rows class
     * @return {@link Observable}
     */
    public <T extends DatabaseClass> Observable<List<T>> getTableAsList(final DatabaseTable<T> dbTable, String keyword, String keywordTableColumn) {
        return getTableAsList(dbTable, null, keyword, keywordTableColumn);
    }

    /**
     * Returns rx observable for database table rows.
     * It is also possible to give parameter orderBy to order items. Parameter orderBy can be current as is in sql-query: ("time DESC").
     *
     * @param dbTable    table from which rows querying from
     * @param orderBy    order by parameter to order items
     * @param keyword    search keyword
     * @param keywordTableColumn keyword table column to search
     * @param <T>        table rows class
     * @return {@link Observable}
     */
    public <T extends DatabaseClass> Observable<List<T>> getTableAsList(final DatabaseTable<T> dbTable, final String orderBy, String keyword, String keywordTableColumn) {
        return getTableAsList(dbTable, orderBy, keyword, keywordTableColumn, null);
    }

    /**
     * Returns rx observable for database table rows.
     * It is also possible to give parameter orderBy to order items. Parameter orderBy can be current as is in sql-query: ("time DESC").
     *
     * @param dbTable    table from which rows querying from
     * @param orderBy    order by parameter to order items
     * @param keyword    search keyword
     * @param keywordColumn keyword table column to search
     * @param limit      maximum number of rows, or null for no limit
     * @param <T>        table rows class
     * @return {@link Observable}
     */
    public <T extends DatabaseClass> Observable<List<T>> getTableAsList(final DatabaseTable<T> dbTable, final String orderBy, String keyword, String keywordColumn, Integer limit) {
        String query = "SELECT * FROM " + dbTable.getTableName();
        String[] args = null;
        // Filtering only happens when both the keyword and the column are non-empty. The keyword
        // is bound as an argument, and a keyword "ab" becomes the pattern "%ab%", a substring
        // match. The column, orderBy and limit are pasted into the SQL as given.
        if (!TextUtils.isEmpty(keyword) && !TextUtils.isEmpty(keywordColumn)) {
            query += " WHERE " + keywordColumn + " LIKE ?";
            args = new String[]{"%" + keyword + "%"};
        }
        if (orderBy != null) {
            query += " ORDER BY " + orderBy;
        }
        if (limit != null) {
            query += " LIMIT " + limit;
        }
        final String finalQuery = query;
        final String[] finalArgs = args;
        // The query runs when subscribed, not when this method is called, and each subscription
        // reads the table again.
        return Observable.create((ObservableEmitter<List<T>> emitter) -> {
            Cursor c = database.rawQuery(finalQuery, finalArgs);
            List<T> list = cursorToList(dbTable, c);
            c.close();
            emitter.onNext(list);
        });
    }

    /**
     * Parses cursor into type given as parameter and returns received items as list
     *
     * @param dbTable table from which to query items
     * @param c       cursor
     * @param <T>     type for table and objects of which returned list consists
     * @return elements
     */
    private <T extends DatabaseClass> List<T> cursorToList(final DatabaseTable<T> dbTable, final Cursor c) {
        // Rows that parse to null are dropped. The cursor is left open, and closing it is the
        // caller's job.
        final List<T> list = new ArrayList<>();
        if (c.moveToFirst()) {
            do {
                final T t = dbTable.parseCursor(c);
                if (t != null) {
                    // afterRead lets each object load its related rows through the same database
                    // and helper.
                    t.afterRead(database, this);
                    list.add(t);
                }
            } while (c.moveToNext());
        }
        return list;
    }

    /**
     * Queries first column named "id" rows (if there are multiple rows with same id, only first is returned).
     *
     * @param dbTable table to query from
     * @param id      parameter for query
     * @param <T>     object class
     * @return one object or null
     */
    public <T extends DatabaseClass> T getById(final DatabaseTable<T> dbTable, final long id) {
        database.beginTransaction();
        T t = null;
        Cursor c = database.rawQuery("SELECT * FROM " + dbTable.getTableName() + " WHERE id = " + id, null);
        // Returns null when no row has this id. When several rows share it, the first one wins.
        if (c.moveToFirst()) {
            t = dbTable.parseCursor(c);
            t.afterRead(database, this);
            database.setTransactionSuccessful();
        }
        c.close();
        database.endTransaction();
        return t;
    }

    /**
     * Returns preference data object if there is one saved to databse, otherwise return null.
     *
     * @return Saved PreferenceData object from database.
     * @see #getById(DatabaseTable, long)
     */
    public PreferenceData getPreferenceData() {
        database.beginTransaction();
        PreferenceData preferenceData = null;
        Cursor c = database.rawQuery("SELECT * FROM preference_datas", null);
        // Only the first row is read, so the table is expected to hold at most one.
        if (c.moveToFirst()) {
            preferenceData = (new PreferenceDataTable()).parseCursor(c);
            database.setTransactionSuccessful();
        }
        c.close();
        database.endTransaction();
        return preferenceData;
    }

    /**
     * Loads secondary phone numbers for given User
     *
     * @param user User object to get phone numbers for
     */
    public void getSecondaryPhoneNumbersForUser(User user) {
        database.beginTransaction();
        Cursor c = database.rawQuery("SELECT * FROM secondary_phonenumbers WHERE user_id = " +
                user.getId(), null);
        // Fills the given user in place instead of returning a list.
        user.setSecondaryPhoneNumbersFromDbList(cursorToList(new SecondaryPhoneNumberTable(), c));
        c.close();
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Loads Alarm children and attachments
     *
     * @param alarm from which to load children
     */
    public void getAlarmRelations(final Alarm alarm) {
        Timber.d("Reading alarm from db: " + alarm.getTitle());
        // get alarm children
        if (alarm.getRoot_parent_id() == 0) {
            Cursor c = database.rawQuery("SELECT * FROM messages WHERE root_parent_id = "
                    + alarm.getId() + " ORDER BY id ASC", null);
            List<Alarm> children = cursorToList(new AlarmTable(), c);
            c.close();
            alarm.setChildren(children);
            alarm.setChild_count(children.size());
        }

        // get attachments
        database.beginTransaction();
        AttachmentTable table = new AttachmentTable();
        Cursor c = database.rawQuery("SELECT * FROM " + table.getTableName() + " WHERE alarm_id = " +
                alarm.getId(), null);
        List<Attachment> attachments = cursorToList(table, c);
        c.close();
        alarm.setAttachments(attachments);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Returns list for alarms as {@link Observable}
     * Only root parent alarms are in returned list
     *
     * @return all alarms
     */
    public Observable<List<Alarm>> getAlarms(String search) {
        DatabaseTable<Alarm> table = new AlarmTable();
        // Only root alarms are listed, newest id first. The search pattern is bound twice, once
        // for title and once for directions.
        String query = "SELECT * FROM " + table.getTableName() + " WHERE root_parent_id = 0";
        String[] args = null;
        if (!TextUtils.isEmpty(search)) {
            query += " AND (title LIKE ? OR directions LIKE ?)";
            args = new String[]{"%" + search + "%", "%" + search + "%"};
        }
        query += " ORDER BY id DESC";
        final String finalQuery = query;
        final String[] finalArgs = args;
        return Observable.create((ObservableEmitter<List<Alarm>> emitter) -> {
            Cursor c = database.rawQuery(finalQuery, finalArgs);
            List<Alarm> list = cursorToList(table, c);
            c.close();
            emitter.onNext(list);
        });
    }

    /**
     * Query attachments for given chat.
     * Method simply finds chat messages having attachment. No attachment parsing/fetching is done.
     *
     * @param chat chat group
     * @return attachments list
     */
    public List<Attachment> getChatAttachments(Chat chat) {
        ChatMessageTable table = new ChatMessageTable();
        String query = "SELECT * FROM " + table.getTableName() + " WHERE "
                + "chat_id = " + chat.getId()
                + " AND user1 = " + chat.getUser1()
                + " AND user2 = " + chat.getUser2()
                + " AND group_id = " + chat.getGroupId()
                + " AND fk_attachment IS NOT NULL ORDER BY time ASC";
        List<Attachment> list = new ArrayList<>();
        Cursor c = database.rawQuery(query, null);
        List<ChatMessage> messages = cursorToList(table, c);
        c.close();
        for(ChatMessage message : messages) {
            // Messages with a non-zero deleted_at are soft-deleted and left out.
            if(message.getDeleted_at() == 0) {
                list.add(message.getAttachment());
            }
        }
        return list;
    }

    /**
     * Queries chat messages for company chat. Messages with correspondent id are gotten.
     *
     * @param chatId id for all chats
     * @return list of chat messages
     * @see #getChatMessages(long, long, long, long)
     */
    public List<ChatMessage> getChatMessages(final long chatId) {
        // The company chat is stored with user and group keys of 0.
        return getChatMessages(chatId, 0, 0, 0);
    }

    /**
     * Queries one-to-one chat.
     *
     * @param userId1 id
     * @param userId2 id
     * @return list of chat messages
     * @see #getChatMessages(long, long, long, long)
     */
    public List<ChatMessage> getChatMessages(final long userId1, final long userId2) {
        // One-to-one chats are stored with chat id and group id 0.
        return getChatMessages(0, userId1, userId2, 0);
    }

    /**
     * Queries Chat from db.
     *
     * @param chatId  id
     * @param userId1 id
     * @param userId2 id
     * @param groupId id
     * @return chat messages
     */
    public List<ChatMessage> getChatMessages(final long chatId, final long userId1, final long userId2, final long groupId) {
        ChatMessageTable table = new ChatMessageTable();
        // Rows must match all four keys exactly and come back oldest first.
        String query = "SELECT * FROM " + table.getTableName() + " WHERE chat_id = " + chatId
                + " AND user1 = " + userId1
                + " AND user2 = " + userId2
                + " AND group_id = " + groupId
                + " ORDER BY time ASC";
        Cursor c = database.rawQuery(query, null);
        List<ChatMessage> messages = cursorToList(table, c);
        c.close();
        return messages;
    }

    /**
     * Returns newest chat message for given chat. Returns null if not found.
     *
     * @param chatId  id
     * @param userId1 id
     * @param userId2 id
     * @param groupId id
     * @return chat message
     */
    public ChatMessage getNewestChatMessage(final long chatId, final long userId1, final long userId2, final long groupId) {
        ChatMessageTable table = new ChatMessageTable();
        String query = "SELECT * FROM " + table.getTableName() + " WHERE " +
                "chat_id = " + chatId + " AND " +
                "user1 = " + userId1 + " AND " +
                "user2 = " + userId2 + " AND " +
                "group_id = " + groupId + " " +
                "ORDER BY time DESC LIMIT 1";
        Cursor c = database.rawQuery(query, null);
        if (c.moveToFirst()) {
            // Unlike cursorToList, this does not call afterRead, so the message's related rows are
            // not loaded.
            ChatMessage message = table.parseCursor(c);
            c.close();
            return message;
        } else if(!c.isClosed()) {
            c.close();
        }

        return null;
    }

    /**
     * @param alarm alarm object to which acknowledgements belong
     * @param acks  to save, alarm value will be set as alarm parameter
     * @return rx observable for inserting list
     * @see #saveMessageAcknowledgements(Alarm, List)
     */
    public Observable<List<MessageAcknowledgement>> saveMessageAcknowledgementsObservable(final Alarm alarm, final List<MessageAcknowledgement> acks) {
        return Observable.create((ObservableEmitter<List<MessageAcknowledgement>> emitter) -> {
            database.beginTransaction();
            try {
                MessageAcknowledgementTable messageAcknowledgementTable = new MessageAcknowledgementTable();
                ContentValues acknowledgementValues;
                for (MessageAcknowledgement acknowledgement : acks) {
                    // Each acknowledgement is changed in place to point at the given alarm before
                    // it is written.
                    acknowledgement.alarmId = alarm.getId();
                    acknowledgementValues = messageAcknowledgementTable.toContentValues(acknowledgement);
                    database.insertWithOnConflict(messageAcknowledgementTable.getTableName(), null, acknowledgementValues, SQLiteDatabase.CONFLICT_REPLACE);
                }
                database.setTransactionSuccessful();
                // The transaction ends before onNext, so subscribers only see acknowledgements
                // that are already committed. Failures go to onError, unlike
                // saveMessageAcknowledgements, which only logs them.
                database.endTransaction();
                emitter.onNext(acks);
                emitter.onComplete();
            } catch(Exception e) {
                database.endTransaction();
                emitter.onError(e);
            }
        });
    }

    /**
     * Save target alarm acknowledgements.
     *
     * @param alarm alarm object to which acknowledgements belong
     * @param acks  to save, alarm value will be set as alarm parameter
     * @see #saveMessageAcknowledgementsObservable(Alarm, List)
     */
    public void saveMessageAcknowledgements(final Alarm alarm, final List<MessageAcknowledgement> acks) {
        database.beginTransaction();
        try {
            MessageAcknowledgementTable messageAcknowledgementTable = new MessageAcknowledgementTable();
            ContentValues acknowledgementValues;
            for (MessageAcknowledgement acknowledgement : acks) {
                acknowledgement.alarmId = alarm.getId();
                acknowledgementValues = messageAcknowledgementTable.toContentValues(acknowledgement);
                database.insertWithOnConflict(messageAcknowledgementTable.getTableName(), null, acknowledgementValues, SQLiteDatabase.CONFLICT_REPLACE);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            // Any failed insert rolls back the whole list, and the failure is only logged.
            Timber.w(e, "saving acks failed");
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Deletes all rows of the given table.
     */
    public <T extends DatabaseClass> void deleteTable(final DatabaseTable<T> dbTable) {
        database.beginTransaction();
        try {
            // A null where clause removes every row.
            database.delete(dbTable.getTableName(), null, null);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Timber.d(e.getMessage());
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Deletes the rows of all tables.
     *
     * @param deletePreferenceData if false, does not delete PreferenceData from database, else deletes it too
     */
    public void deleteAllTables(boolean deletePreferenceData) {
        database.beginTransaction();
        try {
            // Everything happens in one transaction with no catch, so one failing delete keeps all
            // tables unchanged and the exception reaches the caller.
            database.delete(new AlarmAcknowledgementTable().getTableName(), null, null);
            database.delete(new AlarmTable().getTableName(), null, null);
            database.delete(new AttachmentTable().getTableName(), null, null);
            database.delete(new ChatTable().getTableName(), null, null);
            database.delete(new ChatMessageTable().getTableName(), null, null);
            database.delete(new MessageAcknowledgementTable().getTableName(), null, null);
            database.delete(new SecondaryPhoneNumberTable().getTableName(), null, null);
            database.delete(new UserTable().getTableName(), null, null);
            database.delete(new GroupTable().getTableName(), null, null);
            database.delete(new ListCompanyTable().getTableName(), null, null);
            database.delete(new MessageAndChatPreferenceTable().getTableName(), null, null);
            // Pass false to keep the saved PreferenceData, e.g. when other tables are cleared but
            // settings should stay.
            if (deletePreferenceData) {
                database.delete(new PreferenceDataTable().getTableName(), null, null);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns observable list of acknowledgements
     *
     * @param alarmId id
     * @return acks for given alarm
     */
    public Observable<List<MessageAcknowledgement>> getAlarmAcknowledgements(final long alarmId) {
        DatabaseTable<MessageAcknowledgement> table = new MessageAcknowledgementTable();
        final String query = "SELECT * FROM " + table.getTableName() + " WHERE alarm_id = " + alarmId;
        return Observable.create((ObservableEmitter<List<MessageAcknowledgement>> emitter) -> {
            Cursor c = database.rawQuery(query, null);
            List<MessageAcknowledgement> list = cursorToList(table, c);
            c.close();
            emitter.onNext(list);
        });
    }

    /**
     * Delete one item from database table
     *
     * @param dbTable     database table
     * @param whereClause where clause (without the WHERE keyword)
     * @param whereArgs   where arguments
     * @return number of rows affected
     */
    public int deleteItem(DatabaseTable dbTable, String whereClause, String... whereArgs) {
        database.beginTransaction();
        int rowsAffected = -1;
        try {
            // Returns -1 only when the delete threw. Otherwise it is the number of rows removed,
            // which may be 0.
            rowsAffected = database.delete(dbTable.getTableName(), whereClause, whereArgs);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Timber.e(e, "Error deleting from %s", dbTable.getTableName());
        } finally {
            database.endTransaction();
        }
        return rowsAffected;
    }

    public int deleteItemsBetween(DatabaseTable dbTable, long newestArg, long eldestArg) {
        // Deletes primary keys in the inclusive range eldestArg..newestArg. For example, 120 and
        // 100 remove keys 100 to 120. If newestArg is below eldestArg, nothing matches.
        String whereClause = String.format("%1$s <=? AND %1$s >=?", dbTable.getPrimaryKeyColumn());
        String[] whereArgs = {String.valueOf(newestArg), String.valueOf(eldestArg)};
        int rowsAffected = -1;
        database.beginTransaction();
        try {
            rowsAffected = database.delete(dbTable.getTableName(), whereClause, whereArgs);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Timber.e(e, "Error deleting from %s", dbTable.getTableName());
        } finally {
            database.endTransaction();
        }
        return rowsAffected;
    }

    public void setChatMessagesDeleted(List<ChatMessage> messages) {
        // A null or empty list changes nothing.
        if (messages == null || messages.size() == 0) {
            return;
        }

        Long[] ids = new Long[messages.size()];
        for (int i = 0; i < messages.size(); i++) {
            ids[i] = messages.get(i).getId();
        }
        setChatMessagesDeleted(ids);
    }

    public void setChatMessagesDeleted(Long[] ids) {
        // Returning here keeps ids[0] from being read on an empty array.
        if (ids.length == 0) {
            return;
        }

        // Soft delete: rows stay, but text is cleared and deleted_at holds the time in unix
        // seconds. getChatAttachments skips rows whose deleted_at is not 0.
        ContentValues contentValues = new ContentValues();
        contentValues.put("deleted_at", new Date().getTime() / 1000);
        contentValues.put("text", "");
        StringBuilder where = new StringBuilder();
        where.append("id");
        where.append("=");
        where.append(ids[0]);

        // Builds one OR chain over all ids, e.g. {5, 7, 9} gives "id=5 OR id=7 OR id=9".
        for (int i = 1; i < ids.length; i++) {
            where.append(" OR ");
            where.append("id");
            where.append("=");
            where.append(ids[i]);
        }
        database.beginTransaction();
        database.update(new ChatMessageTable().getTableName(), contentValues, where.toString(), null);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    public void deleteCompanyChat() {
        // The company chat is the one whose id, group and user keys are all 0.
        deleteChat(0, 0, 0, 0);
    }

    public void deleteChat(long id, long group_id, long user_1_id, long user_2_id) {
        DatabaseTable chatTable = new ChatTable();
        ChatMessageTable chatMessageTable = new ChatMessageTable();

        database.beginTransaction();
        String sqlDeleteChatClause = "DELETE FROM " + chatTable.getTableName() + " WHERE "
                + "id = " + id + " AND "
                + "group_id = " + group_id + " AND "
                + "user1 = " + user_1_id + " AND "
                + "user2 = " + user_2_id;

        String sqlDeleteMessageClause = "DELETE FROM " + chatMessageTable.getTableName() + " WHERE "
                + "chat_id = " + id + " AND "
                + "group_id = " + group_id + " AND "
                + "user1 = " + user_1_id + " AND "
                + "user2 = " + user_2_id;

        String sqlGetAttachmentIds = "SELECT id FROM " + chatMessageTable.getTableName() + " WHERE "
                + "chat_id = " + id + " AND "
                + "group_id = " + group_id + " AND "
                + "user1 = " + user_1_id + " AND "
                + "user2 = " + user_2_id;

        // Attachments are found through the message rows, so they must be deleted before the
        // messages. The chat row goes last, and all three steps share one transaction.
        try {
            deleteAttachmentsForSqlClause(sqlGetAttachmentIds);
            database.execSQL(sqlDeleteMessageClause);
            database.execSQL(sqlDeleteChatClause);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Sets chat_status disabled to the alarms of given ids.
     *
     * @param alarm_ids array of alarm
     * @return number of alarms updated
     */
    public int disableChatFromMessages(long[] alarm_ids) {
        int rows = 0;
        // A null or empty array updates nothing and returns 0.
        if (alarm_ids != null && alarm_ids.length >= 1) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("chat_status", "disabled");
            StringBuilder buffer = new StringBuilder();
            buffer.append("id");
            buffer.append("=");
            buffer.append(alarm_ids[0]);
            for (int i = 1; i < alarm_ids.length; i++) {
                buffer.append(" OR ");
                buffer.append("id");
                buffer.append("=");
                buffer.append(alarm_ids[i]);
            }
            String selectionClause = buffer.toString();
            AlarmTable alarmTable = new AlarmTable();
            database.beginTransaction();
            rows = database.update(alarmTable.getTableName(), contentValues, selectionClause, null);
            database.setTransactionSuccessful();
            database.endTransaction();
        }
        return rows;
    }

    private void deleteAttachmentsForSqlClause(String sqlGetAttachmentIds) {
        Cursor cursor = database.rawQuery(sqlGetAttachmentIds, null);
        if (cursor.moveToFirst()) {
            AttachmentTable attachmentTable = new AttachmentTable();
            String sqlCommand;
            long chatMessageId;
            do {
                // The first column of each row is taken as the chat message id, and one DELETE
                // runs per row.
                chatMessageId = cursor.getLong(0);
                sqlCommand = "DELETE FROM " + attachmentTable.getTableName() + " WHERE chat_message_id = " + chatMessageId;
                database.execSQL(sqlCommand);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }


    public void saveAutoDownloadAttachmentForMessage(Alarm alarm, boolean enabled) {
        // Group and user keys are 0, so the preference row is keyed by message and company only.
        saveAutoDownloadAttachmentForItem(alarm.getId(), alarm.getCompanyId(), 0, 0, 0, enabled);
    }

    public void saveAutoDownloadAttachmentForChat(Chat chat, boolean enabled) {
        saveAutoDownloadAttachmentForItem(chat.getId(), chat.getCompanyId(), chat.getGroupId(), chat.getUser1(), chat.getUser2(), enabled);
    }

    public void saveAutoDownloadAttachmentForPreference(MessageAndChatPreference preference, boolean enabled) {
        saveAutoDownloadAttachmentForItem(preference.message_id, preference.company_id, preference.group_id, preference.user_1_id, preference.user_2_id, enabled);
    }

    public int getAutoDownloadAttachmentValueForMessage(Alarm alarm) {
        // Returns 1 or 0 as saved, or -1 when no preference row exists.
        return getAutoDownloadValueForItem(alarm, null);
    }

    public int getAutoDownloadAttachmentValueForChat(Chat chat) {
        return getAutoDownloadValueForItem(null, chat);
    }

    private void saveAutoDownloadAttachmentForItem(long message_id, long company_id, long group_id, long user_1_id, long user_2_id, boolean enabled) {
        ContentValues values = new ContentValues();
        values.put("auto_download_attachments", (enabled ? 1 : 0));

        String where = "message_id =? AND group_id =? AND user_1_id =? AND user_2_id =? AND company_id =?";
        String[] arguments = {String.valueOf(message_id), String.valueOf(group_id), String.valueOf(user_1_id), String.valueOf(user_2_id), String.valueOf(company_id)};
        database.beginTransaction();
        // The messages table only has a row to update for a real message id.
        if (message_id > 0) {
            database.update("messages", values, "id =?", new String[]{String.valueOf(message_id)});
        }
        // The same argument array serves both clauses because their placeholders are in the same
        // order. Here the chats id is bound to message_id.
        database.update("chats", values, "id =? AND group_id =? AND user1 =? AND user2 =? AND company_id =?",
                arguments);
        // Upsert: update the matching preference row, and insert one with all five key columns
        // only when no row matched.
        int updated = database.update("message_and_chat_preferences", values, where, arguments);
        if (updated < 1) {
            values.put("message_id", message_id);
            values.put("company_id", company_id);
            values.put("group_id", group_id);
            values.put("user_1_id", user_1_id);
            values.put("user_2_id", user_2_id);
            database.insert("message_and_chat_preferences", null, values);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    private int getAutoDownloadValueForItem(Alarm alarm, Chat chat) {
        return getPreferenceValueForItem(alarm, chat, "auto_download_attachments");
    }

    private int getPreferenceValueForItem(Alarm alarm, Chat chat, String column) {
        long id;
        Chat.ChatType type;
        if (alarm != null) {
            id = alarm.getId();
            type = Chat.ChatType.MESSAGE;
        } else if (chat != null) {
            id = chat.getId();
            type = chat.getType();
        } else {
            return -1;
        }
        String whereClause;
        // GROUP, ONE_TO_ONE and GENERAL are only reached with a non-null chat, because the alarm
        // branch always sets MESSAGE.
        switch (type) {
            case MESSAGE:
                whereClause = "message_id = " + id;
                break;
            case GROUP:
                whereClause = "group_id = " + chat.getGroupId();
                break;
            case ONE_TO_ONE:
                whereClause = "user_1_id = " + chat.getUser1() + " AND user_2_id = " + chat.getUser2();
                break;
            case GENERAL:
                // The company-wide row is the one whose message, group and user keys are all 0.
                // Without that, any row of the company could match.
                whereClause = "company_id = " + chat.getCompanyId()
                        + " AND message_id = 0 AND group_id = 0 AND user_1_id = 0 AND user_2_id = 0";
                break;
            default:
                return -1;
        }
        // Returns -1 when no row matches, when neither alarm nor chat is given, for an unknown
        // type, or when the query fails. Otherwise it returns the stored value, which is 1 or 0
        // for auto download. If both are given, the alarm wins.
        int value = -1;
        try (Cursor cursor = database.rawQuery("SELECT " + column + " FROM message_and_chat_preferences" +
                " WHERE " + whereClause, null)) {
            if (cursor.moveToNext()) {
                value = cursor.getInt(0);
            }
        } catch (Exception e) {
            Timber.w(e, "fetching auto download value failed");
        }
        return value;
    }

    /**
     * Returns muted items with time stamps.
     *
     * @return map of chat identifiers and their muted-until time (Date) from MessageAndChatPreferenceTable
     */
    public HashMap<Chat.Identifier, Date> getMutedChats() {
        // we are comparing with seconds (muted until time unix time from server is in seconds)
        long currentTimeMs = new Date().getTime() / 1000L;
        HashMap<Chat.Identifier, Date> map = new HashMap<>();
        MessageAndChatPreferenceTable table = new MessageAndChatPreferenceTable();
        try (Cursor cursor = database.rawQuery("SELECT * FROM message_and_chat_preferences" +
                " WHERE chat_muted_until > " + currentTimeMs, null)) {
            while (cursor.moveToNext()) {
                MessageAndChatPreference preference = table.parseCursor(cursor);
                map.put(new Chat.Identifier(preference.message_id, preference.user_1_id, preference.user_2_id,
                        preference.group_id, preference.company_id.longValue()), new Date(preference.chat_muted_until));
            }
        }
        return map;
    }

    /**
     * Insert given muted chats map to database.
     * Other items are set at muted_until = -1
     *
     * @param mutedChats mapping for muted chats
     * @see #getMutedChats()
     */
    public void putMutedChats(HashMap<Chat.Identifier, Date> mutedChats) {
        database.beginTransaction();
        ContentValues values = new ContentValues();
        // Every row is reset to -1 first, so chats missing from the map end up unmuted. Entries
        // with a null date keep that -1.
        values.put("chat_muted_until", -1);
        database.update("message_and_chat_preferences", values, null, null);
        for(Chat.Identifier identifier : mutedChats.keySet()) {
            Date muted = mutedChats.get(identifier);
            if(muted == null) {
                continue;
            }
            // The values are reused, so the reset field and key columns from the previous entry
            // must be cleared first.
            values.clear();
            // Stored in whole seconds: a Date of 90000 ms is written as 90.
            values.put("chat_muted_until", muted.getTime() / 1000L);
            String where = "message_id =? AND group_id =? AND user_1_id =? AND user_2_id =? AND company_id =?";
            String[] arguments = {identifier.messageIdString(), identifier.groupIdString(), identifier.user1String(),
                    identifier.user2String(), identifier.companyIdString()};
            int rows = database.update("message_and_chat_preferences", values, where, arguments);
            if(rows < 1) {
                values.put("message_id", identifier.messageId);
                values.put("company_id", identifier.companyId);
                values.put("group_id", identifier.groupId);
                values.put("user_1_id", identifier.user1);
                values.put("user_2_id", identifier.user2);
                database.insert("message_and_chat_preferences", null, values);
            }
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    public void saveListCompanies(List<ListCompany> companies) {
        // saveList does nothing until subscribed. There is no scheduler here, so the save runs on
        // the calling thread and saves all companies without the permission check.
        saveList(companies, false).subscribe(listCompany -> {}, throwable -> Timber.w(throwable));
    }

    public void removeNonListedCompanies(List<ListCompany> companies) {
        getTableAsList(new ListCompanyTable()).subscribe(list -> {
            for(ListCompany company : list) {
                // Matching relies on ListCompany.equals. Each removed row gets its own
                // transaction.
                if(!companies.contains(company)) {
                    remove(company);
                }
            }
        });
    }

    public Chat getChat(Chat chat) {
        String whereClause;
        switch (chat.getType()) {
            case MESSAGE:
                whereClause = "id = " + chat.getId();
                break;
            case GROUP:
                whereClause = "group_id = " + chat.getGroupId();
                break;
            case ONE_TO_ONE:
                whereClause = "user1 = " + chat.getUser1() + " AND user2 = " + chat.getUser2();
                break;
            case GENERAL:
                whereClause = "company_id = " + chat.getCompanyId();
                break;
            default:
                return null;
        }
        Chat dbChat = null;
        try (Cursor cursor = database.rawQuery("SELECT * FROM chats WHERE " + whereClause, null)) {
            // Only the first matching chat is used. Query errors are logged and give null.
            if (cursor.moveToNext()) {
                dbChat = (new ChatTable()).parseCursor(cursor);
                // fk_msg points at the chat's message row, which is loaded and attached here. It
                // is then cleared.
                if (dbChat.fk_msg != 0) {
                    dbChat.setMessage(getById(new ChatMessageTable(), dbChat.fk_msg));
                    dbChat.fk_msg = 0;
                }
            }
        } catch (Exception e) {
            Timber.w(e, "fetching chat failed");
        }
        return dbChat;
    }

    /**
     * Deletes all report URLs and names from alarms from database.
     */
    public void deleteAllReports() {
        Timber.d("Clearing reports from all saved alarms...");
        ContentValues values = new ContentValues();
        values.put("report_name", "");
        values.put("report_url", "");
        values.put("report_package_status", 0);
        values.put("report_package_status_names", "");
        // Runs without a transaction and clears the report fields on every alarm row.
        int rows = database.update(new AlarmTable().getTableName(), values, null, null);
        Timber.d("Cleared reports from %d alarms!", rows);
    }
}
