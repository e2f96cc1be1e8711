package com.daltavel.uhf.setpage;

import static com.daltavel.uhf.setpage.PageTestSupport.await;
import static com.daltavel.uhf.setpage.PageTestSupport.checkLogAndBack;
import static com.daltavel.uhf.setpage.PageTestSupport.click;
import static com.daltavel.uhf.setpage.PageTestSupport.pick;
import static com.daltavel.uhf.setpage.PageTestSupport.text;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.reader.state.AppState;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import otl.uhf.R;
import standin.UhfReaderModule;

@RunWith(RobolectricTestRunner.class)
public class PageReaderRegionTest {
	@Test
	public void presetAndCustomRegionsAreSetAndReadBack() throws Exception {
		final UhfReaderModule module = PageTestSupport.connectReader();
		final PageReaderRegion page = Robolectric.buildActivity(PageReaderRegion.class).setup().get();
		((RadioGroup) page.findViewById(R.id.group_region)).check(R.id.set_region_default);
		((RadioGroup) page.findViewById(R.id.group_region_default_type)).check(R.id.set_region_fcc);

		pick(page.findViewById(R.id.table_row_spiner_freq_start), 2);
		pick(page.findViewById(R.id.table_row_spiner_freq_end), 52);
		click(page, R.id.set);
		await(new Callable<Boolean>() { public Boolean call() { return Arrays.equals(module.region, new byte[] { 1, 9, 59 }); } });
		((TextView) page.findViewById(R.id.freq_start_text)).setText("");
		((TextView) page.findViewById(R.id.freq_end_text)).setText("");
		click(page, R.id.get);
		await(new Callable<Boolean>() { public Boolean call() {
			return text(page, R.id.freq_start_text).equals(String.format("%.2f", 903f))
					&& text(page, R.id.freq_end_text).equals(String.format("%.2f", 928f)); } });

		((RadioGroup) page.findViewById(R.id.group_region)).check(R.id.set_region_custom);
		final EditText start = (EditText) page.findViewById(R.id.set_freq_start_text);
		final EditText interval = (EditText) page.findViewById(R.id.set_freq_interval_text);
		final EditText count = (EditText) page.findViewById(R.id.set_freq_nums_text);
		start.setText("915000");
		interval.setText("500");
		count.setText("10");
		click(page, R.id.set);
		await(new Callable<Boolean>() { public Boolean call() { return module.region[0] == 4; } });
		start.setText("");
		interval.setText("");
		count.setText("");
		click(page, R.id.get);
		await(new Callable<Boolean>() { public Boolean call() {
			return start.getText().toString().equals("915000") && interval.getText().toString().equals("500")
					&& count.getText().toString().equals("10"); } });

		count.setText("");
		AppState.getInstance().getConfig().region = 0;
		click(page, R.id.set);
		assertEquals(0, AppState.getInstance().getConfig().region);
		checkLogAndBack(page);
	}
}
