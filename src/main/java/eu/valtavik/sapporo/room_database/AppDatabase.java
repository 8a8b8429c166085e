/*
 * Defines the Room database for the job-package, category, site, task, conflict, file,
 * selection-option and offline-data entities at schema version 44. It hands out one process-wide
 * instance and registers the migrations that carry an existing database file from version 32 up to
 * 44. Room runs the registered steps one after another, starting from the version stored in the
 * file. When no chain of steps reaches 44, it drops and recreates every table instead. Most
 * structural changes rebuild a table: create a _new copy, copy the rows, drop the old table and
 * rename the copy, because SQLite can't change column types or constraints in place.
 */
package eu.valtavik.sapporo.room_database;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import eu.valtavik.sapporo.data.model.mdo.Category;
import eu.valtavik.sapporo.data.model.mdo.Conflict;
import eu.valtavik.sapporo.data.model.mdo.JobPackage;
import eu.valtavik.sapporo.data.model.mdo.JobPackageStatusList;
import eu.valtavik.sapporo.data.model.mdo.MdoFile;
import eu.valtavik.sapporo.data.model.mdo.SelectionListOption;
import eu.valtavik.sapporo.data.model.mdo.Site;
import eu.valtavik.sapporo.data.model.mdo.Task;
import eu.valtavik.sapporo.room_database.daos.MdoDao;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Each schema change must raise this version and register a matching Migration in the builder
 * below. Without one, the destructive fallback recreates the tables and their data is lost.
 * exportSchema is false, so no schema JSON is generated for comparing versions.
 */
@Database(entities = {
        Category.class,
        Conflict.class,
        JobPackage.class,
        Site.class,
        Task.class,
        OfflineData.class,
        MdoFile.class,
        SelectionListOption.class,
        JobPackageStatusList.class },
        version = 44, exportSchema = false)
@TypeConverters(Converter.class)
public abstract class AppDatabase extends RoomDatabase {
    // Room opens the database by this file name. Changing it makes the app start with a new empty
    // database rather than migrate the existing file.
    private static final String DB_NAME = "secapp_mdo.db";
    // Written only inside the synchronized getter, so callers that go through the getter see the
    // same fully built instance.
    private static AppDatabase INSTANCE;

    // Public getter for the singleton database instance
    public static synchronized AppDatabase getAppDatabase(Context context) {
        // Only the first call builds the database. Later calls return the cached instance whatever
        // context they pass.
        if (INSTANCE == null) {
            // Uses the application context so the long-lived instance does not keep an activity or
            // other short-lived context reachable. The migrations must form a gap-free chain: a
            // file at version 32 runs all twelve steps in order. Files older than 32 have no path,
            // so they go through the destructive fallback.
            INSTANCE = Room.databaseBuilder(
                            context.getApplicationContext(),
                            AppDatabase.class,
                            DB_NAME)
                    .addMigrations(
                            MIGRATION_32_33,
                            MIGRATION_33_34,
                            MIGRATION_34_35,
                            MIGRATION_35_36,
                            MIGRATION_36_37,
                            MIGRATION_37_38,
                            MIGRATION_38_39,
                            MIGRATION_39_40,
                            MIGRATION_40_41,
                            MIGRATION_41_42,
                            MIGRATION_42_43,
                            MIGRATION_43_44
                    )
                    .fallbackToDestructiveMigration()
                    .build();
        }

        // Room builds lazily, so the database file is normally opened and migrated on first access
        // through a DAO, not here.
        return INSTANCE;
    }

    // Reference from database instance to the Dao for consumers
    public abstract MdoDao mdoDao();

    // Rebuilds Category and JobPackage to add mode, is_file_attachment_job, root_job and
    // displayName, plus secapp_company_id on Category. Also rebuilds Conflict with an explicit
    // primary key on pk and a foreign key to JobPackage.
    static final Migration MIGRATION_32_33 = new Migration(32, 33) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE Category_new (mode INTEGER, is_file_attachment_job INTEGER NOT NULL DEFAULT(0), root_job INTEGER NOT NULL DEFAULT(0), secapp_company_id INTEGER NOT NULL DEFAULT(0), displayName TEXT, name TEXT, description TEXT, parent_id INTEGER NOT NULL DEFAULT (0), deadline TEXT, startdate TEXT, estcompletion TEXT, category_id INTEGER NOT NULL, fk_job_id INTEGER, type TEXT, last_modified TEXT, should_update INTEGER NOT NULL, parentTaskId INTEGER, forValues TEXT, PRIMARY KEY(category_id), FOREIGN KEY(fk_job_id) REFERENCES JobPackage(job_id) ON UPDATE NO ACTION ON DELETE NO ACTION )");
            // Columns absent from the insert list take their declared defaults in the copied rows.
            // mode and displayName become NULL, and the three DEFAULT(0) integer columns become 0.
            database.execSQL("INSERT INTO Category_new (name, description, parent_id, deadline, startdate, estcompletion, category_id, fk_job_id, type, last_modified, should_update, parentTaskId, forValues, category_id) SELECT name, description, parent_id, deadline, startdate, estcompletion, category_id, fk_job_id, type, last_modified, should_update, parentTaskId, forValues, category_id FROM Category");
            // The drop must follow the copy. The rename then lets the new table take the name the
            // entity and DAO queries use.
            database.execSQL("DROP TABLE Category");
            database.execSQL("ALTER TABLE Category_new RENAME TO Category");

