/*
 * Builds and writes the app's contact rows and distribution-list rows, working alongside the
 * TMAppContentProvider. Contact objects are first turned into ContentValues rows, with one server
 * contact giving up to two rows; the bulk insert methods then write those rows inside one
 * transaction. Deletion matches rows by local_raw_id. Each id is matched both as given and in its
 * negated form, because an email row from a contact that also has a mobile is stored under the
 * negated server id. The database writes here share the MUTEX lock, so only one of them runs at a
 * time within the process.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.data.database.TMDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.data.database.TableTMContacts;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.network.SiblingRequestManager;
import com.tm.mms.TeleMessageClientApp.utils.ServerContactsCache;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

/**
 * A utility class that keeps the contacts table and the distribution list tables in sync with the contacts received
 * from the server and the local contacts.
 */
public class ServerContactUtils {

    // DB Table name
    private static final String CONTACTS_TABLE = "tm_contacts";

    /**
     * Lock held by every method here that writes through the helper's writable database, and also
     * by the two clear methods; deleteList does not take it.
     */
    private static final Object MUTEX = new Object();

    /**
     * Operation codes, each with a text form equal to its constant name and a numeric id from 0 to
     * 9; SC_ codes are for server contacts and DL_ codes are for distribution lists.
     */
    public enum CONTACT_OPERATIONS {
        SC_MOD("SC_MOD", 0), SC_DEL("SC_DEL", 1), SC_ADD("SC_ADD", 2), SC_SYN("SC_SYN", 3), SC_EMP("SC_EMP", 4), DL_SYN("DL_SYN",
                5), DL_MOD("DL_MOD", 6), DL_DEL("DL_DEL", 7), DL_ADD("DL_ADD", 8), DL_EMP("DL_EMP", 9);

        private final String op;
        private final int opId;

        CONTACT_OPERATIONS(String op, int opId) {
            this.op = op;
            this.opId = opId;
        }

        public String getOp() {
            return op;
        }

        public int getOpId() {
            return opId;
        };

    }

    /**
     * True only for the five SC_ constants; every DL_ constant and null give false.
     */
    public static boolean isSCoperation(CONTACT_OPERATIONS op) {
        return op == CONTACT_OPERATIONS.SC_ADD || op == CONTACT_OPERATIONS.SC_DEL || op == CONTACT_OPERATIONS.SC_EMP ||
                op == CONTACT_OPERATIONS.SC_MOD || op == CONTACT_OPERATIONS.SC_SYN;
    }
    /**
     * Matching ignores case but covers only the SC_ texts. A null or empty string gives null, and
     * any other non-empty string, including a DL_ text such as "DL_ADD", falls through to DL_SYN.
     */
    public static CONTACT_OPERATIONS convertToCONTACTOPERATIONS(String opType) {
        return (TextUtils.isEmpty(opType) ? null
                        : (opType.equalsIgnoreCase(CONTACT_OPERATIONS.SC_MOD.getOp()) ? CONTACT_OPERATIONS.SC_MOD
                        : (opType.equalsIgnoreCase(CONTACT_OPERATIONS.SC_DEL.getOp()) ? CONTACT_OPERATIONS.SC_DEL
                        : (opType.equalsIgnoreCase(CONTACT_OPERATIONS.SC_EMP.getOp()) ? CONTACT_OPERATIONS.SC_EMP
                        : (opType.equalsIgnoreCase(CONTACT_OPERATIONS.SC_ADD.getOp()) ? CONTACT_OPERATIONS.SC_ADD
                        : (opType.equalsIgnoreCase(CONTACT_OPERATIONS.SC_SYN.getOp()) ? CONTACT_OPERATIONS.SC_SYN
                                : CONTACT_OPERATIONS.DL_SYN))))));

    }

