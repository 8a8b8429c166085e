/*
 * Maps Alarm objects to and from the messages table, which holds alarm content, location, target,
 * report, video chat and acknowledgement-count fields. BuildContentValues writes one column per
 * field, turns booleans into 1 or 0, stores only the key of a linked AlarmAcknowledgement and
 * packs the report status-name map into one text column. parseCursor creates an Alarm from the
 * current cursor row and then calls populate, which reads the same columns back, restores booleans
 * by comparing with 1 and unpacks the status-name string into a new HashMap. SQL_CREATE_TABLE,
 * BuildContentValues and populate must name the same columns, because a column missing from the
 * cursor makes getColumnIndex return -1 and the read fail.
 */
package eu.valtavik.sapporo.data.database;

import android.content.ContentValues;
import android.database.Cursor;

import eu.valtavik.sapporo.data.Alarm;
import eu.valtavik.sapporo.data.AlarmAcknowledgement;

import java.util.HashMap;
import java.util.Map;

/**
 * Table for Alarm data.
 * 
 */
public class AlarmTable extends DatabaseTable<Alarm> {

	/**
	 * The stored table name is messages, not alarms, and getTableName returns this value.
	 */
	static final String TABLE_NAME = "messages";
	
	// Alarm column table names.
	static final String COLUMN_PARENT_ID = "parent_id";
	static final String COLUMN_ROOT_PARENT_ID = "root_parent_id";
	static final String COLUMN_ICON = "icon";
	static final String COLUMN_ALARM_LEVEL = "alarm_level";
	static final String COLUMN_SENDER = "sender";
	static final String COLUMN_LOCATIONLESS = "locationless";
	static final String COLUMN_CHAT_STATUS="chat_status";
	static final String COLUMN_LAT = "lat";
	static final String COLUMN_LON = "lon";
	static final String COLUMN_RADIUS = "radius";
	static final String COLUMN_SENT_TIME = "sent_time";
	static final String COLUMN_ENCRYPTED = "encrypted";
	static final String COLUMN_CHILD_COUNT = "child_count";
	static final String COLUMN_TITLE = "title";
	static final String COLUMN_DESCRIPTION = "description";
	static final String COLUMN_DIRECTIONS = "directions";
	static final String COLUMN_RESPONSE_PRIVILEGES = "response_privileges";

	/**
	 * Holds the id of the linked alarm_acknowledgements row, and the foreign-key clause for it is
	 * appended at the end of SQL_CREATE_TABLE.
	 */
	static final String COLUMN_FK_ACK = "fk_ack";
	static final String COLUMN_TARGET_LAT = "target_lat";
	static final String COLUMN_TARGET_LON = "target_lon";
	static final String COLUMN_TARGET_RADIUS = "target_radius";
	static final String COLUMN_TARGET_ADDRESS = "target_address";
	static final String COLUMN_TARGET_NAME = "target_name";
	static final String COLUMN_TARGET_ZIPCODE = "target_zipcode";
	static final String COLUMN_TARGET_CITY = "target_city";
	static final String COLUMN_TARGET_ENABLED = "target_enabled";
	static final String COLUMN_TARGET_URL = "target_url";
	static final String COLUMN_SMS = "sms";
	static final String COLUMN_REPORT_NAME = "report_name";
	static final String COLUMN_REPORT_URL = "report_url";
	static final String COLUMN_REPORT_PACKAGE_STATUS = "report_package_status";
	static final String COLUMN_REPORT_PACKAGE_STATUS_NAMES = "report_package_status_names";
	static final String COLUMN_REPORT_DEADLINE = "report_deadline";
	static final String COLUMN_IS_REPORT_READONLY = "is_report_readonly";
	static final String COLUMN_VIDEOCHAT_ROOM = "videochat_room";
	static final String COLUMN_VIDEOCHAT_BACKEND = "videochat_backend";
	static final String COLUMN_AUTO_DOWNLOAD_ATTACHMENTS = "auto_download_attachments";
	static final String COLUMN_HIDE_RESPONSES = "hide_responses";
	static final String COLUMN_NO_RESPONSE_ACK_COUNT = "no_response_ack_count";
	static final String COLUMN_NOK_ACK_COUNT = "nok_ack_count";
	static final String COLUMN_SENT_ACK_COUNT = "sent_ack_count";
	static final String COLUMN_OK_ACK_COUNT = "ok_ack_count";
	static final String COLUMN_MESSAGE_ACK_COUNT = "message_ack_count";
	static final String COLUMN_NOT_SENT_ACK_COUNT = "not_sent_ack_count";
	static final String COLUMN_NA_ACK_COUNT = "na_ack_count";
	static final String COLUMN_ACK_COUNT_TIMESTAMP = "ack_count_timestamp";
	
