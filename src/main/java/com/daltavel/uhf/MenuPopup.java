/*
 * A drop-down popup built from R.layout.menu_popup, whose rows report a click to one MenuListener.
 * The constructor pairs each row id with the MenuItem at the same index, so itemIds and the enum
 * must stay in the same order. A click closes the popup first and then passes the item and the
 * row's shown text to the listener. showAt anchors the popup below a view of the owning activity.
 */
package com.daltavel.uhf;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import otl.uhf.R;

/**
 * Drop-down menu of the main screen. Each row reports its item and its shown text; the language
 * row shows the language it switches to.
 */
public class MenuPopup extends PopupWindow {

	/**
	 * The order of these constants must match itemIds, because the constructor maps them by index.
	 */
	public enum MenuItem { ITEM1, ITEM2, ITEM_add1, ITEM_web, ITEM_ru, ITEM3, ITEM4 }

	public interface MenuListener {
		void onItemSelected(MenuItem item, String content);
	}

	private static final int[] itemIds = { R.id.menu_item1, R.id.menu_item2, R.id.menu_item_add1,
			R.id.menu_item_web, R.id.menu_item_ru, R.id.menu_item3, R.id.menu_item4 };
	private Activity activity;
	private MenuListener menuListener;

	public MenuPopup(Activity activity) {
		super(LayoutInflater.from(activity).inflate(R.layout.menu_popup, null),
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		this.activity = activity;
		for (int i = 0; i < itemIds.length; i++) {
			final MenuItem item = MenuItem.values()[i];
			getContentView().findViewById(itemIds[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					// setMenuListener must run before a row can be tapped, because the listener is
					// used without a null check; each row must also be a TextView for this cast.
					menuListener.onItemSelected(item, ((TextView) v).getText().toString());
				}
			});
		}
	}

	public void setMenuListener(MenuListener listener) {
		menuListener = listener;
	}

	public void showAt(int anchorId) {
		// anchorId is looked up in the activity's own layout, so it must belong to the screen that
		// created the popup.
		showAsDropDown(activity.findViewById(anchorId));
	}
}
