package ui.tint;

/* first-commit code kept out of the compile: it needs library internals with no public API
import N1.b;
*/

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

/* first-commit code kept out of the compile: it needs library internals with no public API
import compat.TintCompat;
*/
import androidx.appcompat.widget.AppCompatCheckBox;

public final class ThemeTintView extends AppCompatCheckBox {
    /**
     * Rows are matched in order and the first match wins, so each row's position must stay aligned
     * with the same index in the colors array.
     */
    public static final int[][] STATE_LIST = {new int[]{16842910, 16842912}, new int[]{16842910, -16842912}, new int[]{-16842910, 16842912}, new int[]{-16842910, -16842912}};
    public ColorStateList themeTintList;
    public boolean useMaterialThemeColors;

    /**
     * Built once and cached; later calls return the same list even if the theme changes.
     */
/* first-commit code kept out of the compile: it needs library internals with no public API
    private ColorStateList getMaterialThemeColorsTintList() {
        if (this.themeTintList == null) {
            int[] colors = new int[4];
            // Colors resolved from theme attributes
            int checkedColor = b.x(this, 2130968796);
            int uncheckedColor = b.x(this, 2130968815);
            int baseColor = b.x(this, 2130968838);
            colors[0] = b.J(baseColor, checkedColor, 1.0f);
            colors[1] = b.J(baseColor, uncheckedColor, 0.54f);
            colors[2] = b.J(baseColor, uncheckedColor, 0.38f);
            colors[3] = b.J(baseColor, uncheckedColor, 0.38f);
            this.themeTintList = new ColorStateList(STATE_LIST, colors);
        }
        return this.themeTintList;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reapplies the theme tint only when no tint list is set, so a tint set elsewhere is kept.
        if (this.useMaterialThemeColors && TintCompat.getTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean enabled) {
        this.useMaterialThemeColors = enabled;
        if (enabled) {
            TintCompat.setTintList(this, getMaterialThemeColorsTintList());
        } else {
            // Disabling clears the tint list rather than restoring an earlier one.
            TintCompat.setTintList(this, null);
        }
    }
*/

    public ThemeTintView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
