package com.daltavel.uhf.setpage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.serial.SerialLink;
import app.state.Config;
import app.reader.state.AppState;
import app.ui.LanguageActivity;

import com.daltavel.uhf.LogList;
import com.daltavel.uhf.UHFApplication;

import otl.uhf.R;

/**
 * Settings page for the reader output power. It sends the typed value and shows the value kept in
 * Config.outputPower.
 */
public class PageReaderOutPower extends LanguageActivity {
    private SerialLink reader = null;
    private EditText outPowerText;
    private LogList logList;
    private TextView setButton;
    private TextView getButton;

    private LocalBroadcastManager broadcastManager = null;

    private AppState readerProvider = null;
    /**
     * This is static and shared by every instance. It is reassigned in each onCreate.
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
                case R.id.set:
                    byte outPower;
                    try {
                        // parseInt followed by the byte cast keeps only the low 8 bits: 30 stays
                        // 30, and 300 is sent as 44. Empty or non-numeric text sends nothing.
                        outPower = (byte) Integer.parseInt(outPowerText.getText().toString());
                    } catch(Exception e) {
                        Toast.makeText(getApplicationContext(), R.string.parameter_invalid, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    reader.setOutputPower(settings.readerId, outPower);
                    // outputPower is replaced with a one-byte array holding what was sent, before any
                    // reply arrives. showOutPower reads only outputPower[0].
                    settings.outputPower = new byte[] { outPower };
                    break;
                case R.id.get:
                    reader.getOutputPower(settings.readerId);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_reader_out_power);
        ((UHFApplication)getApplication()).addActivity(this);

        try {
            readerProvider = AppState.getInstance();
            reader = readerProvider.getSerialLink();
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        // settings is taken before the load calls. showOutPower reads it only after them.
        settings = readerProvider.getConfig();
        readerProvider.getDeviceState();
        readerProvider.getLinkState();
        readerProvider.getAccessState();

        logList = findViewById(R.id.log_list);

        setButton = findViewById(R.id.set);
        getButton = findViewById(R.id.get);
        outPowerText = findViewById(R.id.out_power_text);
        setButton.setOnClickListener(clickListener);
        getButton.setOnClickListener(clickListener);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.reader.helper.writeLog");
        intentFilter.addAction("com.reader.helper.refresh.readerSetting");
        broadcastManager.registerReceiver(statusReceiver, intentFilter);

        showOutPower();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This is still null if onCreate stopped before the receiver was registered.
        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(statusReceiver);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && logList.handleBack()) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        // The link is started only when it reports not alive.
        if (reader != null && !reader.isReaderAlive()) {
            reader.startReader();
        }
        super.onResume();
    }

    private void showOutPower() {
        // The field is left as it is while outputPower is null. The 0xFF mask shows the byte unsigned, so
        // a stored -56 appears as 200.
        if (settings.outputPower != null) {
            outPowerText.setText(String.valueOf(0xFF & settings.outputPower[0]));
        }
    }

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.reader.helper.refresh.readerSetting")) {
                byte cmd = intent.getByteExtra("cmd", (byte) 0);
                // answers to the output power set/get commands
                if (cmd == 0x77 || cmd == 0x76) {
                    showOutPower();
                }
            } else if (intent.getAction().equals("com.reader.helper.writeLog")) {
                String log = intent.getStringExtra("log");
                int type = intent.getIntExtra("type", 16);
                logList.writeLog(log, type);
            }
        }
    };
}
