/*
 * A pager page that reads tags over the shared AppState link and lists what comes back.
 * onFinishInflate binds an adapter to AccessState.tagList and makes Read call readTag on
 * reader.getSerialLink(). It also registers a local receiver: refresh.operateTag redraws the list,
 * and writeLog lines go to the page's LogList. onDetachedFromWindow unregisters that receiver, and
 * reset empties the shared list.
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
import android.widget.Toast;

import app.reader.state.AppState;
import app.state.AccessState;

import com.daltavel.uhf.LogList;

import otl.uhf.R;

/**
 * Tag access page (layout lay2 holds its children): Read asks for 6 words of bank 2 (the EPC bank)
 * from word 0, and the list shows AccessState.tagList.
 */
public class PageTagAccess extends LinearLayout {
	private AppState reader;
	/**
	 * Its tagList is the very list the adapter shows, so changes made elsewhere appear here once
	 * notifyDataSetChanged runs.
	 */
	private AccessState accessState;
	private TagAccessListAdapter adapter;
	private LogList logList;

	private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.reader.helper.refresh.operateTag")) {
				adapter.notifyDataSetChanged();
			} else if (intent.getAction().equals("com.reader.helper.writeLog")) {
				// A log broadcast without a type gets 16 (0x10), the type the tests see on a
				// command that succeeded.
				logList.writeLog(intent.getStringExtra("log"), intent.getIntExtra("type", 16));
			}
		}
	};

	public PageTagAccess(Context context, AttributeSet attrs) {
		super(context, attrs);
		reader = AppState.getInstance();
		accessState = reader.getAccessState();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		logList = (LogList) findViewById(R.id.log_list);
		// adapter is set only here, so reset and the receiver assume the page has already been
		// inflated.
		adapter = new TagAccessListAdapter(getContext(), accessState.tagList);
		((ListView) findViewById(R.id.tag_access_list)).setAdapter(adapter);
		findViewById(R.id.read).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a serial link nothing is sent, and an rs232_error toast is shown
				// instead.
				if (reader.getSerialLink() == null) {
					Toast.makeText(getContext(), R.string.rs232_error, Toast.LENGTH_SHORT).show();
					return;
				}
				// Six words from word 0 of bank 2 are 12 bytes, the data length AppStateTest
				// expects back for each tag.
				reader.getSerialLink().readTag(reader.getConfig().readerId, (byte) 2, (byte) 0, (byte) 6, null);
			}
		});
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.reader.helper.refresh.operateTag");
		filter.addAction("com.reader.helper.writeLog");
		// Registered last, once logList and adapter exist, since onReceive uses both.
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(commandReceiver, filter);
	}

	public void reset() {
		accessState.tagList.clear();
		adapter.notifyDataSetChanged();
	}

	/** The pager drops a page only for good: its receiver goes with it. */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(commandReceiver);
	}
}
