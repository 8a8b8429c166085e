/*
 * Maps one category node, stored by Room and read from server JSON by Gson, in a tree whose
 * subcategories, tasks and files come from MdoItem. For upload it turns its id and file list into
 * a multipart form sent through MdoAPI.updateJob. When a fresh server copy arrives, updateFrom and
 * updateFilesJob carry over local state such as the update flag, auto-download choices and local
 * file paths. Recursive walks decide whether anything in the branch is waiting to upload and which
 * attachments still need downloading. A conditional category is linked to a parent task through
 * the embedded Data, whose forValues decide whether that task's response matches.
 */
package eu.valtavik.sapporo.data.model.mdo;

import android.text.TextUtils;

import androidx.room.ColumnInfo;
import androidx.room.Embedded;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.SerializedName;

import eu.valtavik.sapporo.data.model.mdo.Responses.UploadFileResponse;
import eu.valtavik.sapporo.rest.MdoAPI;
import eu.valtavik.sapporo.room_database.daos.MdoDao;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MultipartBody;

import retrofit2.Call;

/**
 * Room keeps the fields of the embedded Data in this entity's own row. compareTo sorts categories
 * by ordernum in ascending order.
 */
@Entity
public class Category extends MdoItem implements TaskOrCategory, Comparable{

    /**
     * The same value is the Room primary key, in column category_id, and the server's JSON "id".
     */
    @PrimaryKey
    @ColumnInfo(name = "category_id")
    @SerializedName("id")
    private long id;

    @ColumnInfo(name = "secapp_company_id")
    private long secappCompanyId;

    /**
     * Gson fills this from the JSON key "package". It is a boxed Long, so a missing value stays
     * null.
     */
    @SerializedName("package")
    private Long job_id;

    private int is_linked;

    private String type;

    /**
     * Marks local changes that still have to be uploaded. It is stored in column should_update and
     * checked first by somethingNeedsUpdate.
     */
    @ColumnInfo(name = "should_update")
    private boolean needsUpdate;

    /**
     * Kept as the server's string. equals compares it, and updateFrom copies it from the incoming
     * item.
     */
    private String last_modified;

    @Embedded
    private Data data;

    /**
     * Whether the file attachments from within this category
     * will be downloaded on sync
     */
    @ColumnInfo(name = "auto_download_attachments")
    private boolean autoDownloadAttachments;

    /**
     * The sort key used by compareTo.
     */
    protected int ordernum;


    public String getType() {
        return type;
    }

    public Data getData() {
        return data;
    }

    public String getLast_modified() {
        return last_modified;
    }

