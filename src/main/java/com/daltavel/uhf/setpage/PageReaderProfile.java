/*
 * Lets the user read and set the reader's profile by choosing one of four radio buttons, each
 * mapped to a code from 0xD0 to 0xD3. Get sends a query, and Set sends the chosen code and stores
 * it in the shared Config. syncProfile checks the radio button that matches Config.profileCode,
 * both on create and whenever a readerSetting broadcast carries cmd 0x6a or 0x69. Log broadcasts
 * go to the LogList. The receiver is registered in onCreate and unregistered in onDestroy.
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

public class PageReaderProfile extends LanguageActivity {
    private SerialLink reader = null;
    private RadioGroup profileGroup;
    private TextView getButton;
    private TextView setButton;
    
    private LogList logList;
    private LocalBroadcastManager broadcastManager = null;

    private AppState readerProvider = null;
    /**
     * Static, so all instances of this page share one Config reference, and each onCreate sets it
     * again.
     */
    private static Config settings = null;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // reader is null when getInstance or getSerialLink threw in onCreate. Buttons then send
            // nothing.
            if (reader == null) {
                Toast.makeText(getApplicationContext(), "RFID-считыватель не найден", Toast.LENGTH_SHORT).show();
                return;
            }

            switch (v.getId()) {
                case R.id.get:
                    // Only sends the query; the radio group is updated later, when the reply
                    // broadcast triggers syncProfile.
                    reader.queryProfile(settings.readerId);
                    break;
                case R.id.set:
                    byte profileCode;
                    // With no button checked, getCheckedRadioButtonId returns -1, the default case
                    // returns, and nothing is sent or stored.
                    switch (profileGroup.getCheckedRadioButtonId()) {
                        case R.id.set_profile_option0: profileCode = (byte)0xD0; break;
                        case R.id.set_profile_option1: profileCode = (byte)0xD1; break;
                        case R.id.set_profile_option2: profileCode = (byte)0xD2; break;
                        case R.id.set_profile_option3: profileCode = (byte)0xD3; break;
                        default: return;
                    }

                    reader.setProfile(settings.readerId, profileCode);
                    // Stored right after sending, before any reply arrives, so Config holds the
                    // requested code rather than one the reader has confirmed.
                    settings.profileCode = profileCode;

                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_reader_profile);
        ((UHFApplication)getApplication()).addActivity(this);

        try {
            readerProvider = AppState.getInstance();
            reader = readerProvider.getSerialLink();
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        // This Config is the only place the page reads and writes profileCode.
        settings = readerProvider.getConfig();
        readerProvider.getDeviceState();
        readerProvider.getLinkState();
        readerProvider.getAccessState();

        logList = findViewById(R.id.log_list);

        setButton = findViewById(R.id.set);
        getButton = findViewById(R.id.get);

        profileGroup = findViewById(R.id.group_profile);

        setButton.setOnClickListener(clickListener);
        getButton.setOnClickListener(clickListener);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.reader.helper.writeLog");
        intentFilter.addAction("com.reader.helper.refresh.readerSetting");
        // Broadcasts reach this page only between this registration and the unregister in
        // onDestroy.
        broadcastManager.registerReceiver(statusReceiver, intentFilter);

        // Shows the code already held in Config before any reply has arrived.
        syncProfile();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // broadcastManager stays null if onCreate ended before registering, and then nothing is
        // unregistered.
        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(statusReceiver);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes to the log list first; when it handles the key, the page stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK && logList.handleBack()) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        // Restarts the reader link if it is no longer alive, before the superclass resume runs.
        if (reader != null && !reader.isReaderAlive()) {
            reader.startReader();
        }
        super.onResume();
    }

    private void syncProfile() {
        // profileCode is a signed byte, so (byte)0xD2 is -46; masking gives 210 (0xD2). A code
        // outside 0xD0 to 0xD3 leaves the group unchanged.
        if ((settings.profileCode & 0xFF) == 0xD0) {
            profileGroup.check(R.id.set_profile_option0);
        } else if ((settings.profileCode & 0xFF) == 0xD1) {
            profileGroup.check(R.id.set_profile_option1);
        } else if ((settings.profileCode & 0xFF) == 0xD2) {
            profileGroup.check(R.id.set_profile_option2);
        } else if ((settings.profileCode & 0xFF) == 0xD3) {
            profileGroup.check(R.id.set_profile_option3);
        }
    }

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.reader.helper.refresh.readerSetting")) {
                // cmd defaults to 0 when missing, which matches neither value, so nothing is
                // redrawn.
                byte cmd = intent.getByteExtra("cmd", (byte) 0);
                // answers to the profile set/get commands
                if (cmd == 0x6a || cmd == 0x69) {
                    syncProfile();
                }
            } else if (intent.getAction().equals("com.reader.helper.writeLog")) {
                String log = intent.getStringExtra("log");
                // type defaults to 16 when the intent carries no type extra.
                int type = intent.getIntExtra("type", 16);
                logList.writeLog(log, type);
            }
        }
    };
}
