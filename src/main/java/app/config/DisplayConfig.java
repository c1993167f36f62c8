package app.config;

/* first-commit code kept out of the compile: it needs library internals with no public API
import app.color.MaterialColors;
import app.util.SqlUtils;
*/

/* first-commit code kept out of the compile: it needs library internals with no public API
import android.content.Context;
*/

/**
 * Holds display values read from the context when constructed; the last argument of each lookup is
 * the default passed to it.
 */
public final class DisplayConfig {
    /**
     * Evaluates to 5.
     */
    public static final int MARGIN_DP = (int) Math.round(5.1000000000000005d);
/* first-commit code kept out of the compile: it needs library internals with no public API
    public final boolean enabled;
    public final float density;
    public final int sizeSmall;
    public final int sizeMedium;
    public final int sizeLarge;

    public DisplayConfig(Context context) {
        this.enabled = SqlUtils.resolveBoolean(context, 2130968959, false);
        this.sizeSmall = MaterialColors.getColor(context, 2130968958, 0);
        this.sizeMedium = MaterialColors.getColor(context, 2130968957, 0);
        this.sizeLarge = MaterialColors.getColor(context, 2130968838, 0);
        float density = context.getResources().getDisplayMetrics().density;
        this.density = density;
    }
*/
}
