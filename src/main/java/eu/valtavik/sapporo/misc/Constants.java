/*
 * Holds only static final values that other code refers to by name: preference keys, intent extra
 * and broadcast action names, relative URL paths with format placeholders, notification channel
 * and notification IDs, request codes, durations, and file and folder names. It has no methods or
 * state. The nested classes Mdo, Preferences, NotificationIds, RequestCodes and Manufacturers
 * group related values under a qualified name. Every field except CHAT_KEYWORDS is a compile-time
 * constant, so Java copies its value into each class that uses it, and those classes must be
 * recompiled after a change.
 */
package eu.valtavik.sapporo.misc;

public class Constants {

    /**
     * The f suffix makes this a float, so any int it is combined with is promoted and the result
     * is a float too.
     */
    public static final float DIALOG_DPI_PADDING = 19f;

    /**
     * The three durations are plain ints: 200 for LIGHTNING_FAST, 300 for SHORT and 400 for
     * MEDIUM. Declaration order does not follow that ranking, and no unit is fixed here.
     */
    public static final int ANIMATION_TIME_SHORT = 300;
    public static final int ANIMATION_TIME_MEDIUM = 400;
    public static final int ANIMATION_TIME_LIGHTNING_FAST = 200;


    // LOGGING
    public static final String CUSTOM_LOG_FOLDER = "custom_logs";

    public static final String LOCAL_END = "@local";

    /**
     * Preference keys used in the shared preferences.
     **/

    public static final String PREFERENCES_GCM = "c2dm_registration_id";

    /**
     * Plain and encrypted session values live under two separate keys, so writing one leaves
     * whatever is stored under the other untouched.
     */
    public static final String PREFERENCES_SESSION = "session";
    public static final String PREFERENCES_SESSION_ENCRYPTED = "session_encrypted";
    public static final String PREFERENCES_USER_ID = "user_id";
    public static final String PREFERENCES_USERNAME = "username";
    public static final String PREFERENCES_USER_STATUS = "user_status";
    /**
     * The stored key is login_environment, which is not derived from the field name. Several keys
     * below differ from their field names in the same way, and lookups use only the string value.
     */
    public static final String PREFERENCES_ENVIRONMENT_NAME = "login_environment";
    /**
     * Despite URL in the field name, the key string ends in email, so a value written through it
     * is found only under custom_support_email.
     */
    public static final String PREFERENCES_CUSTOM_URL_SUPPORT = "custom_support_email";
    public static final String PREFERENCES_CUSTOM_URL_PRIVACY_POLICY = "custom_url_privacy_policy";
    public static final String PREFERENCES_CUSTOM_URL_MANUAL = "custom_manual_url";
    public static final String PREFERENCES_CREDENTIALS_BACKUP = "credentials_backup";

    public static final String PREFERENCES_LOGGED_IN = "logged_in";
    public static final String PREFERENCES_SORT_BY_FIRSTNAME = "sort_by_firstname";
    public static final String PREFERENCES_LOGS_CLEANED_DATE = "logs_cleaned_date";
    public static final String PREFERENCES_VISIBLE_GROUPS = "visible_groups";
    public static final String PREFERENCES_QUICK_REPLIES = "quick_replies";
    public static final String PREFERENCES_CONTACT_CACHE_TIMESTAMP = "contact_cache_timestamp";
    public static final String PREFERENCES_GROUP_CACHE_TIMESTAMP = "group_cache_timestamp";

