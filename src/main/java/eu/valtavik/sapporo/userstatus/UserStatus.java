package eu.valtavik.sapporo.userstatus;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;

import androidx.annotation.Nullable;
import androidx.annotation.StringDef;

import com.google.gson.annotations.SerializedName;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.interfaces.PreferenceSavable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import timber.log.Timber;

/**
 * An entity class, which represents user-status object.
 */
public class UserStatus implements PreferenceSavable {

    private static final String EXTENDED_STATUS_LABEL_PREFIX = "user_status_label_";
    private static final String EXTENDED_STATUS_ICON_PREFIX = "es_";

    /**
     * An id of -1 marks a status the server does not know. setStatus() then sends only the
     * availability string.
     */
    public static UserStatus defaultStatus(String status) {
        return new UserStatus(
                -1,
                -1,
                status,
                null,
                null,
                Collections.emptyMap()
        );
    }

    public static UserStatus defaultAbsent() {
        return new UserStatus(
                -1,
                -1,
                STATUS_ABSENT,
                null,
                null,
                Collections.emptyMap()
        );
    }

    public static UserStatus defaultPresent() {
        return new UserStatus(
                -1,
                -1,
                STATUS_PRESENT,
                null,
                null,
                Collections.emptyMap()
        );
    }

    /**
     * Limits availability strings to the two constants below for lint checks. It has no effect at
     * run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({STATUS_PRESENT, STATUS_ABSENT})
    public @interface Availability {
    }

    /**
     * ID of the company. Identifies which company has given status.
     */
    @SerializedName("company_id")
    private long companyId;

    /**
     * ID of the extended status.
     */
    private long id;

    public final static String STATUS_PRESENT = "present";
    public final static String STATUS_ABSENT = "absent";

    /**
     * Next field indicates overall availability of the status and is not translatable.
     * {@link UserStatus#getLabel(Context)} is designed for the localization,
     * hence if display is required, it should be used over this value.
     */
    @Availability
    private String status;

    /**
     * Color to be used in the UI, in hex format.
     */
    private String color;

    /**
     * Name of the icon to be shown in the device UI.
     */
    private String icon;

    /**
     * Translatable label of the status.
     */
    private Map<String, String> labels;

    /**
     * Labels stay null here. A status read from preferences gets a non-null map, so the two never
     * compare equal.
     */
    public UserStatus() {
        companyId = -1;
        id = -1;
        status = STATUS_ABSENT;
    }

    public UserStatus(long companyId,
                      long id,
                      @Availability String status,
                      String color,
                      String icon,
                      Map<String, String> labels) {
        this.companyId = companyId;
        this.id = id;
        this.status = status;
        this.color = color;
        this.icon = icon;
        this.labels = labels;
    }

    /**
     * Saves object state to the preferences, so that on next restart, it can immediately be shown.
     */
    @Override
    public void saveObjectStateToPreferences(SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(PreferenceKeys.COMPANY_ID, companyId);
        editor.putLong(PreferenceKeys.ID, id);
        editor.putString(PreferenceKeys.STATUS, status);
        editor.putString(PreferenceKeys.COLOR, color);
        editor.putString(PreferenceKeys.ICON, icon);

        // Old label keys are removed before the new ones are written, in the same editor.
        // Otherwise languages the new status lacks would be read back with it. Example: old {en,
        // de}, new {en} leaves a stale de label.
        Map<String, String> prevLabels = readLabelsFromSharedPreferences(preferences);
        removeLabelsFromSharedPreferences(prevLabels, editor);

        writeLabelsToSharedPreferences(editor, labels);

        // apply() updates the in-memory preferences at once, so readObjectStateFromPreferences()
        // sees the new values immediately.
        editor.apply();
    }

