/*
 * Base for per-table mappers: each subclass names its table, supplies its create and drop SQL, and
 * converts one model type to and from rows. toContentValues and parseCursor are the shared entry
 * points.
 */
package eu.valtavik.sapporo.data.database;

import android.content.ContentValues;
import android.database.Cursor;

public abstract class DatabaseTable<T extends DatabaseClass> {

	public static final String COLUMN_ID         = "id";
	public static final String COLUMN_COMPANY_ID = "company_id";

	protected abstract void BuildContentValues(T object, ContentValues contentValues);

	/**
	 * id and company_id are put first, so BuildContentValues can overwrite or clear them. A null
	 * company id is stored as -1.
	 */
	public final ContentValues toContentValues(T object) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(COLUMN_ID, object.getId());
		contentValues.put(COLUMN_COMPANY_ID, object.getCompanyId());

		BuildContentValues(object, contentValues);

		return contentValues;
	}

	public abstract T parseCursor(Cursor cursor);

	public abstract void populate(Cursor cursor, T object);

	/**
	 * For example, ("fk_chat_message", "chat_messages", "id") gives FOREIGN KEY (fk_chat_message)
	 * REFERENCES chat_messages(id).
	 */
	protected static String makeForeignKey(String key, String foreignTable, String foreignKey) {
		return "FOREIGN KEY (" + key + ") REFERENCES " + foreignTable + "(" + foreignKey + ")";
	}

	public abstract String getTableName();
	public abstract String getCreateTableCommand();
	public abstract String getDropTableCommand();
	public String getPrimaryKeyColumn() { return COLUMN_ID; }
}
