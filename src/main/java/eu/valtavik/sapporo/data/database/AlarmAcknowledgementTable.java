/*
 * Maps AlarmAcknowledgement objects to and from rows of the alarm_acknowledgements table.
 * BuildContentValues flattens an object into ContentValues. parseCursor builds an object from the
 * current cursor row and hands it to populate, which reverses that mapping column by column.
 * Booleans are stored as integers, and the acknowledged flag keeps three states so an unset answer
 * survives a round trip.
 */
package eu.valtavik.sapporo.data.database;

import android.content.ContentValues;
import android.database.Cursor;

import eu.valtavik.sapporo.data.AlarmAcknowledgement;

/**
 * Table for Alarm acknowledgements.
 * 
 */
public class AlarmAcknowledgementTable extends
		DatabaseTable<AlarmAcknowledgement> {

	public static final String TABLE_NAME = "alarm_acknowledgements";
	
	static final String COLUMN_ACKNOWLEDGED = "acknowledged";
	static final String COLUMN_MESSAGE = "message";
	static final String COLUMN_READ = "read";
	static final String COLUMN_TIME_ACKNOWLEDGED = "time_acknowledged";
	static final String COLUMN_RECEIVED = "received";

	/**
	 * The id and company_id columns are declared here, but BuildContentValues does not write them
	 * and populate does not read them.
	 */
	static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
			+"id INTEGER PRIMARY KEY NOT NULL,"
			+ "company_id INTEGER, "
			+ COLUMN_ACKNOWLEDGED + " INTEGER, "
			+ COLUMN_MESSAGE + " TEXT, "
			+ COLUMN_READ + " INTEGER, "
			+ COLUMN_TIME_ACKNOWLEDGED + " INTEGER, "
			+ COLUMN_RECEIVED + " INTEGER );";

	static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS "+TABLE_NAME;
	
	@Override
	protected void BuildContentValues(AlarmAcknowledgement object,
			ContentValues values) {
		// Tri-state: null is stored as -1, false as 0, true as 1
		Boolean acknowledged = object.getAcknowledged();
		int val = acknowledged == null?-1:acknowledged?1:0;
		values.put(COLUMN_ACKNOWLEDGED,val);
		
		
		values.put(COLUMN_MESSAGE,object.getMessage());
		values.put(COLUMN_READ,object.isRead()?1:0);
		values.put(COLUMN_TIME_ACKNOWLEDGED,object.getTime_acknowledged());
		values.put(COLUMN_RECEIVED,object.isReceived()?1:0);
		
	}

	@Override
	public AlarmAcknowledgement parseCursor(Cursor cursor) {
		AlarmAcknowledgement m = new AlarmAcknowledgement(cursor);
		populate(cursor,m);
		
		return m;
	}

	@Override
	public void populate(Cursor cursor, AlarmAcknowledgement object) {
		
		// Decodes the tri-state written by BuildContentValues. A stored value other than -1, 0 or
		// 1 matches no case and leaves the object's acknowledged value as it was.
		int ie =  cursor.getColumnIndex(COLUMN_ACKNOWLEDGED);
		int id = cursor.getInt(ie);
		switch(id){
		case -1:
			object.setAcknowledged(null);
		break;
		case 0:
			object.setAcknowledged(false);
			break;
		case 1:
			object.setAcknowledged(true);
			break;
		}
		object.setMessage( cursor.getString( cursor.getColumnIndex(COLUMN_MESSAGE)));
		// Only 1 counts as true, so 0 or any other integer reads back as false.
		object.setRead( cursor.getInt( cursor.getColumnIndex(COLUMN_READ))==1);
		object.setTime_acknowledged( cursor.getLong( cursor.getColumnIndex(COLUMN_TIME_ACKNOWLEDGED)));
		object.setReceived( cursor.getInt( cursor.getColumnIndex(COLUMN_RECEIVED))==1);
		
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
