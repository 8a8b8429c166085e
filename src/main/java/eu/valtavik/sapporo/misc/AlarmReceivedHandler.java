/*
 * Detects repeated message ids by keeping a comma-separated list of "expiry:id" entries in one
 * shared-preferences string. Each check rewrites that list: expired entries are dropped, an unseen
 * id is added with an expiry one day ahead, and the caller learns whether the id was already
 * there. Preferences come from an injectable fetcher, which defaults to
 * DefaultSharedPreferenceFetcher.
 */
package eu.valtavik.sapporo.misc;

import android.content.Context;
import android.content.SharedPreferences;

import timber.log.Timber;

public class AlarmReceivedHandler {

    private PreferencesHelper.PreferenceFetcher preferenceFetcher;
    private Context context;

    public AlarmReceivedHandler(Context context) {
        this(new PreferencesHelper.DefaultSharedPreferenceFetcher(), context);
    }

    public AlarmReceivedHandler(PreferencesHelper.PreferenceFetcher preferenceFetcher, Context context) {
        this.preferenceFetcher = preferenceFetcher;
        this.context = context;
    }

    /**
     * Returns true when messageId is already in the stored list. A non-positive id returns false
     * without reading or writing preferences. Example with now = 1000 and stored "500:7,2000:9":
     * called with 9, entry 7 is dropped as expired, 9 matches, true is returned and "2000:9" is
     * saved. Called with 5 instead, false is returned and "2000:9,86401000:5" is saved.
     */
    public boolean checkAlreadyReceivedAndUpdateList(long messageId) {
        if (messageId <=0) {
            return false;
        }

        long currentTime = System.currentTimeMillis();
        // One day in milliseconds is 86,400,000, which fits in int arithmetic before it is
        // widened.
        long expiresAt = currentTime + (60 * 60 * 24 * 1000);

        SharedPreferences preferences = preferenceFetcher.getPreferences(context);
        String messagesWithExpire = preferences.getString("received_message_ids", "");
        // An empty stored value splits to one empty string, which the length check below skips.
        String[] splitMessages = messagesWithExpire.split(",");

        boolean alreadeReceived = false;
        StringBuilder currentNonExpiredMessageIds = new StringBuilder();
        for (String savedMessage : splitMessages) {
            String[] splitSaved = savedMessage.split(":");
            // Entries not of the form expiry:id are left out of the rewritten list.
            if (splitSaved.length != 2) {
                continue;
            }

            try {
                long savedExpire = Long.parseLong(splitSaved[0]);
                if (savedExpire > currentTime) {
                    //not expired
                    if (currentNonExpiredMessageIds.length() > 0) {
                        currentNonExpiredMessageIds.append(",");
                    }
                    currentNonExpiredMessageIds.append(savedMessage);
                }
            } catch (NumberFormatException e) {
                Timber.e(e);
            }

            if (!alreadeReceived) {
                try {
                    long savedMessageId = Long.parseLong(splitSaved[1]);
                    alreadeReceived = savedMessageId == messageId;
                } catch (NumberFormatException e) {
                    Timber.e(e);
                }
            }
        }

        if (!alreadeReceived) {
            if (currentNonExpiredMessageIds.length() > 0) {
                currentNonExpiredMessageIds.append(",");
            }
            currentNonExpiredMessageIds.append(String.valueOf(expiresAt)).append(":").append(String.valueOf(messageId));
        }


        String newMessageList = currentNonExpiredMessageIds.toString();

        // apply() writes to disk in the background, but the in-memory preferences already hold the
        // new list for the next call.
        preferences.edit()
                .putString("received_message_ids", newMessageList)
                .apply();

        return alreadeReceived;
    }
}
