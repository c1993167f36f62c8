/*
 * Supplies list rows that each show an icon and a label from two parallel lists, plus a
 * selectedIndex that other handlers set and read. Row views are inflated once and reused through a
 * view holder stored as their tag.
 */
package app.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public final class IconTextAdapter extends BaseAdapter {

    public final Context context;
    public final ArrayList icons;
    public final ArrayList labels;
    public final int layoutId;

    /**
     * -1 means no row is chosen. ItemClickHandler sets it to the tapped row and ButtonClickHandler
     * reads it.
     */
    public int selectedIndex = -1;

    public IconTextAdapter(Context context, ArrayList icons, ArrayList labels, int layoutId) {
        // Rows pair icons.get(i) with labels.get(i), so unequal sizes are rejected up front.
        if (icons.size() != labels.size()) {
            throw new IllegalArgumentException("icon and text list size do not match");
        }
        this.context = context;
        this.icons = icons;
        this.labels = labels;
        this.layoutId = layoutId;
    }

    @Override
    public int getCount() {
        return labels.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions give null instead of throwing.
        if (position >= 0 && position < labels.size()) {
            return labels.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IconTextViewHolder itemViewHolder;

        if (convertView == null) {
            // The layout must contain views with the platform ids icon and text1, which the holder
            // caches.
            convertView = LayoutInflater.from(context).inflate(this.layoutId, parent, false);

            itemViewHolder = new IconTextViewHolder();
            itemViewHolder.icon = (ImageView) convertView.findViewById(android.R.id.icon);
            itemViewHolder.label = (TextView) convertView.findViewById(android.R.id.text1);
            convertView.setTag(itemViewHolder);
        } else {
            itemViewHolder = (IconTextViewHolder) convertView.getTag();
        }

        itemViewHolder.icon.setImageDrawable((Drawable) icons.get(position));
        itemViewHolder.label.setText((CharSequence) labels.get(position));
        return convertView;
    }
}
