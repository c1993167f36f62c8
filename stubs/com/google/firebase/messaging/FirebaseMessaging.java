/*
 * Stand-in for Firebase Cloud Messaging's client entry com.google.firebase.messaging.FirebaseMessaging
 * (firebase-messaging 22.0.0, whose other classes, FirebaseMessagingService and RemoteMessage
 * included, are the real library's). The real one asks Google's FCM server for the registration
 * token, which can't be had here. The token comes from input that a run gives:
 *   - setToken(token), called by a test, or else
 *   - the system property "fcm.token".
 * No token given: getToken() answers a failed Task (as the real one does when the server can't be
 * reached). The Task is Play services' own (com.google.android.gms.tasks.Tasks).
 * Only the members the app calls, and getTransportFactory(), which the library's
 * MessagingAnalytics reads (no transport here: null, so no analytics are sent).
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseMessaging {
    public static final String TOKEN_PROPERTY = "fcm.token";

    private static FirebaseMessaging instance;
    private static volatile String token;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /** The token that getToken() answers from now on; null falls back to the property. */
    public static void setToken(String value) {
        token = value;
    }

    public Task<String> getToken() {
        // The token comes from setToken or the fcm.token property with no network call, unlike the
        // real library, which gets the registration token from the FCM server.
        String value = token != null ? token : System.getProperty(TOKEN_PROPERTY);
        if (value == null || value.isEmpty()) {
            return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
        }
        return Tasks.forResult(value);
    }

    public static com.google.android.datatransport.TransportFactory getTransportFactory() {
        return null;
    }
}
