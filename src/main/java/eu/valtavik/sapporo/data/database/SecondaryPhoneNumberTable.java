/*
 * Maps SecondaryPhoneNumber objects, each a phone number tied to a user id, to the
 * secondary_phonenumbers table. The table's user_id column refers to the id column of the users
 * table. parseCursor builds an empty model, and populate then copies the two columns from the
 * cursor's current row.
 */
package eu.valtavik.sapporo.data.database;

import android.content.ContentValues;
import android.database.Cursor;

import eu.valtavik.sapporo.data.model.SecondaryPhoneNumber;

public class SecondaryPhoneNumberTable extends DatabaseTable<SecondaryPhoneNumber> {
   public static final String TABLE_NAME = "secondary_phonenumbers";
   public static final String COLUMN_PHONE_NUMBER = "number";
   public static final String COLUMN_USER_FK = "user_id";
   public static final String CONSTRAINT_PHONENUMBER_USERID = "number_user_id";

   /**
    * The named unique constraint allows a number only once per user, while the same number may
    * still belong to different users; the foreign key clause is built by makeForeignKey from
    * user_id, the users table name and its id column.
    */
   static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME +
         " ("+
         "id INTEGER PRIMARY KEY, " +
         COLUMN_PHONE_NUMBER + " TEXT, "+
         COLUMN_USER_FK + " INTEGER, " +
         "CONSTRAINT "+ CONSTRAINT_PHONENUMBER_USERID + " UNIQUE (" + COLUMN_USER_FK + "," + COLUMN_PHONE_NUMBER + "), " +
         makeForeignKey(COLUMN_USER_FK, UserTable.TABLE_NAME, "id")
         +");";
   static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

   /**
    * populates a given content value object with all fields of the given model object
    *
    * @param secondaryPhoneNumber the model object to be used as data source
    * @param contentValues  the content values to be filled
    */
   @Override
   protected void BuildContentValues(SecondaryPhoneNumber secondaryPhoneNumber, ContentValues contentValues) {
      // Clearing first drops anything already held in contentValues, so the result holds exactly
      // the user id and the number.
      contentValues.clear();
      contentValues.put(COLUMN_USER_FK, secondaryPhoneNumber.getUserId());
      contentValues.put(COLUMN_PHONE_NUMBER, secondaryPhoneNumber.getNumber());
   }

   @Override
   public SecondaryPhoneNumber parseCursor(Cursor cursor) {
      // The model is created without the cursor, so only the fields set in populate come from the
      // row.
      SecondaryPhoneNumber secondaryPhoneNumber = new SecondaryPhoneNumber();
      populate(cursor, secondaryPhoneNumber);
      return secondaryPhoneNumber;
   }

   @Override
   public void populate(Cursor cursor, SecondaryPhoneNumber secondaryPhoneNumber) {
      secondaryPhoneNumber.setUserId(cursor.getInt(cursor.getColumnIndex(COLUMN_USER_FK)));
      secondaryPhoneNumber.setNumber(cursor.getString(cursor.getColumnIndex(COLUMN_PHONE_NUMBER)));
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
