/*
 * Adds nothing to InsetsAppearance; its constructor only passes the window on to the superclass.
 */
package insets;

import android.view.Window;

import appearance.InsetsAppearance;

/** The system bars' appearance on API level 30 and up (see InsetsAppearance). */
public final class Api30InsetsController extends InsetsAppearance {
    public Api30InsetsController(Window window) {
        super(window);
    }
}
