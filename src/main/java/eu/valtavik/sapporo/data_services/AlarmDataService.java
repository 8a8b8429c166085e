/*
 * Keeps the alarm (message) lists of a generic DataService in step with the REST API and the local
 * database. mList holds one entry per thread, which is the newest alarm of that thread. mOthers
 * holds thread roots that a newer reply has replaced, and alarms that upsert could not place in
 * mList. Network pages pass through getObservable, which merges stored auto-download choices, and
 * then through response runnables that clear or extend the lists via addAlarms. Lookups search
 * both lists before an optional single-id fetch. An "update_chat" local broadcast triggers
 * refresh, and every onFinished sends pending received states.
 */
package eu.valtavik.sapporo.data_services;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.valtavik.sapporo.app.SecappApplication;
import eu.valtavik.sapporo.data.Alarm;
import eu.valtavik.sapporo.data.database.DatabaseClass;
import eu.valtavik.sapporo.data.database.DatabaseHelper;
import eu.valtavik.sapporo.data.model.Attachment;
import eu.valtavik.sapporo.data.model.MessageAcknowledgement;
import eu.valtavik.sapporo.data.model.RequestModels.AlarmRequestModel;
import eu.valtavik.sapporo.data.model.RequestModels.DeleteAlarmsRequest;
import eu.valtavik.sapporo.data.model.RequestModels.GetAcknowledgementsRequest;
import eu.valtavik.sapporo.data.model.RequestModels.RequestSetReceived;
import eu.valtavik.sapporo.data.model.RequestModels.UpdateResponseRequestModel;
import eu.valtavik.sapporo.data.model.ResponseModels.AlarmResponseModel;
import eu.valtavik.sapporo.data.model.ResponseModels.MessageAcknowledgementListContainer;
import eu.valtavik.sapporo.location.LocationPreferences;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.utils.ListUtils;
import eu.valtavik.sapporo.rest.RetrofitClient;
import eu.valtavik.sapporo.workers.AttachmentLoaderWorker;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

public class AlarmDataService extends DataService<Alarm, AlarmRequestModel, AlarmResponseModel> {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile AlarmDataService instance = null;
    private NotificationManager notificationManager =
            (NotificationManager) SecappApplication.get().getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * sendResponse calls this with null on success and with the Throwable on failure.
     */
    public interface ResponseListener{
        void responseListenerCallback(Throwable error);
    }

    /**
     * Registered only for "update_chat" in registerPushListener, so any such broadcast reloads the
     * list.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from building two instances.
     */
    public static AlarmDataService getInstance() {
        if (instance == null) {
            synchronized (AlarmDataService.class) {
                if(instance == null) {
                    instance = new AlarmDataService();
                }
            }
        }
        return instance;
    }

    // constructor is used only in getInstance()
    private AlarmDataService() {
    }

    /**
     * Passes timestamp 0, which leaves the stored ack timestamp untouched, because the overload
     * applies only positive values.
     */
    public void updateAcknowledgementCounts(long alarmId, int okCount, int nokCount, int notAvailableCount) {
        updateAcknowledgementCounts(alarmId, okCount, nokCount, notAvailableCount, 0);
    }

    /**
     * getWithId(id) searches memory only, so counts for an alarm that is not loaded are dropped
     * without error. The changed alarm is persisted only if local saving is enabled for its
     * company.
     */
    public void updateAcknowledgementCounts(long alarmId, int okCount, int nokCount, int notAvailableCount, long ackCountTimestamp) {
        Alarm alarm = getWithId(alarmId);
        if(alarm == null) return;
        alarm.setOkAckCount(okCount);
        alarm.setNokAckCount(nokCount);
        alarm.setNaAckCount(notAvailableCount);
        if(ackCountTimestamp > 0)
            alarm.setAckCountTimestamp(ackCountTimestamp);
        saveAlarmToDb(alarm);
    }

