/*
 * Checks that Measure does nothing until a frequency is picked from the popup, and that the
 * module's measured value is then shown. The second part swaps in a link whose write waits for the
 * config's returnLossFreq to read 21 before returning. This makes the reply arrive while the click
 * is still being handled, and the field must still end up showing the module's 21.
 */
package com.daltavel.uhf.setpage;

import static org.junit.Assert.assertEquals;

import app.reader.state.AppState;
import app.state.Config;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.robolectric.Robolectric;

import otl.uhf.R;
import standin.UhfReaderModule;

public class PageReaderReturnLossTest extends PageTestSupport {
	@Test
	public void measuresOnlyAfterAFrequencyIsPicked() throws Exception {
		UhfReaderModule module = connectReader();
		// The value 99 is stored before the page opens, so a Measure without a pick can be seen to
		// leave it untouched.
		AppState.getInstance().getConfig().returnLossFreq = 99;
		PageReaderReturnLoss page = Robolectric.buildActivity(PageReaderReturnLoss.class).setup().get();
		module.returnLoss = 17;

		click(page, R.id.measure);
		// With no frequency picked, Measure must leave returnLossFreq at 99.
		assertEquals(99, AppState.getInstance().getConfig().returnLossFreq);

		pick(page.findViewById(R.id.table_row_spiner_return_loss), 3);
		// Picking position 3 must put the matching entry of return_loss_list into measure_text.
		assertEquals(page.getResources().getStringArray(R.array.return_loss_list)[3], text(page, R.id.measure_text));
		click(page, R.id.measure);
		await(() -> text(page, R.id.return_loss_text).equals("17"));
		checkLogAndBack(page);

		// a reader that answers before the click is over: its measured value still replaces the code sent
		PipedInputStream toApp = new PipedInputStream(4096), toModule = new PipedInputStream(4096);
		UhfReaderModule instant = new UhfReaderModule(toModule, new PipedOutputStream(toApp));
		instant.returnLoss = 21;
		Config config = AppState.getInstance().getConfig();
		AppState.getInstance().configure(toApp, new PipedOutputStream(toModule) {
			@Override
			public void write(byte[] b) throws IOException {
				super.write(b, 0, b.length);
				flush();
				// The write first flushes, then parks in 10 ms steps, at most 100 times (about one
				// second), until the shared config's returnLossFreq reads 21.
				for (int i = 0; i < 100 && config.returnLossFreq != 21; i++) LockSupport.parkNanos(10_000_000);
			}
		});
		instant.start(); // once both pipes are connected
		PageReaderReturnLoss second = Robolectric.buildActivity(PageReaderReturnLoss.class).setup().get();
		pick(second.findViewById(R.id.table_row_spiner_return_loss), 3);
		click(second, R.id.measure);
		await(() -> text(second, R.id.return_loss_text).equals("21"));
	}
}
