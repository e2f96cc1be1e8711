/*
 * The real-time inventory page, whose list shows DeviceState.records through TagRealListAdapter.
 * The start button resets the counters, selects antenna 0 and sets the running flag. It then calls
 * runLoopInventory once, and AppState sends every later round from the reader's replies. A local
 * broadcast receiver, registered once the children are inflated, refreshes the list on each
 * inventory reply and adds log lines to the page's LogList.
 */
package com.daltavel.uhf.tagpage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.reader.state.AppState;
import app.state.DeviceState;

import com.daltavel.uhf.LogList;

import otl.uhf.R;

/**
 * Real-time inventory page (layout lay1 holds its children): one button starts and stops the
 * inventory rounds, the list shows DeviceState.records.
 */
public class PageInventoryReal extends LinearLayout {
	private AppState reader;
	private DeviceState state;
	private TextView startStopButton;
	private TagRealListAdapter adapter;
	private LogList logList;

	/**
	 * Registered in onFinishInflate and removed in onDetachedFromWindow, so the page does not
	 * react to broadcasts before inflation or after it is detached.
	 */
	private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.reader.helper.refresh.inventoryReal")) {
				adapter.notifyDataSetChanged();
			} else if (intent.getAction().equals("com.reader.helper.writeLog")) {
				// A missing type defaults to 16 (0x10), which LogList shows as a success.
				logList.writeLog(intent.getStringExtra("log"), intent.getIntExtra("type", 16));
			}
		}
	};

	public PageInventoryReal(Context context, AttributeSet attrs) {
		super(context, attrs);
		reader = AppState.getInstance();
		state = reader.getDeviceState();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		logList = (LogList) findViewById(R.id.log_list);
		startStopButton = (TextView) findViewById(R.id.startstop);
		// The adapter is given the live records list, so records that AppState adds appear after
		// the next inventoryReal broadcast.
		adapter = new TagRealListAdapter(getContext(), state.records);
		((ListView) findViewById(R.id.tag_real_list)).setAdapter(adapter);
		startStopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleInventory();
			}
		});
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.reader.helper.refresh.inventoryReal");
		filter.addAction("com.reader.helper.writeLog");
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(commandReceiver, filter);
	}

	/**
	 * Starts inventory on antenna 0 when the button offers to start, else stops it.
	 */
	public void toggleInventory() {
		// The button's own text holds the state: the start text means inventory is off.
		boolean start = startStopButton.getText().toString().equals(getResources().getString(R.string.start_inventory));
		if (start) {
			// The counters are reset and the antenna is set before the running flag, so the first
			// round runs on clean state.
			state.resetCounters();
			state.antennas.add((byte) 0);
			reader.clearInventoryTotal();
			reader.setInventoryRunning(true);
			// Sends only the first round; runLoopInventory does nothing if a round is still
			// pending.
			reader.runLoopInventory();
		} else {
			// Stopping only clears the flag: a round in flight still ends, and its end frame sends
			// no new round.
			reader.setInventoryRunning(false);
		}
		startStopButton.setBackgroundResource(start ? R.drawable.button_disenabled_background : R.drawable.button_background);
		startStopButton.setText(start ? R.string.stop_inventory : R.string.start_inventory);
	}

	public void reset() {
		state.resetAll();
		adapter.notifyDataSetChanged();
	}

	/** The pager drops a page only for good: its receiver goes with it. */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(commandReceiver);
	}
}
