/*
 * Receives Firebase Cloud Messaging data messages, URL-decodes their string fields and turns each
 * one into a notification whose intent opens the splash activity. onMessageReceived dispatches on
 * the "type" value: a missing type or "1" goes to the plain-message path, "2" goes to the
 * redirect-to-query path, and any other value is only logged. The type-1 path also stores the
 * message through AuthClient and initializes AuthClient first if needed. onNewToken does the same
 * initialization with the new token before handing the token on. Both message handlers catch every
 * exception, so a malformed message is logged and dropped instead of crashing the service.
 */
package com.pelvovan.beepay.fcm;

import util.NotificationUtils;

import com.pelvovan.beepay.R;

import android.content.ComponentName;
import android.content.Intent;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;

import auth.AuthClient;

import logging.Logger2;
import logging.LoggerFactory;

import com.google.firebase.messaging.RemoteMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

  public static final Logger2 LOG = LoggerFactory.getLogger(MyFirebaseMessagingService.class);

  /**
   * Decodes form-style URL encoding as UTF-8, so "a%20b+c" becomes "a b c". UTF-8 is always
   * supported, which means the checked exception cannot occur and is rethrown as an
   * AssertionError. A malformed escape still throws IllegalArgumentException, which the callers'
   * catch blocks absorb.
   */
  public static String decodeValue(String value) {
    try {
      return URLDecoder.decode(value, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new AssertionError(e);
    }
  }

  @Override
  public final void onMessageReceived(RemoteMessage remoteMessage) {

    LOG.infoWith(remoteMessage.getFrom(),
   "FCM message received from: {}");

    LOG.debug("Received: " + remoteMessage.getData());

    // Enters only when a type is present and is not "1"; for example, type "3" is logged and the
    // method returns without showing anything.
    if (remoteMessage.getData().containsKey("type")
        && !TextUtils.equals("1",
          remoteMessage.getData().getOrDefault("type", null))) {
      // FCM message type 2.
      if (TextUtils.equals("2",
          remoteMessage.getData().getOrDefault("type", null))) {
        processMessageType2(remoteMessage.getData());
        return;
      } else {
        LOG.infoWith(remoteMessage.getData().getOrDefault("type", null), "unknown messageType: {}");
        return;
      }
    }
    // FCM message type 1, also used when no type is given.
    processMessageType1(remoteMessage.getData());
    return;
  }

  @Override
  public final void onNewToken(String token) {

    LOG.debugWith("[redacted]", "FCM Token: {}");

    // When AuthClient is already initialized, the new token reaches it only through updateToken
    // below.
    if (!AuthClient.isInitialized()) {
      AuthClient.init(getApplicationContext(), getString(R.string.firebase_rsa_pubkey), token);
    }

    AuthClient.updateToken(token);
  }

  /**
   * Handles a type-1 message. Values come from a raw Map and are cast to String, so a non-string
   * value throws ClassCastException, which the catch below absorbs. A missing field stays null and
   * is never passed to decodeValue.
   */
  private void processMessageType1(Map data) {

    LOG.trace("processMessageType1.");

    try {

      String title = (String) data.getOrDefault("title", null);
      String msg = (String) data.getOrDefault("msg", null);
      String tagno = (String) data.getOrDefault("tagno", null);
      String tag = (String) data.getOrDefault("tag", null);
      String sendtime = (String) data.getOrDefault("sendtime", null);

      title = (title == null ? null : decodeValue(title));
      msg = (msg == null ? null: decodeValue(msg));
      tagno = (tagno == null ? null: decodeValue(tagno));
      tag = (tag == null ? null: decodeValue(tag));
      sendtime = (sendtime == null ? null: decodeValue(sendtime));

      LOG.debugAll("FCM msg title: {}, content: {}, tagno: {}, tag: {}, sendtime: {}",
        title, msg, tagno, tag, sendtime);

      // No token is available at this point, so AuthClient is initialized with null.
      if (!AuthClient.isInitialized()) {
        LOG.debug("TwidAuth init");
        AuthClient.init(getApplicationContext(), getString(R.string.firebase_rsa_pubkey), null);
      }

      LOG.debug("TwidAuth store PushMessage");
      // The arguments go in the order title, sendtime, tagno, tag, msg, which is not the order the
      // fields are read; keep that order if the call changes.
      AuthClient.storePushMessage(title, sendtime, tagno, tag, msg);

      Intent intent = new Intent();
      intent.setComponent(new ComponentName(getPackageName(),
        "com.pelvovan.beepay.SplashActivityPri"));

      intent.setAction("com.pelvovan.beepay.ACTION_NOTIFICATION");
      // With SINGLE_TOP, a splash activity already on top receives this intent through onNewIntent
      // instead of being started again.
      intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // This value tells the receiving activity to expect a plain message; type 2 sends a
      // different value together with its own extras.
      intent.putExtra("com.pelvovan.beepay.notifyType", "com.pelvovan.beepaynotifyMessage");

      // The notification id is the current time in whole seconds, so 5,000,999 ms gives 5,000. The
      // modulo keeps the value within int range. Messages that arrive within the same second get
      // the same id.
      NotificationUtils.showNotification(this, title, msg, (int) (new Date().getTime() / 1000 % Integer.MAX_VALUE), intent);

    } catch (Exception ex) {
      LOG.error("unexpected error when processing FCM message: {}", ex);
    }
  }

  /**
   * Handles a type-2 message. It decodes the target fields (bid, btype, bclass) and the query
   * fields (qtype, qd1 to qd5) and forwards them as intent extras; missing ones are passed as null
   * extras. Unlike type 1, it does not touch AuthClient.
   */
  private void processMessageType2(Map data) {

    LOG.trace("processMessageType2.");

    try {

      String title = (String) data.getOrDefault("title", null);
      String msg = (String) data.getOrDefault("msg", null);
      String bid = (String) data.getOrDefault("bid", null);
      String btype = (String) data.getOrDefault("btype", null);
      String bclass = (String) data.getOrDefault("bclass", null);
      String qtype = (String) data.getOrDefault("qtype", null);
      String qd1 = (String) data.getOrDefault("qd1", null);
      String qd2 = (String) data.getOrDefault("qd2", null);
      String qd3 = (String) data.getOrDefault("qd3", null);
      String qd4 = (String) data.getOrDefault("qd4", null);
      String qd5 = (String) data.getOrDefault("qd5", null);

      title = (title == null ? null : decodeValue(title));
      msg = (msg == null ? null: decodeValue(msg));
      bid = (bid == null ? null: decodeValue(bid));
      btype = (btype == null ? null: decodeValue(btype));
      bclass = (bclass == null ? null: decodeValue(bclass));
      qtype = (qtype == null ? null: decodeValue(qtype));
      qd1 = (qd1 == null ? null: decodeValue(qd1));
      qd2 = (qd2 == null ? null: decodeValue(qd2));
      qd3 = (qd3 == null ? null: decodeValue(qd3));
      qd4 = (qd4 == null ? null: decodeValue(qd4));
      qd5 = (qd5 == null ? null: decodeValue(qd5));

      LOG.debugAll("FCM msg title: {}, content: {}, bid: {}, btype: {}, bclass: {}",
        title, msg, bid, btype, bclass);
      LOG.debugAll("qtype: {}, qd1: {}, qd2: {}, qd3: {}, qd4: {}, qd5: {}",
        qtype, qd1, qd2, qd3, qd4, qd5);

      Intent intent = new Intent();
      intent.setComponent(new ComponentName(getPackageName(),
          "com.pelvovan.beepay.SplashActivityPri"));

      intent.setAction("com.pelvovan.beepay.ACTION_NOTIFICATION");
      intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      intent.putExtra("com.pelvovan.beepay.notifyType", "com.pelvovan.beepaynotifyRedirectToQuery");

      // Each key is the redirect-to-query notify type followed by "_" and the field name; the
      // receiving activity must read the same keys.
      intent.putExtra("com.pelvovan.beepaynotifyRedirectToQuery_bid", bid);
      intent.putExtra("com.pelvovan.beepaynotifyRedirectToQuery_btype", btype);
      intent.putExtra("com.pelvovan.beepaynotifyRedirectToQuery_bclass", bclass);

      intent.putExtra("com.pelvovan.beepaynotifyRedirectToQuery_qtype", qtype);
      intent.putExtra("com.pelvovan.beepaynotifyRedirectToQuery_qd1", qd1);
      intent.putExtra("com.pelvovan.beepaynotifyRedirectToQuery_qd2", qd2);
      intent.putExtra("com.pelvovan.beepaynotifyRedirectToQuery_qd3", qd3);
      intent.putExtra("com.pelvovan.beepaynotifyRedirectToQuery_qd4", qd4);
      intent.putExtra("com.pelvovan.beepaynotifyRedirectToQuery_qd5", qd5);

      NotificationUtils.showNotification(this, title, msg, (int) (new Date().getTime() / 1000 % Integer.MAX_VALUE), intent);

    } catch (Exception ex) {
      LOG.error("unexpected error when processing FCM message: {}", ex);
    }
  }
}