    /**
     * The eight-count variant writes each count to the setter in its own position: seenCount to
     * setMessageAckCount, notAvailableCount to setNoResponseAckCount, ignoredCount to
     * setSentAckCount and errorCount to setNotSentAckCount.
     */
    public void updateAcknowledgementCounts(long id, int okCount, int nokCount, int seenCount, int notAvailableCount, int ignoredCount, int errorCount, long ackCountTimestamp) {
        Alarm alarm = getWithId(id);
        if(alarm == null) return;
        alarm.setOkAckCount(okCount);
        alarm.setNokAckCount(nokCount);
        alarm.setMessageAckCount(seenCount);
        alarm.setNoResponseAckCount(notAvailableCount);
        alarm.setSentAckCount(ignoredCount);
        alarm.setNotSentAckCount(errorCount);
        if(ackCountTimestamp > 0)
            alarm.setAckCountTimestamp(ackCountTimestamp);
        saveAlarmToDb(alarm);
    }




     /**
      * Returns the highest-id alarm in the subtree as a running maximum, because each child's
      * result is compared with the current best, not with the root. Example: root 10 has children
      * 12 and 11, and 11 has child 15. Child 12 beats 10, then the subtree of 11 yields 15, which
      * beats 12, so the result is 15.
      */
     private Alarm getYoungestChild(Alarm message) {
        Alarm tmpYoungestChild;

        for (Alarm childMessage : message.getChildren()) {
            tmpYoungestChild = getYoungestChild(childMessage);
            if (tmpYoungestChild.getId() > message.getId()) {
                message = tmpYoungestChild;
            }
        }

        return message;
    }

    @Override
    protected Observable<AlarmResponseModel> getObservable(AlarmRequestModel requestModel) {
        // Each alarm is completed in order before the same response object is re-emitted with the
        // rebuilt list.
        return client.getApi().getAlarms(requestModel)
                     .flatMap(response -> {

                         // Save auto download value from local storage.
                         return Observable.fromIterable(response.list())
                                          .map(message -> {
                                              try {
                                                  // A stored value of 1 means auto-download is on and
                                                  // -1 means no choice is stored. Any other value
                                                  // leaves the flag as the server sent it.
                                                  int autoDownloadValueFromStorage = mDatabaseHelper.getAutoDownloadAttachmentValueForMessage(
                                                          message);
                                                  // Example: the message default is true and nothing
                                                  // is stored (-1). The flag is set and true is saved,
                                                  // so later loads read 1 and no longer depend on the
                                                  // default.
                                                  boolean isGlobalDefaultValueTrue =
                                                          message.isAutoDownloadAttachmentsDefault()
                                                          && autoDownloadValueFromStorage == -1;
                                                  if (autoDownloadValueFromStorage == 1
                                                      || isGlobalDefaultValueTrue) {
                                                      message.setAutoDownloadAttachments(true);
                                                      if (isGlobalDefaultValueTrue)
                                                          mDatabaseHelper.saveAutoDownloadAttachmentForMessage(
                                                                  message, true);
                                                  }
                                              }
                                              catch (Exception e) {
                                                  // A database failure only skips the auto-download
                                                  // merge; the alarm still reaches the list.
                                                  Timber.w(e, "error getting auto download value");
                                              }
                                              // Outside the try, so every alarm gets the
                                              // response's ack timestamp even when the database
                                              // read failed.
                                              message.setAckCountTimestamp(response.getAckCountTimestamp());
                                              return message;
                                          })
                                          .toList()
                                          .toObservable()

                                          .flatMap((Function<List<Alarm>,
                                                  Observable<AlarmResponseModel>>) alarms -> {
                                              response.setMessages(alarms);
                                              return Observable.just(response);
                                          });
                     });
    }

    @Override
    protected AlarmRequestModel getLoadFromNetworkRequest() {
        // First-page request filtered by the current keywords.
        AlarmRequestModel request = new AlarmRequestModel(SecappApplication.get());
        request.setKeywords(mKeywords);
        return request;
    }

