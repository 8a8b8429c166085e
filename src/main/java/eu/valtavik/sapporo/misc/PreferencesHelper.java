/*
 * Reads and writes the app's key-value settings, mostly in the default SharedPreferences: login
 * credentials, the signed-in user's profile and company flags, alarm sound options, panic buttons
 * and assorted timestamps. Instance methods go through a pluggable PreferenceFetcher, while the
 * static methods always open the default preferences directly. storeUser writes a server user
 * response into the preferences, and the many getters read those keys back, each with its own
 * default. logout clears the preferences but first stashes a chosen set of keys into a per-user
 * file, which loadStashedPreferences can copy back later. Panic buttons are stored as indexed key
 * groups that must run from index 0 upward with no gaps.
 */
package eu.valtavik.sapporo.misc;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.bluetooth_buttons.BluetoothButtonsService;
import eu.valtavik.sapporo.data.DeviceData;
import eu.valtavik.sapporo.data.database.DatabaseHelper;
import eu.valtavik.sapporo.data.database.GroupTable;
import eu.valtavik.sapporo.data.database.SecondaryPhoneNumberTable;
import eu.valtavik.sapporo.data.database.UserTable;
import eu.valtavik.sapporo.data.model.Device;
import eu.valtavik.sapporo.data.model.ListCompany;
import eu.valtavik.sapporo.data.model.PreferenceData;
import eu.valtavik.sapporo.data.model.SosButton;
import eu.valtavik.sapporo.data.model.UserResponse;
import eu.valtavik.sapporo.data_services.ContactDataService;
import eu.valtavik.sapporo.data_services.GroupDataService;
import eu.valtavik.sapporo.location.LocationPreferences;
import eu.valtavik.sapporo.misc.utils.DeviceUtils;
import eu.valtavik.sapporo.misc.utils.FileUtils;
import eu.valtavik.sapporo.misc.utils.ThreadUtils;
import eu.valtavik.sapporo.misc.utils.widget.WidgetUtils;
import eu.valtavik.sapporo.realtime.RealTime;
import eu.valtavik.sapporo.rest.RetrofitClient;
import eu.valtavik.sapporo.service.FCMReceiver;
import eu.valtavik.sapporo.ui.activity.WelcomeActivity;
import eu.valtavik.sapporo.userstatus.UserStatus;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import timber.log.Timber;

/**
 * Instance methods resolve their SharedPreferences through the injected fetcher, so a caller can
 * supply another store. Static methods ignore the fetcher and always use PreferenceManager's
 * default preferences. The overridden methods below satisfy the two implemented interfaces by
 * keeping a time delta, its renewal time and a push key.
 */
public class PreferencesHelper implements RealTime.ContextCache, FCMReceiver.PushKeyStore {

    /**
     * Key for the last time files were updated. The getter returns 0 when the key has never been
     * written.
     */
    private static final String KEY_FILES_UPDATED_TIMESTAMP = "files_updated_timestamp";
    /**
     * Key for the stored NTP time delta, a long that reads as 0 until one has been saved.
     */
    private static final String KEY_NTP_DELTA = "ntp_delta";
    /**
     * Key for when the NTP delta was last renewed. Like the delta, it reads as 0 when absent.
     */
    private static final String KEY_NTP_DELTA_RENEWED = "ntp_delta_renewed_timestamp";

    /**
     * Each constant carries the preference key under which storeCompanyColors saves one company
     * color string and customColor reads it back.
     */
    public enum ColorType {
        Foreground("company_colors_foreground"),
        Background("company_colors_background"),
        Userlink("company_colors_userlinks");

        final String key;
        ColorType(String key) {
            this.key = key;
        }
    }

    /**
     * Abstraction over where the instance methods get their SharedPreferences, letting a different
     * store be plugged in through the constructor.
     */
    public interface PreferenceFetcher {
        SharedPreferences getPreferences(Context context);
    }

