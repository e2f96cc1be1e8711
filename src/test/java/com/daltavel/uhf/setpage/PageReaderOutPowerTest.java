package com.daltavel.uhf.setpage;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import otl.uhf.R;
import standin.UhfReaderModule;

public class PageReaderOutPowerTest extends PageTestSupport {
	@Test
	public void setThenGetShowsReaderPowerAndNonNumberSendsZero() throws Exception {
		UhfReaderModule module = connectReader();
		PageReaderOutPower page = Robolectric.buildActivity(PageReaderOutPower.class).setup().get();
		EditText power = (EditText) page.findViewById(R.id.out_power_text);

		power.setText("25");
		click(page, R.id.set);
		await(() -> module.power == 25);
		power.setText("");
		click(page, R.id.get);
		await(() -> text(page, R.id.out_power_text).equals("25"));

		power.setText("full");
		click(page, R.id.set);
		await(() -> module.power == 0);
		checkLogAndBack(page);
	}
}
