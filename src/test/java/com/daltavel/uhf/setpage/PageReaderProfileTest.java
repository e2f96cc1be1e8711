package com.daltavel.uhf.setpage;

import static com.daltavel.uhf.setpage.PageTestSupport.await;
import static com.daltavel.uhf.setpage.PageTestSupport.checkLogAndBack;
import static com.daltavel.uhf.setpage.PageTestSupport.click;
import static com.daltavel.uhf.setpage.PageTestSupport.text;

import android.widget.RadioGroup;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import otl.uhf.R;
import standin.UhfReaderModule;

@RunWith(RobolectricTestRunner.class)
public class PageReaderProfileTest {
	private static final int[] OPTIONS = { R.id.set_profile_option0, R.id.set_profile_option1,
			R.id.set_profile_option2, R.id.set_profile_option3 };

	@Test
	public void optionsSendD0ToD3AndGetShowsReaderProfile() throws Exception {
		final UhfReaderModule module = PageTestSupport.connectReader();
		final PageReaderProfile page = Robolectric.buildActivity(PageReaderProfile.class).setup().get();
		final RadioGroup group = (RadioGroup) page.findViewById(R.id.group_profile);

		for (int i = 0; i < OPTIONS.length; i++) {
			final int option = i;
			group.check(OPTIONS[i]);
			click(page, R.id.set);
			await(new Callable<Boolean>() { public Boolean call() { return module.profile == (byte) (0xD0 + option); } });
			group.check(OPTIONS[(i + 1) % OPTIONS.length]);
			click(page, R.id.get);
			await(new Callable<Boolean>() { public Boolean call() { return group.getCheckedRadioButtonId() == OPTIONS[option]; } });
		}
		checkLogAndBack(page);
	}
}
