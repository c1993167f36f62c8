/*
 * Supplies one of two push-storage objects, chosen by the kind given at construction. Kind 0
 * builds a PushDatabaseHelper from the Context that the delegate supplies and stores that Context
 * on the helper. Any other kind expects the delegate to supply such a helper. It loads two native
 * libraries, takes a password from TWCANamingMembers, opens the encrypted database file under the
 * helper's Context, brings its schema to version 1 and returns a PushDao bound to it. A kind-0
 * factory is therefore the natural delegate for a non-zero one.
 */
package app.push;

import android.content.Context;

import com.welnotix.TWCANamingMembers;

import database.DatabaseHook;

import di.PushModule;

import inject.Supplier;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public final class PushDatabaseFactory implements Supplier {

  public final PushModule module;
  public final Supplier delegate;
  public final int kind;

  public PushDatabaseFactory(PushModule module, Supplier delegate, int kind) {
    this.kind = kind;
    this.module = module;
    this.delegate = delegate;
  }

  @Override
  public Object get() {
    switch (this.kind) {
      case 0: {
        Context context = (Context) this.delegate.get();
        this.module.getClass();
        PushDatabaseHelper helper = new PushDatabaseHelper(context, "twidauth-push.db", null, 1);
        helper.context = context;
        return helper;
      }
      default: {
        {
          PushDatabaseHelper dbHelper = (PushDatabaseHelper) this.delegate.get();
          this.module.getClass();

          // prepare to open database
          final com.welnotix.TWCANamingMembers nameMember = new TWCANamingMembers();

          // load library namingmenbers
          System.loadLibrary("namingmenbers");

          // load library sqlcipher
          System.loadLibrary("sqlcipher");

          // get database password
          final String password = nameMember.getM2();

          SQLiteDatabase db;
          // Locking on the shared helper stops two callers from opening and migrating the same
          // file at the same time.
          synchronized (dbHelper) {
            PushDatabaseHelper.LOG.debug("getWritableDatabase called");

            // open or create the encrypted database file
            db =
                SQLiteDatabase.openOrCreateDatabase(
                    dbHelper.context.getDatabasePath(
                        "twidauth-push.db"),
                    password, // password
                    null,
                    null,
                    new DatabaseHook());

            if (db != null) {
              final int oldVersion = db.getVersion();
              // A version of 0 means a new file, so the schema is created; any other version below
              // or above 1 goes through onUpgrade. An exception before setTransactionSuccessful
              // leaves the transaction uncommitted.
              if (oldVersion != 1) {
                try {
                  db.beginTransaction();

                  if (oldVersion == 0) {
                    dbHelper.onCreate(db);
                  } else {
                    dbHelper.onUpgrade(db, oldVersion, 1);
                  }
                  db.setVersion(1);
                  db.setTransactionSuccessful();
                } finally {
                  db.endTransaction();
                }
              }
            }
          }

          PushDao dao = new PushDao();
          dao.database = db;

          return dao;
        }
      }
    }
  }
}