    // "User profile" settings
    public static final String PREFERENCES_USER_PROFILE_NAME_WITH_ALIAS = "user_profile_name_with_alias";
    /**
     * The location keys from here on drop the user_profile_ prefix that the alias keys carry, so a
     * search of stored keys by that prefix misses them.
     */
    public static final String PREFERENCES_USER_PROFILE_LOCATION_ALLOWED = "location_allowed";
    public static final String PREFERENCES_USER_PROFILE_LOCATION_VISIBILITY = "location_visibility";
    /**
     * There is one key per weekday, seven in all, declared from Monday to Sunday. Each is a
     * separate key, so changing one day's value leaves the others as stored.
     */
    public static final String PREFERENCES_USER_PROFILE_LOCATION_VISIBILITY_MONDAY = "location_visibility_monday";
    public static final String PREFERENCES_USER_PROFILE_LOCATION_VISIBILITY_TUESDAY = "location_visibility_tueday";
    public static final String PREFERENCES_USER_PROFILE_LOCATION_VISIBILITY_WEDNESDAY = "location_visibility_wednesday";
    public static final String PREFERENCES_USER_PROFILE_LOCATION_VISIBILITY_THURSDAY = "location_visibility_thursday";
    public static final String PREFERENCES_USER_PROFILE_LOCATION_VISIBILITY_FRIDAY = "location_visibility_friday";
    public static final String PREFERENCES_USER_PROFILE_LOCATION_VISIBILITY_SATURDAY = "location_visibility_saturday";
    public static final String PREFERENCES_USER_PROFILE_LOCATION_VISIBILITY_SUNDAY = "location_visibility_sunday";
    /**
     * Start and end of the visibility hours are two independent keys; nothing in this class ties
     * them together or limits their range.
     */
    public static final String PREFERENCES_USER_PROFILE_LOCATION_VISIBILITY_HOURS_START = "location_visibility_hours_start";
    public static final String PREFERENCES_USER_PROFILE_LOCATION_VISIBILITY_HOURS_END = "location_visibility_hours_end";
    public static final String PREFERENCES_USER_PROFILE_CHAT_NOTIFICATIONS_MODE = "chat_notifications_mode";
    public static final String PREFERENCES_USER_PROFILE_CHAT_ALIAS = "user_profile_chat_alias";
    public static final String PREFERENCES_USER_PROFILE_CHAT_ALIAS_MODE = "user_profile_chat_alias_mode";

    public static final String PREFERENCES_USER_SUPERUSER = "superuser";
    public static final String PREFERENCES_USER_IS_STAFF = "is_staff";
    public static final String PREFERENCES_USER_IS_MESSAGE_SENDER = "is_message_sender";
    public static final String PREFERENCES_PANIC_BUTTON_COUNT = "panic_button_count";

    /**
     * Each button set has the same four fields, name, title, desc and dir, with the set name as
     * suffix. Keeping a new set parallel to the major, minor and cancel blocks keeps the key names
     * predictable.
     */
    public static final String PREFERENCES_PANIC_BUTTON_NAME_MAJOR = "panic_button_name_major";
    public static final String PREFERENCES_PANIC_BUTTON_TITLE_MAJOR = "panic_button_title_major";
    public static final String PREFERENCES_PANIC_BUTTON_DESC_MAJOR = "panic_button_desc_major";
    public static final String PREFERENCES_PANIC_BUTTON_DIR_MAJOR = "panic_button_dir_major";

    public static final String PREFERENCES_PANIC_BUTTON_NAME_MINOR = "panic_button_name_minor";
    public static final String PREFERENCES_PANIC_BUTTON_TITLE_MINOR = "panic_button_title_minor";
    public static final String PREFERENCES_PANIC_BUTTON_DESC_MINOR = "panic_button_desc_minor";
    public static final String PREFERENCES_PANIC_BUTTON_DIR_MINOR = "panic_button_dir_minor";

    public static final String PREFERENCES_PANIC_BUTTON_NAME_CANCEL = "panic_button_name_cancel";
    public static final String PREFERENCES_PANIC_BUTTON_TITLE_CANCEL = "panic_button_title_cancel";
    public static final String PREFERENCES_PANIC_BUTTON_DESC_CANCEL = "panic_button_desc_cancel";
    public static final String PREFERENCES_PANIC_BUTTON_DIR_CANCEL = "panic_button_dir_cancel";

    /**
     * The key string is sos_message_id, matching the sos_ naming of PREFERENCES_COMPANY_SOS rather
     * than the panic_button_ prefix used above.
     */
    public static final String PREFERENCES_PANIC_BUTTON_MESSAGE_ID = "sos_message_id";


