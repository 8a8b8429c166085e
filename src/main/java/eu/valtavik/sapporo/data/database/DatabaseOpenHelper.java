/*
 * Opens the application's SQLite database and keeps its schema in step with DATABASE_VERSION. A
 * new database gets every table in onCreate, built from the create commands of the table classes.
 * An older one is brought forward by onUpgrade, which runs each numbered step above the stored
 * version in ascending order. If any step throws, the listed tables are dropped and onCreate runs
 * again, so the data held in them is lost.
 */
package eu.valtavik.sapporo.data.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import timber.log.Timber;

public class DatabaseOpenHelper extends SQLiteOpenHelper {

	/**
	 * Must equal the highest upgradeVersion step. Raising it without adding a matching step moves
	 * existing databases to the new number with an unchanged schema.
	 */
	public static final int DATABASE_VERSION = 51;
	public static final String DATABASE_NAME = "secapp.db";

	public DatabaseOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * An empty body stops SQLiteOpenHelper from throwing on a version downgrade, and the existing
	 * tables stay as they are.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// setTransactionSuccessful is reached only when every CREATE statement succeeds, so a
		// failure rolls back the tables made so far. The exception is logged and not rethrown.
		db.beginTransaction();
		try {
			db.execSQL(new AlarmTable().getCreateTableCommand());
			db.execSQL(new AlarmAcknowledgementTable().getCreateTableCommand());
			db.execSQL(new AttachmentTable().getCreateTableCommand());
			db.execSQL(new UserTable().getCreateTableCommand());
			db.execSQL(new GroupTable().getCreateTableCommand());
			db.execSQL(new ChatTable().getCreateTableCommand());
			db.execSQL(new ChatMessageTable().getCreateTableCommand());
			db.execSQL(new MessageAcknowledgementTable().getCreateTableCommand());
			db.execSQL(new LocationsTable().getCreateTableCommand());
			db.execSQL(new SecondaryPhoneNumberTable().getCreateTableCommand());
			db.execSQL(new PreferenceDataTable().getCreateTableCommand());
			db.execSQL(new MessageAndChatPreferenceTable().getCreateTableCommand());
			db.execSQL(new ListCompanyTable().getCreateTableCommand());
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			Timber.e(e, "database creating failure");
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each threshold is the version its step brings the schema to, so every step newer than
		// oldVersion runs once and in order. For example, oldVersion 47 runs steps 48, 49, 50 and
		// 51. Any exception skips the remaining steps and goes to the destructive fallback.
		try {
			if (oldVersion < 40){
				upgradeVersion40(db);
			}
			if (oldVersion < 41){
				upgradeVersion41(db);
			}
			if (oldVersion < 42){
				upgradeVersion42(db);
			}
			if (oldVersion < 43){
				upgradeVersion43(db);
			}
			if (oldVersion < 44){
				upgradeVersion44(db);
			}
			if (oldVersion < 45){
				upgradeVersion45(db);
			}
			if (oldVersion < 46){
				upgradeVersion46(db);
			}
			if (oldVersion < 47){
				upgradeVersion47(db);
			}
			if (oldVersion < 48){
				upgradeVersion48(db);
			}
			if (oldVersion < 49){
				upgradeVersion49(db);
			}
			if (oldVersion < 50){
				upgradeVersion50(db);
			}
			if (oldVersion < 51){
				upgradeVersion51(db);
			}
		} catch (Exception e) {
			Timber.w(e, "db migration failure");
			this.fallBackToDestructiveMigration(db);
		}
	}

	/**
	 * Drops the tables named below with DROP TABLE IF EXISTS, so a table missing on an old schema
	 * causes no error, and then rebuilds through onCreate. A failure here is caught and logged, so
	 * onUpgrade returns normally either way.
	 */
	private void fallBackToDestructiveMigration(SQLiteDatabase db) {
		try {
			db.execSQL(new AlarmTable().getDropTableCommand());
			db.execSQL(new AlarmAcknowledgementTable().getDropTableCommand());
			db.execSQL(new MessageAcknowledgementTable().getDropTableCommand());
			db.execSQL(new AttachmentTable().getDropTableCommand());

			db.execSQL(new SecondaryPhoneNumberTable().getDropTableCommand());

			db.execSQL(new UserTable().getDropTableCommand());
			db.execSQL(new GroupTable().getDropTableCommand());
			db.execSQL(new ChatTable().getDropTableCommand());
			db.execSQL(new ChatMessageTable().getDropTableCommand());

			//locations
			db.execSQL(new LocationsTable().getDropTableCommand());

			//new tables
			db.execSQL(new ListCompanyTable().getDropTableCommand());
			db.execSQL(new MessageAndChatPreferenceTable().getDropTableCommand());

			onCreate(db);
		} catch (Exception e) {
			Timber.e("cant even destroy db");
		}
	}

	private void upgradeVersion51(SQLiteDatabase db) {
		String addThreadColor = "ALTER TABLE chat_messages ADD COLUMN thread_color TEXT";
		db.execSQL(addThreadColor);
	}

	/**
	 * Existing chat_messages rows get thread 0. Step 51 then adds thread_color with no default, so
	 * those rows read NULL there.
	 */
	private void upgradeVersion50(SQLiteDatabase db) {
		String addThreadColumn = "ALTER TABLE chat_messages ADD COLUMN thread INTEGER DEFAULT 0 ";
		db.execSQL(addThreadColumn);
	}

