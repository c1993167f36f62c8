/*
 * Stand-in for SQLCipher for Android's net.zetetic.database.sqlcipher.SQLiteDatabaseHook: called
 * around keying a database when it is opened. SQLCipher's native library can't be loaded here:
 * the stand-in SQLiteDatabase runs on the platform's SQLite and calls the hook on the database
 * itself (the real hook gets the SQLCipher connection).
 */
package net.zetetic.database.sqlcipher;

public interface SQLiteDatabaseHook {
    /** Before the key is given. */
    void preKey(SQLiteDatabase database);

    /** After the key is given, before the database is used. */
    void postKey(SQLiteDatabase database);
}
