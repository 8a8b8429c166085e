/*
 * Room entity and Gson model for one task, holding the fields read from the server, the user's
 * response and the sync flags. Display helpers turn the raw response and type into text, a colour,
 * icons and a UI type, and responseIn tests the response against a set of values. Sync state
 * changes through setFrom, clear and updateFrom, which copy or reset fields and set needsUpdate.
 * typedOutput builds the multipart form for an upload, and upload hands the task to the API. Files
 * are held only in memory here and are matched against a remote copy using MdoFile equality.
 */
package eu.valtavik.sapporo.data.model.mdo;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.google.android.gms.common.util.ArrayUtils;
import com.google.gson.annotations.SerializedName;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.model.mdo.Responses.TaskResponse;
import eu.valtavik.sapporo.rest.MdoAPI;
import eu.valtavik.sapporo.room_database.daos.MdoDao;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;

@Entity
public class Task implements TaskOrCategory {
    /**
     * Drawable ids returned by statusIconResource; they are public and static but not final.
     */
    public static int RESOURCE_NEEDS_UPDATE = R.drawable.ic_sync_grey_24dp;
    public static int RESOURCE_HAS_CONFLICT = R.drawable.ic_sync_problem_gray_24dp;

    /**
     * A nullable wrapper type even though it is the primary key; getId turns a null id into 0.
     */
    @NonNull
    @PrimaryKey
    @ColumnInfo(name = "task_id")
    @SerializedName("id")
    private Long id;

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public long getId() {
        return id == null ? 0L : id;
    }

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Id of the owning category, read from the JSON field named job.
     */
    @ColumnInfo(name = "fk_category_id")
    @SerializedName("job")
    private long fkCategoryId;

    public long getFkCategoryId() {
        return fkCategoryId;
    }

    public void setFkCategoryId(long fkCategoryId) {
        this.fkCategoryId = fkCategoryId;
    }

    private String response;

    public String getResponse() {
        return response;
    }

    /**
     * Formats the stored response for display according to the task type; a null or empty response
     * is returned unchanged. For a LOCATION response a;b|c;d|x the result is a and b on separate
     * lines, a blank line, then c and d, and x is dropped because it has no semicolon.
     */
    public String getPrettyResponse(
            JobPackageStatusList jobPackageStatusList) {
        if (TextUtils.isEmpty(response))
            return response;
        // Date inputs hold seconds since the epoch, so 86400 becomes 86400000 ms, one day after
        // the epoch; a non-numeric response makes parseLong throw NumberFormatException.
        if (getType() == TaskType.INPUT && inputType == TaskType.DATE) {
            long timeStamp = Long.parseLong(response) * 1000;
            Date date = new Date(timeStamp);
            // Sub type 1 adds the time of day; every other sub type shows the date only, with the
            // trailing space that is part of the pattern.
            if (getInputSubType() == 1) {
                return new SimpleDateFormat(
                        "dd.MM.yyyy HH:mm", Locale.getDefault())
                        .format(date);
            }
            return new SimpleDateFormat(
                    "dd.MM.yyyy ", Locale.getDefault())
                    .format(date);
        } else if (getType() == TaskType.YESNO) {
            // Only the exact string 1 counts as yes; any other non-empty value shows No.
            if ("1".equals(response))
                return "Yes";
            return "No";
        } else if (getType() == TaskType.LOCATION) {
            StringBuilder result = new StringBuilder();
            for (String e : response.split("\\|")) {
                String[] location = e.split(";");
                // Entries that do not split into exactly two parts are skipped, and a blank line
                // goes between the entries that are kept.
                if (location.length == 2) {
                    if (result.length() > 0)
                        result.append("\n\n");
                    result.append(location[0]).append("\n").append(location[1]);
                }
            }
            return result.toString();
        } else if (getType() == TaskType.TASKACTION) {
            // A task action holds a status key that is turned into its name through the given
            // list, which is only read on this branch.
            return jobPackageStatusList.findStatusNameFor(response);
        } else {
            return response;
        }
    }

    public void setResponse(String response) {
        this.response = response;
    }

    @ColumnInfo(name = "last_modified")
    @SerializedName("last_modified")
    private String lastModified;

    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    private String description;

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Ignored by Room, so options and files are not stored in the task table; saved files come
     * separately through getSavedFiles.
     */
    @Ignore
    private List<SelectionListOption> options = new ArrayList<>();

