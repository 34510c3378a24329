/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), written from its callers in this app
 * (common/DbManagerCipher*.java). SQLCipher's native libraries load only on Android, so this
 * stand-in hands every call on to android.database.sqlite, unencrypted. The password given to
 * openOrCreateDatabase is accepted and not used.
 */
package net.sqlcipher;

/**
 * The cursor type SQLiteDatabase.rawQuery returns.
 */
public interface Cursor extends android.database.Cursor {
}
