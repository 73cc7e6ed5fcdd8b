/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteOpenHelper. SQLCipher's native
 * libraries don't load in a JVM, so the database is opened by android.database.sqlite's
 * SQLiteOpenHelper; the password is accepted and not used, and the hook, if any, is called each
 * time the database is opened.
 */
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {

	private final SQLiteDatabaseHook mHook;
	private final OpenHelper mHelper;
	private SQLiteDatabase mDatabase;

	public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		this(context, name, factory, version, null);
	}

	public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version, SQLiteDatabaseHook hook) {
		mHook = hook;
		mHelper = new OpenHelper(context, name, version);
	}

	public synchronized SQLiteDatabase getWritableDatabase(String password) {
		return wrap(mHelper.getWritableDatabase());
	}

	public synchronized SQLiteDatabase getReadableDatabase(String password) {
		return wrap(mHelper.getReadableDatabase());
	}

	public synchronized void close() {
		mHelper.close();
		mDatabase = null;
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
		if (mDatabase == null || mDatabase.getDatabase() != db) {
			mDatabase = new SQLiteDatabase(db);
		}
		return mDatabase;
	}

	private class OpenHelper extends android.database.sqlite.SQLiteOpenHelper {

		OpenHelper(Context context, String name, int version) {
			super(context, name, null, version);
		}

		@Override
		public void onConfigure(android.database.sqlite.SQLiteDatabase db) {
			if (mHook != null) {
				SQLiteDatabase database = wrap(db);
				mHook.preKey(database);
				mHook.postKey(database);
			}
		}

		@Override
		public void onCreate(android.database.sqlite.SQLiteDatabase db) {
			SQLiteOpenHelper.this.onCreate(wrap(db));
		}

		@Override
		public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
			SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
		}
	}
}
