/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteException (its native
 * libraries don't load in a JVM).
 */
package net.sqlcipher.database;

import android.database.SQLException;

public class SQLiteException extends SQLException {
}
