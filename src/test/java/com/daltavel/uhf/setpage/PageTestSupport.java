/*
 * Helpers shared by the page tests. connectReader links the app to a UhfReaderModule through two
 * pipes and AppState.configure. click and pick act on a page, and await pumps the main looper
 * until the module's reply shows. checkLogAndBack ends a test on the log and the back key.
 * toReader is shared static state, and click has nothing to flush until connectReader has set it.
 */
package com.daltavel.uhf.setpage;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.reader.state.AppState;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.Callable;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import otl.uhf.R;
import standin.UhfReaderModule;

/**
 * Joins the setting pages to the stand-in reader through AppState.configure, and plays the user's
 * part on a page.
 */
@RunWith(RobolectricTestRunner.class)
abstract class PageTestSupport {
	/**
	 * The buffered app-to-module end of the pipe. It is null until connectReader runs, and as a
	 * static it stays set for later tests.
	 */
	private static OutputStream toReader;

	static UhfReaderModule connectReader() throws Exception {
		// Each pipe buffer holds 4096 bytes. The module reads toModule and writes into toApp,
		// which the app reads.
		PipedInputStream toApp = new PipedInputStream(4096), toModule = new PipedInputStream(4096);
		// the reader gets a command once the click that sent it is handled, as over a serial line
		toReader = new BufferedOutputStream(new PipedOutputStream(toModule));
		UhfReaderModule module = new UhfReaderModule(toModule, new PipedOutputStream(toApp));
		module.start();
		AppState.getInstance().configure(toApp, toReader);
		return module;
	}

	/** Runs the main looper until the reply of the reader thread has reached the page. */
	static void await(Callable<Boolean> condition) throws Exception {
		// Tries up to 300 times, each time sleeping 10 ms and then idling the main looper, so a
		// reply gets about three seconds. The final call decides the assert, so a timeout fails
		// the test.
		for (int i = 0; i < 300 && !condition.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void click(Activity activity, int id) throws IOException {
		activity.findViewById(id).performClick();
		// Flushing after the click means the buffered command reaches the module only once the
		// click handler has run. The flush is skipped when no reader was ever connected.
		if (toReader != null) toReader.flush();
	}

	/** Opens the popup of a row and picks the item at pos. */
	static void pick(View row, int pos) {
		row.performClick();
		// The row click opens the application's latest popup window, and its content view is taken
		// to be a ListView.
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		list.performItemClick(null, pos, pos);
	}

	/** The log shows the replies; back first collapses an expanded log, then closes the page. */
	static void checkLogAndBack(Activity activity) {
		ViewGroup logList = (ViewGroup) activity.findViewById(R.id.log_list);
		assertFalse(((TextView) logList.getChildAt(0)).getText().toString().isEmpty());
		// Tapping the list expands it, so the first back only collapses it and the page stays
		// open.
		logList.performClick();
		pressBack(activity);
		assertFalse(activity.isFinishing());
		pressBack(activity);
		assertTrue(activity.isFinishing());
	}

	private static void pressBack(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
}
