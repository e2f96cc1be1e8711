package com.daltavel.uhf.setpage;

import static com.daltavel.uhf.setpage.PageTestSupport.await;
import static com.daltavel.uhf.setpage.PageTestSupport.checkLogAndBack;
import static com.daltavel.uhf.setpage.PageTestSupport.click;
import static com.daltavel.uhf.setpage.PageTestSupport.text;

import android.widget.EditText;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import otl.uhf.R;
import standin.UhfReaderModule;

@RunWith(RobolectricTestRunner.class)
public class PageReaderOutPowerTest {
	@Test
	public void setThenGetShowsReaderPowerAndNonNumberSendsZero() throws Exception {
		final UhfReaderModule module = PageTestSupport.connectReader();
		final PageReaderOutPower page = Robolectric.buildActivity(PageReaderOutPower.class).setup().get();
		EditText power = (EditText) page.findViewById(R.id.out_power_text);

		power.setText("25");
		click(page, R.id.set);
		await(new Callable<Boolean>() { public Boolean call() { return module.power == 25; } });
		power.setText("");
		click(page, R.id.get);
		await(new Callable<Boolean>() { public Boolean call() { return text(page, R.id.out_power_text).equals("25"); } });

		power.setText("full");
		click(page, R.id.set);
		await(new Callable<Boolean>() { public Boolean call() { return module.power == 0; } });
		checkLogAndBack(page);
	}
}
