package com.daltavel.uhf.setpage;

import static com.daltavel.uhf.setpage.PageTestSupport.await;
import static com.daltavel.uhf.setpage.PageTestSupport.checkLogAndBack;
import static com.daltavel.uhf.setpage.PageTestSupport.click;
import static com.daltavel.uhf.setpage.PageTestSupport.text;

import static com.daltavel.uhf.setpage.PageTestSupport.pick;
import static org.junit.Assert.assertEquals;

import app.reader.state.AppState;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import otl.uhf.R;
import standin.UhfReaderModule;

@RunWith(RobolectricTestRunner.class)
public class PageReaderReturnLossTest {
	@Test
	public void measuresOnlyAfterAFrequencyIsPicked() throws Exception {
		UhfReaderModule module = PageTestSupport.connectReader();
		AppState.getInstance().getConfig().returnLossFreq = 99;
		final PageReaderReturnLoss page = Robolectric.buildActivity(PageReaderReturnLoss.class).setup().get();
		module.returnLoss = 17;

		click(page, R.id.measure);
		assertEquals(99, AppState.getInstance().getConfig().returnLossFreq);

		pick(page.findViewById(R.id.table_row_spiner_return_loss), 3);
		assertEquals(page.getResources().getStringArray(R.array.return_loss_list)[3], text(page, R.id.measure_text));
		click(page, R.id.measure);
		await(new Callable<Boolean>() { public Boolean call() { return text(page, R.id.return_loss_text).equals("17"); } });
		checkLogAndBack(page);
	}
}
