/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteStatement (its native
 * libraries don't load in a JVM): each call is handed on to android.database.sqlite.SQLiteStatement.
 */
package net.sqlcipher.database;

public class SQLiteStatement {

	private final android.database.sqlite.SQLiteStatement mStatement;

	SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
		mStatement = statement;
	}

	public void bindString(int index, String value) {
		mStatement.bindString(index, value);
	}

	public void bindLong(int index, long value) {
		mStatement.bindLong(index, value);
	}

	public void execute() {
		mStatement.execute();
	}

	public int executeUpdateDelete() {
		return mStatement.executeUpdateDelete();
	}

	public void close() {
		mStatement.close();
	}
}
