/*
 * Passes a fixed empty password to SQLCipher's open helper and hands table creation and upgrades
 * to the four split-message table classes, always in the same order.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.data.Log;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * The database kept without encryption: what the reassembly of split text messages works on
 * (split_sms_msg_intel and prepared_split_sms_msg_intel, served by TMContentProvider, and the
 * split_msg and split_msg_body tables). One instance per process (getInstance).
 */
public class TMNonSecureDatabaseHelper extends SQLiteOpenHelper {

	private static final String TAG = "TMNonSecureDatabaseHelper";

	private static final String DATABASE_NAME = "tm_non_secure.db";
	private static final int DATABASE_VERSION = 1;

	// The database has no password
	private static final String NO_PASSWORD = "";

	private static TMNonSecureDatabaseHelper _instance = null;

	private TMNonSecureDatabaseHelper(Context context) {
		// The null argument is the cursor factory; unlike KeyedDatabaseHelper, no hook is passed,
		// so nothing runs around keying.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static synchronized TMNonSecureDatabaseHelper getInstance(Context context) {
		// Synchronized getInstance keeps concurrent first callers to one instance; the application
		// context keeps the singleton from holding an Activity.
		if (_instance == null) {
			_instance = new TMNonSecureDatabaseHelper(context.getApplicationContext());
		}
		return _instance;
	}

	/**
	 * Lets callers open the database without a password; only the writable form is overridden
	 * here.
	 */
	public SQLiteDatabase getWritableDatabase() {
		return getWritableDatabase(NO_PASSWORD);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		Log.d(TAG, "onCreate");
		TableSmsSplitMsgIntel.onCreate(database);
		TablePreparedForSplit.onCreate(database);
		TableSplitMsg.onCreate(database);
		TableSplitMsgBody.onCreate(database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Log.w(TAG, "onUpgrade from " + oldVersion + " to " + newVersion);
		// Each table class decides whether its rows survive the upgrade.
		TableSmsSplitMsgIntel.onUpgrade(database, oldVersion, newVersion);
		TablePreparedForSplit.onUpgrade(database, oldVersion, newVersion);
		TableSplitMsg.onUpgrade(database, oldVersion, newVersion);
		TableSplitMsgBody.onUpgrade(database, oldVersion, newVersion);
	}
}
