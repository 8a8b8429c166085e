/*
 * Abstract base for a tree of categories and tasks with attached files, built from JSON and partly
 * stored by Room. Assigning children through setCategories or setJobPackage also sets their
 * back-links, which navigationParent and getRootJob then follow upward. Recursive walks collect
 * categories and tasks needing update, files needing upload, status tasks, and mandatory/optional
 * task counts through Counter. updateFrom merges a remote copy into this one by id, skipping any
 * ids in conflictsToIgnoreFromUpdate, so that list must be set before the call; updateFrom resets
 * it to null when it finishes.
 */
package eu.valtavik.sapporo.data.model.mdo;

import androidx.room.ColumnInfo;
import androidx.room.Ignore;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class MdoItem implements SyncServiceTarget {

    /**
     * Mode preference
     */
    protected Mode mode;

    protected Long site_id;

    @ColumnInfo(name = "is_file_attachment_job")
    private boolean isFileAttachmentJob;
    @ColumnInfo(name = "root_job")
    private boolean rootJob;

    /**
     * Read from the JSON key "jobs" and skipped by Room, so it is empty after a database load
     * until set again. getCategories substitutes an empty list for null, but somethingNeedsUpdate
     * and getChildrenNeedingUpdate iterate the field directly and need it non-null.
     */
    @Ignore
    @SerializedName("jobs")
    protected List<Category> categories = new ArrayList<>();

    /**
     * A null field yields a fresh list each call, so anything added to that list is not kept.
     */
    public List<Category> getCategories() {
        if (categories == null) {
            return new ArrayList<>();
        }
        return categories;
    }

    /**
     * Returns true at the first direct child category that reports a pending update. Deeper levels
     * are reached only through Category's own answer, and this item's tasks are not checked here.
     */
    public boolean somethingNeedsUpdate() {
        for (Category category : categories) {
            if (category.somethingNeedsUpdate()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Also sets each child's back-link. Under a Category a child gets parentCategory, and under a
     * JobPackage it gets the package, which setJobPackage pushes further down. A null list throws
     * in either loop.
     */
    public void setCategories(List<Category> categories) {
        this.categories = categories;
        if (this instanceof Category) {
            for (Category child : categories) {
                child.parentCategory = (Category) this;
            }
        } else if (this instanceof JobPackage) {
            for (Category child : categories) {
                child.setJobPackage(((JobPackage)this));
            }
        }
    }

    @Override
    public abstract long getId();

    public abstract void setId(long id);

    /**
     * Read from the JSON key "tasks" and skipped by Room, like categories.
     */
    @Ignore
    @SerializedName("tasks")
    protected List<Task> tasks = new ArrayList<>();

    public List<Task> getTasks() {
        return tasks;
    }

    public void setTasks(List<Task> tasks) {
        this.tasks = tasks;
    }

    @SerializedName("description")
    protected String description;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Not persisted. It is set by a parent's setCategories or by setParentCategory, and read by
     * navigationParent and getRootJob.
     */
    @Ignore
    protected Category parentCategory;

    public void setParentCategory(Category parentCategory) {
        this.parentCategory = parentCategory;
    }

    public Category getParentCategory() {
        return parentCategory;
    }

    /**
     * Read from the JSON key "parent". getParentCategoryListFor stops climbing when this is zero
     * or negative.
     */
    @SerializedName("parent")
    protected long parent_id;

    public long getParent_id() {
        return parent_id;
    }

    public void setParent_id(long parent_id) {
        this.parent_id = parent_id;
    }

    protected String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Ignore
    protected JobPackage jobPackage = null;
    /**
     * A JobPackage answers itself, whatever its own jobPackage field holds.
     */
    public JobPackage getJobPackage() {
        if (this instanceof JobPackage) {
            return (JobPackage)this;
        }
        return jobPackage;
    }

    /**
     * Each child's setJobPackage repeats this on its own children, so the whole subtree ends up
     * pointing at the same package.
     */
    public void setJobPackage(JobPackage jobPackage) {
        this.jobPackage = jobPackage;
        if (null != categories) {
            for (Category child : categories) {
                child.setJobPackage(jobPackage);
            }
        }
    }

    public Long getSite_id() {
        return site_id;
    }

    public void setSite_id(Long site_id) {
        this.site_id = site_id;
    }

    @Ignore
    protected List<MdoItem> parentCategoryTree;

    public List<MdoFile> getFiles() {
        if (null != files) {
            return files;
        }
        return new ArrayList<>();
    }

    public void setFiles(List<MdoFile> files) {
        this.files = files;
    }

    /**
     * Null means no file list is set. getFiles then returns a fresh empty list, while the upload
     * and merge methods check for null before touching it.
     */
    @Ignore
    protected List<MdoFile> files;

    public List<MdoItem> getParentCategoryTree() {
        return parentCategoryTree;
    }

    public void setParentCategoryTree(List<MdoItem> parentCategoryTree) {
        this.parentCategoryTree = parentCategoryTree;
    }

    /**
     * indicates that local data should be updated from this object
     */
    @Ignore
    protected boolean overrideCurrent = false;

    public boolean isOverrideCurrent() {
        return overrideCurrent;
    }

    public void setOverrideCurrent(boolean overrideCurrent) {
        this.overrideCurrent = overrideCurrent;
    }

    /**
     * Collects, in order: this item if it is a flagged Category, then each child category's own
     * result, then this item's flagged tasks. Example: flagged category A whose child B is flagged
     * and whose one task is flagged gives [A, B, …B's results, that task].
     */
    public List<TaskOrCategory> getChildrenNeedingUpdate() {
        List<TaskOrCategory> needingUpdate = new ArrayList<>();
        if (this instanceof Category && ((Category)this).isNeedsUpdate()) {
            needingUpdate.add((Category)this);
        }
        for (Category category : categories) {
            needingUpdate.addAll(category.getChildrenNeedingUpdate());
        }
        for (Task task : tasks) {
            if (task.isNeedsUpdate()) {
                needingUpdate.add(task);
            }
        }
        return needingUpdate;
    }

    /**
     * Only a Category has a navigation parent; parentCategory is preferred over jobPackage. Any
     * other item, or a category with neither link, gets null.
     */
    public MdoItem navigationParent() {
        if (this instanceof Category) {
            if (this.parentCategory != null) {
                return parentCategory;
            } else if (jobPackage != null) {
                return jobPackage;
            }
        }
        return null;
    }

    protected String displayName;

    /**
     * Returns the display name, or the name if no display name is set
     */
    public String getDisplayName() {
        return null == displayName
                ? this.name
                : displayName;
    }

    public void setDisplayName(final String displayName) {
        this.displayName = displayName;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(final Mode mode) {
        this.mode = mode;
    }

    public boolean isRootJob() {
        return rootJob;
    }

    public void setRootJob(boolean rootJob) {
        this.rootJob = rootJob;
    }

    /**
     * The checks run in order: a set jobPackage wins first, then this item if it is flagged
     * rootJob or is a JobPackage, then the search climbs through parentCategory. It throws
     * IllegalStateException when the chain ends without any of these.
     */
    public MdoItem getRootJob() {
        if (null != jobPackage) {
            return jobPackage;
        }
        if (rootJob || this instanceof JobPackage) {
            return this;
        }
        if (null != parentCategory) {
            return parentCategory.getRootJob();
        }
        throw new IllegalStateException("No root job found");
    }

    /**
     * Gson reads and writes each constant as the numeric string "0" to "3", and getMode returns
     * the same number.
     */
    public enum Mode {

        @SerializedName("0")
        NONE(0),
        @SerializedName("1")
        READ(1),
        @SerializedName("2")
        WRITE(2),
        @SerializedName("3")
        FULL_PERMISSIONS(3);

        private int mode;
        Mode(int mode) {
            this.mode = mode;
        }

        public int getMode() {
            return mode;
        }

        /**
         * Null, and any value outside 0 to 3, gives null. For example 2 gives WRITE and 7 gives
         * null.
         */
        public static Mode toMode(Integer mode) {
            if (null == mode) {
                return null;
            }
            if (mode == 0) {
                return NONE;
            } else if (mode == 1) {
                return READ;
            } else if (mode == 2) {
                return WRITE;
            } else if (mode == 3) {
                return FULL_PERMISSIONS;
            }
            return null;
        }

        /**
         * The inverse of toMode: null stays null, and otherwise the constant's number is returned.
         */
        public static Integer toInteger(final Mode mode) {
            if (null == mode) {
                return null;
            }
            return mode.getMode();
        }

    }

    /**
     * Finds and gets a category with category_id
     * @return the matching item, or null if category id is not found in the whole tree
     */
    public MdoItem findAndGetCategory(long category_id) {
        // Depth-first, checking this item's own id before its children, so the item itself can be
        // returned even when it is not a Category. When ids repeat, the first match in child order
        // wins.
        if (getId() == category_id) {
            return this;
        }
        for (MdoItem category : getCategories()) {
            MdoItem res = category.findAndGetCategory(category_id);
            if (null != res) {
                return res;
            }
        }
        return null;
    }

    /**
     * Collects tasks of type TASKACTION from the whole subtree. Descendants' tasks come before
     * this item's own tasks.
     */
    public List<Task> fetchJobPackageStatusTasks() {
        List<Task> statusTasks = new ArrayList<>();
        for (Category category : getCategories()) {
            statusTasks.addAll(category.fetchJobPackageStatusTasks());
        }

        for (Task task : getTasks()) {
            if (task.getType() == TaskType.TASKACTION) {
                statusTasks.add(task);
            }
        }
        return statusTasks;
    }

    /**
     * Builds a list that starts with the found category, followed by its ancestors nearest first,
     * each looked up in this tree by parent_id. Climbing stops at a parent_id of 0 or less, or at
     * a parent not in the tree. Example: C (parent 5) under B (id 5, parent 0) gives [C, B]. It
     * throws when categoryId itself is not found.
     */
    public List<MdoItem> getParentCategoryListFor(long categoryId) {
        List<MdoItem> parentCategoryList = new ArrayList<>();
        MdoItem category = findAndGetCategory(categoryId);
        if (null == category) {
            throw new IllegalStateException("Category must not be null");
        }
        parentCategoryList.add(category);
        if (category.getParent_id() > 0) {
            MdoItem parentCategory = findAndGetCategory(category.getParent_id());
            if (null != parentCategory) {
                parentCategoryList.addAll(getParentCategoryListFor(parentCategory.getId()));
            }
        }
        return parentCategoryList;
    }

    public boolean isFileAttachmentJob() {
        return isFileAttachmentJob;
    }

    public void setFileAttachmentJob(boolean fileAttachmentJob) {
        isFileAttachmentJob = fileAttachmentJob;
    }

    /***
     * if true - data structure that has this object under, should be deleted from local
     */
    @Ignore
    protected boolean shouldBeDeletedFromLocal = false;

    public boolean shouldBeDeletedFromLocal() {
        return shouldBeDeletedFromLocal;
    }

    public void setShouldBeDeletedFromLocal(boolean shouldBeDeletedFromLocal) {
        this.shouldBeDeletedFromLocal = shouldBeDeletedFromLocal;
    }

    /**
     * Immutable totals; allDone and allTotal are the sums of the mandatory and optional figures.
     * Instances come only from countMandatoryAndOptional.
     */
    public static class Counter {
        public final int mandatoryTotal;
        public final int mandatoryDone;
        public final int optionalTotal;
        public final int optionalDone;
        public final int allDone;
        public final int allTotal;

        private Counter(int mandatoryTotal, int mandatoryDone, int optionalTotal, int optionalDone) {
            this.mandatoryTotal = mandatoryTotal;
            this.mandatoryDone = mandatoryDone;
            this.optionalTotal = optionalTotal;
            this.optionalDone = optionalDone;
            this.allDone = this.mandatoryDone + this.optionalDone;
            this.allTotal = this.mandatoryTotal + this.optionalTotal;
        }


        /**
         * Uses a new Factory on every call, so counts never carry over between calls.
         */
        public static Counter countMandatoryAndOptional(MdoItem item) {
            Counter.Factory counterFactory = new Counter.Factory();
            counterFactory.countMandatoryAndOptional(item);
            return counterFactory.build();
        }

        private static class Factory {
            private int mandatoryTotal = 0, mandatoryDone = 0, optionalTotal = 0, optionalDone = 0;
            private Factory() {};

            /**
             * Skips a conditional category, along with its whole subtree, when responseIn on the
             * item holding it is false. A task counts as optional only when getOptional() is 1,
             * and any other value counts as mandatory; it is done only when getCompleted() is 1.
             * Example: optional [1,0,0] with completed [1,1,0] gives optional 1/1 and mandatory
             * 1/2, so allDone 2 of allTotal 3.
             */
            private void countMandatoryAndOptional(MdoItem item) {
                for (Category category : item.getCategories()) {
                    if (category.isConditional() && !category.responseIn(item)) {
                        continue;
                    }
                    countMandatoryAndOptional(category);
                }

                for (Task task : item.getTasks()) {
                    if (task.getOptional() == 1) {
                        optionalTotal++;
                        if (task.getCompleted() == 1) {
                            optionalDone++;
                        }
                    } else {
                        mandatoryTotal++;
                        if (task.getCompleted() == 1) {
                            mandatoryDone++;
                        }
                    }
                }
            }

            private Counter build() {
                return new Counter(mandatoryTotal, mandatoryDone, optionalTotal, optionalDone);
            }
        }
    }

    /**
     * Sorts in place by Category's natural order; a null list is left untouched.
     */
    public void orderCategories() {
        if (categories == null) return;
        Collections.sort(categories);
    }

    /**
     * Maps each owner (a category at any depth, a task, or this item) to its own files that still
     * need upload. Only non-empty lists get an entry, and child maps are merged with putAll, so
     * keys rely on the owners' equals and hashCode.
     */
    public Map<SyncServiceTarget, List<MdoFile>> getRecurseFilesNeedingUpload() {
        Map<SyncServiceTarget, List<MdoFile>> filesNeedingUpload = new HashMap<>();
        if (null != categories) {
            for (Category category : categories) {
                Map<SyncServiceTarget, List<MdoFile>> categoryFilesNeedingUpload = category
                        .getRecurseFilesNeedingUpload();
                if (!categoryFilesNeedingUpload.isEmpty()) {
                    filesNeedingUpload.putAll(categoryFilesNeedingUpload);
                }
            }
        }
        if (null != tasks) {
            for (Task task : tasks) {
                List<MdoFile> taskFilesNeedingUpload = task.getFilesNeedingUpload();
                if (!taskFilesNeedingUpload.isEmpty()) {
                    filesNeedingUpload.put(task, taskFilesNeedingUpload);
                }
            }
        }
        if (null != files) {
            List<MdoFile> itemFilesNeedingUpload = this.getFilesNeedingUpload();
            if (!itemFilesNeedingUpload.isEmpty()) {
                filesNeedingUpload.put(this, itemFilesNeedingUpload);
            }
        }
        return filesNeedingUpload;
    }

    /**
     * Covers only this item's own list, not its descendants. A file qualifies when its server id
     * is still 0.
     */
    @Override
    public List<MdoFile> getFilesNeedingUpload() {
        List<MdoFile> mdoFilesNeedingUpload = new ArrayList<>();
        if (null != files) {
            for (MdoFile file : files) {
                if (file.needsUpload()) {
                    mdoFilesNeedingUpload.add(file);
                }
            }
        }
        return mdoFilesNeedingUpload;
    }

    /**
     * if not null, used in updateFrom in MdoItem
     */
    @Ignore
    protected List<TaskOrCategory> conflictsToIgnoreFromUpdate = null;

    /**
     * Must be set before updateFrom, which passes the list to matched child categories and then
     * resets it to null.
     */
    public void setConflictsToIgnoreFromUpdate(List<TaskOrCategory> conflictsToIgnoreFromUpdate) {
        this.conflictsToIgnoreFromUpdate = conflictsToIgnoreFromUpdate;
    }

    /**
     * Updates this Category or Job Package from item
     */
    @Override
    public void updateFrom(SyncServiceTarget item) {
        // Input that is not an MdoItem is ignored without error.
        if (!(item instanceof MdoItem)) {
            return;
        }
        MdoItem fromMdoItem = (MdoItem) item;
        // Categories and tasks are updated while the conflict list is still set; it is cleared
        // only after files, so both steps can read it.
        updateCategoriesFrom(fromMdoItem);
        updateTasksFrom(fromMdoItem);
        updateFilesFrom(fromMdoItem);
        conflictsToIgnoreFromUpdate = null;
    }

    /**
     * Updates all children categories from fromMdoItem
     */
    private void updateCategoriesFrom(MdoItem fromMdoItem) {
        // Remote categories drive this loop and are matched to local ones by id. A remote category
        // with no local match is not added, and one whose id is in the conflict list is skipped
        // entirely. Each matched child borrows this item's conflict list for its own update, so
        // nested items skip the same ids, and the child's list is cleared afterwards.
        if (null == fromMdoItem.categories) {
            return;
        }
        List<Long> categoryConflictIds = getConflictIds();
        for (Category category : fromMdoItem.categories) {
            if (categoryConflictIds.contains(category.getId())) {
                continue;
            }
            for (Category localCategory : this.categories) {
                if (localCategory.getId() == category.getId()) {
                    localCategory.conflictsToIgnoreFromUpdate = conflictsToIgnoreFromUpdate;
                    localCategory.updateFrom(category);
                    localCategory.conflictsToIgnoreFromUpdate = null;
                    break;
                }
            }
        }
    }

    /**
     * Updates all children tasks from fromMdoItem
     */
    private void updateTasksFrom(MdoItem fromMdoItem) {
        // Unlike categories, local tasks drive this loop. A conflicted local task is marked
        // setHasConflict(true) and left unchanged even when no remote counterpart exists. Remote
        // tasks with no local match are ignored.
        if (null == fromMdoItem.tasks) {
            return;
        }
        List<Long> taskConflictIds = getConflictIds();
        for (Task task : this.tasks) {
            if (taskConflictIds.contains(task.getId())) {
                task.setHasConflict(true);
                continue;
            }
            for (Task fromTask : fromMdoItem.tasks) {
                if (task.getId() == fromTask.getId()) {
                    task.updateFrom(fromTask);
                    break;
                }
            }
        }
    }

    /**
     * Adds files of fromMdoItem missing from the children file list
     */
    private void updateFilesFrom(MdoItem fromMdoItem) {
        // Adds only files not already present by MdoFile.equals. Existing entries are not updated.
        // A null local list is created before the remote files are added.
        if (null == fromMdoItem.files) {
            return;
        }
        if (null == this.files) {
            this.files = new ArrayList<>();
        }
        for (MdoFile file : fromMdoItem.files) {
            if (!this.files.contains(file)) {
                // does not contain file
                this.files.add(file);
            }
        }
    }

    /**
     * Returns an empty list when no conflicts are set. The same ids serve both categories and
     * tasks, so one id skips a category and a task alike.
     */
    private List<Long> getConflictIds() {
        List<Long> taskConflictIds = new ArrayList<>();
        if (null != conflictsToIgnoreFromUpdate) {
            for (TaskOrCategory taskOrCategory : conflictsToIgnoreFromUpdate) {
                taskConflictIds.add(taskOrCategory.getId());
            }
        }
        return taskConflictIds;
    }

}
