package eu.valtavik.sapporo.data.database;

import android.content.ContentValues;
import android.database.Cursor;

import eu.valtavik.sapporo.data.model.User;

/**
 * Maps User objects to the "users" table.
 */
public class UserTable extends DatabaseTable<User> {
   /**
    * SecondaryPhoneNumberTable's foreign key refers to this name, so renaming it changes that
    * reference too.
    */
   static final String TABLE_NAME = "users";
   public static final String COLUMN_NAME = "name";
   static final String COLUMN_PHONE_NUMBER = "phone_number";

   /**
    * Plain CREATE TABLE raises an SQL error if the table exists, so SQL_DROP_TABLE has to run
    * first when recreating it.
    */
   static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
         "id INTEGER PRIMARY KEY NOT NULL, " +
         "company_id INTEGER, " +
         COLUMN_NAME + " TEXT, " +
         COLUMN_PHONE_NUMBER + " TEXT" +
         " );";
   static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

   /**
    * populates a given content value object with all fields of the given model object
    *
    * @param user the model object to be used as data source
    * @param contentValues   the content values to be filled
    */
   @Override
   protected void BuildContentValues(User user, ContentValues contentValues) {
      contentValues.put(COLUMN_NAME, user.getName());
      contentValues.put(COLUMN_PHONE_NUMBER, user.getPhone_number());
   }

   /**
    * create a new user model object from a given database cursor
    *
    * @param cursor the cursor to be parsed
    * @return a user object
    */
   @Override
   public User parseCursor(Cursor cursor) {
      // This repeats populate rather than calling it, so a column added in one place must be added
      // in the other too.
      User user = new User(cursor);
      user.setName(cursor.getString(cursor.getColumnIndex(COLUMN_NAME)));
      user.setPhone_number(cursor.getString(cursor.getColumnIndex(COLUMN_PHONE_NUMBER)));
      return user;
   }

   /**
    * populates a given model object with the values from the database cursors current record
    *
    * @param cursor the database cursor
    * @param user   the model object to be populated
    */
   @Override
   public void populate(Cursor cursor, User user) {
      user.setName(cursor.getString(cursor.getColumnIndex(COLUMN_NAME)));
      user.setPhone_number(cursor.getString(cursor.getColumnIndex(COLUMN_PHONE_NUMBER)));
   }

   /**
    * gets the name of the table
    *
    * @return table name
    */
   @Override
   public String getTableName() {
      return TABLE_NAME;
   }

   /**
    * gets the create table ddl
    *
    * @return ddl command
    */
   @Override
   public String getCreateTableCommand() {
      return SQL_CREATE_TABLE;
   }

   /**
    * gets the drop table comand for this table
    *
    * @return ddl statement
    */
   @Override
   public String getDropTableCommand() {
      return SQL_DROP_TABLE;
   }
}
