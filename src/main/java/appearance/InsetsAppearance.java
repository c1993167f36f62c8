/*
 * Wraps one WindowInsetsControllerCompat built for a window. The setters take true for dark icons
 * on light bars and false for light icons.
 */
package appearance;

import android.view.Window;

import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Sets how the system bars draw over a window: light bars get dark icons. AndroidX's
 * WindowInsetsControllerCompat does the work for the device's API level; the subclasses in
 * `insets` name the level the caller picked.
 */
public class InsetsAppearance {
    public final WindowInsetsControllerCompat controller;

    public InsetsAppearance(Window window) {
        // getDecorView creates the decor view if the window has none yet, so this can be built
        // before setContentView.
        this.controller = new WindowInsetsControllerCompat(window, window.getDecorView());
    }

    public final void setLightStatusBars(boolean light) {
        this.controller.setAppearanceLightStatusBars(light);
    }

    public final void setLightNavigationBars(boolean light) {
        this.controller.setAppearanceLightNavigationBars(light);
    }
}
