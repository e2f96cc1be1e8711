/*
 * Binds a list of mask settings to ListView rows, each row showing the seven string fields of one
 * MaskValue. getView inflates a row layout only when no recycled view is offered. It caches that
 * row's TextViews in a ViewHolder stored as the view's tag, so later calls skip findViewById. The
 * adapter keeps the list reference it was given, so edits to that list appear after the owner
 * calls notifyDataSetChanged.
 */
package com.daltavel.uhf.tagpage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import otl.uhf.R;

public class MaskValueListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<MaskValue> items;

    public MaskValueListAdapter(Context context, List<MaskValue> list) {
        inflater = LayoutInflater.from(context);
        this.items = list;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the MaskValue; code that needs the item reads it from the
        // list.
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
            // With a null parent, the row root's layout attributes are not resolved against the
            // list.
            convertView = inflater.inflate(R.layout.get_mask_value_list_item, null);
            holder.maskNoText = (TextView) convertView.findViewById(R.id.mask_no);
            holder.targetText = (TextView) convertView.findViewById(R.id.get_target);
            holder.actionText = (TextView) convertView.findViewById(R.id.get_action);
            holder.membankText = (TextView) convertView.findViewById(R.id.get_membank);
            holder.startMaskAddressText = (TextView) convertView.findViewById(R.id.get_start_mask_add);
            holder.maskLengthText = (TextView) convertView.findViewById(R.id.mask_len);
            holder.maskValueText = (TextView) convertView.findViewById(R.id.mask_value);

            convertView.setTag(holder);
        } else {
            // Every row inflated above gets its holder before it is returned, so a recycled view
            // always carries one.
            holder = (ViewHolder) convertView.getTag();
        }
        MaskValue item = items.get(position);
        // Every field is set on each call, so a recycled row never keeps text from its previous
        // item.
        holder.maskNoText.setText(item.maskNo);
        holder.targetText.setText(item.target);
        holder.actionText.setText(item.action);
        holder.membankText.setText(item.membank);
        holder.startMaskAddressText.setText(item.startMaskAddress);
        holder.maskLengthText.setText(item.maskLength);
        holder.maskValueText.setText(item.maskValue);

        return convertView;
    }

    /**
     * Mutable row data; each field is a display string shown unchanged.
     */
    public static class MaskValue {
        public String maskNo;
        public String target;
        public String action;
        public String membank;
        public String startMaskAddress;
        public String maskLength;
        public String maskValue;
    }

    /**
     * Holds a row's seven TextViews so they are looked up once per inflated view.
     */
    public final class ViewHolder {
        public TextView maskNoText;
        public TextView targetText;
        public TextView actionText;
        public TextView membankText;
        public TextView startMaskAddressText;
        public TextView maskLengthText;
        public TextView maskValueText;
    }
}