	static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS "+TABLE_NAME;
	/**
	 * The makeForeignKey clause comes last, after every column definition, because SQLite requires
	 * table constraints to follow the column list.
	 */
	static final String SQL_CREATE_TABLE = "CREATE TABLE "+TABLE_NAME+" ("
	+"id INTEGER PRIMARY KEY NOT NULL,"
	+"company_id INTEGER, "
	+COLUMN_PARENT_ID+" INTEGER, "
	+COLUMN_ROOT_PARENT_ID+" INTEGER, "
	+COLUMN_ICON+" TEXT, "
	+COLUMN_ALARM_LEVEL+" INTEGER, "
	+COLUMN_SENDER+" TEXT, "
	+COLUMN_LOCATIONLESS+" INTEGER, "
	+COLUMN_CHAT_STATUS+" TEXT, "
	+COLUMN_LAT+" REAL, "
	+COLUMN_LON+" REAL, "
	+COLUMN_RADIUS+" REAL, "
	+COLUMN_SENT_TIME+" INTEGER, "
	+COLUMN_ENCRYPTED+" INTEGER, "
	+COLUMN_CHILD_COUNT+" INTEGER, "
	+COLUMN_TITLE+" TEXT, "
	+COLUMN_DESCRIPTION+" TEXT, "
	+COLUMN_DIRECTIONS+" TEXT, "
	+COLUMN_RESPONSE_PRIVILEGES+" INTEGER, "
	+COLUMN_FK_ACK+" INTEGER, "
	+COLUMN_TARGET_LAT+" REAL, "
	+COLUMN_TARGET_LON+" REAL, "
	+COLUMN_TARGET_RADIUS+" REAL, "
	+COLUMN_TARGET_ADDRESS+" TEXT, "
	+COLUMN_TARGET_NAME+" TEXT, "
	+COLUMN_TARGET_CITY+" TEXT, "
	+COLUMN_TARGET_ZIPCODE+" TEXT, "
	+COLUMN_TARGET_ENABLED+" INTEGER, "
	+COLUMN_TARGET_URL+" TEXT, "
	+COLUMN_SMS+" INTEGER, "
	+COLUMN_REPORT_NAME+" TEXT, "
	+COLUMN_REPORT_URL+" TEXT, "
	+COLUMN_REPORT_PACKAGE_STATUS+" INTEGER, "
	+COLUMN_REPORT_PACKAGE_STATUS_NAMES+" TEXT, "
	+COLUMN_REPORT_DEADLINE+" INTEGER, "
	+COLUMN_IS_REPORT_READONLY+" INTEGER, "
	+COLUMN_VIDEOCHAT_ROOM+" TEXT, "
	+COLUMN_VIDEOCHAT_BACKEND+" TEXT, "
	+COLUMN_AUTO_DOWNLOAD_ATTACHMENTS+" INTEGER, "
	+COLUMN_HIDE_RESPONSES+" INTEGER, "
	+COLUMN_NO_RESPONSE_ACK_COUNT+" INTEGER, "
	+COLUMN_NOK_ACK_COUNT+" INTEGER, "
	+COLUMN_SENT_ACK_COUNT+" INTEGER, "
	+COLUMN_OK_ACK_COUNT+" INTEGER, "
	+COLUMN_MESSAGE_ACK_COUNT+" INTEGER, "
	+COLUMN_NOT_SENT_ACK_COUNT+" INTEGER, "
	+COLUMN_NA_ACK_COUNT+" INTEGER, "
	+COLUMN_ACK_COUNT_TIMESTAMP+" INTEGER, "
	//Foreign Key on Acknowledgement
	+ makeForeignKey(COLUMN_FK_ACK, AlarmAcknowledgementTable.TABLE_NAME,"id")
	+ ");";
	
	
	/**
	 * Copies the mapped fields into values under their column names; id and company_id are not
	 * written here.
	 */
	@Override
	protected void BuildContentValues(Alarm object, ContentValues values) {
		values.put(COLUMN_PARENT_ID, object.getParent_id());
		values.put(COLUMN_ROOT_PARENT_ID, object.getRoot_parent_id());
		values.put(COLUMN_ICON, object.getIcon());
		values.put(COLUMN_ALARM_LEVEL, object.getAlarm_level());
		values.put(COLUMN_SENDER, object.getSender());
		// Booleans are written as 1 or 0 so that populate can recover them with an == 1 test.
		values.put(COLUMN_LOCATIONLESS, object.isLocationless()?1:0);
		values.put(COLUMN_CHAT_STATUS, object.getChatStatus());
		values.put(COLUMN_LAT, object.getLat());
		values.put(COLUMN_LON, object.getLon());
		values.put(COLUMN_RADIUS, object.getRadius());
		values.put(COLUMN_SENT_TIME, object.getSent_time());
		values.put(COLUMN_ENCRYPTED, object.isEncrypted()?1:0);
		values.put(COLUMN_CHILD_COUNT, object.getChild_count());
		values.put(COLUMN_TITLE, object.getTitle());
		values.put(COLUMN_DESCRIPTION, object.getDescription());
		values.put(COLUMN_DIRECTIONS, object.getDirections());
		values.put(COLUMN_RESPONSE_PRIVILEGES, object.isResponse_privileges()?1:0);
		

		// Only the acknowledgement's id is stored, not its fields. With no acknowledgement
		// attached, the fk_ack key is left out of values entirely rather than put as NULL.
		AlarmAcknowledgement ackOBJ = object.getAck();
		if (ackOBJ != null){
			values.put(COLUMN_FK_ACK,ackOBJ.getId());			
		}
		
		values.put(COLUMN_TARGET_LAT,object.getTarget_lat());
		values.put(COLUMN_TARGET_LON,object.getTarget_lon());
		values.put(COLUMN_TARGET_RADIUS,object.getTarget_radius());
		values.put(COLUMN_TARGET_ADDRESS,object.getTarget_address());
		values.put(COLUMN_TARGET_NAME,object.getTargetName());
		values.put(COLUMN_TARGET_ZIPCODE,object.getTarget_zipcode());
		values.put(COLUMN_TARGET_CITY,object.getTarget_city());
		values.put(COLUMN_TARGET_ENABLED,object.isTarget_enabled()?1:0);
		values.put(COLUMN_TARGET_URL,object.getTargetUrl());
		values.put(COLUMN_SMS, object.isSms()?1:0);
		values.put(COLUMN_REPORT_NAME, object.getReport_name());
		values.put(COLUMN_REPORT_URL,object.getReport_url());
		values.put(COLUMN_REPORT_PACKAGE_STATUS,object.getReport_package_status());
		values.put(COLUMN_REPORT_DEADLINE,object.getReportDeadline());
		// Unlike the other flags, this one is put as a Boolean. Android's SQLite binding stores it
		// as 1 or 0, which populate reads with getLong and compares with 1.
		values.put(COLUMN_IS_REPORT_READONLY,object.isReportReadOnly());
		values.put(COLUMN_VIDEOCHAT_ROOM,object.getVideoCallRoom());
		values.put(COLUMN_VIDEOCHAT_BACKEND,object.getVideoCallBackend());
		values.put(COLUMN_AUTO_DOWNLOAD_ATTACHMENTS,object.isAutoDownloadAttachments()?1:0);
		values.put(COLUMN_HIDE_RESPONSES,object.isHideResponses()?1:0);
		values.put(COLUMN_NO_RESPONSE_ACK_COUNT, object.getNoResponseAckCount());
		values.put(COLUMN_NOK_ACK_COUNT, object.getNokAckCount());
		values.put(COLUMN_SENT_ACK_COUNT, object.getSentAckCount());
		values.put(COLUMN_OK_ACK_COUNT, object.getOkAckCount());
		values.put(COLUMN_MESSAGE_ACK_COUNT, object.getMessageAckCount());
		values.put(COLUMN_NOT_SENT_ACK_COUNT, object.getNotSentAckCount());
		values.put(COLUMN_NA_ACK_COUNT, object.getNaAckCount());
		values.put(COLUMN_ACK_COUNT_TIMESTAMP, object.getAckCountTimestamp());
		
		// Serialized as key:;:value pairs joined by ;:;
		StringBuilder statusNamesBuilder = new StringBuilder();
		// Expects a non-null map, and entries are written in the map's iteration order. A null
		// value is appended as the text null. Keys and values must not contain either separator,
		// or populate will split them wrongly. Example: {"1"="Open", "2"="Done"} becomes
		// 1:;:Open;:;2:;:Done, with the entries in either order.
		Map<String,String> statusNames = object.getReport_package_status_names();
		for (String key: statusNames.keySet()){
			// The separator goes only between entries, so the string never starts or ends with
			// ;:;.
			if (statusNamesBuilder.length()!=0){
				statusNamesBuilder.append(";:;");
			}
			statusNamesBuilder.append(key);
			statusNamesBuilder.append(":;:");
			statusNamesBuilder.append(statusNames.get(key));
		}
		// An empty map stores an empty string rather than NULL, which matters because populate
		// calls length() on this column.
		values.put(COLUMN_REPORT_PACKAGE_STATUS_NAMES, statusNamesBuilder.toString());
	}
	
