// Stand-in for SQLCipher's Cursor: an Android Cursor (see database.SQLiteDatabase).
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
