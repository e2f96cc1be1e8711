package com.daltavel.uhf.setpage;

import static com.daltavel.uhf.setpage.PageTestSupport.click;
import static com.daltavel.uhf.setpage.PageTestSupport.text;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import otl.uhf.R;

@RunWith(RobolectricTestRunner.class)
public class PageWebUrlTest {
	private static final String URL = "http://127.0.0.1:8080/android/";

	@Test
	public void storesAndReadsBackTheUrl() {
		PageWebUrl page = Robolectric.buildActivity(PageWebUrl.class).setup().get();
		EditText url = (EditText) page.findViewById(R.id.web_url_text);

		url.setText(URL);
		click(page, R.id.set);
		assertEquals(URL, page.getSharedPreferences("Preferences", Context.MODE_PRIVATE)
				.getString(page.getString(R.string.saved_web_url_key), null));
		url.setText("");
		click(page, R.id.get);
		assertEquals(URL, text(page, R.id.web_url_text));
		page = Robolectric.buildActivity(PageWebUrl.class).setup().get();
		assertEquals(URL, text(page, R.id.web_url_text));
	}
}
