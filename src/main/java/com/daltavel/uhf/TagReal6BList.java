/*
 * A ListView over the shared LinkState.entries list that AppState fills with 6B inventory results.
 * The adapter keeps that same list, so both clearing and refreshing end with notifyDataSetChanged,
 * and callers refresh after new entries arrive.
 */
package com.daltavel.uhf;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import app.reader.state.AppState;
import app.state.LinkState;

import com.daltavel.uhf.tagpage.Real6bListAdapter;

/**
 * List of the 6B tags found by inventory. It shows LinkState.entries by reference.
 */
public class TagReal6BList extends ListView {
	private LinkState linkState;
	private Real6bListAdapter adapter;

	public TagReal6BList(Context context, AttributeSet attrs) {
		super(context, attrs);
		linkState = AppState.getInstance().getLinkState();
		// The adapter gets the live list, so changes made by AppState show up after the next
		// notify.
		adapter = new Real6bListAdapter(context, linkState.entries);
		setAdapter(adapter);
	}

	public void clearList() {
		// Clears the shared state, which also empties the tags that the Excel export reads.
		linkState.clearEntries();
		refreshDisplay();
	}

	public void refreshList() {
		refreshDisplay();
	}

	public void refreshDisplay() {
		adapter.notifyDataSetChanged();
	}
}