            database.execSQL("CREATE TABLE `JobPackage_new` (mode INTEGER, is_file_attachment_job INTEGER NOT NULL DEFAULT(0), root_job INTEGER NOT NULL DEFAULT(0), displayName TEXT, `name` TEXT, description TEXT, parent_id INTEGER NOT NULL, deadline TEXT, startdate TEXT, estcompletion TEXT, job_id INTEGER NOT NULL, status INTEGER NOT NULL, status_ext_flags INTEGER NOT NULL, status_ext_list INTEGER NOT NULL, company_id INTEGER NOT NULL, message_id INTEGER NOT NULL, unsynced INTEGER NOT NULL, PRIMARY KEY(job_id))");
            // As with Category, the copied job packages get NULL mode and displayName and 0 for
            // is_file_attachment_job and root_job.
            database.execSQL("INSERT INTO JobPackage_new (name, description, parent_id, deadline, startdate, estcompletion,job_id, status, status_ext_flags, status_ext_list, company_id, message_id, unsynced, job_id) SELECT name, description, parent_id, deadline, startdate, estcompletion, job_id, status, status_ext_flags, status_ext_list, company_id, message_id, unsynced, job_id FROM JobPackage");
            database.execSQL("DROP TABLE JobPackage");
            database.execSQL("ALTER TABLE JobPackage_new RENAME TO JobPackage");