    @Override
    protected DataRunnable<AlarmResponseModel> getLoadFromNetworkResponseRunnable() {
        final DataRunnable<AlarmResponseModel> runnable = new DataRunnable<>();
        // A full load replaces the lists. The runnable reads mData when it runs, so the response
        // must be stored there before it executes.
        runnable.setRunnable(() -> {
            clear();
            addAlarms(runnable.mData.getMessages());
        });
        return runnable;
    }

    @Override
    protected AlarmRequestModel getLoadMoreFromNetworkRequest() {
        // The offset is the number of loaded entries, one less when gotNull is set. Example: 20
        // entries with gotNull gives 19.
        AlarmRequestModel request = new AlarmRequestModel(SecappApplication.get(),
                mList.size() - (gotNull ? 1 : 0));
        request.setKeywords(mKeywords);
        return request;
    }

    @Override
    protected DataRunnable<AlarmResponseModel> getLoadMoreFromNetworkResponseRunnable() {
        final DataRunnable<AlarmResponseModel> runnable = new DataRunnable<>();
        // Appends the next page without clearing.
        runnable.setRunnable(() -> addAlarms(runnable.mData.getMessages()));
        return runnable;
    }

    private void addAlarms(List<Alarm> alarms) {
        addAlarms(alarms, false);
    }

    /**
     * Database reads pass true so rows just read are not written back.
     */
    private void addAlarms(List<Alarm> alarms, boolean fromDatabase) {
        if (!fromDatabase) {
            saveListToDatabaseIfAllowed(alarms);
        }

        Alarm youngestChild;
        for (Alarm alarm : alarms) {
            // Drops an earlier copy of the same root so a reload does not add it to mOthers twice.
            if(mOthers.contains(alarm)){
                mOthers.remove(alarm);
            }
            youngestChild = getYoungestChild(alarm); //get youngest children
            // A root goes to mOthers only when a descendant has a higher id. Example: root 10 with
            // youngest 15 puts 15 in mList and 10 in mOthers, while a root with no newer reply
            // goes into mList itself.
            if(alarm.getId() != youngestChild.getId()){ //check if the root parent is not youngest child
                mOthers.add(alarm);
            }
            mList.add(youngestChild);
        }
    }

    /**
     * The in-memory instance is looked up first so the same object can be removed from both lists.
     * The database row is removed through an Alarm built from the id alone.
     */
    public void deleteAlarmLocally(long... alarmIds) {
        for (long alarmId : alarmIds) {
            Alarm alarm = getWithId(alarmId);

            mDatabaseHelper.remove(new Alarm(alarmId, null));
            mList.remove(alarm);
            mOthers.remove(alarm);
        }
    }

    public void delete(Alarm alarm, boolean fromAll) {
        List<Alarm> alarms = new ArrayList<>();
        alarms.add(alarm);

        delete(alarms, fromAll);
    }

    /**
     * Strips every null from the caller's list in place; an empty result returns without a
     * request.
     */
    public void delete(List<Alarm> alarms, boolean fromAll) {
        while (alarms.remove(null));
        if (alarms.size() == 0) {
            return;
        }

        // Add all messages to request + children
        List<Long> messageIdsToDelete = new ArrayList<>();
        for (int i = 0, n = alarms.size(); i < n; ++i) {
            // Collects the ids of each alarm's whole tree, so the server deletes replies along
            // with their roots.
            messageIdsToDelete.addAll(Observable.fromIterable(alarms.get(i).getTree())
                    .map(DatabaseClass::getId)
                    .toList().blockingGet());
        }

        // Move messageIds from list to array
        long[] alarmIds = new long[messageIdsToDelete.size()];
        for (int i = 0, n = messageIdsToDelete.size(); i < n; ++i) {
            alarmIds[i] = messageIdsToDelete.get(i);
        }

        // Local rows and list entries are removed only after the server answers. On completion,
        // notifications are cancelled under each id cast to int.
        client.getApi().deleteMessage(new DeleteAlarmsRequest(alarmIds, fromAll))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(alarmResponseModel -> deleteAlarmLocally(alarmIds),
                        throwable -> {
                            Timber.e("Error deleting messages: " + throwable.getMessage());
                            // On failure nothing is removed locally.
                            onError(throwable);
                        },
                        () -> {
                            Timber.d("Message delete success!");
                            for (long id : alarmIds) {
                                notificationManager.cancel((int) id);
                            }
                            onFinished();
                        });
    }

