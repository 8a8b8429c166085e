/*
 * Models the user data parsed from JSON with Gson and pushes it into local app state. Nested types
 * hold the profile, company settings, colours, panic buttons and their templates, and
 * PanicButton.order arranges buttons into slots by their order values. save stores the user
 * through PreferencesHelper, writes the company list both as a colon-separated preference string
 * and into the database, switches two widget components on or off, queues attachment cache
 * cleanup, turns off attachment auto-download where a company forbids local saving, and clears
 * documents when they become disabled. States read before the user is stored are compared with
 * states read afterwards to decide which UI refreshes run. companies and activeCompanies read the
 * stored string back without needing a UserResponse.
 */
package eu.valtavik.sapporo.data.model;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.gson.annotations.SerializedName;

import eu.valtavik.sapporo.data.Alarm;
import eu.valtavik.sapporo.data.database.DatabaseHelper;
import eu.valtavik.sapporo.data.database.MessageAndChatPreferenceTable;
import eu.valtavik.sapporo.data_services.AlarmDataService;
import eu.valtavik.sapporo.data_services.ConversationDataService;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.utils.FileUtils;
import eu.valtavik.sapporo.misc.utils.ThreadUtils;
import eu.valtavik.sapporo.room_database.AppDatabase;
import eu.valtavik.sapporo.ui.activity.MessageListActivity;
import eu.valtavik.sapporo.userstatus.UserStatus;
import eu.valtavik.sapporo.widget.DeadMansWidgetProvider;
import eu.valtavik.sapporo.widget.SapporoWidgetProvider;
import eu.valtavik.sapporo.misc.Constants;
import eu.valtavik.sapporo.workers.AttachmentCacheCleanWorker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Instances are filled by Gson from the response; the top-level fields have no setters, and the
 * changes made through save land in preferences, the database and in-memory services rather than
 * in this object.
 */
public class UserResponse {
    private int id;
    private String username;
    private String first_name;
    private String last_name;
    private String email;
    private boolean is_staff;
    private boolean superuser;
    private Profile profile;
    private PanicButton[] panic_buttons;
    /**
     * Companies listed for the user; save writes them to the KEY_COMPANIES preference and the
     * database, and checks each one's isLocalSaveEnabled flag against stored message preferences.
     */
    private List<ListCompany> companies;
    private boolean message_sender;
    private SosButtonContainer button_templates;

    @SerializedName("product_name")
    private String productName;
    @SerializedName("manual_url")
    private String manualUrl;
    @SerializedName("privacy_policy_url")
    private String privacyPolicyUrl;

    @SerializedName("support_email")
    private String supportEmail;

    @SerializedName("mdo_backend")
    private String mdoBackend;

    @SerializedName("secapp_maps_url")
    private String secappMapsUrl;

    /**
     * Preference key under which saveCompanies stores the colon-separated company string that
     * companies() parses back.
     */
    public static final String KEY_COMPANIES = "secapp_user_profile_companies";

    public String getUsername() {
        return username;
    }

