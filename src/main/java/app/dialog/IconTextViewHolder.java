/*
 * Holds one row's icon and label views so recycled rows skip the lookups.
 */
package app.dialog;

import android.widget.ImageView;
import android.widget.TextView;

public final class IconTextViewHolder {

    public ImageView icon;
    public TextView label;
}
