package ru.obnorio.android.mifarecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.daltavel.uhf.Webview;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import otl.uhf.R;
import standin.WebServer;

/** NFC cards through Webview and GetNFCActivity to the page and the stand-in web server. */
@RunWith(RobolectricTestRunner.class)
public class MifareCardReaderTest {
    static final byte[] UID = {0x04, (byte) 0xA2, 0x3B, 0x12};

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    final Context app = RuntimeEnvironment.getApplication();
    final List<String> page = new ArrayList<>();
    WebServer server;

    @Before
    public void setUp() throws Exception {
        server = new WebServer(folder.newFolder());
        app.getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.saved_web_url_key), server.getUrl()).commit();
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A MIFARE Classic 1K card (NfcA SAK 0x08) with a tag service that accepts connect and close. */
    static Intent card(String action) {
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0x08);
        nfcA.putByteArray("atqa", new byte[] {0x04, 0x00});
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] {INfcTag.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? (Object) true
                        : method.getReturnType() == int.class ? (Object) 0 : null);
        Tag tag = new Tag(UID, new int[] {TagTechnology.NFC_A, TagTechnology.MIFARE_CLASSIC},
                new Bundle[] {nfcA, new Bundle()}, 0, 0L, service);
        return new Intent(action).putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, UID);
    }

    Webview webview() {
        Webview activity = Robolectric.buildActivity(Webview.class).setup().get();
        ReflectionHelpers.setField(activity, "webView", new WebView(activity) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> callback) {
                page.add(script);
            }
        });
        return activity;
    }

    void assertOneReading() throws Exception {
        assertEquals(1, server.readings.size());
        JSONObject reading = new JSONObject(server.readings.get(0)).getJSONArray("readings").getJSONObject(0);
        assertEquals("04A23B12", reading.getString("tid"));
        assertEquals("MiFare Classic 1K", reading.getString("card_type"));
        assertTrue(reading.getLong("timestamp") > 0);
    }

    @Test
    public void cardReachesThePageAndTheServer() throws Exception {
        webview().onNewIntent(card(NfcAdapter.ACTION_TECH_DISCOVERED));
        assertEquals(1, page.size());
        JSONObject tag = new JSONObject(page.get(0).replace("tagRead([", "").replace("]);", ""));
        assertEquals("04A23B12", tag.getString("UID"));
        assertEquals("MiFareClassic1K", tag.getString("PC"));
        assertEquals("NFC", tag.getString("TYPE"));
        assertOneReading();
    }

    @Test
    public void otherIntentsGiveNoTagAndAServerDownGetsNothing() {
        Webview activity = webview();
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW));
        assertEquals(0, page.size());
        server.stop();
        activity.onNewIntent(card(NfcAdapter.ACTION_TAG_DISCOVERED));
        assertEquals(1, page.size());
        assertTrue(server.readings.isEmpty());
    }

    @Test
    public void getNfcActivitySendsTheCardItIsStartedWith() throws Exception {
        Robolectric.buildActivity(GetNFCActivity.class, card(NfcAdapter.ACTION_TECH_DISCOVERED)).setup();
        assertOneReading();
    }
}