    // Company settings (changeable by admin)
    public static final String PREFERENCES_COMPANY_NAME = "company_name";
    /**
     * Holds the same string as COMPANY_ID further down. In the same store, both constants name one
     * key, and a value written through either is read through the other.
     */
    public static final String PREFERENCES_COMPANY_ID = "company_id";
    public static final String PREFERENCES_COMPANY_CUSTOM_APP_NAME = "custom_app_name";
    public static final String PREFERENCES_COMPANY_PHONENUMBER = "company_phonenumber";

    // Do panic buttons have default values or are they set by the admin in company settings
    public static final String PREFERENCES_COMPANY_PANIC_BUTTONS = "panic_buttons";
    public static final String PREFERENCES_COMPANY_SOS = "sos_message";
    /**
     * The stored key is enable_movement_timers; nothing in the string refers to a widget.
     */
    public static final String PREFERENCES_COMPANY_ENABLE_DEAD_MANS_WIDGET = "enable_movement_timers";
    public static final String PREFERENCES_COMPANY_DMS = "dead_mans_switch";

    public static final String PREFERENCES_COMPANY_ENABLE_MAP_VIEW = "enable_map_view";
    public static final String PREFERENCES_COMPANY_COLORS_FOREGROUND = "company_colors_foreground";
    public static final String PREFERENCES_COMPANY_COLORS_BACKGROUND = "company_colors_background";
    public static final String PREFERENCES_COMPANY_COLORS_USERLINKS = "company_colors_userlinks";
    /**
     * The key show_contacts_to_everyone has no company_ prefix, unlike the colour keys above it.
     */
    public static final String PREFERENCES_COMPANY_CONTACTS_VISIBILITY = "show_contacts_to_everyone";
    public static final String PREFERENCES_COMPANY_CONTACTS_LOCATION_VISIBILITY = "contacts_location_visibility";
    public static final String PREFERENCES_COMPANY_SITES_ENABLED = "sites_enabled";
    public static final String PREFERENCES_COMPANY_STAFFS_CAN_ADD_USERS = "staffs_can_add_users";
    public static final String PREFERENCES_COMPANY_ALLOW_PUBLIC_STORAGE_SAVING = "allow_external_apps_for_files";
    public static final String PREFERENCES_COMPANY_ENABLE_COMPANY_CHAT = "enable_company_chat";
    public static final String PREFERENCES_COMPANY_MDO_FILES_ENABLED = "mdo_files_enabled";

    public static final String PREFERENCES_DND_PERMISSION_ASKED = "dnd_permission_asked";

    /**
     * The key string is use_development, which does not contain the word backend, so searches in
     * stored data must use that value.
     */
    public static final String PREFERENCES_BACKEND = "use_development";
    public static final String PREFERENCES_IS_MAIN_DEVICE = "is_main_device";

    /**
     * The _2 suffix makes this key differ from alarm_channels_removed, so a flag stored under that
     * string is not read through this constant.
     */
    public static final String PREFERENCES_ALARM_CHANNELS_REMOVED = "alarm_channels_removed_2";
    public static final String PREFERENCES_NOTIFICATION_CHANNELS_REMOVED = "notification_channels_removed";

    /**
     * These three keys are the only ones whose stored string starts with preference_.
     */
    public static final String PREFERENCES_IGNORE_OWN_PANIC_ALARMS = "preference_ignore_own_panic_alarms";
    public static final String PREFERENCES_ALLOW_MESSAGE_SENDING = "preference_allow_message_sending";
    public static final String PREFERENCES_ENABLE_IN_APP_PANIC_BUTTONS = "preference_enable_in_app_panic_buttons";


    public static final String PREFERENCES_COMPANY_ALLOW_MOBILE_CACHING = "allow_mobile_caching";
    public static final String PREFERENCES_COMPANY_ENABLED_SENDING_CHAT_MESSAGES = "company_enable_sending_chat_messages";

    public static final String PREFERENCES_IS_RINGTONES_MIGRATED = "is_ringtones_migrated";

    public static final String PREFERENCES_ADDITIONAL_INFO = "additional_info";

