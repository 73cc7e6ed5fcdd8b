/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase. SQLCipher's native
 * libraries are built for Android devices and don't load in a JVM, so every call is handed on to
 * android.database.sqlite; passwords are accepted and not used (nothing is encrypted).
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class SQLiteDatabase {

	/**
	 * Only named by SQLiteOpenHelper's constructor; the stand-in always uses the default cursors.
	 */
	public interface CursorFactory {
	}

	private final android.database.sqlite.SQLiteDatabase mDatabase;

	SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
		mDatabase = database;
	}

	android.database.sqlite.SQLiteDatabase getDatabase() {
		return mDatabase;
	}

	/**
	 * SQLCipher loads its native libraries here; there are none to load.
	 */
	public static void loadLibs(Context context) {
	}

	public void execSQL(String sql) {
		mDatabase.execSQL(sql);
	}

	public void execSQL(String sql, Object[] bindArgs) {
		mDatabase.execSQL(sql, bindArgs);
	}

	/**
	 * SQLCipher runs the statement without preparing it (used for its PRAGMAs); plain SQLite
	 * ignores PRAGMAs it doesn't know.
	 */
	public void rawExecSQL(String sql) {
		mDatabase.execSQL(sql);
	}

	/**
	 * SQLCipher re-keys the database here; the stand-in keeps no key.
	 */
	public void changePassword(String password) {
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return mDatabase.rawQuery(sql, selectionArgs);
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		return mDatabase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return mDatabase.insert(table, nullColumnHack, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return mDatabase.update(table, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return mDatabase.delete(table, whereClause, whereArgs);
	}

	public SQLiteStatement compileStatement(String sql) {
		return new SQLiteStatement(mDatabase.compileStatement(sql));
	}

	public void beginTransaction() {
		mDatabase.beginTransaction();
	}

	public void setTransactionSuccessful() {
		mDatabase.setTransactionSuccessful();
	}

	public void endTransaction() {
		mDatabase.endTransaction();
	}
}
