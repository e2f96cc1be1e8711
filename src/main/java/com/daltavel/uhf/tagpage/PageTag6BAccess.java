/*
 * The 6B read page: the read button turns the UID, start and length fields into bytes and sends a
 * 6B read. The reply's data then appears in the data field. The reply comes back through AppState,
 * which stores it in LinkState.readData and broadcasts ISO180006B with the command byte. The
 * receiver reacts only to cmd 0xB1, so 6B inventory broadcasts on the same action leave the field
 * alone.
 */
package com.daltavel.uhf.tagpage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.reader.state.AppState;
import app.state.LinkState;

import com.daltavel.uhf.LogList;

import otl.uhf.R;

/**
 * ISO 18000-6B access page (layout lay4 holds its children): reads the data of the tag with the
 * typed UID (8 bytes in hex) from a start address for a length, and shows it.
 */
public class PageTag6BAccess extends LinearLayout {
	private AppState reader;
	private LinkState linkState;
	private EditText uidText, startText, lengthText;
	private TextView dataText;
	private LogList logList;

	private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.reader.helper.refresh.ISO180006B")) {
				// Inventory broadcasts carry 0xB0 or 0x00 as cmd, so only read replies update the
				// field; after a failed read, readData still holds the last good data.
				if (intent.getByteExtra("cmd", (byte) 0x00) == (byte) 0xB1)
					dataText.setText(linkState.readData);
			} else if (intent.getAction().equals("com.reader.helper.writeLog")) {
				logList.writeLog(intent.getStringExtra("log"), intent.getIntExtra("type", 16));
			}
		}
	};

	public PageTag6BAccess(Context context, AttributeSet attrs) {
		super(context, attrs);
		reader = AppState.getInstance();
		linkState = reader.getLinkState();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		logList = (LogList) findViewById(R.id.log_list);
		uidText = (EditText) findViewById(R.id.uid_6b_text);
		startText = (EditText) findViewById(R.id.start_6b_text);
		lengthText = (EditText) findViewById(R.id.length_6b_text);
		dataText = (TextView) findViewById(R.id.data_6b_text);
		findViewById(R.id.read_6b).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a link, nothing is sent and only a message is shown.
				if (reader.getSerialLink() == null) {
					Toast.makeText(getContext(), R.string.rs232_error, Toast.LENGTH_SHORT).show();
					return;
				}
				// Text that is no number sends 0.
				String hex = uidText.getText().toString().replace(" ", "");
				byte[] uid = new byte[8];
				byte start, length;
				try {
					// Reads one hex pair per byte while two characters remain: "E0 04" fills
					// uid[0] = 0xE0 and uid[1] = 0x04 and leaves the other six bytes 0; an odd
					// last digit is dropped.
					for (int i = 0; i < uid.length && i * 2 + 2 <= hex.length(); i++)
						uid[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
					// The values are cut to a byte, so 300 is sent as 44 and 200 is sent as −56.
					start = (byte) Integer.parseInt(startText.getText().toString());
					length = (byte) Integer.parseInt(lengthText.getText().toString());
				} catch (Exception e) {
					// The bytes parsed before the exception stay in uid, so a bad UID digit still
					// sends the pairs read up to that point.
					start = length = 0;
				}
				reader.getSerialLink().readTag6B(reader.getConfig().readerId, uid, start, length);
			}
		});
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.reader.helper.refresh.ISO180006B");
		filter.addAction("com.reader.helper.writeLog");
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(commandReceiver, filter);
	}

	public void reset() {
		// Clears only what is shown; LinkState.readData keeps its value.
		dataText.setText("");
	}

	/** The pager drops a page only for good: its receiver goes with it. */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(commandReceiver);
	}
}