    public static final String PREFERENCES_LATEST_PUSH_MESSAGE = "latest_push_message";
    public static final String PREFERENCES_LATEST_PUSH_TIMESTAMP = "latest_push_timestamp";
    /**
     * 2 * 1000 is evaluated as an int and widened to long on assignment, giving 2000. That is well
     * inside int range, but a larger product written the same way would overflow before widening
     * unless one operand is a long literal such as 1000L.
     */
    public static final long LATEST_PUSH_MESSAGE_TIME_LIMIT = 2 * 1000; // expire time 2 seconds

    public static final String PREFERENCES_LAST_CHATMESSAGE_RECEIVED = "last_chat_message_received";

    public static final String PREFERENCES_FIRST_NAME = "first_name";
    public static final String PREFERENCES_LAST_NAME = "last_name";

    public static final String PREFERENCES_FIRST_LAUNCH = "first_launch";
    public static final String PREFERENCES_FIRST_LAUNCH_VERSION = "first_launch_version";

    public static final String PREFERENCES_CHAT_LIST_LISTENER_UNREGISTERED = "chat_list_listener_unregistered";
    public static final String PREFERENCES_ALARM_LIST_LISTENER_UNREGISTERED = "alarm_list_listener_unregistered";

    public static final String PREFERENCES_BATTERY_OPTIMIZATION_WHITELISTING_PROMPT_COUNT = "battery_optimization_optimization_whitelisting_prompt_count";
    public static final String PREFERENCES_BATTERY_OPTIMIZATION_WHITELISTING_DENIED_REPORTED = "battery_optimization_optimization_denied_reported";

    // MDO

    public static final String PREFERENCES_LAST_SITE_FETCH = "last_site_fetch_%d";
    /**
     * 60 * 60 * 1000 is 3,600,000, computed in int below the limit of 2,147,483,647 and then
     * widened to long.
     */
    public static final long SITE_FETCH_INTERVAL = 60 * 60 * 1000; // 60 minutes

    /**
     * Groups two action strings under Constants.Mdo, apart from the mdo_ prefixed actions declared
     * as top-level fields further down.
     */
    public static class Mdo {
        public static final String ACTION_FILES_SYNCED = "mdo_files_synced";
        public static final String ACTION_FILES_CHANGED = "mdo_files_changed";
    }

    // Preferences
    public static class Preferences {
        /**
         * These keys lack the PREFERENCES_ field prefix used at the top level and are reached as
         * Constants.Preferences.MDO_BACKEND and Constants.Preferences.SECAPP_MAPS_URL.
         */
        public static final String MDO_BACKEND = "mdo_backend";
        public static final String SECAPP_MAPS_URL = "secapp_maps_url";
    }

    public static final String COMPANY_ID = "company_id";
    public static final String CUSTOM_LOGO_URL = "custom_logo_url";
    /**
     * 300 * 1000 is 300,000, which is five minutes in milliseconds; like the other products here,
     * it is computed as int before widening to long.
     */
    public static final long LOCATION_VALID_TIME = 300 * 1000; // 5 minutes
    public static final int SMS_LOCATION_DEFAULT_INTERVAL_MIN = 30;

    /**
     * Same text as the path segment at the start of URL_ONECLICK_MODIFY.
     */
    public static final String NEWALARM = "newalarm";

    /**
     * These four keys are camelCase strings, unlike the snake_case keys elsewhere in this class,
     * so a stored key has to be matched in exactly that form.
     */
    public static final String KEEP_ALIVE_LAST_SENT = "lastKeepAliveUpdateSent";
    public static final String KEEP_ALIVE_LAST_RECEIVED = "lastKeepAliveUpdateReceived";
    public static final String PUSH_NOTIFICATION_LAST_RECEIVED = "lastPushNotificationReceived";
    public static final String ALARM_PUSH_LAST_RECEIVED = "lastAlarmPushReceivedTime";

    public static final String LOG_TAG = "secapp";

    /**
     * Priority keys
     **/

    public static final String LOW_PRIORITY_KEY = "JpJlaocVj7";
    public static final String NORMAL_PRIORITY_KEY = "8kkTOMA8NR";
    public static final String HIGH_PRIORITY_KEY = "W9g1ol2ukR";

