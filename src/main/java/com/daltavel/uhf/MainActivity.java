/*
 * Runs the main screen of a UHF reader app: a two-page ViewPager whose pages come from one of two
 * layout pairs picked in a popup menu, with two tab buttons restyled to match the shown page.
 * onCreate installs the crash logger, builds the tabs and the first page pair, then gets the
 * AppState singleton, initializes and starts it, caches its device and link state and registers a
 * local broadcast receiver. The refresh button and the F4 key look up the page views by id and
 * call reset or toggleInventory on them. The receiver forwards writeData log text to the
 * application's writeLog, and onResume restarts the serial reader when it is not alive.
 */
package com.daltavel.uhf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.reader.state.AppState;
import app.serial.SerialLink;
import app.state.DeviceState;
import app.state.LinkState;
import app.stats.CrashLogger;
import app.ui.LanguageActivity;
import app.ui.PreferenceHelper;

import com.nativec.tools.ModuleManager;
import com.daltavel.uhf.dialog.ExcelSaveDialog;
import com.daltavel.uhf.tagpage.PageInventoryReal;
import com.daltavel.uhf.tagpage.PageInventoryReal6B;
import com.daltavel.uhf.tagpage.PageTag6BAccess;
import com.daltavel.uhf.tagpage.PageTagAccess;

import java.util.ArrayList;
import java.util.List;

import otl.uhf.R;

public class MainActivity extends LanguageActivity {

	/**
	 * When true, the receiver drops writeData log messages even while the monitor preference is
	 * on.
	 */
	public static boolean logPaused;
	private MenuPopup menuPopup;
	private ImageView menuButton;
	private TextView refreshButton;
	private ViewPager viewPager;
	private List<View> pageViews;
	/**
	 * Set to the selected pager position, 0 or 1, by PageChangeListener.
	 */
	public static int currentPage;
	/**
	 * Index 0 and 1 match pager positions 0 and 1.
	 */
	private TextView[] tabButtons = new TextView[2];
	/**
	 * The refresh button combines this with currentItem to choose which page view to reset.
	 */
	private int currentTab = 0;
	public PageInventoryReal inventoryPage;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Both reader fields stay null when AppState.getInstance or getSerialLink throws in onCreate,
	 * which is why onResume checks readerConnection for null.
	 */
	private AppState readerManager;
	private SerialLink readerConnection;
	/**
	 * Static, so these hold the last values taken from the AppState in onCreate, even across
	 * activity instances.
	 */
	private static DeviceState deviceState;
	private static LinkState inventoryData;
	/**
	 * Starts at ITEM1 to match the setItem call in onCreate.
	 */
	private MenuPopup.MenuItem currentItem = MenuPopup.MenuItem.ITEM1;

	/**
	 * Must run before setItem, which restyles tabButtons; each listener only moves the pager, and
	 * onPageSelected then restyles the tabs.
	 */
	private void initTabs() {
		tabButtons[0] = (TextView) this.findViewById(R.id.tab_index1);
		tabButtons[1] = (TextView) this.findViewById(R.id.tab_index2);
		tabButtons[0].setOnClickListener(new TabClickListener(0));
		tabButtons[1].setOnClickListener(new TabClickListener(1));
	}

	/**
	 * Builds a fresh page list and adapter on every call, so pages of the previous item are
	 * dropped. The listener is attached after setCurrentItem(0), so the tab-0 styling is applied
	 * here by hand. Only ITEM1 and ITEM2 reach this method; any other value would leave the pager
	 * with zero pages.
	 */
	private void setItem(MenuPopup.MenuItem index) {
		currentItem = index;
		viewPager = (ViewPager) findViewById(R.id.vPager);
		pageViews = new ArrayList<View>();
		LayoutInflater mLi = getLayoutInflater();
		if (index == MenuPopup.MenuItem.ITEM1) {
			pageViews.add(mLi.inflate(R.layout.lay1, null));
			pageViews.add(mLi.inflate(R.layout.lay2, null));
		} else if (index == MenuPopup.MenuItem.ITEM2) {
			pageViews.add(mLi.inflate(R.layout.lay3, null));
			pageViews.add(mLi.inflate(R.layout.lay4, null));
		}
		PageAdapter mPagerAdapter = new PageAdapter(pageViews);
		viewPager.setAdapter(mPagerAdapter);
		viewPager.setCurrentItem(0);
		viewPager.setOnPageChangeListener(new PageChangeListener());
		currentTab = 0;
		tabButtons[1].setBackgroundResource(R.drawable.btn_select_background_select_left_down);
		tabButtons[0].setBackgroundResource(R.drawable.btn_select_background_select_right);
		// The unselected tab gets blue text and the selected one white, the same scheme
		// onPageSelected uses.
		tabButtons[1].setTextColor(Color.rgb(0x00, 0xBB, 0xF7));
		tabButtons[0].setTextColor(Color.rgb(0xFF, 0xFF, 0xFF));
	}

