/*
 * Keeps the in-memory chat list that the base service holds in mList (with mOthers as a second
 * lookup source), fills it from the backend or the local database, and writes it back. Network
 * results arrive through DataRunnable callbacks that either replace the list (first page,
 * refresh), append to it (next page) or merge into it (getHead). A local "update_chat" broadcast
 * triggers refresh, which answers with "update_chat_list". Muted chats live in a map of identifier
 * to end date that stays null until readSilencedChats finishes, so that call must come before
 * silenceChat, isChatSilenced or clearSilencedChats. Topics, deletion and attachment download talk
 * to the backend directly and report back on the main thread.
 */
package eu.valtavik.sapporo.data_services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.Alarm;
import eu.valtavik.sapporo.data.database.ChatTable;
import eu.valtavik.sapporo.data.database.DatabaseHelper;
import eu.valtavik.sapporo.data.model.Attachment;
import eu.valtavik.sapporo.data.model.Chat;
import eu.valtavik.sapporo.data.model.ChatMessage;
import eu.valtavik.sapporo.data.model.RequestModels.ConversationRequestModel;
import eu.valtavik.sapporo.data.model.RequestModels.CreateChatTopicRequest;
import eu.valtavik.sapporo.data.model.RequestModels.DeleteConversationsRequest;
import eu.valtavik.sapporo.data.model.RequestModels.DeleteConversationsRequest.ConversationIdItem;
import eu.valtavik.sapporo.data.model.RequestModels.GetChatMessageListRequest;
import eu.valtavik.sapporo.data.model.RequestModels.GetChatTopicRequest;
import eu.valtavik.sapporo.data.model.ResponseModels.ConversationResponseModel;
import eu.valtavik.sapporo.data.model.Topic;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.workers.AttachmentLoaderWorker;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import timber.log.Timber;

/**
 * Conversation chat data service.
 */
public class ConversationDataService extends DataService<Chat, ConversationRequestModel, ConversationResponseModel> {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile ConversationDataService instance = null;

    /**
     * Broadcast receiver for the push notification data update.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Goes through refresh, so a push that arrives while a load is in progress is skipped
            // by its loading guard.
            refresh(context);
        }
    };

    /**
     * Besides listening for "update_chat", compares the stored time of the last received chat
     * message with the time the listener was last unregistered. A newer message means a push was
     * missed while nobody listened, so the marker is updated and the list is reloaded once.
     */
    public void registerPushListener(final Context c) {
        LocalBroadcastManager.getInstance(c).registerReceiver(
                mBroadcastReceiver, new IntentFilter("update_chat"));
        Timber.d("Chat push listener registered.");
        // Check if we received message while last push listener was unregistered
        if (PreferencesHelper.getChatMessageReceived(c) > PreferencesHelper.getChatlistListenerUnregistered(c)) {
            PreferencesHelper.setChatlistListenerUnregistered(c);
            refresh(c);
        }
    }

    public void unregisterPushListener(final Context c) {
        LocalBroadcastManager.getInstance(c).unregisterReceiver(mBroadcastReceiver);
        Timber.d("Chat push listener unregistered.");
        // The stored time is what registerPushListener later compares against to detect messages
        // that came in meanwhile.
        PreferencesHelper.setChatlistListenerUnregistered(c);
    }

    /**
     * The outer null check skips the lock once the instance exists, and the inner check stops two
     * threads that both saw null from creating two instances.
     */
    public static ConversationDataService getInstance() {
        if (instance == null) {
            synchronized (ConversationDataService.class) {
                if (instance == null) instance = new ConversationDataService();
            }
        }
        return instance;
    }

    /**
     * Iterates through currently loaded chats and, if they match,
     * updates the auto-download setting
     */
    public void updateAutoDownloadValueForMessageChat(long chatId, boolean enabled) {
        // Only mList is scanned, not mOthers, and there is no break, so every loaded chat with
        // that id is updated.
        for (Chat chat : mList) {
            if (chat != null && chat.getId() == chatId) {
                chat.setAutoDownloadAttachments(enabled);
            }
        }
    }

