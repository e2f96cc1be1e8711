/*
 * Edits one stored flag through a check box. The flag is kept under the saved_show_demo_page
 * string key in the private Preferences store. Get reloads the flag into the box, and set writes
 * the box's state back with a synchronous commit. loadDemoSetting needs preferences, so onCreate
 * opens the store first and then loads the flag once.
 */
package com.daltavel.uhf.setpage;

import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import app.ui.LanguageActivity;

import com.daltavel.uhf.LogList;
import com.daltavel.uhf.UHFApplication;

import otl.uhf.R;

public class PageShowDemoPage extends LanguageActivity {

    private LogList logList;
    private TextView setButton;
    private TextView getButton;
    private CheckBox demoCheckBox;
    private SharedPreferences preferences;
    /**
     * Holds the last value read or written. It is false when nothing is stored.
     */
    private boolean demoPageEnabled = false;

    private View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.get:
                    demoPageEnabled = preferences.getBoolean(getString(R.string.saved_show_demo_page), false);
                    demoCheckBox.setChecked(demoPageEnabled);
                    break;
                case R.id.set:
                    // commit writes synchronously, so the value is stored by the time the click
                    // handler returns.
                    SharedPreferences.Editor editor = preferences.edit();
                    demoPageEnabled = demoCheckBox.isChecked();
                    editor.putBoolean(getString(R.string.saved_show_demo_page), demoPageEnabled);
                    editor.commit();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Any exception while reading falls back to false, which leaves the box unchecked.
     */
    private void loadDemoSetting() {
        try {
            demoPageEnabled = preferences.getBoolean(getString(R.string.saved_show_demo_page), false);
        }catch (Exception e) {
            demoPageEnabled = false;
        }
        demoCheckBox.setChecked(demoPageEnabled);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_show_demo_page);
        ((UHFApplication) getApplication()).addActivity(this);
        logList = (LogList) findViewById(R.id.log_list);

        setButton = (TextView) findViewById(R.id.set);
        getButton = (TextView) findViewById(R.id.get);
        demoCheckBox = (CheckBox) findViewById(R.id.show_demo_page);
        setButton.setOnClickListener(buttonListener);
        getButton.setOnClickListener(buttonListener);
        LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.reader.helper.writeLog");
        // preferences must be set before loadDemoSetting runs and before either button is pressed.
        preferences = getSharedPreferences("Preferences",MODE_PRIVATE);
        loadDemoSetting();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // When the log list handles the back key, the press is consumed and the page stays
            // open.
            if (logList.handleBack()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
