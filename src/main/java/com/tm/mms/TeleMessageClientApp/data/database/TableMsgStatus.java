/*
 * Keeps per-recipient read and delivery dates for messages in table_msg_status, one row per
 * message id and device value, indexed on msg_id. insertStatusValuesToTable builds rows through
 * convertStatusDataToContentValues, which flushes every 500 to bulkInsertMsgStatus, and inserts
 * the rest itself. updateTableMsgStatus feeds bulkUpdateMsgStatus, which matches rows by message
 * id and by phone number, exactly or by its ending. Both bulk methods hold the class-wide MUTEX
 * and run in one transaction on the writable database from TMDatabaseHelper.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import android.content.ContentValues;
import android.content.Context;

import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Hashtable;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

/**
 * This class implements behavior of msg_status table
 */
public class TableMsgStatus {
	// Database table
	public static final String TABLE_MSG_STATUS = "table_msg_status";
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_MSG_ID = "msg_id";
	public static final String COLUMN_DEVICE_VALUE = "device_value";
	public static final String COLUMN_MSG_STATUS_READ_DATE = "msg_status_read_date";
	public static final String COLUMN_MSG_STATUS_DELIVERED_DATE = "msg_status_delivered_date";
	
	public static final String[] TABLE_MSG_STATUS_ALL_COLUMNS = {
		COLUMN_ID,
		COLUMN_MSG_ID,
		COLUMN_DEVICE_VALUE,
		COLUMN_MSG_STATUS_READ_DATE,
		COLUMN_MSG_STATUS_DELIVERED_DATE
	};
	
	
	// table creation sql statement
	private static final String DATABASE_CREATE = " create table if not exists " 
												+ TABLE_MSG_STATUS
												+ "("
												+ COLUMN_ID + " integer primary key autoincrement, " // primary key
												+ COLUMN_MSG_ID + " integer, "
												+ COLUMN_DEVICE_VALUE + " text, "
												+ COLUMN_MSG_STATUS_READ_DATE + " integer" + " default 0, "
												+ COLUMN_MSG_STATUS_DELIVERED_DATE + " integer default 0);";
	
