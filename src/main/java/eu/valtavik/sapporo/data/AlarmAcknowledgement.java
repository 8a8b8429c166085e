/*
 * Holds the acknowledgement state of one alarm: a three-state acknowledged flag, a message,
 * attachments, read and received flags and the time of acknowledgement. The Parcel constructor and
 * writeToParcel move the object between components, and the database layer stores it through the
 * table object returned by table(). The two static converters turn the nullable flag into -1, 0 or
 * 1 and back. The message and attachment getters return empty values instead of null.
 */
package eu.valtavik.sapporo.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import eu.valtavik.sapporo.data.database.AlarmAcknowledgementTable;
import eu.valtavik.sapporo.data.database.DatabaseClass;
import eu.valtavik.sapporo.data.database.DatabaseHelper;
import eu.valtavik.sapporo.data.database.DatabaseTable;
import eu.valtavik.sapporo.data.model.Attachment;

import java.util.ArrayList;
import java.util.List;

/**
 * Model for alarm acknowledgement data
 */
public class AlarmAcknowledgement extends DatabaseClass<AlarmAcknowledgement> {

    /**
     * Three states: null means no answer yet, true and false mean a positive or negative answer;
     * getAcknowledgedDescription shows them as NA, OK and NOK.
     */
    private Boolean acknowledged;
    private String message;
    private List<Attachment> attachments;
    private boolean read;
    private long time_acknowledged;
    private boolean received;

    /**
     * Passed to readList when the attachment list is rebuilt from a Parcel.
     */
    public static ClassLoader classLoader() {
        return AlarmAcknowledgement.class.getClassLoader();
    }

    /**
     * Convert DB integer flag to Boolean
     *  -1 = null
     *  1 = true
     *  any other value treated as false
     *
     * @param in integer from DB
     * @return boolean
     */
    public static Boolean IntToBoolean(int in) {
        if (in == -1) {
            return null;
        } else {
            return (in == 1);
        }
    }

    /**
     * Inverse of IntToBoolean: null becomes -1, true becomes 1 and false becomes 0, so a round
     * trip keeps all three states.
     */
    public static int BooleanToInt(Boolean in) {
        if (in == null) {
            return -1;
        } else {
            return (in ? 1 : 0);
        }
    }

    @Override
    protected void customSave(SQLiteDatabase db, DatabaseHelper helper) {

    }

    @Override
    protected void afterRead(SQLiteDatabase db, DatabaseHelper helper) {

    }

    @Override
    public DatabaseTable<AlarmAcknowledgement> table() {
        // Builds a new table object on every call.
        return new AlarmAcknowledgementTable();
    }

    /**
     * For example, acknowledged false with message "late" gives "NOK late"; a null flag with an
     * empty message gives just "NA".
     */
    public String getAcknowledgedDescription() {
        String ack;
        if (acknowledged != null) {
            ack = acknowledged ? "OK" : "NOK";
        } else {
            ack = "NA";
        }
        if (!TextUtils.isEmpty(message)) {
            ack += " " + message;
        }
        return ack;
    }

    public Boolean getAcknowledged() {
        return acknowledged;
    }

    public void setAcknowledged(Boolean acknowledged) {
        this.acknowledged = acknowledged;
    }

    public String getMessage() {
        return message == null ? "" : message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Attachment> getAttachments() {
        // A null list yields a fresh empty list that is not stored, so adding to the returned list
        // does not change this object.
        return attachments == null ? new ArrayList<>() : attachments;
    }

    public void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public long getTime_acknowledged() {
        return time_acknowledged;
    }

    public void setTime_acknowledged(long time_acknowledged) {
        this.time_acknowledged = time_acknowledged;
    }

    public boolean isReceived() {
        return received;
    }

    public void setReceived(boolean received) {
        this.received = received;
    }

    public AlarmAcknowledgement(Cursor cursor) {
        super(cursor);
    }

    /**
     * Starts both superclass values at zero; reached only through createDummyAlarmAcknowledgement.
     */
    private AlarmAcknowledgement() {
        super(0L, 0L);
    }

    /**
     * Creates a dummy AlarmAcknowledgement object
     *
     * @return AlarmAcknowledgement dummy object
     */
    public static AlarmAcknowledgement createDummyAlarmAcknowledgement() {
        return new AlarmAcknowledgement();
    }

    /**
     * Reads the superclass fields first, then the fields of this class in the exact order
     * writeToParcel writes them; any change in one must be mirrored in the other.
     */
    private AlarmAcknowledgement(Parcel parcel) {
        super(parcel);
        acknowledged = IntToBoolean(parcel.readInt());
        message = parcel.readString();
        // A new list is allocated before readList fills it.
        attachments = new ArrayList<>();
        parcel.readList(attachments, classLoader());
        read = parcel.readInt() == 1;
        time_acknowledged = parcel.readLong();
        received = parcel.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        // Superclass fields go first so the Parcel constructor can hand the same Parcel to
        // super(parcel) before reading the fields below.
        super.writeToParcel(dest, i);
        dest.writeInt(BooleanToInt(acknowledged));
        dest.writeString(message);
        dest.writeList(attachments);
        dest.writeInt(read ? 1 : 0);
        dest.writeLong(time_acknowledged);
        dest.writeInt(received ? 1 : 0);
    }


    /**
     * Used by the Parcelable framework to rebuild instances through the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<AlarmAcknowledgement> CREATOR = new Parcelable.Creator<AlarmAcknowledgement>() {
        @Override
        public AlarmAcknowledgement createFromParcel(Parcel parcel) {
            return new AlarmAcknowledgement(parcel);
        }

        @Override
        public AlarmAcknowledgement[] newArray(int i) {
            return new AlarmAcknowledgement[i];
        }
    };

}
