package com.tm.mms.TeleMessageClientApp.data.database;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.data.CallbackStorage;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.PriorityStorage;
import com.tm.mms.TeleMessageClientApp.data.TMFileManager;
import com.tm.mms.TeleMessageClientApp.data.cmas.CMASDataStorage;
import com.tm.mms.TeleMessageClientApp.data.cmas.CMASObject;

import java.io.File;
import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The encrypted app database, served by TMAppContentProvider: split messages, the company
 * contacts, groups and their members, callbacks, priorities, per-thread settings (thread_info),
 * emergency alerts (cmas), distribution lists, message read/delivery status and the contacts'
 * IP capability; also the split message records (split_msg). One instance per process
 * (getInstance).
 */
public class TMDatabaseHelper extends KeyedDatabaseHelper {

	private static final String TAG = "TMDatabaseHelper";

	private static final String DATABASE_NAME = "tm_app.db";
	private static final int DATABASE_VERSION = 1;

	private static TMDatabaseHelper _instance = null;


	private TMDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, DATABASE_VERSION);
	}

	public static synchronized TMDatabaseHelper getInstance(Context context) {
		if (_instance == null) {
			_instance = new TMDatabaseHelper(context.getApplicationContext());
		}
		return _instance;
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
}
