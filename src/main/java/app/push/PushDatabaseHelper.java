/*
 * Open helper whose two callbacks build and migrate the messages table. In the factory in this
 * document they are not reached through the helper's own open path; the factory opens the database
 * itself and calls onCreate or onUpgrade directly inside its own transaction.
 */
package app.push;

import android.content.Context;

import java.lang.reflect.Method;

import logging.Logger2;
import logging.LoggerFactory;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

/**
 * Open helper for the local push message database.
 */
public final class PushDatabaseHelper extends SQLiteOpenHelper {

  public static final Logger2 LOG = LoggerFactory.getLogger(PushDatabaseHelper.class);

  private static final String DATABASE_NAME = "twidauth-push.db";

  private static final int DATABASE_VERSION = 1;

  public Context context;

  public PushDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
    super(context, name, factory, version);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    if (oldVersion == newVersion) {
      return;
    }
    // Version 1 is the only version, so an upgrade only logs and commits an empty transaction.
    LOG.info("onUpgrade db old ver {}, new ver {}", oldVersion, newVersion);
    db.beginTransaction();
    try {
      // no schema changes between versions yet
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    LOG.info("onCreate db {}, ver {}", DATABASE_NAME, DATABASE_VERSION);
    db.beginTransaction();
    try {
      // execSQL is invoked through reflection
      final Method method = SQLiteDatabase.class.getMethod("execSQL", String.class);
      // A failure here, including one wrapped by the reflective call, is caught and logged rather
      // than thrown, so the caller sees no error and the table is left uncreated.
      method.invoke(db,
          "CREATE TABLE messages (_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT,title TEXT,senttime INTEGER,tagno TEXT,tag TEXT,content TEXT)");
      db.setTransactionSuccessful();
    } catch (Exception ex) {
      LOG.error("create db schema fail.", ex);
    } finally {
      db.endTransaction();
    }
  }
}