	/**
	 * setCancelable(false) means only the two buttons close the dialog. OK calls ModuleManager
	 * with false first, then the application's onTerminate.
	 */
	private void confirmExit() {
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setTitle(getString(R.string.alert_diag_title)).setMessage(getString(R.string.are_you_sure_to_exit))
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ModuleManager.a().d(false);
						getApplication().onTerminate();
					}
				}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).setCancelable(false).show();
	}

	/**
	 * Example: moving to position 1 gives tab 1 the select_left background and white text, and tab
	 * 0 right_down with blue text, because 1 - currentTab picks the other button.
	 */
	public class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageSelected(int position) {
			currentTab = position;
			if (currentTab == 0) {
				tabButtons[1].setBackgroundResource(R.drawable.btn_select_background_select_left_down);
				tabButtons[0].setBackgroundResource(R.drawable.btn_select_background_select_right);
				currentPage = 0;
			} else {
				tabButtons[1].setBackgroundResource(R.drawable.btn_select_background_select_left);
				tabButtons[0].setBackgroundResource(R.drawable.btn_select_background_select_right_down);
				currentPage = 1;
			}
			tabButtons[1 - currentTab].setTextColor(Color.rgb(0x00, 0xBB, 0xF7));
			tabButtons[currentTab].setTextColor(Color.rgb(0xFF, 0xFF, 0xFF));
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	/**
	 * Clicking a tab only changes the pager page; the tab styling follows through
	 * PageChangeListener.
	 */
	public class TabClickListener implements View.OnClickListener {
		private int tabIndex = 0;

		public TabClickListener(int i) {
			tabIndex = i;
		}

		@Override
		public void onClick(View v) {
			viewPager.setCurrentItem(tabIndex);
		}

	};

	/**
	 * Keeps every page view alive for the adapter's lifetime and adds or removes the same view
	 * objects as the pager asks.
	 */
	public class PageAdapter extends PagerAdapter {

		public List<View> views;

		public PageAdapter(List<View> views) {
			super();
			this.views = views;
		}

		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(views.get(position));
		}

		public void finishUpdate(View container) {
		}

		public int getCount() {
			return views.size();
		}

		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(views.get(position), 0);
			// Returning the view itself as the key is what lets isViewFromObject use plain
			// identity.
			return views.get(position);
		}

		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		/**
		 * Returning null means no adapter state is saved or restored.
		 */
		public Parcelable saveState() {
			return null;
		}

		public void startUpdate(View container) {
		}
	};

	/**
	 * Hands the dialog the records and tag entries of the state objects cached in onCreate.
	 */
	private void showSaveDialog() {
		ExcelSaveDialog dialog = new ExcelSaveDialog(this, R.layout.excel_save_dialog);
		dialog.setRecords(deviceState.records);
		dialog.setTagList(inventoryData.entries);
		dialog.showDialog();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// uncaught exception :
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashLogger)) {
			Thread.setDefaultUncaughtExceptionHandler(new CrashLogger());
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		((UHFApplication) getApplication()).init(this);
		((UHFApplication) getApplication()).addActivity(this);
		refreshButton = (TextView) findViewById(R.id.refresh);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// findViewById finds only the custom view inflated by the current setItem pair, so
				// the item and tab must agree with what is shown.
				if (currentItem == MenuPopup.MenuItem.ITEM1) {
					if (currentTab == 0) {
						PageInventoryReal inventoryPage = (PageInventoryReal) findViewById(R.id.view_PageInventoryReal);
						inventoryPage.reset();
					} else {
						PageTagAccess operatePage = (PageTagAccess) findViewById(R.id.view_PageTagAccess);
						operatePage.reset();
					}
				} else if (currentItem == MenuPopup.MenuItem.ITEM2) {
					if (currentTab == 0) {
						PageInventoryReal6B inventoryPage = (PageInventoryReal6B) findViewById(R.id.view_PageInventoryReal6B);
						inventoryPage.reset();
					} else {
						PageTag6BAccess operatePage = (PageTag6BAccess) findViewById(R.id.view_PageTag6BAccess);
						operatePage.reset();
					}
				}
			}
		});
		menuPopup = new MenuPopup(this);
		menuButton = (ImageView) findViewById(R.id.iv_menu);
		menuButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new menu listener replaces the previous one on every click of the menu button.
				menuPopup.showAt(R.id.iv_menu);
				menuPopup.setMenuListener(new MenuPopup.MenuListener() {
					@Override
					public void onItemSelected(MenuPopup.MenuItem item, String content) {
						if (item == MenuPopup.MenuItem.ITEM1 || item == MenuPopup.MenuItem.ITEM2) {
							setItem(item);
						} else if (item == MenuPopup.MenuItem.ITEM_add1) {
							showSaveDialog();
						} else if (item == MenuPopup.MenuItem.ITEM_web) {
							try {
								Intent fsetting = new Intent(MainActivity.this, Webview.class);
								MainActivity.this.startActivity(fsetting);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (item == MenuPopup.MenuItem.ITEM_ru) {
							String currentLanguage;
							// Any other content string leaves the saved language unchanged, but
							// the activity still restarts.
							if (content.equals("English")) {
								currentLanguage = "en";
								PreferenceHelper.saveString("language", currentLanguage);
							} else if (content.equals("Russian") || content.equals("Русский")) {
								currentLanguage = "ru";
								PreferenceHelper.saveString("language", currentLanguage);
							}
							// restart the activity so the chosen language is applied
							Intent intent = new Intent(MainActivity.this, MainActivity.class);
							// CLEAR_TOP finishes activities stacked above an existing
							// MainActivity, so the restart brings up one fresh instance in the
							// chosen language.
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							MainActivity.this.startActivity(intent);
						} else if (item == MenuPopup.MenuItem.ITEM3) {
							Intent fsetting = new Intent().setClass(MainActivity.this, Setting.class);
							MainActivity.this.startActivity(fsetting);
						} else if (item == MenuPopup.MenuItem.ITEM4) {
							confirmExit();
						}
					}
				});
			}
		});
		initTabs();
		setItem(MenuPopup.MenuItem.ITEM1);
		// If AppState or its serial link cannot be obtained, onCreate returns here: no state is
		// cached, no receiver is registered and broadcastManager stays null, which onDestroy
		// checks.
		try {
			readerManager = AppState.getInstance();
			readerConnection = readerManager.getSerialLink();
		} catch (Exception e) {
			return;
		}
		// initialize runs before the device and link state are read, and start only after they are
		// cached.
		readerManager.initialize();
		deviceState = readerManager.getDeviceState();
		inventoryData = readerManager.getLinkState();
		readerManager.start();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.reader.helper.refresh.fastSwitch");
		intentFilter.addAction("com.reader.helper.refresh.inventory");
		intentFilter.addAction("com.reader.helper.refresh.inventoryReal");
		intentFilter.addAction("com.reader.helper.refresh.ISO180006B");
		intentFilter.addAction("com.reader.helper.refresh.operateTag");
		intentFilter.addAction("com.reader.helper.refresh.readerSetting");
		intentFilter.addAction("com.reader.helper.writeLog");
		intentFilter.addAction("com.reader.helper.writeData");
		broadcastManager.registerReceiver(commandReceiver, intentFilter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	/**
	 * Unregisters only when onCreate got as far as registering the receiver.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (broadcastManager != null)
			broadcastManager.unregisterReceiver(commandReceiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back shows the exit dialog instead of finishing the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			confirmExit();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_F4) {
			// A first press toggles inventory, and the release in onKeyUp toggles it again.
			// Holding F4 therefore runs inventory only while the key is down. Auto-repeat events
			// go to the default handling so they do not toggle. The 6B pages have no such page.
			if (event.getRepeatCount() == 0) {
				inventoryPage = (PageInventoryReal) findViewById(R.id.view_PageInventoryReal);
				if (inventoryPage != null) inventoryPage.toggleInventory();
				return true;
			}
			return super.onKeyDown(keyCode, event);
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// MENU is consumed on both key down and key up so the default options menu does not
			// open.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_F4) {
			// Key up arrives once per press, so no repeat check is needed for the second toggle.
			inventoryPage = (PageInventoryReal) findViewById(R.id.view_PageInventoryReal);
			if (inventoryPage != null) inventoryPage.toggleInventory();
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

	/**
	 * Restarts the serial reader each time the activity comes to the front, unless onCreate left
	 * readerConnection null.
	 */
	protected void onResume() {
		if (readerConnection != null) {
			if (!readerConnection.isReaderAlive())
				readerConnection.startReader();
		}
		super.onResume();
	}

	/**
	 * Of all the registered actions, only writeData leads to any work.
	 */
	private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// refresh broadcasts need no handling here
			if (intent.getAction().equals("com.reader.helper.refresh.fastSwitch")) {

			} else if (intent.getAction().equals("com.reader.helper.refresh.inventory")) {
			} else if (intent.getAction().equals("com.reader.helper.refresh.inventoryReal")) {
			} else if (intent.getAction().equals("com.reader.helper.refresh.ISO180006B")) {
			} else if (intent.getAction().equals("com.reader.helper.refresh.operateTag")) {
			} else if (intent.getAction().equals("com.reader.helper.refresh.readerSetting")) {
				intent.getByteExtra("cmd", (byte) 0);
			} else if (intent.getAction().equals("com.reader.helper.writeLog")) {
			} else if (intent.getAction().equals("com.reader.helper.writeData")) {
				// The monitor preference defaults to false, so logs are forwarded only after it
				// has been turned on.
				boolean enableDebug = PreferenceHelper.getBoolean("MonitorisOpen", false);
				if (enableDebug) {
					if (!logPaused) {
						String debugMessage = intent.getStringExtra("log");
						// A missing type extra falls back to 0x10.
						int messageType = intent.getIntExtra("type", 0x10);
						((UHFApplication) getApplication()).writeLog(debugMessage, messageType);
					}
				}
			}
		}
	};

}
