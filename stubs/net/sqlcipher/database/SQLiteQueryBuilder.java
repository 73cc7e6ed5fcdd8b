/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteQueryBuilder (its native
 * libraries don't load in a JVM): each call is handed on to android.database.sqlite.SQLiteQueryBuilder.
 */
package net.sqlcipher.database;

import android.database.Cursor;

import java.util.Map;

public class SQLiteQueryBuilder {

	private final android.database.sqlite.SQLiteQueryBuilder mBuilder = new android.database.sqlite.SQLiteQueryBuilder();

	public void setTables(String inTables) {
		mBuilder.setTables(inTables);
	}

	public String getTables() {
		return mBuilder.getTables();
	}

	public void appendWhere(CharSequence inWhere) {
		mBuilder.appendWhere(inWhere);
	}

	public void setProjectionMap(Map<String, String> columnMap) {
		mBuilder.setProjectionMap(columnMap);
	}

	public Cursor query(SQLiteDatabase db, String[] projectionIn, String selection,
			String[] selectionArgs, String groupBy, String having, String sortOrder) {
		return mBuilder.query(db.getDatabase(), projectionIn, selection, selectionArgs, groupBy,
				having, sortOrder);
	}
}
