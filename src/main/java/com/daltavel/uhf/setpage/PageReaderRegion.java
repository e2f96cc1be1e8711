/*
 * Lets the user read and change the reader's frequency region, either as one of three preset
 * channel tables or as a custom start, step and channel count. Clicks on get and set call the
 * serial link. Settings replies arrive as local broadcasts, and readerReceiver then redraws the
 * page from the shared Config through refreshFromReader. populateFrequencies builds the channel
 * labels for the checked preset and hands them to the two popups, and picking from a popup sets
 * startIndex or endIndex. Both popups must exist before refreshFromReader or populateFrequencies
 * runs, which fixes the order of steps in onCreate.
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
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import app.serial.SerialLink;
import app.state.Config;
import app.reader.state.AppState;
import app.ui.LanguageActivity;

import com.daltavel.uhf.LogList;
import com.daltavel.uhf.UHFApplication;
import com.daltavel.uhf.widget.PopupCallbacks;
import com.daltavel.uhf.widget.ValuePopup;

import java.util.ArrayList;
import java.util.List;

import otl.uhf.R;

public class PageReaderRegion extends LanguageActivity {

    /**
     * Static, so every instance of this page points at the one Config taken from AppState in the
     * latest onCreate. The set branch writes into it and refreshFromReader reads from it.
     */
    private static Config readerSettings;

    /**
     * Эти переменные используют для хранения значений выпадающего списка lists
     */
    private List<String> startItems = new ArrayList<>();
    private List<String> endItems = new ArrayList<>();

    /**
     * Эти переменные используют для хранения позиций (индексов) элементов выпадающего списка lists
     */
    private int startIndex = -1;
    /**
     * Positions into startItems and endItems, with -1 meaning nothing is picked. While either is
     * -1 or out of range, the set button sends nothing for a preset region.
     */
    private int endIndex = -1;

    private AppState readerHandle ;
    private SerialLink reader;
    private LocalBroadcastManager localBroadcaster;

    /**
     * Эти переменные используют для регистрации блоков пользовательского интерфейса (ui),
     * к которым мы хотим выполнять различные действия
     */
    private RadioGroup regionGroup;
    private RadioGroup defaultTypeGroup;
    private TextView startFreqText;
    private TextView endFreqText;
    private TextView getButton;
    private TextView setButton;
    private EditText customStartEdit;
    private EditText customIntervalEdit;
    private EditText customCountEdit;
    private TableRow startFreqRow;
    private TableRow endFreqRow;
    private LinearLayout defaultLayout;
    private LinearLayout customLayout;

    /**
     * Этот журнал используется для вывода сообщений
     */
    private LogList logList;
    private ValuePopup startPopup;
    private ValuePopup endPopup;

    /**
     * Handles both buttons. Without a serial link only a toast is shown. Get only sends a request;
     * the page changes later, when readerReceiver sees command 120 or 121. Set builds the request
     * from whichever region mode is checked and, once it is sent, copies the same values into
     * readerSettings.
     */
    private View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (reader == null) {
                Toast.makeText(getApplicationContext(),"RFID-считыватель не найден",Toast.LENGTH_SHORT).show();
                return;}
            switch (v.getId()) {
                case R.id.get:
                    reader.getFrequencyRegion(readerSettings.readerId);
                    break;

                case R.id.set:
                    if(regionGroup.getCheckedRadioButtonId() == R.id.set_region_default) {
                        byte region,start,end;
                        if(defaultTypeGroup.getCheckedRadioButtonId() == R.id.set_region_fcc) {
                            region = 1;
                            // The value sent is the list position plus a per-preset offset. FCC
                            // adds 7, so the label 903.00 at position 2 is sent as 9. ETSI adds 0,
                            // and CHN adds 43, so 920.50 at position 1 becomes 44.
                            // refreshFromReader subtracts the same offsets.
                            start = (byte)(startIndex + 7);
                            end = (byte)(endIndex + 7);
                        }
                        else if(defaultTypeGroup.getCheckedRadioButtonId() == R.id.set_region_etsi) {
                            region = 2;
                            start = (byte)(startIndex + 0);
                            end = (byte)(endIndex + 0);
                        }
                        else if(defaultTypeGroup.getCheckedRadioButtonId() == R.id.set_region_chn) {
                            region = 3;
                            start = (byte)(startIndex + 43);
                            end = (byte)(endIndex + 43);
                        }
                        else
                            return;
                        // Nothing is sent until both channels are picked from the checked preset's list.
                        if(startIndex < 0 || startIndex >= startItems.size() || endIndex < 0 || endIndex >= endItems.size())
                            break;
                        reader.setFrequencyRegion(readerSettings.readerId,region,start,end);
                        // The config is updated right after the request goes out, without waiting
                        // for a reply, so it holds what was asked for.
                        readerSettings.region = region;
                        readerSettings.freqStart = start;
                        readerSettings.freqEnd = end;
                    }
                    else if(regionGroup.getCheckedRadioButtonId() == R.id.set_region_custom) {
                        int startFreq;
                        int interval,count;
                        try {
                            startFreq = Integer.parseInt(customStartEdit.getText().toString());
                            // The step is entered ten times larger than the value sent and stored.
                            // 500 becomes 50, and because integer division drops the rest, 505
                            // also becomes 50. refreshFromReader multiplies by ten again.
                            interval = Integer.parseInt(customIntervalEdit.getText().toString())/10;
                            count = Integer.parseInt(customCountEdit.getText().toString());
                        }catch (Exception e) {
                            // An empty or non-numeric field makes parseInt throw. The switch is
                            // then left with nothing sent and the config untouched.
                            break;
                        }
                        // The byte casts keep only the low 8 bits of interval and count, so a
                        // count of 300 goes out as 44. The start frequency is passed as a full
                        // int.
                        reader.setCustomFrequencyRegion(readerSettings.readerId,(byte)interval,(byte)count,startFreq);
                        // Region 4 is the value refreshFromReader treats as custom.
                        readerSettings.region = 4;
                        readerSettings.customFreqStart = startFreq;
                        readerSettings.customFreqInterval = (byte)interval;
                        readerSettings.customFreqCount = (byte)count;
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Обновляет настройки частоты после ответа считывателя и выводит сообщения в журнал
     */
    private final BroadcastReceiver readerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.reader.helper.refresh.readerSetting"))
            {
                // A missing cmd extra reads as 0 and matches no case.
                byte cmd = intent.getByteExtra("cmd",(byte)0);
                switch(cmd)
                {
                    case 120:
                    case 121:
                        refreshFromReader();
                        break;
                }
            }
            else if(intent.getAction().equals("com.reader.helper.writeLog")) {
                String log = intent.getStringExtra("log");
                // The log type is 16 when the sender gives none.
                int type = intent.getIntExtra("type", 16);
                logList.writeLog(log, type);
            }
        }
    };

    private void showEndDropDown() {
        endPopup.setWidth(endFreqRow.getWidth());
        endPopup.showAsDropDown(endFreqRow);
    }

    /**
     * Redraws the page from readerSettings. Regions 1 to 3 check the matching preset, clear the
     * custom fields, rebuild the lists and turn the stored start and end values back into
     * positions. Region 4 fills the custom fields. Any other value leaves the page as it is.
     */
    private void refreshFromReader() {
        // Masking with 0xff reads the stored byte as 0..255, so a byte stored as -56 is compared
        // as 200.
        int region = readerSettings.region & 0xff;
        switch (region) {
            case 1:
                regionGroup.check(R.id.set_region_default);
                customStartEdit.setText("");
                customIntervalEdit.setText("");
                customCountEdit.setText("");
                defaultTypeGroup.check(R.id.set_region_fcc);
                populateFrequencies();

                // A value that maps outside the list still sets the index but leaves the label
                // unchanged. The set button's range check then blocks sending.
                startIndex = (readerSettings.freqStart & 0xff) - 7;
                if(startIndex >= 0 && startIndex < startItems.size())
                    startFreqText.setText(startItems.get(startIndex));

                endIndex = (readerSettings.freqEnd & 0xff) - 7;
                if(endIndex >= 0 && endIndex < endItems.size())
                    endFreqText.setText(endItems.get(endIndex));
                break;
            case 2:
                regionGroup.check(R.id.set_region_default);
                customStartEdit.setText("");
                customIntervalEdit.setText("");
                customCountEdit.setText("");
                defaultTypeGroup.check(R.id.set_region_etsi);
                populateFrequencies();

                // ETSI values are used as positions directly, so value 0 is the label 865.00.
                startIndex = readerSettings.freqStart & 0xff;
                if(startIndex >= 0 && startIndex < startItems.size())
                    startFreqText.setText(startItems.get(startIndex));

                endIndex = readerSettings.freqEnd & 0xff;
                if(endIndex >= 0 && endIndex < endItems.size())
                    endFreqText.setText(endItems.get(endIndex));
                break;
            case 3:
                regionGroup.check(R.id.set_region_default);
                customStartEdit.setText("");
                customIntervalEdit.setText("");
                customCountEdit.setText("");
                defaultTypeGroup.check(R.id.set_region_chn);
                populateFrequencies();

                // A stored CHN value of 44 gives position 1, the label 920.50.
                startIndex = (readerSettings.freqStart & 0xff) - 43;
                if(startIndex >= 0 && startIndex < startItems.size())
                    startFreqText.setText(startItems.get(startIndex));

                endIndex = (readerSettings.freqEnd & 0xff) - 43;
                if(endIndex >= 0 && endIndex < endItems.size())
                    endFreqText.setText(endItems.get(endIndex));
                break;
            case 4:
                regionGroup.check(R.id.set_region_custom);
                customStartEdit.setText(String.valueOf(readerSettings.customFreqStart));
                // The stored step is shown times ten, the reverse of the set branch, so a stored
                // 50 shows as 500.
                customIntervalEdit.setText(String.valueOf((readerSettings.customFreqInterval & 0xff)*10));
                customCountEdit.setText(String.valueOf(readerSettings.customFreqCount & 0xff));
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds both lists for the checked preset, each with labels 0.50 apart. FCC has 53 labels
     * from 902.00 to 928.00, ETSI has 7 from 865.00 to 868.00, and CHN has 11 from 920.00 to
     * 925.00. With no preset checked, both lists stay empty.
     */
    private void populateFrequencies() {
        startItems.clear();
        endItems.clear();
        if(defaultTypeGroup.getCheckedRadioButtonId() == R.id.set_region_fcc) {
            float f = 902;
            for(int i = 0; i < 53; i++){
                // This String.format overload uses the default locale, so the decimal separator
                // may be a comma.
                String str = String.format("%.2f",f);
                startItems.add(str);
                endItems.add(str);
                f += 0.5;
            }
        }
        else if(defaultTypeGroup.getCheckedRadioButtonId() == R.id.set_region_etsi) {
            float f = 865.0f;
            for(int i = 0; i < 7; i++) {
                String str = String.format("%.2f",f);
                startItems.add(str);
                endItems.add(str);
                f += 0.5;
            }
        }
        else if(defaultTypeGroup.getCheckedRadioButtonId() == R.id.set_region_chn) {
            float f = 920.0f;
            for(int i = 0; i < 11; i++) {
                String str = String.format("%.2f",f);
                startItems.add(str);
                endItems.add(str);
                f += 0.5;
            }
        }
        // Both popups receive the rebuilt lists. startIndex and endIndex are not changed here, so
        // callers reset or recompute them.
        startPopup.setItems(startItems,0);
        endPopup.setItems(endItems,0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_reader_region);
        ((UHFApplication) getApplication()).addActivity(this);
        try {
            readerHandle = AppState.getInstance();
            reader = readerHandle.getSerialLink();
        }catch (Exception e){
            e.printStackTrace();
        }
        // The Config and the three state getters are read from the AppState instance obtained
        // above. The getters' results are discarded.
        readerSettings = readerHandle.getConfig();
        readerHandle.getDeviceState();
        readerHandle.getLinkState();
        readerHandle.getAccessState();

        logList = (LogList) findViewById(R.id.log_list);

        regionGroup = (RadioGroup) findViewById(R.id.group_region);

        defaultTypeGroup = (RadioGroup) findViewById(R.id.group_region_default_type);
        startFreqText = (TextView) findViewById(R.id.freq_start_text);
        endFreqText = (TextView) findViewById(R.id.freq_end_text);

        customStartEdit = (EditText)findViewById(R.id.set_freq_start_text);
        customIntervalEdit = (EditText)findViewById(R.id.set_freq_interval_text);
        customCountEdit = (EditText)findViewById(R.id.set_freq_nums_text);

        startFreqRow = (TableRow) findViewById(R.id.table_row_spiner_freq_start);
        endFreqRow = (TableRow) findViewById(R.id.table_row_spiner_freq_end);

        defaultLayout = (LinearLayout) findViewById(R.id.layout_region_default);
        customLayout = (LinearLayout) findViewById(R.id.layout_region_custom);

        getButton = (TextView) findViewById(R.id.get);
        setButton = (TextView) findViewById(R.id.set);
        getButton.setOnClickListener(buttonListener);
        setButton.setOnClickListener(buttonListener);
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.reader.helper.writeLog");
        intentFilter.addAction("com.reader.helper.refresh.readerSetting");
        // The receiver stays registered for the page's whole life and is removed in onDestroy.
        localBroadcaster.registerReceiver(readerReceiver, intentFilter);
        startFreqRow.setOnClickListener(new TableRow.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStartDropDown();
            }
        });
        endFreqRow.setOnClickListener(new TableRow.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEndDropDown();
            }
        });
        // The popups are built here because refreshFromReader and populateFrequencies, called
        // below, hand them item lists.
        startPopup = new ValuePopup(this);
        startPopup.setItemSelectListener(new PopupCallbacks.ItemSelectListener() {
            @Override
            public void onItemSelected(int pos) {
                setStartIndex(pos);
            }
        });
        endPopup = new ValuePopup(this);
        endPopup.setItemSelectListener(new PopupCallbacks.ItemSelectListener() {
            @Override
            public void onItemSelected(int pos) {
                setEndIndex(pos);
            }
        });

        // For a stored preset region, refreshFromReader fills the lists and indices. The
        // populateFrequencies that follows rebuilds the lists for whichever preset is checked and
        // keeps the indices, which also covers the case where refreshFromReader built no lists.
        refreshFromReader();
        populateFrequencies();

        // The visible panel follows the checked region button. The listener below applies the same
        // rule to later changes.
        if(regionGroup.getCheckedRadioButtonId() == R.id.set_region_default) {
            defaultLayout.setVisibility(View.VISIBLE);
            customLayout.setVisibility(View.GONE);
        }
        else if(regionGroup.getCheckedRadioButtonId() == R.id.set_region_custom){
            defaultLayout.setVisibility(View.GONE);
            customLayout.setVisibility(View.VISIBLE);
        }

        regionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(regionGroup.getCheckedRadioButtonId() == R.id.set_region_default) {
                    defaultLayout.setVisibility(View.VISIBLE);
                    customLayout.setVisibility(View.GONE);
                }
                else if(regionGroup.getCheckedRadioButtonId() == R.id.set_region_custom){
                    defaultLayout.setVisibility(View.GONE);
                    customLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        defaultTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Labels and positions are cleared: the old positions belong to the old list.
                startFreqText.setText("");
                endFreqText.setText("");
                startIndex = endIndex = -1;
                populateFrequencies();
            }
        });
    }

    /**
     * Called from the start popup. A position outside the list is ignored, and the label and index
     * keep their old values.
     */
    private void setStartIndex(int pos) {
        if(pos >= 0 && pos < startItems.size()){
            String str = startItems.get(pos);
            startFreqText.setText(str);
            startIndex = pos;
        }
    }

    private void setEndIndex(int pos) {
        // Checks and reads startItems, which populateFrequencies fills with the same labels as
        // endItems.
        if(pos >= 0 && pos < startItems.size()) {
            String str = startItems.get(pos);
            endFreqText.setText(str);
            endIndex = pos;
        }
    }

    private void showStartDropDown() {
        startPopup.setWidth(startFreqRow.getWidth());
        startPopup.showAsDropDown(startFreqRow);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (localBroadcaster != null) {
            // Unregistering here ends the updates that started in onCreate, so no broadcast
            // reaches a destroyed page.
            localBroadcaster.unregisterReceiver(readerReceiver);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes to the log list first. When handleBack returns true, the press is
        // consumed and the page stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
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
