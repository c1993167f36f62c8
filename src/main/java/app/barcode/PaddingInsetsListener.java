package app.barcode;

import app.core.InsetValues;

import app.view.InsetsListener;
import app.view.WindowInsetsData;

import android.view.View;

/**
 * Splits system insets: the top goes to paddingView, the bottom to bottomLayout, and left and
 * right to both.
 */
public final class PaddingInsetsListener implements InsetsListener {

    public final int mode;

    public final View paddingView;

    public final View bottomLayout;

    public PaddingInsetsListener(View paddingView, View bottomLayout, int mode) {
        this.mode = mode;
        this.paddingView = paddingView;
        this.bottomLayout = bottomLayout;
    }

    @Override
    public final WindowInsetsData onApplyInsets(View v, WindowInsetsData insets) {
        switch (this.mode) {
            case 0: {
                // Mask 135: system bars together with the display cutout.
                InsetValues bars = insets.impl.getInsets(135);

                paddingView.setPadding(bars.left, bars.top, bars.right, 0);
                bottomLayout.setPadding(bars.left, 0, bars.right, bars.bottom);
                // Insets are returned unchanged so child views still receive them.
                return insets;
            }
            // Every mode other than 0 behaves exactly like mode 0.
            default: {
                InsetValues bars = insets.impl.getInsets(135);

                paddingView.setPadding(bars.left, bars.top, bars.right, 0);
                bottomLayout.setPadding(bars.left, 0, bars.right, bars.bottom);
                return insets;
            }
        }
    }
}
