/*
 * Stand-in for SQLCipher for Android's net.zetetic.database.DatabaseErrorHandler
 * (net.zetetic:sqlcipher-android): SQLCipher's native library can't be loaded here, so the
 * net.zetetic.database.sqlcipher stand-ins hand the work on to the platform's SQLite; this is
 * the callback they give a corrupt database to.
 */
package net.zetetic.database;

import android.database.sqlite.SQLiteException;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public interface DatabaseErrorHandler {
    void onCorruption(SQLiteDatabase db, SQLiteException exception);
}
