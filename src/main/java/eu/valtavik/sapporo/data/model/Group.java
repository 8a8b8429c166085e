/*
 * Contact group built from a Cursor through DatabaseClass or filled by Gson, where
 * selected_by_default maps onto selectedByDefault and the other fields rely on Gson's field
 * naming. Persistence goes through a new GroupTable per table() call, and the save and read hooks
 * add nothing.
 */
package eu.valtavik.sapporo.data.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;

import eu.valtavik.sapporo.data.database.DatabaseClass;
import eu.valtavik.sapporo.data.database.DatabaseHelper;
import eu.valtavik.sapporo.data.database.DatabaseTable;
import eu.valtavik.sapporo.data.database.GroupTable;

/**
 * Contact group with its member counts (users, sub-groups).
 */
public class Group extends DatabaseClass<Group> {
    private String name;
    private boolean ldap;
    @SerializedName("selected_by_default")
    private boolean selectedByDefault;
    private String type;
    private int users;
    private int groups;

    /**
     * The only constructor; rows arrive as a Cursor handed straight to DatabaseClass.
     */
    public Group(Cursor cursor) {
        super(cursor);
    }

    @Override
    public DatabaseTable<Group> table() {
        return new GroupTable();
    }

    @Override
    protected void customSave(SQLiteDatabase db, DatabaseHelper helper) {
    }

    @Override
    protected void afterRead(SQLiteDatabase db, DatabaseHelper helper) {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isLdap() {
        return ldap;
    }

    public void setLdap(boolean ldap) {
        this.ldap = ldap;
    }

    public boolean isSelectedByDefault() {
        return selectedByDefault;
    }

    public void setSelectedByDefault(boolean selectedByDefault) {
        this.selectedByDefault = selectedByDefault;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getUsers() {
        return users;
    }

    public void setUsers(int users) {
        this.users = users;
    }

    public int getGroups() {
        return groups;
    }

    public void setGroups(int groups) {
        this.groups = groups;
    }
}
