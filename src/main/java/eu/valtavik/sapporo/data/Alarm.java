/*
 * Holds one alarm message, whether it was parsed by Gson from server JSON, read from a SQLite
 * cursor, rebuilt from a Parcel or built locally from an SDS text. Alarms nest through the
 * children list to form a thread tree, which the class walks recursively to count, flatten, search
 * and replace members and to sum unread chat counts. The parent and root parent are not stored as
 * objects; they are looked up by id through AlarmDataService. The Parcel constructor and
 * writeToParcel must read and write the same fields in the same order. customSave and afterRead
 * are the database hooks that store and reload attachments, the acknowledgement and the children.
 */
package eu.valtavik.sapporo.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.database.AlarmAcknowledgementTable;
import eu.valtavik.sapporo.data.database.AlarmTable;
import eu.valtavik.sapporo.data.database.AttachmentTable;
import eu.valtavik.sapporo.data.database.DatabaseClass;
import eu.valtavik.sapporo.data.database.DatabaseHelper;
import eu.valtavik.sapporo.data.database.DatabaseTable;
import eu.valtavik.sapporo.data.model.Attachment;
import eu.valtavik.sapporo.data.model.ListCompany;
import eu.valtavik.sapporo.data.model.UserResponse;
import eu.valtavik.sapporo.data.model.mdo.JobPackageStatusList;
import eu.valtavik.sapporo.data_services.AlarmDataService;
import eu.valtavik.sapporo.maps.GeoArea;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.utils.MapUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import timber.log.Timber;

/**
 * Model class representing an Alarm item fetched from the server or queried from the local database
 */
public class Alarm extends DatabaseClass<Alarm> implements GeoArea  {

    /**
     * Row id of the linked acknowledgement, set through setAck_fk and used by afterRead to load
     * ack; zero means there is no link to follow.
     */
    private long ack_fk; // Database foreign key to AlarmAcknowledgement
    private long parent_id;
    private long root_parent_id;
    private String icon;
    private int alarm_level;
    private String sender;
    private boolean locationless;

    /**
     * Each entry is one point as a Double array; getGeoarea converts the list into LatLng values
     * on every call, and the Parcel code writes it with length prefixes where -1 stands for a null
     * list or a null point.
     */
    @SerializedName("geoarea")
    private List<Double[]> rawGeoarea; // Parsed from Gson, converted into usable LatLng points by getGeoarea()

    /**
     * Raw value as received or stored; getArea_color passes it through MapUtils.extractAreaColor
     * rather than returning it directly.
     */
    private String area_color;

    @SerializedName("chat_status")
    private String chatStatus;

    /**
     * Center point and radius used together by getGeoareaData; they are distinct from the target_
     * fields, which only matter when target_enabled is true.
     */
    private double lat;

    private double lon;
    private double radius;
    private long sent_time;
    private boolean encrypted;
    /**
     * Child count as reported by the data source, kept apart from the children list;
     * countIncludingSelf uses this number while actualCountIncludingSelf counts the list.
     */
    private int child_count;
    /**
     * Sub-alarms of this alarm, forming the thread tree; getChildren hands back a new empty list
     * when this is null, so adding to that result does not change the alarm.
     */
    private List<Alarm> children;
    private String title;
    private String description;
    private String directions;
    private boolean response_privileges;
    private List<Attachment> attachments;
    /**
     * Acknowledgement state of this alarm; null makes isAcknowledgeable and isAcknowledged return
     * false.
     */
    private AlarmAcknowledgement ack;
    private int unread_chat_messages;
    private double target_lat;
    private double target_lon;
    /**
     * Stored as a float, unlike the double radius of the area, and written to the Parcel with
     * writeFloat to match.
     */
    private float target_radius;
    private String target_address;
    @SerializedName("target_site_name")
    private String target_name;
    private String target_zipcode;
    private String target_city;
    private boolean target_enabled;
    private String target_url;
    private String report_name;
    private String report_url;
    /**
     * Index of the report state; when report_package_status_names is empty it selects an entry
     * from the legacy_report_states array and a legacy icon.
     */
    private int report_package_status;

    @SerializedName("report_deadline")
    private long reportDeadline;

    @SerializedName("report_read_only")
    private boolean isReportReadOnly;

    /**
     * True only for alarms marked as SMS; it travels through the Parcel with the other flags.
     */
    private boolean sms = false;

    //Field to distinguish SDS messages from normal messages
    private boolean sds = false;

    private boolean autoDownloadAttachments;

    @SerializedName("auto_download_attachments_by_default")
    private boolean autoDownloadAttachmentsDefault;

    /**
     * Flag read by isAutomation; the automations array below is what the Parcel code writes out,
     * with -1 for a null array.
     */
    private boolean automation;
    private Automation[] automations;

    /**
     * createFromSDS uses SDS_ID as the alarm id and UNKNOW_ID as the company id, so those alarms
     * carry negative ids.
     */
    public static final long SDS_ID = -3;
    public static final long SMS_ID = -2;
    public static final long UNKNOW_ID = -1;

    @SerializedName("hide_responses")
    private boolean isHideResponses;

    @SerializedName("no_response_ack_count")
    private int noResponseAckCount;

    @SerializedName("nok_ack_count")
    private int nokAckCount;

    @SerializedName("sent_ack_count")
    private int sentAckCount;

    @SerializedName("ok_ack_count")
    private int okAckCount;

    @SerializedName("message_ack_count")
    private int messageAckCount;

    @SerializedName("not_sent_ack_count")
    private int notSentAckCount;

