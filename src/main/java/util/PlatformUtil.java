/*
 * Holds one static field that the core's initialization fills in, and passes the Instant App
 * question to the InstantApps helper of Google Play services.
 */
package util;

import android.content.Context;

import com.google.android.gms.common.wrappers.InstantApps;

import device.keys.TwcaLibHolder;

/**
 * Process-wide state of the TWID core that CoreInitializer sets up, and the platform question the
 * core asks (whether this app runs as an Instant App).
 */
public final class PlatformUtil {
    /** The TWCA library holder of the core's component, set once by CoreInitializer.initialize. */
    public static TwcaLibHolder twcaHolder;

    public static boolean isInstantApp(Context context) {
        // It only delegates; nothing is cached here.
        return InstantApps.isInstantApp(context);
    }
}
