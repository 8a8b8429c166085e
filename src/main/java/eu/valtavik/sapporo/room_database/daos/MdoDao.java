/*
 * Stores and reads a tree of sites, job packages, categories, tasks, files, selection options and
 * conflicts in a Room database. Reads rebuild the tree by querying a row and then recursively
 * querying and attaching its children. Writes walk an incoming tree top-down, set each child's
 * parent keys, and merge it with what is already stored: unuploaded local files are kept, stored
 * update flags can be kept, and tasks with unsynced local edits are reported as conflicts instead
 * of being overwritten. The remote-sync entry points first delete stored categories that the new
 * tree no longer lists, then upsert with file deletion and flag retention enabled. Deletion
 * cascades by hand from subcategories to files on disk, tasks and finally the row.
 */
package eu.valtavik.sapporo.room_database.daos;

import android.content.Context;
import android.text.TextUtils;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.model.mdo.Category;
import eu.valtavik.sapporo.data.model.mdo.Conflict;
import eu.valtavik.sapporo.data.model.mdo.JobPackage;
import eu.valtavik.sapporo.data.model.mdo.JobPackageStatusList;
import eu.valtavik.sapporo.data.model.mdo.MdoFile;
import eu.valtavik.sapporo.data.model.mdo.MdoItem;
import eu.valtavik.sapporo.data.model.mdo.SelectionListOption;
import eu.valtavik.sapporo.data.model.mdo.Site;
import eu.valtavik.sapporo.data.model.mdo.SyncServiceTarget;
import eu.valtavik.sapporo.data.model.mdo.Task;
import eu.valtavik.sapporo.data.model.mdo.TaskOrCategory;
import eu.valtavik.sapporo.misc.MdoFileHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Room generates the bodies of the abstract query, insert and delete methods. The concrete methods
 * combine them into tree-level reads and writes, and none of them opens a transaction of its own.
 */
@Dao
public abstract class MdoDao {
    @Query("SELECT * FROM Task WHERE task_id = :id")
    abstract Task _getTask(long id);

    @Query("SELECT * FROM JobPackage WHERE job_id = :job_id")
    abstract JobPackage _getJobPackage(long job_id);

    @Query("SELECT * FROM Task WHERE fk_category_id = :parent_id")
    abstract List<Task> _getTaskForCategory(long parent_id);

    /**
     * Returns null when no row matches, because fillTask ignores null; otherwise the task comes
     * back with its selection options and files attached.
     */
    public Task getTask(long id) {
        Task task = _getTask(id);
        fillTask(task);
        return task;
    }

    /**
     * Uses the bare row query, so no options or files are loaded just to test existence.
     */
    public boolean taskExists(long id) {
        return _getTask(id) != null;
    }

    @Query("SELECT * FROM Category WHERE parent_id = :fk_parent_id")
    abstract List<Category> _getSubCategories(long fk_parent_id);

    /**
     * Returns only the top-level categories of a job: a category is left out when its parent is
     * another category of the same job. For example, if job 5 holds category 10 with parent 5 and
     * category 11 with parent 10, only 10 is returned, and 11 is reached later through
     * fillCategory.
     */
    @Query("SELECT * FROM Category WHERE job_id = :job_id"
            + " AND parent_id NOT IN (SELECT category_id FROM Category WHERE job_id = :job_id)")
    abstract List<Category> _getCategories(long job_id);

    /**
     * Site jobs are categories whose parent_id holds the site id, so this is the same column that
     * links subcategories to their parent category.
     */
    @Query("SELECT * FROM Category WHERE parent_id = :site_id")
    abstract List<Category> _getCategoriesForSite(long site_id);

    /**
     * Each category is filled recursively, so the caller gets the full subtree of every job on the
     * site.
     */
    public List<Category> getCategoriesForSite(long site_id) {

        List<Category> categories = _getCategoriesForSite(site_id);

        for (Category category : categories) {
            fillCategory(category);
        }

        return categories;
    }

