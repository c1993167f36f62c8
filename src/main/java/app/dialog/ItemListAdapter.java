/*
 * Adapts a list of certificate entries for ChoiceDialog, tracking the chosen row in
 * selectedPosition and drawing each row through an ItemViewHolder.
 */
package app.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import model.CertEntry;

import com.pelvovan.beepay.R;

import java.util.List;

public final class ItemListAdapter extends BaseAdapter {

    public final Context context;
    public final List items;
    public final int layoutId = R.layout.dialog_list_item_cert;
    public int selectedPosition = -1;

    public ItemListAdapter(Context context, List items) {
        this.context = context;
        this.items = items;

        // With exactly one entry it starts selected, so confirm works without a tap. Otherwise -1
        // means nothing is chosen.
        if(items.size() == 1) {
            selectedPosition = 0;
        }
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public final long getItemId(int position) {
        // Ids are the entries' own id field rather than the position, so the position must be in
        // range.
        return ((CertEntry) getItem(position)).id;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder itemViewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(this.layoutId, parent, false);
            itemViewHolder = new ItemViewHolder(convertView);
        } else {
            // ItemViewHolder tags its view with itself in its constructor, so recycled views
            // already carry their holder.
            itemViewHolder = (ItemViewHolder) convertView.getTag();
        }

        itemViewHolder.bind((CertEntry) items.get(position));

        return convertView;
    }
}