    /**
     * The overloads fill defaults: no network fetch, no callbacks, cache allowed, loading state
     * respected.
     */
    public Alarm getWithId(long id) {
        return getWithId(id, false);
    }

    public Alarm getWithId(long id, boolean fetchFromNetwork) {
        return getWithId(id, fetchFromNetwork, null);
    }

    public Alarm getWithId(long id, boolean fetchFromNetwork, DataRunnable<Alarm> dataRunnable) {
       return getWithId(id, fetchFromNetwork, dataRunnable, null);
    }

    public Alarm getWithId(long id, boolean fetchFromNetwork, DataRunnable<Alarm> dataRunnable, DataRunnable<Throwable> onErrorDataRunnable) {
        return getWithId(id, fetchFromNetwork, dataRunnable, onErrorDataRunnable, false);
    }

    public Alarm getWithId(long id, boolean fetchFromNetwork, DataRunnable<Alarm> dataRunnable, DataRunnable<Throwable> onErrorDataRunnable, boolean forceRefresh) {
        return getWithId(id, fetchFromNetwork, dataRunnable, onErrorDataRunnable, forceRefresh, false);
    }

    /**
     * Unless forceRefresh is set, the first match from mList and then mOthers is returned. When a
     * fetch is requested, the method still returns null and the result arrives only through
     * dataRunnable, or through onFinished when no runnable is given.
     */
    public Alarm getWithId(long id, boolean fetchFromNetwork, DataRunnable<Alarm> dataRunnable, DataRunnable<Throwable> onErrorDataRunnable, boolean forceRefresh, boolean ignoreLoading) {
        if (!forceRefresh) {
            for (Alarm alarm : mList) {
                if (alarm != null) {
                    Alarm alarmFound = alarm.getChildren(id);
                    if (alarmFound != null) {
                        return alarmFound;
                    }
                }
            }

            for (Alarm alarm : mOthers) {
                if (alarm != null) {
                    Alarm alarmFound = alarm.getChildren(id);

                    if (alarmFound != null) {
                        return alarmFound;
                    }
                }
            }
        }

        if (fetchFromNetwork) {
            AlarmRequestModel request = new AlarmRequestModel(SecappApplication.get(), new Long[]{id});
            DataRunnable<AlarmResponseModel> fetchFromNetworkDataRunnable = new DataRunnable<>(true);
            fetchFromNetworkDataRunnable.setRunnable(() -> {
                // Only the first returned alarm is used. An empty result still runs dataRunnable
                // with its mData left as it was.
                if(fetchFromNetworkDataRunnable.mData.getMessages().size() > 0) {
                    Alarm alarm = fetchFromNetworkDataRunnable.mData.getMessages().get(0);
                    // Placed into the thread structure before callers see it.
                    upsertToLists(alarm);
                    if(dataRunnable == null){
                        onFinished(alarm);
                    }else{
                        dataRunnable.mData = alarm;
                        dataRunnable.run();
                    }
                }else if(dataRunnable != null){
                    dataRunnable.run();
                }
            });
            fetchFromNetwork(request, fetchFromNetworkDataRunnable, onErrorDataRunnable, ignoreLoading, true);
        }
        return null;
    }

    /**
     * For a reply, the parent leaves mList for mOthers. The reply then takes the first child slot
     * and the parent's child count grows only if the reply was not already a child. For deeper
     * nesting the root parent's count is also raised before the alarm is upserted.
     */
    public void upsertToLists(Alarm alarm){
        if (alarm.getParent_id() != 0) {
            Alarm root = alarm.getParent();
            if (root != null) {
                moveParentToOthersList(root);

                if (!root.getChildren().contains(alarm)) {
                    replaceOlderChildWithNewOneOnMainList(alarm, root);
                    root.setChild_count(root.getChild_count() + 1);
                }
            }

            if (alarm.getRoot_parent_id() != alarm.getParent_id()) {
                root = alarm.getRootParent();

                if (root != null) {
                    root.setChild_count(root.getChild_count() + 1);
                }
            }
        }
        upsert(alarm);
    }