    public String getFirst_name() {
        return first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public String getEmail() {
        return email;
    }

    public boolean is_staff() {
        return is_staff;
    }

    public boolean isSuperuser() {
        return superuser;
    }

    public int getId() {
        return id;
    }

    public Profile getProfile() {
        return profile;
    }

    public PanicButton[] getPanic_buttons() {
        return panic_buttons;
    }

    public List<ListCompany> getCompanies() {
        return companies;
    }

    public boolean isMessage_sender() {
        return message_sender;
    }

    public SosButtonContainer getButton_templates() {
        return button_templates;
    }

    /**
     * A non-empty name is wrapped in U+202D (left-to-right override) and U+202C (pop directional
     * formatting) so it renders left to right even inside right-to-left text; a null or empty name
     * gives null, not an empty string.
     */
    public String getProductName() {
        if(!TextUtils.isEmpty(productName))
            return "\u202D" + productName + "\u202C";
        return null;
    }

    public String getManualUrl() {
        return manualUrl;
    }

    public String getPrivacyPolicyUrl() {
        return privacyPolicyUrl;
    }

    public String getSupportEmail() {
        return supportEmail;
    }

    public String getMdoBackend() {
        return mdoBackend;
    }

    public String getSecappMapsUrl() {
        return secappMapsUrl;
    }

    /**
     * Reads through profile without a check, so it needs a response that carried a profile;
     * otherwise it throws NullPointerException.
     */
    public UserStatus getExtendedStatus() {
        return profile.extendedStatus;
    }

    /**
     * User settings nested under the profile, including the company whose settings save reacts to;
     * nothing here is changed after parsing.
     */
    public static class Profile {

        @SerializedName("chat_alias")
        private String chatAlias;
        @SerializedName("name_with_alias")
        private String nameWithAlias;
        @SerializedName("chat_alias_mode")
        private String chatAliasMode;

        @SerializedName("extended_status")
        private UserStatus extendedStatus;

        public String getChatAlias() {
            return chatAlias;
        }

        public String getNameWithAlias() {
            return nameWithAlias;
        }

        public String getChatAliasMode() {
            return chatAliasMode;
        }

        private boolean location_visibility;

        private int visibility_hours_start;

        private int visibility_hours_end;

        private boolean visibility_monday;

        private boolean visibility_tuesday;

        private boolean visibility_wednesday;

        private boolean visibility_thursday;

        private boolean visibility_friday;

        private boolean visibility_saturday;

        private boolean visibility_sunday;

        private String phone_number;

        private String status;

        private String description;

        private boolean allow_location_history;

        private boolean allow_location_usage;

        private Company company;

        private Device main_device;

        private String chat_notification_mode;

        public boolean isLocation_visibility() {
            return location_visibility;
        }

        public int getVisibility_hours_start() {
            return visibility_hours_start;
        }

        public int getVisibility_hours_end() {
            return visibility_hours_end;
        }

        public boolean isVisibility_monday() {
            return visibility_monday;
        }

        public boolean isVisibility_tuesday() {
            return visibility_tuesday;
        }

        public boolean isVisibility_wednesday() {
            return visibility_wednesday;
        }

        public boolean isVisibility_thursday() {
            return visibility_thursday;
        }

        public boolean isVisibility_friday() {
            return visibility_friday;
        }

        public boolean isVisibility_saturday() {
            return visibility_saturday;
        }

        public boolean isVisibility_sunday() {
            return visibility_sunday;
        }

        public String getPhone_number() {
            return phone_number;
        }

        public String getStatus() {
            return status;
        }

        public String getDescription() {
            return description;
        }

        public boolean isAllow_location_history() {
            return allow_location_history;
        }

        public Company getCompany() {
            return company;
        }

        public boolean isAllow_location_usage() {
            return allow_location_usage;
        }

        public Device getMain_device() {
            return main_device;
        }

        public String getChat_notification_mode() {
            return chat_notification_mode;
        }


    }

    /**
     * Feature switches and branding of the profile's company; save reads its logo URL and MDO file
     * flag, and colorsChanged reads its colours.
     */
    public static class Company {
        private int id;

        private String name;

        private boolean sos_message;

        private boolean dead_mans_switch;

        private boolean show_contacts_to_everyone;

        private String show_mobile_map_to;

        private boolean enable_company_chat;

        @SerializedName("manual_message_sending_prevented")
        private boolean messageSendingPrevented;

        private boolean allow_mobile_caching;

        private boolean allow_external_apps_for_files;

        private boolean panic_buttons;

        private boolean enable_movement_timers;

        private boolean staffs_can_add_users;

        @SerializedName("sites_visible_on_map")
        private boolean sitesEnabled;

        private Colors colors;

        private String logo_url;

        private boolean mdo_files_enabled;

        private String phone_number;
        @SerializedName("location_update_interval")
        private long locationUpdateInterval;

        /**
         * Boxed so that a value absent from the JSON stays null, which isCreatingChatsEnabled
         * reads as enabled.
         */
        @SerializedName("creating_chats_enabled")
        private Boolean creatingChatsEnabled;

        @SerializedName("enable_map_view")
        private boolean enableMapView;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean isSos_message() {
            return sos_message;
        }

        public boolean isDead_mans_switch() {
            return dead_mans_switch;
        }

        public boolean isShow_contacts_to_everyone() {
            return show_contacts_to_everyone;
        }

        public String getShow_mobile_map_to() {
            return show_mobile_map_to;
        }

        public boolean isEnable_company_chat() {
            return enable_company_chat;
        }

        public boolean isAllow_mobile_caching() {
            return allow_mobile_caching;
        }

        public boolean isAllow_external_apps_for_files() {
            return allow_external_apps_for_files;
        }

        public boolean isPanic_buttons() {
            return panic_buttons;
        }

        /**
         * The only setter in Company, so callers can override the panic button flag after parsing.
         */
        public void setPanic_buttons(boolean panic_buttons) {
            this.panic_buttons = panic_buttons;
        }

        public boolean isEnable_movement_timers() {
            return enable_movement_timers;
        }

        public boolean isStaffs_can_add_users() {
            return staffs_can_add_users;
        }

        public String getLogo_url() {
            return logo_url;
        }

        public boolean isMdoFilesEnabled() {
            return mdo_files_enabled;
        }

        public String getPhonenumber() {
            return phone_number;
        }

        public boolean isSitesEnabled() {
            return sitesEnabled;
        }

        public Colors getColors() {
            return colors;
        }

        public boolean isMessageSendingPrevented() {
            return messageSendingPrevented;
        }

        public boolean isEnableMapView() {
            return enableMapView;
        }

        public boolean isCreatingChatsEnabled() {
            // Example: absent field gives null and returns true; explicit true returns true;
            // explicit false returns false.
            return creatingChatsEnabled == null || creatingChatsEnabled;
        }

        public long getLocationUpdateInterval() {
            return locationUpdateInterval;
        }
    }

    /**
     * Message template attached to a panic button, built either by Gson or through the
     * constructor.
     */
    public static class Template {
        private String name;
        private long id;
        private String description;
        private String directions;

        public Template(String name, long id, String description, String directions) {
            this.name = name;
            this.id = id;
            this.description = description;
            this.directions = directions;
        }

        public String getName() {
            return name;
        }

        public long getId() {
            return id;
        }

        public String getDescription() {
            return description;
        }

        public String getDirections() {
            return directions;
        }
    }

    /**
     * order is a slot index used by order(), negative when unset, and the static helpers below
     * change it in place.
     */
    public static class PanicButton {
        private String physical_button;
        private String color;
        private String company;
        private Template template;
        private long id;
        private String name;
        private int order;
        @SerializedName("company_id")
        private long companyId;
        @SerializedName("template_priority_meet")
        private boolean templatePriorityMeet;
        @SerializedName("allow_modification_before_send")
        private boolean allowModificationBeforeSend;

        /**
         * Places each ordered button at its order index in an array as long as the list, then
         * fills the empty slots with the remaining buttons in list order. The passed buttons'
         * order values are changed first by fitOrderValuesInListSize. Example with orders 5, 2, -1
         * in a list of three: 5 drops to 2, which pushes the existing 2 down to 1; slots 2 and 1
         * are filled in the first pass, and the -1 button takes slot 0, giving [third, second,
         * first].
         */
        public static List<PanicButton> order(List<PanicButton> list){
            fitOrderValuesInListSize(list);

            PanicButton[] buttons = new PanicButton[list.size()];
            for(PanicButton b : list)
                if(b.hasOrder())
                    buttons[b.order] = b;

            // Buttons without an order fill the remaining free slots
            int index = 0;
            for(PanicButton b : list){
                // Skips buttons already placed by the first pass; a button whose order was pushed
                // below zero during fitting has no order now and is placed here like any unordered
                // one.
                if(b.hasOrder() && b.order < buttons.length)
                    continue;

                // index points just past the last filled slot, so the search never rescans earlier
                // slots and unordered buttons keep their list order.
                for(int i = index; i < buttons.length; i++)
                    if(buttons[i] == null){
                        buttons[i] = b;
                        index = i + 1;
                        break;
                    }
            }

            // Arrays.asList returns a fixed-size list, so callers cannot add or remove buttons in
            // the result; the clone backs it with a copy of the array.
            return Arrays.asList(buttons.clone());
        }

        /**
         * Each order is decremented until it is at most size - 1, then clashes with that new value
         * are pushed down; values only ever decrease, so a button can end at -1 and lose its
         * order. Example: size 2 with orders 3 and 1: 3 becomes 1, and the clash moves the other
         * button to 0.
         */
        private static void fitOrderValuesInListSize(final List<PanicButton> list){
            for(PanicButton button : list){
                while(button.getOrder() >= list.size())
                    button.order--;

                removeDuplicateOrderValues(button, list);
            }
        }

        /**
         * Every other ordered button sharing button's order is decremented, and the recursion
         * repeats the check for its new value, so orders 2, 2, 1 become 2, 1, 0. Each step lowers
         * a value, so the recursion ends. The identity check skips only this very object, even if
         * another button has the same id.
         */
        private static void removeDuplicateOrderValues(final PanicButton button, final List<PanicButton> list){
            for(PanicButton b : list){
                if(!b.hasOrder() || b == button)
                    continue;

                if(b.getOrder() == button.getOrder()) {
                    b.order--;
                    removeDuplicateOrderValues(b, list);
                }
            }
        }

        public PanicButton(String physical_button, String color, String company, Template template, long id, String name, long companyId, boolean templatePriorityMeet, boolean allowModificationBeforeSend, int order) {
            this.physical_button = physical_button;
            this.color = color;
            this.company = company;
            this.template = template;
            this.id = id;
            this.name = name;
            this.companyId = companyId;
            this.templatePriorityMeet = templatePriorityMeet;
            this.allowModificationBeforeSend = allowModificationBeforeSend;
            this.order = order;
        }

        public String getPhysical_button() {
            return physical_button;
        }

        public String getColor() {
            return color;
        }

        public String getCompany() {
            return company;
        }

        public Template getTemplate() {
            return template;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getOrder() {
            return order;
        }

        public void setOrder(int order) {
            this.order = order;
        }

        public boolean hasOrder(){
            // A negative order means the button has no order
            return order >= 0;
        }

        public long getCompanyId() {
            return companyId;
        }

        public boolean isTemplatePriorityMeet() {
            return templatePriorityMeet;
        }

        public boolean isAllowModificationBeforeSend() {
            return allowModificationBeforeSend;
        }

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "%s - %s", name, company);
        }

        @Override
        public boolean equals(Object obj) {
            // Buttons are equal when their ids match, even if their names, orders or companies
            // differ.
            return obj instanceof PanicButton && ((PanicButton) obj).id == id;
        }
    }

