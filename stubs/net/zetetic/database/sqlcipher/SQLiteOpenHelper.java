/*
 * Stand-in for SQLCipher for Android's net.zetetic.database.sqlcipher.SQLiteOpenHelper: SQLCipher's
 * native library can't be loaded here. The app's helpers open their encrypted files themselves
 * (SQLiteDatabase.openOrCreateDatabase with the password); this base keeps what the constructor
 * gives and opens the file without a password for a helper that doesn't.
 */
package net.zetetic.database.sqlcipher;

import android.content.Context;

public abstract class SQLiteOpenHelper {
    public final Context mContext;
    public final String mName;
    public final SQLiteDatabase.CursorFactory mFactory;
    public final int mNewVersion;
    public SQLiteDatabase mDatabase;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        if (version < 1) {
            throw new IllegalArgumentException("Version must be >= 1, was " + version);
        }
        this.mContext = context;
        this.mName = name;
        this.mFactory = factory;
        this.mNewVersion = version;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /** Opens (creating if needed) the named file and brings its schema to the helper's version. */
    public synchronized SQLiteDatabase getWritableDatabase() {
        if (this.mDatabase != null && this.mDatabase.isOpen()) {
            return this.mDatabase;
        }
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(this.mContext.getDatabasePath(this.mName), "", this.mFactory, null, null);
        int version = db.getVersion();
        // This stub has no onConfigure or onOpen step, unlike the real helper, which calls them
        // around creating or upgrading the schema.
        if (version != this.mNewVersion) {
            db.beginTransaction();
            try {
                if (version == 0) {
                    onCreate(db);
                } else {
                    // A file whose stored version is above the helper's also goes to onUpgrade in
                    // this stub, unlike the real helper, which calls onDowngrade there, and
                    // onDowngrade throws by default.
                    onUpgrade(db, version, this.mNewVersion);
                }
                db.setVersion(this.mNewVersion);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        this.mDatabase = db;
        return db;
    }

    public synchronized void close() {
        if (this.mDatabase != null && this.mDatabase.isOpen()) {
            this.mDatabase.close();
        }
        this.mDatabase = null;
    }
}