    /**
     * Treats the first child as the one shown in mList. It removes that child from mList and puts
     * the new reply at index 0 in its place.
     */
    private void replaceOlderChildWithNewOneOnMainList(Alarm alarm, Alarm root){
        if(!root.getChildren().isEmpty()){
            removeFirstChildFromMainList(root);
        }
        root.getChildren().add(0, alarm);
    }

    private void removeFirstChildFromMainList(Alarm root) {
        Alarm firstChild = root.getChildren().get(0);
        if(firstChild != null && mList.contains(firstChild)){
            mList.remove(firstChild);
        }
    }

    /**
     * Moves the root only if it is still in mList, so repeated replies do not add it to mOthers
     * again.
     */
    private void moveParentToOthersList(Alarm root) {
        if(mList.contains(root)){
            mList.remove(root);
            mOthers.add(root);
        }
    }

    /**
     * Assumes mList is sorted by descending id. The alarm goes before the first entry with an id
     * less than or equal to its own, and an equal id is replaced in place. Example: with ids [30,
     * 20, 10], 25 is inserted before 20, 20 replaces 20, and 5 falls through to mOthers. The
     * method returns right after changing mList, so the for-each iterator never advances past the
     * change.
     */
    public void upsert(Alarm alarm) {
        saveAlarmToDb(alarm);
        if (mList.isEmpty()) {
            mList.add(alarm);
        }
        else {
            for (Alarm tmpAlarm : mList) {
                if (tmpAlarm != null && tmpAlarm.getId() <= alarm.getId()) {
                    int index = mList.indexOf(tmpAlarm);
                    if (tmpAlarm.getId() < alarm.getId()) {
                        mList.add(index, alarm);
                    }
                    else {
                        // This is the same alarm. We need to update it
                        mList.remove(index);
                        mList.add(index, alarm);
                    }
                    return;
                }
            }
            mOthers.add(alarm);
        }
    }

    /**
     * Sends the response with the last stored location. On success the passed instance replaces
     * the entry equal to it in whichever list holds it, and the root parent is updated before the
     * listener is called.
     */
    public void sendResponse(Context context, Alarm alarm, final ResponseListener responseListener){
        client.getApi().updateResponse(new UpdateResponseRequestModel(alarm, LocationPreferences.getLocation(context))).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(response -> {
            int index = mList.indexOf(alarm);
            if (index >= 0) {
                mList.remove(index);
                mList.add(index, alarm);
            }
            else {
                index = mOthers.indexOf(alarm);
                if (index >= 0) {
                    mOthers.remove(index);
                    mOthers.add(index, alarm);
                }
            }
            alarm.updateToRootParent();
            responseListener.responseListenerCallback(null);
        }, responseListener::responseListenerCallback);
    }

    @Override
    protected void readFromDatabase() {
        // Loads cached alarms into cleared lists without saving them back, and marks the data as
        // local before reporting the finish.
        mDatabaseHelper.getAlarms(mKeywords).subscribe(list -> {
            clear();
            addAlarms(list, true);
            loading = false;
            usingLocalData = true;
            onFinished(true);
        }, err -> {
            Timber.w(err.getLocalizedMessage());
            loading = false;
            onError(err);
        });
    }

    /**
     * Comparing the two stored values shows whether a chat update arrived while no receiver was
     * registered. If so, the marker is stored again before an immediate refresh, so the same
     * update does not trigger twice.
     */
    public void registerPushListener(final Context c) {
        LocalBroadcastManager.getInstance(c).registerReceiver(mBroadcastReceiver, new IntentFilter("update_chat"));
        Timber.d("Chat push listener registered.");
        long chatUpdateReceived = PreferencesHelper.getChatMessageReceived(c);
        long listenerUnregistered = PreferencesHelper.getAlarmlistListenerUnregistered(c);
        if (chatUpdateReceived > listenerUnregistered) {
            PreferencesHelper.setAlarmlistListenerUnregistered(c);
            refresh();
        }
    }

