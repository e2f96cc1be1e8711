/*
 * Builds a MaskValueListAdapter with a single MaskValue whose seven strings all differ, and checks
 * that getView binds each string to its own TextView in the row. Passing the returned row back as
 * convertView must give the same view back, so the row is reused instead of built anew.
 */
package com.daltavel.uhf.tagpage;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import otl.uhf.R;

@RunWith(RobolectricTestRunner.class)
public class MaskValueListAdapterTest {

    @Test
    public void rowShowsTheSevenTexts() {
        MaskValueListAdapter.MaskValue value = new MaskValueListAdapter.MaskValue();
        value.maskNo = "1";
        value.target = "S0";
        value.action = "00";
        value.membank = "EPC";
        value.startMaskAddress = "32";
        value.maskLength = "16";
        value.maskValue = "E280";
        MaskValueListAdapter adapter = new MaskValueListAdapter(RuntimeEnvironment.getApplication(),
                Collections.singletonList(value));

        View row = adapter.getView(0, null, null);
        int[] ids = { R.id.mask_no, R.id.get_target, R.id.get_action, R.id.get_membank,
                R.id.get_start_mask_add, R.id.mask_len, R.id.mask_value };
        String[] texts = { "1", "S0", "00", "EPC", "32", "16", "E280" };
        // ids and texts pair up by index: mask_no must show "1", get_target "S0", and so on to
        // mask_value with "E280".
        for (int i = 0; i < ids.length; i++) {
            assertEquals(texts[i], ((TextView) row.findViewById(ids[i])).getText().toString());
        }
        assertEquals(row, adapter.getView(0, row, null));
    }
}
