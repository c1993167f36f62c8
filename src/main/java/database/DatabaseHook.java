package database;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteDatabaseHook;

import logging.Logger2;
import logging.LoggerFactory;

/**
 * The push database's SQLCipher hook: once keyed, a file written by an older SQLCipher is
 * migrated to the current format (a current file is left as it is).
 */
public final class DatabaseHook implements SQLiteDatabaseHook {
    public static final Logger2 LOG = LoggerFactory.getLogger(DatabaseHook.class);

    @Override
    public final void preKey(SQLiteDatabase database) {
        // nothing to set before the key
    }

    @Override
    public final void postKey(SQLiteDatabase database) {
        LOG.debug("cipher_migrate");
        database.rawQuery("PRAGMA cipher_migrate", null).close();
    }
}
