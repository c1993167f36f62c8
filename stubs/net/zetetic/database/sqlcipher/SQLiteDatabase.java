/*
 * Stand-in for SQLCipher for Android's net.zetetic.database.sqlcipher.SQLiteDatabase
 * (net.zetetic:sqlcipher-android): its native library (libsqlcipher) can't be loaded here, so the
 * database is the platform's SQLite (android.database.sqlite) and every member hands on to it.
 * The password opens nothing here: the platform's SQLite has no encryption, so the file is plain.
 * Only the members the app calls.
 */
package net.zetetic.database.sqlcipher;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabaseCorruptException;

import net.zetetic.database.DatabaseErrorHandler;

import java.io.File;

public final class SQLiteDatabase implements java.io.Closeable {

    /** Makes the cursors of queries; the platform's factory, handed on as it is. */
    public interface CursorFactory extends android.database.sqlite.SQLiteDatabase.CursorFactory {
    }

    public final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Opens the file, creating it (and its folder) if needed. A corrupt file goes to the error
     * handler; the hook is called around the (here void) keying.
     */
    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory,
            DatabaseErrorHandler errorHandler, SQLiteDatabaseHook hook) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // The platform's handler is given no exception, so the one passed on is built here with a
        // fixed message instead of the error SQLite raised, and the database handed over is a new
        // wrapper around the corrupt connection.
        android.database.DatabaseErrorHandler platformHandler = errorHandler == null ? null
                : corrupt -> errorHandler.onCorruption(new SQLiteDatabase(corrupt),
                        new SQLiteDatabaseCorruptException("database disk image is malformed: " + corrupt.getPath()));
        SQLiteDatabase database = new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(file.getPath(), factory,
                android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY, platformHandler));
        if (hook != null) {
            hook.preKey(database);
            hook.postKey(database);
        }
        return database;
    }

    public final void beginTransaction() {
        this.db.beginTransaction();
    }

    public final void setTransactionSuccessful() {
        this.db.setTransactionSuccessful();
    }

    public final void endTransaction() {
        this.db.endTransaction();
    }

    public final int getVersion() {
        return this.db.getVersion();
    }

    public final void setVersion(int version) {
        this.db.setVersion(version);
    }

    public final String getPath() {
        return this.db.getPath();
    }

    public final boolean isOpen() {
        return this.db.isOpen();
    }

    @Override
    public final void close() {
        this.db.close();
    }

    public final void execSQL(String sql) throws SQLException {
        this.db.execSQL(sql);
    }

    public final Cursor rawQuery(String sql, String[] selectionArgs) {
        return this.db.rawQuery(sql, selectionArgs);
    }

    public final Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        return this.db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public final Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy, String limit) {
        return this.db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public final long insert(String table, String nullColumnHack, ContentValues values) {
        return this.db.insert(table, nullColumnHack, values);
    }

    public final long replace(String table, String nullColumnHack, ContentValues values) {
        return this.db.replace(table, nullColumnHack, values);
    }

    public final int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return this.db.update(table, values, whereClause, whereArgs);
    }

    public final int delete(String table, String whereClause, String[] whereArgs) {
        return this.db.delete(table, whereClause, whereArgs);
    }

    public final SQLiteStatement compileStatement(String sql) throws SQLException {
        return new SQLiteStatement(this.db.compileStatement(sql));
    }
}
