/*
 * Lists the task kinds, each paired with the wire string used both by Gson through SerializedName
 * and by the manual lookups toType and fromType. Task reads these constants to format responses,
 * choose MIME types and pick the display type, and getIcon maps each kind to a drawable.
 */
package eu.valtavik.sapporo.data.model.mdo;

import com.google.gson.annotations.SerializedName;

import eu.valtavik.sapporo.R;

import java.util.Objects;

public enum TaskType {
    @SerializedName("input") INPUT("input"),
    @SerializedName("picture") PICTURE("picture"),
    @SerializedName("select") SELECTIONLIST("select"),
    @SerializedName("bool") YESNO("bool"),
    @SerializedName("video") VIDEO("video"),
    @SerializedName("dynamicSelect") DYNAMIC("dynamicSelect"),
    @SerializedName("attachment") ATTACHMENT("attachment"),
    @SerializedName("location") LOCATION("location"),
    @SerializedName("qrCode") QR("qrCode"),
    @SerializedName("smartfield") SMARTFIELD("smartfield"),
    @SerializedName("signature") SIGNATURE("signature"),
    @SerializedName("taskAction") TASKACTION("taskAction"),
    /**
     * Has no SerializedName, so Gson matches it only by its constant name; a type string Gson does
     * not recognise maps to null, which Task.getType reports as UNKNOWN.
     */
    UNKNOWN("unknown"),
    @SerializedName("date") DATE("date"),
    @SerializedName("number") NUMBER("number"),
    @SerializedName("duration") DURATION("duration"),
    @SerializedName("packageStatus") PACKAGE_STATUS("packageStatus");


    public final String value;

    TaskType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return this.value;
    }

    /**
     * Searches the constants in order for a matching value; for example dynamicSelect gives
     * DYNAMIC, and a null or unknown string gives UNKNOWN.
     */
    public static TaskType toType(String mdoTaskType) {
        for (TaskType type : values()) {
            if (type.value.equals(mdoTaskType))
                return type;
        }
        return UNKNOWN;
    }

    /**
     * A null type gives the string unknown.
     */
    public static String fromType(TaskType type) {
        return Objects.requireNonNullElse(type, UNKNOWN).value;
    }

    /**
     * UNKNOWN and DURATION fall through to the default and return 0, meaning no icon.
     */
    public int getIcon() {
        switch (this) {
            case INPUT:
            case NUMBER:
                return R.drawable.ic_task_input;
            case DATE:
                return R.drawable.ic_task_date_task;
            case YESNO:
                return R.drawable.ic_task_boolean;
            case PICTURE:
                return R.drawable.ic_task_picture_task;
            case SELECTIONLIST:
                return R.drawable.ic_task_selection_list;
            case VIDEO:
                return R.drawable.ic_task_video;
            case DYNAMIC:
                return R.drawable.ic_task_select;
            case ATTACHMENT:
                return R.drawable.ic_task_attachment;
            case LOCATION:
                return R.drawable.ic_task_location;
            case QR:
                return R.drawable.ic_task_qr;
            case SMARTFIELD:
                return R.drawable.ic_task_smart_field;
            case SIGNATURE:
                return R.drawable.ic_task_signature;
            case PACKAGE_STATUS:
            case TASKACTION:
                return R.drawable.ic_package_status_symbol;
            default:
                return 0;
        }
    }
}