    @Query("SELECT * FROM Site WHERE company_id = :companyId")
    public abstract List<Site> getSites(long companyId);

    public List<Category> getCategories(long jobid) {

        List<Category> categories = _getCategories(jobid);

        for (Category category : categories) {
            fillCategory(category);
        }

        return categories;
    }

    public List<Category> getSubCategories(long parent_id) {

        List<Category> categories = _getSubCategories(parent_id);

        for (Category category : categories) {
            fillCategory(category);
        }

        return categories;
    }

    /**
     * LIMIT 1 means that if several rows match, only one of them is returned.
     */
    @Query("SELECT * FROM Category WHERE is_file_attachment_job = 1 AND root_job = 1"
            + " AND secapp_company_id = :companyId LIMIT 1")
    abstract Category _getAttachmentJobForCompany(long companyId);

    @Query("SELECT * FROM Category WHERE category_id = :category_id")
    abstract Category _getCategory(long category_id);

    public Category getCategory(long category_id) {
        Category category = _getCategory(category_id);
        fillCategory(category);
        return category;
    }

    /**
     * Recursive through getSubCategories, which fills each child, so one call loads the whole
     * subtree below the category. The child list is set before orderCategories runs so that there
     * is something to order.
     */
    private void fillCategory(Category category) {
        if (category == null) {
            return;
        }
        category.setCategories(getSubCategories(category.getId()));
        category.orderCategories();
        category.setFiles(getFilesForCategory(category.getId()));
        category.setTasks(getTasksForCategory(category.getId()));
    }

    private void fillTask(Task task) {
        if (task == null) {
            return;
        }
        task.setOptions(getSelectionListOptions(task.getId()));
        task.setFiles(getFilesForTask(task.getId()));
    }

    public List<Task> getTasksForCategory(long categoryId) {

        List<Task> tasks = _getTaskForCategory(categoryId);

        for (Task task : tasks) {
            fillTask(task);
        }

        return tasks;
    }

    /**
     * The site row is read first; its jobs, which are fully filled categories, are attached only
     * if the row exists.
     */
    public Site getSite(long id) {
        Site site = _getSite(id);

        if (site == null) {
            return null;
        }

        site.setJobs(getCategoriesForSite(site.getId()));

        return site;
    }

    @Query("SELECT * FROM Site WHERE id = :siteId")
    abstract Site _getSite(long siteId);

    /**
     * Builds the whole package tree from its top-level categories and logs how long the load took.
     * Returns null without loading children when no package row exists.
     */
    public JobPackage getJobPackage(long jobid) {
        long start = System.currentTimeMillis();

        JobPackage jp = _getJobPackage(jobid);

        if (jp == null) {
            return null;
        }

        jp.setCategories(getCategories(jobid));
        jp.orderCategories();

        Timber.i("Benchmark: %d millis getJobPackage id %d delta from start to end",
                 System.currentTimeMillis() - start, jobid);
        return jp;
    }

    public boolean jobPackageExists(long jobid) {
        return _getJobPackage(jobid) != null;
    }

