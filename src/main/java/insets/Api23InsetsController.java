/*
 * Adds nothing to InsetsAppearance; it passes the window on, and only its class marks the API
 * level.
 */
package insets;

import android.view.Window;

import appearance.InsetsAppearance;

/** The system bars' appearance on API level 23 and up (see InsetsAppearance). */
public final class Api23InsetsController extends InsetsAppearance {
    public Api23InsetsController(Window window) {
        super(window);
    }
}
