package com.daltavel.uhf.setpage;

import static org.junit.Assert.assertEquals;

import app.reader.state.AppState;

import org.junit.Test;
import org.robolectric.Robolectric;

import otl.uhf.R;
import standin.UhfReaderModule;

public class PageReaderReturnLossTest extends PageTestSupport {
	@Test
	public void measuresOnlyAfterAFrequencyIsPicked() throws Exception {
		UhfReaderModule module = connectReader();
		AppState.getInstance().getConfig().returnLossFreq = 99;
		PageReaderReturnLoss page = Robolectric.buildActivity(PageReaderReturnLoss.class).setup().get();
		module.returnLoss = 17;

		click(page, R.id.measure);
		assertEquals(99, AppState.getInstance().getConfig().returnLossFreq);

		pick(page.findViewById(R.id.table_row_spiner_return_loss), 3);
		assertEquals(page.getResources().getStringArray(R.array.return_loss_list)[3], text(page, R.id.measure_text));
		click(page, R.id.measure);
		await(() -> text(page, R.id.return_loss_text).equals("17"));
		checkLogAndBack(page);
	}
}
