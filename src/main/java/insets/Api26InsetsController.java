/*
 * Adds nothing to InsetsAppearance; the constructor only hands the window to its superclass.
 */
package insets;

import android.view.Window;

import appearance.InsetsAppearance;

/** The system bars' appearance on API level 26 and up (see InsetsAppearance). */
public final class Api26InsetsController extends InsetsAppearance {
    public Api26InsetsController(Window window) {
        super(window);
    }
}
