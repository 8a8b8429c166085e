/*
 * Maps MessageAcknowledgement objects to and from rows of the message_acknowledgements table.
 * BuildContentValues flattens an acknowledgement into column values, spreading its optional
 * location over four columns and joining its attachment id list into one comma-separated string.
 * parseCursor builds an object from the cursor and hands it to populate, which reverses both
 * conversions. The three public string helpers are the codec for the skills and attachment
 * columns, so a change to the separator must be made on both the writing and the reading side.
 */
package eu.valtavik.sapporo.data.database;

import android.content.ContentValues;
import android.database.Cursor;

import eu.valtavik.sapporo.data.model.MessageAcknowledgement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class MessageAcknowledgementTable extends DatabaseTable<MessageAcknowledgement> {

   static final String TABLE_NAME = "message_acknowledgements";
   static final String COLUMN_ALARM_ID = "alarm_id";
   static final String COLUMN_RECIPENT = "recipent";
   static final String COLUMN_SKILLS = "skills";
   static final String COLUMN_RESPONSE = "response";
   static final String COLUMN_RESPONSE_TIME = "response_time";
   static final String COLUMN_MESSAGE = "message";
   static final String COLUMN_USER_ID = "user_id";
   static final String COLUMN_LAT = "lat";
   static final String COLUMN_LON = "lon";
   static final String COLUMN_ACCURACY = "accuracy";
   static final String COLUMN_LOCATION_TIME = "location_time";
   static final String COLUMN_ATTACHMENT_IDS = "attachment_ids";
   static final String COLUMN_RECIPIENT_WITH_ALIAS = "recipent_with_alias";
   static final String COLUMN_RECIPIENT_CHAT_ALIAS = "chat_alias";

   static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

   /**
    * Only id is a non-null primary key, so every other column may be left empty; a row written
    * without a location has no lat, lon, accuracy or location_time.
    */
   static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
      "id INTEGER PRIMARY KEY NOT NULL, " +
      "company_id INTEGER, " +
      COLUMN_ALARM_ID + " INTEGER, " +
      COLUMN_RECIPENT + " TEXT, " +
      COLUMN_SKILLS + " TEXT, " +
      COLUMN_RESPONSE + " TEXT, " +
      COLUMN_RESPONSE_TIME + " INTEGER, " +
      COLUMN_MESSAGE + " TEXT, " +
      COLUMN_USER_ID + " INTEGER, " +
      COLUMN_LAT + " REAL, " +
      COLUMN_LON + " REAL, " +
      COLUMN_ACCURACY + " REAL, " +
      COLUMN_LOCATION_TIME + " INTEGER, " +
      COLUMN_ATTACHMENT_IDS + " TEXT, " +
      COLUMN_RECIPIENT_WITH_ALIAS + " TEXT, " +
      COLUMN_RECIPIENT_CHAT_ALIAS + " TEXT" +
      " );";

   /**
    * populates a given content value object with all fields of the given model object
    *
    * @param acknowledgement the model object to be used as data source
    * @param contentValues   the content values to be filled
    */
   @Override
   protected void BuildContentValues(MessageAcknowledgement acknowledgement, ContentValues contentValues) {
      // Neither id nor company_id is put here, so only the model's own fields are mapped.
      contentValues.put(COLUMN_ALARM_ID, acknowledgement.alarmId);
      contentValues.put(COLUMN_RECIPENT, acknowledgement.getRecipent());
      contentValues.put(COLUMN_SKILLS, acknowledgement.getSkillsString());
      contentValues.put(COLUMN_RESPONSE, acknowledgement.getResponse());
      contentValues.put(COLUMN_RESPONSE_TIME, acknowledgement.getResponse_time());
      contentValues.put(COLUMN_MESSAGE, acknowledgement.getMessage());
      contentValues.put(COLUMN_USER_ID, acknowledgement.getUser());
      // The location columns are written only when a location is present; otherwise they are left
      // out of the values, and populate restores a location only when location_time is non-zero.
      MessageAcknowledgement.AcknowledgementLocation location = acknowledgement.getLocation();
      if (location != null) {
         contentValues.put(COLUMN_LAT, location.getLat());
         contentValues.put(COLUMN_LON, location.getLon());
         contentValues.put(COLUMN_ACCURACY, location.getAccuracy());
         contentValues.put(COLUMN_LOCATION_TIME, location.getTime());
      }
      // The attachment ids go into one text column: the list [4, 9] becomes "4, 9", and a null or
      // empty list becomes "".
      contentValues.put(COLUMN_ATTACHMENT_IDS, idListToString(acknowledgement.getAttachment_ids()));
      contentValues.put(COLUMN_RECIPIENT_WITH_ALIAS, acknowledgement.getRecipentWithAlias());
      contentValues.put(COLUMN_RECIPIENT_CHAT_ALIAS, acknowledgement.getChatAlias());
   }

   /**
    * create a new message acknowledgement model object from a given database cursor
    *
    * @param cursor the cursor to be parsed
    * @return a message acknowledgement object
    */
   @Override
   public MessageAcknowledgement parseCursor(Cursor cursor) {
      // The constructor receives the cursor, and populate then fills the remaining fields from the
      // same current row, so parseCursor and populate share a single column mapping.
      MessageAcknowledgement ack = new MessageAcknowledgement(cursor);
      populate(cursor, ack);
      return ack;
   }

   /**
    * populates a given model object with the values from the database cursors current record
    *
    * @param cursor the database cursor
    * @param ack    the model object to be populated
    */
   @Override
   public void populate(Cursor cursor, MessageAcknowledgement ack) {
      ack.alarmId = cursor.getLong(cursor.getColumnIndex(COLUMN_ALARM_ID));
      ack.setRecipent(cursor.getString(cursor.getColumnIndex(COLUMN_RECIPENT)));
      // The skills text is turned into a list by skillStringToArray; a stored value of "a, b"
      // yields ["a", "b"].
      ack.setSkills(skillStringToArray(cursor.getString(cursor.getColumnIndex(COLUMN_SKILLS))));
      ack.setResponse(cursor.getString(cursor.getColumnIndex(COLUMN_RESPONSE)));
      ack.setResponse_time(cursor.getLong(cursor.getColumnIndex(COLUMN_RESPONSE_TIME)));
      ack.setMessage(cursor.getString(cursor.getColumnIndex(COLUMN_MESSAGE)));
      ack.setUser(cursor.getLong(cursor.getColumnIndex(COLUMN_USER_ID)));
      // A location time of zero is taken to mean that no location was stored, so the location
      // fields are set only when it is non-zero.
      long location_time = cursor.getLong(cursor.getColumnIndex(COLUMN_LOCATION_TIME));
      if (location_time != 0) {
         // The location object returned by getLocation is filled in and then set back on ack.
         MessageAcknowledgement.AcknowledgementLocation location = ack.getLocation();
         location.setTime(location_time);
         location.setLat(cursor.getDouble(cursor.getColumnIndex(COLUMN_LAT)));
         location.setLon(cursor.getDouble(cursor.getColumnIndex(COLUMN_LON)));
         // Accuracy is read with getFloat, while lat and lon are read with getDouble.
         location.setAccuracy(cursor.getFloat(cursor.getColumnIndex(COLUMN_ACCURACY)));
         ack.setLocation(location);
      }
      // The attachment ids are parsed back with idStringToList, the inverse of idListToString.
      ack.setAttachment_ids(idStringToList(cursor.getString(cursor.getColumnIndex(COLUMN_ATTACHMENT_IDS))));
      ack.setRecipentWithAlias(cursor.getString(cursor.getColumnIndex(COLUMN_RECIPIENT_WITH_ALIAS)));
      ack.setChatAlias(cursor.getString(cursor.getColumnIndex(COLUMN_RECIPIENT_CHAT_ALIAS)));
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

   /**
    * The pattern splits on each comma and absorbs the whitespace around it, so "x ,y" gives ["x",
    * "y"]; the list comes from Arrays.asList and is therefore fixed-size.
    */
   public List<String> skillStringToArray(final String skillStr) {
      return Arrays.asList(skillStr.split("\\s*,\\s*"));
   }


   public String idListToString(final List<Long> list) {
      // Null and empty lists both give an empty string, which idStringToList turns back into an
      // empty list.
      if (list == null || list.size() == 0) return "";
      StringBuilder string = new StringBuilder();
      Iterator it = list.iterator();
      while (it.hasNext()) {
         // Each id is followed by ", ". For [3, 7] the builder holds "3, 7, ", and the final
         // substring drops the last two characters to give "3, 7".
         string.append(((Long) it.next()).longValue()).append(", ");
      }
      return string.substring(0, string.length() - 2);
   }

   public List<Long> idStringToList(final String idStr) {
      // This uses the same comma pattern as skillStringToArray, so both "3, 7" and "3,7" split
      // into two pieces.
      String[] idStrings = idStr.split("\\s*,\\s*");
      List<Long> ids = new ArrayList<>();
      for (String idString : idStrings) {
         // A piece that fails to parse is skipped rather than aborting the read; for an empty
         // string the single empty piece fails, so the result is an empty list.
         try {
            Long id = Long.parseLong(idString);
            ids.add(id);
         } catch (Exception ex) {
            // Ignore
         }
      }
      return ids;
   }
}
