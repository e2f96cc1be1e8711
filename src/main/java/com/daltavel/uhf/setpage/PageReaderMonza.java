/*
 * Lets the user read and change the reader's Monza setting, which is made of a status choice and a
 * store choice. Each click sends a command through the SerialLink taken from AppState, and a Set
 * also copies the chosen values into the shared Config straight away. The two radio groups are
 * filled from Config in onCreate, and again whenever a readerSetting broadcast carries cmd 0x8D or
 * 0x8E. Log broadcasts are passed to the LogList. The receiver is registered in onCreate and
 * removed in onDestroy.
 */
package com.daltavel.uhf.setpage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.serial.SerialLink;
import app.state.Config;
import app.reader.state.AppState;
import app.ui.LanguageActivity;

import com.daltavel.uhf.LogList;
import com.daltavel.uhf.UHFApplication;

import otl.uhf.R;

public class PageReaderMonza extends LanguageActivity {
    private SerialLink reader = null;
    private RadioGroup statusGroup;
    private RadioGroup storeGroup;
    private TextView getButton;
    private TextView setButton;
    private LogList logList;
    private LocalBroadcastManager broadcastManager = null;
    private AppState readerProvider = null;
    /**
     * Static, so every instance of this page shares one Config reference, and each onCreate sets
     * it again from AppState.
     */
    private static Config settings = null;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // reader stays null when getInstance or getSerialLink threw in onCreate. Every button then
            // shows a short notice and sends nothing.
            if (reader == null) {
                Toast.makeText(getApplicationContext(), "RFID-считыватель не найден", Toast.LENGTH_SHORT).show();
                return;
            }

            switch (v.getId()) {
                case R.id.get:
                    // Get only sends the query; the radio groups change later, when the reply
                    // broadcast arrives and syncControls runs.
                    reader.queryMonzaSetting(settings.readerId);
                    break;
                case R.id.set:
                    // status is true only when the open button is checked, so close or no choice
                    // both send false; store works the same way with the save button.
                    boolean status = statusGroup.getCheckedRadioButtonId() == R.id.set_monza_open;
                    boolean store = storeGroup.getCheckedRadioButtonId() == R.id.set_monza_save;
                    reader.sendMonzaSetting(settings.readerId, status, store);

                    // Config keeps 0x8D for open and 0x00 for closed, the two values syncControls
                    // recognizes; the values are written right after sending, before any reply
                    // arrives.
                    settings.monzaMode = (byte) (status?0x8D:0x00);
                    settings.monzaStore = store;
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_reader_monza);
        ((UHFApplication)getApplication()).addActivity(this);

        try {
            readerProvider = AppState.getInstance();
            reader = readerProvider.getSerialLink();
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        settings = readerProvider.getConfig();
        readerProvider.getDeviceState();
        readerProvider.getLinkState();
        readerProvider.getAccessState();

        logList = findViewById(R.id.log_list);

        getButton = findViewById(R.id.get);
        setButton = findViewById(R.id.set);
        setButton.setOnClickListener(clickListener);
        getButton.setOnClickListener(clickListener);

        statusGroup = findViewById(R.id.group_monza_status);
        storeGroup = findViewById(R.id.group_monza_store);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.reader.helper.writeLog");
        intentFilter.addAction("com.reader.helper.refresh.readerSetting");
        // Replies and log lines reach this page only between this registration and the unregister
        // in onDestroy.
        broadcastManager.registerReceiver(statusReceiver, intentFilter);

        // Sets the radio groups from whatever Config already holds, before any reply has been
        // received.
        syncControls();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // broadcastManager stays null if onCreate ended before registering, and then there is
        // nothing to unregister.
        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(statusReceiver);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is first offered to the log list; when it handles the key, the page stays
        // open.
        if (keyCode == KeyEvent.KEYCODE_BACK && logList.handleBack()) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        // Restarts the reader link if it has stopped, before the superclass resume runs.
        if (reader != null && !reader.isReaderAlive()) {
            reader.startReader();
        }
        super.onResume();
    }

    private void syncControls() {
        if (settings.monzaMode == 0x00) {
            statusGroup.check(R.id.set_monza_close);
        } else if ((settings.monzaMode & 0xFF) == 0x8D) {
            statusGroup.check(R.id.set_monza_open);
        }

        if (settings.monzaStore == true) {
            storeGroup.check(R.id.set_monza_save);
        } else {
            storeGroup.check(R.id.set_monza_unsave);
        }
    }

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.reader.helper.refresh.readerSetting")) {
                // cmd defaults to 0 when the extra is missing, which matches neither value, so no
                // redraw happens.
                byte cmd = intent.getByteExtra("cmd", (byte) 0);
                // answers to the Monza set/get commands
                if (cmd == (byte)0x8D || cmd == (byte)0x8E) {
                    syncControls();
                }
            } else if (intent.getAction().equals("com.reader.helper.writeLog")) {
                String log = intent.getStringExtra("log");
                // type defaults to 16 when the intent has no type extra.
                int type = intent.getIntExtra("type", 16);
                logList.writeLog(log, type);
            }
        }
    };
}