    /**
     * @param chatIdentifier the chat identifier; the first set id (message, group, users, company) is used
     */
    public boolean isAutoDownloadAttachmentsEnabled(Chat.Identifier chatIdentifier) {
        Chat chat = null;
        // contains a message chat identifier, try to get chat object
        if (chatIdentifier.messageId > 0) {
            // create is false, so an unknown chat yields null and the default below instead of a
            // new placeholder.
            chat = getChat(chatIdentifier.messageId, false);
        }
        // contains a group chat identifier, try to get chat object
        else if (chatIdentifier.groupId > 0) {
            // Null context makes getGroupChat return null instead of building a new chat.
            chat = getGroupChat(chatIdentifier.groupId, null, null);
        }
        // contains a private chat identifier, try to get chat object
        else if (chatIdentifier.user1 > 0 && chatIdentifier.user2 > 0) {
            chat = getChat(chatIdentifier.user1, chatIdentifier.user2, false, "");
        }
        // contains a company chat identifier, try to get chat object
        else if (chatIdentifier.companyId > 0) {
            // The company case ignores companyId and looks up the chat whose id is 0.
            chat = getChat(0, false);
        }
        // can't search for chat without any proper identifiers
        if (chat == null) {
            Timber.w("Chat not found!");
            return false; // default, disabled auto-download
        }
        return chat.isAutoDownloadAttachments();
    }

    @Override
    protected ConversationRequestModel getLoadFromNetworkRequest() {
        // The first page carries only the keyword filter, so the backend's own start and count
        // apply.
        ConversationRequestModel result = new ConversationRequestModel();
        result.setKeywords(mKeywords);
        return result;
    }

    @Override
    protected DataRunnable<ConversationResponseModel> getLoadFromNetworkResponseRunnable() {
        final DataRunnable<ConversationResponseModel> result = new DataRunnable<>();
        result.setRunnable(() -> {
            // A first-page load replaces the whole list before the new chats are appended and
            // stored.
            clear();
            addChats(result.mData.list(), true);
        });
        return result;
    }

    @Override
    protected ConversationRequestModel getLoadMoreFromNetworkRequest() {
        ConversationRequestModel result = new ConversationRequestModel();
        // Offset of the next page: with gotNull set, one loaded entry is not counted, e.g. 20
        // loaded chats give start 19, otherwise 20.
        result.setStart(count() - (gotNull ? 1 : 0));
        result.setKeywords(mKeywords);
        return result;
    }

    @Override
    protected DataRunnable<ConversationResponseModel> getLoadMoreFromNetworkResponseRunnable() {
        final DataRunnable<ConversationResponseModel> result = new DataRunnable<>();
        result.setRunnable(() -> addChats(result.mData.list(), true));
        return result;
    }

    @Override
    protected Observable<ConversationResponseModel> getObservable(ConversationRequestModel requestModel) {
        // Before the response is emitted, each chat's auto-download flag is read from the sqlite
        // row; a stored value of 1 turns it on, any other value leaves the flag as the backend
        // sent it. The per-chat stream is collected back into a list in the same order and set
        // into the response, so the response runnables see the updated chats.
        return client.getApi().getChatList(requestModel)
                .flatMap(responseModel -> Observable.fromIterable(responseModel.list())
                        .map(chat -> {
                            // update auto-download value from sqlite row
                            try {
                                // check if auto-download is enabled for this chat
                                if (mDatabaseHelper.getAutoDownloadAttachmentValueForChat(chat) == 1) {
                                    chat.setAutoDownloadAttachments(true);
                                }
                            } catch (Exception e) {
                                // A failed lookup for one chat is only logged, so it does not fail
                                // the whole list load.
                                Timber.w(e, "error getting auto download value");
                            }
                            return chat;
                        })
                        .toList()
                        .toObservable()
                        .flatMap(chats -> {
                            responseModel.setChats(chats);
                            return Observable.just(responseModel);
                        }));
    }