	/**
	 * The index must be created after the table it refers to; since INDEX_CREATE has no
	 * if-not-exists clause, this also needs the index to be absent.
	 */
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
		database.execSQL(INDEX_CREATE);
	}

	/**
	 * Dropping the table in SQLite also drops msg_id_index, so the following onCreate can create
	 * both again.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion,int newVersion) {
		Log.w(TableSettings.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_MSG_STATUS);
		onCreate(database);
	}
	
	
	// _id can be disregard cause of the Autoincrement option
	public static int bulkInsertMsgStatus(Context context, ArrayList<ContentValues> contacts) {
	    // Inserts each ContentValues as one row and returns how many inserts ran. Only msg_id and
	    // device_value are read from each entry; both dates are bound to 0, and _id is filled by
	    // autoincrement.
	    int count = 0;
		Log.d("ServerContactUtils", "start bulkInsertMsgStatus : count=" + contacts.size());
	    // The shared MUTEX makes bulk inserts and bulk updates from this class run one at a time.
	    synchronized (MUTEX) {
	      // Database is to be defined before the Statement.
	      final SQLiteDatabase db = TMDatabaseHelper.getInstance(context)
	          .getWritableDatabase();
	      try { 
	        db.beginTransaction();
	        
	        final String sqlQuery = "INSERT INTO " + TABLE_MSG_STATUS 
	            + " ("
	            + COLUMN_MSG_ID + ", "
	            + COLUMN_DEVICE_VALUE + ", "
	            + COLUMN_MSG_STATUS_READ_DATE + ", "
	            + COLUMN_MSG_STATUS_DELIVERED_DATE
	            + ") "
	            + "   VALUES (?, ?, ?, ?)";
	        
	        final SQLiteStatement stmt = db.compileStatement(sqlQuery);
	        
	        for (int i = 0; i < contacts.size(); ++i) {
	          final ContentValues contact = contacts.get(i);
	          
	          // msg_id is bound as a string; the column's integer type makes SQLite store a
	          // numeric string as an integer.
	          stmt.bindString(1, contact.getAsString(COLUMN_MSG_ID));
	          stmt.bindString(2, contact.getAsString(COLUMN_DEVICE_VALUE));
	          stmt.bindLong(3, 0);
	          stmt.bindLong(4, 0);
	          stmt.execute();
	          
	          count++;
	        }
	        stmt.close();
	        // Marking success before endTransaction commits all rows together; if any step throws,
	        // the catch skips this line and endTransaction rolls the whole batch back.
	        db.setTransactionSuccessful();
	      } catch (Exception e) {
	        e.printStackTrace();
	      } finally {
	        db.endTransaction();
	      }
	    }
	    Log.d("ServerContactUtils", "end bulkInsertMsgStatus " + count + " contacts");
	    return count;
	  }
	
	
	/**
	 * Applies status updates for the message msgId and returns the total number of rows changed.
	 * Each entry needs device_value; which date columns are written depends on which date keys it
	 * carries, and rows are matched by msg_id plus device value.
	 */
	public static int bulkUpdateMsgStatus(Context context, ArrayList<ContentValues> updates, long msgId) {

        int count = 0;
        Log.d("TableMsgStatus", "start bulkUpdateMsgStatus count of updates needed = " + updates.size());

        synchronized (MUTEX) {
            // Database is to be defined before the Statement.
            final SQLiteDatabase db = TMDatabaseHelper.getInstance(context).getWritableDatabase();
            try {
                db.beginTransaction();

                // A row matches when its device value equals the given one or fits a LIKE pattern,
                // bound later either to the value itself or to % followed by its shortened form.
                String extraWhereClause = "(" + TableMsgStatus.COLUMN_DEVICE_VALUE + "=? OR " + TableMsgStatus.COLUMN_DEVICE_VALUE + " like ?" + ")";

                // msgId is written into each statement's text, so the three compiled statements
                // serve only this one message.
                String s_all= "UPDATE " + TABLE_MSG_STATUS
                        + " SET "+ COLUMN_MSG_STATUS_READ_DATE + " = ?, "
                        + COLUMN_MSG_STATUS_DELIVERED_DATE + " = ?  "
                        + "WHERE " + COLUMN_MSG_ID + " = " + msgId
                        + " AND " + extraWhereClause;

                String s_read = "UPDATE "+ TABLE_MSG_STATUS
                        + " SET "+ COLUMN_MSG_STATUS_READ_DATE + " = ?  "
                        + " WHERE " + COLUMN_MSG_ID + " = " + msgId
                        + " AND "+ extraWhereClause;
                final String s_delivered = "UPDATE "+ TABLE_MSG_STATUS
                        + " SET "+ COLUMN_MSG_STATUS_DELIVERED_DATE + " = ?  "
                        + " WHERE " + COLUMN_MSG_ID + " = " + msgId
                        + " AND "+ extraWhereClause;

                final SQLiteStatement stmt_read = db.compileStatement(s_read);
                final SQLiteStatement stmt_delivered = db.compileStatement(s_delivered);
                final SQLiteStatement stmt_all = db.compileStatement(s_all);

                for (int i = 0; i < updates.size(); ++i) {

                    final ContentValues update = updates.get(i);

                    // match also numbers stored in another form, by the end of the phone number
                    String s = CommonUtils.subPhoneNumber(update.getAsString(TableMsgStatus.COLUMN_DEVICE_VALUE));

                    int c = 0;
                    // Both dates present: stmt_all sets both columns. Only the read date:
                    // stmt_read. Otherwise, including when only the delivered date is present,
                    // stmt_delivered runs, binding 0 if that key is missing too.
                    if (update.containsKey(TableMsgStatus.COLUMN_MSG_STATUS_READ_DATE) &&
                            update.containsKey(TableMsgStatus.COLUMN_MSG_STATUS_DELIVERED_DATE)){

                        stmt_all.bindLong(1 , update.containsKey(TableMsgStatus.COLUMN_MSG_STATUS_READ_DATE) ? update.getAsLong(TableMsgStatus.COLUMN_MSG_STATUS_READ_DATE) : 0);
                        stmt_all.bindLong(2 , update.containsKey(TableMsgStatus.COLUMN_MSG_STATUS_DELIVERED_DATE) ? update.getAsLong(TableMsgStatus.COLUMN_MSG_STATUS_DELIVERED_DATE) : 0);

                        stmt_all.bindString(3, update.getAsString(TableMsgStatus.COLUMN_DEVICE_VALUE));
                        // If s equals the value ignoring case, the pattern is the value itself, so
                        // LIKE acts as a case-insensitive equality for ASCII; otherwise, for s =
                        // 5551234, the pattern is %5551234 and matches any stored value ending
                        // with those digits.
                        stmt_all.bindString(4,  ((update.getAsString(TableMsgStatus.COLUMN_DEVICE_VALUE)).equalsIgnoreCase(s) ? update.getAsString(TableMsgStatus.COLUMN_DEVICE_VALUE) : "%" + s));

                        c = stmt_all.executeUpdateDelete();

                    } else if (update.containsKey(TableMsgStatus.COLUMN_MSG_STATUS_READ_DATE)) {

                        stmt_read.bindLong(1, update.containsKey(TableMsgStatus.COLUMN_MSG_STATUS_READ_DATE) ? update.getAsLong(TableMsgStatus.COLUMN_MSG_STATUS_READ_DATE) : 0);

                        stmt_read.bindString(2, update.getAsString(TableMsgStatus.COLUMN_DEVICE_VALUE));
                        stmt_read.bindString(3, ((update.getAsString(TableMsgStatus.COLUMN_DEVICE_VALUE)).equalsIgnoreCase(s) ? update.getAsString(TableMsgStatus.COLUMN_DEVICE_VALUE) : "%" + s));

                        c = stmt_read.executeUpdateDelete();

                    } else {

                        stmt_delivered.bindLong(1, update.containsKey(TableMsgStatus.COLUMN_MSG_STATUS_DELIVERED_DATE) ? update.getAsLong(TableMsgStatus.COLUMN_MSG_STATUS_DELIVERED_DATE) : 0);

                        stmt_delivered.bindString(2, update.getAsString(TableMsgStatus.COLUMN_DEVICE_VALUE));
                        stmt_delivered.bindString(3, ((update.getAsString(TableMsgStatus.COLUMN_DEVICE_VALUE)).equalsIgnoreCase(s) ? update.getAsString(TableMsgStatus.COLUMN_DEVICE_VALUE) : "%" + s));

                        c = stmt_delivered.executeUpdateDelete();
                    }
                    // One entry can change several rows when several stored device values end with
                    // the same digits, so the sum can exceed the number of entries.
                    count += c;

                }
                stmt_all.close();
                stmt_delivered.close();
                stmt_read.close();
                // All updates commit together here; an exception is logged, skips this call and
                // leaves endTransaction to roll everything back.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e("TableMsgStatus", "bulkUpdateMsgStatus", e);
            } finally {
                db.endTransaction();
            }
        }
        Log.d("TableMsgStatus", "end bulkUpdateMsgStatus " + count + " updates");
        return count;
    }

	
	
	/**
	 * convertStatusDataToContentValues inserts full batches of 500 and leaves the rest in the
	 * list, which is inserted here. For 1,200 numbers, two batches go in during conversion and the
	 * last 200 here; an empty list inserts nothing.
	 */
	public static void insertStatusValuesToTable(Context context, Long msgId, ArrayList<String> numbers){

		ArrayList<ContentValues> contentValuesArray = new ArrayList<ContentValues>();
		convertStatusDataToContentValues(context, msgId, numbers, contentValuesArray);
		
		if (contentValuesArray.size() > 0) 
			// insert values to msg_status table
			TableMsgStatus.bulkInsertMsgStatus(context, contentValuesArray);

	}
	
	// update msg_status table with the values of the hashtable
	public static void updateTableMsgStatus(Context context, Hashtable<String, ContentValues> hash, long message_id) throws Exception{
		
		// get values from the hashtable
		ArrayList<ContentValues> values = new ArrayList<ContentValues>(hash.values());
		
		// update values in msg_status table
		TableMsgStatus.bulkUpdateMsgStatus(context, values, message_id);
	}
	
	// this function convert from one data type to another
	// convert an ArrayList of strings to an ArrayList of ContentValues - (msg_status table row)
	public static int convertStatusDataToContentValues(Context context, Long msgId, ArrayList<String> numbers, ArrayList<ContentValues> contentValuesArray) {
		// count covers only rows inserted by full-batch flushes inside this loop; entries still
		// left in contentValuesArray on return are not counted.
		int count = 0;
		
		for (String c : numbers) {
			
			int BEFORE_BULK_INSERT = 2;	
			final ContentValues cVals = new ContentValues(BEFORE_BULK_INSERT);
			
			cVals.put(TableMsgStatus.COLUMN_MSG_ID , msgId);
			cVals.put(TableMsgStatus.COLUMN_DEVICE_VALUE , c);
			contentValuesArray.add(cVals);
			
			// bulk of 500 and more - need to insert it to table
			if (contentValuesArray.size() >= 500) {
				// Each flush inserts the whole list and then empties it; the caller has to insert
				// whatever remains after the loop.
				count += TableMsgStatus.bulkInsertMsgStatus(context, contentValuesArray);
				contentValuesArray.clear();
			}
		}
		
		return count;
	}
	
	///// locks ///////
	private static final Object MUTEX = new Object();
	
	/////// index definition option
	
	public static final String COLUMN_MSG_ID_INDEX = "msg_id_index";
	
	/**
	 * Index on msg_id, the column every statement in bulkUpdateMsgStatus filters by; onCreate runs
	 * it right after creating the table.
	 */
	private static final String INDEX_CREATE = " CREATE INDEX " + COLUMN_MSG_ID_INDEX +
				" ON " + TABLE_MSG_STATUS+ "("
					   + COLUMN_MSG_ID
				+")";
	
	/////////////////////////////
	
	
	
	
}
