/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabaseHook (its native
 * libraries don't load in a JVM). The stand-in's SQLiteOpenHelper calls both methods each time it
 * opens a database, where SQLCipher calls them around keying it.
 */
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {

	void preKey(SQLiteDatabase database);

	void postKey(SQLiteDatabase database);
}
