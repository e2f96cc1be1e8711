/*
 * Lets the user view and store a web URL in the app's private "Preferences" file. onCreate binds
 * the views and opens the preferences, and only then calls loadWebUrl, which shows the stored
 * value or a built-in default. The set button writes the text field under the saved_web_url_key
 * string, and the get button reads it back into the field. Back presses go to the log list first.
 */
package com.daltavel.uhf.setpage;

import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import android.support.v4.content.LocalBroadcastManager;

import app.ui.LanguageActivity;

import com.daltavel.uhf.LogList;
import com.daltavel.uhf.UHFApplication;

import otl.uhf.R;

// PageWebUrl 是一个 Activity 类，用于管理网页 URL
public class PageWebUrl extends LanguageActivity {
	private LogList logList;
	private TextView setButton,getButton;
	private EditText webUrlText;
	private String webUrl;
	private SharedPreferences preferences;
	public PageWebUrl()	{
		webUrl="";
	}
	private void loadWebUrl(){
		try {
			// If reading fails, the field is cleared rather than left showing the default.
			webUrl = preferences.getString(getString(R.string.saved_web_url_key), "https://203.0.113.10:1099/android/");
		} catch (Exception ex) {
			webUrl = "";
		}
		webUrlText.setText(webUrl);
	}
	// 按钮点击事件监听器
	private View.OnClickListener buttonClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch(v.getId()){
				case R.id.set:
					{
					SharedPreferences.Editor editor = preferences.edit();
					webUrl = webUrlText.getText().toString();
					editor.putString(getString(R.string.saved_web_url_key),webUrl);
					// commit writes synchronously, so a get pressed right after returns the new
					// text.
					editor.commit();
					}
					break;
				case R.id.get:
					{
					// The empty default here differs from loadWebUrl: with nothing saved, get
					// empties the field instead of showing the built-in default.
					webUrl = preferences.getString(getString(R.string.saved_web_url_key),"");
					webUrlText.setText(webUrl);
					}
					break;
			}
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_web_url);
		((UHFApplication) getApplication()).addActivity(this);
		logList=(LogList)findViewById(R.id.log_list);
		setButton = (TextView) findViewById(R.id.set);
		getButton = (TextView) findViewById(R.id.get);
		webUrlText = (EditText) findViewById(R.id.web_url_text);
		setButton.setOnClickListener(buttonClickListener);
		getButton.setOnClickListener(buttonClickListener);
		LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.reader.helper.writeLog");
		// Must run before loadWebUrl, which reads preferences; without it the read would throw
		// inside loadWebUrl's try and the field would be blanked.
		preferences=this.getSharedPreferences("Preferences",MODE_PRIVATE);
		loadWebUrl();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only when the log list reports that it handled it; otherwise the
		// activity's normal back handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK&&logList.handleBack())
			return true;
		else
			return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
}
