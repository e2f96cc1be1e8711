/*
 * Sets up NFC reading of MiFare cards and turns each discovered tag into a reported reading. The
 * constructor fills two static fields, the adapter and the server reporter, that the static
 * methods share, so it must run before dispatch or reporting can do anything. Foreground dispatch
 * is switched on and off around the activity's lifecycle. resolveIntent takes a discovered-tag
 * intent, works out the card family and size, sends a one-item JSON reading to the server and
 * returns a TagRead.
 */
package ru.obnorio.android.mifarecard;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import app.serial.HexUtils;

import app.stats.MacAddressProvider;

import app.tag.TagRead;

import shared.text.util.casing.TextSanitizer;

import server.protocol.ServerProtocol;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import otl.uhf.R;

public class MifareCardReader {

    private static final String TAG = "mifare_nfc";

    /**
     * Both actions become the foreground dispatch filters, and resolveIntent accepts exactly these
     * two.
     */
    public static final String[] actions = new String[]{
            NfcAdapter.ACTION_TECH_DISCOVERED,
            NfcAdapter.ACTION_TAG_DISCOVERED
    };

    /**
     * Null until a constructor runs on a device with NFC, and replaced by each new instance.
     */
    private static NfcAdapter adapter = null;

    /**
     * Created only when the adapter exists and is enabled, so otherwise it keeps its earlier
     * value, possibly null.
     */
    private static ServerProtocol reporter;

    public MifareCardReader(Activity activity) {
        adapter = NfcAdapter.getDefaultAdapter(activity);
        // Returning here leaves the reporter unset, so later readings are not sent.
        if (adapter == null) {
            Log.d(TAG, "NFC - (mAdapter == null)");
            return;
        }

        if (!adapter.isEnabled()){
            Toast.makeText(activity, activity.getString(R.string.NFC_not_enabled), Toast.LENGTH_LONG).show();
            return;
        }

        IntentFilter techFilter = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);

        try {
            techFilter.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException("fail", e);
        }

        final String mac = MacAddressProvider.getMacAddress();
        Log.d(TAG, "NFConStart: MAC = " + mac);
        reporter = new ServerProtocol("MiFare card NFC reader", "v1.0", TextSanitizer.capitalize(Build.MANUFACTURER) + " " + Build.MODEL, "N/A", "N/A", mac);
    }

    public static void stopForegroundDispatch(Activity activity) {
        if ((adapter != null) && adapter.isEnabled()) {
            adapter.disableForegroundDispatch(activity);
        }
    }

    public static void startForegroundDispatch(Activity activity, PendingIntent pendingIntent) {
        if ((adapter != null) && adapter.isEnabled()) {
            List<IntentFilter> filters = new ArrayList<>(actions.length);
            for (String action: actions) filters.add(new IntentFilter(action));
            // With null tech lists, matching relies on the action filters alone.
            adapter.enableForegroundDispatch(activity, pendingIntent, filters.toArray(new IntentFilter[0]), null);
        }
    }

    public static NfcAdapter getAdapter() {
        return adapter;
    }

    public static TagRead resolveIntent(Intent intent) {
        Log.d(TAG, String.format("resolveIntent: Start with intent %s", intent));

        String action = intent.getAction();

        // Any other action yields null, so callers must handle a null result.
        if (!NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) && !NfcAdapter.ACTION_TAG_DISCOVERED.equals(action))
            return null;

        byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        String[] techList = tag.getTechList();

        for (String s : techList) {
            Log.d(TAG, "------ " + s);
        }

        // The defaults match no case below, so an unrecognised card leaves both names empty.
        int cardType = -1;
        int cardSize = 0;
        boolean ultralight = false;
        // Classic is tried first, so a tag that supports both technologies is treated as Classic.
        // An IOException from closing is ignored and the values already read are kept.
        try (MifareClassic mfc = MifareClassic.get(tag); MifareUltralight mful = MifareUltralight.get(tag)) {
            if (mfc != null) {
                cardType = mfc.getType();
                cardSize = mfc.getSize();
            } else if (mful != null) {
                cardType = mful.getType();
                ultralight = true;
            }
        } catch (IOException ignore) {
        }

        String cardName = "";
        switch (cardType) {
            case MifareClassic.TYPE_CLASSIC :
                cardName = "MiFare Classic";
                break;

            case MifareClassic.TYPE_PLUS:
                cardName = "MiFare Plus";
                break;

            case MifareClassic.TYPE_PRO:
                cardName = "MiFare Pro";
                break;

            case MifareClassic.TYPE_UNKNOWN:
                cardName = "MiFare Unknown";
                break;
        }
        // Ultralight type codes reuse the Classic Plus and Pro values, so they are named apart.
        if (ultralight) switch (cardType) {
            case MifareUltralight.TYPE_ULTRALIGHT:
                cardName = "MiFare Ultralight";
                break;

            case MifareUltralight.TYPE_ULTRALIGHT_C:
                cardName = "MiFare Ultralight C";
                break;
        }

        // Size is read only for Classic cards, so Ultralight cards always get an empty size name.
        String cardSizeName = "";

        switch (cardSize) {
            case MifareClassic.SIZE_MINI:
                cardSizeName = "Mini";
                break;

            case MifareClassic.SIZE_1K:
                cardSizeName = "1K";
                break;

            case MifareClassic.SIZE_2K:
                cardSizeName = "2K";
                break;

            case MifareClassic.SIZE_4K:
                cardSizeName = "4K";
                break;
        }

        String cardUid = HexUtils.toHex(id);
        // For example, a Classic 1K card gives "MiFare Classic 1K", an Ultralight gives "MiFare
        // Ultralight" with a trailing space, and an unrecognised card gives a single space.
        String cardTitle = cardName + ' ' + cardSizeName;

        long ts = System.currentTimeMillis();
        try {
            JSONArray readings = new JSONArray();
            JSONObject reading = new JSONObject();
            reading.put("tid", cardUid);
            reading.put("card_type", cardTitle);
            reading.put("timestamp", ts);
            // The array always holds exactly one reading, at index 0.
            readings.put(0, reading);
            // Sending is skipped unless the reporter exists and opens a session. A failed send is
            // not logged.
            if ((reporter != null) && reporter.openSession())
                if (reporter.sendReadings(readings))
                    Log.d(TAG, "------ Информация о картах передана успешно.");
        } catch (JSONException e) {
            // A JSON failure skips the send, but the TagRead is still returned.
            Log.e(TAG, "------ " + e.getLocalizedMessage());
        }

        Log.i(TAG, String.format("resolveIntent: found card [%s] sn %s", cardTitle, cardUid));

        return new TagRead(cardUid, cardTitle, 0L, TagRead.TagType.NFC);
    }
}
