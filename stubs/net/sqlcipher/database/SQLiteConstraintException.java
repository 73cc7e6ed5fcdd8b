/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteConstraintException (its
 * native libraries don't load in a JVM).
 */
package net.sqlcipher.database;

public class SQLiteConstraintException extends SQLiteException {
}
