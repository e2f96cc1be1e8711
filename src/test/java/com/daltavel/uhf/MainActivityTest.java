/*
 * Runs MainActivity under Robolectric against a UhfReaderModule thread that answers over pipes,
 * seeded with one 6C tag and one 6B tag. It checks the pages, menu, inventory runs, tag reads,
 * Excel export, language switch, exit, crash log and module power. setUp saves the preferences the
 * activity reads, builds it through setup and idles the looper. tearDown clears both run flags and
 * closes the pipes. waitFor and idle let main-looper broadcasts and the module's answers catch up.
 */
package com.daltavel.uhf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.reader.state.AppState;
import app.state.AccessState;
import app.state.DeviceState;
import app.state.LinkState;
import app.stats.CrashLogger;
import app.ui.PreferenceHelper;

import com.nativec.tools.ModuleManager;

import java.io.File;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import jxl.Workbook;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import otl.uhf.R;
import standin.UhfReaderModule;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String EPC = "E2000017221101441890ABCD", TID = "E2801105200074A3C1B20A5F";
	private static final String UID = "E004000012345678";
	private final AppState reader = AppState.getInstance();
	private PipedOutputStream toModule, fromModule;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		// Russian is saved so the starting language is known, and the monitor switch starts off.
		PreferenceHelper.init(RuntimeEnvironment.getApplication());
		PreferenceHelper.saveString("language", "ru");
		PreferenceHelper.saveBoolean("MonitorisOpen", false);
		toModule = new PipedOutputStream();
		fromModule = new PipedOutputStream();
		UhfReaderModule module = new UhfReaderModule(new PipedInputStream(toModule, 4096), fromModule);
		module.addTag(EPC, "3000", 60, TID);
		module.add6BTag(UID, "0102030405060708");
		module.start();
		reader.configure(new PipedInputStream(fromModule, 4096), toModule);
		// The AppState singleton outlives each test, so both run flags are cleared before the
		// activity starts.
		reader.setInventoryRunning(false);
		reader.setRunning(false);
		// The Excel export and the crash-log file are written in this directory.
		Environment.getExternalStorageDirectory().mkdirs();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle();
	}

	@After
	public void tearDown() throws Exception {
		reader.setInventoryRunning(false);
		reader.setRunning(false);
		PreferenceHelper.saveBoolean("MonitorisOpen", false);
		toModule.close();
		// Closing both writers gives each pipe's reader end of stream.
		fromModule.close();
	}

	private static void idle() {
		// Advances the paused main looper by 100 ms and runs whatever falls due.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		// At most 250 passes of 20 ms, about 5 s, each running the queued main-looper work.
		for (int i = 0; i < 250 && !done.call(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.call());
	}

	private <T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private void menu(int item) {
		view(R.id.iv_menu).performClick();
		// The menu is a popup window, so the item is clicked in the latest popup shown.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
		idle();
	}

	@Test
	public void menuSwitchesPagesAndTabsMovePager() {
		ViewPager pager = view(R.id.vPager);
		TextView tab1 = view(R.id.tab_index1), tab2 = view(R.id.tab_index2);
		// The chosen tab turns white and the other turns 0x00BBF7; a pager move recolours them too
		// and sets MainActivity.currentPage.
		tab2.performClick();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(Color.WHITE, tab2.getCurrentTextColor());
		assertEquals(Color.rgb(0x00, 0xBB, 0xF7), tab1.getCurrentTextColor());
		pager.setCurrentItem(0); // where a swipe ends
		assertEquals(Color.WHITE, tab1.getCurrentTextColor());
		assertEquals(0, MainActivity.currentPage);
		// Menu item 2 swaps in the 6B pages and drops the 6C ones; item 1 brings the 6C pages
		// back.
		menu(R.id.menu_item2);
		assertNotNull(view(R.id.view_PageInventoryReal6B));
		assertNotNull(view(R.id.view_PageTag6BAccess));
		assertNull(view(R.id.view_PageInventoryReal));
		menu(R.id.menu_item1);
		assertNotNull(view(R.id.view_PageInventoryReal));
		assertNotNull(view(R.id.view_PageTagAccess));
	}

	@Test
	public void realTimeInventoryRunsFromButtonAndF4() throws Exception {
		final TextView button = view(R.id.startstop);
		final ListView list = view(R.id.tag_real_list);
		button.performClick();
		// Waits for one row that has been read more than once; the second click then stops the
		// run.
		waitFor(() -> list.getAdapter().getCount() == 1 && reader.getDeviceState().records.get(0).times > 1);
		button.performClick();
		assertEquals(activity.getString(R.string.start_inventory), button.getText().toString());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(EPC, text(row, R.id.epc_text).replace(" ", ""));
		assertTrue(Integer.parseInt(text(row, R.id.times_text)) > 1);
		// The module's RSSI of 60 is shown as -69dBm.
		assertEquals("-69dBm", text(row, R.id.rssi_text));

		final DeviceState.Record record = reader.getDeviceState().records.get(0);
		final int reads = record.times;
		// F4 down starts the run and F4 up stops it, so the count must grow while the key is held.
		activity.onKeyDown(KeyEvent.KEYCODE_F4, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F4));
		assertEquals(activity.getString(R.string.stop_inventory), button.getText().toString());
		waitFor(() -> record.times > reads + 1);
		activity.onKeyUp(KeyEvent.KEYCODE_F4, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F4));
		assertEquals(activity.getString(R.string.start_inventory), button.getText().toString());
	}

	@Test
	public void refreshEmptiesThePageShown() {
		reader.getDeviceState().records.add(new DeviceState.Record());
		reader.getAccessState().tagList.add(new AccessState.Access());
		// Refresh empties only the page shown: on the first tab that is the inventory records, not
		// the access list.
		view(R.id.refresh).performClick();
		assertTrue(reader.getDeviceState().records.isEmpty());
		assertEquals(1, reader.getAccessState().tagList.size());
		view(R.id.tab_index2).performClick();
		view(R.id.refresh).performClick();
		assertTrue(reader.getAccessState().tagList.isEmpty());
	}

	@Test
	public void tagAccessReadsBank2() throws Exception {
		final ListView list = view(R.id.tag_access_list);
		// The Read button's bank 2 read brings back the one tag's TID as its data.
		view(R.id.read).performClick();
		waitFor(() -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(EPC, text(row, R.id.epc_text).replace(" ", ""));
		assertEquals(TID, text(row, R.id.data_text).replace(" ", ""));
	}

	@Test
	public void inventory6BListsUidsAndStops() throws Exception {
		menu(R.id.menu_item2);
		// F4 runs the 6C inventory, which these pages lack
		activity.onKeyDown(KeyEvent.KEYCODE_F4, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F4));
		activity.onKeyUp(KeyEvent.KEYCODE_F4, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F4));
		TextView button = view(R.id.startstop6b);
		final ListView list = view(R.id.tag_real_6b_list);
		// The 6B button toggles: the second click ends the run and isActive.
		button.performClick();
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals(UID, text(list.getAdapter().getView(0, null, list), R.id.uid_text).replace(" ", ""));
		button.performClick();
		assertFalse(reader.isActive());
		assertEquals(activity.getString(R.string.start_inventory), button.getText().toString());

		// started again, then another menu item drops the 6B pages: their rounds and receiver end
		final LinkState.Entry entry = reader.getLinkState().entries.get(0);
		final int first = entry.times;
		TextView log = (TextView) ((LogList) view(R.id.view_PageInventoryReal6B).findViewById(R.id.log_list)).getChildAt(0);
		button.performClick();
		waitFor(() -> entry.times > first);
		// Counts and log text taken 200 ms after leaving the pages must still match after 5 s of
		// looper time, a later writeLog broadcast and 1.5 s of real time.
		menu(R.id.menu_item1);
		assertFalse(reader.isActive());
		Thread.sleep(200);
		int reads = entry.times;
		String shown = log.getText().toString();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
		((UHFApplication) activity.getApplication()).writeLog("after", 0x10);
		Thread.sleep(1500); // the module's pipe, never flushed, wakes its reader within a second
		idle();
		assertEquals(reads, entry.times);
		assertEquals(shown, log.getText().toString());
	}

	@Test
	public void withoutReaderLinkTheTagButtonsSaySo() throws Exception {
		Object link = ReflectionHelpers.getField(reader, "link");
		// The private link field is cleared by reflection before a new activity is built, so every
		// tag button finds no link; the field is put back at the end.
		ReflectionHelpers.setField(reader, "link", null);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		view(R.id.read).performClick();
		assertEquals(activity.getString(R.string.rs232_error), ShadowToast.getTextOfLatestToast());
		menu(R.id.menu_item2);
		// Both 6B buttons must show the rs232_error toast too; the reset keeps an earlier toast
		// from passing the check.
		for (int id : new int[] {R.id.startstop6b, R.id.read_6b}) {
			ShadowToast.reset();
			view(id).performClick();
			assertEquals(activity.getString(R.string.rs232_error), ShadowToast.getTextOfLatestToast());
		}
		ReflectionHelpers.setField(reader, "link", link);
	}

	@Test
	public void access6BReadsData() throws Exception {
		menu(R.id.menu_item2);
		((EditText) view(R.id.uid_6b_text)).setText(UID);
		((EditText) view(R.id.start_6b_text)).setText("2");
		((EditText) view(R.id.length_6b_text)).setText("4");
		view(R.id.read_6b).performClick();
		final TextView data = view(R.id.data_6b_text);
		// Start 2 and length 4 over 01 02 03 04 05 06 07 08 give 03 04 05 06.
		waitFor(() -> data.getText().toString().replace(" ", "").equals("03040506"));
	}

	@Test
	public void saveToExcelWritesRecordsAndRefusesEmptyName() throws Exception {
		DeviceState.Record record = new DeviceState.Record();
		record.epc = "E2 00";
		record.rssi = "60";
		reader.getDeviceState().records.add(record);
		LinkState.Entry entry = new LinkState.Entry();
		entry.uid = UID;
		reader.getLinkState().entries.add(entry);
		menu(R.id.menu_item_add1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// With no file name the save is refused with a toast, and the dialog stays up.
		dialog.findViewById(R.id.save).performClick();
		assertEquals(activity.getString(R.string.main_file_name_empty), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.file_name_text)).setText("tags");
		dialog.findViewById(R.id.save).performClick();
		assertFalse(dialog.isShowing());
		Workbook book = Workbook.getWorkbook(new File(Environment.getExternalStorageDirectory(), "tags.xls"));
		// getCell takes the column first and then the row, so (1, 1) is the second column of the
		// second row.
		assertEquals("E2 00", book.getSheet("6C").getCell(1, 1).getContents());
		assertEquals("-69dBm", book.getSheet("6C").getCell(4, 1).getContents());
		assertEquals(UID, book.getSheet("6B").getCell(1, 1).getContents());
	}

	@Test
	public void languageItemRestartsInOtherLanguage() {
		assertEquals("Выход", activity.getString(R.string.main_menu_exit));
		// With Russian saved, the language item saves en and restarts MainActivity; pressed again,
		// it saves ru.
		menu(R.id.menu_item_ru);
		assertEquals("en", PreferenceHelper.getString("language", ""));
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		activity = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
		assertEquals("Exit", activity.getString(R.string.main_menu_exit));
		menu(R.id.menu_item_ru);
		assertEquals("ru", PreferenceHelper.getString("language", ""));
	}

	@Test
	public void exitAsksThenTurnsModuleOffAndClosesScreens() {
		ModuleManager.a().d(true);
		menu(R.id.menu_item4);
		// The negative button keeps the module powered and the activity open. Back then shows the
		// exit dialog again, and its positive button powers off and finishes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(ModuleManager.a().isPowered());
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(ModuleManager.a().isPowered());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void monitorSwitchSendsFramesToLogLists() throws Exception {
		final TextView log = (TextView) ((LogList) view(R.id.view_PageTagAccess).findViewById(R.id.log_list)).getChildAt(0);
		view(R.id.read).performClick();
		waitFor(() -> !log.getText().toString().isEmpty());
		idle();
		// With the monitor off, the log gets a message but no frame text with the A0 header; once
		// it is on, the next read's frames appear.
		assertFalse(log.getText().toString().contains("A0 "));
		PreferenceHelper.saveBoolean("MonitorisOpen", true);
		view(R.id.read).performClick();
		waitFor(() -> log.getText().toString().contains("A0 "));
	}

	@Test
	public void uncaughtExceptionIsWrittenWhenFileExists() throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "otl.uhf.stacktrace");
		// The default handler is cleared before and after, so no other test inherits CrashLogger.
		Thread.setDefaultUncaughtExceptionHandler(null);
		try {
			file.createNewFile();
			// Because the otl.uhf.stacktrace file exists, the activity installs CrashLogger, which
			// writes the exception into that file.
			Robolectric.buildActivity(MainActivity.class).setup();
			Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
			assertTrue(handler instanceof CrashLogger);
			handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
			assertTrue(new String(Files.readAllBytes(file.toPath())).contains("IllegalStateException: boom"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
	}

	@Test
	public void recentAppsKeyTurnsModuleOffAndReturnTurnsItOn() {
		ModuleManager.a().d(true);
		// The system-dialog broadcast with reason recentapps powers the module off; stopping and
		// restarting the activity powers it back on.
		activity.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
		idle();
		assertFalse(ModuleManager.a().isPowered());
		controller.pause().stop().restart().start().resume();
		assertTrue(ModuleManager.a().isPowered());
	}
}
