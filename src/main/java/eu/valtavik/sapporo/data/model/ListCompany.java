/*
 * Describes one company the account belongs to, with its feature and storage switches, and stores
 * it in the local database through ListCompanyTable. The @SerializedName keys map server JSON
 * fields onto these fields for Gson. toString and make turn a company into a semicolon-separated
 * string and back. Instances also travel between components as Parcelables, and compareTo sorts
 * companies by name.
 */
package eu.valtavik.sapporo.data.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import eu.valtavik.sapporo.data.database.DatabaseClass;
import eu.valtavik.sapporo.data.database.DatabaseHelper;
import eu.valtavik.sapporo.data.database.DatabaseTable;
import eu.valtavik.sapporo.data.database.ListCompanyTable;

import timber.log.Timber;

public class ListCompany extends DatabaseClass<ListCompany> implements Comparable<ListCompany> {
    public String name;

    @SerializedName("is_active")
    public boolean isActive;

    @SerializedName("is_staff")
    public boolean isStaff;

    @SerializedName("can_send_messages")
    public boolean isMessageSender;

    @SerializedName("documentation_enabled")
    public boolean documentation;

    /**
     * This account preference is named `allow_mobile_caching` on the server. It defines whether local file storage is enabled. Hence, we use the name "isLocalSaveEnabled"
     */
    @SerializedName("allow_mobile_caching")
    public boolean isLocalSaveEnabled = false;

    /**
     * This account preference is named `allow_external_apps_for_files` on the server. It defines whether public file storage is enabled. Hence, we use the name "isPublicStorageSaveEnabled"
     */
    @SerializedName("allow_external_apps_for_files")
    public boolean isPublicStorageSaveEnabled = false;
    /**
     * When a key string leaves a flag out, these initial values remain: chats default to on, and
     * every switch below to off.
     */
    @SerializedName("enable_chats")
    public boolean conversationsEnabled = true;
    /**
     * Boxed flags can hold null; getVideoCallEnabled treats null as false, while the other getters
     * return the Boolean as it is.
     */
    @SerializedName("enable_movement_timers")
    public Boolean movementTimers = false;
    @SerializedName("panic_buttons")
    public Boolean panicButtons = false;
    @SerializedName("enable_report")
    public Boolean reports = false;
    @SerializedName("enable_video_call")
    public Boolean videoCallEnabled = false;


    /**
     * Returns a new ListCompanyTable, the table this type is stored in.
     */
    @Override
    public DatabaseTable<ListCompany> table() {
        return new ListCompanyTable();
    }

    /**
     * Standard Constructor, used to work with a database cursor
     *
     * @param cursor Database cursor
     */
    public ListCompany(Cursor cursor) {
        super(cursor);
    }

    public ListCompany(Parcel parcel) {
        super(parcel);
    }

    public static final Parcelable.Creator<ListCompany> CREATOR
            = new Parcelable.Creator<ListCompany>() {
        public ListCompany createFromParcel(Parcel in) {
            return new ListCompany(in);
        }

        public ListCompany[] newArray(int size) {
            return new ListCompany[size];
        }
    };

    /**
     * Parses the string written by toString by splitting it on ';'. The first five parts (name,
     * id, active, staff, message sender) are required, and later indexes are read only when
     * present. Example: "North;7;true;false;true" gives id 7, active and message sender true,
     * staff false, and leaves every other flag at its initial value. Boolean.parseBoolean returns
     * true only for "true" in any case, so any other text reads as false. A ';' inside the name
     * would shift every later field.
     */
    private ListCompany(String key) throws IllegalArgumentException {
        // The -1 id is replaced below once the key's id part is parsed.
        super(-1, -2L);

        String[] parts = key.split(";");
        // Fewer than five parts cannot hold the required fields; make catches this exception.
        if (parts.length < 5) throw new IllegalArgumentException(key);

        this.name = parts[0];
        // Long.valueOf throws NumberFormatException for a non-numeric id, which make also catches.
        this.id = Long.valueOf(parts[1]);
        this.isActive = Boolean.parseBoolean(parts[2]);
        this.isStaff = Boolean.parseBoolean(parts[3]);
        this.isMessageSender = Boolean.parseBoolean(parts[4]);

        // Each optional index is checked against the length, so a key with only the required
        // fields still parses.
        if (parts.length > 5) this.isLocalSaveEnabled = Boolean.parseBoolean(parts[5]);
        if (parts.length > 6)
            this.isPublicStorageSaveEnabled = Boolean.parseBoolean(parts[6]);
        if (parts.length > 7)
            this.reports = Boolean.parseBoolean(parts[7]);
        if (parts.length > 8)
            this.documentation = Boolean.parseBoolean(parts[8]);
        if (parts.length > 9)
            this.conversationsEnabled = Boolean.parseBoolean(parts[9]);
        if (parts.length > 10)
            this.videoCallEnabled = Boolean.parseBoolean(parts[10]);
        if (parts.length > 11)
            this.panicButtons = Boolean.parseBoolean(parts[11]);
    }