    /**
     * Fetcher used by the no-argument constructor; it returns the same default preferences that
     * every static method in this class uses.
     */
    public static class DefaultSharedPreferenceFetcher implements PreferenceFetcher {
        @Override
        public SharedPreferences getPreferences(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    private final PreferenceFetcher preferenceFetcher;

    /**
     * The fetcher is kept for the lifetime of the helper, and every instance method calls it again
     * for each access rather than caching a SharedPreferences object.
     */
    public PreferencesHelper(PreferenceFetcher preferenceFetcher) {
        this.preferenceFetcher = preferenceFetcher;
    }

    /**
     * Matches the static methods' storage, so values written through an instance created this way
     * are visible to the static getters and the reverse.
     */
    public PreferencesHelper() {
        this(new DefaultSharedPreferenceFetcher());
    }

    /**
     * Exposes the fetcher's preferences so callers share exactly the store that the instance
     * methods read and write.
     */
    public SharedPreferences getPreferences(Context context) {
        return preferenceFetcher.getPreferences(context);
    }

    @Override
    public void saveNtpTimeDelta(final Context context, final long timeDelta) {
        preferenceFetcher.getPreferences(context).edit().putLong(KEY_NTP_DELTA, timeDelta).apply();
    }

    @Override
    public long getNtpTimeDelta(final Context context) {
        // Returns 0 when no delta has been stored, so a caller that adds the delta to a clock
        // reading leaves that reading unchanged.
        return preferenceFetcher.getPreferences(context).getLong(KEY_NTP_DELTA, 0);
    }

    @Override
    public void saveNtpTimeDeltaRenewedTimestamp(final Context context, final long renewalTimestamp) {
        preferenceFetcher.getPreferences(context).edit().putLong(KEY_NTP_DELTA_RENEWED, renewalTimestamp).apply();
    }

    @Override
    public long getNtpTimeDeltaRenewedTimestamp(final Context context) {
        // Defaults to 0, which a caller comparing against the current time would see as a renewal
        // long ago.
        return preferenceFetcher.getPreferences(context).getLong(KEY_NTP_DELTA_RENEWED, 0);
    }

    @Override
    public String getPushKey(Context context) {
        // Returns null until setPushKey has run. logout removes this key, so it is null again
        // after logging out.
        return preferenceFetcher.getPreferences(context).getString("push_key", null);
    }

    @Override
    public void setPushKey(Context context, String key) {
        preferenceFetcher.getPreferences(context).edit().putString("push_key", key).apply();
    }

    public boolean loneWorkShouldUseLocations(Context context) {
        // The key comes from a string resource, and the same key is among those stashed on logout,
        // so this choice survives a logout and later restore.
        return preferenceFetcher.getPreferences(context)
                .getBoolean(context.getString(R.string.preferences_lonework_use_locations), false);
    }

    public void setLoginEnvironment(Context context, String environment) {
        preferenceFetcher.getPreferences(context).edit()
                .putString("login_environment", environment)
                .apply();
    }

    public String getLoginEnvironment(Context context) {
        return preferenceFetcher.getPreferences(context).getString("login_environment", null);
    }

    /**
     * True when either the lone-work in-app option or the in-app one-click option is on. Each flag
     * defaults to false, so the floating button shows only after at least one is explicitly
     * enabled.
     */
    public boolean isInAppFloatingButtonEnabled(final Context context) {
        final SharedPreferences preferences = preferenceFetcher.getPreferences(context);
        final String KEY_IN_APP_FLOATING_LONEWORK = context.getString(R.string.preferences_lonework_use_inapp);
        final String KEY_IN_APP_FLOATING_ONECLICK = context.getString(R.string.preferences_enable_in_app_panic_buttons_key);
        return preferences.getBoolean(KEY_IN_APP_FLOATING_LONEWORK, false) ||
                preferences.getBoolean(KEY_IN_APP_FLOATING_ONECLICK, false);
    }

    /**
     * Reads only the one-click half of the condition checked by isInAppFloatingButtonEnabled.
     */
    public boolean isInAppOneClickButtonsEnabled(final Context context) {
        final String key = context.getString(R.string.preferences_enable_in_app_panic_buttons_key);
        return preferenceFetcher.getPreferences(context).getBoolean(key, false);
    }

    /**
     * Reads only the lone-work half of the condition checked by isInAppFloatingButtonEnabled.
     */
    public boolean isInAppLoneworkEnabled(final Context context) {
        final String key = context.getString(R.string.preferences_lonework_use_inapp);
        return preferenceFetcher.getPreferences(context).getBoolean(key, false);
    }

    /**
     * Defaults to false through the two-argument getBooleanSetting.
     */
    public boolean isOneClickStickyNotificationEnabled(final Context context) {
        return getBooleanSetting(context, R.string.preferences_show_oneclick_notification_key);
    }

    public boolean isLoneWorkStickyNotificationEnabled(final Context context) {
        return getBooleanSetting(context, R.string.preferences_show_lonework_notification_key);
    }


    /**
     * Shares the "sos_message_id" key with setPanicButtonMessageId. The matching getter here
     * defaults to -1 when unset, while getPanicButtonMessageId defaults to 0.
     */
    public void setSentPanicButtonId(final Context context, final long id) {
        preferenceFetcher.getPreferences(context).edit().putLong("sos_message_id", id).apply();
    }

    public long getSentPanicButtonId(final Context context) {
        return preferenceFetcher.getPreferences(context).getLong("sos_message_id", -1L);
    }

    /**
     * Defaults to 0 when files have never been marked as updated.
     */
    public long getFilesUpdatedTimestamp(final Context context) {
        return preferenceFetcher.getPreferences(context).getLong(KEY_FILES_UPDATED_TIMESTAMP, 0L);
    }

    public void setFilesUpdatedTimestamp(final Context context, final long timestamp) {
        preferenceFetcher.getPreferences(context).edit().putLong(KEY_FILES_UPDATED_TIMESTAMP, timestamp).apply();
    }

    public long getMainCompanyId(Context context) {
        return new PreferenceMapper(preferenceFetcher.getPreferences(context)).getMainCompanyId();
    }

    /**
     * A fresh UserStatus fills itself from the preferences that storeUserStatus wrote during
     * storeUser.
     */
    public UserStatus getUserStatus(final Context context) {
        final UserStatus status = new UserStatus();
        final SharedPreferences preferences = preferenceFetcher.getPreferences(context);
        status.readObjectStateFromPreferences(preferences);
        return status;
    }

    public String getCustomMapsUrl(final Context context) {
        // Null until storeUser has saved a maps URL from the server response.
        return preferenceFetcher.getPreferences(context).getString("secapp_maps_url", null);
    }

    public boolean isBetaTestingEnabled(final Context context) {
        return preferenceFetcher.getPreferences(context).getBoolean(context.getString(R.string.pref_beta_enabled), false);
    }

    public void setBetaTestingEnabled(final Context context, final boolean enabled) {
        preferenceFetcher.getPreferences(context)
                .edit()
                .putBoolean(context.getString(R.string.pref_beta_enabled), enabled)
                .apply();
    }

    public boolean isFloatingStatusButtonEnabled(final Context context) {
        return preferenceFetcher.getPreferences(context)
                .getBoolean(context.getString(R.string.preferences_floating_status_selector), false);
    }

    /**
     * First collects the ids of the active companies with video calls enabled, then scans the
     * stored one-click buttons, unordered, for one with a priority-meet template whose company is
     * in that list. It returns true on the first such button. With no companies or no buttons it
     * returns false.
     */
    public boolean hasOneClickWithPriorityMeetInCompanyWithVideoCalls(final Context context) {
        final ListCompany[] companies = UserResponse.activeCompanies(preferenceFetcher.getPreferences(context));
        final List<UserResponse.PanicButton> buttons = getOneClicks(context, false);
        final List<Long> companiesWithVideoCalls = new ArrayList<>();
        for (ListCompany company : companies) {
            if (company.getVideoCallEnabled()) {
                companiesWithVideoCalls.add(company.getId());
            }
        }

        for (UserResponse.PanicButton button : buttons) {
            if (button.isTemplatePriorityMeet() && companiesWithVideoCalls.contains(button.getCompanyId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Rebuilds the panic buttons from indexed keys written by storeUser or setPanicButtons. It
     * reads index 0, 1, 2 and so on, and stops at the first index whose id is missing or stored as
     * -1. For example, with ids at indexes 0 and 1 and none at 2, it returns two buttons.
     */
    public List<UserResponse.PanicButton> getOneClicks(Context context, boolean ordered) {

        final SharedPreferences preferences = preferenceFetcher.getPreferences(context);

        List<UserResponse.PanicButton> buttons = new ArrayList<>();

        // An absent id defaults to -1, which ends the loop before it starts, so an empty store
        // yields an empty list.
        long id = preferences.getLong("PanicButton_id_0", -1L);

        int i = 0;
        while (id != -1L) {

            String name = preferences.getString("PanicButton_name_" + i, null);
            String physicalButton = preferences.getString("PanicButton_physicalButton_" + i, null);
            String color = preferences.getString("PanicButton_color_" + i, null);
            String company = preferences.getString("PanicButton_company_" + i, null);
            String templateName = preferences.getString("PanicButton_template_name_" + i, null);
            // A missing template id or company id defaults to -1, and a missing order defaults to
            // -1, so a button whose order was removed in storeUser comes back with order -1.
            long templateId = preferences.getLong("PanicButton_template_id_" + i, -1);
            String templateDescription = preferences.getString("PanicButton_template_description_" + i, null);
            String templateDirections = preferences.getString("PanicButton_template_directions_" + i, null);
            long companyId = preferences.getLong("PanicButton_company_id_" + i, -1);
            boolean templatePriorityMeet = preferences.getBoolean("PanicButton_template_priority_meet_" + i, false);
            boolean allowModificationBeforeSend = preferences.getBoolean("PanicButton_allow_modification_before_send_" + i, false);
            int order = preferences.getInt("PanicButton_template_order_" + i, -1);

            UserResponse.Template template = new UserResponse.Template(templateName, templateId, templateDescription, templateDirections);

            buttons.add(new UserResponse.PanicButton(physicalButton, color, company, template, id, name, companyId, templatePriorityMeet,
                    allowModificationBeforeSend, order));

            i++;
            // Reading the next index up front keeps the loop condition on the id alone, which is
            // why the stored buttons must have contiguous indexes with no gaps.
            id = preferences.getLong("PanicButton_id_" + i, -1);
        }

        // Ordering is delegated to PanicButton.order. Otherwise the list keeps its index order.
        if (ordered)
            buttons = UserResponse.PanicButton.order(buttons);


        Timber.d("returning %d panic buttons", buttons.size());

        return buttons;
    }

    /**
     * Shorthand that reads a resource-named boolean with false as the default.
     */
    private boolean getBooleanSetting(final Context context,
                                      final int keyResId) {
        return getBooleanSetting(context, keyResId, false);
    }

    /**
     * Resolves the key from the string resource on every call and reads it through the instance's
     * fetcher, not the static default preferences.
     */
    private boolean getBooleanSetting(final Context context,
                                      final int keyResId,
                                      final boolean defaultValue) {
        final String key = context.getString(keyResId);
        return preferenceFetcher.getPreferences(context).getBoolean(key, defaultValue);
    }

    /**
     * Stores the username, the session and the backend marker in the default preferences. The
     * session is encrypted when KeystoreCryptor can encrypt it, and "session_encrypted" records
     * which form was written, so getLoginInfo knows whether to decrypt.
     */
    public static void storeLoginInfo(Context c, String user, String sessionId, String useDevelopment) {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();

        String encryptedSessionId = KeystoreCryptor.encrypt(sessionId);
        // A null result from the encryptor means encryption was not possible, so the session is
        // kept in plain form and flagged unencrypted.
        if (encryptedSessionId == null) {
            editor.putString("session", sessionId);
            editor.putBoolean("session_encrypted", false);
        } else {
            editor.putString("session", encryptedSessionId);
            editor.putBoolean("session_encrypted", true);
        }
        editor.putString("username", user);
        editor.putString("use_development", useDevelopment);
        editor.apply();

    }

    /**
     * Returns username, session and backend marker in slots 0, 1 and 2, or null when any of the
     * three is missing. An encrypted session is decrypted first.
     */
    public static String[] getLoginInfo(Context c) {
        String[] auth = new String[3];
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);

        auth[0] = preferences.getString("username", null);
        auth[1] = preferences.getString("session", null);
        auth[2] = preferences.getString("use_development", null);

        // A session kept in plain form is passed back through storeLoginInfo, which tries to
        // encrypt it again, and is also backed up to the database. The value returned still holds
        // the plain session already read.
        if (auth[1] != null) {
            if (preferences.getBoolean("session_encrypted", false)) {
                auth[1] = KeystoreCryptor.decrypt(auth[1]);
            } else {
                storeLoginInfo(c, auth[0], auth[1], auth[2]);
                backUpLoginData(c, auth[1], auth[2]);
            }
        }

        // All three values must be present. If decryption leaves the session null, the whole
        // result is null as if the user were not logged in.
        if (auth[0] == null || auth[1] == null || auth[2] == null) {
            return null;
        } else {
            return auth;
        }

    }

    /**
     * Saves the session and backend marker as a PreferenceData row in the database, encrypting the
     * session when possible. On success it sets the credentials-backup flag.
     */
    public static void backUpLoginData(final Context context, final String session, final String development) {
        // Database work must not run on the main thread, so a main-thread call re-submits this
        // same method to AsyncTask's executor and returns at once. The recursive call then runs
        // off the main thread and passes this check.
        if (Utils.isMainThread()) {
            AsyncTask.execute(() -> backUpLoginData(context, session, development));
            return;
        }
        // A null or empty session produces no backup and leaves the backup flag untouched.
        if (TextUtils.isEmpty(session)) return;
        PreferenceData private_preference = null;
        String encryptedSessionId = KeystoreCryptor.encrypt(session);
        if (encryptedSessionId == null) {
            private_preference = new PreferenceData(session, development, false);
        } else {
            private_preference = new PreferenceData(encryptedSessionId, development, true);
        }
        // A positive result from saveObject counts as success. Any other result only logs a
        // warning, so a later call can try again.
        if (DatabaseHelper.getInstance(context).saveObject(private_preference) > 0) {
            Timber.i("Credentials backup success");
            setCredentialsBackupDone(context);
        } else {
            Timber.w("Credentials backup failure");
        }
    }

    /**
     * The numeric user id becomes the file name, for example user 42 maps to a file named 42.xml.
     */
    public static void deletePreferencesFile(final Context context,
                                             final long userId) {
        deletePreferencesFile(context, "" + userId);
    }

    /**
     * Deletes the backing XML file of a named preferences store from the app's shared_prefs
     * directory, if one exists. The name is used as given, so callers must pass the same form used
     * when the store was created.
     */
    public static void deletePreferencesFile(final Context context,
                                             final String filename) {

        final File dataDir = context.getDataDir();
        final File sharedPrefsDir = new File(dataDir, "shared_prefs");
        final File prefsFile = new File(sharedPrefsDir, filename + ".xml");
        if (prefsFile.exists()) {
            Timber.i("Found existing preferences file for %s, deleting it", filename);
            Timber.i("Deleted: %b", prefsFile.delete());
        }
    }

    /**
     * Stashes the listed keys from the outgoing user's preferences into the per-user store named
     * by their id. The old file is deleted first, so keys left by an earlier stash and absent from
     * the current preferences are not meant to survive.
     */
    private static void savePreferences(final Context context,
                                        final SharedPreferences preferences,
                                        final long userId) {

        deletePreferencesFile(context, "" + userId);

        final SharedPreferences userPreferences = getUserPreferences(context, userId);

        // Only these settings are stashed: alarm sound and vibration options, notification
        // toggles, lone-work and in-app button options, sync mode, beta flag, migration flag,
        // panic-button count and quick replies. Everything else is discarded by the clear in
        // logout.
        final List<String> preferenceKeys = new ArrayList<String>() {{
            add(context.getString(R.string.preferences_save_dumb_on_logout_key));
            add(context.getString(R.string.preferences_high_prio_vibration_key));
            add(context.getString(R.string.preferences_high_prio_continous_ringing_key));
            add(context.getString(R.string.preferences_high_prio_flashing_key));
            add(context.getString(R.string.preferences_high_prio_volume_key));
            add(context.getString(R.string.preferences_ringtone_high_key));
            add(context.getString(R.string.preferences_high_ringtone_text_to_speech));
            add(context.getString(R.string.preferences_med_prio_vibration_key));
            add(context.getString(R.string.preferences_med_prio_continous_ringing_key));
            add(context.getString(R.string.preferences_med_prio_flashing_key));
            add(context.getString(R.string.preferences_med_prio_volume_key));
            add(context.getString(R.string.preferences_ringtone_normal_key));
            add(context.getString(R.string.preferences_med_ringtone_text_to_speech));
            add(context.getString(R.string.preferences_silent_key));
            add(context.getString(R.string.preferences_bypass_volume_key));
            add(context.getString(R.string.preferences_bypass_volume_medium_key));
            add(context.getString(R.string.preferences_respect_lock_screen_key));
            add(context.getString(R.string.preferences_panic_button_reply_notifications_key));
            add(context.getString(R.string.preferences_lonework_use_locations));
            add(context.getString(R.string.preferences_lonework_use_inapp));
            add(context.getString(R.string.preferences_autoreply_enabled_key));
            add(context.getString(R.string.preferences_ignore_own_panic_alarms_key));
            add(context.getString(R.string.preferences_enable_in_app_panic_buttons_key));
            add(context.getString(R.string.preferences_sync_mode_key));
            add(context.getString(R.string.preferences_show_lonework_notification_key));
            add(context.getString(R.string.preferences_login_status_notification_key));
            add(context.getString(R.string.preferences_show_oneclick_notification_key));
            add(context.getString(R.string.preferences_mdo_auto_download_attachments_key));
            add(context.getString(R.string.pref_beta_enabled));
            add("LocationUpdateScheduler_cancelled");
            add(MIGRATION_DONE);
            add(PANIC_BUTTON_COUNT);
            add(QUICK_REPLIES);
        }};

        // Adds the id and order keys of each stored panic button, so the user's custom ordering is
        // stashed along with the fixed keys.
        addPanicButtonOrderKeys(preferences, preferenceKeys);

        // copyKey skips keys absent from the source, so listed settings the user never set are not
        // written to the stash.
        copyPreferences(preferences, userPreferences, preferenceKeys);

    }

    /**
     * Walks the same contiguous id sequence as getOneClicks and appends the id and order key names
     * for each index. For example, two stored buttons add four names for indexes 0 and 1. Other
     * button fields are not added.
     */
    private static void addPanicButtonOrderKeys(final SharedPreferences from,
                                                final List<String> preferenceKeys) {
        long id = from.getLong("PanicButton_id_0", -1L);

        int i = 0;
        while (id != -1L) {
            preferenceKeys.add("PanicButton_id_" + i);
            preferenceKeys.add("PanicButton_template_order_" + i);
            i++;
            id = from.getLong("PanicButton_id_" + i, -1);
        }

    }

    /**
     * Copies every key of one store into another. An empty source returns early and writes nothing
     * to the target.
     */
    private static void copyPreferences(final SharedPreferences fromPreferences,
                                        final SharedPreferences toPreferences) {
        final Map<String, ?> all = fromPreferences.getAll();
        if (all.size() == 0) return;
        copyPreferences(fromPreferences, toPreferences, all.keySet());
    }

    /**
     * All copied values go through one editor and a single apply(), so the target receives them as
     * one batch.
     */
    private static void copyPreferences(final SharedPreferences fromPreferences,
                                        final SharedPreferences toPreferences,
                                        final Collection<String> keys) {

        final SharedPreferences.Editor toEditor = toPreferences.edit();

        for (String key : keys) {
            copyKey(fromPreferences, toEditor, key);
        }

        toEditor.apply();

    }

    /**
     * Copies a key only when the source contains it, choosing the typed put method from the
     * runtime type of the stored value. Values of any other type are skipped.
     */
    private static void copyKey(final SharedPreferences fromPreferences,
                                final SharedPreferences.Editor toEditor,
                                final String key) {
        if (fromPreferences.contains(key)) {
            final Object value = fromPreferences.getAll().get(key);

            if (value instanceof String) {
                toEditor.putString(key, (String) value);
            } else if (value instanceof Long) {
                toEditor.putLong(key, ((Long) value));
            } else if (value instanceof Boolean) {
                toEditor.putBoolean(key, ((Boolean) value));
            } else if (value instanceof Float) {
                toEditor.putFloat(key, ((Float) value));
            } else if (value instanceof Integer) {
                toEditor.putInt(key, ((Integer) value));
            } else if (value instanceof Set) {
                final Set<?> valueSet = ((Set<?>) value);
                final Set<String> cleanSet = new HashSet<>();
                for (Object o : valueSet) {
                    if (o instanceof String) {
                        cleanSet.add(((String) o));
                    }
                }
                if (!cleanSet.isEmpty()) {
                    toEditor.putStringSet(key, cleanSet);
                }
            }


        }

    }

    /**
     * Logs out and stashes the user's settings for a later restore.
     */
    public static void logout(Context context) {
        logout(context, true);
    }

    /**
     * Ends the session in the default preferences, optionally stashes the user's settings, then
     * clears everything except the login-status notification choice, the login environment and,
     * when both are present, the custom logo URL and company name.
     */
    public static void logout(Context context, boolean stash) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The session, its encryption flag and the push key are dropped first, in a separate edit,
        // so they are already gone when savePreferences reads the preferences. The last-site-fetch
        // key is removed by its literal mask text, which is the key the site-fetch getters and
        // setters use.
        prefs.edit()
                .putBoolean("logged_in", false)
                .remove("last_site_fetch_%d")
                .remove("session")
                .remove("session_encrypted")
                .remove("push_key")
                .apply();

        // Read with getInt, matching how storeUser writes the id. Without a stored id there is
        // nothing to stash under, so the stash step is skipped.
        final long oldUserId = prefs.getInt("user_id", -1);
        if (stash && oldUserId != -1) {
            savePreferences(context, prefs, oldUserId);
        }

        // These values, the notification choice and the environment must be read before the clear
        // below, because apply() updates the in-memory preferences immediately and they would
        // otherwise be gone.
        String customUrl = prefs.getString("custom_logo_url", "");
        String companyName = prefs.getString("company_name", "");

        boolean stickyNotificationsEnabled = isStickyNotificationEnabled(context);
        final String environment = new PreferencesHelper().getLoginEnvironment(context);

        // Wipes every key, including everything storeUser wrote. Only the values rebuilt in the
        // editor below come back.
        prefs.edit().clear().apply();

        SharedPreferences.Editor editor = prefs.edit()
                .putBoolean("logged_in", false)
                .putBoolean(context.getString(R.string.preferences_login_status_notification_key),
                        stickyNotificationsEnabled)
                .putString("login_environment", environment);

        // The logo is kept only when both a company name and a custom logo URL exist. Otherwise
        // any downloaded logo file is deleted so no company branding remains.
        if (TextUtils.isEmpty(companyName) || TextUtils.isEmpty(customUrl)) {
            final File oldLogoFile = FileUtils.getLogoFile(context);
            if (oldLogoFile.exists()) {
                Timber.i("Deleted custom logo on logout: %b", oldLogoFile.delete());
            }
        } else {
            editor.putString("custom_logo_url", customUrl)
                    .putString("company_name", companyName);
        }

        editor.apply();

        // Widgets are refreshed after the final apply, so they see the logged-out state.
        WidgetUtils.updateAllWidgets(context);
    }

    /**
     * Restores from the store named by the numeric user id, which savePreferences wrote during
     * logout.
     */
    public static boolean loadStashedPreferences(final Context context, final long userId) {
        return loadStashedPreferences(context, "" + userId);
    }

    /**
     * Copies every key of the named per-user store into the default preferences without clearing
     * those first, so stashed values overwrite matching keys and other keys stay as they were.
     * Returns false when the store is empty or was never created.
     */
    public static boolean loadStashedPreferences(final Context context, final String username) {

        final SharedPreferences userPreferences = getUserPreferences(context, username);
        if (userPreferences.getAll().isEmpty()) return false;

        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        copyPreferences(userPreferences, defaultSharedPreferences);

        return true;

    }

    /**
     * The username is turned into a usable store name by replacing each slash with an underscore,
     * since a store name becomes a file name. For example, "team/ann" opens the store "team_ann".
     */
    public static SharedPreferences getUserPreferences(final Context context,
                                                       final String username) {
        return context.getSharedPreferences(formatUsernameForPreferences(username), Context.MODE_PRIVATE);
    }

    /**
     * The numeric id is used directly as the store name, as in savePreferences.
     */
    public static SharedPreferences getUserPreferences(final Context context,
                                                       final long userId) {
        return context.getSharedPreferences("" + userId, Context.MODE_PRIVATE);
    }

    private static String formatUsernameForPreferences(final String username) {
        String formatted = username;
        while (formatted.contains("/")) formatted = formatted.replace("/", "_");
        return formatted;
    }

    public static String getUsername(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getString("username", null);
    }

    /**
     * Joins first and last name with a space and trims, so a missing part leaves no stray space.
     * For example, "Ann" with an empty last name gives "Ann". If both are empty, the username is
     * returned, which may be null.
     */
    public static String getUsersName(Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        String firstname = prefs.getString("first_name", "");
        String lastname = prefs.getString("last_name", "");

        if (TextUtils.isEmpty(firstname) && TextUtils.isEmpty(lastname)) {
            return prefs.getString("username", null);
        } else {
            return (firstname + " " + lastname).trim();
        }
    }

    /**
     * Builds the @-prefixed names that count as mentions of the current user. The alias mode
     * decides between both alias forms plus the real name, the alias alone, or, for any other mode
     * including the default "only_name", the real name alone.
     */
    public static String[] getHighlights(Context c) {


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);

        String mode = prefs.getString("user_profile_chat_alias_mode", "only_name");

        List<String> highlights = new ArrayList<>();

        if ("name_and_alias".equals(mode)) {
            // Missing alias values read as empty strings, so an unset alias still yields a bare
            // "@" entry.
            highlights.add('@' + prefs.getString("user_profile_name_with_alias", ""));
            highlights.add('@' + prefs.getString("user_profile_chat_alias", ""));
            highlights.add('@' + getUsersName(c));
        } else if ("only_alias".equals(mode)) {
            highlights.add('@' + prefs.getString("user_profile_chat_alias", ""));
        } else {
            highlights.add("@" + getUsersName(c));
        }
        return highlights.toArray(new String[0]);
    }

    /**
     * Copies a server user response into the default preferences: profile, company flags, location
     * visibility, SOS button texts and panic buttons. It then clears company-scoped data when the
     * main company has changed, and drops chat data when company chat was turned off.
     */
    public static void storeUser(Context c, UserResponse ur) {


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);

        // Read before the new values are applied, so the comparison near the end can tell whether
        // the main company changed.
        long lastCompanyId = getCompanyId(c);

        SharedPreferences.Editor e = prefs.edit();
        e.putString("first_name", ur.getFirst_name());
        e.putString("last_name", ur.getLast_name());
        e.putBoolean("logged_in", true);

        UserResponse.Profile up = ur.getProfile();
        UserResponse.Company uc = up.getCompany();
        e.putString("user_status", up.getStatus());
        // Writes the status through its own path on the same preferences, separate from the editor
        // built here.
        storeUserStatus(ur, prefs);

        e.putBoolean("is_staff", ur.is_staff());
        e.putBoolean("superuser", ur.isSuperuser());
        e.putBoolean("is_message_sender", ur.isMessage_sender());

        e.putInt("user_id", ur.getId());

        // The company id is written as a long, which getCompanyId reads first, falling back to int
        // for values stored in the older form.
        e.putString("company_name", ur.getProfile().getCompany().getName())
                .putLong("company_id", ur.getProfile().getCompany().getId())
                .putBoolean("sos_message", uc.isSos_message())
                .putBoolean("panic_buttons", uc.isPanic_buttons())
                .putBoolean("dead_mans_switch", uc.isDead_mans_switch())
                .putBoolean("show_contacts_to_everyone", uc.isShow_contacts_to_everyone())
                .putString("contacts_location_visibility", uc.getShow_mobile_map_to())
                .putString("custom_app_name", ur.getProductName())
                .putString("custom_manual_url", ur.getManualUrl())
                .putString("custom_url_privacy_policy", ur.getPrivacyPolicyUrl())
                .putString("custom_support_email", ur.getSupportEmail())
                .putString("mdo_backend", ur.getMdoBackend())
                .putString("secapp_maps_url", ur.getSecappMapsUrl())
                ;
        // The server interval is multiplied by 1000 before it is stored, so a value of 60 is saved
        // as 60000.
        LocationPreferences.setLocationUpdateInterval(c, uc.getLocationUpdateInterval() * 1000L);


        // Both flags are read before the editor applies, so they hold the previous company's
        // settings for the chat cleanup check near the end.
        boolean wasAllowedToCache = isMobileCachingAllowed(c);
        boolean wasChatEnabled = isCompanyChatEnabled(c);

        e.putBoolean("enable_movement_timers", uc.isEnable_movement_timers());
        e.putBoolean("allow_mobile_caching", uc.isAllow_mobile_caching());
        e.putBoolean("allow_external_apps_for_files", uc.isAllow_external_apps_for_files());
        e.putBoolean("mdo_files_enabled", uc.isMdoFilesEnabled());
        e.putBoolean("enable_company_chat", uc.isEnable_company_chat());
        e.putBoolean("staffs_can_add_users", uc.isStaffs_can_add_users());
        e.putString("company_phonenumber", uc.getPhonenumber());
        e.putBoolean("sites_enabled", uc.isSitesEnabled());
        e.putBoolean("preference_allow_message_sending", !uc.isMessageSendingPrevented());
        e.putBoolean("enable_map_view", uc.isEnableMapView());
        e.putBoolean("company_enable_sending_chat_messages", uc.isCreatingChatsEnabled());
        storeCompanyColors(uc, e);

        e.putString("chat_notifications_mode", up.getChat_notification_mode());

        e.putBoolean("location_allowed", up.isAllow_location_usage());
        e.putBoolean("location_visibility", up.isLocation_visibility());

        e.putInt("location_visibility_hours_start", up.getVisibility_hours_start());
        e.putInt("location_visibility_hours_end", up.getVisibility_hours_end());

        e.putBoolean("location_visibility_monday", up.isVisibility_monday());
        e.putBoolean("location_visibility_tueday", up.isVisibility_tuesday());
        e.putBoolean("location_visibility_wednesday", up.isVisibility_wednesday());
        e.putBoolean("location_visibility_thursday", up.isVisibility_thursday());
        e.putBoolean("location_visibility_friday", up.isVisibility_friday());
        e.putBoolean("location_visibility_saturday", up.isVisibility_saturday());
        e.putBoolean("location_visibility_sunday", up.isVisibility_sunday());

        e.putString("user_profile_chat_alias", ur.getProfile().getChatAlias())
                .putString("user_profile_name_with_alias", ur.getProfile().getNameWithAlias())
                .putString("user_profile_chat_alias_mode", ur.getProfile().getChatAliasMode());


        // Decides whether this device is the account's main device by comparing device ids. When
        // the server has no main device, or its id is empty, this device is treated as main.
        Device main_device = up.getMain_device();
        String deviceID = DeviceUtils.getDeviceId(c);

        if (main_device != null && !main_device.getDevice_id().equals("")) {
            if (!main_device.getDevice_id().equals(deviceID)) {
                timber.log.Timber.d("Main device " + main_device.getDevice_id() + " is not the same as current device " + deviceID + ".");
                e.putBoolean("is_main_device", false);
            } else {
                timber.log.Timber.d("Current device " + deviceID + " is the main device " + main_device.getDevice_id() + ". Nothing to do here.");
                e.putBoolean("is_main_device", true);
            }
        } else {
            timber.log.Timber.d("Main device null. Setting current device " + deviceID + " as main device.");
            e.putBoolean("is_main_device", true);
        }

        // For the major, minor and ended SOS templates, picks the translation whose language
        // matches the device language. If none matches, it uses the last entry marked "def". The
        // language codes are passed through Locale so both sides are compared in the same
        // normalized form.
        SosButton sosMajor = ur.getButton_templates().major;
        // Only the language part of the device locale is compared, so for example a "fi"
        // translation matches both Finnish-language device regions.
        String language = c.getResources().getConfiguration().locale.getLanguage();
        e.putString("panic_button_name_major", sosMajor.getButton_name());
        SosButton.Translation defaultSosMajor = null;
        SosButton.Translation foundSosMajor = null;

        // The loop stops at the first matching translation. The default is only needed when no
        // match exists, and in that case every entry has been scanned for "def".
        for (SosButton.Translation ts : sosMajor.getLanguages()) {
            if (language.equals(new Locale(ts.getLanguage()).getLanguage())){
                foundSosMajor = ts;
                break;
            }
            if (ts.getLanguage().equals("def"))
                defaultSosMajor = ts;
        }
        if (foundSosMajor != null) {
            e.putString("panic_button_title_major", foundSosMajor.getTitle());
            e.putString("panic_button_desc_major", foundSosMajor.getDescription());
            e.putString("panic_button_dir_major", foundSosMajor.getDirections());
        } else {
            e.putString("panic_button_title_major", defaultSosMajor.getTitle());
            e.putString("panic_button_desc_major", defaultSosMajor.getDescription());
            e.putString("panic_button_dir_major", defaultSosMajor.getDirections());
        }

        // Same selection as for the major template, storing its texts under the minor keys.
        SosButton sosMinor = ur.getButton_templates().minor;
        e.putString("panic_button_name_minor", sosMinor.getButton_name());
        SosButton.Translation defaultSosMinor = null;
        SosButton.Translation foundSosMinor = null;

        for (SosButton.Translation ts : sosMinor.getLanguages()) {
            if (language.equals(new Locale(ts.getLanguage()).getLanguage())){
                foundSosMinor = ts;
                break;
            }
            if (ts.getLanguage().equals("def"))
                defaultSosMinor = ts;
        }
        if (foundSosMinor != null) {
            e.putString("panic_button_title_minor", foundSosMinor.getTitle());
            e.putString("panic_button_desc_minor", foundSosMinor.getDescription());
            e.putString("panic_button_dir_minor", foundSosMinor.getDirections());
        } else {
            e.putString("panic_button_title_minor", defaultSosMinor.getTitle());
            e.putString("panic_button_desc_minor", defaultSosMinor.getDescription());
            e.putString("panic_button_dir_minor", defaultSosMinor.getDirections());
        }

        // Same selection again for the ended template, stored under the cancel keys.
        SosButton sosCancel = ur.getButton_templates().ended;
        e.putString("panic_button_name_cancel", sosCancel.getButton_name());
        SosButton.Translation defaultSosCancel = null;
        SosButton.Translation foundSosCancel = null;

        for (SosButton.Translation ts : sosCancel.getLanguages()) {
            if (language.equals(new Locale(ts.getLanguage()).getLanguage())){
                foundSosCancel = ts;
                break;
            }
            if (ts.getLanguage().equals("def"))
                defaultSosCancel = ts;
        }
        if (foundSosCancel != null) {
            e.putString("panic_button_title_cancel", foundSosCancel.getTitle());
            e.putString("panic_button_desc_cancel", foundSosCancel.getDescription());
            e.putString("panic_button_dir_cancel", foundSosCancel.getDirections());
        } else {
            e.putString("panic_button_title_cancel", defaultSosCancel.getTitle());
            e.putString("panic_button_desc_cancel", defaultSosCancel.getDescription());
            e.putString("panic_button_dir_cancel", defaultSosCancel.getDirections());
        }

        // Read before the new buttons are written, so each incoming button can keep the order the
        // user gave its matching old button.
        final List<UserResponse.PanicButton> oldPanicButtons = getPanicButtons(c, false);

        final int panicButtonCount = ur.getPanic_buttons().length;
        timber.log.Timber.d("PanicButton count in response: %d", panicButtonCount);

        int i;
        // Writes each button from the response to indexes 0 to n-1, matching the contiguous layout
        // that getOneClicks reads.
        for (i = 0; i < panicButtonCount; i++) {

            UserResponse.PanicButton pb = ur.getPanic_buttons()[i];

            final String
                prefix = "PanicButton_";

            e.putLong(prefix + "id_" + i, pb.getId());
            e.putString(prefix + "name_" + i, pb.getName());
            e.putString(prefix + "physicalButton_" + i, pb.getPhysical_button());
            e.putString(prefix + "color_" + i, pb.getColor());
            e.putString(prefix + "company_" + i, pb.getCompany());
            e.putString(prefix + "template_name_" + i, pb.getTemplate().getName());
            e.putLong(prefix + "template_id_" + i, pb.getTemplate().getId());
            e.putString(prefix + "template_description_" + i, pb.getTemplate().getDescription());
            e.putString(prefix + "template_directions_" + i, pb.getTemplate().getDirections());
            e.putLong(prefix + "company_id_" + i, pb.getCompanyId());
            e.putBoolean(prefix + "template_priority_meet_" + i, pb.isTemplatePriorityMeet());
            e.putBoolean(prefix + "allow_modification_before_send_" + i, pb.isAllowModificationBeforeSend());

            // indexOf relies on PanicButton.equals. A matched button keeps its old order, while an
            // unmatched one has no order.
            final int oldPanicButtonIndex = oldPanicButtons.indexOf(pb);

            if (oldPanicButtonIndex != -1) {
                e.putInt("PanicButton_template_order_" + i, oldPanicButtons.get(oldPanicButtonIndex).getOrder());
            } else {
                e.remove("PanicButton_template_order_" + i);
            }

            timber.log.Timber.d("Added PanicButton id: %d", pb.getId());
        }
        // After the loop, i equals the new count. Any index from there up that still exists in the
        // committed preferences is removed. For example, 5 stored buttons and 3 in the response
        // remove indexes 3 and 4, so getOneClicks stops at 3.
        while (prefs.contains("PanicButton_id_" + i)) {
            e.remove("PanicButton_id_" + i).remove("PanicButton_name_" + i)
                    .remove("PanicButton_physicalButton_" + i).remove("PanicButton_color_" + i)
                    .remove("PanicButton_company_" + i).remove("PanicButton_template_name_" + i)
                    .remove("PanicButton_template_description_" + i).remove("PanicButton_template_directions_" + i)
                    .remove("PanicButton_company_id_" + i).remove("PanicButton_template_priority_meet_" + i).
                    remove("PanicButton_allow_modification_before_send_" + i).remove("PanicButton_template_id_" + i)
                    .remove("PanicButton_template_order_" + i);
            timber.log.Timber.d("Removed PanicButton: %d", i);
            i++;
        }

        // A single apply commits all the user, company and panic-button values together. Reads
        // after this point see the new values in memory.
        e.apply();

        LocationPreferences.setLocationAllowed(c, ur.getProfile().isAllow_location_usage());

        // getCompanyId now returns the new id. When a previous company was known and differs, the
        // stored phone-number, group and user tables and the in-memory contact and group caches
        // are cleared.
        if (lastCompanyId != -1 && lastCompanyId != getCompanyId(c)) {
            //clear database to remove old data stored for the previous company the user was in.
            DatabaseHelper instance = DatabaseHelper.getInstance(c);
            instance.deleteTable(new SecondaryPhoneNumberTable());
            instance.deleteTable(new GroupTable());
            instance.deleteTable(new UserTable());


            ContactDataService.getInstance().clear();
            GroupDataService.getInstance().clear();
        }

        // Chat data is deleted only when chat was enabled and caching allowed before, so cached
        // chat data may exist, and the new response disables company chat. The deletion runs
        // asynchronously.
        if (wasChatEnabled && wasAllowedToCache && !uc.isEnable_company_chat()) {
            Timber.d("Deleting company chat.");
            ThreadUtils.asyncExecute(() -> DatabaseHelper.getInstance(c).deleteCompanyChat());
        }

        // Widgets and the REST client's document backend are refreshed last, after all preferences
        // are applied.
        WidgetUtils.updateAllWidgets(c);
        RetrofitClient.getInstance(c).setMdoBackend(ur.getMdoBackend());
    }

    /**
     * Checks the visibility schedule at the current time.
     */
    public static boolean isLocationsEnabledNow(final Context context) {
        return isLocationsEnabled(context, 0L);
    }

    /**
     * Decides whether locations may be shared at now plus timeFromNow milliseconds. Location use
     * defaults to allowed, and with no visibility schedule it is always on. Otherwise both the
     * hour window and the weekday flag must allow the moment.
     */
    public static boolean isLocationsEnabled(Context c, final long timeFromNow) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);

