/*
 * Holds ItemSelectListener, which the popups here call with the position of the picked row.
 */
package com.daltavel.uhf.widget;

/**
 * Callbacks of the popups in this package.
 */
public class PopupCallbacks {
	public interface ItemSelectListener {
		void onItemSelected(int pos);
	}
}
