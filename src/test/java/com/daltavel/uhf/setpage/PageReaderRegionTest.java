/*
 * Sets a preset region with two picked channels, then a custom region built from start, interval
 * and count, and reads each back with Get into cleared fields. The module's region array shows
 * what was sent. It also covers two cases where Set keeps the shared config as it was: changing
 * the preset after channels were picked, and a custom Set with an empty count.
 */
package com.daltavel.uhf.setpage;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.reader.state.AppState;

import java.util.Arrays;
import org.junit.Test;
import org.robolectric.Robolectric;

import otl.uhf.R;
import standin.UhfReaderModule;

public class PageReaderRegionTest extends PageTestSupport {
	@Test
	public void presetAndCustomRegionsAreSetAndReadBack() throws Exception {
		UhfReaderModule module = connectReader();
		PageReaderRegion page = Robolectric.buildActivity(PageReaderRegion.class).setup().get();
		((RadioGroup) page.findViewById(R.id.group_region)).check(R.id.set_region_default);
		((RadioGroup) page.findViewById(R.id.group_region_default_type)).check(R.id.set_region_fcc);

		pick(page.findViewById(R.id.table_row_spiner_freq_start), 2);
		pick(page.findViewById(R.id.table_row_spiner_freq_end), 52);
		click(page, R.id.set);
		// Under the FCC preset, with list positions 2 and 52 picked, the module must end up
		// holding the bytes 1, 9, 59.
		await(() -> Arrays.equals(module.region, new byte[] { 1, 9, 59 }));
		((TextView) page.findViewById(R.id.freq_start_text)).setText("");
		((TextView) page.findViewById(R.id.freq_end_text)).setText("");
		click(page, R.id.get);
		// Get rebuilds both fields from the reply, formatted with two decimals, which here must
		// give 903 and 928.
		await(() -> text(page, R.id.freq_start_text).equals(String.format("%.2f", 903f)) && text(page, R.id.freq_end_text).equals(String.format("%.2f", 928f)));
		// another preset drops the picked channels, which were positions in the old list
		((RadioGroup) page.findViewById(R.id.group_region_default_type)).check(R.id.set_region_etsi);
		click(page, R.id.set);
		// Right after the ETSI Set, the config still holds region 1 and freqEnd 59, the values
		// left by the FCC Set.
		assertEquals(1, AppState.getInstance().getConfig().region);
		assertEquals(59, AppState.getInstance().getConfig().freqEnd);

		((RadioGroup) page.findViewById(R.id.group_region)).check(R.id.set_region_custom);
		EditText start = (EditText) page.findViewById(R.id.set_freq_start_text);
		EditText interval = (EditText) page.findViewById(R.id.set_freq_interval_text);
		EditText count = (EditText) page.findViewById(R.id.set_freq_nums_text);
		start.setText("915000");
		interval.setText("500");
		count.setText("10");
		click(page, R.id.set);
		// A custom Set is expected to make the module's first region byte 4.
		await(() -> module.region[0] == 4);
		start.setText("");
		interval.setText("");
		count.setText("");
		click(page, R.id.get);
		await(() -> start.getText().toString().equals("915000") && interval.getText().toString().equals("500") && count.getText().toString().equals("10"));

		count.setText("");
		// The config region is reset to 0 so that a Set that went through would show. With the
		// count empty, the region must still be 0 right after the click.
		AppState.getInstance().getConfig().region = 0;
		click(page, R.id.set);
		assertEquals(0, AppState.getInstance().getConfig().region);
		checkLogAndBack(page);
	}
}
