/*
 * Records one recipient's response to a message: the recipient, chosen skills, attachment ids,
 * response time, an optional location and the related alarm id, stored through
 * MessageAcknowledgementTable. Lazy getters create an empty attachment list and an empty location
 * on first use, so callers get non-null values. Instances move between components as Parcelables.
 * compareTo sorts by response time, and getPrettyResponse builds a one-line summary.
 */
package eu.valtavik.sapporo.data.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import eu.valtavik.sapporo.data.database.DatabaseClass;
import eu.valtavik.sapporo.data.database.DatabaseHelper;
import eu.valtavik.sapporo.data.database.DatabaseTable;
import eu.valtavik.sapporo.data.database.MessageAcknowledgementTable;

import java.util.ArrayList;
import java.util.List;

public class MessageAcknowledgement extends DatabaseClass<MessageAcknowledgement> implements Comparable<MessageAcknowledgement> {
    private String message, recipent;
    private List<String> skills;
    private List<Long> attachment_ids;
    private String response;

    /**
     * The serialized names map the JSON keys chat_alias and recipent_with_alias onto the
     * camel-case fields.
     */
    @SerializedName("chat_alias")
    private String chatAlias;

    private long response_time;
    private AcknowledgementLocation location;
    private long user;
    @SerializedName("recipent_with_alias")
    private String recipentWithAlias;

    public long alarmId;

    @Override
    public DatabaseTable<MessageAcknowledgement> table() {
        return new MessageAcknowledgementTable();
    }

    /**
     * Creates and stores an empty list on the first call, so items later added through the
     * returned list are kept in this object.
     */
    public List<Long> getAttachment_ids() {
        if( attachment_ids == null )
            attachment_ids = new ArrayList<>();
        return attachment_ids;
    }