	/**
	 * Builds the Alarm through its cursor constructor and then fills the columns handled here
	 * through populate. Because populate is public, it can also refresh an existing instance from
	 * a row.
	 */
	@Override
	public Alarm parseCursor(Cursor cursor) {
		Alarm m = new Alarm(cursor);
		populate(cursor,m);
		return m;
	}

	/**
	 * Reads each column by name through getColumnIndex, so the column order in the query does not
	 * matter. Every column named here must still be present in the cursor.
	 */
	@Override
	public void populate(Cursor cursor, Alarm object) {
		object.setParent_id(cursor.getLong(cursor.getColumnIndex(COLUMN_PARENT_ID)));
		object.setRoot_parent_id(cursor.getLong(cursor.getColumnIndex(COLUMN_ROOT_PARENT_ID)));
		object.setIcon(cursor.getString(cursor.getColumnIndex(COLUMN_ICON)));
		object.setAlarm_level(cursor.getInt(cursor.getColumnIndex(COLUMN_ALARM_LEVEL)));
		object.setSender(cursor.getString(cursor.getColumnIndex(COLUMN_SENDER)));
		object.setLocationless(cursor.getInt(cursor.getColumnIndex(COLUMN_LOCATIONLESS))==1);
		object.setChatStatus(cursor.getString(cursor.getColumnIndex(COLUMN_CHAT_STATUS)));
		object.setLat(cursor.getDouble(cursor.getColumnIndex(COLUMN_LAT)));
		object.setLon(cursor.getDouble(cursor.getColumnIndex(COLUMN_LON)));
		object.setRadius(cursor.getDouble(cursor.getColumnIndex(COLUMN_RADIUS)));
		object.setSent_time(cursor.getLong(cursor.getColumnIndex(COLUMN_SENT_TIME)));
		object.setEncrypted(cursor.getInt(cursor.getColumnIndex(COLUMN_ENCRYPTED))==1);
		object.setChild_count(cursor.getInt(cursor.getColumnIndex(COLUMN_CHILD_COUNT)));
		object.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_TITLE)));
		object.setDescription(cursor.getString(cursor.getColumnIndex(COLUMN_DESCRIPTION)));
		object.setDirections(cursor.getString(cursor.getColumnIndex(COLUMN_DIRECTIONS)));
		object.setResponse_privileges(cursor.getInt(cursor.getColumnIndex(COLUMN_RESPONSE_PRIVILEGES))==1);
		
		
		// fk_ack has no value when no acknowledgement was attached on save. The isNull check skips
		// that case, so the object's ack key is left as it was instead of being set from the NULL
		// column. Only the key is restored here, not the AlarmAcknowledgement object itself.
		int columnIndex =  cursor.getColumnIndex(COLUMN_FK_ACK);
		if(!cursor.isNull(columnIndex))
			object.setAck_fk(cursor.getLong(columnIndex));
		
		object.setTarget_lat(cursor.getDouble(cursor.getColumnIndex(COLUMN_TARGET_LAT)));
		object.setTarget_lon(cursor.getDouble(cursor.getColumnIndex(COLUMN_TARGET_LON)));
		object.setTarget_radius(cursor.getFloat(cursor.getColumnIndex(COLUMN_TARGET_RADIUS)));
		object.setTarget_address(cursor.getString(cursor.getColumnIndex(COLUMN_TARGET_ADDRESS)));
		object.setTargetName(cursor.getString(cursor.getColumnIndex(COLUMN_TARGET_NAME)));
		object.setTarget_zipcode(cursor.getString(cursor.getColumnIndex(COLUMN_TARGET_ZIPCODE)));
		object.setTarget_city(cursor.getString(cursor.getColumnIndex(COLUMN_TARGET_CITY)));
		object.setTarget_enabled(cursor.getInt(cursor.getColumnIndex(COLUMN_TARGET_ENABLED))==1);
		object.setTargetUrl(cursor.getString(cursor.getColumnIndex(COLUMN_TARGET_URL)));
		object.setSms(cursor.getInt(cursor.getColumnIndex(COLUMN_SMS))==1);
		object.setReport_name(cursor.getString(cursor.getColumnIndex(COLUMN_REPORT_NAME)));
		object.setReport_url(cursor.getString(cursor.getColumnIndex(COLUMN_REPORT_URL)));
		object.setReport_package_status(cursor.getInt(cursor.getColumnIndex(COLUMN_REPORT_PACKAGE_STATUS)));
		object.setReportDeadline(cursor.getLong(cursor.getColumnIndex(COLUMN_REPORT_DEADLINE)));
		object.setReportReadonly(cursor.getLong(cursor.getColumnIndex(COLUMN_IS_REPORT_READONLY))==1);
		object.setVideoCallRoom(cursor.getString(cursor.getColumnIndex(COLUMN_VIDEOCHAT_ROOM)));
		object.setVideoCallBackend(cursor.getString(cursor.getColumnIndex(COLUMN_VIDEOCHAT_BACKEND)));
		object.setAutoDownloadAttachments(cursor.getInt(cursor.getColumnIndex(COLUMN_AUTO_DOWNLOAD_ATTACHMENTS))==1);
		object.setHideResponses(cursor.getInt(cursor.getColumnIndex(COLUMN_HIDE_RESPONSES))==1);
		object.setNoResponseAckCount(cursor.getInt(cursor.getColumnIndex(COLUMN_NO_RESPONSE_ACK_COUNT)));
		object.setNokAckCount(cursor.getInt(cursor.getColumnIndex(COLUMN_NOK_ACK_COUNT)));
		object.setSentAckCount(cursor.getInt(cursor.getColumnIndex(COLUMN_SENT_ACK_COUNT)));
		object.setOkAckCount(cursor.getInt(cursor.getColumnIndex(COLUMN_OK_ACK_COUNT)));
		object.setMessageAckCount(cursor.getInt(cursor.getColumnIndex(COLUMN_MESSAGE_ACK_COUNT)));
		object.setNotSentAckCount(cursor.getInt(cursor.getColumnIndex(COLUMN_NOT_SENT_ACK_COUNT)));
		object.setNaAckCount(cursor.getInt(cursor.getColumnIndex(COLUMN_NA_ACK_COUNT)));
		object.setAckCountTimestamp(cursor.getLong(cursor.getColumnIndex(COLUMN_ACK_COUNT_TIMESTAMP)));
		// A fresh HashMap is built on every read, so the object never shares its status-name map
		// with an earlier load.
		Map<String,String> statusNames = new HashMap<String,String>();
		String statusNamesString = cursor.getString(cursor.getColumnIndex(COLUMN_REPORT_PACKAGE_STATUS_NAMES));
		// An empty string means an empty map was saved; skipping the split leaves the new map
		// empty.
		if (statusNamesString.length()>0 ){
			// String.split takes a regular expression, but ;:; and :;: contain no regex
			// metacharacters and so match literally. Example: 1:;:Open;:;2:;:Done splits into the
			// pieces 1:;:Open and 2:;:Done.
			String[] keyValues = statusNamesString.split(";:;");
			for (String keyValue:keyValues){
				String[] keyAndValue = keyValue.split(":;:");
				// Pieces that do not split into exactly two parts are dropped. For example, an
				// entry saved with an empty value, 1:;:, splits to just 1 because split discards
				// trailing empty strings, so that key is lost. A repeated key keeps the later
				// value.
				if (keyAndValue.length==2){					
					statusNames.put(keyAndValue[0], keyAndValue[1]);
				}
			}
		}
		object.setReport_package_status_names(statusNames);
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
