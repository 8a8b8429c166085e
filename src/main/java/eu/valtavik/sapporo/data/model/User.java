/*
 * Models a user with availability, contact, skill and chat-alias data, built from a cursor, a
 * parcel, Gson JSON or the two id constructors, and stored through the database base class.
 * Secondary phone numbers live in a separate table: saving deletes the user's rows there and
 * inserts one per number, while after a read the helper is asked to load them for this user.
 * Several getters turn null into an empty string or list. Equality compares only the id.
 */
package eu.valtavik.sapporo.data.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import eu.valtavik.sapporo.data.database.DatabaseClass;
import eu.valtavik.sapporo.data.database.DatabaseHelper;
import eu.valtavik.sapporo.data.database.DatabaseTable;
import eu.valtavik.sapporo.data.database.SecondaryPhoneNumberTable;
import eu.valtavik.sapporo.data.database.UserTable;
import eu.valtavik.sapporo.misc.Utils;

import java.util.ArrayList;
import java.util.List;

public class User extends DatabaseClass<User> {
    private String name;
    /**
     * isAvailable treats only this exact value as present; any other non-empty value counts as not
     * present.
     */
    public static final String AVAILABILITY_PRSENT = "present";
    public static final String AVAILABILITY_ABSENT = "absent";
    private List<String> skills;
    private String ack_answer;
    private String available;
    private String phone_number;
    private boolean web;
    private String mobile;
    private List<String> secondary_phone_numbers;
    private String nameWithAlias;
    private String chatAlias;
    /**
     * Gson maps this field to the annotated JSON key instead of the field name.
     */
    @SerializedName("extended_status_id")
    private Long extendedStatusId;

    @Override
    public DatabaseTable<User> table() {
        return new UserTable();
    }

    @Override
    protected void customSave(SQLiteDatabase database, DatabaseHelper helper) {
        updateSecondaryPhoneNumbersInDatabase(database);
    }

    @Override
    protected void afterRead(SQLiteDatabase database, DatabaseHelper helper) {
        helper.getSecondaryPhoneNumbersForUser(this);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getSkills() {
        return skills;
    }

    public void setSkills(List<String> skills) {
        this.skills = skills;
    }

    /**
     * Joins skills with ", " and then cuts off the trailing separator; for example [a, b] builds
     * "a, b, " and dropping the last two characters gives "a, b". A null or empty list gives "".
     */
    public String getSkillsString() {
        if (skills == null || skills.size() == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();

        for (String skill : skills) {
            builder.append(skill).append(", ");
        }
        return builder.substring(0, builder.length() - 2);
    }

    /**
     * Stores "" in place of null, so the field itself is no longer null after the first call.
     */
    public String getAvailable() {
        if (available == null) {
            available = "";
        }
        return available;
    }

    /**
     * Returns three states: null when available is null or empty, true only for "present", and
     * false for any other value such as "absent".
     */
    public Boolean isAvailable() {
        if (TextUtils.isEmpty(available)) {
            return null;
        } else {
            return getAvailable().equals(AVAILABILITY_PRSENT);
        }
    }

    public void setAvailable(String available) {
        this.available = available;
    }

    /**
     * Two users are equal when their ids match, whatever their other fields hold; null or a
     * non-User gives false.
     */
    @Override public boolean equals(Object object) {
        return object != null && object instanceof User && ((User) object).id == this.id;
    }

    /**
     * Like getAvailable, stores "" in place of null before returning it.
     */
    public String getPhone_number() {
        if (phone_number == null) {
            phone_number = "";
        }
        return phone_number;
    }

    public void setPhone_number(String phone_number) {
        this.phone_number = phone_number;
    }

    public User(Cursor cursor) {
        super(cursor);
    }

    public User(long id, String name, String ack_answer) {
        super(id, 0L);
        this.name = name;
        this.ack_answer = ack_answer;
    }

    /**
     * The arguments are stored crosswise: callName becomes name, which
     * getDisplayNameWithPossibleAlias falls back to, and name becomes nameWithAlias.
     */
    public User(long id, String callName, String name, String alias, String ack_answer) {
        super(id, 0L);
        this.name = callName;
        this.nameWithAlias = name;
        this.chatAlias = alias;
        this.ack_answer = ack_answer;
    }

    public String getAck_answer() {
        return ack_answer;
    }

    public void setAck_answer(String ack_answer) {
        this.ack_answer = ack_answer;
    }

    public boolean isWebOnline() {
        return web;

    }

    public void setWebSta(boolean web) {
        this.web = web;
    }

    public String getMobileStatus() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }


    private List<ListCompany> companies;

    public List<ListCompany> getCompanies() {
        return companies;
    }

    /**
     * When the field is null, a fresh empty list is returned but not stored, so adding to it
     * leaves the user unchanged.
     */
    public List<String> getSecondaryPhoneNumbers() {
        return secondary_phone_numbers == null ? new ArrayList<String>() : secondary_phone_numbers;
    }

    public void setSecondaryPhoneNumbers(List<String> secondaryPhoneNumbers) {
        this.secondary_phone_numbers = secondaryPhoneNumbers;
    }

    public String getNameWithAlias() {
        return nameWithAlias;
    }

    public String getChatAlias() {
        return chatAlias;
    }

    public Long getExtendedStatusId() {
        return extendedStatusId;
    }

    /**
     * Keeps only the number strings in list order and drops each row's user id.
     */
    public void setSecondaryPhoneNumbersFromDbList(List<SecondaryPhoneNumber> secondaryPhoneNumbers) {
        List<String> numbers = new ArrayList<>();

        for (SecondaryPhoneNumber number : secondaryPhoneNumbers) {
            numbers.add(number.getNumber());
        }

        setSecondaryPhoneNumbers(numbers);
    }

    /**
     * Shows the alias form when Utils.makeAlias returns non-null and the plain name otherwise;
     * makeAlias is called twice with the same arguments.
     */
    public CharSequence getDisplayNameWithPossibleAlias() {
        if (Utils.makeAlias(getNameWithAlias(), getChatAlias()) == null) {
            return getName();
        } else {
            return Utils.makeAlias(getNameWithAlias(), getChatAlias());
        }
    }

    /**
     * Deleting first makes the table match the current list, so numbers removed from the list
     * disappear too, and an empty list clears all of this user's rows. CONFLICT_REPLACE overwrites
     * any row that clashes with a table constraint instead of failing the insert.
     */
    private void updateSecondaryPhoneNumbersInDatabase(SQLiteDatabase database) {
        SecondaryPhoneNumberTable table = new SecondaryPhoneNumberTable();

        database.delete("secondary_phonenumbers", "user_id = ?", new String[] { String.valueOf(getId()) });

        for (String number : getSecondaryPhoneNumbers()) {
            database.insertWithOnConflict("secondary_phonenumbers", null, table.toContentValues(new SecondaryPhoneNumber(getId(), number)), SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public User(Parcel parcel) {
        super(parcel);
    }

    /**
     * Lets Android rebuild users from a parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
