package com.tm.mms.TeleMessageClientApp.data.database;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.utils.TMCredentialsStore;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * An encrypted database opened with the key the app's start sets (getSQLinfo), with the re-keying
 * and migration the start and upgrades ask for. TMMsgDatabaseHelper and TMDatabaseHelper.
 */
public abstract class KeyedDatabaseHelper extends SQLiteOpenHelper {

	private static final String TAG = "KeyedDatabaseHelper";

	protected final Context _context;
	private final String _name;
	private final MigrateHook _hook;
	private String _key = null;

	/**
	 * Runs SQLCipher's migration of an older database format once, when the database is next
	 * opened (see insertCipherMigrateToDatabase).
	 */
	private static class MigrateHook implements SQLiteDatabaseHook {
		private boolean _migrate = false;

		@Override
		public void preKey(SQLiteDatabase database) {
		}

		@Override
		public void postKey(SQLiteDatabase database) {
			if (_migrate) {
				_migrate = false;
				database.rawExecSQL("PRAGMA cipher_migrate;");
			}
		}
	}

	protected KeyedDatabaseHelper(Context context, String name, int version) {
		this(context, name, version, new MigrateHook());
	}

	private KeyedDatabaseHelper(Context context, String name, int version, MigrateHook hook) {
		super(context, name, null, version, hook);
		_context = context;
		_name = name;
		_hook = hook;
	}

	/**
	 * Sets the key and opens the database with it (its tables are made on a fresh install); the
	 * app's start does so before the database is used. An empty key means the password kept in
	 * the credentials store.
	 */
	public void getSQLinfo(String key) {
		SQLiteDatabase.loadLibs(_context);
		_key = key;
		getWritableDatabase();
	}

	/**
	 * "" until getSQLinfo has set a key.
	 */
	private String password() {
		String password = _key;
		if (password != null && password.length() == 0) {
			password = TMCredentialsStore.getInstance().password(_context);
		}
		return password == null ? "" : password;
	}

	public SQLiteDatabase getWritableDatabase() {
		return getWritableDatabase(password());
	}

	public SQLiteDatabase getReadableDatabase() {
		return getReadableDatabase(password());
	}

	/**
	 * Re-keys the database with a new password.
	 */
	public synchronized void changeDataBasePassword(String password) {
		Log.d(TAG, "changeDataBasePassword " + _name);
		getWritableDatabase().changePassword(password);
		_key = password;
	}

	/**
	 * Replaces the database with a new, empty one opened with this password; for a database that
	 * was made without one.
	 */
	public synchronized void createNewDataBase(String password) {
		Log.d(TAG, "createNewDataBase " + _name);
		close();
		_context.deleteDatabase(_name);
		_key = password;
		getWritableDatabase();
	}

	/**
	 * Has SQLCipher migrate a database written by its earlier major version: the database is
	 * reopened, and migrated just after it is keyed.
	 */
	public synchronized void insertCipherMigrateToDatabase() {
		Log.d(TAG, "insertCipherMigrateToDatabase " + _name);
		close();
		_hook._migrate = true;
		getWritableDatabase();
	}
}