    /**
     * The argument order differs from the key format: message sender comes before active and
     * staff, so check call sites when adding parameters.
     */
    public ListCompany(String name, long id, boolean isMessageSender, boolean isActive, boolean isStaff, boolean movementTimers, boolean panicButtons, boolean report, boolean isLocalSaveEnabled, boolean isPublicStorageSaveEnabled, boolean documentation, boolean conversationsEnabled, boolean videoCallEnabled) {
        super(id, -2L);

        this.name = name;
        this.isMessageSender = isMessageSender;
        this.isActive = isActive;
        this.isStaff = isStaff;
        this.movementTimers = movementTimers;
        this.panicButtons = panicButtons;
        this.reports = report;
        this.isLocalSaveEnabled = isLocalSaveEnabled;
        this.isPublicStorageSaveEnabled = isPublicStorageSaveEnabled;
        this.documentation = documentation;
        this.conversationsEnabled = conversationsEnabled;
        this.videoCallEnabled = videoCallEnabled;
    }

    /**
     * Returns null instead of throwing for any bad key, including a null key, whose split call
     * throws NullPointerException; the failure is logged through Timber.
     */
    public static ListCompany make(String key) {
        try {
            return new ListCompany(key);
        } catch (Exception ex) {
            Timber.e(ex, "UserResponse ListCompany: %s", "secapp custom log");
            return null;
        }
    }

    /**
     * Writes in the order the private key constructor reads, index 0 to 11, so
     * make(company.toString()) restores the name, the id and these ten flags. A null name is
     * written as the text "null", and a null Boolean is written as "null" and reads back as false.
     */
    public String toString() {
        StringBuilder out = new StringBuilder();
        out.append(this.name).append(";");
        out.append(this.id).append(";");
        out.append(this.isActive).append(";");
        out.append(this.isStaff).append(";");
        out.append(this.isMessageSender).append(";");
        out.append(this.isLocalSaveEnabled).append(";");
        out.append(this.isPublicStorageSaveEnabled).append(";");
        out.append(this.reports).append(";");
        out.append(this.documentation).append(";");
        out.append(this.conversationsEnabled).append(";");
        out.append(this.videoCallEnabled).append(";");
        out.append(this.panicButtons);

        return out.toString();
    }

    /**
     * Neither hook has related data to load or save for this type, so both are empty.
     */
    @Override
    protected void afterRead(SQLiteDatabase database, DatabaseHelper helper) {
    }

    @Override
    protected void customSave(SQLiteDatabase database, DatabaseHelper helper) {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isMessageSender() {
        return isMessageSender;
    }

    public void setMessageSender(boolean messageSender) {
        isMessageSender = messageSender;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public boolean isStaff() {
        return isStaff;
    }

    public void setStaff(boolean staff) {
        isStaff = staff;
    }

    /**
     * see {@link #isLocalSaveEnabled}
     *
     * @return isLocalSaveEnabled get stored var
     */
    public boolean isLocalSaveEnabled() {
        return isLocalSaveEnabled;
    }

    /**
     * set {@link #isLocalSaveEnabled}
     *
     * @param localSaveEnabled  set stored var isLocalSaveEnabled
     */
    public void setLocalSaveEnabled(boolean localSaveEnabled) {
        isLocalSaveEnabled = localSaveEnabled;
    }

    /**
     * see {@link #isPublicStorageSaveEnabled}
     *
     * @return isPublicStorageSaveEnabled get stored var
     */
    public boolean isPublicStorageSaveEnabled() {
        return isPublicStorageSaveEnabled;
    }

    /**
     * set {@link #isPublicStorageSaveEnabled}
     *
     * @param publicStorageSaveEnabled  set stored var isPublicStorageSaveEnabled
     */
    public void setPublicStorageSaveEnabled(boolean publicStorageSaveEnabled) {
        isPublicStorageSaveEnabled = publicStorageSaveEnabled;
    }

    public Boolean getMovementTimers() {
        return movementTimers;
    }

    public void setMovementTimers(Boolean movementTimers) {
        this.movementTimers = movementTimers;
    }

    public Boolean getPanicButtons() {
        return panicButtons;
    }

    public void setPanicButtons(Boolean panicButtons) {
        this.panicButtons = panicButtons;
    }

    public Boolean getReports() {
        return reports;
    }

    public void setReports(Boolean reports) {
        this.reports = reports;
    }

    public boolean isConversationsEnabled() {
        return conversationsEnabled;
    }

    public void setConversationsEnabled(boolean conversationsEnabled) {
        this.conversationsEnabled = conversationsEnabled;
    }

    /**
     * Unboxes without risk of a NullPointerException: null counts as disabled.
     */
    public boolean getVideoCallEnabled() {
        return videoCallEnabled != null && videoCallEnabled;
    }

    /**
     * Orders by name, case-sensitively, via String.compareTo. Companies with a null name sort
     * after named ones, two null names compare equal, and a null argument returns -1, so this
     * company comes first.
     */
    @Override
    public int compareTo(ListCompany another) {
        if (another == null) return -1;
        if (this.getName() == null) {
            if (another.getName() == null) {
                return 0;
            } else {
                return 1;
            }
        }

        if (another.getName() == null) {
            return -1;
        } else {
            return this.getName().compareTo(another.getName());
        }
    }
}