    public void setLast_modified(String last_modified) {
        this.last_modified = last_modified;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setData(Data data) {
        this.data = data;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    public Long getJob_id() {
        return job_id;
    }

    public void setJob_id(Long job_id) {
        this.job_id = job_id;
    }

    public int getIs_linked() {
        return is_linked;
    }

    public void setIs_linked(int is_linked) {
        this.is_linked = is_linked;
    }

    public boolean isNeedsUpdate() {
        return needsUpdate;
    }

    @Override
    public void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
    }

    /**
     * Copies the update flag and appends the other category's files to this list, keeping the
     * files already there. Calling it twice with the same source adds the same entries twice.
     */
    public void setFrom(Category data) {
        needsUpdate = data.needsUpdate;
        files.addAll(data.files);
    }

    @Override
    public String getItemName() {
        return getName();
    }

    @Override
    public MultipartBody typedOutput() {
        // Builds the upload form. For two files it sends id, data[files][0][fileID],
        // data[files][0][name], data[files][1][fileID] and data[files][1][name], with the index
        // following list order.
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        multipartBuilder.addFormDataPart("id", String.valueOf(getId()));

        List<MdoFile> files = getFiles();
        if (files != null && files.size() > 0) {
            for (int i = 0; i < files.size(); i++) {
                multipartBuilder.addFormDataPart("data[files][" + i + "][fileID]", String.valueOf(files.get(i).getId()));
                multipartBuilder.addFormDataPart("data[files][" + i + "][name]", files.get(i).filename);
            }
        } else {
            // When the file list is null or empty, an empty "data[files]" part is sent so the form
            // still has a files field.
            multipartBuilder.addFormDataPart("data[files]", "");
        }

        return multipartBuilder.build();
    }

    @Override
    public List<MdoFile> getSavedFiles(MdoDao mdoDao) {
        // Reads the files stored in the database for this category's id, not the files held in
        // memory.
        return mdoDao.getFilesForCategory(id);
    }

    @Override
    public void addFile(MdoFile file) {
        files.add(file);
    }


    @Override
    public int getIconResource() {
        return 0;
    }

    @Override
    public Call<UploadFileResponse> upload(MdoAPI mdoAPI) {
        // Uploads by calling MdoAPI.updateJob with this whole category.
        return mdoAPI.updateJob(this);
    }

    @Override
    public void updateFrom(SyncServiceTarget item) {
        // The base class merges first. The Category-only fields below are copied only when the
        // item really is a Category.
        super.updateFrom(item);
        if (!(item instanceof Category)) {
            return;
        }
        Category category = (Category) item;
        needsUpdate = category.needsUpdate;
        last_modified = category.last_modified;
        // Takes the incoming list by reference, so both objects now share one files list.
        files = category.files;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Category)) {
            return false;
        }
        Category category = (Category) obj;
        // Two categories are equal when they have the same id and the same non-null last_modified.
        // When the argument's last_modified is null, the result is false, even for the same
        // object.
        return category.id == id && category.last_modified != null && category.last_modified.equals(last_modified);
    }

    @Override
    public boolean somethingNeedsUpdate() {
        if (isNeedsUpdate()) {
            return true;
        }
        // Subcategories are checked recursively, to any depth. Tasks are checked only through
        // their own flag.
        for (Category category: categories) {
            if (category.somethingNeedsUpdate()) {
                return true;
            }
        }
        for (Task task: tasks) {
            if (task.isNeedsUpdate()) {
                return true;
            }
        }

        return false;
    }

    public long getSecappCompanyId() {
        return secappCompanyId;
    }

    public void setSecappCompanyId(long secapp_company_id) {
        this.secappCompanyId = secapp_company_id;
    }

    public boolean isAutoDownloadAttachments() {
        return autoDownloadAttachments;
    }

    public void setAutoDownloadAttachments(boolean autoDownloadAttachments) {
        this.autoDownloadAttachments = autoDownloadAttachments;
    }

    public int getOrdernum() {
        return ordernum;
    }

    public void setOrdernum(int ordernum) {
        this.ordernum = ordernum;
    }

    @Override
    public int compareTo(Object o) {
        // Sorts by ordernum in ascending order. If this has ordernum 3 and o has 5, the result is
        // -1. Anything that is not a Category compares as 0.
        if(o instanceof Category) {
            if(((Category) o).ordernum < ordernum) {
                return 1;
            }
            else if(((Category) o).ordernum > ordernum) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Parses the Category and its sub entities to get
     * all files attached to entities in this branch which
     * have {@link #autoDownloadAttachments} set to true
     * @return Non-null {@link List} of {@link MdoFile}.
     */
    public List<MdoFile> recursiveCollectAutoDownloadFiles() {
        List<MdoFile> files = new ArrayList<>();
        // Starts the walk at this node with no inherited flag, so the root's own files count only
        // if the root itself has auto-download on.
        recursiveCollectAutoDownloadFiles(files, false);
        // making sure we dont return already downloaded files
        for (int i = files.size() - 1; i >= 0; i--) {
            if (files.get(i).exists()) {
                // file is already downloaded
                files.remove(i);
            }
        }
        return files;
    }

    private void recursiveCollectAutoDownloadFiles(List<MdoFile> files, boolean parentHasAutoDownload) {
        // if the parent has auto download enabled, all the children will be downloaded
        // if not, check if this element has it, so we can download from there on

        boolean hasAutoDownload = parentHasAutoDownload || autoDownloadAttachments;

        if (categories != null) {
            for (Category category : categories) {
                // Subcategories are visited before this node adds its own files, so deeper files
                // come earlier in the list.
                category.recursiveCollectAutoDownloadFiles(files, hasAutoDownload);
            }
        }

        if (hasAutoDownload) {
            // add everything from this branch
            if (tasks != null) {
                for (Task task : tasks) {
                    files.addAll(task.getFiles());
                }
            }
            if (this.files != null) {
                files.addAll(this.files);
            }
        }
    }

    public boolean isConditional() {
        // The literal comes first, so a null type gives false instead of throwing.
        return "condition".equals(getType());
    }

    /**
     * Returns the task from the given {@link MdoItem} which
     * matches the parentTaskId (if data is available in this mdo)
     * @param parentCategoryOrPackage Any MdoItem
     * @return Task or null
     */
    public Task getParentTask(final MdoItem parentCategoryOrPackage) {
        if (getData() == null) {
            return null;
        }

        // Searches only the direct tasks of the given item, in order, and returns the first with a
        // matching id.
        long parentTaskId = getData().getParentTaskId();

        for (Task parentTask : parentCategoryOrPackage.getTasks()) {
            if (parentTask.getId() == parentTaskId) {
                return parentTask;
            }
        }

        return null;
    }

    /**
     * Checks if a task of the given item matching the parentTaskId
     * of this Category has its response in the forValues
     */
    public boolean responseIn(final MdoItem packageOrParentCategory) {

        if (getData() == null) {
            return false;
        }

        // Every task with the matching id is tried. The result is true as soon as one of them
        // reports its response among forValues, and false when getData is null or nothing matches.
        for (Task parentTask : packageOrParentCategory.getTasks()) {
            if (parentTask.getId() == getData().parentTaskId) {
                if (parentTask.responseIn(getData().getForValues())) {
                    return true;
                }
            }
        }
        return false;
    }

    public void updateFilesJob(MdoItem item) {
        // Does nothing unless this category and the given item are both file-attachment jobs and
        // the item is a Category.
        if (!isFileAttachmentJob() || !(item instanceof Category) || !item.isFileAttachmentJob()) {
            return;
        }

        // Subcategories are matched by id against the old item's direct subcategories only. New
        // ones with no match keep the values they came with.
        for (Category category : getCategories()) {
            for (Category oldCategory: item.getCategories()) {
                if (category.getId() == oldCategory.getId()) {
                    category.setAutoDownloadAttachments(oldCategory.isAutoDownloadAttachments());
                    category.updateFilePathsFrom(oldCategory);
                    break;
                }
            }
        }
    }

    /**
     * For each file with the same id in the old category, the old local file path is carried over.
     * Unmatched files keep their current path.
     */
    private void updateFilePathsFrom(Category oldCategory) {
        for (MdoFile file : getFiles()) {
            for (MdoFile oldFile : oldCategory.getFiles()) {
                if (file.getId() == oldFile.getId()) {
                    file.setFilePath(oldFile.getFilePath());
                    break;
                }
            }
        }
    }

    /**
     * Embedded condition data, holding the id of the task to look at and the response values that
     * satisfy the condition.
     */
    public static class Data {
        private static final String SPLITTER = ";:";

        private long parentTaskId;
        private String[] forValues;

        public long getParentTaskId() {
            return parentTaskId;
        }

        public String[] getForValues() {
            return forValues;
        }

        public void setParentTaskId(long parentTaskId) {
            this.parentTaskId = parentTaskId;
        }

        public void setForValues(String[] forValues) {
            this.forValues = forValues;
        }

        /**
         * Splits on ";:" and drops empty pieces. For example, "a;:;:b" gives ["a", "b"]. The input
         * must not be null.
         */
        public String[] toList(String input) {
            List<String> resultList = new ArrayList<>();
            String[] split = input.split(SPLITTER);
            for (String valueItem: split) {
                if (!TextUtils.isEmpty(valueItem)) {
                    resultList.add(valueItem);
                }
            }
            String[] valueList = new String[resultList.size()];
            resultList.toArray(valueList);
            return valueList;
        }

        /**
         * Joins the values with ";:" and adds no trailing separator, so ["a", "b"] gives "a;:b"
         * and an empty array gives "". Empty elements are lost on a round trip through toList.
         */
        public String fromList(String[] input) {
            StringBuilder valueString = new StringBuilder();
            int length = input.length;
            if (length > 0) {
                valueString.append(input[0]);
                for (int i = 1; i < length; i++) {
                    valueString.append(SPLITTER);
                    valueString.append(input[i]);
                }
            }
            return valueString.toString();
        }
    }
}
