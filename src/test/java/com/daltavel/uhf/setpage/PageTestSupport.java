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

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import otl.uhf.R;
import standin.UhfReaderModule;

/**
 * Joins the setting pages to the stand-in reader as SerialPortConnector joins the real one, and
 * plays the user's part on a page.
 */
class PageTestSupport {
	static UhfReaderModule connectReader() throws Exception {
		PipedInputStream toApp = new PipedInputStream(4096), toModule = new PipedInputStream(4096);
		PipedOutputStream fromApp = new PipedOutputStream(toModule);
		UhfReaderModule module = new UhfReaderModule(toModule, new PipedOutputStream(toApp));
		module.start();
		AppState.getInstance().configure(toApp, fromApp);
		return module;
	}

	/** Runs the main looper until the reply of the reader thread has reached the page. */
	static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 300 && !condition.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** Opens the popup of a row and picks the item at pos. */
	static void pick(View row, int pos) {
		row.performClick();
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		list.performItemClick(null, pos, pos);
	}

	/** The log shows the replies; back first collapses an expanded log, then closes the page. */
	static void checkLogAndBack(Activity activity) {
		ViewGroup logList = (ViewGroup) activity.findViewById(R.id.log_list);
		assertFalse(((TextView) logList.getChildAt(0)).getText().toString().isEmpty());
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