    /**
     * URL Suffixes to define the views to show at mobile interface
     **/

    public static final String API_PATH = "api/";
    public static final String ICON_PATH = "media/img/icons/";

    // Used by hidenavbar hack
    public static final String NEXT_URL_USER = "nav/?hidenavbar#/user&id=";
    /**
     * These three routes have no ?hidenavbar query, unlike NEXT_URL_USER, and put the whole route
     * after the #. The two add routes already end with a complete id=0.
     */
    public static final String URL_USER_LIST = "nav/#/users";
    public static final String URL_ADD_USER = "nav/#/user&id=0";
    public static final String URL_ADD_GROUP = "nav/#/group&id=0";
    /**
     * Ends with send_oneclick_id=, so the button id is appended directly.
     */
    public static final String URL_ONECLICK_MODIFY = "newalarm?send_oneclick_id=";

    /**
     * Takes one %s, which String.format fills with the token; for example, abc gives
     * auth?token=abc.
     */
    public static final String POST_TOKEN_URL = "auth?token=%s";
    /**
     * Takes two %s in order, token first and the next path second; String.format(TOKEN_URL, "abc",
     * "nav/") gives auth?token=abc&next=nav/.
     */
    public static final String TOKEN_URL = "auth?token=%s&next=%s";

    /**
     * Holds the same string as NEXT_URL_USER, so the two are equal in value, but changing one does
     * not change the other.
     */
    public static final String NEXT_URL_SETTINGS = "nav/?hidenavbar#/user&id=";
    /**
     * The attachment id is appended after id=.
     */
    public static final String NEXT_URL_ATTACHMENT = "download?id=";

    // Used by hidenavbar hack
    public static final String NEXT_URL_CHAT = "nav/?hidenavbar#/chat&noheader&startPollingManually&message=";

    /**
     * Broadcast extras and actions
     **/

    public static final String EXTRA_TITLE = "title";
    /**
     * The extra key is alarm, without the id suffix of the field name.
     */
    public static final String EXTRA_ALARM_ID = "alarm";
    public static final String EXTRA_PRIORITY = "priority";
    public static final String EXTRA_ATTACHMENTS = "attachments";
    /**
     * Unlike its neighbours, this field has no EXTRA_ prefix in its name.
     */
    public static final String REPORT_ID = "report_id";

    /**
     * Only this action lacks the mdo_ prefix shared by the six after it.
     */
    public static final String ACTION_NEW_CONTINUATION_MESSAGE = "continuation_message";
    public static final String ACTION_NEW_SITES = "mdo_sites_updated";
    public static final String ACTION_REPORT_CHANGED = "mdo_report_changed";
    public static final String ACTION_RAPORT_SYNC_FAILED = "mdo_raport_sync_failed";
    public static final String ACTION_FILES_SYNC_FAILED = "mdo_files_sync_failed";
    public static final String ACTION_MDO_SYNC_CONFLICTS = "mdo_sync_conflicts";
    public static final String ACTION_MDO_SCHEDULED_SYNCED = "mdo_scheduled_synced";

    public static final String EXTRA_TWO_FACTOR_MESSAGE = "two_factor_message";
    public static final String EXTRA_TWO_FACTOR_REQUEST_ID = "two_factor_request_id";
    public static final String EXTRA_TWO_FACTOR_TRIES_LEFT = "two_factor_tries_left";
    public static final String EXTRA_TWO_FACTOR_RESEND = "two_factor_resend";
    public static final String EXTRA_TWO_FACTOR_CODE = "two_factor_code";
    public static final String EXTRA_TWO_FACTOR_CODE_EXPIRES = "two_factor_code_expires";

    /**
     * The extra keys read stop_old_dms and old_dms_stopped, not the SOS wording of the field
     * names.
     */
    public static final String EXTRA_STOP_SOS_DMS = "stop_old_dms";
    public static final String EXTRA_SOS_DMS_STOPPED = "old_dms_stopped";

    public static final String POLLER_REQUEST = "poller_request";

