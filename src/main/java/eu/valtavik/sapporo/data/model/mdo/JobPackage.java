/*
 * Maps one job package, the root of the MdoItem tree, stored by Room and read from server JSON by
 * Gson. The server's "status-ext" object arrives as a generic map that Room ignores.
 * collectStatusExt must run before saving so that the map is flattened into the stored
 * status_ext_list and status_ext_flags. Those flags decide editable(). A status chosen locally is
 * applied through setFrom. updateFrom copies status, schedule and unsynced fields from a newer
 * copy, and unsynced keeps a local change waiting to be sent.
 */
package eu.valtavik.sapporo.data.model.mdo;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;

import java.util.List;

import javax.annotation.Nullable;

@Entity
public class JobPackage extends MdoItem {
    @PrimaryKey
    @ColumnInfo(name = "job_id")
    @SerializedName("id")
    private long id;

    private long company_id;

    private long message_id;

    /**
     * Filled from the JSON key "job".
     */
    @SerializedName("job")
    private Long target_job;

    /**
     * Only set by Gson parsing. Room does not store it, so it is null on packages loaded from the
     * database.
     */
    @Ignore
    @SerializedName("status-ext")
    private LinkedTreeMap status_ext;

    private long status;

    /**
     * The value -1 means no flags are known, and editable() treats any negative value as editable.
     */
    private int status_ext_flags = -1;

    private long status_ext_list;


    /**
     * True if a package has been locally changed,
     * false if it was inserted from remote source.
     */
    private boolean unsynced = false;


    @Nullable
    protected Double workAmountEstimate;

    @Nullable
    private Long deadline;

    @Nullable
    private Long startdate;

    @Nullable
    private Long estcompletion;

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    public long getStatus() {
        return status;
    }

    public void setStatus(long status) {
        this.status = status;
    }

    public long getCompany_id() {
        return company_id;
    }

    public void setCompany_id(long company_id) {
        this.company_id = company_id;
    }

    public long getMessage_id() {
        return message_id;
    }

    public void setMessage_id(long message_id) {
        this.message_id = message_id;
    }

    public Long getTarget_job() {
        return target_job;
    }

    public void setTarget_job(Long target_job) {
        this.target_job = target_job;
    }

    public int getStatus_ext_flags() {
        return status_ext_flags;
    }

    public void setStatus_ext_flags(int status_ext_flags) {
        this.status_ext_flags = status_ext_flags;
    }

    public long getStatus_ext_list() {
        return status_ext_list;
    }

    public void setStatus_ext_list(long status_ext_list) {
        this.status_ext_list = status_ext_list;
    }

    public Double getWorkAmountEstimate() {
        return workAmountEstimate;
    }

    public void setWorkAmountEstimate(Double workAmountEstimate) {
        this.workAmountEstimate = workAmountEstimate;
    }

    @Nullable
    public Long getDeadline() {
        return deadline;
    }

    public void setDeadline(@Nullable Long deadline) {
        this.deadline = deadline;
    }

    @Nullable
    public Long getStartdate() {
        return startdate;
    }

    public void setStartdate(@Nullable Long startdate) {
        this.startdate = startdate;
    }

    @Nullable
    public Long getEstcompletion() {
        return estcompletion;
    }

    public void setEstcompletion(@Nullable Long estcompletion) {
        this.estcompletion = estcompletion;
    }

    public void setFrom(JobPackageStatusList.JobPackageStatus selectedStatus) {
        // A null status changes nothing. A status without flags sets status_ext_flags back to -1.
        if (selectedStatus == null) {
            return;
        }

        status = selectedStatus.getId();
        if (selectedStatus.getFlags() != null) {
            status_ext_flags = selectedStatus.getFlags();
        } else {
            status_ext_flags = -1;
        }
    }

    public boolean editable() {
        int statusFlags = getStatus_ext_flags();
        // Bit value 2 locks the package. Flags 3 gives 3 & 2 = 2, so it is not editable. Flags 5
        // gives 0, so it is editable. Flags -1 is editable.
        return statusFlags < 0 ||
                (statusFlags & 2) != 2;
    }

    public boolean isUnsynced() {
        return unsynced;
    }

    public void setUnsynced(boolean unsynced) {
        this.unsynced = unsynced;
    }

    /**
     * Base for id-only targets, which never have files to upload and ignore merges.
     */
    public static abstract class Id implements SyncServiceTarget {

        @Override
        public List<MdoFile> getFilesNeedingUpload() {
            return null;
        }

        @Override
        public void updateFrom(SyncServiceTarget item) {
            // don't need to do anything here
        }
    }

    public void collectStatusExt() {
        // Without a parsed map, both stored fields are left unchanged.
        if (status_ext == null) {
            return;
        }
        // A missing "list" entry becomes 0, and a missing "flags" entry becomes -1. Gson puts
        // untyped JSON numbers into LinkedTreeMap as Double, so {"flags": 2.0} gives 2.
        status_ext_list = getIntValue(status_ext, "list", 0);
        status_ext_flags = getIntValue(status_ext, "flags");
    }

    private static int getIntValue(LinkedTreeMap treeMap, String key) {
        return getIntValue(treeMap, key, -1);
    }

    /**
     * Converts number types by truncation and strings by parsing. For example, "7" gives 7, "7.9"
     * gives 7 through Double, and "abc", a missing key or an unsupported type gives defaultValue.
     */
    private static int getIntValue(LinkedTreeMap treeMap, String key, int defaultValue) {
        Object valueObject = treeMap.get(key);
        if (valueObject instanceof Integer) {
            return (int) valueObject;
        } else if (valueObject instanceof Double) {
            return ((Double) valueObject).intValue();
        } else if (valueObject instanceof Long) {
            return ((Long) valueObject).intValue();
        } else if (valueObject instanceof Float) {
            return ((Float) valueObject).intValue();
        } else if (valueObject instanceof String) {
            String strValue = (String) valueObject;
            try {
                return Integer.parseInt(strValue);
            } catch (NumberFormatException e) {
                try {
                    return (int) Double.parseDouble(strValue);
                } catch (NumberFormatException e2) {
                    // give up
                    return defaultValue;
                }
            }
        }
        return defaultValue;
    }

    @Override
    public void updateFrom(SyncServiceTarget item) {
        // Only status, unsynced flag, work estimate, status-ext values and dates are copied. Id,
        // company, message and target job stay as they were.
        super.updateFrom(item);
        if (!(item instanceof JobPackage)) {
            return;
        }
        JobPackage newPackage = (JobPackage) item;
        status = newPackage.status;
        unsynced = newPackage.unsynced;
        workAmountEstimate = newPackage.workAmountEstimate;
        status_ext_list = newPackage.status_ext_list;
        status_ext_flags = newPackage.status_ext_flags;

        setStartdate(newPackage.getStartdate());
        setDeadline(newPackage.getDeadline());
        setEstcompletion(newPackage.getEstcompletion());
    }

    @Override
    public boolean somethingNeedsUpdate() {
        return unsynced || super.somethingNeedsUpdate();
    }

    @Override
    public JobPackage getJobPackage() {
        // A package is its own root, so this returns itself.
        return this;
    }
}
