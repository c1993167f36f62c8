/*
 * Runs when an encrypted SQLCipher database is found corrupt: it logs the path, closes the handle,
 * then deletes the main file and its -journal, -shm and -wal companions. A failure to close is
 * only logged, so the deletion still runs.
 */
package dbsupport;

import android.database.sqlite.SQLiteException;

import java.io.File;

import logging.Logger2;
import logging.LoggerFactory;

import net.zetetic.database.DatabaseErrorHandler;
import net.zetetic.database.sqlcipher.SQLiteDatabase;

/**
 * Handles a corrupt encrypted database (kind 3: the certificate database): the file can't be
 * used any more, so it is closed and deleted with its journal files, and the next open creates
 * it anew.
 */
public final class MyDatabaseErrorHandler implements DatabaseErrorHandler {
    public static final Logger2 LOG = LoggerFactory.getLogger(MyDatabaseErrorHandler.class);

    public final int kind;

    public MyDatabaseErrorHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public void onCorruption(SQLiteDatabase db, SQLiteException exception) {
        String path = db.getPath();
        LOG.error("database corrupted: " + path, exception);
        try {
            // Closed before deletion, so no open handle keeps using the files.
            db.close();
        } catch (Exception e) {
            LOG.warn("close corrupted database error", e);
        }
        // A null path or an in-memory database (":memory:" in any case, surrounding spaces
        // ignored) has no file to delete.
        if (path == null || ":memory:".equalsIgnoreCase(path.trim())) {
            return;
        }
        // The empty suffix is the main file itself. For /d/x.db the loop checks /d/x.db,
        // /d/x.db-journal, /d/x.db-shm and /d/x.db-wal, removes those present, and logs a failed
        // delete without stopping.
        for (String suffix : new String[]{"", "-journal", "-shm", "-wal"}) {
            File file = new File(path + suffix);
            if (file.exists() && !file.delete()) {
                LOG.warn(file, "cannot delete {}");
            }
        }
    }
}