    public static final String EXTRA_WIDGET_ONECLICK_BUTTON_ID = "widget_oneclick_button_id";
    public static final String EXTRA_WIDGET_TEMPLATE_NAME = "widget_button_template_name";
    public static final String EXTRA_WIDGET_TEMPLATE_DESCRIPTION = "widget_button_template_description";
    public static final String EXTRA_WIDGET_TEMPLATE_DIRECTIONS = "widget_button_template_directions";
    public static final String EXTRA_WIDGET_TEMPLATE_ID = "widget_button_template_id";
    public static final String EXTRA_WIDGET_ALLOW_MODIFICATION_BEFORE_SEND = "widget_button_allow_modification_before_send";


    /**
     * Permission requests
     **/

    public static final int PERMISSIONS_REQUEST_CODE_WRITE_EXTERNAL = 7777;


    /**
     * Notification Channels IDs
     */

    public static final String CHANNEL_ID_DEFAULT = "secapp_default_channel";
    public static final String CHANNEL_ID_CHAT = "secapp_chat_channel";
    public static final String CHANNEL_ID_ALARM_LOW = "secapp_low_channel";
    public static final String CHANNEL_ID_ALARM_MED = "med_prio_channel_new";
    public static final String CHANNEL_ID_ALARM_HIGH = "high_prio_channel_new";

    /**
     * Notification ID's
     */

    public static class NotificationIds {
        public static final int POLLER_ERROR_CHANNEL = 13;
        public static final int BLUETOOTH_ERROR_CHANNEL = 14;

        /**
         * 123, 124 and 125 differ from each other and from 13 and 14 above, so these notifications
         * can be shown together without one replacing another.
         */
        public static final int NOTIFICATION_BUTTONS_SERVICE = 123;
        public static final int NOTIFICATION_LONEWORK_SERVICE = 124;
        public static final int NOTIFICATION_LOCATION_SERVICE = 125;

    }

    /**
     * Request codes
     */

    public static class RequestCodes {
        /**
         * Three consecutive codes, 2891 to 2893, with VERSION_CHECKER between the two error
         * channel codes.
         */
        public static final int POLLER_ERROR_CHANNEL = 2891;
        public static final int VERSION_CHECKER = 2892;
        public static final int BLUETOOTH_ERROR_CHANNEL = 2893;
    }

    /**
     * Device manufacturers
     */

    public static class Manufacturers {
        public static final String HUAWEI = "huawei";
        public static final String ONEPLUS = "oneplus";
        public static final String OPPO = "oppo";
        public static final String SAMSUNG = "samsung";
    }

    /**
     * Levels rise from 1 to 3, so a numeric comparison such as priority >= PRIORITY_MEDIUM selects
     * medium and high.
     */
    public static final int PRIORITY_LOW = 1;
    public static final int PRIORITY_MEDIUM = 2;
    public static final int PRIORITY_HIGH = 3;

    /**
     * The volume keys are listed high to low, the reverse of the PRIORITY_ ints above.
     */
    public static final String HIGH_PRIORITY_VOLUME = "high_priority_volume";
    public static final String MEDIUM_PRIORITY_VOLUME = "medium_priority_volume";
    public static final String LOW_PRIORITY_VOLUME = "low_priority_volume";

    /**
     * When passed to FileProvider.getUriForFile, this must equal the authority declared for the
     * provider in the manifest; a mismatch makes that call throw IllegalArgumentException.
     */
    public static final String FILEPROVIDER_AUTHORITY = "eu.valtavik.sapporo.fileprovider";

    /**
     * An android.resource URI names a package and then a raw resource by its file name without
     * extension, so renaming a file in res/raw, or changing the package, means updating these
     * strings.
     */
    public static final String RESOURCE_RAW_RINGTONE_SAPPORO_HIGH = "android.resource://eu.valtavik.sapporo/raw/high";
    public static final String RESOURCE_RAW_RINGTONE_SAPPORO_MEDIUM = "android.resource://eu.valtavik.sapporo/raw/medium";
    public static final String RESOURCE_RAW_RINGTONE_SAPPORO_VIRVE = "android.resource://eu.valtavik.sapporo/raw/virve";