    public List<SelectionListOption> getOptions() {
        return options;
    }

    public void setOptions(List<SelectionListOption> options) {
        this.options = options;
    }

    @Ignore
    private List<MdoFile> files = new ArrayList<>();

    @Override
    public List<MdoFile> getFiles() {
        // A null list yields a new empty list, so items added to that result are not kept on the
        // task.
        return files != null ? files : new ArrayList<>();
    }

    /**
     * Filters the current files by needsUpload into a new list; a null list gives an empty result.
     */
    @Override
    public List<MdoFile> getFilesNeedingUpload() {
        List<MdoFile> files = new ArrayList<>();
        if (this.files != null) {
            for (MdoFile file : this.files) {
                if (file.needsUpload())
                    files.add(file);
            }
        }
        return files;
    }

    public void setFiles(List<MdoFile> files) {
        this.files = files;
    }

    @ColumnInfo(name = "has_files")
    @SerializedName("has_files")
    private int hasFiles;

    public int getHasFiles() {
        return hasFiles;
    }

    public void setHasFiles(int hasFiles) {
        this.hasFiles = hasFiles;
    }

    /**
     * Used as a flag where 1 means optional, which is how getColor reads it; completed follows the
     * same rule.
     */
    private int optional;

    public int getOptional() {
        return optional;
    }

    public void setOptional(int optional) {
        this.optional = optional;
    }

    private int completed;

    public int getCompleted() {
        return completed;
    }

    public void setCompleted(int completed) {
        this.completed = completed;
    }

    private TaskType type;

    /**
     * A null type, for example one Gson could not map to a constant, is reported as UNKNOWN.
     */
    public TaskType getType() {
        return type != null ? type : TaskType.UNKNOWN;
    }

    public void setType(TaskType type) {
        this.type = type;
    }

    private TaskType inputType;

    public TaskType getInputType() {
        return inputType;
    }

    public void setInputType(TaskType inputType) {
        this.inputType = inputType;
    }

    private int multiple;

    public int getMultiple() {
        return multiple;
    }

    public void setMultiple(int multiple) {
        this.multiple = multiple;
    }

    /**
     * Declared as Object because the JSON comment may arrive as a string, number or boolean;
     * getComment turns it into text.
     */
    @SerializedName("comment")
    private Object rawComment;

    public Object getRawComment() {
        return rawComment;
    }

    public void setRawComment(Object rawComment) {
        this.rawComment = rawComment;
    }

    /**
     * A null comment or one of an unsupported type gives an empty string.
     */
    public String getComment() {
        String value = fromOrig(rawComment);
        return value != null ? value : "";
    }

    private int inputSubType;

    public int getInputSubType() {
        return inputSubType;
    }

    public void setInputSubType(int inputSubType) {
        this.inputSubType = inputSubType;
    }

    /**
     * Dirty flag stored in column should_update, set by clear, copied by setFrom and updateFrom,
     * and shown by statusIconResource when no conflict is set.
     */
    @ColumnInfo(name = "should_update")
    private boolean needsUpdate;

    public boolean isNeedsUpdate() {
        return needsUpdate;
    }

    @ColumnInfo(name = "has_conflict")
    private boolean hasConflict;

    public boolean isHasConflict() {
        return hasConflict;
    }

    public void setHasConflict(boolean hasConflict) {
        this.hasConflict = hasConflict;
    }

    @ColumnInfo(name = "linked_package_detail")
    @SerializedName("linked_package_detail")
    private String linkedPackageDetail;

    public String getLinkedPackageDetail() {
        return linkedPackageDetail;
    }

    public void setLinkedPackageDetail(String linkedPackageDetail) {
        this.linkedPackageDetail = linkedPackageDetail;
    }

    @ColumnInfo(name = "linked_site_detail_path")
    @SerializedName("linked_site_detail_path")
    private String linkedSiteDetailPath;

    public String getLinkedSiteDetailPath() {
        return linkedSiteDetailPath;
    }

    public void setLinkedSiteDetailPath(String linkedSiteDetailPath) {
        this.linkedSiteDetailPath = linkedSiteDetailPath;
    }