    /**
     * Stores the marker that registerPushListener compares against.
     */
    public void unregisterPushListener(final Context c) {
        LocalBroadcastManager.getInstance(c).unregisterReceiver(mBroadcastReceiver);
        Timber.d("Chat push listener unregistered.");
        PreferencesHelper.setAlarmlistListenerUnregistered(c);
    }

    /**
     * Each list is scanned on its own and stops at the first alarm whose setter reports a match,
     * so a hit in mList does not skip mOthers.
     */
    public void clearUnread(long messageId) {
        for (Alarm a : getList()) {
            if (a != null) {
                if (a.setThread_unread_chat_messages(messageId)) break;
            }
        }
        if (mOthers.size() > 0) {
            for (Alarm a : mOthers) {
                if (a.setThread_unread_chat_messages(messageId)) break;
            }
        }
    }

    /**
     * Skipped while a load is running. It requests one more than the current count unless gotNull
     * is set; for example, 20 entries gives 21. The lists are then rebuilt.
     */
    private void refresh() {
        if (loading) return;
        AlarmRequestModel refreshRequest = new AlarmRequestModel(SecappApplication.get());
        loading = true;
        refreshRequest.setCount(count() + (gotNull ? 0 : 1));
        DataRunnable<AlarmResponseModel> refreshDataRunnable = new DataRunnable<>();
        refreshDataRunnable.setRunnable(() -> {
            clear();
            addAlarms(refreshDataRunnable.mData.getMessages());
        });
        fetchFromNetwork(refreshRequest, refreshDataRunnable);
    }

    /**
     * Only mList is checked. Each alarm is marked received right after the request is sent,
     * without waiting for the reply, so the next pass does not send it again.
     */
    public void checkReceivedMessages() {
        ListUtils.safeIterate(mList, alarm -> {
            if (alarm != null) {
                if (alarm.getAck() != null && !alarm.getAck().isReceived() && !alarm.getAck().isRead()) {
                    sendStateReceived(alarm, false);
                    alarm.getAck().setReceived(true);
                }
            }
        });
    }

    /**
     * The timestamp is in seconds when updateTs is set and 0 otherwise. With no observeOn, the
     * success callback runs on an io thread.
     */
    public void sendStateReceived(Alarm a, boolean updateTs) {
        long timestamp = updateTs ? System.currentTimeMillis() / 1000 : 0;
        RetrofitClient.getInstance(SecappApplication.get()).getApi().setReceived(new RequestSetReceived(a.getId(), timestamp))
                .subscribeOn(Schedulers.io())
                .subscribe(response -> {
                    Timber.d("Success, sent state received!");
                    if (a.getAck() != null) {
                        a.getAck().setReceived(true);
                    }
                }, err -> Timber.e("Error sending state: " + err.getMessage()));
    }

    @Override
    protected void onFinished() {
        // After each finished load, received states go out for alarms that have not yet reported
        // them.
        super.onFinished();

        // Send received states to all alarms where it's not sent yet.
        checkReceivedMessages();
    }

    /**
     * For each id the database call gets the whole array. In memory, the first matching alarm in
     * each list is set to disabled with zero unread messages.
     */
    public void disableChats(Context context, long... alarmIds) {
        for (long id : alarmIds) {
            DatabaseHelper.getInstance(context).disableChatFromMessages(alarmIds);
            for (Alarm m : mList) {
                if (m != null && m.getId() == id) {
                    m.setChatStatus("disabled");
                    m.setUnread_chat_messages(0);
                    break;
                }
            }
            for (Alarm m : mOthers) {
                if (m != null && m.getId() == id) {
                    m.setChatStatus("disabled");
                    m.setUnread_chat_messages(0);
                    break;
                }
            }
        }
    }

