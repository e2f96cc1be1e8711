/*
 * Shows link-state entries as rows giving a 1-based number, uid, antenna and count. Row views are
 * reused through a ViewHolder kept as each view's tag, so the layout is inflated and searched only
 * for new rows. The adapter reads the list reference it was given, so the owner changes that list
 * and then notifies the adapter.
 */
package com.daltavel.uhf.tagpage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import app.state.LinkState;
import otl.uhf.R;

public class Real6bListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<LinkState.Entry> items;

    public Real6bListAdapter(Context context, List<LinkState.Entry> list) {
        inflater = LayoutInflater.from(context);
        this.items = list;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the entry.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Runs only when the list has no view to recycle.
            convertView = inflater.inflate(R.layout.tag_real_6b_list_item, null);
            holder.idText = (TextView) convertView.findViewById(R.id.id_text);
            holder.uidText = (TextView) convertView.findViewById(R.id.uid_text);
            holder.antennaText = (TextView) convertView.findViewById(R.id.antenna_text);
            holder.timesText = (TextView) convertView.findViewById(R.id.times_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        LinkState.Entry item = items.get(position);

        // The number follows list position, so it shifts when entries are added or removed ahead
        // of this row.
        holder.idText.setText(String.valueOf(position + 1));
        holder.uidText.setText(item.uid);
        // antenna is masked to 0 to 255, so a byte of -128 shows as 128.
        holder.antennaText.setText(String.valueOf(item.antenna & 0xFF));
        // times is shown as is, without masking.
        holder.timesText.setText(String.valueOf(item.times));

        return convertView;
    }

    /**
     * Caches the four TextViews found when the row was inflated.
     */
    public final class ViewHolder {
        public TextView idText;
        public TextView uidText;
        public TextView antennaText;
        public TextView timesText;
    }
}
