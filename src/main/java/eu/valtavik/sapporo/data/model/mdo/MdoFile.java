package eu.valtavik.sapporo.data.model.mdo;

import android.content.Context;
import android.text.TextUtils;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.SerializedName;

import eu.valtavik.sapporo.data.model.ResponseModels.ResponseModel;
import eu.valtavik.sapporo.rest.MdoAPI;
import eu.valtavik.sapporo.room_database.daos.MdoDao;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.MultipartBody;

import retrofit2.Call;

/**
 * Represents an MdoFile associated with a {@link Task} or a {@link Category}
 */
@Entity
public class MdoFile implements Comparable<MdoFile>, TaskOrCategory {
    /**
     * The local identification number
     */
    @PrimaryKey(autoGenerate = true)
    private long localId;
    /**
     * the size in bytes
     */
    @SerializedName("size")
    private long size;
    /**
     * The length in bytes
     */
    @SerializedName("length")
    private long length;
    /**
     * The unique identification number
     */
    @SerializedName("id")
    private long id;
    /**
     * The filename
     */
    @SerializedName("filename")
    protected String filename;
    /**
     * Whether the file is a cover
     */
    @SerializedName("cover")
    private boolean cover;
    /**
     * The description of the file
     */
    @SerializedName("description")
    private String description;
    /**
     * The MD5 hash of the file that identifies its content.
     */
    @SerializedName("md5")
    private String md5;
    /**
     * The last modified time at which the file was saved
     */
    @SerializedName("filemtime")
    private long fileModifiedTime;
    /**
     * Revision number of the file
     */
    @SerializedName("revision")
    private long revision;
    /**
     * The id of the file owner
     */
    @SerializedName("owner")
    private long owner;
    /**
     * The content type of the file
     */
    @SerializedName("content_type")
    private String contentType;
    /**
     * The Task id to which this file was added
     */
    private Long taskId;
    /**
     * The Category id to which this file was added
     */
    private Long categoryId;
    /**
     * the path to file on system
     */
    private String filePath;

    /**
     * Returns local file name
     * @return  {file.categoryId}_{file.taskId}_{file.filename}
     */
    public static String localFileName(MdoFile file) {
        return MdoFile.localFileName(file.categoryId, file.taskId, file.filename);
    }

    /**
     * Returns file name generated from given parameters
     * @return  {categoryId}_{taskId}_{filename}
     */
    public static String localFileName(Long categoryId, Long taskId, String filename) {
        // Null ids are written as -1 and the filename goes in unchanged. For example, categoryId
        // null, taskId 42 and "a.jpg" give "-1_42_a.jpg". Locale.ENGLISH keeps the digits ASCII on
        // any device locale. Two files with the same name under the same task map to the same
        // local name.
        return String.format(
                Locale.ENGLISH,
                "%d_%d_%s",
                (null == categoryId
                    ? -1L
                    : categoryId
                ),
                (null == taskId
                    ? -1L
                    : taskId
                ),
                filename
        );
    }

    /**
     * Gets {@link File} for specified mdoFile
     */
    public static File getFile(final Context context, MdoFile mdoFile) {
        return MdoFile.getFile(context, MdoFile.localFileName(mdoFile));
    }
    /**
     * Gets {@link File} for specified categoryId, taskId and filename
     */
    public static File getFile(final Context context, Long categoryId, Long taskId, String filename) {
        return MdoFile.getFile(context, MdoFile.localFileName(categoryId, taskId, filename));
    }
    /**
     * Gets {@link File} for specified localFileName
     */
    public static File getFile(final Context context, String localFileName) {
        // getDir creates the "attachments" directory if it is missing, and it is private to the
        // app. The result does not depend on filePath, which is stored separately.
        final File directory = context.getDir("attachments", Context.MODE_PRIVATE);

        return new File(directory, localFileName);
    }

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getFileModifiedTime() {
        return fileModifiedTime;
    }

    public void setFileModifiedTime(long file_modified_time) {
        this.fileModifiedTime = file_modified_time;
    }

    public long getOwner() {
        return owner;
    }