    /**
     * Appends without checking for duplicates; full reloads call clear first. Passing false skips
     * writing rows that were just read from the database.
     */
    private void addChats(List<Chat> chats, boolean saveToDBIfNeeded) {
        mList.addAll(chats);
        if (saveToDBIfNeeded) saveListToDatabaseIfAllowed(chats);
    }

    /**
     * Mute end date per chat identifier. The field is volatile because readSilencedChats assigns
     * it from a background thread.
     */
    private volatile HashMap<Chat.Identifier, Date> silencedChats = null;

    private void saveSilencedChats(Context c) {
        // The copy is taken on the calling thread, so the background write never iterates the live
        // map while it is being changed.
        HashMap<Chat.Identifier, Date> snapshot = new HashMap<>(silencedChats);
        AsyncTask.execute(() -> {
            DatabaseHelper db = DatabaseHelper.getInstance(c);
            db.putMutedChats(snapshot);
        });
    }

    public void readSilencedChats(Context c) {
        AsyncTask.execute(() -> {
            DatabaseHelper db = DatabaseHelper.getInstance(c);
            // The whole map reference is swapped once the database read finishes.
            silencedChats = db.getMutedChats();
        });
    }

    /**
     * Does nothing until the mutes have been read. Expired keys are collected first and removed
     * afterwards, since removing while iterating keySet would throw
     * ConcurrentModificationException; the database is only written when something was removed.
     */
    public void clearExpiredMutes(Context context) {
        if (silencedChats != null) {
            Date now = new Date();
            List<Chat.Identifier> removee = new ArrayList<>();
            for (Chat.Identifier i : silencedChats.keySet()) {
                // after is strict, so a mute ending exactly now still counts as active here.
                if (now.after(silencedChats.get(i)))
                    removee.add(i);
            }
            if (!removee.isEmpty()) {
                for (Chat.Identifier i : removee) {
                    silencedChats.remove(i);
                }
                saveSilencedChats(context);
            }
        }
    }

    public void silenceChat(Chat c, Date until, Context context) {
        // A null or already past end date unmutes the chat; either way the result is persisted.
        if (until == null || until.before(new Date()))
            silencedChats.remove(c.identifier());
        else
            silencedChats.put(c.identifier(), until);
        saveSilencedChats(context);
    }

    public boolean isChatSilenced(Chat chat) {
        return isChatSilenced(chat.identifier());
    }

    public boolean isChatSilenced(Chat.Identifier chat) {
        // An expired entry is dropped on lookup, but only in memory; the stored copy changes on
        // the next saveSilencedChats.
        Date d = silencedChats.get(chat);
        if (d == null)
            return false;
        if (d.before(new Date())) {
            silencedChats.remove(chat);
            return false;
        }
        return true;
    }

    public void clearSilencedChats() {
        // Clears the in-memory map only; nothing is written to the database.
        silencedChats.clear();
    }

    /**
     * Fetches the 5 newest chats and merges them into the current list instead of replacing it,
     * leaving later pages untouched. Like refresh, it returns at once while a load is marked in
     * progress.
     */
    public void getHead() {
        if (loading) return;
        loading = true;

        ConversationRequestModel request = new ConversationRequestModel();
        request.setCount(5);

        DataRunnable<ConversationResponseModel> r = new DataRunnable<ConversationResponseModel>();
        r.setRunnable(() -> {
            List<Chat> chats = r.mData.list();
            // A response without a list leaves the chats unchanged and writes nothing.
            if (chats == null) return;
            // merge received data in list
            for (Chat c : chats) {
                merge(c);
            }
            saveListToDatabaseIfAllowed(chats);
        });

        fetchFromNetwork(request, r);
    }

    private void merge(Chat c) {
        merge(c, mList);
    }