    /**
     * Each entry is written followed by its negated form. For example, ["5", "7"] gives "(5, -5,
     * 7, -7)", and an empty list gives "()".
     */
    public static String ListToString(List<String> strings) {
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        for (int i = 0; i < strings.size(); i++) {
            sb.append(strings.get(i) + ", ");
            sb.append("-" + strings.get(i));
            if (i < strings.size() - 1) {
                sb.append(", ");
            }
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Convert a local contact to the contacts table format and add it to the given list.
     * 
     * @param contact
     * @param contactValues
     */
    public static void convertLocalToValue(TMContactObject contact, ArrayList<ContentValues> contactValues) {
        ContentValues cv = new ContentValues(8);
        cv.put("first_name", contact.get_firstName());
        cv.put("last_name", contact.get_lastName());
        cv.put("email", contact.get_email());
        cv.put("mobile", contact.get_mobile());
        // If either name is null, the string concatenation writes the literal text "null" into
        // display_name.
        cv.put("display_name", contact.get_firstName() + " " + contact.get_lastName());
        cv.put("contact_type", TableTMContacts.TM_CONTACT_TYPE_LOCAL_DB);
        cv.put("local_raw_id", contact.getLocalContactDataId());
        cv.put("local_data_id", contact.getLocalContactRawId());
        contactValues.add(cv);
    }

    /**
     * convert a server contact to the cv that will be added to the contacts table. Adds at the most 2 cv (one for the
     * mobile and one for the email, the email one gets the negative id when both exist).
     * 
     * @param contact
     * @param contactValues
     */
    public static void convertToContentValue(TMContactObject contact, ArrayList<ContentValues> contactValues) {
        // Records whether a mobile row was added, which decides the sign of the email row's
        // local_raw_id.
        boolean mobileExist = false;
        ContentValues cv = new ContentValues(8);
        // Null, empty and whitespace-only mobiles add no row; a mobile that passes is stored
        // untrimmed, while the email below is stored trimmed.
        if (!TextUtils.isEmpty(contact.get_mobile()) && !TextUtils.isEmpty(contact.get_mobile().trim())) {
            cv.put("first_name", contact.get_firstName());
            cv.put("last_name", contact.get_lastName());
            cv.put("mobile", contact.get_mobile());
            cv.put("display_name", contact.get_firstName() + " " + contact.get_lastName());
            cv.put("contact_type", TableTMContacts.TM_CONTACT_TYPE_SERVER);
            cv.put("email", "");
            cv.put("local_raw_id", contact.getserverContactId());
            // Only the mobile row records the contact's IP capability; the email row always gets
            // 0.
            cv.put("contact_has_application", contact.hasIpCapability() ? 1 : 0);
            mobileExist = true;
            contactValues.add(cv);
        }
        if (!TextUtils.isEmpty(contact.get_email()) && !TextUtils.isEmpty(contact.get_email().trim())) {
            ContentValues cv2 = new ContentValues(8);
            cv2.put("first_name", contact.get_firstName());
            cv2.put("last_name", contact.get_lastName());
            cv2.put("display_name", contact.get_firstName() + " " + contact.get_lastName());
            cv2.put("contact_type", TableTMContacts.TM_CONTACT_TYPE_SERVER);
            cv2.put("mobile", "");
            cv2.put("email", contact.get_email().trim());
            // Example: server id 42 with both a mobile and an email gives rows with local_raw_id
            // 42 (mobile) and -42 (email). With only an email, the email row gets 42.
            cv2.put("local_raw_id", mobileExist ? -1 * contact.getserverContactId() : contact.getserverContactId());
            cv2.put("contact_has_application", 0);
            contactValues.add(cv2);
        }
    }

    /**
     * bulk insertion of local contacts only
     * 
     * @param context
     * @param contactValues
     * @return number of inserted rows
     */
    public static int bulkInsertForLocalContacts(Context context, ArrayList<ContentValues> contactValues) {
        int inserted = 0;
        // The whole batch runs under MUTEX in a single transaction, so the rows commit together or
        // not at all.
        synchronized (MUTEX) {
            Log.d("ServerContactUtils", "start bulkInsertToServerContacts");

            SQLiteDatabase db = TMDatabaseHelper.getInstance(context).getWritableDatabase();

            SQLiteStatement sqlite = null;
            try {
                db.beginTransaction();
                String q =
                        "INSERT INTO " + CONTACTS_TABLE + " (first_name, last_name, display_name, mobile, email, "
                                + "contact_type, local_raw_id, local_data_id)" + "    VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

                // The statement is compiled once and rebound for each row; every bind overwrites
                // the value left from the previous row.
                sqlite = db.compileStatement(q);

                for (int i = 0; i < contactValues.size(); i++) {
                    ContentValues cv = contactValues.get(i);

                    sqlite.bindString(1, cv.getAsString("first_name"));
                    sqlite.bindString(2, cv.getAsString("last_name"));
                    sqlite.bindString(3, cv.getAsString("display_name"));
                    sqlite.bindString(4, cv.getAsString("mobile"));
                    sqlite.bindString(5, cv.getAsString("email"));
                    sqlite.bindLong(6, cv.getAsInteger("contact_type"));
                    sqlite.bindLong(7, cv.getAsLong("local_raw_id"));
                    sqlite.bindLong(8, cv.getAsLong("local_data_id"));
                    sqlite.execute();
                    inserted++;
                }

                db.setTransactionSuccessful();
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any failure skips setTransactionSuccessful, so endTransaction rolls back every
                // row already executed and the method reports 0.
                inserted = 0;
            } finally {
                if (sqlite != null) {
                    sqlite.close();
                }
                db.endTransaction();
            }

        }
        Log.d("ServerContactUtils", "end bulkInsertToServerContacts");
        return inserted;
    }

    public static void deleteContacts(Context context, List<String> contactsToDelete) {
        Log.d("ServerContactUtils", "start deleteContacts");

        // Works in chunks of 499 ids, each binding two parameters, so one statement holds at most
        // 998 placeholders. Example: 1200 ids run as 499, 499 and then 202.
        while (contactsToDelete.size() > 499) {
            List<String> subList = new ArrayList<String>(contactsToDelete.subList(0, 499));
            deleteSmallList(context, subList);
            // This mutates the caller's list, and removeAll also drops later duplicates of any id
            // in the chunk.
            contactsToDelete.removeAll(subList);
        }
        if (contactsToDelete.size() > 0) {
            deleteSmallList(context, contactsToDelete);
        }
    }

    /**
     * Removes one distribution list through the content provider: first its data row by _id, then
     * its member rows by distribution_id.
     */
    public static void deleteList(Context context, String listId) {
        int count =
                SqliteWrapper.deleteFixed(context, context.getContentResolver(),
                        TMAppContentProvider.TM_DISTRIBUTION_DATA_PATH_CONTENT_URI, "_id"
                                + " = ?", new String[] { listId });
        Log.d("ServerContactUtils", "clear " + "TMAppContentProvider.TM_DISTRIBUTION_DATA_PATH_CONTENT_URI: delete: "
                + count);

        count =
                SqliteWrapper.deleteFixed(context, context.getContentResolver(),
                        TMAppContentProvider.TM_DISTRIBUTION_MEMBERS_PATH_CONTENT_URI, "distribution_id"
                                + " = ?", new String[] { listId });
        Log.d("ServerContactUtils", "clear " + "TMAppContentProvider.TM_DISTRIBUTION_MEMBERS_PATH_CONTENT_URI: delete: "
                + count);
    }

    /**
     * Deletes, in one statement, every contact row whose local_raw_id equals any given id or its
     * "-" prefixed form. Callers pass a non-empty list of at most 499 ids.
     */
    private static void deleteSmallList(Context context, List<String> contactsToDelete) {
        synchronized (MUTEX) {

            SQLiteDatabase db = TMDatabaseHelper.getInstance(context).getWritableDatabase();
            StringBuilder placeholders = new StringBuilder();
            placeholders.append("(");
            for (int i = 0; i < contactsToDelete.size(); i++) {
                // Two placeholders per id, for the id and its negated form; 3 ids give "(?, ?, ?,
                // ?, ?, ?)".
                placeholders.append("?, ?");
                if (i < contactsToDelete.size() - 1) {
                    placeholders.append(", ");
                }
            }
            placeholders.append(")");
            String q =
                    " DELETE FROM " + CONTACTS_TABLE + " WHERE " + "local_raw_id" + " in "
                            + placeholders.toString();

            SQLiteStatement sqlite = null;
            try {
                db.beginTransaction();
                sqlite = db.compileStatement(q);
                int index = 1;
                for (int i = 0; i < contactsToDelete.size(); i++) {
                    sqlite.bindString(index++, contactsToDelete.get(i));
                    // The negated form is built by text prefixing, so an id already written as
                    // "-5" becomes "--5".
                    sqlite.bindString(index++, "-" + contactsToDelete.get(i));
                }
                sqlite.execute();

                db.setTransactionSuccessful();
            } catch (Exception ex) {
                // Errors are only printed; the transaction is then ended without success, so
                // nothing is deleted.
                ex.printStackTrace();
            } finally {
                if (sqlite != null) {
                    sqlite.close();
                }
                db.endTransaction();
            }

        }

    }

    /**
     * Writes one distribution_data row (id and name) and then one distribution_members row per
     * member id, all in one transaction.
     */
    public static int insertGlobalGroup(Context context, GlobalGroup globalGroupObject) {
        synchronized (MUTEX) {

            SQLiteDatabase db = TMDatabaseHelper.getInstance(context).getWritableDatabase();

            SQLiteStatement sqlite = null;
            try {
                db.beginTransaction();
                String q =
                        "INSERT INTO " + "distribution_data" + " ("
                                + "_id" + ", "
                                + "distribution_name" + ") " + "    VALUES (?, ?)";

                sqlite = db.compileStatement(q);

                sqlite.bindLong(1, globalGroupObject.getParticipantId());
                sqlite.bindString(2, globalGroupObject.getParticipantName());

                sqlite.execute();
                // The first statement is closed and nulled before the member insert is compiled,
                // so the finally block closes only the statement still open.
                sqlite.close();
                sqlite = null;

                q = "INSERT INTO " + "distribution_members" + " ("
                        + "distribution_id" + ", "
                        + "server_contact_id" + ")" + "    VALUES (?, ?)";

                sqlite = db.compileStatement(q);

                // Every member row reuses the group's participant id as distribution_id.
                for (int i = 0; i < globalGroupObject.getGlobalGroupsIds().size(); i++) {
                    sqlite.bindLong(1, globalGroupObject.getParticipantId());
                    sqlite.bindLong(2, globalGroupObject.getGlobalGroupsIds().get(i));
                    sqlite.execute();
                }

                db.setTransactionSuccessful();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (sqlite != null) {
                    sqlite.close();
                }
                db.endTransaction();
            }

        }
        Log.d("ServerContactUtils", "end insertGlobalGroup " + globalGroupObject.getParticipantName() + " contacts:"
                + globalGroupObject.getGlobalGroupsIds().size());
        // Returns 1 whether or not the transaction committed; failures are only printed.
        return 1;
    }

    /**
     * bulk insertion of server contacts
     * 
     * @param context
     * @param contactValues
     * @return number of inserted rows
     */
    public static int bulkInsertToServerContacts(Context context, ArrayList<ContentValues> contactValues) {
        int inserted = 0;
        Log.d("ServerContactUtils", "start bulkInsertToServerContacts");
        synchronized (MUTEX) {
            SQLiteDatabase db = TMDatabaseHelper.getInstance(context).getWritableDatabase();

            SQLiteStatement sqlite = null;
            try {
                db.beginTransaction();
                String q =
                        "INSERT INTO " + CONTACTS_TABLE + " (first_name, last_name, display_name, mobile, email, "
                                + "contact_type, local_raw_id, contact_has_application)" + "    VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

                sqlite = db.compileStatement(q);

                for (int i = 0; i < contactValues.size(); i++) {
                    ContentValues cv = contactValues.get(i);
                    sqlite.bindString(1, cv.getAsString("first_name"));
                    sqlite.bindString(2, cv.getAsString("last_name"));
                    sqlite.bindString(3, cv.getAsString("display_name"));
                    sqlite.bindString(4, cv.getAsString("mobile"));
                    sqlite.bindString(5, cv.getAsString("email"));
                    sqlite.bindLong(6, cv.getAsInteger("contact_type"));
                    sqlite.bindLong(7, cv.getAsInteger("local_raw_id"));
                    sqlite.bindLong(8, cv.getAsInteger("contact_has_application"));
                    sqlite.execute();
                    inserted++;
                }

                db.setTransactionSuccessful();
            } catch (Exception ex) {
                ex.printStackTrace();
                // On any failure the batch is rolled back and 0 is returned, even if some rows had
                // already executed.
                inserted = 0;
            } finally {
                if (sqlite != null) {
                    sqlite.close();
                }
                db.endTransaction();
            }
        }

        Log.d("ServerContactUtils", "end bulkInsertToServerContacts " + inserted + " contacts");

        return inserted;
    }

    /**
     * Empties both distribution tables through the content provider, data rows first and then
     * member rows, with no selection.
     */
    public static void clearGlobalGroupTables(Context context) {
        synchronized (MUTEX) {

            int count =
                    SqliteWrapper.deleteFixed(context, context.getContentResolver(),
                            TMAppContentProvider.TM_DISTRIBUTION_DATA_PATH_CONTENT_URI, null, null);
            Log.d("ServerContactUtils", "clear " + "TMAppContentProvider.TM_DISTRIBUTION_DATA_PATH_CONTENT_URI: "
                    + "delete: " + count);
            count =
                    SqliteWrapper.deleteFixed(context, context.getContentResolver(),
                            TMAppContentProvider.TM_DISTRIBUTION_MEMBERS_PATH_CONTENT_URI, null, null);
            Log.d("ServerContactUtils", "clear "
                    + "TMAppContentProvider.TM_DISTRIBUTION_MEMBERS_PATH_CONTENT_URI: " + "delete: " + count);
        }
    }

    public static void clearContactsTable(Context context) {
        synchronized (MUTEX) {
            // Only rows with contact_type 1 are removed; other contact types stay in the table.
            String selectionArgs = "contact_type" + " = 1";//SERVER_CONTACT
            int count =
                    SqliteWrapper.deleteFixed(context, context.getContentResolver(),
                            TMAppContentProvider.TM_CONTACTS_CONTENT_URI, selectionArgs, null);
            // The stored server contact count is reset to 0 together with the rows.
            PrefManager.setIntPref(context, R.string.server_contact_num, 0);
            Log.d("ServerContactUtils", "clearContactsTable: " + "delete: " + count);
        }

    }

    /**
     * clean tables and stop sibling
     * 
     * @param _context
     */
    public static void resetContactDBandTab(Context _context) {
        // The table is cleared before the sibling request is stopped and the caches are
        // invalidated; the broadcast then goes out last.
        clearContactsTable(_context);
        SiblingRequestManager.getInstance(_context).stopSibling();
        Contact.invalidateCache();
        ServerContactsCache.clearServerContactsCache();
        Intent i = new Intent("com.tm.mms.SYNC_SIBLING_COMPLETE");
        _context.sendBroadcast(i);
    }

    /**
     * remove the entries whose local_raw_id is the given id or its negative
     * 
     * @param id
     * @param contactValues
     */
    public static void removeContactIfExist(long id, ArrayList<ContentValues> contactValues) {
        // Removes entries in place through the iterator, so no ConcurrentModificationException is
        // raised while scanning.
        Iterator<ContentValues> iterator = contactValues.iterator();
        while (iterator.hasNext()) {
            ContentValues cv = iterator.next();
            Long serverContact = cv.getAsLong("local_raw_id");
            // The Long is unboxed before comparison, so values are compared by number. With id 42,
            // both 42 and -42 rows are removed.
            if (serverContact == id || serverContact == (-1 * id)) {
                iterator.remove();
            }
        }

    }

}
