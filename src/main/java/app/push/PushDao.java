/*
 * Writes a PushMessage as one row of the messages table. The database field must be assigned
 * before insert is called. Each insert runs in its own transaction, and only after it succeeds is
 * the new row id written back into the message.
 */
package app.push;

import android.content.ContentValues;

import errors.StorageException;

import java.util.Date;

import logging.Logger2;
import logging.LoggerFactory;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public final class PushDao {

  public static final Logger2 LOG = LoggerFactory.getLogger(PushDao.class);

  public SQLiteDatabase database;

  public void insert(PushMessage msg) {
    final SQLiteDatabase db = this.database;

    LOG.verbose(msg, "insert push message: {}");

    ContentValues values = new ContentValues();
    values.put("title", msg.title);
    // A null sentTime is stored as SQL NULL; otherwise the Date is stored as epoch milliseconds.
    values.put("senttime", (msg.sentTime != null ? msg.sentTime.getTime() : null));
    values.put("tagno", msg.tagNo);
    values.put("tag", msg.tag);
    values.put("content", msg.content);

    try {
      db.beginTransaction();

      long insertRowId = db.insert("messages", null, values);
      // A negative row id means the insert failed; throwing here skips setTransactionSuccessful,
      // so the transaction ends without success.
      if (insertRowId < 0) {
        throw new StorageException("insert push message error");
      }

      // don't forget to call this when everything's done
      db.setTransactionSuccessful();
      msg.messageId = insertRowId;
    } finally {
      // this gets called even if there is an exception somewhere above
      db.endTransaction();
    }
  }
}