    @Override
    public void readObjectStateFromPreferences(SharedPreferences preferences) {
        companyId = preferences.getLong(PreferenceKeys.COMPANY_ID, -1);
        id = preferences.getLong(PreferenceKeys.ID, -1);

        // When STATUS is missing, the value under "user_status" is used, then STATUS_ABSENT.
        status = preferences.getString(PreferenceKeys.STATUS, null);
        if (status == null) {
            status = preferences.getString(
                    "user_status",
                    STATUS_ABSENT
            );
        }

        color = preferences.getString(PreferenceKeys.COLOR, null);
        icon = preferences.getString(PreferenceKeys.ICON, null);

        labels = readLabelsFromSharedPreferences(preferences);
    }

    /**
     * Gets the company id this status belongs to.
     *
     * @return company id
     */
    public long getCompanyId() {
        return companyId;
    }

    /**
     * Gets the status id.
     *
     * @return status id
     */
    public long getId() {
        return id;
    }

    /**
     * This field's value is used internally and is not translatable.
     * For display the {@link UserStatus#getLabel(Context)} should be used.
     *
     * @return user availability status string
     */
    @Availability
    public String getStatus() {
        return status;
    }

    /**
     * Gets the color used to render the status.
     *
     * @return color in string hex format
     */
    public String getColor() {
        return color;
    }

    /**
     * Gets the name of the icon.
     *
     * @return icon name
     */
    public String getIcon() {
        return icon;
    }

    /**
     * Map structure holding translations of the extended status.
     * Keys are ISO 639-1 codes, values are actual translations.
     * The 'default' key is used when no translation for the language exists.
     *
     * @return map of labels
     */
    public Map<String, String> getLabels() {
        return labels;
    }

    /**
     * Returns the label, which is the translated value of this object.
     *
     * @param context used for getting the localized strings.
     * @return translated extended status
     */
    public String getLabel(Context context) {
        // Lower-casing with Locale.US avoids locale-specific case rules, such as the Turkish
        // dotted i, when building the map key.
        String label = getLabel(Locale.getDefault()
                .getLanguage()
                .toLowerCase(Locale.US));
        // A label equal to the status string means no translation was found. Example: no labels
        // and "present" gives the preferences_status_available string.
        if (label.equals(status)) {
            return translatedStatus(context);
        }
        return label;
    }

    /**
     * Lookup order is the exact code, then "default", then the raw status string.
     */
    public String getLabel(String languageTwoLetterCode) {
        if (labels == null || labels.isEmpty()) {
            return status;
        }
        String label = labels.get(languageTwoLetterCode);
        if (label != null) {
            return label;
        }
        return labels.getOrDefault("default", status);
    }

    /**
     * User status icon name. How it is mapped to drawable resource is up to the implementation.
     *
     * @return name of the icon
     */
    public String getDrawableName() {
        // A non-empty icon name wins over the availability string.
        if (icon != null && !icon.isEmpty()) {
            return icon;
        }
        return status;
    }

    public UserStatus getDefault() {
        if (STATUS_PRESENT.equals(status)) {
            return UserStatus.defaultPresent();
        }
        return UserStatus.defaultAbsent();
    }

    /**
     * Returns the translated status.
     *
     * @param context to be used for resources
     * @return status string according to predefined resources
     */
    public String translatedStatus(Context context) {
        if (context == null) {
            return status;
        }
        if (STATUS_PRESENT.equals(status)) {
            return context.getString(R.string.preferences_status_available);
        } else if (STATUS_ABSENT.equals(status)) {
            return context.getString(R.string.preferences_status_absent);
        } else {
            return status;
        }
    }

    /**
     * Gets the drawable resource Id of the icon.
     *
     * @param context needed to retrieve resources
     * @return resource ID of the icon to use
     */
    public int getIconResource(Context context) {
        if (context == null) {
            return getDefaultIconResource();
        }
        Resources resources = context.getResources();
        if (getIcon() != null && !getIcon().isEmpty()) {
            // Example: icon "coffee" resolves the drawable "es_coffee". 0 means not found, and the
            // default icon is used.
            int resourceId = resources.getIdentifier(
                    EXTENDED_STATUS_ICON_PREFIX + getIcon(),
                    "drawable", context.getPackageName());
            if (resourceId > 0) {
                return resourceId;
            }
            return getDefaultIconResource();
        }
        return getDefaultIconResource();
    }

