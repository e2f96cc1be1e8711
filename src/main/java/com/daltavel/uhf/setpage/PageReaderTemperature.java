/*
 * Shows the reader's temperature from the shared Config and lets the user ask for a fresh reading.
 * The get button calls the serial link. The value on screen changes only when a settings broadcast
 * with command 123 arrives and showTemperature redraws it from Config. onCreate also draws it once
 * from whatever Config already holds.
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

public class PageReaderTemperature extends LanguageActivity {

    /**
     * Static, so all instances share it; each onCreate reassigns it from AppState before
     * showTemperature reads it.
     */
    private static Config settings;
    private LogList logList;
    private EditText temperatureEdit;


    private AppState readerHandle;
    private SerialLink reader;
    private LocalBroadcastManager localBroadcaster;
    /**
     * Эти переменные используют для регистрации блоков пользовательского интерфейса (ui),
     * к которым мы хотим выполнять различные действия
     */
    private TextView getButton;

    private final BroadcastReceiver readerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.reader.helper.refresh.readerSetting"))
            {
                // A missing cmd extra reads as 0 and is ignored.
                byte cmd = intent.getByteExtra("cmd",(byte)0);
                switch(cmd)
                {
                    case 123:
                        showTemperature();
                        break;
                }
            }
            else if(intent.getAction().equals("com.reader.helper.writeLog")) {
                String log = intent.getStringExtra("log");
                int type = intent.getIntExtra("type", 16);
                logList.writeLog(log, type);
            }
        }
    };

    /**
     * A sign byte of 0 adds a leading minus, and the value byte is masked to 0..255. With sign 0
     * and value 25 the text is -25°C; any other sign gives 25°C.
     */
    private void showTemperature() {
        String text = "";
        if(settings.temperatureSign == (byte)0)
            text += "-";
        text += String.valueOf(settings.temperature & 0xff)+"°C";
        temperatureEdit.setText(text);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_reader_temperature);
        ((UHFApplication) getApplication()).addActivity(this);
        try {
            readerHandle = AppState.getInstance();
            reader = readerHandle.getSerialLink();
        }catch (Exception e){
            e.printStackTrace();
        }
        settings = readerHandle.getConfig();
        readerHandle.getDeviceState();
        readerHandle.getLinkState();
        readerHandle.getAccessState();

        logList = (LogList) findViewById(R.id.log_list);

        getButton = (TextView) findViewById(R.id.get);
        temperatureEdit =(EditText)findViewById(R.id.temperature_text);

        getButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Without a serial link only a toast is shown and no request goes out.
                if(reader == null) {
                    Toast.makeText(getApplicationContext(),"RFID-считыватель не найден",Toast.LENGTH_SHORT).show();
                    return;}
                reader.getReaderTemperature(settings.readerId);
            }
        });
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.reader.helper.writeLog");
        intentFilter.addAction("com.reader.helper.refresh.readerSetting");
        // The receiver must be registered before a reply arrives, or that reply is lost. It is
        // removed in onDestroy.
        localBroadcaster.registerReceiver(readerReceiver, intentFilter);
        showTemperature();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (localBroadcaster != null) {
            localBroadcaster.unregisterReceiver(readerReceiver);
        }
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
        // Starts the reader when the link exists but reports it is not alive, before the
        // framework's resume.
        if(reader !=null)
            if(!reader.isReaderAlive())
                reader.startReader();
        super.onResume();
    }

}