    public void setOwner(long owner) {
        this.owner = owner;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getRevision() {
        return revision;
    }

    public void setRevision(long revision) {
        this.revision = revision;
    }

    public boolean isCover() {
        return cover;
    }

    public void setCover(boolean cover) {
        this.cover = cover;
    }

    public long getLocalId() {
        return localId;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

    public Long getTaskId() {
        return taskId;
    }

    /**
     * @param taskId        sets Task.id and sets categoryId to null
     */
    public void setTaskId(Long taskId) {
        // A non-null task id clears categoryId, so the file points at only one parent. Passing
        // null clears only taskId and leaves categoryId as it was.
        if (null != taskId) {
            categoryId = null;
        }
        this.taskId = taskId;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    /**
     * @param categoryId        sets Category.id and sets taskId to null
     */
    public void setCategoryId(Long categoryId) {
        // A non-null category id clears taskId, so the file points at only one parent. Passing
        // null clears only categoryId and leaves taskId as it was.
        if (null != categoryId) {
            taskId = null;
        }
        this.categoryId = categoryId;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String systemPathToFile() {
        if (null == filePath) {
            return null;
        }
        return "file://" + this.filePath;
    }

    /**
     * based on passed Category or Task instance sets appropriate Task.id or Category.id
     * @param fileSource       Task or Category instance
     */
    public void setId(TaskOrCategory fileSource) {
        // Sources that are neither Task nor Category, including null, leave both parent ids
        // unchanged.
        if (fileSource instanceof Task) {
            setTaskId(((Task)fileSource).getId());
        } else if (fileSource instanceof Category) {
            setCategoryId(((Category)fileSource).getId());
        }
    }


    /**
     * Checks if the destination {@link File} exists
     */
    public boolean exists() {
        // A null or empty path counts as no local file.
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * Deletes local file
     */
    public boolean deleteLocalData() {
        // Returns false when there was nothing to delete. filePath is kept even after the file is
        // removed.
        if (!this.exists()) {
            return false;
        }
        File file = new File(filePath);
        return file.delete();
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof MdoFile) {
            MdoFile otherFile = (MdoFile)other;
            // Files match on server id, but only when that id is non-zero and the revisions are
            // equal. Matching localId alone also counts as equal. updateFilesFrom in MdoItem
            // relies on this to skip files already present.
            return (
                    (
                        otherFile.id != 0L
                        && otherFile.id == id
                        && otherFile.revision == revision
                    )
                    || otherFile.localId == localId
            );
        }
        return false;
    }

    @Override
    public int compareTo(MdoFile another) {
        // A file with no modified time (0) sorts after files that have one. Otherwise files are
        // ordered oldest first.
        if (fileModifiedTime == 0L) {
            return another.getFileModifiedTime() == 0L ? 0 : 1;
        } else if (another.getFileModifiedTime() == 0L) {
            return -1;
        }
        return Long.compare(fileModifiedTime, another.getFileModifiedTime());
    }

    @Override
    public String getItemName() {
        return filename;
    }

    /**
     * A file has no child files, so this returns null rather than an empty list.
     */
    @Override
    public List<MdoFile> getFiles() {
        return null;
    }

    @Override
    public void addFile(MdoFile file) {}

    @Override
    public void updateFrom(SyncServiceTarget item) {
        // Copies the server fields. revision, filename, localId and the parent ids are left as
        // they are.
        if (item instanceof MdoFile) {
            MdoFile remote = (MdoFile) item;
            contentType = remote.contentType;
            cover = remote.cover;
            description = remote.description;
            fileModifiedTime = remote.fileModifiedTime;
            id = remote.id;
            length = remote.length;
            md5 = remote.md5;
            owner = remote.owner;
            size = remote.size;

            // A local path is replaced only when the remote copy carries one, so an update from
            // the server does not drop the downloaded file's location.
            if (!TextUtils.isEmpty(remote.filePath)) {
                filePath = remote.filePath;
            }
        }
    }

    public boolean needsUpload() {
        // An id of 0 means the server has not assigned one yet.
        return this.id == 0L;
    }

    @Override
    public List<MdoFile> getFilesNeedingUpload() {
        List<MdoFile> filesNeedingUpload = new ArrayList<>();
        if (this.needsUpload()) {
            filesNeedingUpload.add(this);
        }

        return filesNeedingUpload;
    }

    @Override
    public void setNeedsUpdate(boolean needsUpdate) {

    }

    @Override
    public int getIconResource() {
        return 0;
    }

    @Override
    public List<MdoFile> getSavedFiles(MdoDao mdoDao) {
        return null;
    }

    @Override
    public MultipartBody typedOutput() {
        return null;
    }

    @Override
    public Call<ResponseModel> upload(final MdoAPI api) {
        return null;
    }
}