        if (!prefs.getBoolean("location_allowed", true)) {
            return false;
        }
        if (!prefs.getBoolean("location_visibility", false)) {
            return true;
        }

        // A positive offset moves the checked moment forward. Zero or negative offsets check the
        // current time.
        Calendar cal = Calendar.getInstance();
        if (timeFromNow > 0L) {
            final long checkedTime = cal.getTimeInMillis() + timeFromNow;
            cal.setTimeInMillis(checkedTime);
        }
        // Switching the calendar to UTC keeps the same instant, so the hour and weekday below, and
        // therefore the stored window, are evaluated in UTC.
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        int day = cal.get(Calendar.DAY_OF_WEEK);
        int hour = cal.get(Calendar.HOUR_OF_DAY);

        int startHour = prefs.getInt("location_visibility_hours_start", 0);
        int endHour = prefs.getInt("location_visibility_hours_end", 0);

        // With start below end the window is [start, end). For example, 8 to 16 allows hours 8
        // through 15 and rejects 16. When start equals end, including the default 0 and 0, no hour
        // is rejected.
        if (startHour < endHour) {
            if (startHour > hour || hour >= endHour) {

                return false;
            }

        } else if (startHour > endHour) {
            // visibility window wraps past midnight
            if (hour >= endHour && hour < startHour) {

                return false;
            }

        }