    public static final String FLAVOR_SMS = "smsEnabled";
    public static final String FLAVOR_DABAT = "dabat";

    /**
     * Differs from CUSTOM_LOG_FOLDER, the folder name FileWritingLogTree passes to getDir.
     */
    public static final String CRASH_LOG_FOLDER = "crash_logs";

    public static final String DEV_SMS_NUMBER = "+447700900001";
    public static final String LIVE_SMS_NUMBER = "+46700000001";

    public static final int ALARM_CACHE_INITIAL_SIZE = 100;

    public static final String EXTRA_CHAT_ID = "chat_id";
    public static final String EXTRA_LOG_NAME = "error_log_name";
    /*
     * Panic button templates
     * */

    public static final String SOS_TEMPLATE_MAJOR = "major";
    public static final String SOS_TEMPLATE_MINOR = "minor";
    public static final String SOS_TEMPLATE_CUSTOM = "custom";
    public static final String SOS_TEMPLATE_ENDED = "ended";

    /*
     * Foreground services running by this app
     * */

    public static final int MDO_JOB_SERVICE_ON_NOTIFICATION_ID = 6783232;
    public static final int MDO_SYNC_SERVICE_NOTIFICATION_ID = 6783231;
    public static final int MDO_SYNC_SERVICE_CONFLICT_NOTIFICATION_ID = 6783233;
    public static final int MDO_SYNC_SERVICE_STATUS_NOTIFICATION_ID = 6783234;



    /**
     * The underscore in 5_000 is only a digit separator, so the value is 5000.
     */
    public static final int SEND_ALERT_TIMER = 5_000;

    // Keywords for chat messages
    public static final String[] CHAT_KEYWORDS = {"@all", "@everyone"};

    public static final String ACTION_UPDATE_CHAT = "update_chat";
    public static final String ACTION_UPDATE_CHAT_LIST = "update_chat_list";
    public static final String ACTION_UPDATE_REPLY_COUNTER = "update_reply_counter";


    public static final int KEEP_ALIVE_CHECK = 94824;

    /**
     * Two distinct directory names, so cached attachments and their thumbnails are kept apart.
     */
    public static final String ATTACHMENT_CACHE_DIR = "attachments";
    public static final String ATTACHMENT_THUMBNAIL_DIR = "attachment_thumbnails";

    public static final String BUNDLE_URL = "url";
    public static final String BUNDLE_MESSAGE = "message";

    public static final String OLD_SETTINGS = "secapp.prefs";

    public static final String LOGS_CLEAN_WORK = "logs_clean_work";
    public static final String LOCATIONS_CLEAN_WORK = "locations_clean_work";
    public static final String ATTACHMENT_CACHE_CLEAN_WORK = "attachment_cache_clean_work";

    /**
     * 808 and 76508 are top-level notification IDs, outside NotificationIds, and differ from every
     * ID there.
     */
    public static final int NOTIFICATION_ID_DMS = 808;

    public static final int NOTIFICATION_UPDATED = 76508;
    public static final String ACTION_STOP_RINGSERVICE = "stop_ring_service";

    public static final String ACTION_REMOTE_DELETE_CHAT = "remote_chat_delete";
    public static final String ACTION_REMOTE_DELETE_CHAT_EXTRAS = "id_extras";

    public static final String ACTION_REMOTE_ALARM_DELETE = "remote_alarm_delete";

    public static final String ACTION_SHOW_ALERT = "show_alert";

    /**
     * Each of these four actions ends in an underscore, so a suffix appended to it stays separated
     * from the base word; for example, + 7 gives widget_send_alert_7.
     */
    public static final String ACTION_WIDGET_SENT_ALERT = "widget_sent_alert_";
    public static final String ACTION_WIDGET_ERROR_ALERT = "widget_error_alert_";
    public static final String ACTION_WIDGET_CANCEL_ALERT = "widget_cancel_alert_";
    public static final String ACTION_WIDGET_SEND_ALERT = "widget_send_alert_";

}
