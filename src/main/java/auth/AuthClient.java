/*
 * Keeps one AuthComponent in a static field guarded by the class lock: init creates it on the
 * first call only, and getComponent throws IllegalStateException until then. clients holds each
 * web view's bridge with the web view as a weak key. updateToken and storePushMessage take their
 * objects from the component's providers through CachedProvider.get, so both throw if a token or
 * message arrives before init.
 */
package auth;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;

import app.bridge.FingerprintBridge;
import app.push.PushDao;
import app.push.PushMessage;

import di.AuthComponent;

import inject.CachedProvider;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.WeakHashMap;

import logging.Logger2;
import logging.LoggerFactory;

import twid.SessionStore;

/**
 * The process-wide entry of the fingerprint bridge (TWID auth): init builds the component once;
 * MainActivity attaches a FingerprintBridge per web view; the push service hands it tokens and
 * messages.
 */
public final class AuthClient {
    public static final Logger2 LOG = LoggerFactory.getLogger(AuthClient.class);
    /** The bridge attached to each web view. */
    public static final WeakHashMap<WebView, FingerprintBridge> clients = new WeakHashMap<>();
    public static AuthComponent component;

    public static synchronized boolean isInitialized() {
        return component != null;
    }

    public static synchronized void init(Context context, String publicKey, String pushToken) {
        // Later calls keep the first component and ignore their publicKey and pushToken.
        if (component != null) {
            LOG.debug("already initialized");
            return;
        }
        LOG.info("init");
        // The application context keeps the long-lived component from holding on to an activity.
        component = new AuthComponent(context.getApplicationContext(), publicKey, pushToken);
    }

    public static synchronized AuthComponent getComponent() {
        if (component == null) {
            throw new IllegalStateException("not initialized");
        }
        return component;
    }

    /**
     * The FCM token becomes the session's push id (queryPushID answers it).
     */
    public static void updateToken(String token) {
        SessionStore session = (SessionStore) ((CachedProvider) getComponent().configProvider).get();
        session.pushId = token;
        LOG.debug("push token updated");
    }

    /**
     * Stores a push message; sendTime is epoch milliseconds or a "yyyy/MM/dd HH:mm:ss" style date
     * (Taiwan time).
     */
    public static void storePushMessage(String title, String sendTime, String tagNo, String tag, String content) {
        PushMessage message = new PushMessage();
        message.title = title;
        message.sentTime = parseTime(sendTime);
        message.tagNo = tagNo;
        message.tag = tag;
        message.content = content;
        PushDao dao = (PushDao) ((CachedProvider) getComponent().serviceProvider).get();
        dao.insert(message);
    }

    public static Date parseTime(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        // A value of digits only is read as epoch milliseconds, so "1000" is one second after the
        // epoch. A digit string beyond the long range throws NumberFormatException, which is not
        // caught here.
        if (TextUtils.isDigitsOnly(value)) {
            return new Date(Long.parseLong(value));
        }
        String[] patterns = {"yyyy/MM/dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss"};
        // Patterns are tried in order and the first that parses wins. DateFormat.parse may stop
        // before the end of the text, so trailing characters after a full match are accepted.
        for (String pattern : patterns) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.TAIWAN);
                // Non-lenient parsing rejects out-of-range fields, such as month 13, instead of
                // rolling them over.
                format.setLenient(false);
                // the service's times are Taiwan's, as readPushMessage shows them
                format.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
                return format.parse(value);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        LOG.warn(value, "unknown send time: {}");
        // An unparsable time gives null, as empty input does, and the message is still stored with
        // a null sentTime.
        return null;
    }
}