        // The weekday flag for the checked UTC day decides the result. The Tuesday flag's key is
        // spelled "tueday", matching storeUser.
        switch (day) {
            case Calendar.SUNDAY:
                return prefs.getBoolean("location_visibility_sunday", false);
            case Calendar.MONDAY:
                return prefs.getBoolean("location_visibility_monday", false);
            case Calendar.TUESDAY:
                return prefs.getBoolean("location_visibility_tueday", false);
            case Calendar.WEDNESDAY:
                return prefs.getBoolean("location_visibility_wednesday", false);
            case Calendar.THURSDAY:
                return prefs.getBoolean("location_visibility_thursday", false);
            case Calendar.FRIDAY:
                return prefs.getBoolean("location_visibility_friday", false);
            case Calendar.SATURDAY:
                return prefs.getBoolean("location_visibility_saturday", false);
            default:
                return false;
        }
    }

    /**
     * Sets the dms time and raises the changed flag that checkAndResetOldDMSChanged reports once.
     */
    public static void setDMS(Context c, long when) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putLong("dms", when)
                .putBoolean("old_dms_changed", true).apply();
    }

    /**
     * Returns true only on the first call after setDMS, since a true result removes the flag.
     */
    public static boolean checkAndResetOldDMSChanged(Context c) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        boolean ok = p.getBoolean("old_dms_changed", false);
        if (!ok) {
            return false;
        }
        p.edit().remove("old_dms_changed").apply();
        return true;
    }

    /**
     * A value of another type under "dms" makes getLong throw. That value is then removed and -1
     * is returned, the same as when nothing is stored.
     */
    public static long getDMS(Context c) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(c).getLong("dms", -1L);
        } catch (ClassCastException e) {
            PreferenceManager.getDefaultSharedPreferences(c).edit().remove("dms").apply();
            return -1;
        }
    }


    public static void setBackend(Context c, String backend) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString("use_development", backend).apply();
    }

    public static String getBackend(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getString("use_development", null);
    }

    public static boolean getIsStaff(Context c) {
        return getIsStaff(PreferenceManager.getDefaultSharedPreferences(c));
    }

    public static boolean getIsStaff(final SharedPreferences preferences) {
        return preferences.getBoolean("is_staff", false);
    }

    public static boolean getVisibleGroups(Context c) {
        return getVisibleGroups(PreferenceManager.getDefaultSharedPreferences(c));
    }

    public static boolean getVisibleGroups(final SharedPreferences preferences) {
        return preferences.getBoolean("visible_groups", false);
    }

    public static void setVisibleGroups(Context c, boolean visible) {
        setVisibleGroups(PreferenceManager.getDefaultSharedPreferences(c), visible);
    }

    public static void setVisibleGroups(final SharedPreferences preferences, final boolean visible) {
        preferences.edit().putBoolean("visible_groups", visible).apply();
    }

    public static boolean getIsSuperuser(Context c) {
        return getIsSuperuser(PreferenceManager.getDefaultSharedPreferences(c));
    }

    public static boolean getIsSuperuser(final SharedPreferences preferences) {
        return preferences.getBoolean("superuser", false);
    }


    /**
     * if current user can add other users to any group
     */
    public static boolean canAddUsers(Context c) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        return getIsSuperuser(p) || (getIsStaff(p) && p.getBoolean("staffs_can_add_users", true));
    }

    /**
     * Defaults to -1, the value logout checks to skip stashing.
     */
    public static int getUserId(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getInt("user_id", -1);
    }

    public static String getChatNotificationMode(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getString("chat_notifications_mode", "");
    }

    /**
     * Tries the long form first; when the stored value is an int, the ClassCastException leads to
     * reading it as int instead. Returns -1 when no id is stored.
     */
    public static long getCompanyId(Context c) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(c).getLong("company_id", -1);
        } catch (ClassCastException ex) {
            return PreferenceManager.getDefaultSharedPreferences(c).getInt("company_id", -1);
        }
    }


    public static String getCompanyName(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getString("company_name", null);
    }

    /**
     * Coordinates are kept as the raw bits of each double in a long. Long.MAX_VALUE serves as the
     * missing marker, so both must be present for a point to be returned, and otherwise the result
     * is null.
     */
    public static LatLng getLatLng(Context c) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);

        Long latBits = prefs.getLong("lat", Long.MAX_VALUE);
        Long lonBits = prefs.getLong("lon", Long.MAX_VALUE);

        if (latBits != Long.MAX_VALUE && lonBits != Long.MAX_VALUE) {

            return new LatLng(Double.longBitsToDouble(latBits), Double.longBitsToDouble(lonBits));
        }

        return null;
    }

    public static void saveC2DMId(Context c, String gcmid) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString("c2dm_registration_id", gcmid).apply();
    }

    public static void clearGCM(Context c) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().remove("c2dm_registration_id").apply();
    }

    public static String getC2DMId(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getString("c2dm_registration_id", null);
    }

    public static boolean isSosEnabled(final Context appContext) {

        return PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("sos_message", false);
    }

    public static boolean isDmsEnabled(final Context appContext) {

        return PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("dead_mans_switch", false);
    }

    /**
     * The silent preference holds an end time in milliseconds. Silent mode lasts while the current
     * time is before it, and the default 0 means never silent.
     */
    public static boolean isInSilentMode(final Context appContext) {

        return System.currentTimeMillis() < PreferenceManager.getDefaultSharedPreferences(appContext).getLong(appContext.getString(R.string.preferences_silent_key), 0L);
    }

    /**
     * For priority 3, an explicit bypass setting wins and its inverse is returned. Without one,
     * the respect-sound-settings option decides. Priority 2 uses the medium bypass, which defaults
     * to bypassing, so it returns false unless bypass is turned off. Every other priority returns
     * false.
     */
    public static boolean shouldRespectDeviceSoundSettings(final Context appContext, int priority) {

        if (priority == 3) {

            if (PreferenceManager.getDefaultSharedPreferences(appContext).contains(appContext.getString(R.string.preferences_bypass_volume_key))) {
                return !PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean(appContext.getString(R.string.preferences_bypass_volume_key), true);
            } else {
                return PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean(appContext.getString(R.string.preferences_respect_device_sound_settings_key), false);
            }
        } else if (priority == 2) {
            return !PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean(appContext.getString(R.string.preferences_bypass_volume_medium_key), true);
        }
        return false;
    }

    public static boolean isRespectLockScreenOn(final Context appContext) {

        return PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean(appContext.getString(R.string.preferences_respect_lock_screen_key), false);

    }


    public static boolean showContactsToEveryone(final Context appContext) {

        return PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("show_contacts_to_everyone", false);
    }

    /**
     * The visibility levels nest: staff see full data, which also counts as detailed, and detailed
     * also counts as basic. A message sender gets only basic.
     */
    public static boolean basicUserDataVisible(final Context context) {
        return detailedUserDataVisible(context) || isMessageSender(context);
    }

    public static boolean detailedUserDataVisible(final Context context) {
        // Company-wide contact visibility lifts non-staff users to detailed data.
        return fullUserDataVisible(context) || showContactsToEveryone(context);
    }

    public static boolean fullUserDataVisible(final Context context) {
        return getIsStaff(context);
    }

    /**
     * All three must hold: some active company with that id has conversations enabled, chat
     * creation is not disabled for the main company, and the user may see at least basic user
     * data.
     */
    public static boolean chatCreationEnabledInMainCompany(Context context) {
        return chatsEnabledInMainCompany(context)
                && isCreatingChatsEnabledInMainCompany(context)
                && basicUserDataVisible(context);
    }

    public static boolean chatsEnabledInMainCompany(final Context context) {
        return chatsEnabled(context, getCompanyId(context));
    }

    public static boolean chatsEnabledInAnyCompany(final Context context) {
        return chatsEnabled(context, null);
    }

    /**
     * A null companyId matches any active company. Returns true when a matching active company has
     * conversations enabled, and false for no companies or no match.
     */
    public static boolean chatsEnabled(final Context context, final Long companyId) {
        final ListCompany[] companies = UserResponse.activeCompanies(context);
        if (companies == null || companies.length == 0)
            return false;
        for (ListCompany company : companies) {
            if ((companyId == null || companyId == company.getId())
                    && company.conversationsEnabled) {
                return true;
            }
        }

        return false;
    }

    private static void setLatestPUSHMessageTimestamp(Context c) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putLong("latest_push_timestamp", System.currentTimeMillis()).apply();
    }

    public static long getLatestPUSHMessageTimestamp(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getLong("latest_push_timestamp", -1L);
    }

    public static String getLatestPUSHMessage(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getString("latest_push_message", "");

    }

    /**
     * Saving a message also records the current time as its timestamp.
     */
    public static void setLatestPUSHMessage(Context c, String message) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString("latest_push_message", message).apply();
        setLatestPUSHMessageTimestamp(c);
    }

    public static boolean isSmsFallbackEnabledForSos(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(c.getString(R.string.preferences_sms_fallback_sos_key), false);
    }

    public static boolean isSmsFallbackEnabledForReply(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(c.getString(R.string.preferences_sms_fallback_reply_key), false);
    }

    public static boolean isSmsFallbackEnabledForLocation(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(c.getString(R.string.preferences_sms_fallback_location_key), false);
    }

    /**
     * Defaults to 30 when unset, and also when the stored text is empty.
     */
    public static int getSmsLocationInterval(Context c) {
        String i = PreferenceManager.getDefaultSharedPreferences(c).getString(c.getString(R.string.preferences_sms_fallback_location_interval_key), "30");
        if (!TextUtils.isEmpty(i)) {
            return Integer.parseInt(i);
        }
        return 30;
    }

    /**
     * Compares case-insensitively. "everyone" allows, "nobody" denies, "staff" allows only staff
     * users, and any other or missing value denies.
     */
    public static boolean isAllowedToSeeUserLocations(Context c) {
        String show = PreferenceManager.getDefaultSharedPreferences(c).getString("contacts_location_visibility", "");

        if (show.equalsIgnoreCase("everyone")) {
            return true;
        }
        if (show.equalsIgnoreCase("nobody")) {
            return false;
        }
        if (show.equalsIgnoreCase("staff")) {
            return getIsStaff(c);
        }

        return false;
    }

    public static boolean isSmsReceptionEnabled(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(c.getString(R.string.preferences_sms_reception_enable_key), false);
    }

    /**
     * Numbers are stored space-separated. Runs of two or more whitespace characters collapse to
     * one space before trimming and splitting, so " 123  456 " yields ["123", "456"]. An empty
     * setting returns an empty array.
     */
    public static String[] getEnabledSmsNumbers(Context c) {
        final String[] emptyArray = new String[0];
        String numbers = PreferenceManager.getDefaultSharedPreferences(c).getString(c.getString(R.string.preferences_sms_reception_numbers_key), "");
        if (numbers.equals("")) return emptyArray;
        numbers = numbers.replaceAll("\\s{2,}", " ").trim();
        return numbers.split(" ");
    }

    /**
     * Each number is followed by a space, leaving a trailing space that getEnabledSmsNumbers trims
     * when reading.
     */
    public static void setEnabledSmsNumbers(Context c, String[] numbers) {
        StringBuilder sb = new StringBuilder();
        for (String s : numbers) {
            sb.append(s).append(" ");
        }
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString(c.getString(R.string.preferences_sms_reception_numbers_key), sb.toString()).apply();
    }

    public static String getEnabledSmsKeywords(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getString(c.getString(R.string.preferences_sms_reception_keyword_key), "");
    }

    /**
     * Defaults to 1 when unset, and returns 2 when the stored text is not a number.
     */
    public static int getSmsAlarmPriority(Context c) {
        final String priority = PreferenceManager.getDefaultSharedPreferences(c).getString(c.getString(R.string.preferences_sms_reception_priority_key), "1");
        try {
            return Integer.parseInt(priority);
        } catch (NumberFormatException e) {
            return 2;
        }
    }

    /**
     * Each reply is followed by a bar, so ["Yes", "No"] is stored as "Yes|No|". getQuickReplies
     * splits on the bars.
     */
    public static void saveQuickReplies(Context c, List<String> replies) {
        StringBuilder sb = new StringBuilder();
        for (String s : replies) {
            sb.append(s).append('|');
        }
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString(QUICK_REPLIES, sb.toString()).apply();
    }

    /**
     * Splits the stored string on bars and drops blank pieces, so the trailing bar and any empty
     * or all-space reply are not returned.
     */
    public static List<String> getQuickReplies(Context c) {
        String replies = PreferenceManager.getDefaultSharedPreferences(c).getString(QUICK_REPLIES, "");
        List<String> parts = new ArrayList<>();
        for (String s : Arrays.asList(replies.split("\\|"))) {
            if (s != null && !s.trim().equals("")) parts.add(s);
        }
        return parts;
    }

    public static boolean hasDndBypassPermissionBeenAsked(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dnd_permission_asked", false);
    }

    public static void setDndBypassPermissionBeenAsked(final Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("dnd_permission_asked", true).apply();
    }

    public static int getBatteryOptimizartionWhitelistingPromptCount(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("battery_optimization_optimization_whitelisting_prompt_count", 0);
    }

    public static void setBatteryOptimizartionWhitelistingPromptCount(final Context context, final int promptCount) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("battery_optimization_optimization_whitelisting_prompt_count", promptCount).apply();
    }

    public static boolean hasBatteryOptimizartionWhitelistingDeniedBeenReported(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("battery_optimization_optimization_denied_reported", false);
    }

    public static void setBatteryOptimizartionWhitelistingDeniedBeenReported(final Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("battery_optimization_optimization_denied_reported", true).apply();
    }

    public static boolean isMainDevice(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_main_device", false);
    }

    public static void setIsMainDevice(final Context context, final boolean isMainDevice) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("is_main_device", isMainDevice).apply();
    }

    public static boolean isMessageSender(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_message_sender", false);
    }

    public static boolean isMessageSendingAllowedInMainCompany(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("preference_allow_message_sending", false);
    }

    public static boolean isMapViewEnabled(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enable_map_view", true);
    }

    public static boolean canUserSendMessages(final Context context) {
        return (isMessageSender(context) || getIsStaff(context)) && isMessageSendingAllowedInMainCompany(context);
    }


    public static boolean isMobileCachingAllowed(final Context appContext) {

        return PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("allow_mobile_caching", false);
    }

    public static void setContactCacheTime(final Context appContext) {
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putLong("contact_cache_timestamp", System.currentTimeMillis()).apply();
    }

    public static void setGroupCacheTime(final Context appContext) {
        setGroupCacheTime(appContext, System.currentTimeMillis());
    }

    public static void setGroupCacheTime(final Context appContext, final long time) {
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putLong("group_cache_timestamp", time).apply();
    }

    public static long getContactCacheTime(final Context appContext) {

        return PreferenceManager.getDefaultSharedPreferences(appContext).getLong("contact_cache_timestamp", 0L);
    }

    public static boolean isCompanyChatEnabled(final Context appContext) {

        return PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("enable_company_chat", false);
    }

    public static void setHighPrioVolume(final Context appContext, int streamVolume) {
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putInt("high_priority_volume", streamVolume).apply();

    }

    public static void setMediumPrioVolume(final Context appContext, int streamVolume) {
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putInt("medium_priority_volume", streamVolume).apply();
    }

    /**
     * Priority 3 and 2 use their saved volumes. Without a saved value, and for every other
     * priority, the device maximum passed in is used.
     */
    public static int getAlarmVolume(final Context appContext, int priority, int deviceMaxStreamVolume) {
        int alarmVolume;
        if (priority == 3)
            alarmVolume = PreferenceManager.getDefaultSharedPreferences(appContext).getInt("high_priority_volume", deviceMaxStreamVolume);
        else if (priority == 2)
            alarmVolume = PreferenceManager.getDefaultSharedPreferences(appContext).getInt("medium_priority_volume", deviceMaxStreamVolume);
        else alarmVolume = deviceMaxStreamVolume;
        return alarmVolume;
    }

    public static void setLowPrioVolume(final Context appContext, int streamVolume) {
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putInt("low_priority_volume", streamVolume).apply();
    }

    public static int getLowPrioVolume(final Context appContext, int deviceMaxStreamVolume) {
        return PreferenceManager.getDefaultSharedPreferences(appContext).getInt("low_priority_volume", deviceMaxStreamVolume);
    }

    public static void setPanicButtonMessageId(final Context appContext, final long id) {
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putLong("sos_message_id", id).apply();
    }

    public static long getPanicButtonMessageId(final Context appContext) {
        // Defaults to 0 here, while getSentPanicButtonId on the same key defaults to -1.
        return PreferenceManager.getDefaultSharedPreferences(appContext).getLong("sos_message_id", 0L);
    }

    public static boolean isPanicButtonMessageReplyNofificationAllowed(final Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(c.getString(R.string.preferences_panic_button_reply_notifications_key), false);

    }

    public static void setChatMessageReceived(final Context appContext) {
        setChatMessageReceived(appContext, System.currentTimeMillis());
    }

    public static void setChatMessageReceived(final Context appContext, final long time) {
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putLong("last_chat_message_received", time).apply();
    }

    public static long getChatMessageReceived(final Context appContext) {

        return PreferenceManager.getDefaultSharedPreferences(appContext).getLong("last_chat_message_received", 0L);
    }

    public static void setChatlistListenerUnregistered(final Context appContext) {
        setChatlistListenerUnregistered(appContext, System.currentTimeMillis());
    }

    public static void setChatlistListenerUnregistered(final Context appContext, final long time) {
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putLong("chat_list_listener_unregistered", time).apply();
    }

    public static long getChatlistListenerUnregistered(final Context appContext) {

        return PreferenceManager.getDefaultSharedPreferences(appContext).getLong("chat_list_listener_unregistered", 0L);
    }

    public static void setAlarmlistListenerUnregistered(final Context appContext) {
        setAlarmlistListenerUnregistered(appContext, System.currentTimeMillis());
    }

    public static void setAlarmlistListenerUnregistered(final Context appContext, final long time) {
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putLong("alarm_list_listener_unregistered", time).apply();
    }

    public static long getAlarmlistListenerUnregistered(final Context appContext) {

        return PreferenceManager.getDefaultSharedPreferences(appContext).getLong("alarm_list_listener_unregistered", 0L);
    }

    public static boolean isDeadMansWidgetOn(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("dmw", false);
    }

    public static void setIsDeadMansWidgetOn(Context c, boolean flag) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("dmw", flag).apply();
    }

    public static long getLastIndoorMapsUpdate(final Context appContext){
        return PreferenceManager.getDefaultSharedPreferences(appContext).getLong("lastIndoorMapsUpdate", 0L);
    }

    public static void setLastIndoorMapsUpdate(final Context appContext) {
        setLastIndoorMapsUpdate(appContext, System.currentTimeMillis());
    }

    public static void setLastIndoorMapsUpdate(final Context appContext, long time) {

        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putLong("lastIndoorMapsUpdate", time).apply();
    }

    public static boolean getIgnoreOwnPanicAlarms(final Context appContext){
        return PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean(
                "preference_ignore_own_panic_alarms", false);
    }

    public static long getLastKeepAliveTimeSent(final Context appContext){
        return PreferenceManager.getDefaultSharedPreferences(appContext).getLong("lastKeepAliveUpdateSent", 0L);

    }

    public static void setLastKeepAliveTimeSent(final Context appContext, long time){
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putLong("lastKeepAliveUpdateSent", time).apply();

    }

    public static long getLastKeepAliveTimeReceived(final Context appContext){
        return PreferenceManager.getDefaultSharedPreferences(appContext).getLong("lastKeepAliveUpdateReceived", 0L);

    }

    public static void setLastKeepAliveTimeReceived(final Context appContext, long time){
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putLong("lastKeepAliveUpdateReceived", time).apply();

    }

    public static void setPushNotificationTimeReceived(final Context appContext, long time) {
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putLong("lastPushNotificationReceived", time).apply();
    }

    public static long getLastPushNotificationTimeReceived(final Context appContext) {
        return PreferenceManager.getDefaultSharedPreferences(appContext).getLong("lastPushNotificationReceived", 0L);
    }


    public static boolean isDeadMansWidgetEnabled(final Context appContext) {
        return PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("enable_movement_timers", false);
    }

    public static String getLowPriorityRingtone(final Context appContext) {
        return PreferenceManager.getDefaultSharedPreferences(appContext).getString(appContext.getResources().getString(R.string.preferences_ringtone_low_key), "");
    }

    /**
     * Priority 3 and 2 have their own keys, and every other priority uses the low-priority key.
     * Each defaults to allowed.
     */
    public static boolean isVibrationAllowed(final Context appContext, final int priority) {
        if (priority == 3)
            return PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean(appContext.getResources().getString(R.string.preferences_high_prio_vibration_key), true);
        else if (priority == 2)
            return PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean(appContext.getResources().getString(R.string.preferences_med_prio_vibration_key), true);
        else
            return PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean(appContext.getResources().getString(R.string.preferences_low_prio_vibration_key), true);
    }

    /**
     * Only priority 3 uses the high-priority key. Every other priority falls back to the medium
     * setting.
     */
    public static boolean isFlashingAllowed(final Context appContext, final int priority) {
        if (priority == 3)
            return PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean(appContext.getResources().getString(R.string.preferences_high_prio_flashing_key), false);
        return PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean(appContext.getResources().getString(R.string.preferences_med_prio_flashing_key), false);
    }

    /**
     * Same split as flashing: priority 3 reads the high setting, and any other priority the medium
     * one, both defaulting to on.
     */
    public static boolean isContinuousRingingEnabled(final Context appContext, final int priority) {
        if (priority == 3)
            return PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean(appContext.getResources().getString(R.string.preferences_high_prio_continous_ringing_key), true);
        return PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean(appContext.getResources().getString(R.string.preferences_med_prio_continous_ringing_key), true);
    }

    /**
     * Defaults to true, so before any login flag is written the user counts as logged in.
     * storeUser sets it true and logout sets it false.
     */
    public static boolean isUserLoggedIn(final Context appContext) {
        return PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("logged_in", true);
    }

    /**
     * Live sync is on unless the stored mode is something other than "auto". setMdoLiveSync writes
     * "auto" or "manual".
     */
    public static boolean isMdoLiveSyncOn(Context c) {
        return "auto".equals(PreferenceManager.getDefaultSharedPreferences(c).getString(c.getResources().getString(R.string.preferences_sync_mode_key), "auto"));
    }

    public static void setMdoLiveSync(Context c, boolean liveSync) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString(c.getResources().getString(R.string.preferences_sync_mode_key), liveSync ? "auto" : "manual").apply();
    }

    public static void setPanicButtonCount(final Context appContext, final int panicButtonCount) {
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putInt("panic_button_count", panicButtonCount).apply();

    }

    /**
     * Defaults to 3 when no count has been saved.
     */
    public static int getPanicButtonCount(final Context appContext) {
        return PreferenceManager.getDefaultSharedPreferences(appContext).getInt("panic_button_count", 3);

    }

    /**
     * Delegates to an instance with the default fetcher, so it reads the same default preferences
     * as the static setters.
     */
    public static List<UserResponse.PanicButton> getPanicButtons(final Context c, boolean order) {
        return new PreferencesHelper().getOneClicks(c, order);
    }

    public static void setPanicButtons(final Context c, final List<UserResponse.PanicButton> buttons) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        setPanicButtons(prefs, buttons);
    }

    /**
     * Rewrites the indexed button keys from the list, including each button's own order, then
     * removes leftover indexes beyond the list size as storeUser does. An empty list removes every
     * stored button.
     */
    public static void setPanicButtons(final SharedPreferences prefs, List<UserResponse.PanicButton> buttons) {

        SharedPreferences.Editor e = prefs.edit();

        int i = 0;
        final int panicButtonCount = buttons.size();
        for (; i < panicButtonCount; i++) {
            UserResponse.PanicButton pb = buttons.get(i);

            final String
                    prefix = "PanicButton_";

            e.putLong(prefix + "id_" + i, pb.getId());
            e.putString(prefix + "name_" + i, pb.getName());
            e.putString(prefix + "physicalButton_" + i, pb.getPhysical_button());
            e.putString(prefix + "color_" + i, pb.getColor());
            e.putString(prefix + "company_" + i, pb.getCompany());
            e.putString(prefix + "template_name_" + i, pb.getTemplate().getName());
            e.putLong(prefix + "template_id_" + i, pb.getTemplate().getId());
            e.putString(prefix + "template_description_" + i, pb.getTemplate().getDescription());
            e.putString(prefix + "template_directions_" + i, pb.getTemplate().getDirections());
            e.putLong(prefix + "company_id_" + i, pb.getCompanyId());
            e.putBoolean(prefix + "template_priority_meet_" + i, pb.isTemplatePriorityMeet());
            e.putBoolean(prefix + "allow_modification_before_send_" + i, pb.isAllowModificationBeforeSend());
            e.putInt("PanicButton_template_order_" + i, pb.getOrder());

        }

        // Stops at the first index absent from the committed preferences, relying on the same
        // no-gaps layout that getOneClicks expects.
        while (prefs.contains("PanicButton_id_" + i)) {

            e
                .remove("PanicButton_id_" + i)
                .remove("PanicButton_name_" + i)
                .remove("PanicButton_physicalButton_" + i)
                .remove("PanicButton_color_" + i)
                .remove("PanicButton_company_" + i)
                .remove("PanicButton_template_name_" + i)
                .remove("PanicButton_template_id_" + i)
                .remove("PanicButton_template_description_" + i)
                .remove("PanicButton_template_directions_" + i)
                .remove("PanicButton_company_id_" + i)
                .remove("PanicButton_template_priority_meet_" + i)
                .remove("PanicButton_allow_modification_before_send_" + i)
                .remove("PanicButton_template_order_" + i);

            i++;
        }
        e.apply();
    }


    /**
     * Source-only marker for int values holding one of the privilege constants below.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Privilege {
    }

    /**
     * The constants increase in strength, and getHighestPrivilege compares them numerically.
     */
    public static final int NONE = 0;
    public static final int MESSAGE_SENDER = 1;
    public static final int STAFF = 2;
    public static final int SUPER = 4;


    /**
     * Staff flag in the main profile returns STAFF at once. Otherwise, any active company where
     * the user is staff returns STAFF, and a message-sender flag in the profile or an active
     * company gives MESSAGE_SENDER. This method never returns SUPER.
     */
    public static @Privilege
    int getHighestPrivilege(final Context context) {
        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);

        boolean isStaff = p.getBoolean("is_staff", false);
        if (isStaff) {
            return STAFF;
        }
        @Privilege int privilege = p.getBoolean("is_message_sender", false) ? MESSAGE_SENDER : NONE;

        final ListCompany[] companys = UserResponse.activeCompanies(p);

        for (ListCompany company : companys) {
            if (company.isActive) {

                if (company.isStaff) return STAFF;

                if (privilege < MESSAGE_SENDER && company.isMessageSender)
                    privilege = MESSAGE_SENDER;

            }
        }

        return privilege;
    }

    public static @Privilege
    int getPrivilegeFor(final Context context, final long companyId) {
        return getPrivilegeFor(PreferenceManager.getDefaultSharedPreferences(context), companyId);
    }

    /**
     * The first active-company entry with a positive matching id decides the result: inactive
     * gives NONE, then staff, then message sender. With no such entry, the stored main company id
     * is compared, read as long or int as in getCompanyId, and its profile flags decide.
     */
    public static @Privilege
    int getPrivilegeFor(final SharedPreferences p, final long companyId) {
        for (ListCompany company : UserResponse.activeCompanies(p)) {
            if (company != null && company.getId() > 0 && company.getId() == companyId) {
                if (!company.isActive) return NONE;
                if (company.isStaff) return STAFF;
                if (company.isMessageSender) return MESSAGE_SENDER;
                return NONE;
            }
        }

        long id;
        try {
            id = p.getLong("company_id", -1L);
        } catch (ClassCastException e) {
            id = p.getInt("company_id", -1);
        }

        if (companyId == id) {
            if (p.getBoolean("is_staff", false))
                return STAFF;
            if (p.getBoolean("is_message_sender", false))
                return MESSAGE_SENDER;
        }

        return NONE;
    }

    /**
     * True when any active company has both documentation and reports enabled.
     */
    public static boolean isDocumentsEnabledForUser(final Context context) {
        for (ListCompany company : UserResponse.activeCompanies(context)) {
            if (company.documentation && company.reports) return true;
        }

        return false;
    }

    /**
     * Passing null removes the stored device data instead of saving it.
     */
    public static void setDeviceData(final Context context, final DeviceData deviceData) {
        if (deviceData == null) {
            DeviceData.remove(context);
        } else {
            deviceData.save(context);
        }
    }

    public static DeviceData getDeviceData(final Context context) {
        return DeviceData.load(context);
    }

    public static boolean isMdoAutoDownloadAttachmentsOn(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(c.getResources().getString(R.string.preferences_mdo_auto_download_attachments_key), false);
    }

    public static void setMdoAutoDownloadAttachments(Context c, boolean autoDownload) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean(c.getResources().getString(R.string.preferences_mdo_auto_download_attachments_key), autoDownload).apply();
    }

    /**
     * Returns the welcome-screen version last completed. When none is stored, an install still
     * carrying the first-launch flag counts as version 0, and one without it as version 1.
     */
    public static int firstLaunchVersionRan(final Context appContext) {
        final boolean firstLaunch = PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("first_launch", true);

        final int defaultVersionRan = firstLaunch ? 0 : 1;

        return PreferenceManager.getDefaultSharedPreferences(appContext).getInt("first_launch_version", defaultVersionRan);
    }

    /**
     * Records the current welcome-screen version and drops the first-launch flag, so later calls
     * read the stored version.
     */
    public static void setCurrentFirstLaunchVersionRan(final Context appContext) {
        PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                .putInt("first_launch_version", WelcomeActivity.getWelcomeScreenVersion())
                .remove("first_launch")
                .apply();
    }

    /**
     * Shows the welcome screen whenever its current version is newer than the last one completed.
     */
    public static boolean shouldRunWelcomeScreen(final Context appContext) {
        return firstLaunchVersionRan(appContext) < WelcomeActivity.getWelcomeScreenVersion();
    }

    public static boolean isOldChannelsRemoved(final Context appContext) {
        return PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("notification_channels_removed", false);
    }

    public static void setOldChanelsRemoved(final Context appContext, boolean removed) {

        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putBoolean("notification_channels_removed", removed).apply();
    }

    public static boolean isOldAlarmChannelsRemoved(final Context appContext) {
        return PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("alarm_channels_removed_2", false);
    }

    public static void setOldAlarmChannelsRemoved(final Context appContext, boolean removed) {

        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putBoolean("alarm_channels_removed_2", removed).apply();
    }

    public static String getCustomUrl(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getString("custom_logo_url", "");
    }

    public static void setCustomUrl(Context c, String url) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString("custom_logo_url", url).apply();
    }

    public static String getCustomAppName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("custom_app_name", null);
    }

    public static String getCustomManualUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("custom_manual_url", context.getString(R.string.manual_url));
    }

    public static String getCustomSupportEmail(Context context) {
        final String defaultValue = context.getString(R.string.support_email);
        return PreferenceManager.getDefaultSharedPreferences(context).getString("custom_support_email", defaultValue);
    }

    public static long getLogsCleanedDate(final Context appContext) {
        return PreferenceManager.getDefaultSharedPreferences(appContext).getLong("logs_cleaned_date", 0L);
    }

    public static void setLogsCleanedDate(final Context appContext, Long value) {
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putLong("logs_cleaned_date", value).apply();
    }

    public static boolean isMdoFilesEnabled(final Context appContext) {
        return PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("mdo_files_enabled", false);
    }

    public static boolean isSitesEnabled(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("sites_enabled", false);
    }

    /**
     * Priority 2 reads the medium setting, and every other priority reads the high one.
     */
    public static boolean isTextToSpeech(final Context appContext, int priority) {
        final int key = priority == 2 ?
                R.string.preferences_med_ringtone_text_to_speech :
                R.string.preferences_high_ringtone_text_to_speech;

        return PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean(appContext.getString(key), false);
    }

    public static boolean isSaveLogsAfterLogoutEnabled(final Context appContext) {
        return PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean(appContext.getString(R.string.preferences_save_dumb_on_logout_key), false);
    }

    public static boolean isCredentialsBackupDone(final Context appContext) {
        return PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("credentials_backup", false);
    }

    public static void setCredentialsBackupDone(final Context appContext) {
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putBoolean("credentials_backup", true).apply();
    }


    public static String getCompanyPhoneNumber(final Context appContext) {
        return PreferenceManager.getDefaultSharedPreferences(appContext).getString("company_phonenumber", null);
    }

    public static boolean isAllowSavingToPublicStorage(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("allow_external_apps_for_files", false);
    }


    /**
     * The mask text itself is used as the key, with no id formatted into it, and logout removes
     * the same literal key.
     */
    private static final String LAST_SITE_FETCH_KEY_MASK = "last_site_fetch_%d";

    public static long getLastSiteFetchFor(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(LAST_SITE_FETCH_KEY_MASK, 0);
    }

    public static void updateLastSiteFetchFor(Context context) {
        setLastSiteFetchFor(context, new Date().getTime());
    }

    public static void setLastSiteFetchFor(Context context, long timestamp) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(LAST_SITE_FETCH_KEY_MASK, timestamp).apply();
    }


    public static boolean isRingtonesMigrated(final Context appContext) {
        return PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean(MIGRATION_DONE, false);
    }

    /**
     * The login-status notification counts as enabled when the user turned it on or when the
     * Bluetooth buttons service should run.
     */
    public static boolean isStickyNotificationEnabled(final Context context) {
        final String loginStatusNotificationKey = context.getString(R.string.preferences_login_status_notification_key);
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(loginStatusNotificationKey, false)
                || BluetoothButtonsService.shouldRun(context);
    }

    /**
     * Copies the current login-status notification choice into its stash key.
     * restoreStashedStickyNotificationEnabled writes it back and removes the stash.
     */
    public static void stashStickyNotificationEnabled(final Context context) {
        final String loginStatusNotificationKey = context.getString(R.string.preferences_login_status_notification_key);
        final String loginStatusNotificationStashKey = context.getString(R.string.preferences_login_status_notification_stash_key);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final boolean enabled = preferences.getBoolean(loginStatusNotificationKey, false);
        preferences.edit().putBoolean(loginStatusNotificationStashKey, enabled).apply();
    }

    /**
     * A missing stash restores false, and the stash key is removed so it is used once.
     */
    public static void restoreStashedStickyNotificationEnabled(final Context context) {
        final String loginStatusNotificationKey = context.getString(R.string.preferences_login_status_notification_key);
        final String loginStatusNotificationStashKey = context.getString(R.string.preferences_login_status_notification_stash_key);
        final boolean enabled = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(loginStatusNotificationStashKey, false);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(loginStatusNotificationKey, enabled)
                .remove(loginStatusNotificationStashKey)
                .apply();
    }

    public static long getLastAlarmPushTimeReceived(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("lastAlarmPushReceivedTime", 0L);
    }

    public static void setLastAlarmPushTimeReceived(final Context context, long time) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("lastAlarmPushReceivedTime", time).apply();
    }


    public static int customColor(final Context context, final ColorType colorType) {
        return customColor(PreferenceManager.getDefaultSharedPreferences(context), colorType);
    }

    /**
     * Returns the parsed color, or 0 when the key is unset, empty or not parseable, so an invalid
     * value looks the same as a missing one. A bad value is logged.
     */
    public static int customColor(final SharedPreferences preferences, final ColorType colorType) {
        String color = preferences.getString(colorType.key, "");
        if (color.isEmpty()) return 0;
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
            Timber.w("Invalid HEX color format for key %s: %s", colorType.key, color);
            return 0;
        }
    }

    public static boolean isInAppPanicButtonsEnabled(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("preference_enable_in_app_panic_buttons", false);
    }

    /**
     * When the company has no colors, the three keys are given null, which an Android editor
     * treats as removing them, so colors from an earlier company do not stay.
     */
    private static void storeCompanyColors(final UserResponse.Company company, final SharedPreferences.Editor editor) {
        if (company.getColors() != null) {
            editor.putString(ColorType.Foreground.key, company.getColors().getForegroundColor());
            editor.putString(ColorType.Background.key, company.getColors().getBackgroundColor());
            editor.putString(ColorType.Userlink.key, company.getColors().getUserlinksColor());
        } else {
            editor.putString(ColorType.Foreground.key, null);
            editor.putString(ColorType.Background.key, null);
            editor.putString(ColorType.Userlink.key, null);
        }
    }

    /**
     * Missing colors come back as empty strings, the same input for which customColor returns 0.
     */
    public static UserResponse.Colors getCompanyColors(Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return new UserResponse.Colors(
                preferences.getString(ColorType.Foreground.key, ""),
                preferences.getString(ColorType.Background.key, ""),
                preferences.getString(ColorType.Userlink.key, "")
        );
    }

    public static boolean isCreatingChatsEnabledInMainCompany(Context context) {
        // Defaults to true, so chat creation counts as enabled until storeUser writes the company
        // flag.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("company_enable_sending_chat_messages", true);
    }

    /**
     * Key for the bar-joined quick replies string, which is also among the keys stashed on logout.
     */
    static private final String QUICK_REPLIES = "quick_replies";
    /**
     * Key for the panic-button count, stashed on logout and read with a default of 3.
     */
    static final String PANIC_BUTTON_COUNT = "panic_button_count";

    /**
     * Key for the ringtone migration flag, stashed on logout so a finished migration is not
     * repeated after the user logs back in.
     */
    static final String MIGRATION_DONE = "is_ringtones_migrated";

    /**
     * A non-empty custom policy URL from the server wins. Otherwise the bundled default URL is
     * used.
     */
    public static String getUsersPrivacyPolicy(final Context context) {
        final String customPolicy = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("custom_url_privacy_policy", null);
        if (!TextUtils.isEmpty(customPolicy)) return customPolicy;
        return context.getString(R.string.defaultPrivacyPolicyUrl);
    }

    /**
     * Saves the extended status from the response when present. Otherwise it saves a default
     * status built from the profile's plain status string.
     */
    private static void storeUserStatus(final UserResponse response, final SharedPreferences preferences) {
        final UserStatus status = response.getExtendedStatus();
        if (status != null) {
            status.saveObjectStateToPreferences(preferences);
        } else {
            UserStatus.defaultStatus(response.getProfile().getStatus())
                    .saveObjectStateToPreferences(preferences);
        }
    }
}