    /**
     * Changes only the in-memory flag of the first match in mList. Nothing is written to the
     * database here.
     */
    public void updateAutoDownloadValueForMessage(long alarmId, boolean newValue) {
        for (Alarm messageFromList : mList) {
            if (messageFromList != null && messageFromList.getId() == alarmId) {
                messageFromList.setAutoDownloadAttachments(newValue);
                break;
            }
        }
    }

    /**
     * If the alarm is cached, the runnable runs at once. If not and a fetch is requested, it runs
     * after the network reply, and with neither, nothing happens.
     */
    public void downloadMessageAttachmentsIfNeeded(Context context, long alarmId,
                                                   boolean needToFetchAlarmFromNetwork) {
        DataRunnable<Alarm> getAlarmFromCacheDataRunnable = new DataRunnable<>();
        getAlarmFromCacheDataRunnable.setRunnable(() -> {
            // Reached with null when the fetch returned no alarm, which ends the download.
            if (getAlarmFromCacheDataRunnable.mData == null) {
                Timber.w("Couldn't fetch alarm or attachments");
                return;
            }
            // Fetch alarm acknowledgements, their attachments are added to the message's own.
            client.getApi()
                    .getMessageAcknowledgements(new GetAcknowledgementsRequest(
                                    getAlarmFromCacheDataRunnable.mData.getId(),
                                    false, false))
                    .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                    .onErrorReturn(error -> new MessageAcknowledgementListContainer())
                    .map(acksContainer -> {
                        // Acknowledgements are saved under an Alarm built from alarmId and -1L.
                        mDatabaseHelper.saveMessageAcknowledgements(
                                new Alarm(alarmId, -1L),
                                acksContainer.getAcks());
                        return acksContainer;
                    })
                    .subscribe(acksContainer -> {

                        // Copies the message's attachments and adds each acknowledgement
                        // attachment id under a fixed jpg file name before starting the worker.
                        ArrayList<Attachment> attachments =
                                new ArrayList<>(getAlarmFromCacheDataRunnable.mData.getAttachments());

                        if (acksContainer.getAcks() != null) {
                            for (MessageAcknowledgement ack : acksContainer.getAcks()) {
                                for (Long attachmentId : ack.getAttachment_ids()) {
                                    if (attachmentId != null) {
                                        attachments.add(new Attachment(attachmentId,
                                                "thisIsNotTheRealFileName." + "jpg"));
                                    }
                                }
                            }
                        }
                        AttachmentLoaderWorker.start(context, attachments);
                    });
        });
        // A cached hit returns the alarm without a fetch. Otherwise null comes back and the
        // runnable runs later.
        Alarm alarmFromCache =
                getWithId(alarmId, needToFetchAlarmFromNetwork, getAlarmFromCacheDataRunnable);
        if (alarmFromCache != null) {
            getAlarmFromCacheDataRunnable.mData = alarmFromCache;
            getAlarmFromCacheDataRunnable.run();
        }
    }

    public Observable<AlarmResponseModel> fetchAlarmsFromServer(AlarmRequestModel requestModel) {
        // Gives callers the same mapped stream without changing the lists, though default
        // auto-download choices are still saved.
        return getObservable(requestModel);
    }

    /**
     * Resets report fields only on mList alarms and saves nothing. A report name that is already
     * the empty string is skipped, while a null name is still reset.
     */
    public void deleteAllReports(final Context context) {
        Timber.d("Deleting reports from in-memory data");
        for (Alarm alarm : mList) {
            if (alarm != null && !"".equals(alarm.getReport_name())) {
                alarm.setReport_name(null);
                alarm.setReport_package_status(0);
                alarm.setReport_package_status_names(new HashMap<>());
                alarm.setReport_url(null);
            }
        }
    }

    private void saveAlarmToDb(final Alarm alarm) {
        // Writes only when local saving is enabled for the alarm's company.
        if (isLocalSavingEnabled(alarm.getCompanyId())) {
            mDatabaseHelper.saveObject(alarm);
        }
    }
}
