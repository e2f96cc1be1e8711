/*
 * Settings screen that lists the setting pages and opens one per tap, and stores a monitor on/off
 * choice. The list texts come from R.array.setting_pages, and a tap opens the activity at the same
 * position in PAGES, so the two must stay in the same order and length. The checkbox starts from
 * the stored preference and writes each change back at once. The screen registers with
 * UHFApplication so that exit can close it.
 */
package com.daltavel.uhf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import app.ui.LanguageActivity;
import app.ui.PreferenceHelper;

import com.daltavel.uhf.setpage.PageReaderMonza;
import com.daltavel.uhf.setpage.PageReaderOutPower;
import com.daltavel.uhf.setpage.PageReaderProfile;
import com.daltavel.uhf.setpage.PageReaderRegion;
import com.daltavel.uhf.setpage.PageReaderReturnLoss;
import com.daltavel.uhf.setpage.PageReaderTemperature;
import com.daltavel.uhf.setpage.PageShowDemoPage;
import com.daltavel.uhf.setpage.PageWebUrl;

import otl.uhf.R;

/**
 * Settings screen: opens the setting pages, in the order of R.array.setting_pages, and holds the
 * monitor switch whose value MainActivity reads before it passes reader frames to the log.
 */
public class Setting extends LanguageActivity {
	/**
	 * The index matches the row position in R.array.setting_pages; a string array longer than this
	 * array would make a tap on the extra rows throw.
	 */
	private static final Class<?>[] PAGES = {
		PageReaderOutPower.class, PageReaderRegion.class, PageReaderProfile.class, PageReaderMonza.class,
		PageReaderReturnLoss.class, PageReaderTemperature.class, PageShowDemoPage.class, PageWebUrl.class
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		((UHFApplication) getApplication()).addActivity(this);

		ListView pageList = (ListView) findViewById(R.id.setting_list);
		pageList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.setting_pages)));
		pageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(new Intent(Setting.this, PAGES[position]));
			}
		});

		CheckBox monitorSwitch = (CheckBox) findViewById(R.id.monitor_switch);
		// Defaults to off when the value was never stored.
		monitorSwitch.setChecked(PreferenceHelper.getBoolean("MonitorisOpen", false));
		monitorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Saved on every toggle, so the value holds without a separate save step.
				PreferenceHelper.saveBoolean("MonitorisOpen", isChecked);
			}
		});
	}
}
