package com.daltavel.uhf.setpage;

import static com.daltavel.uhf.setpage.PageTestSupport.await;
import static com.daltavel.uhf.setpage.PageTestSupport.checkLogAndBack;
import static com.daltavel.uhf.setpage.PageTestSupport.click;
import static com.daltavel.uhf.setpage.PageTestSupport.text;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import otl.uhf.R;
import standin.UhfReaderModule;

@RunWith(RobolectricTestRunner.class)
public class PageReaderTemperatureTest {
	@Test
	public void signZeroShowsMinus() throws Exception {
		UhfReaderModule module = PageTestSupport.connectReader();
		final PageReaderTemperature page = Robolectric.buildActivity(PageReaderTemperature.class).setup().get();

		module.temperatureSign = 0;
		module.temperature = 25;
		click(page, R.id.get);
		await(new Callable<Boolean>() { public Boolean call() { return text(page, R.id.temperature_text).equals("-25°C"); } });
		module.temperatureSign = 1;
		click(page, R.id.get);
		await(new Callable<Boolean>() { public Boolean call() { return text(page, R.id.temperature_text).equals("25°C"); } });
		checkLogAndBack(page);
	}
}