    /**
     * Replaces the chat with the same identifier at its current position. An unknown chat goes to
     * index 0 if it is GENERAL or the list is empty, otherwise to index 1, so a GENERAL chat held
     * at the top stays first.
     */
    private void merge(Chat chat, List<Chat> list) {
        int idx = -1;
        for (Chat c : list)
            if (c != null)
                if (chat.identifier().equals(c.identifier())) {
                    // The index is taken so the replacement below keeps the chat at its current
                    // position.
                    idx = list.indexOf(c);
                    break;
                }
        if (idx < 0) {
            // Example: [GENERAL, A, B] with unknown non-GENERAL chat C gives [GENERAL, C, A, B];
            // [A, B] gives [A, C, B], since index 1 is used whenever the list is not empty.
            list.add(chat.getType() == Chat.ChatType.GENERAL || list.isEmpty() ? 0 : 1, chat);
            return;
        }
        list.remove(idx);
        list.add(idx, chat);
    }

    /**
     * @param c context used to create broadcast
     */
    private void refresh(final Context c) {
        // Guards against overlapping loads; the list is reloaded in one request sized to what is
        // already shown.
        if (loading) {
            return;
        }
        loading = true;

        ConversationRequestModel requestModel = new ConversationRequestModel();
        // e.g. 20 loaded chats request 21, or 20 when gotNull is set.
        requestModel.setCount(count() + (gotNull ? 0 : 1));
        requestModel.setKeywords(mKeywords);

        DataRunnable<ConversationResponseModel> r = new DataRunnable<ConversationResponseModel>();
        r.setRunnable(() -> {
            // Replaces the list with the response and stores it, then tells local listeners
            // through "update_chat_list" that they can redraw.
            clear();
            List<Chat> chats = r.mData.list();
            mList.addAll(chats);
            saveListToDatabaseIfAllowed(chats);
            Intent i = new Intent("update_chat_list");
            LocalBroadcastManager.getInstance(c).sendBroadcast(i);
        });

        fetchFromNetwork(requestModel, r);
    }

    /**
     * Searches mList, then mOthers, and returns the first chat with that group id. With no match,
     * a null context returns null; otherwise Chat.make builds a chat with the given name that this
     * method does not add to either list.
     */
    public Chat getGroupChat(long id, Context c, String name) {
        for (Chat chat : mList) {
            if (chat != null)
                if (chat.getGroupId() == id) {
                    return chat;
                }
        }
        for (Chat chat : mOthers) {
            if (chat != null)
                if (chat.getGroupId() == id) {
                    return chat;
                }
        }
        if(c == null)
            return null;
        return Chat.make(c, null, 0, 0, 0, id, name);
    }

    /**
     * Shortcut that lets Chat.make build a chat when none is loaded.
     */
    public Chat getChat(long id) {
        return getChat(id, true);
    }

    public Chat getChat(long id, boolean create) {
        for (Chat chat : mList) {
            if (chat != null)
                if (chat.getId() == id) {
                    return chat;
                }
        }
        for (Chat chat : mOthers) {
            if (chat != null)
                if (chat.getId() == id) {
                    return chat;
                }
        }
        // The new chat is not added to mList or mOthers.
        if (create)
            return Chat.make(id);

        return null;
    }

    public Chat getChat(long u1, long u2, String name) {
        return getChat(u1, u2, true, name);
    }

    /**
     * Matches the user pair in order, so (u1, u2) does not find a chat stored as (u2, u1).
     */
    public Chat getChat(long u1, long u2, boolean create, String name) {
        for (Chat chat : mList) {
            if (chat != null)
                if (chat.getUser1() == u1 && chat.getUser2() == u2) {
                    return chat;
                }
        }
        for (Chat chat : mOthers) {
            if (chat != null)
                if (chat.getUser1() == u1 && chat.getUser2() == u2) {
                    return chat;
                }
        }
        if (create)
            return Chat.make(u1, u2, name);

        return null;
    }

    public Chat getChat(Alarm m) {
        // Looks for a loaded chat with the alarm's id before building one from the alarm itself.
        Chat chat = getChat(m.getId(), false);
        if (chat != null)
            return chat;

        return Chat.make(m);
    }

