/*
 * A view that shows log lines with the newest first. writeLog adds a timestamped line, coloured
 * red unless its type is 0x10, and then redraws. A tap or handleBack switches between all lines
 * and the last three, and every change goes through showLines, which rebuilds the whole text.
 */
package com.daltavel.uhf;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The log of a page: the newest lines first, failures in red. A tap expands it to every line and
 * back to the last three.
 */
public class LogList extends LinearLayout {
	private static final int COLLAPSED_LINES = 3;
	private final List<CharSequence> lines = new ArrayList<CharSequence>();
	private final TextView logText;
	private boolean expanded = false;

	public LogList(Context context, AttributeSet attrs) {
		super(context, attrs);
		logText = new TextView(context);
		addView(logText, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The whole view is the tap target, so a tap anywhere toggles between the collapsed and
		// expanded log.
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				expanded = !expanded;
				showLines();
			}
		});
	}

	/**
	 * type 0x10 is a success; any other type is shown in red.
	 */
	public void writeLog(String log, int type) {
		// The time comes from the device clock when the line arrives, in 24-hour form, for example
		// "14:03:27 ".
		SpannableStringBuilder line = new SpannableStringBuilder(DateFormat.format("HH:mm:ss ", new Date()) + log);
		if (type != 0x10) {
			line.setSpan(new ForegroundColorSpan(Color.RED), 0, line.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// Inserting at index 0 keeps the newest line on top and puts it among the three lines
		// shown when collapsed.
		lines.add(0, line);
		showLines();
	}

	/**
	 * Collapses an expanded log. Returns true when it did, so the back key stops here.
	 */
	public boolean handleBack() {
		if (!expanded) {
			return false;
		}
		expanded = false;
		showLines();
		return true;
	}

	private void showLines() {
		SpannableStringBuilder text = new SpannableStringBuilder();
		int count = expanded ? lines.size() : Math.min(COLLAPSED_LINES, lines.size());
		for (int i = 0; i < count; i++) {
			if (i > 0) text.append('\n');
			text.append(lines.get(i));
		}
		logText.setText(text);
	}
}
