/*
 * Maps ListCompany objects to and from the list_companies table and provides its SQL. Unlike the
 * other tables here, it reads and writes the model's public fields directly. It also replaces the
 * id and company_id values that the base toContentValues put, so each row holds the company's own
 * id and the column default for company_id. Every feature switch is an INTEGER stored as 1 or 0,
 * and only 1 reads back as true.
 */
package eu.valtavik.sapporo.data.database;

import android.content.ContentValues;
import android.database.Cursor;

import eu.valtavik.sapporo.data.model.ListCompany;

public class ListCompanyTable extends DatabaseTable<ListCompany> {

    static final String TABLE_NAME = "list_companies";

    public static final String COLUMN_NAME                      = "name";
    public static final String COLUMN_IS_MESSAGE_SENDER         = "is_message_sender";
    public static final String COLUMN_IS_ACTIVE                 = "is_active";
    public static final String COLUMN_IS_STAFF                  = "is_staff";
    public static final String COLUMN_DOCUMENTATION_ENABLED     = "documentation_enabled";
    public static final String COLUMN_MOVEMENT_TIMERS           = "is_movements_timers";
    public static final String COLUMN_REPORTS                   = "is_reports";
    public static final String COLUMN_LOCAL_SAVE_ENABLED        = "local_save_enabled";
    public static final String COLUMN_PANIC_BUTTONS             = "is_panic_buttons";
    public static final String COLUMN_PUBLIC_STORAGE_SAVE_ENABLED = "public_storage_save_enabled";

    /**
     * IF NOT EXISTS lets DatabaseOpenHelper run this same command both in onCreate and in upgrade
     * step 40 without failing on an existing table. company_id defaults to -1, and that is the
     * value new rows get because BuildContentValues never sets it.
     */
    static final String SQL_CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME+ " (" +
                    COLUMN_ID                      + " INTEGER PRIMARY KEY NOT NULL, " +
                    COLUMN_COMPANY_ID              + " INTEGER DEFAULT -1, " +
                    COLUMN_NAME                    + " TEXT NOT NULL, " +
                    COLUMN_IS_MESSAGE_SENDER + " INTEGER DEFAULT 0, " +
                    COLUMN_IS_ACTIVE               + " INTEGER DEFAULT 0, " +
                    COLUMN_IS_STAFF                + " INTEGER DEFAULT 0, " +
                    COLUMN_MOVEMENT_TIMERS         + " INTEGER DEFAULT 0, " +
                    COLUMN_REPORTS                 + " INTEGER DEFAULT 0, " +
                    COLUMN_LOCAL_SAVE_ENABLED      + " INTEGER DEFAULT 0, " +
                    COLUMN_PANIC_BUTTONS           + " INTEGER DEFAULT 0, " +
                    COLUMN_PUBLIC_STORAGE_SAVE_ENABLED           + " INTEGER DEFAULT 0, " +
                    COLUMN_DOCUMENTATION_ENABLED   + " INTEGER DEFAULT 0 " +
                    " ); ";

    static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

    @Override
    protected void BuildContentValues(ListCompany company, ContentValues contentValues) {
        // clear() removes the id and company_id put by toContentValues. id is then put back from
        // company.id while company_id stays out, so an insert stores -1 and an update keeps the
        // stored value.
        contentValues.clear();
        contentValues.put(COLUMN_ID, company.id);
        // The name column is NOT NULL, so an insert with a null name fails.
        contentValues.put(COLUMN_NAME, company.name);
        contentValues.put(COLUMN_IS_MESSAGE_SENDER, company.isMessageSender ? 1 : 0);
        contentValues.put(COLUMN_IS_ACTIVE, company.isActive ? 1 : 0);
        contentValues.put(COLUMN_IS_STAFF, company.isStaff ? 1 : 0);
        contentValues.put(COLUMN_MOVEMENT_TIMERS, company.movementTimers ? 1 : 0);
        contentValues.put(COLUMN_REPORTS, company.reports ? 1 : 0);
        contentValues.put(COLUMN_LOCAL_SAVE_ENABLED, company.isLocalSaveEnabled ? 1 : 0);
        contentValues.put(COLUMN_PANIC_BUTTONS, company.panicButtons ? 1 : 0);
        contentValues.put(COLUMN_PUBLIC_STORAGE_SAVE_ENABLED, company.isPublicStorageSaveEnabled ? 1 : 0);
        contentValues.put(COLUMN_DOCUMENTATION_ENABLED, company.documentation ? 1 : 0 );
    }

    @Override
    public ListCompany parseCursor(Cursor cursor) {
        ListCompany listCompany = new ListCompany(cursor);
        populate(cursor, listCompany);
        return listCompany;
    }

    @Override
    public void populate(Cursor cursor, ListCompany object) {
        // Every column, including id, is looked up by name, so the cursor must select them all. A
        // NULL switch reads as 0 and so as false.
        object.id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
        object.name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
        object.isMessageSender = cursor.getInt(cursor.getColumnIndex(COLUMN_IS_MESSAGE_SENDER)) == 1;
        object.isActive = cursor.getInt(cursor.getColumnIndex(COLUMN_IS_ACTIVE)) == 1;
        object.isStaff = cursor.getInt(cursor.getColumnIndex(COLUMN_IS_STAFF)) == 1;
        object.movementTimers = cursor.getInt(cursor.getColumnIndex(COLUMN_MOVEMENT_TIMERS)) == 1;
        object.reports = cursor.getInt(cursor.getColumnIndex(COLUMN_REPORTS)) == 1;
        object.isLocalSaveEnabled = cursor.getInt(cursor.getColumnIndex(COLUMN_LOCAL_SAVE_ENABLED)) == 1;
        object.panicButtons = cursor.getInt(cursor.getColumnIndex(COLUMN_PANIC_BUTTONS)) == 1;
        object.isPublicStorageSaveEnabled = cursor.getInt(cursor.getColumnIndex(COLUMN_PUBLIC_STORAGE_SAVE_ENABLED)) == 1;
        object.documentation = cursor.getInt(cursor.getColumnIndex(COLUMN_DOCUMENTATION_ENABLED)) == 1;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getCreateTableCommand() {
        return SQL_CREATE_TABLE;
    }

    @Override
    public String getDropTableCommand() {
        return SQL_DROP_TABLE;
    }
}
