/*
 * Loads the native crypto library whenever any subclass instance is constructed and records
 * success in one static flag shared by all subclasses, which the nested Companion reads and
 * writes.
 */
package com.welnotix.crypto;

import markers.DefaultMarker;

public abstract class JniComponent {
    public static final Companion Companion = new Companion(null);
    private static boolean libraryFound;
    public static final String tag = "Component";

    public JniComponent() {
        try {
            // A load failure is swallowed and leaves the flag unchanged, so an earlier success
            // still counts.
            System.loadLibrary("MoblieCrypto");
            libraryFound = true;
        } catch (UnsatisfiedLinkError e) {
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public final boolean getLibraryFound() {
            return JniComponent.libraryFound;
        }

        public final void setLibraryFound(boolean found) {
            JniComponent.libraryFound = found;
        }

        public Companion(DefaultMarker marker) {
            this();
        }
    }
}
