/*
 * Drives the push path end to end under Robolectric, with a fresh AppRun, bridge and service for
 * each test. deliver builds the extras bundle FCM would hand over and calls the service's
 * onMessageReceived directly. The posted notifications are read through the NotificationManager
 * shadow. The bridge's readPushMessage, removePushMessage and queryPushID answers are read back as
 * the scripts AppRun records. The tests rely on messages stored by the service being visible to
 * the bridge's reads. call pulls the JSON object out of such a script, and code pulls out the
 * first single-quoted argument, the result code.
 */
package com.pelvovan.beepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.pelvovan.beepay.fcm.MyFirebaseMessagingService;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.bridge.FingerprintBridge;
import auth.AuthClient;

/** Push messages: FCM's delivery to the service, the store, and the bridge's push jobs. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private AppRun run;
    private FingerprintBridge bridge;
    private MyFirebaseMessagingService service;
    private NotificationManager notifications;

    @Before
    public void start() {
        this.run = AppRun.start("http://127.0.0.1:8080/");
        this.bridge = this.run.fingerprintBridge();
        // setupService creates the service and runs its onCreate, so it has a context for posting
        // notifications before any message arrives.
        this.service = Robolectric.setupService(MyFirebaseMessagingService.class);
        this.notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A data message as FCM hands it to the service: the intent's extras. */
    private void deliver(String... data) {
        Bundle extras = new Bundle();
        extras.putString("from", "000000000000");
        // nanoTime gives each delivery its own message id.
        extras.putString("google.message_id", "0:" + System.nanoTime());
        // data is read as flat key/value pairs; an odd count throws on the last key, since data[i
        // + 1] is out of range.
        for (int i = 0; i < data.length; i += 2) {
            extras.putString(data[i], data[i + 1]);
        }
        this.service.onMessageReceived(new RemoteMessage(extras));
    }

    private JSONObject call(String function) throws Exception {
        String script = this.run.awaitScript(function + "(");
        // With no '{' in the script the answer is null; otherwise the substring runs from the
        // first '{' to the last '}', so nested objects and arrays stay whole.
        int at = script.indexOf("{");
        return at < 0 ? null : new JSONObject(script.substring(at, script.lastIndexOf("}") + 1));
    }

    private String code(String function) {
        // Element 1 of the split is the text between the first two single quotes; a script with no
        // quote throws here.
        return this.run.awaitScript(function + "(").split("'")[1];
    }

    @Test
    public void messagesAreStoredNotifiedReadNewestFirstAndRemoved() throws Exception {
        // Values arrive URL-encoded ('+' for a space, %2F for '/', %3A for ':'). The assertions
        // below show the service decodes them before posting and storing. No "type" key is sent in
        // this first message.
        deliver("title", "%E7%B9%B3%E8%B2%BB%E9%80%9A%E7%9F%A5", "msg", "%E6%9C%AC%E6%9C%9F+100+%E5%85%83",
                "tagno", "T1", "tag", "bill", "sendtime", "2024%2F01%2F02+10%3A00%3A00");
        List<Notification> posted = shadowOf(this.notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("繳費通知", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        // getSavedIntent is the Intent wrapped by the notification's PendingIntent, which is what
        // a tap would start.
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals("com.pelvovan.beepay.SplashActivityPri", tap.getComponent().getClassName());
        assertEquals("com.pelvovan.beepay.ACTION_NOTIFICATION", tap.getAction());
        // The notifyType value is the package name with the suffix appended directly, with no
        // separator.
        assertEquals("com.pelvovan.beepaynotifyMessage", tap.getStringExtra("com.pelvovan.beepay.notifyType"));
        // The second message has a later sendtime and is also delivered later; both orders agree,
        // so newest-first is checked without telling them apart.
        deliver("type", "1", "title", "second", "msg", "newer", "tagno", "T2", "tag", "bill",
                "sendtime", "2024%2F03%2F04+08%3A30%3A00");

        this.bridge.readPushMessage("cbRead");
        JSONArray messages = call("cbRead").getJSONArray("messages");
        assertEquals(2, messages.length());
        assertEquals("second", messages.getJSONObject(0).getString("title"));
        JSONObject older = messages.getJSONObject(1);
        assertEquals("繳費通知", older.getString("title"));
        assertEquals("本期 100 元", older.getString("content"));
        assertEquals("T1", older.getString("tagNo"));
        assertEquals("2024/01/02 10:00:00", older.getString("date"));

        // Ids joined with '#' remove both messages in one call; "0" is success, and the following
        // read must come back empty.
        this.bridge.removePushMessage(messages.getJSONObject(0).getString("id") + "#" + older.getString("id"), "cbRemove");
        assertEquals("0", code("cbRemove"));
        this.bridge.readPushMessage("cbRead");
        assertEquals(0, call("cbRead").getJSONArray("messages").length());
    }

    @Test
    public void removeAnswersInvalidParamOrErrorOnBadIds() {
        // An empty id list and a non-numeric part ("x" in "12#x") are both 5005, while a
        // well-formed id that is not stored gives 5001.
        this.bridge.removePushMessage("", "cbRemove");
        assertEquals("5005", code("cbRemove"));
        this.bridge.removePushMessage("12#x", "cbRemove");
        assertEquals("5005", code("cbRemove"));
        this.bridge.removePushMessage("424242", "cbRemove");
        assertEquals("5001", code("cbRemove"));
    }

    @Test
    public void queryTypeTwoMessage() throws Exception {
        // A type-2 message is a redirect to a query. Each data key is forwarded as an extra named
        // prefix + "_" + key, with its value decoded ("B%2F1" becomes "B/1").
        deliver("type", "2", "title", "query", "msg", "see", "bid", "B%2F1", "qtype", "Q", "qd1", "d1");
        Notification posted = shadowOf(this.notifications).getAllNotifications().get(0);
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        String prefix = "com.pelvovan.beepaynotifyRedirectToQuery";
        assertEquals(prefix, tap.getStringExtra("com.pelvovan.beepay.notifyType"));
        assertEquals("B/1", tap.getStringExtra(prefix + "_bid"));
        assertEquals("d1", tap.getStringExtra(prefix + "_qd1"));
        // not a stored message
        this.bridge.readPushMessage("cbRead");
        assertEquals(0, call("cbRead").getJSONArray("messages").length());
    }

    @Test
    public void queryPushIdAnswersTheRegisteredToken() throws Exception {
        // setToken fixes the token that getToken then returns, so onNewToken receives
        // "fcm-token-1".
        FirebaseMessaging.setToken("fcm-token-1");
        // FCM hands the app its new registration token
        this.service.onNewToken(FirebaseMessaging.getInstance().getToken().getResult());
        this.bridge.queryPushID("cbPush");
        JSONObject answer = call("cbPush");
        assertEquals("GP", answer.getString("deviceType"));
        assertEquals(Build.MANUFACTURER, answer.getString("vendor"));
        assertEquals("fcm-token-1", answer.getString("pushId"));
        // Exactly three keys: deviceType, vendor and pushId, nothing more.
        assertTrue(answer.length() == 3);
    }
}
