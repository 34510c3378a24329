/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), written from its callers in this app
 * (common/DbManagerCipher*.java). SQLCipher's native libraries load only on Android, so this
 * stand-in hands every call on to android.database.sqlite, unencrypted.
 */
package net.sqlcipher.database;

public class SQLiteStatement {

	private final android.database.sqlite.SQLiteStatement statement;

	SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
		this.statement = statement;
	}

	public void bindNull(int index) {
		statement.bindNull(index);
	}

	public void bindString(int index, String value) {
		statement.bindString(index, value);
	}

	public void bindLong(int index, long value) {
		statement.bindLong(index, value);
	}

	public void bindDouble(int index, double value) {
		statement.bindDouble(index, value);
	}

	public void execute() {
		statement.execute();
	}

	public long executeInsert() {
		return statement.executeInsert();
	}

	public int executeUpdateDelete() {
		return statement.executeUpdateDelete();
	}

	public void close() {
		statement.close();
	}
}
