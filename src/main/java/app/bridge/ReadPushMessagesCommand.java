/*
 * Lists stored push messages newest first and replies with them as one JSON array. Rows from the
 * messages table, ordered by senttime descending, are copied into PushMessage objects and capped
 * at 300. Each message is then turned into a JSON object with a Taipei-time date string, and its
 * null fields become JSON null.
 */
package app.bridge;

import android.database.Cursor;

import com.google.android.gms.internal.measurement.J3;

import app.push.PushDao;
import app.push.PushMessage;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReadPushMessagesCommand extends CallbackTask {
    public final FingerprintBridge bridge;

    public ReadPushMessagesCommand(FingerprintBridge outer, J3 result) {
        super(outer, result);
        this.bridge = outer;
    }

    @Override
    public final void execute() throws JSONException {
        FingerprintBridge.LOG.t("readPushMesssage");
        PushDao dao = bridge.pushDao;
        // The 300 logged here is the cap enforced in the loop below, not a SQL LIMIT; the query
        // itself selects every row.
        PushDao.LOG.c(300, "list push message, limit: {}");
        List<PushMessage> messages = new ArrayList<>();
        Cursor cursor = dao.database.query("messages", null, null, null, null, null, "senttime desc");
        while (cursor.moveToNext()) {
            PushMessage p = new PushMessage();
            p.title = cursor.getString(cursor.getColumnIndex("title"));
            p.messageId = cursor.getLong(cursor.getColumnIndex("_id"));
            // A null senttime leaves sentTime null, so the message is later sent with a JSON null
            // date instead of the epoch that getLong would give for a null column.
            if (!cursor.isNull(cursor.getColumnIndex("senttime"))) {
                p.sentTime = new Date(cursor.getLong(cursor.getColumnIndex("senttime")));
            }
            p.tagNo = cursor.getString(cursor.getColumnIndex("tagno"));
            p.tag = cursor.getString(cursor.getColumnIndex("tag"));
            p.content = cursor.getString(cursor.getColumnIndex("content"));
            messages.add(p);
            // The size is checked after add, so when more rows exist the loop stops with exactly
            // 300 messages.
            if (messages.size() >= 300) {
                break;
            }
        }
        cursor.close();
        PushDao.LOG.u(messages.size(), "list size: {}");

        JSONArray array = new JSONArray();
        for (PushMessage p : messages) {
            Object date;
            if (p.sentTime != null) {
                // Formats in Asia/Taipei whatever the device zone is; a time of 00:00:00 UTC
                // renders as 08:00:00, since Taipei is UTC+8.
                DateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.TAIWAN);
                format.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
                date = format.format(p.sentTime);
            } else {
                date = JSONObject.NULL;
            }
            // id is sent as a string, and the nullable text fields become JSON null instead of
            // being dropped by put.
            array.put(new JSONObject()
                    .put("id", Long.toString(p.messageId))
                    .put("date", date)
                    .put("tagNo", p.tagNo == null ? JSONObject.NULL : p.tagNo)
                    .put("tag", p.tag == null ? JSONObject.NULL : p.tag)
                    .put("content", p.content == null ? JSONObject.NULL : p.content)
                    .put("title", p.title == null ? JSONObject.NULL : p.title));
        }
        sendResult(new JSONObject().put("messages", array));
    }
}
