/*
 * Deletes push messages whose ids arrive as one '#'-separated string, such as '12#15'. All ids are
 * parsed before anything is deleted, so one bad id rejects the whole request with INVALID_PARAM.
 * Each id is then deleted in its own transaction, and the reply is ERROR if any id matched no row.
 */
package app.bridge;

import android.text.TextUtils;

import com.google.android.gms.internal.measurement.J3;

import app.push.PushDao;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public final class RemovePushMessagesCommand extends CallbackTask {
    public final FingerprintBridge bridge;
    public final String msgIds;

    public RemovePushMessagesCommand(FingerprintBridge outer, J3 result, String msgIds) {
        super(outer, result);
        this.bridge = outer;
        this.msgIds = msgIds;
    }

    @Override
    public final void execute() {
        FingerprintBridge.LOG.g(msgIds, "removePushMesssage: {}");
        if (TextUtils.isEmpty(msgIds)) {
            sendCode(ResultCode.INVALID_PARAM);
        } else {
            // split drops trailing empty pieces but keeps leading and inner ones: '12#' parses as
            // [12], while '12##15' has an empty piece and fails.
            String[] split = msgIds.split("#");
            long[] ids = new long[split.length];

            try {
                for (int i = 0; i < split.length; ++i) {
                    ids[i] = Long.parseLong(split[i]);
                }
            } catch (NumberFormatException e) {
                FingerprintBridge.LOG.A("removePushMesssage msgId invalid: ", e);
                sendCode(ResultCode.INVALID_PARAM);
                return;
            }

            boolean result = true;

            // delete each message, all must succeed
            for (int i = 0, len = ids.length; i < len; ++i) {
                long id = ids[i];
                SQLiteDatabase db = bridge.pushDao.database;
                PushDao.LOG.c(id, "delete push message id: {}");
                // id is a parsed long, so the where clause gets only digits and possibly a minus
                // sign.
                String where = "_id=" + id;
                int deleted;
                try {
                    // Each delete commits on its own, so rows already deleted stay deleted even if
                    // a later id matches nothing.
                    db.beginTransaction();
                    deleted = db.delete("messages", where, null);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                PushDao.LOG.r("delete push message (id: {}), result: {}", id, deleted);
                boolean delete = deleted > 0;
                // With the non-short-circuit &, result stays false once any delete count is zero,
                // and the loop still tries the remaining ids.
                result = (result & delete);
            }

            if (!result) {
                sendCode(ResultCode.ERROR);
            } else {
                sendSuccess();
            }
        }
    }
}