            database.execSQL("CREATE TABLE 'Conflict_new' (pk\tINTEGER NOT NULL, fk_job_id INTEGER, filesJson TEXT, optionsJson TEXT, task_id INTEGER, fk_category_id INTEGER, name TEXT, optional INTEGER, description TEXT, completed INTEGER, has_files INTEGER, response TEXT, last_modified TEXT, inputSubType INTEGER, type TEXT, inputType TEXT, multiple INTEGER, rawComment TEXT, should_update INTEGER, has_conflict INTEGER, PRIMARY KEY(pk), FOREIGN KEY(fk_job_id) REFERENCES JobPackage(job_id) ON UPDATE NO ACTION ON DELETE NO ACTION)");
            // SELECT * copies columns by position. The old Conflict table must therefore have
            // exactly these twenty columns in this order, otherwise the insert fails on a count
            // mismatch or stores values in the wrong columns.
            database.execSQL("INSERT INTO 'Conflict_new' SELECT * FROM 'Conflict'");
            database.execSQL("DROP TABLE 'Conflict'");
            database.execSQL("ALTER TABLE 'Conflict_new' RENAME TO 'Conflict'");
        }
    };

    /**
     * Recreates the Category table with ON DELETE SET NULL for its job package foreign key.
     */
    static final Migration MIGRATION_33_34 = new Migration(33, 34) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE Category_new (mode INTEGER, is_file_attachment_job INTEGER NOT NULL DEFAULT(0), root_job INTEGER NOT NULL DEFAULT(0), secapp_company_id INTEGER NOT NULL DEFAULT(0), displayName TEXT, name TEXT, description TEXT, parent_id INTEGER NOT NULL DEFAULT (0), deadline TEXT, startdate TEXT, estcompletion TEXT, category_id INTEGER NOT NULL, fk_job_id INTEGER, type TEXT, last_modified TEXT, should_update INTEGER NOT NULL, parentTaskId INTEGER, forValues TEXT, PRIMARY KEY(category_id), FOREIGN KEY(fk_job_id) REFERENCES JobPackage(job_id) ON UPDATE NO ACTION ON DELETE SET NULL)");
            // Unlike the previous rebuild, this copy lists mode, root_job, is_file_attachment_job,
            // secapp_company_id and displayName, so values set since version 33 are kept.
            database.execSQL("INSERT INTO Category_new (name, root_job, is_file_attachment_job, mode, secapp_company_id, displayName, description, parent_id, deadline, startdate, estcompletion, category_id, fk_job_id, type, last_modified, should_update, parentTaskId, forValues, category_id) SELECT name, root_job, is_file_attachment_job, mode, secapp_company_id, displayName, description, parent_id, deadline, startdate, estcompletion, category_id, fk_job_id, type, last_modified, should_update, parentTaskId, forValues, category_id FROM Category");
            database.execSQL("DROP TABLE Category");
            database.execSQL("ALTER TABLE Category_new RENAME TO Category");
        }
    };

    static final Migration MIGRATION_34_35 = new Migration(34, 35) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // Existing sites get company_id 0. lat and lon are nullable, so existing rows hold
            // NULL until rewritten.
            database.execSQL("ALTER TABLE Site ADD COLUMN company_id INTEGER NOT NULL DEFAULT 0");
            database.execSQL("ALTER TABLE Site ADD COLUMN lat DOUBLE");
            database.execSQL("ALTER TABLE Site ADD COLUMN lon DOUBLE");
        }
    };

    static final Migration MIGRATION_35_36 = new Migration(35, 36) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // Existing sites get NULL description.
            database.execSQL("ALTER TABLE Site ADD COLUMN description TEXT");
        }
    };

    static final Migration MIGRATION_36_37 = new Migration(36, 37) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // Existing categories get 0 here.
            database.execSQL("ALTER TABLE Category ADD COLUMN auto_download_attachments INTEGER NOT NULL DEFAULT 0");
        }
    };

    static final Migration MIGRATION_37_38 = new Migration(37, 38) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // Every existing category gets ordernum 0, so they all share one order value until new
            // data sets it.
            database.execSQL("ALTER TABLE Category ADD COLUMN ordernum INTEGER NOT NULL DEFAULT 0");
        }
    };

    static final Migration MIGRATION_38_39 = new Migration(38, 39) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // This Category shape renames fk_job_id to job_id and drops the foreign key to
            // JobPackage. It also adds is_linked, defaulting to 0, and nullable site_id.
            database.execSQL("CREATE TABLE Category_new (mode INTEGER, is_file_attachment_job INTEGER NOT NULL DEFAULT(0), root_job INTEGER NOT NULL DEFAULT(0), secapp_company_id INTEGER NOT NULL DEFAULT(0), displayName TEXT, name TEXT, description TEXT, parent_id INTEGER NOT NULL DEFAULT (0), deadline TEXT, startdate TEXT, estcompletion TEXT, category_id INTEGER NOT NULL, job_id INTEGER, type TEXT, last_modified TEXT, should_update INTEGER NOT NULL, parentTaskId INTEGER, forValues TEXT, auto_download_attachments INTEGER NOT NULL DEFAULT 0, ordernum INTEGER NOT NULL DEFAULT 0, is_linked INTEGER NOT NULL DEFAULT (0),site_id INTEGER, PRIMARY KEY(category_id))");
            // The old fk_job_id is selected into the new job_id column, which keeps each
            // category's job link under the new name.
            database.execSQL("INSERT INTO Category_new (name, mode, is_file_attachment_job, root_job, secapp_company_id, displayName, description, parent_id, deadline, startdate, estcompletion, category_id, job_id, type, last_modified, should_update, parentTaskId, forValues, auto_download_attachments, ordernum, category_id) SELECT name, mode, is_file_attachment_job, root_job, secapp_company_id, displayName, description, parent_id, deadline, startdate, estcompletion, category_id, fk_job_id, type, last_modified, should_update, parentTaskId, forValues, auto_download_attachments, ordernum, category_id FROM Category");
            database.execSQL("DROP TABLE Category");
            database.execSQL("ALTER TABLE Category_new RENAME TO Category");

            // New JobPackage columns
            database.execSQL("ALTER TABLE JobPackage ADD COLUMN target_job INTEGER");
            // Both new JobPackage columns are nullable, so existing packages hold NULL for
            // target_job and site_id.
            database.execSQL("ALTER TABLE JobPackage ADD COLUMN site_id INTEGER");

            // Existing sites get noPermissions 0.
            database.execSQL("ALTER TABLE Site ADD COLUMN noPermissions INTEGER NOT NULL DEFAULT 0");
        }
    };

    static final Migration MIGRATION_39_40 = new Migration(39, 40) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // Existing packages get NULL workAmountEstimate.
            database.execSQL("ALTER TABLE JobPackage ADD COLUMN workAmountEstimate DOUBLE");
        }
    };

    static final Migration MIGRATION_40_41 = new Migration(40, 41) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // This Category shape no longer has deadline, startdate or estcompletion, so those
            // values are discarded.
            database.execSQL("CREATE TABLE Category_new (mode INTEGER, is_file_attachment_job INTEGER NOT NULL DEFAULT(0), root_job INTEGER NOT NULL DEFAULT(0), secapp_company_id INTEGER NOT NULL DEFAULT(0), displayName TEXT, name TEXT, description TEXT, parent_id INTEGER NOT NULL DEFAULT (0), category_id INTEGER NOT NULL, job_id INTEGER, type TEXT, last_modified TEXT, should_update INTEGER NOT NULL, parentTaskId INTEGER, forValues TEXT, auto_download_attachments INTEGER NOT NULL DEFAULT 0, ordernum INTEGER NOT NULL DEFAULT 0, is_linked INTEGER NOT NULL DEFAULT (0),site_id INTEGER, PRIMARY KEY(category_id))");
            // is_linked and site_id are not in the copy list, so every copied category gets
            // is_linked 0 and site_id NULL.
            database.execSQL("INSERT INTO Category_new (name, mode, is_file_attachment_job, root_job, secapp_company_id, displayName, description, parent_id, category_id, job_id, type, last_modified, should_update, parentTaskId, forValues, auto_download_attachments, ordernum, category_id) SELECT name, mode, is_file_attachment_job, root_job, secapp_company_id, displayName, description, parent_id, category_id, job_id, type, last_modified, should_update, parentTaskId, forValues, auto_download_attachments, ordernum, category_id FROM Category");
            database.execSQL("DROP TABLE Category");
            database.execSQL("ALTER TABLE Category_new RENAME TO Category");
        }
    };

    // Converts JobPackage deadline, startdate and estcompletion from date text to INTEGER Unix
    // seconds. It reads and parses the old values, rebuilds the table, then writes the parsed
    // numbers back row by row.
    static final Migration MIGRATION_41_42 = new Migration(41, 42) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // Changing column type requires whole table update

            // Temporary holder for the parsed date values
            class TmpJobPackageData {
                /**
                 * Holds one row's key and its three converted dates. A value of 0 stands for a
                 * date that was missing or could not be parsed.
                 */
                final long job_id;
                final long deadline;
                final long startdate;
                final long estcompletion;

                public TmpJobPackageData(long job_id, long deadline, long startdate, long estcompletion) {
                    this.job_id = job_id;
                    this.deadline = deadline;
                    this.startdate = startdate;
                    this.estcompletion = estcompletion;
                }
            }

            // The dates are read before the old table is dropped. Every row is held in memory
            // until the updates at the end.
            Cursor cursor = database.query("SELECT job_id, deadline, startdate, estcompletion FROM JobPackage");

            List<TmpJobPackageData> modifiedJobPackages = new ArrayList<>();

            try {
            // On an empty table moveToFirst returns false, nothing is collected and the update
            // loop below does nothing.
            if (cursor.moveToFirst()) {
                do {
                    try {
                        // If this read throws, the outer catch skips the whole row. That row then
                        // keeps whatever value the INSERT into JobPackage_new copied for its
                        // dates.
                        int job_id = cursor.getInt(cursor.getColumnIndexOrThrow("job_id"));

                        long deadline;
                        long startdate;
                        long estcompletion;

                        // Each date is parsed on its own, so one bad column sets only that field
                        // to 0 and does not stop the migration or drop the row.
                        try {
                            deadline = getUnixTimeStampFromFinnishDateValue(cursor, "deadline");
                        } catch (Exception e) {
                            deadline = 0L;
                        }

                        try {
                            startdate = getUnixTimeStampFromFinnishDateValue(cursor, "startdate");
                        } catch (Exception e) {
                            startdate = 0L;
                        }

                        try {
                            estcompletion = getUnixTimeStampFromFinnishDateValue(cursor, "estcompletion");
                        } catch (Exception e) {
                            estcompletion = 0L;
                        }

                        modifiedJobPackages.add(
                                new TmpJobPackageData(job_id, deadline, startdate, estcompletion)
                        );

                    } catch (Exception e) {
                        // Rows whose job_id can't be read are skipped
                    }
                } while (cursor.moveToNext());
            }
            } finally {
                // The finally block closes the cursor even when a read throws outside the per-row
                // catch.
                cursor.close();
            }


            // The new JobPackage declares the three date columns as INTEGER. It also carries
            // site_id, target_job and workAmountEstimate, added in earlier steps.
            database.execSQL("CREATE TABLE `JobPackage_new` (mode INTEGER, is_file_attachment_job INTEGER NOT NULL DEFAULT(0), root_job INTEGER NOT NULL DEFAULT(0), displayName TEXT, `name` TEXT, description TEXT, parent_id INTEGER NOT NULL, deadline INTEGER, startdate INTEGER, estcompletion INTEGER, job_id INTEGER NOT NULL, status INTEGER NOT NULL, status_ext_flags INTEGER NOT NULL, status_ext_list INTEGER NOT NULL, company_id INTEGER NOT NULL, message_id INTEGER NOT NULL, unsynced INTEGER NOT NULL, site_id INTEGER, target_job INTEGER, workAmountEstimate DOUBLE, PRIMARY KEY(job_id))");
            // The old date text is copied too. SQLite keeps text that is not numeric as TEXT even
            // in an INTEGER column, and the loop below overwrites it for each collected row.
            database.execSQL("INSERT INTO JobPackage_new (name, description, parent_id, job_id, status, status_ext_flags, status_ext_list, company_id, message_id, unsynced, is_file_attachment_job, mode, displayName, deadline, startdate, estcompletion, root_job, site_id, target_job, workAmountEstimate, job_id) SELECT name, description, parent_id, job_id, status, status_ext_flags, status_ext_list, company_id, message_id, unsynced, is_file_attachment_job, mode, displayName, deadline, startdate, estcompletion, root_job, site_id, target_job, workAmountEstimate, job_id FROM JobPackage");
            database.execSQL("DROP TABLE JobPackage");
            database.execSQL("ALTER TABLE JobPackage_new RENAME TO JobPackage");

            // Add correctly parsed date values to new table
            for (TmpJobPackageData data : modifiedJobPackages) {
                // Only long values are concatenated, so no quoting is needed. Example: job_id 7,
                // with deadline parsed to 86400 and the other two dates unparsable, gives "UPDATE
                // JobPackage SET deadline = 86400, startdate = 0, estcompletion = 0 WHERE job_id =
                // 7".
                String statement = "UPDATE JobPackage SET deadline = " + data.deadline + ", startdate = " + data.startdate + ", estcompletion = " + data.estcompletion + " WHERE job_id = " + data.job_id;

                database.execSQL(statement);
            }
        }

        /**
         * Parses a Finnish-locale date string from the given column into Unix seconds.
         *
         * @throws ParseException if the value can't be parsed
         * @throws IllegalArgumentException if the value is null or empty
         */
        private long getUnixTimeStampFromFinnishDateValue(Cursor cursor, String columnName) throws ParseException, IllegalArgumentException {
            // A new formatter is built per call. The pattern is all digits, so the locale has
            // little effect. The time zone is the device default, so one string yields different
            // seconds on devices set to different zones.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.forLanguageTag("fi"));

            String value = cursor.getString(cursor.getColumnIndexOrThrow(columnName));

            // TextUtils.isEmpty is true for both null and "", so both cases end up as 0 through
            // the caller's catch.
            if (TextUtils.isEmpty(value)) {
                throw new IllegalArgumentException("Data in column was null or empty");
            }

            // SimpleDateFormat is lenient by default, so out-of-range fields roll over; for
            // example, month 13 becomes January of the next year. Text after a parsed date is
            // ignored.
            Date date = simpleDateFormat.parse(value);

            // A null result is turned into a ParseException so the caller's catch maps it to 0
            // like any other parse failure.
            if (date == null) {
                throw new ParseException("Parsed date was null", 0);
            }

            // Integer division truncates milliseconds. With a UTC device, "1970-01-02 00:00:00"
            // parses to 86400000 ms, and 86400999 ms would also give 86400 seconds.
            return ((date.getTime() / 1000));
        }
    };

    static final Migration MIGRATION_42_43 = new Migration(42, 43) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // Existing rows in both tables get NULL linked_package_detail. Conflict is quoted
            // because CONFLICT is an SQLite keyword.
            database.execSQL("ALTER TABLE Task ADD COLUMN linked_package_detail TEXT");
            database.execSQL("ALTER TABLE `Conflict` ADD COLUMN linked_package_detail TEXT");
        }
    };

    static final Migration MIGRATION_43_44 = new Migration(43, 44) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // Existing rows in Task and Conflict get NULL linked_site_detail_path.
            database.execSQL("ALTER TABLE Task ADD COLUMN linked_site_detail_path TEXT");
            database.execSQL("ALTER TABLE `Conflict` ADD COLUMN linked_site_detail_path TEXT");
        }
    };
}
