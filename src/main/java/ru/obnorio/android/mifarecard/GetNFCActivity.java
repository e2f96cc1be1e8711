/*
 * Reads MIFARE Classic tags through NFC foreground dispatch and reports each read to a server.
 * onCreate checks the adapter, builds the static pending intent, filter and tech list, creates the
 * ServerProtocol reporter and handles the launching intent. onResume and onPause turn dispatch on
 * and off with those static values. Each tag goes through handleTag, which labels the card by type
 * and size, hex-encodes its UID and sends one JSON reading once the reporter opens a session.
 */
package ru.obnorio.android.mifarecard;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import app.serial.HexUtils;

import app.stats.MacAddressProvider;

import shared.text.util.casing.TextSanitizer;

import server.protocol.ServerProtocol;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import otl.uhf.R;

public class GetNFCActivity extends Activity {
    public static NfcAdapter nfcAdapter;
    private static PendingIntent pendingIntent;
    private static IntentFilter[] intentFilters;
    private static String[][] techLists;
    /**
     * Created in onCreate only after both NFC checks pass; handleTag uses it to open a session and
     * send readings.
     */
    private ServerProtocol statsReporter;

    // NFC
    private Long timestamp;
	private String cardType;
	private String tagId;


    void handleTag(Intent intent) {
        // Only tech-discovered intents are handled; any other action, such as a plain launch, is
        // ignored.
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
            byte[] tagUid = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
            
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            String[] techList = tag.getTechList();
            for (String aTechList : techList) {
                Log.d("mifare_nfc_reader", "------ " + aTechList);
            }

            
            // Используем класс MifareClassic
            try (MifareClassic mfc = MifareClassic.get(tag)){
            mfc.connect();
            // Unlisted type or size values leave typeName or sizeName empty. For example, TYPE_CLASSIC
            // with SIZE_1K gives "MiFare Classic 1K".
            int type = mfc.getType();
            String typeName = "";
            String sizeName = "";
            int size = mfc.getSize();
            // MFC Type
            switch (type){
                case MifareClassic.TYPE_CLASSIC: typeName = "MiFare Classic"; break;
                case MifareClassic.TYPE_PLUS: typeName = "MiFare Plus"; break;
                case MifareClassic.TYPE_PRO: typeName = "MiFare Pro"; break;
                case MifareClassic.TYPE_UNKNOWN: typeName = "MiFare Unknown"; break;
            }
            // MFC Size (memory)
            switch (size){
                case MifareClassic.SIZE_MINI: sizeName = "Mini"; break;
                case MifareClassic.SIZE_1K: sizeName = "1K"; break;
                case MifareClassic.SIZE_2K: sizeName = "2K"; break;
                case MifareClassic.SIZE_4K: sizeName = "4K"; break;
            }
            tagId = HexUtils.toHex(tagUid);
            // A known type with an unlisted size still gets the joining space, as in "MiFare
            // Classic ".
            cardType = typeName + " " + sizeName;
            timestamp = System.currentTimeMillis();

			// Форматирование post данных
			JSONArray jsonArray = new JSONArray();
            
            try {
                JSONObject jsonObject = new JSONObject();					
				jsonObject.put("tid", tagId);
				jsonObject.put("card_type", cardType);
				jsonObject.put("timestamp", timestamp);
                // The array holds exactly one reading at index 0, shaped like {"tid": UID hex,
                // "card_type": "MiFare Classic 1K", "timestamp": epoch millis}.
                jsonArray.put(0, jsonObject);
            
                // Readings are sent only when openSession returns true; a false result from either
                // call is not retried, and only success is logged.
                if (statsReporter.openSession()) {
                    boolean result = statsReporter.sendReadings(jsonArray);
                    if (result) {
                        Log.d("mifare_nfc_reader", "------ Информация о картах передана успешно.");
                    }
                 }
            } catch (JSONException e) {
                Log.e("mifare_nfc_reader", "------ " + e.getLocalizedMessage());
            }
            } catch (IOException e) {
                Log.e("mifare_nfc_reader", e.getLocalizedMessage());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // NFC
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // Check for available NFC Adapter
        if (nfcAdapter == null) {
            // finish ends the activity on devices without NFC, and the return stops the rest of
            // setup from running.
            finish();
            nfcAdapter = null;
            Log.d("mifare_nfc_reader", "NFC - (mAdapter == null)");
            return;
        }
        if (!nfcAdapter.isEnabled()) {
            Toast.makeText(this, getString(R.string.NFC_not_enabled),Toast.LENGTH_LONG).show();
            // No pending intent is made, so onResume and onPause must skip the dispatch.
            nfcAdapter = null;
            return;
        }

        // FLAG_ACTIVITY_SINGLE_TOP delivers dispatched tags to this running activity through
        // onNewIntent instead of starting a new instance.
        pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, GetNFCActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        // Setup an intent filter for all MIME based dispatches
        IntentFilter techFilter = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
        try {
            techFilter.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException("fail", e);
        }

        intentFilters = new IntentFilter[]{techFilter};

        // Setup a tech list for all MifareClassic cards
        techLists = new String[][]{{MifareClassic.class.getName()}};

        // Colons are stripped, so "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF" before it reaches the
        // reporter.
        String macAddress = MacAddressProvider.getMacAddress().replaceAll(":", "");
        String platformName = "MiFare card NFC reader";
        String readerVersion = "v1.0";
        // The device name is the manufacturer passed through TextSanitizer.capitalize, then a
        // space, then the model.
        String devName = TextSanitizer.capitalize(Build.MANUFACTURER) + " " + Build.MODEL;
        statsReporter = new ServerProtocol(
                platformName, readerVersion, devName, "N/A", "N/A", macAddress
        );
        // The launching intent is handled too, so a tag that started the activity is read without
        // waiting for onNewIntent.
        handleTag(getIntent());
    }


    @Override
    public void onNewIntent(Intent intent) {
        Log.i("Foreground dispatch", "Discovered tag with intent: " + intent);
        handleTag(intent);
    }


    @Override
    public void onPause() {
        super.onPause();

        if (nfcAdapter == null) return;
        // Foreground dispatch may only be active while the activity is resumed, so it is turned
        // off before the activity leaves the foreground.
        nfcAdapter.disableForegroundDispatch(this);
    }


    @Override
    public void onResume() {
        super.onResume();

        if (nfcAdapter == null) return;
        // Enabled here to pair with onPause. The null check covers devices without NFC or with NFC off.
        nfcAdapter.enableForegroundDispatch(this, GetNFCActivity.pendingIntent, GetNFCActivity.intentFilters,
                GetNFCActivity.techLists);
    }
}
