package com.daltavel.uhf.setpage;

import static com.daltavel.uhf.setpage.PageTestSupport.click;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import otl.uhf.R;

@RunWith(RobolectricTestRunner.class)
public class PageShowDemoPageTest {
	@Test
	public void storesAndReadsBackTheFlag() {
		PageShowDemoPage page = Robolectric.buildActivity(PageShowDemoPage.class).setup().get();
		CheckBox demo = (CheckBox) page.findViewById(R.id.show_demo_page);
		assertFalse(demo.isChecked());

		demo.setChecked(true);
		click(page, R.id.set);
		assertTrue(page.getSharedPreferences("Preferences", Context.MODE_PRIVATE)
				.getBoolean(page.getString(R.string.saved_show_demo_page), false));
		demo.setChecked(false);
		click(page, R.id.get);
		assertTrue(demo.isChecked());
		page = Robolectric.buildActivity(PageShowDemoPage.class).setup().get();
		assertTrue(((CheckBox) page.findViewById(R.id.show_demo_page)).isChecked());
	}
}
