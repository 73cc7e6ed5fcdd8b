/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.DatabaseUtils (its native libraries don't
 * load in a JVM). InsertHelper collects the bound values of a row and hands the row on to the
 * stand-in's SQLiteDatabase.insert, which is android.database.sqlite's.
 */
package net.sqlcipher;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

public class DatabaseUtils {

	public static class InsertHelper {

		private final SQLiteDatabase mDb;
		private final String mTableName;
		private ArrayList<String> mColumns;
		private ContentValues mValues;

		public InsertHelper(SQLiteDatabase db, String tableName) {
			mDb = db;
			mTableName = tableName;
		}

		/**
		 * Columns are numbered from 1 in the table's order, as SQLCipher's insert statement binds
		 * them.
		 */
		public int getColumnIndex(String key) {
			if (mColumns == null) {
				mColumns = new ArrayList<String>();
				Cursor cursor = mDb.rawQuery("PRAGMA table_info(" + mTableName + ")", null);
				try {
					int nameIndex = cursor.getColumnIndexOrThrow("name");
					while (cursor.moveToNext()) {
						mColumns.add(cursor.getString(nameIndex));
					}
				} finally {
					cursor.close();
				}
			}
			int index = mColumns.indexOf(key);
			if (index < 0) {
				throw new IllegalArgumentException("column '" + key + "' is invalid");
			}
			return index + 1;
		}

		public void prepareForInsert() {
			mValues = new ContentValues();
		}

		public void bind(int index, long value) {
			mValues.put(mColumns.get(index - 1), value);
		}

		public void bind(int index, String value) {
			if (value == null) {
				mValues.putNull(mColumns.get(index - 1));
			} else {
				mValues.put(mColumns.get(index - 1), value);
			}
		}

		public long execute() {
			long rowId = mDb.insert(mTableName, null, mValues);
			mValues = null;
			return rowId;
		}

		public void close() {
			mColumns = null;
			mValues = null;
		}
	}
}
