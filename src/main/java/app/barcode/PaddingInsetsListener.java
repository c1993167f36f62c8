/*
 * Window insets listener that splits the system insets between two views: the top view takes the
 * left, top and right insets, and the bottom layout takes the left, right and bottom ones.
 */
package app.barcode;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import android.view.View;

public final class PaddingInsetsListener implements OnApplyWindowInsetsListener {

    public final int mode;

    public final View paddingView;

    public final View bottomLayout;

    public PaddingInsetsListener(View paddingView, View bottomLayout, int mode) {
        this.mode = mode;
        this.paddingView = paddingView;
        this.bottomLayout = bottomLayout;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        // Both branches apply the same padding, so mode does not change the result.
        switch (this.mode) {
            case 0: {
                // Mask 135: system bars together with the display cutout.
                Insets bars = insets.getInsets(135);

                // Example: insets (0, 63, 0, 126) give paddingView the padding (0, 63, 0, 0) and
                // bottomLayout (0, 0, 0, 126). The insets are returned as received, not consumed.
                paddingView.setPadding(bars.left, bars.top, bars.right, 0);
                bottomLayout.setPadding(bars.left, 0, bars.right, bars.bottom);
                return insets;
            }
            default: {
                Insets bars = insets.getInsets(135);

                paddingView.setPadding(bars.left, bars.top, bars.right, 0);
                bottomLayout.setPadding(bars.left, 0, bars.right, bars.bottom);
                return insets;
            }
        }
    }
}
