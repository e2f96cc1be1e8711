package com.daltavel.uhf.setpage;

import static com.daltavel.uhf.setpage.PageTestSupport.await;
import static com.daltavel.uhf.setpage.PageTestSupport.checkLogAndBack;
import static com.daltavel.uhf.setpage.PageTestSupport.click;
import static com.daltavel.uhf.setpage.PageTestSupport.text;

import static org.junit.Assert.assertEquals;

import android.widget.RadioGroup;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import otl.uhf.R;
import standin.UhfReaderModule;

@RunWith(RobolectricTestRunner.class)
public class PageReaderMonzaTest {
	@Test
	public void setThenGetShowsWhatReaderHolds() throws Exception {
		final UhfReaderModule module = PageTestSupport.connectReader();
		final PageReaderMonza page = Robolectric.buildActivity(PageReaderMonza.class).setup().get();
		final RadioGroup status = (RadioGroup) page.findViewById(R.id.group_monza_status);
		RadioGroup store = (RadioGroup) page.findViewById(R.id.group_monza_store);

		status.check(R.id.set_monza_open);
		store.check(R.id.set_monza_save);
		click(page, R.id.set);
		await(new Callable<Boolean>() { public Boolean call() { return module.fastTid == (byte) 0x8D; } });
		status.check(R.id.set_monza_close);
		click(page, R.id.get);
		await(new Callable<Boolean>() { public Boolean call() { return status.getCheckedRadioButtonId() == R.id.set_monza_open; } });

		store.check(R.id.set_monza_unsave);
		status.check(R.id.set_monza_close);
		click(page, R.id.set);
		await(new Callable<Boolean>() { public Boolean call() { return module.fastTid == 0; } });
		status.check(R.id.set_monza_open);
		store.check(R.id.set_monza_save);
		click(page, R.id.get);
		await(new Callable<Boolean>() { public Boolean call() { return status.getCheckedRadioButtonId() == R.id.set_monza_close; } });
		assertEquals(R.id.set_monza_unsave, store.getCheckedRadioButtonId());
		checkLogAndBack(page);
	}
}
