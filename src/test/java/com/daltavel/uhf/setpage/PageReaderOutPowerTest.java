/*
 * Checks that the output power page sends a typed number to the module and that Get refills the
 * cleared field from the reader's answer. It then checks that text which is not a number is
 * refused with the parameter_invalid toast.
 */
package com.daltavel.uhf.setpage;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import app.reader.state.AppState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import otl.uhf.R;
import standin.UhfReaderModule;

public class PageReaderOutPowerTest extends PageTestSupport {
	@Test
	public void setThenGetShowsReaderPowerAndNonNumberIsRefused() throws Exception {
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
		assertEquals(page.getString(R.string.parameter_invalid), ShadowToast.getTextOfLatestToast());
		// The shared config must still hold 25 from the earlier Set, so the refused text overwrote
		// nothing.
		assertEquals(25, AppState.getInstance().getConfig().outputPower[0]);
		checkLogAndBack(page);
	}
}