    /**
     * Sets the newest message on the matching chat and moves it to the top, or to index 1 when a
     * GENERAL chat already heads the list and this chat is not GENERAL.
     */
    public void updateLastRead(Chat c, ChatMessage message) {
        for (int i = 0; i < mList.size(); i++) {
            Chat chat = mList.get(i);
            if (chat != null) {
                if (chat.identifier().equals(c.identifier())) {
                    chat.setMessage(message);
                    // Example: [GENERAL, A, B] with B updated gives pos 1 and [GENERAL, B, A]; [A,
                    // B] with B updated gives pos 0 and [B, A].
                    int pos = (mList.get(0).getType() == Chat.ChatType.GENERAL && c.getType() != Chat.ChatType.GENERAL) ? 1 : 0;
                    if (i != pos) {
                        mList.remove(i);
                        mList.add(pos, chat);
                    }
                }
            }
        }
    }

    /**
     * Group chats are addressed by group id, all others by chat id. The listener receives the
     * first topic or null when there is none, on the main thread.
     */
    public void getTopic(Chat chat, TopicListener l) {
        long id;
        boolean group;
        if (chat.getType() == Chat.ChatType.GROUP) {
            group = true;
            id = chat.getGroupId();
        } else {
            group = false;
            id = chat.getId();
        }

        client.getApi().getTopics(new GetChatTopicRequest(id, group))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                            l.gotTopic(response.getTopics().isEmpty() ? null : response.getTopics().get(0));
                        },
                        throwable -> {
                            l.gotTopicError(throwable);
                        });

    }

    /**
     * The response body is ignored: success reports null to createTopicStatus, failure reports the
     * throwable.
     */
    public void createTopic(Chat chat, String text, TopicListener l) {
        long id;
        boolean group;
        if (chat.getType() == Chat.ChatType.GROUP) {
            group = true;
            id = chat.getGroupId();
        } else {
            group = false;
            id = chat.getId();
        }
        client.getApi().createTopic(new CreateChatTopicRequest(id, text, group))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                            l.createTopicStatus(null);
                        },
                        throwable -> {
                            l.createTopicStatus(throwable);
                        });

    }

    /**
     * Reads chats filtered by the keywords on the name column, then sorts them with Chat's own
     * ordering, so the "id DESC" query order is not the final order. Passing false to addChats
     * avoids writing the same rows back.
     */
    @Override
    protected void readFromDatabase() {
        mDatabaseHelper
                .getTableAsList(new ChatTable(), "id DESC", mKeywords, "name")
                .subscribe(chats -> {
                    clear();
                    addChats(chats, false);
                    Collections.sort(mList);
                    loading = false;
                    usingLocalData = true;
                    onFinished(true);
                }, throwable -> {
                    loading = false;
                    Timber.w(throwable.getLocalizedMessage());
                    onError(throwable);
                });
    }

    /**
     * Only the first chat with a matching identifier is reset.
     */
    public void clearUnread(Chat c) {
        Chat.Identifier ci = c.identifier();
        List<Chat> list = getList();

        for (Chat chat : list) {
            if (chat != null)
                if (ci.equals(chat.identifier())) {
                    chat.setUnread(0);
                    break;
                }
        }
    }

    /**
     * The ids are message ids, matched against each loaded chat's newest message; each id marks at
     * most one chat.
     */
    public void markDeleted(Long[] ids, long deleted_at) {
        for (long id : ids) {
            for (Chat chat : mList) {
                if (chat == null || chat.getMessage() == null)
                    continue;
                if (id == chat.getMessage().getId()) {
                    chat.getMessage().setDeleted_at(deleted_at);
                    break;
                }
            }
        }
    }

    /**
     * Removes each conversation from the database and from both in-memory lists. The chat is
     * looked up by group id first, then message id, then the user pair.
     */
    public void deleteConversationLocallyByIds(Context c, List<ConversationIdItem> ids) {
        for (ConversationIdItem id : ids) {
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(c);
            dbHelper.deleteChat(id.message_id, id.group_id, id.user1_id, id.user2_id);

            Chat local_chat = null;
            if (id.group_id > 0)
                local_chat = getGroupChat(id.group_id, null, null);
            else if (id.message_id > 0)
                local_chat = getChat(id.message_id);
            else if (id.user1_id > 0)
                local_chat = getChat(id.user1_id, id.user2_id, null);

            if (local_chat != null) {
                mList.remove(local_chat);
                mOthers.remove(local_chat);
            }
        }
    }

    /**
     * Null entries are removed from the caller's list in place. An empty list sends no request.
     */
    public void delete(Context c, List<Chat> chats) {
        while (chats.remove(null)) ;
        if (chats.size() == 0) return;
        Chat[] chat_array = chats.toArray(new Chat[chats.size()]);
        client.getApi().deleteConversations(new DeleteConversationsRequest(chat_array))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        response -> {
                            // Without a context, neither the local data nor the listeners are
                            // updated.
                            if (c == null) {
                                return;
                            }
                            // Starts from every requested chat and drops those the server reports
                            // as not found or with value errors; List.remove matches them by
                            // equals.
                            ArrayList<ConversationIdItem> conversationIdItems = new ArrayList<>();
                            for (Chat chat : chat_array) {
                                conversationIdItems.add(new ConversationIdItem(chat));
                            }

                            if (response.not_found_chats != null && response.not_found_chats.length > 0) {
                                for (ConversationIdItem item : response.not_found_chats) {
                                    conversationIdItems.remove(item);
                                }
                            }

                            if (response.value_error_chats != null && response.value_error_chats.length > 0) {
                                for (ConversationIdItem item : response.value_error_chats) {
                                    conversationIdItems.remove(item);
                                }
                            }

                            // An error shows the "none can be removed" message and takes
                            // precedence over a warning.
                            if (!TextUtils.isEmpty(response.getError())) {
                                new Handler(Looper.getMainLooper()).post(() ->
                                        Toast.makeText(c, c.getString(R.string.none_chats_cant_be_removed), Toast.LENGTH_SHORT).show());
                            } else if (!TextUtils.isEmpty(response.getWarning())) {
                                new Handler(Looper.getMainLooper()).post(() ->
                                        Toast.makeText(c, c.getString(R.string.some_chats_cant_be_removed), Toast.LENGTH_SHORT).show());
                            }

                            // Nothing left to remove locally, so no broadcast is sent.
                            if (conversationIdItems.size() == 0) {
                                return;
                            }

                            deleteConversationLocallyByIds(c, conversationIdItems);
                            // Listeners of "remote_chat_delete" get the ids actually removed under
                            // "id_extras".
                            Intent i = new Intent("remote_chat_delete")
                                    .putParcelableArrayListExtra("id_extras", conversationIdItems);
                            LocalBroadcastManager.getInstance(c).sendBroadcast(i);
                        },
                        throwable -> {
                            // Failures show a message when a context exists and are passed to the
                            // base error handler.
                            if (c != null)
                                Toast.makeText(c, c.getString(R.string.error_deleting_chats), Toast.LENGTH_SHORT).show();
                            Timber.e("Error deleting messages: " + throwable.getMessage());
                            onError(throwable);
                        },
                        () -> {
                            Timber.d("Message delete success!");
                            onFinished();
                        }
                );
    }

    /**
     * First searches the local database for the given chat,
     * if no data is there yet, then this function will exit.
     */
    public void downloadAttachmentsIfNeeded(Context c, Chat chat, boolean isRefresh) {
        Chat localChat = DatabaseHelper.getInstance(c).getChat(chat);
        if (localChat == null) {
            Timber.w("Chat null in database, NOT downloading attachments ...");
            return;
        }
        // A refresh fetches without changing the read state; otherwise all fetched messages are
        // marked read.
        GetChatMessageListRequest.LastReadMode lastReadMode = isRefresh
                ? GetChatMessageListRequest.LastReadMode.never
                : GetChatMessageListRequest.LastReadMode.set_all_read;
        // execute request to backend and download unread attachments
        Observable.just(localChat)
                // make sure chat data is added to database
                .flatMap(ch -> {
                    if (ch == null)
                        DatabaseHelper.getInstance(c).saveObject(chat);
                    // Wrapped in Optional because RxJava does not allow null items and a chat may
                    // have no stored messages yet.
                    return Observable.just(Optional.ofNullable(DatabaseHelper.getInstance(c).getNewestChatMessage(chat.getId(), chat.getUser1(), chat.getUser2(), chat.getGroupId())));
                })
                .flatMap(newestMessage -> {
                    GetChatMessageListRequest request;
                    // load messages from backend from latest date in db
                    if (newestMessage.isPresent()) {
                        // With a stored message, only messages newer than its id are requested;
                        // otherwise the initial page.
                        request = GetChatMessageListRequest.getNew(chat, newestMessage.get().getId(), lastReadMode);
                        // load initial messages
                    } else {
                        request = GetChatMessageListRequest.getInitial(chat, lastReadMode);
                    }
                    return client.getApi().getChatMessageList(request);
                })
                // make sure received chat messages are saved to database
                .map(chatMessageList -> {
                    // Messages are stored before the switch to the main thread, so the database
                    // write happens on the thread the API call emits on.
                    mDatabaseHelper.saveChatMessages(chat, chatMessageList.getMessages());
                    return chatMessageList;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(chatMessageList -> {
                    // add all attachments contained in chat response
                    ArrayList<Attachment> attachments = new ArrayList<>();
                    // Every returned message with an attachment is collected, and the worker is
                    // started even when the list is empty.
                    for (ChatMessage m : chatMessageList.getMessages()) {
                        if (m.getAttachment() != null) attachments.add(m.getAttachment());
                    }
                    // start attachment loader worker with given attachment list
                    AttachmentLoaderWorker.start(c, attachments);
                }, throwable -> {
                    // catch errors during download here
                    Timber.w(throwable, "Downloading attachments failed");
                });
    }

    /**
     * First converts messageChat to chat object, then starts download attachments for that chat
     */
    public void downloadAttachmentsForMessageChatIfNeeded(Context c, Alarm messageChat, boolean isRefresh) {
        // Builds a chat from the alarm's id and company id, with the other three ids set to 0, and
        // carries over its title and auto-download flag.
        Chat chat = new Chat(messageChat.getId(), messageChat.getCompanyId(), 0, 0, 0);
        chat.setName(messageChat.getTitle());
        chat.setAutoDownloadAttachments(messageChat.isAutoDownloadAttachments());
        downloadAttachmentsIfNeeded(c, chat, isRefresh);
    }

    /**
     * True as soon as one loaded chat allows its messages to expire.
     */
    public boolean canChatMessagesExpire() {
        List<Chat> chats = getList();
        for (Chat chat : chats) {
            if (chat != null && chat.canMessagesExpire())
                return true;
        }
        return false;
    }

    /**
     * Blanks the text and sender of each expired newest message in memory, then marks those
     * messages deleted in the database. With a null context the in-memory change still happens but
     * nothing is stored.
     */
    public void clearExpiredNewestMessages(final Context c) {
        List<ChatMessage> messages = new ArrayList<>();
        List<Chat> chats = getList();
        for (Chat chat : chats) {
            if (chat != null && chat.getMessage() != null && chat.isNewestMessageExpired(c)) {
                chat.getMessage().setText("");
                chat.getMessage().setSender("");
                chat.getMessage().setSender_id(0);
                messages.add(chat.getMessage());
            }
        }
        if (c != null)
            DatabaseHelper.getInstance(c).setChatMessagesDeleted(messages);
    }

    /**
     * getTopic and createTopic call these on the main thread; createTopicStatus receives null on
     * success.
     */
    public interface TopicListener {
        void gotTopic(Topic topic);

        void gotTopicError(Throwable error);

        void createTopicStatus(Throwable error);
    }
}