    public void setAttachment_ids(List<Long> attachment_ids) {
        this.attachment_ids = attachment_ids;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Returns "" instead of null, unlike the raw field that getPrettyResponse checks.
     */
    public String getRecipent() {
        return recipent == null ? "" : recipent;
    }

    public void setRecipent(String recipent) {
        this.recipent = recipent;
    }

    public List<String> getSkills() {
        return skills;
    }

    /**
     * Joins skills with ", " by appending a separator after each one and cutting the last two
     * characters. For example, ["first aid", "driving"] gives "first aid, driving". A null or
     * empty list returns "", so the cut never runs on an empty builder.
     */
    public String getSkillsString() {
        if (skills == null || skills.size() == 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (String skill : skills) {
            sb.append(skill);
            sb.append(", ");
        }
        return sb.substring(0, sb.length() - 2);
    }

    public void setSkills(List<String> skills) {
        this.skills = skills;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    /**
     * Sorts ascending by response time, using comparisons rather than subtraction so large long
     * values cannot overflow the result; a null argument throws NullPointerException.
     */
    @Override
    public int compareTo(MessageAcknowledgement messageAcknowledgement) {
        if(response_time > messageAcknowledgement.response_time)
            return 1;
        if(response_time < messageAcknowledgement.response_time)
            return -1;
        return 0;
    }

    public void setResponse_time(long response_time) {
        this.response_time = response_time;
    }

    public long getResponse_time() {
        return response_time;
    }

    /**
     * Creates a zero-valued location and keeps it, so afterwards the field is non-null and
     * writeToParcel writes it with presence flag 1.
     */
    public AcknowledgementLocation getLocation() {
        if( location == null )
            location = new AcknowledgementLocation();
        return location;
    }

    public void setLocation(AcknowledgementLocation location) {
        this.location = location;
    }

    public long getUser() {
        return user;
    }

    public void setUser(long user) {
        this.user = user;
    }

    public String getRecipentWithAlias() {
        return recipentWithAlias;
    }

    public String getChatAlias() {
        return chatAlias;
    }

    public void setRecipentWithAlias(String recipentWithAlias) {
        this.recipentWithAlias = recipentWithAlias;
    }

    public void setChatAlias(String chatAlias) {
        this.chatAlias = chatAlias;
    }

    public MessageAcknowledgement(long id, Long company_id) {
        super(id, company_id);
    }

    /**
     * Standard Constructor, used to work with a database cursor
     *
     * @param cursor Database cursor
     */
    public MessageAcknowledgement(Cursor cursor) {
        super(cursor);
    }

    /**
     * Reads fields in the order writeToParcel writes them, so a change to one must be mirrored in
     * the other.
     */
    public MessageAcknowledgement(Parcel in) {
        super(in);
        message = in.readString();
        recipent = in.readString();
        skills = in.createStringArrayList();
        // readList fills an existing list, so a fresh one is created first.
        attachment_ids = new ArrayList<>();
        in.readList(attachment_ids, Long.class.getClassLoader());
        response = in.readString();
        chatAlias = in.readString();
        response_time = in.readLong();
        // A leading int tells whether a location follows; 0 means none, which leaves location null
        // until getLocation creates one.
        if (in.readInt() != 0) {
            location = new AcknowledgementLocation();
            location.setLat(in.readDouble());
            location.setLon(in.readDouble());
            location.setTime(in.readLong());
            location.setAccuracy(in.readFloat());
        }
        user = in.readLong();
        recipentWithAlias = in.readString();
        alarmId = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(message);
        dest.writeString(recipent);
        dest.writeStringList(skills);
        dest.writeList(attachment_ids);
        dest.writeString(response);
        dest.writeString(chatAlias);
        dest.writeLong(response_time);
        // Writes the presence flag, then latitude, longitude, time and accuracy, matching the
        // reader.
        if (location == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeDouble(location.getLat());
            dest.writeDouble(location.getLon());
            dest.writeLong(location.getTime());
            dest.writeFloat(location.getAccuracy());
        }
        dest.writeLong(user);
        dest.writeString(recipentWithAlias);
        dest.writeLong(alarmId);
    }

    @Override
    protected void afterRead(SQLiteDatabase database, DatabaseHelper helper) {

    }

    @Override
    protected void customSave(SQLiteDatabase database, DatabaseHelper helper) {

    }

    /**
     * A non-static inner class, so each instance is tied to an enclosing MessageAcknowledgement;
     * it holds a position with its time and accuracy.
     */
    public class AcknowledgementLocation {
        private double lat, lon;
        private long time;
        private float accuracy;

        public double getLat() {
            return lat;
        }

        public void setLat(double lat) {
            this.lat = lat;
        }

        public double getLon() {
            return lon;
        }

        public void setLon(double lon) {
            this.lon = lon;
        }

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public float getAccuracy() {
            return accuracy;
        }

        public void setAccuracy(float accuracy) {
            this.accuracy = accuracy;
        }

        /**
         * Builds a new LatLng on each call from the stored latitude and longitude.
         */
        public LatLng getCoordinates() {
            return new LatLng(lat, lon);
        }
    }

    /**
     * Returns null unless both recipient and response are set. Otherwise it returns "recipient:
     * RESPONSE", with the response upper-cased using the default locale and the message appended
     * after a comma when it is not empty. For example, recipent "R1", response "yes" and message
     * "ok" give "R1: YES, ok".
     */
    public String getPrettyResponse() {
        if (recipent == null || response == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        builder.append(recipent)
                .append(": ")
                .append(response.toUpperCase());
        if (!TextUtils.isEmpty(message)) {
            builder.append(", ")
                    .append(message);
        }
        return builder.toString();
    }

    public static final Parcelable.Creator<MessageAcknowledgement> CREATOR
            = new Parcelable.Creator<MessageAcknowledgement>() {
        public MessageAcknowledgement createFromParcel(Parcel in) {
            return new MessageAcknowledgement(in);
        }

        public MessageAcknowledgement[] newArray(int size) {
            return new MessageAcknowledgement[size];
        }
    };
}