    @Override
    public void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
    }

    /**
     * Returns opaque ARGB green for a completed task, otherwise yellow if optional, otherwise red;
     * completed wins when both flags are 1.
     */
    public int getColor() {
        if (completed == 1)
            return 0xFF00FF00;
        if (optional == 1)
            return 0xFFFFFF00;
        return 0xFFFF0000;
    }

    public enum LongClickOption {
        CLEAR, ADD_IMAGE, ADD_COMMENT, SYNC;

        /**
         * Maps each option to its string resource; the default branch that returns 0 is not
         * reached by the four constants.
         */
        public int stringResource() {
            switch (this) {
                case CLEAR:
                    return R.string.mdo_task_clear;
                case ADD_IMAGE:
                    return R.string.mdo_images_add;
                case ADD_COMMENT:
                    return R.string.mdo_comment_add;
                case SYNC:
                    return R.string.sync;
                default:
                    return 0;
            }
        }
    }

    /**
     * Picks the type used for display: an input task with NUMBER or DATE input type uses that
     * input type, a task action linked to status becomes PACKAGE_STATUS, and any other task keeps
     * getType. For example type INPUT with inputType DATE gives DATE.
     */
    public TaskType getUiType() {
        if (shouldUseInputTypeAsUiType())
            return inputType;
        else if (isPackageStatusTask())
            return TaskType.PACKAGE_STATUS;
        return getType();
    }

    public boolean isPackageStatusTask() {
        return getType() == TaskType.TASKACTION
                && "status".equals(getLinkedPackageDetail());
    }

    /**
     * Reads the raw type field, so a null type gives false here rather than being treated as
     * UNKNOWN.
     */
    private boolean shouldUseInputTypeAsUiType() {
        return type == TaskType.INPUT
                && (inputType == TaskType.NUMBER
                || inputType == TaskType.DATE);
    }

    @Override
    public String getItemName() {
        return getName();
    }

    @Override
    public int getIconResource() {
        return getUiType().getIcon();
    }

    /**
     * Returns a MIME wildcard for picture, signature and video tasks and null for every other
     * type.
     */
    public String defaultMimetype() {
        switch (getType()) {
            case PICTURE:
            case SIGNATURE:
                return "image/*";
            case VIDEO:
                return "video/*";
        }
        return null;
    }

    /**
     * True for picture, signature, video and attachment tasks; clear empties the files for these
     * and resets the response for all others.
     */
    public boolean fileNativeTask() {
        switch (getType()) {
            case PICTURE:
            case SIGNATURE:
            case VIDEO:
            case ATTACHMENT:
                return true;
        }
        return false;
    }

    public boolean isInputTask() {
        return getType() == TaskType.INPUT;
    }

    /**
     * Checks whether any response value appears in conditions. With multiple set to 1 the response
     * is split on the pipe, so 2|5 matches conditions that contain 5; otherwise 2|5 is compared as
     * one whole string.
     */
    public boolean responseIn(String[] conditions) {
        String[] values;
        if (getMultiple() == 1 && getResponse() != null) {
            values = getResponse().split("\\|");
        } else {
            values = new String[]{getResponse()};
        }
        for (String value : values) {
            if (ArrayUtils.contains(conditions, value))
                return true;
        }
        return false;
    }

    /**
     * Copies only completion, dirty flag, comment and response from another task, and keeps the
     * current response when the other task is a smart field.
     */
    public void setFrom(Task other) {
        completed = other.completed;
        needsUpdate = other.needsUpdate;
        rawComment = other.rawComment;
        if (other.getType() != TaskType.SMARTFIELD)
            response = other.response;
    }

    /**
     * Resets the answer and marks the task not completed. The dirty flag stays set if it was
     * already set and is otherwise raised only when something was removed, so a response already
     * equal to the empty string leaves it unchanged while a null response counts as a change.
     */
    public void clear() {
        boolean isDirty = needsUpdate;
        if (fileNativeTask()) {
            isDirty |= !files.isEmpty();
            files.clear();
        } else {
            isDirty |= !"".equals(response);
            response = "";
        }
        setCompleted(0);
        setNeedsUpdate(isDirty);
    }

    /**
     * A conflict takes precedence over a pending update; 0 means no status icon.
     */
    public int statusIconResource() {
        if (hasConflict)
            return RESOURCE_HAS_CONFLICT;
        if (needsUpdate)
            return RESOURCE_NEEDS_UPDATE;
        return 0;
    }

    /**
     * Gson reads JSON numbers into Object fields as Double, so a comment of 5 comes back as 5.0;
     * any other type gives null.
     */
    public static String fromOrig(Object rawComment) {
        if (rawComment instanceof String)
            return (String) rawComment;
        if (rawComment instanceof Double)
            return String.valueOf(rawComment);
        if (rawComment instanceof Integer)
            return String.valueOf(rawComment);
        if (rawComment instanceof Long)
            return String.valueOf(rawComment);
        if (rawComment instanceof Boolean)
            return String.valueOf(rawComment);
        return null;
    }

    /**
     * Returns the string unchanged, as the value stored in the raw comment field.
     */
    public static Object toOrig(String input) {
        return input;

    }

    /*
     * (non-Javadoc)
     * @see MdoUploadable#typedOutput()
     */
    @Override
    public RequestBody typedOutput() {
        MultipartBody.Builder uploadData = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        uploadData.addFormDataPart("id", String.valueOf(getId()));
        // The response part is left out when null, while comment and completed are always sent,
        // the comment as an empty string when absent.
        if (getResponse() != null) {
            uploadData.addFormDataPart("data[response]", getResponse());
        }
        // A null or empty file list is sent as data[files]=false; otherwise each file id gets its
        // index, so two files give data[files][0][fileID] and data[files][1][fileID].
        if (files == null || files.isEmpty()) {
            uploadData.addFormDataPart("data[files]", "false");
        } else {
            for (int i = 0; i < files.size(); i++) {
                uploadData.addFormDataPart("data[files][" + i + "][fileID]", String.valueOf(files.get(i).getId()));
            }
        }
        uploadData.addFormDataPart("data[comment]", getComment());
        uploadData.addFormDataPart("data[completed]", String.valueOf(getCompleted()));
        uploadData.addFormDataPart("last_modified", lastModified);
        return uploadData.build();
    }

    /*
     * (non-Javadoc)
     * @see TaskOrCategory#getSavedFiles(MdoDao)
     */
    @Override
    public List<MdoFile> getSavedFiles(MdoDao mdoDao) {
        // Queries the DAO by id and leaves the in-memory files list untouched.
        return mdoDao.getFilesForTask(id);
    }

    /*
     * (non-Javadoc)
     * @see TaskOrCategory#addFile(MdoFile)
     */
    @Override
    public void addFile(MdoFile file) {
        this.files.add(file);
    }

    @Override
    public Call<TaskResponse> upload(MdoAPI mdoAPI) {
        // Only creates the Retrofit call; nothing is sent until it is executed or enqueued.
        return mdoAPI.updateTask(this);
    }

    /**
     * Overwrites local state from a remote task and does nothing for any other kind of target. The
     * type goes through getType, so a missing remote type becomes UNKNOWN. Files are reconciled
     * only when the remote list is non-null: local files absent remotely are removed first, then
     * remote files not held locally are appended, so matching local instances are kept.
     */
    @Override
    public void updateFrom(SyncServiceTarget remoteItem) {
        if (remoteItem instanceof Task) {
            Task task = (Task) remoteItem;

            this.lastModified = task.lastModified;
            this.response = task.response;
            this.completed = task.completed;
            this.needsUpdate = task.needsUpdate;
            this.type = task.getType();
            this.inputType = task.inputType;
            this.inputSubType = task.inputSubType;
            this.linkedSiteDetailPath = task.getLinkedSiteDetailPath();
            if (task.files != null) {
                removeMissingFilesBasedOn(task);
                addFilesThatAreAddedFromRemote(task);
            }
            this.rawComment = task.getRawComment();
        }
    }

    /**
     * Removals are gathered first and applied with removeAll so the list is not changed while it
     * is being iterated.
     */
    private void removeMissingFilesBasedOn(Task remoteTask) {
        ArrayList<MdoFile> filesToRemove = new ArrayList<>();
        for (MdoFile file : files) {
            if (!remoteTask.files.contains(file))
                filesToRemove.add(file);
        }
        files.removeAll(filesToRemove);
    }

    private void addFilesThatAreAddedFromRemote(Task remoteTask) {
        for (MdoFile file : remoteTask.files) {
            if (!files.contains(file))
                files.add(file);
        }
    }

    /**
     * Two tasks are equal only when both have the same non-null id and the same non-null
     * lastModified value, so a task with a null lastModified equals no other task.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Task))
            return false;
        Task other = (Task) o;
        return other.id != null
                && other.id.equals(this.id)
                && other.lastModified != null
                && other.lastModified.equals(this.lastModified);
    }
}