    public Category getAttachmentJobForCompany(long companyId) {
        Category category = _getAttachmentJobForCompany(companyId);
        fillCategory(category);
        return category;
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract void _upsert(Task task);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract void _upsert(Category job);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract void _upsert(JobPackage jobPackage);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract void _upsert(Site site);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract long _upsert(MdoFile file);

    @Query("DELETE FROM Task")
    public abstract void nukeTask();

    @Query("DELETE FROM Category")
    public abstract void nukeCategory();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void upsert(SelectionListOption option);

    @Query("SELECT * FROM SelectionListOption WHERE fk_task_id = :task_id")
    public abstract List<SelectionListOption> getSelectionListOptions(long task_id);

    @Query("DELETE FROM SelectionListOption")
    public abstract void nukeSelectionListOption();

    @Query("SELECT * FROM Conflict WHERE fk_job_id = :job_id")
    abstract List<Conflict.Loader> _conflictsForJobPacket(long job_id);

    @Query("UPDATE Task SET has_conflict = :hasConflict WHERE task_id = :taskId")
    public abstract void setHasConflict(long taskId, boolean hasConflict);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract long _upsert(Conflict conflict);

    @Query("SELECT * FROM Conflict WHERE pk = :pk")
    public abstract Conflict conflict(long pk);

    @Delete
    public abstract void delete(Conflict conflict);

    /**
     * The conflict's pk is passed as the task id, so the task row with that id is flagged before
     * the conflict row is written. The rowid from the REPLACE insert is returned.
     */
    public long upsert(Conflict conflict) {
        setHasConflict(conflict.getPk(), true);
        return _upsert(conflict);
    }

    /**
     * Rows are read as Conflict.Loader objects and each one is turned into a Conflict through
     * loader.conflict().
     */
    public List<Conflict> conflictsForJobPacket(long job_id) {
        List<Conflict> conflicts = new ArrayList<>();

        for (Conflict.Loader loader : _conflictsForJobPacket(job_id)) {
            conflicts.add(loader.conflict());
        }

        return conflicts;
    }

    @Query("DELETE FROM Conflict")
    public abstract void nukeConflict();

    @Query("SELECT * FROM MdoFile WHERE id = :id")
    public abstract MdoFile getFileById(long id);

    @Query("SELECT * FROM MdoFile WHERE id = :id AND categoryId = :categoryId")
    public abstract MdoFile getFileByIdAndCategory(long id, long categoryId);

    @Query("SELECT * FROM MdoFile WHERE id = :id AND taskId = :taskId")
    public abstract MdoFile getFileByIdAndTask(long id, long taskId);

    @Query("SELECT * FROM MdoFile WHERE localId = :localId")
    public abstract MdoFile getFileByLocalId(long localId);

    @Query("SELECT * FROM MdoFile WHERE revision = :revision")
    public abstract MdoFile getFileByRevision(long revision);

    @Query("SELECT * FROM MdoFile WHERE revision = :revision AND categoryId = :categoryId")
    public abstract MdoFile getFileByRevisionAndCategory(long revision, long categoryId);

    @Query("SELECT * FROM MdoFile WHERE revision = :revision AND taskId = :taskId")
    public abstract MdoFile getFileByRevisionAndTask(long revision, long taskId);

    /**
     * An id of 0 marks a file that has no server id yet, the same test the category merge uses to
     * keep local files.
     */
    @Query("SELECT * FROM MdoFile WHERE categoryId = :categoryId AND id = 0")
    public abstract List<MdoFile> getFilesNeedingUploadJustForCategory(long categoryId);

    @Query("SELECT * FROM MdoFile WHERE taskId = :taskId AND id = 0")
    public abstract List<MdoFile> getFilesNeedingUploadJustForTask(long taskId);

    @Delete
    abstract void _delete(MdoFile mdoFile);

    @Query("SELECT * FROM MdoFile WHERE categoryId = :categoryId")
    public abstract List<MdoFile> getFilesForCategory(long categoryId);

    @Query("SELECT * FROM MdoFile WHERE taskId = :taskId")
    public abstract List<MdoFile> getFilesForTask(long taskId);

    @Query("DELETE FROM MdoFile")
    public abstract void nukeMdoFile();

    @Delete
    abstract void _delete(Task task);

    @Delete
    abstract void _delete(Category category);

    @Delete
    abstract void _delete(JobPackage jobPackage);

    @Delete
    public abstract void delete(Site site);

    @Delete
    abstract void _delete(SelectionListOption selectionListOption);

    /**
     * The default write: no stored files are deleted and no stored update flags are kept.
     */
    public List<TaskOrCategory> upsert(Context context, JobPackage jobPackage) {
        return upsert(context, jobPackage, false, false);
    }

    @Query("SELECT * FROM JobPackageStatusList WHERE id = :jobId")
    public abstract JobPackageStatusList getJobPackageStatusList(long jobId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract long upsert(JobPackageStatusList jobPackageStatusList);

    @Query("DELETE FROM JobPackageStatusList")
    public abstract void nukeJobPackageStatusList();

    @Query("UPDATE JobPackage SET unsynced = :needsUpdate WHERE job_id = :jobId")
    public abstract void markUnsynced(boolean needsUpdate, long jobId);

    /**
     * Returns every task that conflicted with unsynced local edits anywhere in the package. The
     * package row is written before its categories, and each category receives the package's
     * override flag.
     */
    protected List<TaskOrCategory> upsert(
            Context context,
            JobPackage jobPackage,
            boolean deleteUnlistedFiles,
            boolean retainOldNeedUpdateInfo) {
        long start = System.currentTimeMillis();
        List<TaskOrCategory> needsUpdateItems = new ArrayList<>();

        JobPackage existing = _getJobPackage(jobPackage.getId());
        // Only a nonzero stored message id replaces the incoming one, so a zero stored value never
        // overwrites a real incoming id.
        if (existing != null && existing.getMessage_id() != 0) {
            // Keep the message id already stored locally
            jobPackage.setMessage_id(existing.getMessage_id());
        }
        _upsert(jobPackage);

        for (Category category : jobPackage.getCategories()) {

            // A null job id is left as it is; only an explicit 0 is replaced by the package id.
            if (category.getJob_id() != null && category.getJob_id() == 0) {
                category.setJob_id(jobPackage.getId());
            }
            category.setJobPackage(jobPackage);

            needsUpdateItems.addAll(upsert(
                    context, category, deleteUnlistedFiles, retainOldNeedUpdateInfo,
                    jobPackage.isOverrideCurrent()
            ));
        }

        // Cleared only on the in-memory object, after the package row has already been written.
        jobPackage.setOverrideCurrent(false);

        long finish = System.currentTimeMillis();
        Timber.i(
                "Benchmark: %d millis upsert JobPackage and its internals such as list" +
                " of tasks and categories. jobPackage id %d delta from start to end",
                finish - start, jobPackage.getId()
        );

        return needsUpdateItems;
    }

    /**
     * Unlike upsert(Context, Site), this passes the caller's flags through and collects the
     * conflicts, with override always false.
     */
    protected List<TaskOrCategory> upsertSite(
            Context context,
            Site site,
            boolean deleteUnlistedFiles,
            boolean retainOldNeedUpdateInfo) {
        // The site row is written here. The loop below writes each job once with the caller's
        // flags and returns its conflicts.
        _upsert(site);

        List<TaskOrCategory> conflictingTasks = new ArrayList<>();
        for (Category job : site.getJobs()) {
            job.setParent_id(site.getId());
            // Give the basic information category its localized name
            if ("Basic information".equals(job.getItemName())) {
                job.setName(
                        context.getString(R.string.mdo_category_basic_information));
            }
            conflictingTasks.addAll(upsert(
                            context, job, deleteUnlistedFiles, retainOldNeedUpdateInfo, false
                                          )
            );
        }
        return conflictingTasks;
    }

    /**
     * Removal has to run before the upsert, because it compares the stored tree with the incoming
     * one, and the upsert would overwrite that stored tree.
     */
    public List<TaskOrCategory> upsertSiteFromRemote(Context context, Site site) {
        deleteUnlistedCategoriesFromSite(context, site);
        return upsertSite(context, site, true, true);
    }

    public List<TaskOrCategory> upsertJobPackageFromRemote(Context context, JobPackage jobPackage) {
        deleteUnlistedCategories(context, jobPackage);
        return upsert(context, jobPackage, true, true);
    }

    /**
     * Same order as the site and package variants; categories never receive an override here.
     */
    public List<TaskOrCategory> upsertCategoryFromRemote(Context context, Category category) {
        deleteUnlistedCategories(context, category);
        return upsert(context, category, true, true, false);
    }

    /**
     * Stored files that are no longer listed are deleted only for file attachment jobs.
     */
    public List<TaskOrCategory> upsert(Context context, Category category) {
        return upsert(context, category, category.isFileAttachmentJob(), false, false);
    }

    /**
     * Writes each job with the default category flags and drops any conflicts those writes return.
     */
    protected Site upsert(Context context, Site site) {
        _upsert(site);

        for (Category category : site.getJobs()) {
            category.setParent_id(site.getId());
            upsert(context, category);
        }

        return site;
    }

    /**
     * Recursively writes the category, its subcategories, tasks and files, and returns the tasks
     * whose unsynced local edits blocked an overwrite. A linked category is skipped together with
     * its entire subtree.
     */
    protected List<TaskOrCategory> upsert(
            Context context,
            Category category,
            boolean deleteUnlistedFiles,
            boolean retainOldNeedUpdateInfo,
            boolean override) {
        List<TaskOrCategory> conflictingTasks = new ArrayList<>();
        if (category.getIs_linked() == 1) {
            // Linked categories are not stored
            return conflictingTasks;
        }
        long jobId = category.getId();
        // Loads the stored version with all of its children before the row is replaced, so the
        // file merge below can compare against the previous state.
        Category old = getCategory(jobId);
        if (old != null && retainOldNeedUpdateInfo) {
            category.setNeedsUpdate(old.isNeedsUpdate());
            category.setAutoDownloadAttachments(old.isAutoDownloadAttachments());
        }
        _upsert(category);

        for (Category subcategory : category.getCategories()) {
            subcategory.setParent_id(jobId);
            // Subcategories inherit the parent category's job id only when theirs is an explicit
            // 0, just as the package does for its categories.
            if (subcategory.getJob_id() != null && subcategory.getJob_id() == 0) {
                subcategory.setJob_id(category.getJob_id());
            }
            conflictingTasks.addAll(upsert(
                            context, subcategory, deleteUnlistedFiles,
                            retainOldNeedUpdateInfo, override
                                          )
            );
        }
        for (Task task : category.getTasks()) {
            task.setFkCategoryId(jobId);
            // A non-null return means the task was not written because of local edits.
            Task conflictingTask = upsert(task, override);
            if (conflictingTask != null) {
                conflictingTasks.add(conflictingTask);
            }
        }

        // Rules for the merge: an old file without a server id is appended to the new list unless
        // a new file has the same nonzero local id, while an old uploaded file is deleted only
        // when deleteUnlistedFiles is set and no new file has its id. For example, old files {id 0
        // with local 7, id 42} and new files {id 42} end up as {42, local 7}; with new files {}
        // and the flag set, local 7 is kept and 42 is removed from disk and from the table.
        if (old != null) oldfiles:
            for (MdoFile oldFile : old.getFiles()) {
                if (oldFile.getId() == 0) {
                    // Always retain local files that have yet to be uploaded
                    for (MdoFile newFile : category.getFiles()) {
                        if (oldFile.getLocalId() != 0
                                && oldFile.getLocalId() == newFile.getLocalId()) {
                            continue oldfiles;
                        }
                    }
                    category.addFile(oldFile);
                } else if (deleteUnlistedFiles) {
                    for (MdoFile newFile : category.getFiles()) {
                        if (oldFile.getId() == newFile.getId()) {
                            continue oldfiles;
                        }
                    }
                    // Delete any file which is no longer listed
                    delete(context, oldFile);
                }
            }
        // Every file, including the retained local ones, is rewritten under this category.
        // upsert(MdoFile) matches each one to its stored row.
        for (MdoFile file : category.getFiles()) {
            file.setCategoryId(jobId);
            upsert(file);
        }
        return conflictingTasks;
    }

    @Query("DELETE FROM Site")
    public abstract void nukeSite();

    /**
     * Compares by id: every stored child category that is missing from the item's list is deleted
     * with its whole subtree, and then each incoming child is checked the same way against its own
     * stored version. Nothing happens when the item has no stored version.
     */
    private void deleteUnlistedCategories(Context context, MdoItem item) {
        // Any item that is not a JobPackage is looked up as a category.
        MdoItem old = item instanceof JobPackage ? getJobPackage(item.getId()) : getCategory(item.getId());
        if (old != null) {
            for (Category oldCategory : old.getCategories()) {
                oldCategory.setShouldBeDeletedFromLocal(true);
                for (Category newCategory : item.getCategories()) {
                    if (oldCategory.getId() == newCategory.getId()) {
                        oldCategory.setShouldBeDeletedFromLocal(false);
                        break;
                    }
                }

                if (oldCategory.shouldBeDeletedFromLocal()) {
                    delete(context, oldCategory);
                }
            }

            for (Category newCategory : item.getCategories()) {
                deleteUnlistedCategories(context, newCategory);
            }
        }
    }

    /**
     * Membership here depends on Category.equals through List.contains, not on an id comparison as
     * in deleteUnlistedCategories.
     */
    public void deleteUnlistedCategoriesFromSite(Context context, Site site) {
        if (site != null) {
            List<Category> oldList = getCategoriesForSite(site.getId());
            List<Category> newList = site.getJobs();

            for (Category oldCategory : oldList) {
                if (!newList.contains(oldCategory)) {
                    delete(context, oldCategory);
                }
            }

            for (Category newCategory : newList) {
                deleteUnlistedCategories(context, newCategory);
            }
        }
    }

    public Task upsert(Task task) {
        return upsert(task, false);
    }

    /**
     * Adds the old task's files that the new list does not already contain by equals; it changes
     * the new task's own list.
     */
    private void setFilesFromOldTaskToNew(Task oldTask, Task newTask) {
        for (MdoFile file : oldTask.getFiles()) {
            if (!newTask.getFiles().contains(file)) {
                newTask.getFiles().add(file);
            }
        }
    }

    /**
     * Returns the task when it conflicts with unsynced local changes, otherwise null.
     */
    public Task upsert(Task task, boolean override) {
        // With override set, the task is written without looking at the stored version.
        if (!override) {
            Task old = getTask(task.getId());

            // Only a stored task with unsynced local changes (isNeedsUpdate) can block the write;
            // in every other case the incoming task is written.
            if (old != null && old.isNeedsUpdate()) {
                // When the tasks are equal, the stored state is copied onto the incoming task
                // through setFrom and the old files are kept. When they differ but response and
                // comment match, the old files are kept and the task stays marked for update.
                if (old.equals(task)) {
                    task.setFrom(old);
                    setFilesFromOldTaskToNew(old, task);
                } else if (TextUtils.equals(old.getResponse(), task.getResponse()) &&
                           TextUtils.equals(old.getComment(), task.getComment())) {
                    setFilesFromOldTaskToNew(old, task);
                    task.setNeedsUpdate(true);
                } else {
                    // Response or comment differ, so the task is returned as a conflict and
                    // nothing is written for it or its children.
                    return task;
                }
            }
        }

        // Children are written after the task row, and each one is given the task id first.
        _upsert(task);
        long taskId = task.getId();
        for (MdoFile file : task.getFiles()) {
            file.setTaskId(taskId);
            upsert(file);
        }
        for (SelectionListOption option : task.getOptions()) {
            option.setFk_task_id(taskId);
            upsert(option);
        }
        return null;
    }

    /**
     * Found rows are updated in place through updateFrom so that the stored row, including its
     * local id, is replaced. The rowid from the REPLACE insert is copied back into the caller's
     * object as its local id.
     */
    public long upsert(MdoFile file) {
        MdoFile old = getOldFileFor(file);
        if (old != null) {
            old.updateFrom(file);
        }
        long assignedId = _upsert(old == null ? file : old);
        if (file.getLocalId() != assignedId) {
            file.setLocalId(assignedId);
        }
        return assignedId;
    }

    /**
     * Matching priority is revision, then server id, then local id, and within each of the first
     * two a task match is tried before a category match. Null parent ids become -1, so they never
     * pass the > 0 tests. For example, revision 3, taskId null and categoryId 9 leads to
     * getFileByRevisionAndCategory(3, 9).
     */
    private MdoFile getOldFileFor(MdoFile file) {
        MdoFile old = null;
        long taskId = file.getTaskId() != null ? file.getTaskId() : -1;
        long categoryId = file.getCategoryId() != null ? file.getCategoryId() : -1;
        long revision = file.getRevision(), id = file.getId(), localId = file.getLocalId();
        if (revision > 0) {
            if (taskId > 0) {
                old = getFileByRevisionAndTask(revision, taskId);
            } else if (categoryId > 0) {
                old = getFileByRevisionAndCategory(revision, categoryId);
            } else {
                old = getFileByRevision(revision);
            }
        } else if (id > 0) {
            if (taskId > 0) {
                old = getFileByIdAndTask(id, taskId);
            } else if (categoryId > 0) {
                old = getFileByIdAndCategory(id, categoryId);
            } else {
                old = getFileById(id);
            }
        } else if (localId > 0) {
            old = getFileByLocalId(localId);
        }
        return old;
    }

    /**
     * Tasks are written with override set, so they are stored even over unsynced local edits.
     * Other types use their default writes, and unmatched types are ignored.
     */
    public void upsert(Context context, SyncServiceTarget item) {
        if (item instanceof Task) {
            upsert((Task) item, true);
        } else if (item instanceof Category) {
            upsert(context, (Category) item);
        } else if (item instanceof JobPackage) {
            upsert(context, (JobPackage) item);
        } else if (item instanceof Site) {
            upsert(context, (Site) item);
        } else if (item instanceof MdoFile) {
            upsert((MdoFile) item);
        } else if (item instanceof JobPackageStatusList) {
            upsert((JobPackageStatusList) item);
        }
    }

    public void delete(Context context, MdoFile file) {
        String filePath = file.getFilePath();
        // The disk file and its thumbnail are removed only when a path is set; the row is deleted
        // either way, and failures on disk are only logged.
        if (!TextUtils.isEmpty(filePath)) {
            Timber.d("Deleted file: %b", new File(filePath).delete());
            if (!MdoFileHandler.deleteThumbnail(context, file)) {
                Timber.d("Error deleting thumbnail of %s", file.getId());
            }
        }

        _delete(file);
    }

    /**
     * Depth-first, using the lists that this category object carries. A category loaded through
     * getCategory holds its full subtree; one built some other way deletes only what its lists
     * contain.
     */
    public void delete(Context context, Category category) {
        // Delete subcategories first
        for (Category subcategory : category.getCategories()) {
            delete(context, subcategory);
        }

        Timber.d("Deleting category id: %d", category.getId());
        for (MdoFile file : category.getFiles()) {
            delete(context, file);
        }
        for (Task task : category.getTasks()) {
            for (MdoFile file : task.getFiles()) {
                delete(context, file);
            }
            _delete(task);
        }
        _delete(category);
    }

    @Query("DELETE FROM JobPackage")
    public abstract void nukeJobPackage();

    /**
     * Clears every table this DAO writes, one statement after another.
     */
    public void nukeAll() {
        nukeSite();
        nukeConflict();
        nukeMdoFile();
        nukeSelectionListOption();
        nukeTask();
        nukeCategory();
        nukeJobPackage();
        nukeJobPackageStatusList();
    }

    /**
     * The address argument is stored in the description column.
     */
    @Query("UPDATE Site SET name = :name, description = :address, lat = :latitude, lon = :longitude"
            + " WHERE id = :siteId")
    public abstract void updateSiteMini(
            long siteId, String name, String address, Double latitude, Double longitude
                                       );
}
