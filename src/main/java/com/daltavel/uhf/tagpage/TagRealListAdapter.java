/*
 * Shows live inventory records as numbered rows with EPC, PC, read count, RSSI and frequency. A
 * row view is inflated only when none is offered for reuse, and its TextViews are cached in a
 * ViewHolder kept as the view's tag. RSSI is converted from its stored decimal form to dBm for
 * display. The record list is held by reference, so the owner updates it and then notifies the
 * adapter.
 */
package com.daltavel.uhf.tagpage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import app.state.DeviceState;
import otl.uhf.R;

public class TagRealListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<DeviceState.Record> items;
    public static int position = 0;

    public TagRealListAdapter(Context context, List<DeviceState.Record> list) {
        inflater = LayoutInflater.from(context);
        this.items = list;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the record.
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
            convertView = inflater.inflate(R.layout.tag_real_list_item, null);
            holder.idText = (TextView) convertView.findViewById(R.id.id_text);
            holder.epcText = (TextView) convertView.findViewById(R.id.epc_text);
            holder.pcText = (TextView) convertView.findViewById(R.id.pc_text);
            holder.timesText = (TextView) convertView.findViewById(R.id.times_text);
            holder.rssiText = (TextView) convertView.findViewById(R.id.rssi_text);
            holder.freqText = (TextView) convertView.findViewById(R.id.freq_text);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        DeviceState.Record item = items.get(position);
        // Numbering is 1-based by position, so it shifts as records are inserted ahead of a row.
        holder.idText.setText(String.valueOf(position + 1));
        holder.epcText.setText(item.epc);
        holder.pcText.setText(item.pc);
        // times is wrapped in String.valueOf, because setText with an int would look up a string
        // resource.
        holder.timesText.setText(String.valueOf(item.times));

        // rssi is a decimal value offset by 129, so "60" shows as "-69dBm". A missing or
        // non-numeric rssi sets empty text, which also clears a value left over from a recycled
        // row.
        try {
            int rssi = Integer.parseInt(item.rssi) - 129;
            holder.rssiText.setText(rssi + "dBm");
        } catch (Exception e) {
            holder.rssiText.setText("");
        }
        // Frequency is shown exactly as the record stores it.
        holder.freqText.setText(item.frequency);

        return convertView;
    }

    /**
     * Holds the six TextViews found once per inflated row.
     */
    public final class ViewHolder {
        public TextView idText;
        public TextView epcText;
        public TextView pcText;
        public TextView timesText;
        public TextView rssiText;
        public TextView freqText;
    }
}
