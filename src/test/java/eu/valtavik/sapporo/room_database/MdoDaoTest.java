/*
 * Stores job packages parsed from JSON with Gson through MdoDao.upsertJobPackageFromRemote, then
 * reads them back. The tests cover: category order by ordernum, nested categories and tasks,
 * linked categories left out, and categories and their tasks' file rows removed when a later
 * remote package no longer lists them. They also cover an existing message id kept when the update
 * brings 0, conflicts reported for tasks with unsynced local changes, and JobPackage.updateFrom
 * taking the remote files. All DAO calls go through one single-thread executor, off the main
 * thread where Room refuses queries by default, and the database is emptied after each test.
 */
package eu.valtavik.sapporo.room_database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.google.gson.Gson;

import eu.valtavik.sapporo.data.model.mdo.Category;
import eu.valtavik.sapporo.data.model.mdo.JobPackage;
import eu.valtavik.sapporo.data.model.mdo.MdoFile;
import eu.valtavik.sapporo.data.model.mdo.Task;
import eu.valtavik.sapporo.data.model.mdo.TaskOrCategory;
import eu.valtavik.sapporo.room_database.daos.MdoDao;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job packages stored and read through the app's Room database, off the main thread as the app does. */
@RunWith(RobolectricTestRunner.class)
public class MdoDaoTest {
    /**
     * Category 10 with ordernum 1, holding nested category 11 with task 101 and its own task 100.
     * Task 100 has an empty response, last_modified "1" and one option "yes".
     */
    private static final String A = "{\"id\":10,\"package\":7,\"ordernum\":1,\"jobs\":[{\"id\":11,\"package\":7,"
            + "\"tasks\":[{\"id\":101,\"last_modified\":\"1\"}]}],"
            + "\"tasks\":[{\"id\":100,\"response\":\"\",\"last_modified\":\"1\",\"options\":[{\"value\":\"yes\"}]}]}";
    /**
     * Category 20 with ordernum 2 and task 200. Like A it names package 7.
     */
    private static final String B = "{\"id\":20,\"package\":7,\"ordernum\":2,\"tasks\":[{\"id\":200,\"last_modified\":\"1\"}]}";