    /**
     * Getters map null to an empty string, so equals treats a missing colour and an empty one
     * alike.
     */
    public static class Colors {
        @SerializedName("foreground_color")
        private String foregroundColor;

        @SerializedName("background_color")
        private String backgroundColor;

        @SerializedName("userlinks_color")
        private String userlinksColor;

        public Colors() {
        }

        public Colors(String foregroundColor, String backgroundColor, String userlinksColor){
            this.foregroundColor = foregroundColor;
            this.backgroundColor = backgroundColor;
            this.userlinksColor = userlinksColor;
        }

        public String getForegroundColor(){
            return foregroundColor == null ? "" : foregroundColor;
        }

        public String getBackgroundColor(){
            return backgroundColor == null ? "" : backgroundColor;
        }

        public String getUserlinksColor(){
            return userlinksColor == null ? "" : userlinksColor;
        }

        @Override
        public boolean equals(Object obj) {
            if(!(obj instanceof Colors))
                return false;

            Colors c = (Colors)obj;

            // Example: (null, "#fff", "") equals ("", "#fff", null), since both null entries are
            // read as empty strings.
            return getForegroundColor().equals(c.getForegroundColor()) && getBackgroundColor().equals(c.getBackgroundColor()) && getUserlinksColor().equals(c.getUserlinksColor());
        }
    }