    /**
     * Kept next to the ack counts and written to the Parcel with them; the shown code does no more
     * than store and return it.
     */
    private long ackCountTimestamp;

    private Map<String, String> report_package_status_names; // translated names of the report states, see "translatedStatusName"
    /**
     * When null, getNaAckCount derives the value from three other counts; setNaAckCount fixes it,
     * and the setters for those three counts clear it again.
     */
    private Integer naAckCount = null; // if not null, we override the na count calculation

    //Fields defining a Alarm with video call;
    @SerializedName("video_call_backend")
    private String videoCallBackend;

    @SerializedName("video_call_room")
    private String videoCallRoom;

    @SerializedName("prioritize_video_call")
    private boolean prioritizeVideoCall;

    /**
     * Sets sds to false explicitly; only createFromSDS switches it to true.
     */
    public Alarm(final long id, final Long company_id) {
        super(id, company_id);
        this.sds = false;
    }

    /**
     * The base class reads the row's columns from the cursor; related objects such as the ack are
     * loaded later in afterRead.
     */
    public Alarm(final Cursor cursor) {
        super(cursor);
        this.sds = false;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them after the base class data;
     * inserting, removing or reordering a read here without the matching write shifts every later
     * value.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    public Alarm(final Parcel in) {
        super(in);
        parent_id = in.readLong();
        root_parent_id = in.readLong();
        icon = in.readString();
        alarm_level = in.readInt();
        sender = in.readString();
        // Booleans are carried as ints, 1 for true and 0 for false.
        locationless = in.readInt() == 1;
        chatStatus = in.readString();
        lat = in.readDouble();
        lon = in.readDouble();
        radius = in.readDouble();
        sent_time = in.readLong();
        encrypted = in.readInt() == 1;
        child_count = in.readInt();
        // A fresh list is created before readList, so children is never null after unparcelling,
        // even if it was null when written.
        children = new ArrayList<>();
        in.readList(children, classLoader());
        title = in.readString();
        description = in.readString();
        directions = in.readString();
        response_privileges = in.readInt() == 1;
        attachments = new ArrayList<>();
        in.readList(attachments, classLoader());
        // The acknowledgement is read as a nested Parcelable with this class's loader; a null ack
        // written by writeParcelable comes back as null.
        ack = in.readParcelable(classLoader());
        unread_chat_messages = in.readInt();
        sms = in.readInt() == 1;
        target_lat = in.readDouble();
        target_lon = in.readDouble();
        target_radius = in.readFloat();
        target_address = in.readString();
        target_name = in.readString();
        target_zipcode = in.readString();
        target_city = in.readString();
        target_enabled = in.readInt() == 1;
        target_url = in.readString();
        report_name = in.readString();
        report_url = in.readString();
        report_package_status = in.readInt();
        reportDeadline = in.readLong();
        isReportReadOnly = in.readInt() == 1;
        sds = in.readInt() == 1;
        isHideResponses = in.readInt() == 1;
        noResponseAckCount = in.readInt();
        nokAckCount = in.readInt();
        sentAckCount = in.readInt();
        okAckCount = in.readInt();
        messageAckCount = in.readInt();
        notSentAckCount = in.readInt();

        // -1 is the marker writeToParcel uses for a null override, so it turns back into null and
        // getNaAckCount derives the value again.
        int tmp = in.readInt();
        naAckCount = tmp == -1 ? null : tmp;

        ackCountTimestamp = in.readLong();
        videoCallBackend = in.readString();
        videoCallRoom = in.readString();
        prioritizeVideoCall = in.readInt() == 1;
        area_color = in.readString();
        // A size of -1 leaves rawGeoarea null; for example a single point {60.0, 25.0} arrives as
        // 1, then 2, then the two values read with readValue.
        final int geoSize = in.readInt();
        if (geoSize >= 0) {
            rawGeoarea = new ArrayList<>();
            for (int i = 0; i < geoSize; i++) {
                final int pointLength = in.readInt();
                Double[] point = null;
                // A point length of -1 adds a null entry, so the list keeps the same size and
                // positions it had before parcelling.
                if (pointLength >= 0) {
                    point = new Double[pointLength];
                    for (int j = 0; j < pointLength; j++) {
                        // readValue pairs with writeValue on the other side, which tags each value
                        // with its type, so a null Double inside a point also survives.
                        point[j] = (Double) in.readValue(classLoader());
                    }
                }
                rawGeoarea.add(point);
            }
        }
        // readHashMap mirrors writeMap in writeToParcel and gives back the translated report state
        // names, or null if none were written.
        report_package_status_names = in.readHashMap(classLoader());
        // A count of -1 leaves automations null; otherwise each entry takes eight values in the
        // order writeToParcel writes them.
        final int automationCount = in.readInt();
        if (automationCount >= 0) {
            automations = new Automation[automationCount];
            for (int i = 0; i < automationCount; i++) {
                // Java evaluates constructor arguments left to right, so the reads run in the same
                // order as the writes: id, type, reply_type, reply_count, reply_comp, deadline,
                // paused, done.
                automations[i] = new Automation(in.readLong(), in.readString(), in.readString(),
                        in.readInt(), in.readString(), in.readLong(), in.readInt() == 1, in.readInt() == 1);
            }
        }
    }

    /**
     * Must be set before afterRead runs, because afterRead looks up the acknowledgement row by
     * this id.
     */
    public void setAck_fk(final long ack_fk) {
        this.ack_fk = ack_fk;
    }

    /** @return whether this alarm has anything to show on a map */
    public boolean hasMap(final Context context) {
        // An encrypted alarm never has a map. Otherwise it needs a location of its own or an
        // enabled target, or responder positions the user may see; for example a locationless,
        // unencrypted alarm with no target still gets a map when responses are not hidden, it has
        // response privileges and the preference allows user locations.
        final boolean hasLocation = !isLocationless() || isTarget_enabled();
        final boolean canSeeResponders = !isHideResponses && isResponse_privileges()
                && PreferencesHelper.isAllowedToSeeUserLocations(context);
        return !isEncrypted() && (hasLocation || canSeeResponders);
    }

    //region getters - (getId is in the parent)
    public AlarmAcknowledgement getAck() {
        return ack;
    }
    /**
     * Levels 1, 2 and 3 map to the low, medium and high strings; any other value, such as the
     * default 0, gives an empty string.
     */
    public String getAlarmLevelName(final Context context) {
        switch (getAlarm_level()) {
            case 1:
                return context.getString(R.string.low);
            case 2:
                return context.getString(R.string.medium);
            case 3:
                return context.getString(R.string.high);
            default:
                return "";
        }
    }

    public double getLat() {
        return lat;
    }
    public double getLon() {
        return lon;
    }
    public double getRadius() {
        return radius;
    }
    /**
     * Returns null whenever the target is disabled, even if target coordinates were received, so
     * callers must check for null.
     */
    public LatLng getTargetLocation() {
        if (isTarget_enabled()) {
            return new LatLng(target_lat, target_lon);
        }
        return null;
    }
    public long getSent_time() {
        return sent_time;
    }
    /**
     * These text getters return an empty string in place of null but leave the field itself null.
     */
    public String getTitle() {
        return title == null ? "" : title;
    }
    public String getDescription() {
        return description == null ? "" : description;
    }
    public String getDirections() {
        return directions == null ? "" : directions;
    }
    public String getSender() {
        return sender == null ? "" : sender;
    }
    public boolean isSms() {
        return sms;
    }
    public String getIcon() {
        return icon == null ? "" : icon;
    }
    /**
     * Bundles the center, the radius and the converted polygon for the GeoArea interface; the
     * polygon is converted again on each call.
     */
    @Override
    public GeoAreaData getGeoareaData() {
        return new GeoAreaData(lat, lon, radius, getGeoarea());
    }

    public List<Double[]> getRawGeoarea() {
        return rawGeoarea;
    }
    public LatLng[] getGeoarea() {
        return MapUtils.extractGeoarea(rawGeoarea);
    }
    public String getArea_color() {
        return MapUtils.extractAreaColor(area_color);
    }
    public int getAlarm_level() {
        return alarm_level;
    }
    public boolean isEncrypted() {
        return encrypted;
    }
    public int getUnread_chat_messages() {
        return unread_chat_messages;
    }

    public boolean isLocationless() {
        return locationless;
    }
    public boolean isResponse_privileges() {
        return response_privileges;
    }
    /**
     * Never returns null; when the field is null it returns a new empty list that is not stored in
     * the alarm.
     */
    public List<Alarm> getChildren() {
        return children == null ? new ArrayList<>() : children;
    }
    public List<Attachment> getAttachments() {
        return attachments == null ? new ArrayList<>() : attachments;
    }
    public int getChild_count() {
        return child_count;
    }
    /**
     * Unlike getTitle, this getter and the ones like it below store the empty string back into the
     * field, so later reads see "" instead of null.
     */
    public String getReport_name() {
        if (report_name == null) {
            report_name = "";
        }
        return report_name;
    }
    public String getReport_url() {
        if (report_url == null) {
            report_url = "";
        }
        return report_url;
    }
    public String getChatStatus() {
        return chatStatus;
    }
    /**
     * Compares the exact status text; a null or unknown status is neither disabled here nor
     * enabled in hasChat.
     */
    public boolean chatDisabled() {
        return "disabled".equals(chatStatus);
    }
    public long getRoot_parent_id() {
        return root_parent_id;
    }
    public long getParent_id() {
        return parent_id;
    }
    public double getTarget_lat() {
        return target_lat;
    }
    public double getTarget_lon() {
        return target_lon;
    }
    public String getTarget_address() {
        if (target_address == null) {
            target_address = "";
        }
        return target_address;
    }
    public String getTarget_zipcode() {
        if (target_zipcode == null) {
            target_zipcode = "";
        }
        return target_zipcode;
    }
    public String getTarget_city() {
        if (target_city == null) {
            target_city = "";
        }
        return target_city;
    }
    public boolean isTarget_enabled() {
        return target_enabled;
    }
    public float getTarget_radius() {
        return target_radius;
    }
    public int getReport_package_status() {
        return report_package_status;
    }
    //endregion

    //region setters
    public void setChildren(final List<Alarm> children) {
        this.children = children;
    }
    public void setAck(final AlarmAcknowledgement ack) {
        this.ack = ack;
    }
    public void setSender(final String sender) {
        this.sender = sender;
    }
    public void setIcon(final String icon) {
        this.icon = icon;
    }
    public void setAlarm_level(final int alarm_level) {
        this.alarm_level = alarm_level;
    }
    public void setLocationless(final boolean locationless) {
        this.locationless = locationless;
    }
    public void setChatStatus(final String chatStatus) {
        this.chatStatus = chatStatus;
    }
    public void setLat(final double lat) {
        this.lat = lat;
    }
    public void setLon(final double lon) {
        this.lon = lon;
    }
    public void setRadius(final double radius) {
        this.radius = radius;
    }
    public void setSent_time(final long sent_time) {
        this.sent_time = sent_time;
    }
    public void setEncrypted(final boolean encrypted) {
        this.encrypted = encrypted;
    }
    public void setChild_count(final int child_count) {
        this.child_count = child_count;
    }
    public void setTitle(final String title) {
        this.title = title;
    }
    public void setDescription(final String description) {
        this.description = description;
    }

    public void setDirections(final String directions) {
        this.directions = directions;
    }
    public void setResponse_privileges(final boolean reponse_privileges) {
        this.response_privileges = reponse_privileges;
    }
    public void setAttachments(final List<Attachment> attachments) {
        this.attachments = attachments;
    }
    public void setUnread_chat_messages(final int unread_chat_messages) {
        this.unread_chat_messages = unread_chat_messages;
    }
    public void setArea_color(final String area_color) {
        this.area_color = area_color;
    }
    public void setRawGeoarea(final List<Double[]> rawGeoarea) {
        this.rawGeoarea = rawGeoarea;
    }
    public void setRoot_parent_id(final long root_parent_id) {
        this.root_parent_id = root_parent_id;
    }
    public void setParent_id(final long parent_id) {
        this.parent_id = parent_id;
    }
    public void setTarget_lat(final double target_lat) {
        this.target_lat = target_lat;
    }
    public void setTarget_lon(final double target_lon) {
        this.target_lon = target_lon;
    }
    public void setTarget_address(final String target_address) {
        this.target_address = target_address;
    }
    public void setTarget_zipcode(final String target_zipcode) {
        this.target_zipcode = target_zipcode;
    }
    public void setTarget_city(final String target_city) {
        this.target_city = target_city;
    }
    public void setTarget_enabled(final boolean target_enabled) {
        this.target_enabled = target_enabled;
    }
    public void setTarget_radius(final float target_radius) {
        this.target_radius = target_radius;
    }
    public void setReport_package_status(final int report_package_status) {
        this.report_package_status = report_package_status;
    }
    public void setSms(final boolean sms) {
        this.sms = sms;
    }
    public void setReport_url(final String report_url) {
        this.report_url = report_url;
    }
    public void setReport_name(final String report_name) {
        this.report_name = report_name;
    }

    public String getVideoCallBackend() {
        return videoCallBackend;
    }
    public void setVideoCallBackend(final String videoCallBackend) {
        this.videoCallBackend = videoCallBackend;
    }
    public String getVideoCallRoom() {
        return videoCallRoom;
    }
    public void setVideoCallRoom(final String videoCallRoom) {
        this.videoCallRoom = videoCallRoom;
    }
    /**
     * Both the backend and the room must be non-empty; one without the other does not count as a
     * video call.
     */
    public boolean hasVideoCall() {
        return !TextUtils.isEmpty(videoCallBackend) && !TextUtils.isEmpty(videoCallRoom);
    }
    public void setPrioritizeVideoCall(final boolean prioritizeVideoCall) {
        this.prioritizeVideoCall = prioritizeVideoCall;
    }
    public boolean isPrioritizeVideoCall() {
        return prioritizeVideoCall;
    }
    //endregion

    public int getRecursiveUnreadChatMessages() {
        int notifications = unread_chat_messages;
        if (children != null) {
            for (final Alarm loopAlarm : children) {
                notifications += loopAlarm.getRecursiveUnreadChatMessages();
            }
        }
        return notifications;
    }

    /**
     * Clears the unread count of this alarm or of one of its direct children with the given id and
     * reports whether one was cleared. Deeper descendants are not searched, and the child search
     * runs only when child_count is above zero.
     */
    public boolean setThread_unread_chat_messages(final long id) {
        if(id == getId()){
            setUnread_chat_messages(0);
            return true;
        }

        if (getChild_count() > 0 && getChildren() != null) {
            for (final Alarm loopAlarm : getChildren()) {
                if (loopAlarm!=null && loopAlarm.getId()==id) {
                    loopAlarm.setUnread_chat_messages(0);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Writes in the exact order the Parcel constructor reads; any field added here needs a
     * matching read at the same place there.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(parent_id);
        dest.writeLong(root_parent_id);
        dest.writeString(icon);
        dest.writeInt(alarm_level);
        dest.writeString(sender);
        dest.writeInt(locationless ? 1 : 0);
        dest.writeString(chatStatus);
        dest.writeDouble(lat);
        dest.writeDouble(lon);
        dest.writeDouble(radius);
        dest.writeLong(sent_time);
        dest.writeInt(encrypted ? 1 : 0);
        dest.writeInt(child_count);
        dest.writeList(children);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(directions);
        dest.writeInt(response_privileges ? 1 : 0);
        dest.writeList(attachments);
        dest.writeParcelable(ack, flags);
        dest.writeInt(unread_chat_messages);
        dest.writeInt(sms ? 1 : 0);
        dest.writeDouble(target_lat);
        dest.writeDouble(target_lon);
        dest.writeFloat(target_radius);
        dest.writeString(target_address);
        dest.writeString(target_name);
        dest.writeString(target_zipcode);
        dest.writeString(target_city);
        dest.writeInt(target_enabled ? 1 : 0);
        dest.writeString(target_url);
        dest.writeString(report_name);
        dest.writeString(report_url);
        dest.writeInt(report_package_status);
        dest.writeLong(reportDeadline);
        dest.writeInt(isReportReadOnly ? 1 : 0);
        dest.writeInt(sds ? 1 : 0);
        dest.writeInt(isHideResponses ? 1 : 0);
        dest.writeInt(noResponseAckCount);
        dest.writeInt(nokAckCount);
        dest.writeInt(sentAckCount);
        dest.writeInt(okAckCount);
        dest.writeInt(messageAckCount);
        dest.writeInt(notSentAckCount);
        // Writes -1 when there is no override, which the Parcel constructor turns back into null.
        dest.writeInt(naAckCount == null ? -1 : naAckCount);
        dest.writeLong(ackCountTimestamp);
        dest.writeString(videoCallBackend);
        dest.writeString(videoCallRoom);
        dest.writeInt(prioritizeVideoCall ? 1 : 0);
        dest.writeString(area_color);
        // The same length-prefixed layout is used at both levels: -1 for null, otherwise the size
        // followed by the items.
        if (rawGeoarea == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(rawGeoarea.size());
            for (final Double[] point : rawGeoarea) {
                if (point == null) {
                    dest.writeInt(-1);
                } else {
                    dest.writeInt(point.length);
                    for (final Double value : point) {
                        dest.writeValue(value);
                    }
                }
            }
        }
        // writeMap accepts a null map, and readHashMap on the other side then gives null back.
        dest.writeMap(report_package_status_names);
        // Each automation is written field by field as eight values, since Automation itself is
        // not Parcelable.
        if (automations == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(automations.length);
            for (final Automation automation : automations) {
                dest.writeLong(automation.id);
                dest.writeString(automation.type);
                dest.writeString(automation.reply_type);
                dest.writeInt(automation.reply_count);
                dest.writeString(automation.reply_comp);
                dest.writeLong(automation.deadline);
                dest.writeInt(automation.paused ? 1 : 0);
                dest.writeInt(automation.done ? 1 : 0);
            }
        }
    }

    /**
     * Counts this alarm plus every descendant that is actually in the children lists; for example
     * a root with two children, one of which has one child, gives 4.
     */
    private int countChildren() {
        int actualCount = 1;
        if (children != null) {
            for (final Alarm childAlarm : children) {
                actualCount += childAlarm.countChildren();
            }
        }
        return actualCount;
    }

    /**
     * Uses the reported child_count instead of walking the tree; for example child_count 4 gives
     * "5".
     */
    public String countIncludingSelf() {
        return (child_count + 1) + "";
    }

    public String actualCountIncludingSelf() {
        return (countChildren()) + "";
    }

    /** @return whether this alarm is part of an alarm thread
     */
    public boolean partOfThread() {
        // An alarm is in a thread if it has a root parent (id not zero) or has at least one child
        // in its list.
        return root_parent_id != 0 || (children != null && !children.isEmpty());
    }

    /** @return this alarm's parent alarm as an object, or this alarm if it has no parent*/
    public Alarm getParent() {
        // A parent_id of 0 means this alarm is the top of its thread; otherwise the parent comes
        // from AlarmDataService by id, and getTree guards against that lookup yielding null.
        if (parent_id == 0) {
            return this;
        } else {
            return AlarmDataService.getInstance().getWithId(parent_id);
        }
    }

    /** @return this alarm's root parent alarm as an object, or this alarm if it has no root parent*/
    public Alarm getRootParent() {
        if (root_parent_id == 0) {
            return this;
        } else {
            return AlarmDataService.getInstance().getWithId(root_parent_id);
        }
    }

    /** @return the whole alarm thread tree of this alarm, starting from the root parent, as a flat list */
    public List<Alarm> getTree() {
        // If the root parent cannot be found, the tree is built from this alarm alone, so the
        // result always has at least one entry.
        Alarm rootParent = getRootParent();
        if (rootParent == null) { rootParent = this; }
        return getTree(rootParent);
    }

    /**
     * Pre-order depth-first walk: a root R with children A (which has child B) and C gives R, A,
     * B, C.
     */
    private static List<Alarm> getTree(final Alarm current) {
        final List<Alarm> tree = new ArrayList<>();
        tree.add(current);
        if (current.children != null) {
            for (final Alarm loopAlarm : current.children) {
                tree.addAll(getTree(loopAlarm));
            }
        }

        return tree;
    }

    /**
     * Replaces the outdated branch with the same thread having the same root parent
     * @return true if this is the root parent or the alarm has been replaced in the tree, otherwise false.
     */
    public boolean updateToRootParent() {
        //First check we are not the root parent already
        if (root_parent_id != 0) {
            // We replace this alarm in the root parent's branches
            Alarm rootParent = AlarmDataService.getInstance().getWithId(root_parent_id);
            // Returns false when the root alarm cannot be found, and otherwise reports whether the
            // replacement in its tree succeeded.
            if (rootParent != null) {
                return rootParent.checkChildren(this);
            }
            return false;
        }
        return true;
    }

    /**
     * looks for the same element in children and replace it with alarm.
     * @param alarm is ORIGINAL object, but updated.
     * @return true if the element has been modified after this call, otherwise false.
     */
    private boolean checkChildren(final Alarm alarm) {
        // Uses indexOf, so the first child that equals the given alarm is swapped out at the same
        // index, which keeps the order of siblings. When no direct child matches, each child's
        // subtree is searched in turn and the search stops at the first replacement.
        if (children == null) { return false; }
        final int index = children.indexOf(alarm);
        if (index >= 0) {
            children.remove(index);
            children.add(index, alarm);
            return true;
        } else {
            for (final Alarm loopAlarm : children) {
                if (loopAlarm.checkChildren(alarm)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Searches this alarm and then each subtree depth-first, returning the first alarm with the id
     * or null if none has it.
     */
    public Alarm getChildren(final long _alarmId) {
        if (this.id == _alarmId) { return this; }
        if (children != null) {
            for (final Alarm loopAlarm : this.children) {
                final Alarm tmp = loopAlarm.getChildren(_alarmId);
                if (tmp != null) { return tmp; }
            }
        }
        return null;
    }

    /**
     * Empty parts still keep their separators; for example an empty address and zipcode with city
     * Oulu give ", , Oulu".
     */
    public String getFullTargetAddress() {
        return getTarget_address() +
                ", " +
                getTarget_zipcode() +
                ", " +
                getTarget_city();
    }

    public Map<String, String> getReport_package_status_names() {
        return report_package_status_names;
    }

    public void setReport_package_status_names(final Map<String, String> names) {
        report_package_status_names = names;
    }

    /**
     * Without translated names the numeric status indexes the legacy string array. With names, the
     * entry for the device's language is looked up, and "?" is returned when there is none.
     */
    public String translatedStatusName(final Context context) {
        if (report_package_status_names == null || report_package_status_names.size() <= 0) {
            return context.getResources().getStringArray(R.array.legacy_report_states)[report_package_status];
        }

        final String name = JobPackageStatusList.JobPackageStatus.getLocalizedName(report_package_status_names, Locale.getDefault().getLanguage());
        return name != null ? name : "?";

    }

    public Drawable translatedStatusIcon(final Context context) {
        return translatedStatusIcon(context.getResources());
    }

    /**
     * Icons exist only for legacy states 0 to 4; any other legacy value returns null, and null is
     * always returned once translated names are present.
     */
    public Drawable translatedStatusIcon(final Resources res) {
        if (report_package_status_names == null || report_package_status_names.size() <= 0) {
            switch (report_package_status) {
                case 0:
                    return res.getDrawable(R.drawable.ic_report_status_0_black);
                case 1:
                    return res.getDrawable(R.drawable.ic_report_status_1_black);
                case 2:
                    return res.getDrawable(R.drawable.ic_report_status_2_black);
                case 3:
                    return res.getDrawable(R.drawable.ic_report_status_3_black);
                case 4:
                    return res.getDrawable(R.drawable.ic_report_status_4_black);
                default:
                    return null;
            }
        }

        return null; //No icons for new status names
    }

    public long getReportDeadline() {
        return reportDeadline;
    }

    public void setReportDeadline(final long reportDeadline) {
        this.reportDeadline = reportDeadline;
    }

    public boolean isReportReadOnly() {
        return isReportReadOnly;
    }

    public void setReportReadonly(final boolean readonly) {
        isReportReadOnly = readonly;
    }

    public boolean isSds() {
        return sds;
    }

    /**
     * The sender field holds the URI string set by createFromSDS, so this turns it back into a
     * Uri.
     */
    public Uri getSdsUri() {
        return Uri.parse(sender);
    }

    public String sdsString() {
        return sdsString(title, description, directions);
    }

    /**
     * Joins the three parts with newlines in a fixed order; String.format prints a null argument
     * as the text null.
     */
    public static String sdsString(String title, String description, String directions) {
        return String.format(Locale.ENGLISH, "%s\n%s\n%s", title, description, directions);
    }

    public static Alarm createFromSDS(Uri senderUri, String title, String description, String directions) {
        return createFromSDS(senderUri, sdsString(title, description, directions));
    }

    /**
     * The first line becomes the title, the second the description, and all further lines the
     * directions, each followed by a newline. For example "A\nB\nC\nD" gives title A, description
     * B and directions "C\nD\n".
     */
    public static Alarm createFromSDS(final Uri senderUri, final String fullMessage) {

        final Alarm a = new Alarm(SDS_ID, UNKNOW_ID);
        a.sds = true;
        // Gives the SDS alarm a non-null ack, so isAcknowledgeable is true while responses are not
        // hidden.
        a.setAck(AlarmAcknowledgement.createDummyAlarmAcknowledgement());
        a.setAlarm_level(3);
        a.sender = senderUri.toString();

        // Splitting on the system line separator, together with the checks on lineCount, means a
        // message with only one line sets just the title.
        String[] lines = fullMessage.split(System.getProperty("line.separator"));
        int lineCount = lines.length;
        a.title = lines[0];
        if (lineCount > 1) {
            a.description = lines[1];
        }
        if (lineCount > 2) {
            final StringBuilder builder = new StringBuilder();
            for (int i = 2; i < lineCount; i++) {
                builder.append(lines[i]).append("\n");
            }
            a.directions = builder.toString();
        }
        a.setLocationless(true);
        // sent_time is kept in seconds, hence the division of the millisecond clock by 1000.
        a.setSent_time(System.currentTimeMillis()/1000);

        a.setResponse_privileges(true);

        return a;
    }


    /**
     * Find a sub alarm of this root (or the root itself) via id
     *
     * @param alarmId the id of the alarm to look for
     * @return the alarm having the requested alarmId, or <code>null</code>
     */
    public Alarm find(final long alarmId) {
        // Depth-first search over this alarm and its descendants; a tree with no alarm of that id
        // returns null.
        if (id == alarmId) {
            return this;
        } else if (children != null) {
            for (final Alarm loopAlarm : children) {
                final Alarm target = loopAlarm.find(alarmId);
                if (target != null) {
                    return target;
                }
            }
        }
        return null;
    }

    public boolean isAutomation() {
        return automation;
    }

    public Automation[] getAutomations() {
        return automations;
    }

    public String getTargetUrl() {
        return target_url;
    }

    public void setTargetUrl(final String target_url) {
        this.target_url = target_url;
    }

    public boolean isAutoDownloadAttachments() {
        return autoDownloadAttachments;
    }

    public void setAutoDownloadAttachments(final boolean autoDownloadAttachments) {
        this.autoDownloadAttachments = autoDownloadAttachments;
    }

    public boolean isAutoDownloadAttachmentsDefault() {
        return autoDownloadAttachmentsDefault;
    }

    public void setAutoDownloadAttachmentsDefault(final boolean autoDownloadAttachmentsDefault) {
        this.autoDownloadAttachmentsDefault = autoDownloadAttachmentsDefault;
    }

    public String getTargetName() {
        return target_name;
    }

    public void setTargetName(final String targetName) {
        this.target_name = targetName;
    }

    public boolean isHideResponses() {
        return isHideResponses;
    }

    public void setHideResponses(boolean isHideResponses) {
        this.isHideResponses = isHideResponses;
    }

    public int getNoResponseAckCount() {
        return noResponseAckCount;
    }

    /**
     * Changing one of the three counts that make up the derived value clears any fixed override,
     * so getNaAckCount recalculates.
     */
    public void setNoResponseAckCount(int noResponseAckCount) {
        this.naAckCount = null;
        this.noResponseAckCount = noResponseAckCount;
    }

    public int getNokAckCount() {
        return nokAckCount;
    }

    /**
     * This count is not part of the derived value, so unlike the setters of the other counts it
     * leaves naAckCount unchanged.
     */
    public void setNokAckCount(int nokAckCount) {
        this.nokAckCount = nokAckCount;
    }

    public int getSentAckCount() {
        return sentAckCount;
    }

    public void setSentAckCount(int sentAckCount) {
        this.sentAckCount = sentAckCount;
    }

    public int getOkAckCount() {
        return okAckCount;
    }

    public void setOkAckCount(int okAckCount) {
        this.okAckCount = okAckCount;
    }

    public int getMessageAckCount() {
        return messageAckCount;
    }

    public void setMessageAckCount(final int messageAckCount) {
        this.naAckCount = null;
        this.messageAckCount = messageAckCount;
    }

    public int getNotSentAckCount() {
        return notSentAckCount;
    }

    public void setNotSentAckCount(final int notSentAckCount) {
        this.naAckCount = null;
        this.notSentAckCount = notSentAckCount;
    }

    public long getAckCountTimestamp() {
        return ackCountTimestamp;
    }

    public void setAckCountTimestamp(long ackCountTimestamp) {
        this.ackCountTimestamp = ackCountTimestamp;
    }

    /**
     * Without an override the value is notSent plus noResponse plus message; for example 2, 3 and
     * 1 give 6.
     */
    public int getNaAckCount() {
        return naAckCount == null ? getNotSentAckCount() + getNoResponseAckCount() + getMessageAckCount() : naAckCount;
    }

    /**
     * Note that this sets the naAckCount, overriding the calculation.
     * @param naAckCount the count to use instead of the calculated one
     */
    public void setNaAckCount(final int naAckCount) {
        this.naAckCount = naAckCount;
    }

    /**
     * True only for the exact text "enabled"; a null status yields false.
     */
    public boolean hasChat() {
        return "enabled".equals(getChatStatus());
    }

    public boolean hasAttachments() {
        return !getAttachments().isEmpty();
    }

    /**
     * A report exists only when the report URL is non-empty; a null URL becomes "" through the
     * getter.
     */
    public boolean hasReport() {
        return !TextUtils.isEmpty(getReport_url());
    }

    /**
     * Any alarm with a non-zero root parent id counts as a continuation of an earlier alarm.
     */
    public boolean isContinuationMessage() {
        return getRoot_parent_id() != 0;
    }

    public boolean hasLegacyStatusNames(){
        return getReport_package_status_names() == null || getReport_package_status_names().isEmpty();
    }

    /**
     * The acknowledged value is compared with null, so null means not yet answered; the true and
     * false checks below unbox it only after this check.
     */
    public boolean isAcknowledged() {
        if (getAck() == null) return false;
        return getAck().getAcknowledged() != null;
    }

    public boolean isAcknowledgeable() {
        // Hidden responses make the alarm not acknowledgeable even when an ack object exists.
        return getAck() != null && !isHideResponses();
    }

    public boolean isAcknowledgedOK(){
        return isAcknowledged()  && getAck().getAcknowledged() == true;
    }

    public boolean isAcknowledgedNOK() {
        return isAcknowledged()  && getAck().getAcknowledged() == false;
    }

    /** @return the company name of the org which sent this alarm, returns empty String if no company found.*/
    public String getSenderCompany(final Context context) {
        // Company names come from the list stored in the default shared preferences; an alarm
        // whose company id matches none of them gets "".
        final ListCompany[] companies = UserResponse.companies(PreferenceManager.getDefaultSharedPreferences(context));
        for (final ListCompany company : companies) {
            if (company.getId() == getCompanyId()) {
                return company.getName();
            }
        }
        return "";
    }

    /**
     * One automated step attached to the alarm. The outer class writes and reads it field by field
     * in the Parcel, and paused and done are the only fields that may change after construction.
     */
    public class Automation {
        public final long id;
        public final String type;
        public final String reply_comp;
        public final String reply_type;
        public final int reply_count;
        public final long deadline;
        public boolean paused;
        public boolean done;

        public Automation(
                final long id,
                final String type,
                final String reply_type,
                final int reply_count,
                final String reply_comp,
                final long deadline,
                final boolean paused,
                final boolean done) {
            this.id = id;
            this.type = type;
            this.reply_type = reply_type;
            this.reply_count = reply_count;
            this.reply_comp = reply_comp;
            this.deadline = deadline;
            this.paused = paused;
            this.done = done;
        }

        /**
         * Known types map to localized labels; any other type is returned as it came.
         */
        public String getTranslatedType(final Context context) {
            final String value;
            switch (type) {
                case "escalate":
                    value = context.getString(R.string.action_stopAutomation_escalate);
                    break;

                case "conditional":
                    value = context.getString(R.string.action_stopAutomation_conditional);
                    break;

                case "immediate":
                    value = context.getString(R.string.action_stopAutomation_immediate);
                    break;

                default:
                    value = type;
                    break;
            }

            return value;
        }
        /**
         * Only escalate and conditional steps get a description. reply_comp picks a format string
         * that is filled with reply_count, an unknown comparator gives "", and other types give
         * "".
         */
        public String getTranslatedDesctription(final Context context) {

            switch (type) {
                case "escalate":
                case "conditional":
                    final String value;
                    switch (reply_comp) {
                        case "equals":
                            value = context.getString(R.string.action_stopAutomation_Equals);
                            break;

                        case "larger":
                            value = context.getString(R.string.action_stopAutomation_Larger);
                            break;

                        case "smaller":
                            value = context.getString(R.string.action_stopAutomation_Smaller);
                            break;

                        default:
                            value = "";
                    }
                    // Locale.ENGLISH keeps the number formatting of reply_count the same whatever
                    // the device locale is.
                    return String.format (Locale.ENGLISH, value, reply_count);

                default:
                    return "";
            }
        }
    }
    /**
     * Pairs a message id with its texts in several languages.
     */
    public class AutomationMessage {
        public final AutomationLanguage []languages;
        public final long id;

        public AutomationMessage(
                final long id,
                final AutomationLanguage []languages) {
            this.id = id;
            this.languages = languages;
        }
    }
    /**
     * The title, description and instruction texts of one message in one language.
     */
    public class AutomationLanguage {
        public final long id;
        public final String title;
        public final String description;
        public final String instruction;
        public final String language;

        public AutomationLanguage(
                final long id,
                final String title,
                final String description,
                final String instruction,
                final String language) {
            this.id = id;
            this.title = title;
            this.description = description;
            this.instruction = instruction;
            this.language = language;
        }
    }

    //region Parcelable

    public static final Parcelable.Creator<Alarm> CREATOR = new Parcelable.Creator<Alarm>() {
        // Rebuilds the alarm through the Parcel constructor, which is what readParcelable and
        // readList use for nested alarms.
        @Override
        public Alarm createFromParcel(final Parcel source) {
            return new Alarm(source);
        }

        @Override
        public Alarm[] newArray(final int size) {
            return new Alarm[size];
        }
    };

    /**
     * Used for the nested readList and readParcelable calls so that Alarm, Attachment and the ack
     * class are resolved with the app's class loader.
     */
    public static ClassLoader classLoader() {
        return Alarm.class.getClassLoader();
    }

    //endregion

    @Override
    public DatabaseTable<Alarm> table() {
        // A new AlarmTable instance is created on every call.
        return new AlarmTable();
    }

    @Override
    protected void customSave(final SQLiteDatabase db, DatabaseHelper helper) {
        // Save attachments w/o a wrapper
        final List<Attachment> attachments = getAttachments();
        // Attachments go straight into the attachments table, each tied to this alarm by its id.
        if (attachments != null && !attachments.isEmpty()) {
            final AttachmentTable attachmentTable = new AttachmentTable();
            for (final Attachment attachment : attachments) {
                final ContentValues attachmentValues = attachmentTable.toContentValues(attachment);
                // The alarm id is added to each attachment row so the row can be tied back to this
                // alarm.
                attachmentValues.put("alarm_id", getId());
                // CONFLICT_REPLACE makes saving the same attachment again overwrite its row
                // instead of failing.
                db.insertWithOnConflict("attachments", null, attachmentValues, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
        // The acknowledgement is saved through the helper as an object of its own; ack_fk is not
        // written here.
        final AlarmAcknowledgement ack = getAck();
        if (ack != null) {
            helper.saveObject(ack);
        }
        // Children are saved as a list through the helper, which in turn runs the save hooks for
        // each child alarm.
        final List<Alarm> children = getChildren();
        if (children != null && children.size() > 0) {
            // subscribe() starts the save. A failed save is only logged here.
            helper.saveList(children, true).subscribe(child -> {}, throwable -> Timber.w(throwable));
        }
    }

    @Override
    protected void afterRead(SQLiteDatabase db, DatabaseHelper helper) {
        // A zero key means no acknowledgement is linked, so no query is made.
        if (ack_fk != 0) {
            //Get linked ack manually
            final Cursor ackCursor = db.rawQuery("SELECT * FROM alarm_acknowledgements WHERE id = " + ack_fk, null);
            // If no row has that id, ack keeps whatever value it had before.
            if (ackCursor.moveToFirst()) {
                this.ack = new AlarmAcknowledgementTable().parseCursor(ackCursor);
            }
            // The cursor is closed whether or not a row was found.
            ackCursor.close();
            // Resetting the key means a second afterRead on the same object does not query the
            // acknowledgement again.
            ack_fk = 0;
        }

        // Hands this alarm to the helper to load its remaining related data after the
        // acknowledgement.
        helper.getAlarmRelations(this);
    }
}