    private final Application app = RuntimeEnvironment.getApplication();
    private final MdoDao dao = AppDatabase.getAppDatabase(app).mdoDao();
    /**
     * One thread, so DAO calls run in the order submitted, never on the test's main thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @After
    public void tearDown() throws Exception {
        // The database is emptied on the worker before the executor is shut down.
        db(() -> { dao.nukeAll(); return null; });
        worker.shutdown();
    }

    private <T> T db(Callable<T> c) throws Exception {
        // get() blocks until the call ends, and an exception thrown by the DAO surfaces as an
        // ExecutionException.
        return worker.submit(c).get();
    }

    private static JobPackage pkg(long messageId, String... jobs) {
        // The package id is always 7, matching the "package":7 in A and B.
        return new Gson().fromJson("{\"id\":7,\"message_id\":" + messageId + ",\"jobs\":["
                + String.join(",", jobs) + "]}", JobPackage.class);
    }

    private static List<Long> ids(List<Category> categories) {
        List<Long> ids = new ArrayList<>();
        for (Category c : categories) ids.add(c.getId());
        return ids;
    }

    @Test
    public void storesPackageAndReadsTreeOrderedWithoutLinkedCategories() throws Exception {
        // Marked as linked, this category must not appear in the tree read back.
        String linked = "{\"id\":30,\"package\":7,\"is_linked\":1}";
        JobPackage read = db(() -> {
            // B is passed before A, so the read order [10, 20] has to come from ordernum, not
            // input order.
            dao.upsertJobPackageFromRemote(app, pkg(55, B, A, linked));
            return dao.getJobPackage(7);
        });
        assertEquals(55, read.getMessage_id());
        assertEquals(List.of(10L, 20L), ids(read.getCategories()));
        Category a = read.getCategories().get(0);
        // The category's job id reads back as 7, the package it named.
        assertEquals(7L, (long) a.getJob_id());
        assertEquals(List.of(11L), ids(a.getCategories()));
        assertEquals(101L, a.getCategories().get(0).getTasks().get(0).getId());
        Task task = a.getTasks().get(0);
        assertEquals(100L, task.getId());
        assertEquals("yes", task.getOptions().get(0).getValue());
    }

    @Test
    public void remoteUpdateDropsUnlistedCategoriesAndKeepsMessageId() throws Exception {
        JobPackage read = db(() -> {
            dao.upsertJobPackageFromRemote(app, pkg(55, A, B));
            // The second upsert lists only A and carries message id 0. The stored id stays 55, and
            // category 20 goes together with its task 200.
            dao.upsertJobPackageFromRemote(app, pkg(0, A));
            return dao.getJobPackage(7);
        });
        assertEquals(55, read.getMessage_id());
        assertEquals(List.of(10L), ids(read.getCategories()));
        assertFalse(db(() -> dao.taskExists(200)));
    }

    @Test
    public void remoteTaskOverUnsyncedLocalChangeIsConflictAndNotWritten() throws Exception {
        List<TaskOrCategory> conflicts = db(() -> {
            dao.upsertJobPackageFromRemote(app, pkg(0, A));
            Task local = dao.getTask(100);
            local.setResponse("local");
            // needsUpdate marks the local response as not yet synced.
            local.setNeedsUpdate(true);
            dao.upsert(local, true);
            // The replace target must match A's text exactly. Otherwise the remote copy would be
            // unchanged and no conflict could arise.
            return dao.upsertJobPackageFromRemote(app, pkg(0, A.replace("\"response\":\"\",\"last_modified\":\"1\"",
                    "\"response\":\"remote\",\"last_modified\":\"2\"")));
        });
        // Exactly one conflict, task 100, and the local response "local" stays in the database.
        assertEquals(1, conflicts.size());
        assertEquals(100L, ((Task) conflicts.get(0)).getId());
        assertEquals("local", db(() -> dao.getTask(100).getResponse()));
    }

    @Test
    public void topLevelCategoryWithoutJobIdIsStored() throws Exception {
        Category read = db(() -> {
            // Category 40 has no package field, yet it is still stored and found by its id.
            dao.upsertJobPackageFromRemote(app, pkg(0, A, "{\"id\":40,\"tasks\":[{\"id\":400,\"last_modified\":\"1\"}]}"));
            return dao.getCategory(40);
        });
        assertNotNull(read);
        assertEquals(400L, read.getTasks().get(0).getId());
    }

    @Test
    public void remoteUpdateDropsTheFileRowsOfAnUnlistedCategorysTasks() throws Exception {
        // Gives task 200 a file with id 900.
        String withFile = B.replace("\"tasks\":[{\"id\":200,", "\"tasks\":[{\"id\":200,\"files\":[{\"id\":900,\"filename\":\"a.png\"}],");
        db(() -> {
            dao.upsertJobPackageFromRemote(app, pkg(0, A, withFile));
            return null;
        });
        assertNotNull(db(() -> dao.getFileById(900)));
        assertNull(db(() -> {
            // This upsert no longer lists category 20, so file 900 goes with its task and the
            // lookup returns null.
            dao.upsertJobPackageFromRemote(app, pkg(0, A));
            return dao.getFileById(900);
        }));
    }

    @Test
    public void storedPackageTakesTheRemotePackagesFiles() throws Exception {
        JobPackage read = db(() -> {
            dao.upsertJobPackageFromRemote(app, pkg(0, A));
            return dao.getJobPackage(7);
        });
        // The remote package is only parsed, never stored, and it carries file 900.
        JobPackage remote = new Gson().fromJson("{\"id\":7,\"files\":[{\"id\":900,\"filename\":\"plan.pdf\"}],\"jobs\":["
                + A + "]}", JobPackage.class);
        // updateFrom works on the object in memory, and the assertion reads that object, not the
        // database.
        read.updateFrom(remote);
        assertEquals(List.of(900L), fileIds(read));
    }

    private static List<Long> fileIds(JobPackage p) {
        List<Long> ids = new ArrayList<>();
        for (MdoFile f : p.getFiles()) ids.add(f.getId());
        return ids;
    }
}
