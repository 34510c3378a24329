/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), written from its callers in this app
 * (common/DbManagerCipher*.java). SQLCipher's native libraries load only on Android, so this
 * stand-in hands every call on to android.database.sqlite, unencrypted. The password given to
 * openOrCreateDatabase is accepted and not used.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import java.io.File;

import net.sqlcipher.Cursor;

public class SQLiteDatabase {

	private final android.database.sqlite.SQLiteDatabase db;

	private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
		this.db = db;
	}

	/** Nothing to load: the platform's SQLite does the work. */
	public static void loadLibs(Context context) {
	}

	/** The password is not used: the database is stored unencrypted. */
	public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
		return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, factory));
	}

	public void beginTransaction() {
		db.beginTransaction();
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public void endTransaction() {
		db.endTransaction();
	}

	public SQLiteStatement compileStatement(String sql) {
		return new SQLiteStatement(db.compileStatement(sql));
	}

	public void execSQL(String sql) {
		db.execSQL(sql);
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return new CipherCursor(db.rawQuery(sql, selectionArgs));
	}

	public void close() {
		db.close();
	}

	private static class CipherCursor extends CursorWrapper implements Cursor {
		CipherCursor(android.database.Cursor cursor) {
			super(cursor);
		}
	}
}
