/*
 * Shows a return loss value from the shared Config and lets the user request a new measurement at
 * a frequency picked from a popup list. The list comes from the return_loss_list string array, and
 * picking an entry sets selectedIndex and the label. The measure button sends that position to the
 * serial link. When a settings broadcast with command 126 arrives, refreshFromReader shows
 * settings.returnLossFreq in the edit field.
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
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import app.serial.SerialLink;
import app.state.Config;
import app.reader.state.AppState;
import app.ui.LanguageActivity;

import com.daltavel.uhf.LogList;
import com.daltavel.uhf.UHFApplication;
import com.daltavel.uhf.widget.ValuePopup;
import com.daltavel.uhf.widget.PopupCallbacks;

import java.util.ArrayList;
import java.util.List;

import otl.uhf.R;

public class PageReaderReturnLoss extends LanguageActivity {

    /**
     * Static, so all instances share it; each onCreate reassigns it from AppState. Measure writes
     * to it and refreshFromReader reads from it.
     */
    private static Config settings;
    private LogList logList;
    private EditText returnLossEdit;

    private AppState readerHandle;
    private SerialLink reader;
    private LocalBroadcastManager localBroadcaster;

    /**
     * Эти переменные используют для регистрации блоков пользовательского интерфейса (ui),
     * к которым мы хотим выполнять различные действия
     */
    private TextView measureButton;
    private TextView measureText;
    private TableRow spinnerRow;
    /**
     * Эти переменные используют для хранения значений выпадающего списка lists
     */
    private List<String> items = new ArrayList<>();
    /**
     * Position in items of the picked frequency. It stays -1 until something is picked.
     */
    private int selectedIndex = -1;
    private View.OnClickListener measureListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (reader == null) {
                Toast.makeText(getApplicationContext(),"RFID-считыватель не найден",Toast.LENGTH_SHORT).show();
                return;
            }
            switch (v.getId()) {
                case R.id.measure:
                    // The position is sent as one byte. With nothing picked it is -1, and the
                    // click sends nothing.
                    byte freq = (byte)selectedIndex;
                    if(freq < 0 || freq > items.size())
                        break;
                    // Stored before sending, so that the measured value of the reply replaces it.
                    settings.returnLossFreq = freq;
                    reader.measureReturnLoss(settings.readerId,freq);
                    break;
                default:
                    break;
            }
        }
    };
    private ValuePopup dropDown;
    /**
     * Обновляет значение обратных потерь после ответа считывателя и выводит сообщения в журнал
     */
    private final BroadcastReceiver readerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.reader.helper.refresh.readerSetting"))
            {
                // A missing cmd extra reads as 0 and matches no case. Only 126 redraws the value.
                byte cmd = intent.getByteExtra("cmd",(byte)0);
                switch(cmd)
                {
                    case 126:
                        refreshFromReader();
                        break;
                }
            }
            else if(intent.getAction().equals("com.reader.helper.writeLog")) {
                String log = intent.getStringExtra("log");
                // Type 16 is used when the sender gives none.
                int type = intent.getIntExtra("type", 16);
                logList.writeLog(log, type);
            }
        }

    };

    /**
     * A position outside items is ignored, and the label and selectedIndex keep their old values.
     */
    private void selectItem(int pos) {
        if(pos >= 0 && pos < items.size()){
            String str = items.get(pos);
            measureText.setText(str);
            selectedIndex = pos;
        }
    }

    private void showDropDown() {
        dropDown.setWidth(spinnerRow.getWidth());
        dropDown.showAsDropDown(spinnerRow);
    }

    private void refreshFromReader() {
        // Masking with 0xff shows the stored byte as 0..255 rather than as a negative number.
        int value = settings.returnLossFreq & 0xff;

        returnLossEdit.setText(String.valueOf(value));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_reader_return_loss);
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

        measureButton = (TextView) findViewById(R.id.measure);
        returnLossEdit = (EditText)findViewById(R.id.return_loss_text);
        measureText = (TextView)findViewById(R.id.measure_text);
        spinnerRow = (TableRow) findViewById(R.id.table_row_spiner_return_loss);
        measureButton.setOnClickListener(measureListener);
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.reader.helper.writeLog");
        intentFilter.addAction("com.reader.helper.refresh.readerSetting");
        localBroadcaster.registerReceiver(readerReceiver, intentFilter);
        spinnerRow.setOnClickListener(new TableRow.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDropDown();
            }
        });

        // items must be filled before the popup receives it and before any measure click checks
        // its size.
        String[] returnLossList = getResources().getStringArray(R.array.return_loss_list);
        for (int i = 0; i < returnLossList.length; i++) {
            items.add(returnLossList[i]);
        }
        dropDown = new ValuePopup(PageReaderReturnLoss.this);
        dropDown.setItems(items, 0);
        dropDown.setItemSelectListener(new PopupCallbacks.ItemSelectListener() {
            @Override
            public void onItemSelected(int pos) {
                selectItem(pos);
            }
        });

        // Shows the value already held in Config before any new reply arrives.
        refreshFromReader();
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
        // Starts the reader when the link exists but reports it is not alive. This runs before the
        // framework's resume.
        if(reader !=null)
            if(!reader.isReaderAlive())
                reader.startReader();

        super.onResume();
    }

}
