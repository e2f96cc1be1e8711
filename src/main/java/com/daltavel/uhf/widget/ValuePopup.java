/*
 * A PopupWindow holding one single-choice ListView. setItems fills it and checks one row; a tap
 * dismisses the window and then hands the tapped position to the listener, if one is set.
 */
package com.daltavel.uhf.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.List;

/**
 * Drop-down list of values. Picking one closes the popup and hands its position to the listener.
 */
public class ValuePopup extends PopupWindow {
	private final ListView listView;
	private PopupCallbacks.ItemSelectListener itemSelectListener;

	public ValuePopup(Context context) {
		super(context);
		listView = new ListView(context);
		// Single choice lets setItemChecked mark exactly one row of the single-choice layout.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Dismissed first, so the popup is already closed when the listener runs; with no
				// listener, a tap only closes it.
				dismiss();
				if (itemSelectListener != null) {
					itemSelectListener.onItemSelected(position);
				}
			}
		});
		setContentView(listView);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
	}

	/**
	 * Shows the items with the one at selected checked.
	 */
	public void setItems(List<String> items, int selected) {
		// A new adapter on each call replaces all rows; positions passed to the listener index
		// into this items list.
		listView.setAdapter(new ArrayAdapter<String>(listView.getContext(),
				android.R.layout.simple_list_item_single_choice, items));
		listView.setItemChecked(selected, true);
	}

	public void setItemSelectListener(PopupCallbacks.ItemSelectListener listener) {
		itemSelectListener = listener;
	}
}