    /**
     * Regular update path: same as save with isLoginOrRegister false, so the logo check runs.
     */
    public void save(final Context context) {
        save(context, false);
    }

    public boolean colorsChanged(Context context){
        // True when the colours stored in preferences differ from the current company's; it needs
        // profile and company to be present.
        return !PreferencesHelper.getCompanyColors(context).equals(getProfile().getCompany().getColors());
    }

    /**
     * The before-states are read before storeUser stores this response and compared with values
     * read after it, so each pair shows what this response changed; moving those reads below
     * storeUser would hide every change.
     */
    public void save(final Context context, boolean isLoginOrRegister) {
        boolean mdoFilesStateBefore = PreferencesHelper.isMdoFilesEnabled(context);
        boolean mdoFilesStateAfter = getProfile().getCompany().isMdoFilesEnabled();
        // The after-state comes from this response directly, not from preferences.
        boolean mdoFilesChanged = mdoFilesStateBefore != mdoFilesStateAfter;

        boolean chatsStateBefore = PreferencesHelper.chatsEnabledInAnyCompany(context);
        boolean documentsStateBefore = PreferencesHelper.isDocumentsEnabledForUser(context);

        PreferencesHelper.storeUser(context, this);

        // Skipped at login or registration, so the logo is only checked on later updates.
        if(!isLoginOrRegister) {
            String logoUrl = getProfile().getCompany().getLogo_url();
            // An empty logo URL clears the stored custom URL; a non-empty one starts a background
            // download only when it differs from the stored URL, so saving the same URL again
            // downloads nothing.
            if (TextUtils.isEmpty(logoUrl))
                PreferencesHelper.setCustomUrl(context, "");
            else if (!PreferencesHelper.getCustomUrl(context).equals(logoUrl)) {
                AsyncTask.execute(() -> FileUtils.downloadLogo(context, logoUrl));
            }
        }

        // Companies are stored before the cleanup work is queued, so the worker sees the current
        // set; REPLACE drops any still-pending cleanup in favour of this one.
        updateSavedCompanies(context);
        // The cached attachments are emptied when a stored company does not allow saving them.
        WorkManager.getInstance(context).enqueueUniqueWork(Constants.ATTACHMENT_CACHE_CLEAN_WORK,
                ExistingWorkPolicy.REPLACE, OneTimeWorkRequest.from(AttachmentCacheCleanWorker.class));

        // Loads all stored message and chat preferences asynchronously; for each company in this
        // response that does not allow local saving, auto-download is turned off in the database
        // and on the matching in-memory alarm and chat. Errors from the load are ignored.
        DatabaseHelper.getInstance(context).getTableAsList(new MessageAndChatPreferenceTable())
                .subscribe(preferences -> {
                    boolean changed = false;

                    for(ListCompany company : companies){
                        for(MessageAndChatPreference mcp : preferences) {
                            if (company.getId() == mcp.getCompanyId() && !company.isLocalSaveEnabled && mcp.auto_download_attachments) {
                                DatabaseHelper.getInstance(context).saveAutoDownloadAttachmentForPreference(mcp, false);
                                // Only positive message ids are looked up, and both the alarm and
                                // the chat with that id are checked since either may exist.
                                if(mcp.message_id > 0) {
                                    Alarm alarm = AlarmDataService.getInstance().getWithId(mcp.message_id);
                                    if(alarm != null){
                                        alarm.setAutoDownloadAttachments(false);
                                        changed = true;
                                    }

                                    Chat chat = ConversationDataService.getInstance().getChat(mcp.message_id, false);
                                    if(chat != null){
                                        chat.setAutoDownloadAttachments(false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }

                    // The list reload is broadcast only when an in-memory alarm or chat changed,
                    // not for database-only changes.
                    if(changed){
                        Intent intent = new Intent("reload_message_list");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }, e -> {});

        // If mdo was enabled and now is disabled, also delete all cached documents
        if(documentsStateBefore && !PreferencesHelper.isDocumentsEnabledForUser(context)){
            // Stored documents and reports are deleted off the main thread, while in-memory
            // reports are cleared and the reload is sent on the main looper.
            ThreadUtils.asyncExecute(() -> {
                AppDatabase.getAppDatabase(context).mdoDao().nukeAll();
                DatabaseHelper.getInstance(context).deleteAllReports();
            });

            new Handler(Looper.getMainLooper()).post(() -> {
                AlarmDataService.getInstance().deleteAllReports(context);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("reload_message_list"));
            });
        }

        // The single | evaluates both sides, and != binds tighter, so tabs update when MDO files
        // toggled or chats switched between enabled in some company and enabled in none.
        boolean chatsStateAfter = PreferencesHelper.chatsEnabledInAnyCompany(context);
        // Update message listing tabs if something has changed
        if(mdoFilesChanged | chatsStateBefore != chatsStateAfter)
            MessageListActivity.updateTabs(context);

        // Notify listeners
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("user_settings_updated"));
    }

    /**
     * Splits the stored string on ':' and parses each piece with ListCompany.make, dropping pieces
     * for which it returns null; a missing or empty value gives an empty array. Example: "a:b"
     * where b fails to parse gives one company.
     */
    public static ListCompany[] companies(final SharedPreferences prefs) {
        String str = prefs.getString(KEY_COMPANIES, null);
        if(TextUtils.isEmpty(str))
            return new ListCompany[0];

        List<ListCompany> result = new ArrayList<>();

        String[] companies = str.split(":");
        for(String c : companies) {
            ListCompany cc = ListCompany.make(c);
            if(cc != null)
                result.add(cc);
        }

        return result.toArray(new ListCompany[result.size()]);
    }

    public static ListCompany[] activeCompanies(final Context context){
        return activeCompanies(PreferenceManager.getDefaultSharedPreferences(context));
    }

    /**
     * Keeps only companies with isActive set, in their stored order.
     */
    public static ListCompany[] activeCompanies(final SharedPreferences prefs){
        ListCompany[] companies = companies(prefs);

        List<ListCompany> result = new ArrayList<>();

        for(ListCompany company : companies)
            if(company.isActive)
                result.add(company);

        return result.toArray(new ListCompany[result.size()]);
    }

    /**
     * Enables DeadMansWidgetProvider when any company has movement timers and
     * SapporoWidgetProvider when any has panic buttons; both are disabled for a null or empty
     * list. The !dms and !pb guards stop checking a flag once it is true. DONT_KILL_APP keeps the
     * app process running while a component state changes.
     */
    private void saveCompanies(final Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        boolean dms = false;
        boolean pb = false;

        if(companies != null && companies.size() > 0) {
            for (ListCompany c : companies) {
                if(!dms)
                    dms = c.getMovementTimers();
                if(!pb)
                    pb = c.getPanicButtons();
            }
        }

        String result = stringifyCompanies(companies);

        // apply writes to disk in the background, but later reads through these preferences see
        // the new string at once.
        prefs.edit().putString(KEY_COMPANIES, result).apply();
        PackageManager pm = context.getPackageManager();
        if(dms)
            pm.setComponentEnabledSetting(new ComponentName(context, DeadMansWidgetProvider.class),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        else
            pm.setComponentEnabledSetting(new ComponentName(context, DeadMansWidgetProvider.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        if(pb)
            pm.setComponentEnabledSetting(new ComponentName(context, SapporoWidgetProvider.class),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        else
            pm.setComponentEnabledSetting(new ComponentName(context, SapporoWidgetProvider.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Joins each company's toString with ':' after replacing ';' and ':' in names with spaces, so
     * a name cannot add separators that companies() would split on; this edits the name field of
     * the passed objects. Example: names "A:B" and "C" give the toString of the renamed "A B",
     * then ':', then that of "C". A null or empty list gives an empty string.
     */
    public static String stringifyCompanies(List<ListCompany> companies) {
        StringBuilder result = new StringBuilder();

        if(companies != null && companies.size() > 0) {
            for(ListCompany company : companies){
                if(!TextUtils.isEmpty(company.name)){
                    if(company.name.contains(";"))
                        company.name = company.name.replace(";", " ");
                    if(company.name.contains(":"))
                        company.name = company.name.replace(":", " ");
                }
            }

            result.append(companies.get(0).toString());

            for(int i = 1; i < companies.size(); i++) {
                result.append(":");
                result.append(companies.get(i).toString());
            }
        }

        return result.toString();
    }

    /**
     * Preferences and widget states come first, then the listed companies are saved to the
     * database and any company missing from this list is removed.
     */
    private void updateSavedCompanies(Context context){
        this.saveCompanies(context);

        DatabaseHelper.getInstance(context).saveListCompanies(companies);
        DatabaseHelper.getInstance(context).removeNonListedCompanies(companies);
    }
}
