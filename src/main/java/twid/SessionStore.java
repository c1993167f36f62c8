/*
 * Holds the values a fingerprint bridge session reports. vendor is read from Build.MANUFACTURER
 * once at construction, publicKey is fixed, and pushId may be replaced later.
 */
package twid;

import android.content.Context;
import android.os.Build;

/**
 * The fingerprint bridge's session: the device vendor, the push id (the FCM token the app
 * registered) and the public key the app was initialised with.
 */
public final class SessionStore {
    public final Context context;
    public final String publicKey;
    public final String vendor;
    /**
     * volatile, so a push id set on one thread is seen by readers on other threads without
     * locking.
     */
    public volatile String pushId;

    public SessionStore(Context context, String publicKey, String pushId) {
        this.context = context;
        this.publicKey = publicKey;
        this.vendor = Build.MANUFACTURER;
        this.pushId = pushId;
    }

    @Override
    public final String toString() {
        // The push id is masked, so logs show only whether it is set.
        return "SessionStore{vendor=" + this.vendor + ", pushId=" + (this.pushId == null ? "null" : "[set]") + "}";
    }
}
