/*
 * Maps Group objects to and from the groups table and provides its create and drop SQL.
 * toContentValues supplies id and company_id and BuildContentValues the rest, while parseCursor
 * builds a Group from the cursor and fills it through populate.
 */
package eu.valtavik.sapporo.data.database;

import android.content.ContentValues;
import android.database.Cursor;

import eu.valtavik.sapporo.data.model.Group;

public class GroupTable extends DatabaseTable<Group> {

    // Columns
    public static final String COLUMN_NAME                     = "name";
    public static final String COLUMN_LDAP                     = "ldap";
    public static final String COLUMN_SELECTED_BY_DEFAULT      = "selected_by_default";
    public static final String COLUMN_TYPE                     = "type";
    public static final String COLUMN_USERS                    = "users";
    public static final String COLUMN_GROUPS                   = "groups";

    static final String TABLE_NAME           = "groups";
    /**
     * Because id is declared INTEGER PRIMARY KEY, SQLite uses it as the rowid. A plain insert of
     * an id that is already stored fails instead of adding a second row.
     */
    static final String SQL_CREATE_TABLE     = "CREATE TABLE " + TABLE_NAME + " (" +
            COLUMN_ID                   + " INTEGER PRIMARY KEY NOT NULL, " +
            COLUMN_COMPANY_ID           + " INTEGER, "  +
            COLUMN_NAME                 + " TEXT, "    +
            COLUMN_LDAP                 + " INTEGER, " +
            COLUMN_SELECTED_BY_DEFAULT  + " INTEGER, " +
            COLUMN_TYPE                 + " TEXT, "    +
            COLUMN_USERS                + " INTEGER, " +
            COLUMN_GROUPS               + " INTEGER);";

    static final String SQL_DROP_TABLE       = "DROP TABLE IF EXISTS " + TABLE_NAME;

    @Override
    public String getTableName()
    {
        return TABLE_NAME;
    }

    @Override
    public String getCreateTableCommand()
    {
        return SQL_CREATE_TABLE;
    }

    @Override
    public String getDropTableCommand()
    {
        return SQL_DROP_TABLE;
    }

    @Override
    protected void BuildContentValues(Group object, ContentValues contentValues) {
        // populate treats only a stored 1 as true, so the ldap and selected-by-default columns
        // must hold 1 for a set flag.
        contentValues.put(COLUMN_NAME,              object.getName());
        contentValues.put(COLUMN_LDAP,              object.isLdap());
        contentValues.put(COLUMN_SELECTED_BY_DEFAULT,object.isSelectedByDefault());
        contentValues.put(COLUMN_TYPE,               object.getType());
        contentValues.put(COLUMN_USERS,              object.getUsers());
        contentValues.put(COLUMN_GROUPS,             object.getGroups());
    }

    @Override
    public Group parseCursor(Cursor cursor) {
        Group group = new Group(cursor);

        populate(cursor, group);

        return group;
    }

    @Override
    public void populate(Cursor cursor, Group object) {
        // Columns are found by name, so the cursor must carry all of them. A NULL in users or
        // groups reads as 0, and a NULL flag reads as false.
        object.setName(cursor.getString(cursor.getColumnIndex(COLUMN_NAME)));
        object.setLdap(cursor.getInt(cursor.getColumnIndex(COLUMN_LDAP)) == 1);
        object.setSelectedByDefault(cursor.getInt(cursor.getColumnIndex(COLUMN_SELECTED_BY_DEFAULT)) == 1);
        object.setType(cursor.getString(cursor.getColumnIndex(COLUMN_TYPE)));
        object.setUsers(cursor.getInt(cursor.getColumnIndex(COLUMN_USERS)));
        object.setGroups(cursor.getInt(cursor.getColumnIndex(COLUMN_GROUPS)));
    }
}
