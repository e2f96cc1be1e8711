package com.daltavel.uhf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import app.reader.state.AppState;
import app.ui.PreferenceHelper;

import com.daltavel.uhf.setpage.PageReaderMonza;
import com.daltavel.uhf.setpage.PageReaderOutPower;
import com.daltavel.uhf.setpage.PageReaderProfile;
import com.daltavel.uhf.setpage.PageReaderRegion;
import com.daltavel.uhf.setpage.PageReaderReturnLoss;
import com.daltavel.uhf.setpage.PageReaderTemperature;
import com.daltavel.uhf.setpage.PageShowDemoPage;
import com.daltavel.uhf.setpage.PageWebUrl;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import otl.uhf.R;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	private static final Class<?>[] PAGES = {
		PageReaderOutPower.class, PageReaderRegion.class, PageReaderProfile.class, PageReaderMonza.class,
		PageReaderReturnLoss.class, PageReaderTemperature.class, PageShowDemoPage.class, PageWebUrl.class
	};

	@Test
	public void listOpensEveryPageAndSwitchTurnsMonitorOn() {
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		ListView list = (ListView) setting.findViewById(R.id.setting_list);
		assertEquals(PAGES.length, list.getCount());
		for (int i = 0; i < PAGES.length; i++) {
			list.performItemClick(null, i, i);
			assertEquals(PAGES[i].getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		}

		setting.findViewById(R.id.monitor_switch).performClick();
		assertTrue(PreferenceHelper.getBoolean("MonitorisOpen", false));
	}

	@Test
	public void withNoReaderEveryReaderPageShowsNotFound() throws Exception {
		Field link = AppState.class.getDeclaredField("link");
		link.setAccessible(true);
		link.set(AppState.getInstance(), null);
		for (int i = 0; i < 6; i++) {
			Activity page = Robolectric.buildActivity(PAGES[i].asSubclass(Activity.class)).setup().get();
			ShadowToast.reset();
			page.findViewById(PAGES[i] == PageReaderReturnLoss.class ? R.id.measure : R.id.get).performClick();
			assertEquals("RFID-считыватель не найден", ShadowToast.getTextOfLatestToast());
		}
	}
}
