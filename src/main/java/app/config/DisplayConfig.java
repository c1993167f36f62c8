package app.config;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

import android.content.Context;

/**
 * Holds display values read from the context when constructed; the last argument of each lookup is
 * the default passed to it.
 */
public final class DisplayConfig {
    /**
     * Evaluates to 5.
     */
    public static final int MARGIN_DP = (int) Math.round(5.1000000000000005d);
    public final boolean enabled;
    public final float density;
    public final int sizeSmall;
    public final int sizeMedium;
    public final int sizeLarge;

    public DisplayConfig(Context context) {
        this.enabled = MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false);
        this.sizeSmall = MaterialColors.getColor(context, R.attr.elevationOverlayColor, 0);
        this.sizeMedium = MaterialColors.getColor(context, R.attr.elevationOverlayAccentColor, 0);
        this.sizeLarge = MaterialColors.getColor(context, R.attr.colorSurface, 0);
        float density = context.getResources().getDisplayMetrics().density;
        this.density = density;
    }
}
