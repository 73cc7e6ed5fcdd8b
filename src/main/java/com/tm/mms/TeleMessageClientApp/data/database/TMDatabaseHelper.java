package com.tm.mms.TeleMessageClientApp.data.database;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.data.CallbackStorage;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.PriorityStorage;
import com.tm.mms.TeleMessageClientApp.data.TMFileManager;
import com.tm.mms.TeleMessageClientApp.data.cmas.CMASDataStorage;
import com.tm.mms.TeleMessageClientApp.data.cmas.CMASObject;
import com.tm.mms.TeleMessageClientApp.utils.TMCredentialsStore;

import java.io.File;
import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * The encrypted app database, served by TMAppContentProvider: split messages, the company
 * contacts, groups and their members, callbacks, priorities, per-thread settings (thread_info),
 * emergency alerts (cmas), distribution lists, message read/delivery status and the contacts'
 * IP capability; also the split message records (split_msg). One instance per process
 * (getInstance).
 */
public class TMDatabaseHelper extends SQLiteOpenHelper {

	private static final String TAG = "TMDatabaseHelper";

	private static final String DATABASE_NAME = "tm_app.db";
	private static final int DATABASE_VERSION = 1;

	private static TMDatabaseHelper _instance = null;

	private final Context _context;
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

	private TMDatabaseHelper(Context context, MigrateHook hook) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION, hook);
		_context = context;
		_hook = hook;
	}

	public static synchronized TMDatabaseHelper getInstance(Context context) {
		if (_instance == null) {
			_instance = new TMDatabaseHelper(context.getApplicationContext(), new MigrateHook());
		}
		return _instance;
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

	@Override
	public void onCreate(SQLiteDatabase database) {
		Log.d(TAG, "onCreate");
		TableSplitMsgs.onCreate(database);
		TableTMContacts.onCreate(database);
		TableGroup.onCreate(database);
		TableContactsInGroups.onCreate(database);
		TableCallback.onCreate(database);
		TablePriority.onCreate(database);
		TableThreadInfo.onCreate(database);
		TableCMAS.onCreate(database);
		TableDistributionMembers.onCreate(database);
		TableDistributionData.onCreate(database);
		TableMsgStatus.onCreate(database);
		TableHasIpCapability.onCreate(database);
		StorageTableSplitMsg.onCreate(database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Log.w(TAG, "onUpgrade from " + oldVersion + " to " + newVersion);
		TableSplitMsgs.onUpgrade(database, oldVersion, newVersion);
		TableTMContacts.onUpgrade(database, oldVersion, newVersion);
		TableGroup.onUpgrade(database, oldVersion, newVersion);
		TableContactsInGroups.onUpgrade(database, oldVersion, newVersion);
		TableCallback.onUpgrade(database, oldVersion, newVersion);
		TablePriority.onUpgrade(database, oldVersion, newVersion);
		TableThreadInfo.onUpgrade(database, oldVersion, newVersion);
		TableCMAS.onUpgrade(database, oldVersion, newVersion);
		TableDistributionMembers.onUpgrade(database, oldVersion, newVersion);
		TableDistributionData.onUpgrade(database, oldVersion, newVersion);
		TableMsgStatus.onUpgrade(database, oldVersion, newVersion);
		TableHasIpCapability.onUpgrade(database, oldVersion, newVersion);
		StorageTableSplitMsg.onUpgrade(database, oldVersion, newVersion);
	}

	/**
	 * Moves what earlier versions kept in files (callbackStorage.txt, priorityStorage.txt,
	 * TMCMASStorage.txt in the files directory) into this database, through the storages that now
	 * keep it here. The files are left as they are.
	 */
	public void moveFileInformationIntoDB(Context context) {
		Log.d(TAG, "moveFileInformationIntoDB");
		CallbackStorage.addCallbacksToDataStorage(CallbackStorage.getFromFileDataStorage(context), context);
		PriorityStorage.addPrioritiesToDataStorage(PriorityStorage.getFromFileDataStorage(context), context);

		// Only with a file: reading it also fills CMASDataStorage's cache, which must not be left
		// empty when there is nothing to move.
		if (new File(context.getFilesDir(), TMFileManager.CMAS_FILE_NAME).exists()) {
			CMASDataStorage cmasStorage = CMASDataStorage.getInstance();
			ArrayList<CMASObject> cmasMsgs = new ArrayList<CMASObject>(cmasStorage.getFromFileDataStorage(context).values());
			cmasStorage.addCmasMsgsToDataStorage(cmasMsgs, context);
		}
	}

	/**
	 * Re-keys the database with a new password.
	 */
	public synchronized void changeDataBasePassword(String password) {
		Log.d(TAG, "changeDataBasePassword");
		getWritableDatabase().changePassword(password);
		_key = password;
	}

	/**
	 * Replaces the database with a new, empty one opened with this password; for a database that
	 * was made without one.
	 */
	public synchronized void createNewDataBase(String password) {
		Log.d(TAG, "createNewDataBase");
		close();
		_context.deleteDatabase(DATABASE_NAME);
		_key = password;
		getWritableDatabase();
	}

	/**
	 * Has SQLCipher migrate a database written by its earlier major version: the database is
	 * reopened, and migrated just after it is keyed.
	 */
	public synchronized void insertCipherMigrateToDatabase() {
		Log.d(TAG, "insertCipherMigrateToDatabase");
		close();
		_hook._migrate = true;
		getWritableDatabase();
	}
}
