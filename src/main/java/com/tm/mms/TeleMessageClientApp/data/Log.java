package com.tm.mms.TeleMessageClientApp.data;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The app's log. Every line goes to android.util.Log and, once createInstance has run, is also
 * appended to a log file in the app's files directory; the issue report reads that file and sends
 * it with the report. When the file passes MAX_FILE_SIZE it is moved aside to one older file, so
 * at most two files are kept.
 */
public class Log {

	private static final String LOG_FILE_NAME = "AppLog.txt";
	private static final String OLD_LOG_FILE_NAME = "AppLog.old.txt";
	private static final long MAX_FILE_SIZE = 512 * 1024;
	// android.util.Log cuts a line at about 4000 characters
	private static final int MAX_LINE_LENGTH = 3000;

	private static Log _instance = null;

	private final File _logFile;
	private final File _oldLogFile;
	private final SimpleDateFormat _dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

	private Log(Context context) {
		File dir = context.getApplicationContext().getFilesDir();
		_logFile = new File(dir, LOG_FILE_NAME);
		_oldLogFile = new File(dir, OLD_LOG_FILE_NAME);
	}

	/**
	 * Called once at start; later calls keep the first instance.
	 */
	public static synchronized void createInstance(Context context) {
		if (_instance == null && context != null) {
			_instance = new Log(context);
		}
	}

	public static boolean isLoggable(String tag, int level) {
		return android.util.Log.isLoggable(tag, level);
	}

	public static String getStackTraceString(Throwable tr) {
		return android.util.Log.getStackTraceString(tr);
	}

	public static int v(String tag, String msg) {
		writeToFile("V", tag, msg, null);
		return android.util.Log.v(tag, msg);
	}

	public static int d(String tag, String msg) {
		writeToFile("D", tag, msg, null);
		return android.util.Log.d(tag, msg);
	}

	public static int d(String tag, String msg, Throwable tr) {
		writeToFile("D", tag, msg, tr);
		return android.util.Log.d(tag, msg, tr);
	}

	public static int i(String tag, String msg) {
		writeToFile("I", tag, msg, null);
		return android.util.Log.i(tag, msg);
	}

	public static int w(String tag, String msg) {
		writeToFile("W", tag, msg, null);
		return android.util.Log.w(tag, msg);
	}

	public static int e(String tag, String msg) {
		writeToFile("E", tag, msg, null);
		return android.util.Log.e(tag, msg);
	}

	public static int e(String tag, String msg, Throwable tr) {
		writeToFile("E", tag, msg, tr);
		return android.util.Log.e(tag, msg, tr);
	}

	/**
	 * For network requests and responses, which can be longer than android.util.Log shows in one
	 * line: the text is logged in pieces of MAX_LINE_LENGTH characters, and whole to the file.
	 */
	public static void bigNetworkTrace(String tag, String msg) {
		writeToFile("D", tag, msg, null);
		if (msg == null) {
			android.util.Log.d(tag, "null");
			return;
		}
		for (int start = 0; start < msg.length(); start += MAX_LINE_LENGTH) {
			int end = Math.min(msg.length(), start + MAX_LINE_LENGTH);
			android.util.Log.d(tag, msg.substring(start, end));
		}
	}

	/**
	 * The current log file as text, or "" when there is none yet.
	 */
	public static String getLogFileAsString() {
		Log log = _instance;
		if (log == null) {
			return "";
		}
		synchronized (log) {
			return readFile(log._logFile);
		}
	}

	/**
	 * The log files to attach to an issue report, by file name: the current file and the older one
	 * when they exist. The context is not needed once createInstance has run, and may be null.
	 */
	public static Map<String, File> getAttachmentsLog(Context context) {
		if (_instance == null && context != null) {
			createInstance(context);
		}
		Map<String, File> files = new HashMap<String, File>();
		Log log = _instance;
		if (log != null) {
			synchronized (log) {
				if (log._oldLogFile.exists()) {
					files.put(log._oldLogFile.getName(), log._oldLogFile);
				}
				if (log._logFile.exists()) {
					files.put(log._logFile.getName(), log._logFile);
				}
			}
		}
		return files;
	}

	/**
	 * Removes the files of the earlier log (TMLog): MYLOG.txt in the files directory and TMLog.txt
	 * on external storage.
	 */
	public static void deleteOldFiles(Context context) {
		try {
			deleteFile(new File(context.getApplicationContext().getFileStreamPath(""), "MYLOG.txt"));
			deleteFile(new File(Environment.getExternalStorageDirectory(), "TMLog.txt"));
		} catch (Exception e) {
			android.util.Log.e("Log", "deleteOldFiles", e);
		}
	}

	private static void deleteFile(File file) {
		if (file.exists() && !file.delete()) {
			android.util.Log.e("Log", "can't delete " + file.getAbsolutePath());
		}
	}

	private static void writeToFile(String level, String tag, String msg, Throwable tr) {
		Log log = _instance;
		if (log != null) {
			log.append(level, tag, msg, tr);
		}
	}

	private synchronized void append(String level, String tag, String msg, Throwable tr) {
		StringBuilder line = new StringBuilder();
		line.append(_dateFormat.format(new Date())).append(' ').append(level).append('/').append(tag)
				.append(": ").append(msg);
		if (tr != null) {
			line.append('\n').append(android.util.Log.getStackTraceString(tr));
		}
		line.append('\n');

		FileOutputStream fos = null;
		try {
			if (_logFile.length() > MAX_FILE_SIZE) {
				deleteFile(_oldLogFile);
				if (!_logFile.renameTo(_oldLogFile)) {
					deleteFile(_logFile);
				}
			}
			fos = new FileOutputStream(_logFile, true);
			fos.write(line.toString().getBytes("UTF-8"));
		} catch (IOException e) {
			android.util.Log.e("Log", "can't write the log file", e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					android.util.Log.e("Log", "can't close the log file", e);
				}
			}
		}
	}

	private static String readFile(File file) {
		if (!file.exists()) {
			return "";
		}
		FileInputStream fis = null;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			fis = new FileInputStream(file);
			byte[] buffer = new byte[4096];
			int read;
			while ((read = fis.read(buffer)) != -1) {
				bytes.write(buffer, 0, read);
			}
		} catch (IOException e) {
			android.util.Log.e("Log", "can't read the log file", e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					android.util.Log.e("Log", "can't close the log file", e);
				}
			}
		}
		try {
			return bytes.toString("UTF-8");
		} catch (IOException e) {
			return "";
		}
	}
}
