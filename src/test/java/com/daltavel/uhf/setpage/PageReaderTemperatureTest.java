/*
 * Reads the temperature twice from the module. Sign byte 0 must put a minus before the value and
 * sign byte 1 must show none, with °C after the value both times.
 */
package com.daltavel.uhf.setpage;

import org.junit.Test;
import org.robolectric.Robolectric;

import otl.uhf.R;
import standin.UhfReaderModule;

public class PageReaderTemperatureTest extends PageTestSupport {
	@Test
	public void signZeroShowsMinus() throws Exception {
		UhfReaderModule module = connectReader();
		PageReaderTemperature page = Robolectric.buildActivity(PageReaderTemperature.class).setup().get();

		module.temperatureSign = 0;
		module.temperature = 25;
		click(page, R.id.get);
		await(() -> text(page, R.id.temperature_text).equals("-25°C"));
		module.temperatureSign = 1;
		click(page, R.id.get);
		await(() -> text(page, R.id.temperature_text).equals("25°C"));
		checkLogAndBack(page);
	}
}