	private void upgradeVersion49(SQLiteDatabase db) {
		// Uses the ChatTable constants so the added column has the same name that SQL_CREATE_TABLE
		// uses on new databases; existing chats get a limit of 0.
		String addMessageTimeLimit = "ALTER TABLE " + ChatTable.TABLE_NAME + " ADD COLUMN " + ChatTable.COLUMN_MESSAGE_TIME_LIMIT + " INTEGER DEFAULT 0 ";
		db.execSQL(addMessageTimeLimit);
	}

	private void upgradeVersion48(SQLiteDatabase db) {
		String addDateTimeDeadline = "ALTER TABLE messages ADD COLUMN report_deadline INTEGER DEFAULT 0 ";
		String addIsReportReadonly = "ALTER TABLE messages ADD COLUMN is_report_readonly INTEGER DEFAULT 0 ";
		// Existing messages rows get -1 in na_ack_count, unlike the 0 used for the other count
		// columns added here and in step 47.
		String addNaRoleCount = "ALTER TABLE messages ADD COLUMN na_ack_count INTEGER DEFAULT -1 ";
		db.execSQL(addDateTimeDeadline);
		db.execSQL(addIsReportReadonly);
		db.execSQL(addNaRoleCount);
	}

	/**
	 * One statement per column, because SQLite's ADD COLUMN adds a single column each time.
	 * Existing rows read 0 in all seven columns.
	 */
	private void upgradeVersion47(SQLiteDatabase db) {
		String addUnreadReceiverCount = "ALTER TABLE messages ADD COLUMN no_response_ack_count INTEGER DEFAULT 0 ";
		String addNegativeAckCount = "ALTER TABLE messages ADD COLUMN nok_ack_count INTEGER DEFAULT 0 ";
		String addSentAckCount = "ALTER TABLE messages ADD COLUMN sent_ack_count INTEGER DEFAULT 0 ";
		String addPositiveAckCount = "ALTER TABLE messages ADD COLUMN ok_ack_count INTEGER DEFAULT 0 ";
		String addTotalMessageCount = "ALTER TABLE messages ADD COLUMN message_ack_count INTEGER DEFAULT 0 ";
		String addNotProcessedAckCount = "ALTER TABLE messages ADD COLUMN not_sent_ack_count INTEGER DEFAULT 0 ";
		String addAckCountTimestamp = "ALTER TABLE messages ADD COLUMN ack_count_timestamp INTEGER DEFAULT 0 ";
		db.execSQL(addUnreadReceiverCount);
		db.execSQL(addNegativeAckCount);
		db.execSQL(addSentAckCount);
		db.execSQL(addPositiveAckCount);
		db.execSQL(addTotalMessageCount);
		db.execSQL(addNotProcessedAckCount);
		db.execSQL(addAckCountTimestamp);
	}

	private void upgradeVersion46(SQLiteDatabase db) {
		final String ADD_HIDE_RESPONSES = "ALTER TABLE messages ADD COLUMN hide_responses INTEGER DEFAULT 0 ";
		db.execSQL(ADD_HIDE_RESPONSES);
	}

	private void upgradeVersion45(SQLiteDatabase db) {
		final String ADD_ENCRYPTED = "ALTER TABLE preference_datas ADD COLUMN encrypted INTEGER DEFAULT 0 ";
		db.execSQL(ADD_ENCRYPTED);
	}



	private void upgradeVersion44(SQLiteDatabase db) {
		final String ADD_TARGET_NAME = "ALTER TABLE messages ADD COLUMN target_name TEXT";
		db.execSQL(ADD_TARGET_NAME);
	}

	private void upgradeVersion43(SQLiteDatabase db) {
		final String ADD_DOCUMENTATION_ENABLED = "ALTER TABLE " + ListCompanyTable.TABLE_NAME + " ADD COLUMN " + ListCompanyTable.COLUMN_DOCUMENTATION_ENABLED + " INTEGER DEFAULT 0 ";
		db.execSQL(ADD_DOCUMENTATION_ENABLED);
	}

	private void upgradeVersion42(SQLiteDatabase db) {
		final String ADD_CHAT_ALIAS = "ALTER TABLE chat_messages ADD COLUMN chat_alias TEXT";
		db.execSQL(ADD_CHAT_ALIAS);
	}

	private void upgradeVersion41(SQLiteDatabase db) {
		final String ADD_CHAT_ALIAS = "ALTER TABLE message_acknowledgements ADD COLUMN chat_alias TEXT";
		final String ADD_RECIPENT_WITH_ALIAS = "ALTER TABLE message_acknowledgements ADD COLUMN recipent_with_alias TEXT";
		db.execSQL(ADD_CHAT_ALIAS);
		db.execSQL(ADD_RECIPENT_WITH_ALIAS);
	}

	/**
	 * This step creates two whole tables before adding columns. ListCompanyTable's command uses IF
	 * NOT EXISTS, so that part does not fail when list_companies is already there.
	 */
	private void upgradeVersion40(SQLiteDatabase db){
		db.execSQL(new MessageAndChatPreferenceTable().getCreateTableCommand());
		db.execSQL(new ListCompanyTable().getCreateTableCommand());

		final String ADD_CONTENTS_COLUMN = "ALTER TABLE messages ADD COLUMN auto_download_attachments INTEGER DEFAULT 0";
		final String ADD_NOTICED_COLUMN = "ALTER TABLE " + ChatTable.TABLE_NAME + " ADD COLUMN " + ChatTable.COLUMN_AUTO_DOWNLOAD_ATTACHMENTS + " INTEGER DEFAULT 0";
		db.execSQL(ADD_CONTENTS_COLUMN);
		db.execSQL(ADD_NOTICED_COLUMN);
	}
}
