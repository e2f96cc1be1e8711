/*
 * Shows tag access results as numbered rows with PC, CRC, EPC, data, data length, antenna and
 * count. getView inflates a row only when no recycled view is given and stores a ViewHolder as its
 * tag, so reused rows skip findViewById. Every field is rewritten on each call, so recycled rows
 * show only the current item. The list is held by reference and is read on every call.
 */
package com.daltavel.uhf.tagpage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import app.state.AccessState;
import otl.uhf.R;

public class TagAccessListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<AccessState.Access> items;

        public TagAccessListAdapter(Context context, List<AccessState.Access> list) {
            inflater = LayoutInflater.from(context);
            this.items = list;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the Access item.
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
                convertView = inflater.inflate(R.layout.tag_access_list_item, null);
                holder.idText = (TextView) convertView.findViewById(R.id.id_text);
                holder.pcText = (TextView) convertView.findViewById(R.id.pc_text);
                holder.crcText = (TextView) convertView.findViewById(R.id.crc_text);
                holder.epcText = (TextView) convertView.findViewById(R.id.epc_text);
                holder.dataText = (TextView) convertView.findViewById(R.id.data_text);
                holder.dataLenText = (TextView) convertView.findViewById(R.id.data_len_text);
                holder.antennaText = (TextView) convertView.findViewById(R.id.antenna_text);
                holder.timesText = (TextView) convertView.findViewById(R.id.times_text);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            AccessState.Access item = items.get(position);
            // Numbers are position + 1, not an id stored in the item.
            holder.idText.setText(String.valueOf(position + 1));
            holder.pcText.setText(item.pc);
            holder.crcText.setText(item.crc);
            holder.epcText.setText(item.epc);
            holder.dataText.setText(item.data);
            // Numbers go through String.valueOf, because setText with an int would be taken as a
            // string resource id.
            holder.dataLenText.setText(String.valueOf(item.dataLength));
            // Both antenna and times keep only their low 8 bits, so -1 shows as 255 and 256 would
            // show as 0.
            holder.antennaText.setText(String.valueOf(item.antenna & 0xFF));
            holder.timesText.setText(String.valueOf(item.times & 0xFF));

            return convertView;
        }

        /**
         * Caches the eight TextViews of one inflated row.
         */
        public final class ViewHolder {
            public TextView idText;
            public TextView pcText;
            public TextView crcText;
            public TextView epcText;
            public TextView dataText;
            public TextView dataLenText;
            public TextView antennaText;
            public TextView timesText;
        }
    }
