/*
 * Walks through the four profile radio buttons. Each Set must leave 0xD0 plus the button's index
 * in the module's profile field, and Get must move the group back to that button from the module's
 * answer.
 */
package com.daltavel.uhf.setpage;

import android.widget.RadioGroup;

import org.junit.Test;
import org.robolectric.Robolectric;

import otl.uhf.R;
import standin.UhfReaderModule;

public class PageReaderProfileTest extends PageTestSupport {
	private static int[] OPTIONS = { R.id.set_profile_option0, R.id.set_profile_option1,
			R.id.set_profile_option2, R.id.set_profile_option3 };

	@Test
	public void optionsSendD0ToD3AndGetShowsReaderProfile() throws Exception {
		UhfReaderModule module = connectReader();
		PageReaderProfile page = Robolectric.buildActivity(PageReaderProfile.class).setup().get();
		RadioGroup group = (RadioGroup) page.findViewById(R.id.group_profile);

		for (int i = 0; i < OPTIONS.length; i++) {
			// The lambdas below need an effectively final copy of the loop index.
			int option = i;
			group.check(OPTIONS[i]);
			click(page, R.id.set);
			await(() -> module.profile == (byte) (0xD0 + option));
			// Checking the next option before Get means the expected button can only come back
			// from the reply; the modulo wraps i = 3 round to OPTIONS[0].
			group.check(OPTIONS[(i + 1) % OPTIONS.length]);
			click(page, R.id.get);
			await(() -> group.getCheckedRadioButtonId() == OPTIONS[option]);
		}
		checkLogAndBack(page);
	}
}
