package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;
import android.os.Environment;

import com.tm.mms.TeleMessageClientApp.data.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Restores the app's databases from backup copies in the root of external storage.
 */
public class DatabaseRestoreUtils {

	private static final String TAG = "DatabaseRestoreUtils";

	// The file names used by TMMsgDatabaseHelper, TMDatabaseHelper and TMNonSecureDatabaseHelper.
	private static final String[] DATABASE_NAMES = {"tm_msg.db", "tm_app.db", "tm_non_secure.db"};

	// Side files SQLite keeps next to a database; stale ones would not match the restored file.
	private static final String[] DATABASE_SIDE_FILES = {"-journal", "-wal", "-shm"};

	/**
	 * Copies each database that has a backup file of the same name on external storage over the
	 * app's own copy. The caller must restart the process afterwards, since open helpers still
	 * hold the old files.
	 *
	 * @return true if at least one database was restored
	 */
	public static boolean getAndSetDataBaseFromSD(Context context) {
		File sd = Environment.getExternalStorageDirectory();
		if (sd == null || !sd.canRead()) {
			Log.e(TAG, "external storage is not readable");
			return false;
		}

		boolean restored = false;
		for (String name : DATABASE_NAMES) {
			File backup = new File(sd, name);
			if (!backup.isFile()) {
				continue;
			}
			File target = context.getDatabasePath(name);
			try {
				File dir = target.getParentFile();
				if (dir != null && !dir.exists()) {
					dir.mkdirs();
				}
				for (String suffix : DATABASE_SIDE_FILES) {
					new File(target.getPath() + suffix).delete();
				}
				copyFile(backup, target);
				restored = true;
				Log.d(TAG, "restored " + name);
			} catch (IOException e) {
				Log.e(TAG, "failed to restore " + name, e);
			}
		}
		return restored;
	}

	private static void copyFile(File from, File to) throws IOException {
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