    /**
     * Gets the color integer from the color string.
     *
     * @return color integer
     */
    public @Nullable Integer getColorInteger() {
        if (color != null && !color.isEmpty()) {
            try {
                return Color.parseColor(color);
            } catch (IllegalArgumentException ex) {
                Timber.w(ex, "Invalid color string: %s", color);
                return null;
            }
        }
        return null;  // Else return null and let caller choose default behaviour.
    }

    private int getDefaultIconResource() {
        // Any value other than "present" gets the absent icon.
        if (STATUS_PRESENT.equals(status)) {
            return R.drawable.ic_present_circle_20dp;
        } else {
            return R.drawable.ic_absent_circle_light_20dp;
        }
    }

    private void writeLabelsToSharedPreferences(SharedPreferences.Editor editor,
                                                Map<String, String> labels) {
        if (labels == null || labels.isEmpty()) {
            return;
        }
        for (Map.Entry<String, String> mapItem : labels.entrySet()) {
            // An empty key would be written as the bare prefix and read back as the language "".
            if (mapItem.getKey().isEmpty()) {
                Timber.w("Skipping label with empty key.");
                continue;
            }
            editor.putString(
                    EXTENDED_STATUS_LABEL_PREFIX + mapItem.getKey(),
                    mapItem.getValue()
            );
        }
    }

    /**
     * Given the map structure of labels removes all key-value pairs from the preferences.
     * This method is meant to be run before {@link UserStatus#writeLabelsToSharedPreferences}.
     *
     * @param labels to remove.
     * @param editor to use.
     */
    private void removeLabelsFromSharedPreferences(Map<String, String> labels,
                                                   SharedPreferences.Editor editor) {
        // The labels come from readLabelsFromSharedPreferences(), which never returns null.
        for (String key : labels.keySet()) {
            editor.remove(EXTENDED_STATUS_LABEL_PREFIX + key);
        }
    }

    /**
     * Reads all preference keys with given prefix and returns map-like structure with key-value
     * pairs.
     *
     * @param preferences to read from
     * @return read labels
     */
    private Map<String, String> readLabelsFromSharedPreferences(SharedPreferences preferences) {
        Map<String, String> labels = new HashMap<>();
        final int PREFIX_LEN = EXTENDED_STATUS_LABEL_PREFIX.length();
        Map<String, ?> all = preferences.getAll();
        for (String key : all.keySet()) {
            if (key.startsWith(EXTENDED_STATUS_LABEL_PREFIX)) {
                // Example: "user_status_label_de" gives the language "de".
                String lang = key.substring(PREFIX_LEN);
                String translation = preferences.getString(key, null);
                // Entries read back as null are left out of the map.
                if (translation != null) {
                    labels.put(lang, translation);
                }
            }
        }
        return labels;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) return false;
        // Requires the exact same class, so a subclass instance never equals a UserStatus.
        if (this.getClass() != other.getClass()) return false;
        UserStatus otherUserStatus = (UserStatus) other;

        return this.companyId == otherUserStatus.companyId
                && this.id == otherUserStatus.id
                && Objects.equals(this.status, otherUserStatus.status)
                && Objects.equals(this.color, otherUserStatus.color)
                && Objects.equals(this.icon, otherUserStatus.icon)
                && Objects.equals(this.labels, otherUserStatus.labels);

    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals(), keeping the two consistent.
        return Objects.hash(companyId, id, status, color, icon, labels);
    }

    public static class PreferenceKeys {
        public static final String COMPANY_ID = "user_status_company_id";
        public static final String ID = "user_status_id";
        public static final String STATUS = "user_status_status";
        public static final String COLOR = "user_status_color";
        public static final String ICON = "user_status_icon";
    }

}
