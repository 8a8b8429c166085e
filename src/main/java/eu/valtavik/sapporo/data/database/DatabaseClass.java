/*
 * Base for stored model objects: it holds the row id and an optional company id, reads them from a
 * cursor or a Parcel, and bases equality and the default where clause on the id.
 */
package eu.valtavik.sapporo.data.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

public abstract class DatabaseClass<T extends DatabaseClass> implements Parcelable {

	protected long id;
	protected Long company_id;

	protected DatabaseClass(Cursor cursor) {
		this.id = cursor.getLong(cursor.getColumnIndex(DatabaseTable.COLUMN_ID));
		// A NULL company_id column reads as null.
		int companyIdIndex = cursor.getColumnIndex(DatabaseTable.COLUMN_COMPANY_ID);
		this.company_id = cursor.isNull(companyIdIndex) ? null : cursor.getLong(companyIdIndex);
	}

	protected DatabaseClass(long id, Long company_id) {
		this.id = id;
		this.company_id = company_id;
	}

	/**
	 * Reads in the same order writeToParcel writes. A null company id is written as -1 through
	 * getCompanyId, so it comes back as -1 rather than null.
	 */
	protected DatabaseClass(Parcel in) {
		this.id = in.readLong();
		this.company_id = in.readLong();
	}

	public long getId() {
		return this.id;
	}

	public long getCompanyId() {
		if (company_id == null) {
			return -1L;
		} else {
			return company_id;
		}
	}

	public abstract DatabaseTable<T> table();

	protected abstract void customSave(SQLiteDatabase db, DatabaseHelper helper);

	protected abstract void afterRead(SQLiteDatabase db, DatabaseHelper helper);

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeLong(this.getCompanyId());
	}

	/**
	 * Two objects are equal only when they are the same class and share an id; company_id is not
	 * compared. hashCode folds the 64-bit id into an int the way Long.hashCode does.
	 */
	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == this.getClass() && ((DatabaseClass)o).id == this.id;
	}

	@Override
	public int hashCode() {
		return (int) (this.id ^ (this.id >>> 32));
	}

	/**
	 * For id 42 this gives id=42. Subclasses can change either part by overriding primaryKey or
	 * primaryKeyValue.
	 */
	public String whereClause() {
		return primaryKey() + "=" + primaryKeyValue();
	}

	public String primaryKey() {
		return DatabaseTable.COLUMN_ID;
	}

	public String primaryKeyValue() {
		return String.valueOf(this.id);
	}
}
