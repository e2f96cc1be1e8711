/*
 * Drives the Monza page against a UhfReaderModule linked by connectReader. Each Set writes the two
 * radio choices to the module, and Get must restore the page from what the module holds. After
 * every Set the radios are moved to other choices, so only a real read can bring back the expected
 * buttons.
 */
package com.daltavel.uhf.setpage;

import static org.junit.Assert.assertEquals;

import android.widget.RadioGroup;

import org.junit.Test;
import org.robolectric.Robolectric;

import otl.uhf.R;
import standin.UhfReaderModule;

public class PageReaderMonzaTest extends PageTestSupport {
	@Test
	public void setThenGetShowsWhatReaderHolds() throws Exception {
		UhfReaderModule module = connectReader();
		PageReaderMonza page = Robolectric.buildActivity(PageReaderMonza.class).setup().get();
		RadioGroup status = (RadioGroup) page.findViewById(R.id.group_monza_status);
		RadioGroup store = (RadioGroup) page.findViewById(R.id.group_monza_store);

		status.check(R.id.set_monza_open);
		store.check(R.id.set_monza_save);
		click(page, R.id.set);
		// Set with open and save is expected to leave 0x8D in the module's fastTid field, while
		// the close and unsave round below expects zero.
		await(() -> module.fastTid == (byte) 0x8D);
		status.check(R.id.set_monza_close);
		click(page, R.id.get);
		await(() -> status.getCheckedRadioButtonId() == R.id.set_monza_open);

		store.check(R.id.set_monza_unsave);
		status.check(R.id.set_monza_close);
		click(page, R.id.set);
		await(() -> module.fastTid == 0);
		status.check(R.id.set_monza_open);
		store.check(R.id.set_monza_save);
		click(page, R.id.get);
		await(() -> status.getCheckedRadioButtonId() == R.id.set_monza_close);
		assertEquals(R.id.set_monza_unsave, store.getCheckedRadioButtonId());
		checkLogAndBack(page);
	}
}
