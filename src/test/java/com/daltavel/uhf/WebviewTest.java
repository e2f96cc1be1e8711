/*
 * Exercises the Webview screen and its OtlAndroidApi bridge, WebViewActivity and the NFC card
 * paths, against a UhfReaderModule joined by piped streams and a WebServer serving a temporary
 * site. setUp saves the server URL as the web URL, wires AppState to the module, registers a media
 * provider that records photo paths in scanned, and turns NFC on. start() builds a Webview and
 * swaps its WebView field for one that appends every evaluated script to page, so tests read what
 * the page got from page, mostly through tags(). Scans hold F4 down while pump runs the main
 * looper until a condition holds.
 */
package com.daltavel.uhf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.*;
import android.content.pm.*;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.location.*;
import android.net.Uri;
import android.nfc.*;
import android.nfc.tech.TagTechnology;
import android.os.*;
import android.provider.MediaStore;
import android.view.*;
import android.webkit.*;

import app.reader.state.AppState;
import com.location.LocationService;
import ru.obnorio.android.mifarecard.GetNFCActivity;

import java.io.*;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.zip.*;

import org.json.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import otl.uhf.R;
import standin.UhfReaderModule;
import standin.WebServer;

/**
 * The web client and NFC cards against the stand-in reader module and web server. The test plays
 * the page: it calls the bridge and keeps every script that Webview evaluates.
 */
@RunWith(RobolectricTestRunner.class)
public class WebviewTest {
    /**
     * EPC1 and TID1 belong to the same tag in setUp; EPC2 starts with 30 08, which the filter test
     * depends on.
     */
    static final String EPC1 = "E2000017220A0123456789AB", EPC2 = "300833B2DDD9014000000001", TID1 = "E2801160200050A5C8FB0A63";

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    final Application app = RuntimeEnvironment.getApplication();
    final AppState state = AppState.getInstance();
    /**
     * page keeps every script Webview evaluates, in order; scanned keeps each path handed to the
     * media provider.
     */
    final List<String> page = new ArrayList<>(), scanned = new ArrayList<>();
    WebServer server;
    UhfReaderModule module;
    /**
     * The app's end of the reader pipe, kept so tearDown can close it.
     */
    PipedInputStream toApp;

    @Before
    public void setUp() throws Exception {
        File site = folder.newFolder("site");
        Files.write(new File(site, "index.html").toPath(), "<h1>Live site</h1>".getBytes("UTF-8"));
        server = new WebServer(site);
        app.getSharedPreferences("Preferences", 0).edit().putString(app.getString(R.string.saved_web_url_key), server.getUrl()).commit();
        // Pipes with 4096-byte buffers; a writer blocks once its reader falls that far behind.
        toApp = new PipedInputStream(4096);
        PipedInputStream toModule = new PipedInputStream(4096);
        // The module reads what the app writes into toModule and answers into toApp.
        module = new UhfReaderModule(toModule, new PipedOutputStream(toApp));
        module.addTag(EPC1, "3000", 60, TID1);
        module.addTag(EPC2, "3000", 70, "E2801160200050A5C8FB0A64");
        // both pipes are connected before the module reads; each frame reaches it at once
        state.configure(toApp, new PipedOutputStream(toModule) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                super.write(b, off, len);
                // flush wakes the module's thread waiting in read, so it sees each frame at once.
                flush();
            }
        });
        // The module is started before initialize so the app's first commands get answers.
        module.start();
        state.initialize();
        // For an app targeting SDK 28 Android turns the camera's file:// output into a content://
        // one through the media provider, missing here: this one keeps the paths.
        ContentProvider media = new ContentProvider() {
            @Override
            public Bundle call(String method, String path, Bundle extras) {
                scanned.add(path);
                Bundle out = new Bundle();
                out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/" + scanned.size()));
                return out;
            }
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        };
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        media.attachInfo(app, info);
        // Registered under MediaStore.AUTHORITY so the resolver sends the media call to this
        // provider.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        // NFC is reported present and enabled for the card tests; one test turns it off again.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        // Robolectric gives each test its own external storage; Webview keeps the first it sees.
        ReflectionHelpers.setStaticField(Webview.class, "storageDir", null);
    }

    @After
    public void tearDown() throws IOException {
        server.stop();
        // the next test's state gets no late reply of this one
        toApp.close();
    }

    /** Webview with the test as its page. */
    Webview start() {
        // setup runs create through resume, so the page is loaded and the bridge registered before
        // the field is swapped.
        Webview activity = Robolectric.buildActivity(Webview.class).setup().get();
        // Only the field is replaced: findViewById still returns the layout's WebView, whose
        // shadow keeps the loaded URL, the clients and the bridge, while scripts run through the
        // field land in page.
        ReflectionHelpers.setField(activity, "webView", new WebView(activity) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> callback) {
                // The callback is never called, so Webview gets no result back from a script.
                page.add(script);
            }
        });
        return activity;
    }

    static WebView web(Activity activity) {
        return activity.findViewById(R.id.webView1);
    }

    static UhfWebApiBridge bridge(Activity activity) {
        return (UhfWebApiBridge) shadowOf(web(activity)).getJavascriptInterface("OtlAndroidApi");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper in 150 ms steps while the stand-ins answer, until done. */
    static void pump(Callable<Boolean> done) throws Exception {
        // At most 300 rounds of a 10 ms sleep and 150 ms of looper time, about 3 s of real waiting
        // and 45 s of looper time; the assert after the loop fails the test if done never held.
        for (int i = 0; i < 300 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        }
        assertTrue(done.call());
    }

    /** F4 held until done. */
    void scan(Activity activity, Callable<Boolean> done) throws Exception {
        // Key down starts the scan and key up ends it, so pump's condition decides how long the
        // key is held.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F4));
        pump(done);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F4));
    }

    /** The tags of every tagRead the page got. */
    String tags() throws Exception {
        JSONArray all = new JSONArray();
        for (String script : new ArrayList<>(page)) {
            // A script such as tagRead([{...}]); is cut to [{...}] by dropping the 8 characters of
            // "tagRead(" and the closing ");", then parsed; the loop runs over a copy of page.
            if (script.startsWith("tagRead(")) all.put(new JSONArray(script.substring(8, script.length() - 2)));
        }
        return all.toString();
    }

    static WebResourceRequest request(String url) {
        return request(url, true);
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        // The proxy answers only getUrl and isForMainFrame; every other method returns null.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (p, method, a) -> method.getName().equals("getUrl") ? Uri.parse(url) : method.getName().equals("isForMainFrame") ? (Object) mainFrame : null);
    }

    static final WebResourceError HOST_LOOKUP = new WebResourceError() {
        public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        public CharSequence getDescription() { return "host lookup"; }
    };

    static String served(Activity activity, String url) {
        // Asks the WebViewClient to intercept the URL, then reads the whole body: with the \A
        // delimiter, next() returns all input as one token.
        InputStream data = shadowOf(web(activity)).getWebViewClient().shouldInterceptRequest(web(activity), request(url)).getData();
        return new Scanner(data, "UTF-8").useDelimiter("\\A").next();
    }

    /** WebViewActivity of a build whose settings.xml hides the tech menu. */
    public static class TechMenuHidden extends WebViewActivity {
        /**
         * Shared by every TechMenuHidden; the test adds the zip's path before building the
         * activity.
         */
        static AssetManager assets = new AssetManager();

        @Override
        public Context getBaseContext() {
            // Assets read through the base context come from this AssetManager, so settings.xml is
            // read from the zip the test writes.
            return new ContextWrapper(super.getBaseContext()) {
                @Override
                public AssetManager getAssets() {
                    return assets;
                }
            };
        }
    }

    static String started(Activity activity) {
        // Consumes the next started intent and returns its target class name.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void launcherButtonsAndHiddenTechMenu() throws Exception {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        // Starting WebViewActivity must start LocationService and request at least one permission.
        assertEquals(LocationService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions.length > 0);
        activity.findViewById(R.id.buttonReaderStart).performClick();
        assertEquals(Webview.class.getName(), started(activity));
        activity.findViewById(R.id.buttonSettings).performClick();
        assertEquals(Setting.class.getName(), started(activity));

        File apk = folder.newFile("hidden.apk");
        // The entry sits under assets/, so once the zip is added as an asset path the AssetManager
        // finds it as settings.xml.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/settings.xml"));
            zip.write("<settings><hide_tech_menu>true</hide_tech_menu></settings>".getBytes("UTF-8"));
        }
        TechMenuHidden.assets.addAssetPath(apk.getPath());
        activity = Robolectric.buildActivity(TechMenuHidden.class).setup().get();
        // With the tech menu hidden, the activity starts Webview at once and hides buttonSettings.
        assertEquals(Webview.class.getName(), started(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.buttonSettings).getVisibility());
    }

    @Test
    public void loadsTheSavedUrlAndTheScanKeyRunsInventoryThroughTheFilters() throws Exception {
        Webview activity = start();
        assertEquals(server.getUrl(), shadowOf(web(activity)).getLastLoadedUrl());
        // Held until both tags have come in tagRead calls; the page's first call is start(); and
        // its last is stop();.
        scan(activity, () -> tags().contains(EPC1) && tags().contains(EPC2));
        assertEquals("start();", page.get(0));
        assertEquals("stop();", page.get(page.size() - 1));

        // The short wait and idle let the last replies of the previous press arrive before page is
        // cleared, so they are not counted in the filtered round.
        Thread.sleep(50);
        idle();
        page.clear();
        // With 30 08 and a null entry, only EPC2 is reported.
        bridge(activity).setFilters(new String[] {"30 08", null});
        scan(activity, () -> tags().contains(EPC2));
        assertFalse(tags().contains(EPC1));

        page.clear();
        // Lower-case e2 still matches EPC1, and EPC2 is no longer read, so this filter replaces
        // the earlier ones.
        bridge(activity).setFilter("e2");
        scan(activity, () -> tags().contains(EPC1));
        assertFalse(tags().contains(EPC2));
    }

    @Test
    public void modesReadInBatchesSearchThroughTheListenerAndNoChangeWhileScanning() throws Exception {
        Webview activity = start();
        // FAST is refused and READ is accepted.
        assertFalse(bridge(activity).setMode("FAST"));
        assertTrue(bridge(activity).setMode("READ"));
        // The scan ends only once both tags are in tagList and setMode refuses INVENTORY while the
        // key is held, so the condition also checks that the mode cannot change mid-scan.
        scan(activity, () -> state.getAccessState().tagList.size() == 2 && !bridge(activity).setMode("INVENTORY"));
        // In READ mode a tag's report has its EPC followed directly by its TID.
        assertTrue(tags().contains(EPC1 + TID1));
        // At least one call reports several tags at once, as in tagRead([{...},{...}]);.
        assertTrue(page.stream().anyMatch(script -> script.startsWith("tagRead([{") && script.contains("},{")));

        // the tag listener holds the tags until reads pause for 100 ms: the release sends them
        page.clear();
        assertTrue(bridge(activity).setMode("SEARCH"));
        // Held until both records are in the device state and READ is refused mid-scan.
        scan(activity, () -> state.getDeviceState().records.size() == 2 && !bridge(activity).setMode("READ"));
        idle();
        // stop(); is still the last call, so the held tags reach the page before it.
        assertEquals("stop();", page.get(page.size() - 1));
        assertTrue(tags().contains(EPC1) && tags().contains(EPC2));

        // the next press, once the round in flight at the release has ended, holds only its own reads
        pump(() -> !(boolean) ReflectionHelpers.getField(state, "roundPending"));
        page.clear();
        ((List<?>) ReflectionHelpers.getField(module, "tags")).clear();
        module.addTag("E2000017220A012345670003", "3000", 50, TID1);
        scan(activity, () -> !state.getDeviceState().records.isEmpty());
        idle();
        assertTrue(tags().contains("E2000017220A012345670003"));
        // Neither earlier tag may appear, so nothing held from the previous press leaks into this
        // one.
        assertFalse(tags().contains(EPC1) || tags().contains(EPC2));
    }

    @Test
    public void outputPowerAtMost33AndMac() throws Exception {
        UhfWebApiBridge bridge = bridge(start());
        // Starts at 33 as read from the module; 20 is read back as set, while 40 is accepted by
        // setOutputPower but read back as 33.
        pump(() -> bridge.getOutputPower() == 33);
        assertTrue(bridge.setOutputPower(20));
        pump(() -> bridge.getOutputPower() == 20);
        assertTrue(bridge.setOutputPower(40));
        pump(() -> bridge.getOutputPower() == 33);
        // Six two-digit hex pairs joined by colons.
        assertTrue(bridge.getMacAddr().matches("([0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2}"));
    }

    @Test
    public void offlineZipDownloadServeDelete() throws Exception {
        Webview activity = start();
        // The server URL with its /android/ part removed, so offline.zip is fetched from the site
        // root.
        String origin = server.getUrl().replace("/android/", "");
        // A URL ending in index.html is refused; offline.zip is accepted and downloads in the
        // background until OfflineUrl holds origin.
        assertFalse(bridge(activity).downloadZip(server.getUrl() + "index.html"));
        assertTrue(bridge(activity).downloadZip(origin + "/offline.zip"));
        pump(() -> origin.equals(activity.getSharedPreferences("WebView", 0).getString("OfflineUrl", null)));

        // a download that is no zip leaves the offline copy and its URL as they were
        activity.getSharedPreferences("WebView", 0).edit().clear().commit();
        Files.write(new File(folder.getRoot(), "site/bad.zip").toPath(), "not a zip".getBytes("UTF-8"));
        assertTrue(bridge(activity).downloadZip(server.getUrl() + "bad.zip"));
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks in order, so this latch opens only after the download queued
        // before it has finished, within 10 s.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, java.util.concurrent.TimeUnit.SECONDS));
        idle();
        // OfflineUrl, cleared above, stays unset because the file was not a zip.
        assertNull(activity.getSharedPreferences("WebView", 0).getString("OfflineUrl", null));

        Webview next = start();
        // A new Webview still answers the server URL with the live index.html.
        assertEquals("<h1>Live site</h1>", served(next, server.getUrl()));
        assertTrue(bridge(next).deleteZip());
        // deleteZip removes offline.zip from external storage.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "offline.zip").exists());
    }

    @Test
    public void demoSettingServesDemoZip() {
        // With saved_show_demo_page on, Webview loads the demo URL and answers it with the UHF
        // demo page.
        app.getSharedPreferences("Preferences", 0).edit().putBoolean(app.getString(R.string.saved_show_demo_page), true).commit();
        Webview activity = start();
        assertEquals("https://demo.example/", shadowOf(web(activity)).getLastLoadedUrl());
        assertTrue(served(activity, "https://demo.example/").contains("UHF demo"));
    }

    @Test
    public void hostLookupErrorWithoutZipShowsLoading() throws Exception {
        // storage that can't be written (as before the permission): no copy of the zip
        ShadowEnvironment.setExternalStorageDirectory(new File(folder.newFile(), "storage").toPath());
        Webview activity = start();
        // The main page fails with a host lookup and, with no offline copy, loading.html is shown
        // instead.
        shadowOf(web(activity)).getWebViewClient().onReceivedError(web(activity), request(server.getUrl()), HOST_LOOKUP);
        assertEquals("file:///android_asset/loading.html", shadowOf(web(activity)).getLastLoadedUrl());
        // the storage permission granted, the storage still can't take the zip
        activity.onRequestPermissionsResult(255, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("file:///android_asset/loading.html", shadowOf(web(activity)).getLastLoadedUrl());
    }

    @Test
    public void withTheZipOnlyTheSitesPageIsReloadedAndCertificateErrorsCancel() {
        Webview activity = start();
        WebViewClient client = shadowOf(web(activity)).getWebViewClient();
        // A failed subresource, and a main page on another host, both leave the loaded URL
        // unchanged.
        client.onReceivedError(web(activity), request("http://cdn.example/lib.js", false), HOST_LOOKUP);
        client.onReceivedError(web(activity), request("http://other.example/", true), HOST_LOOKUP);
        assertEquals(server.getUrl(), shadowOf(web(activity)).getLastLoadedUrl());
        // A main-frame page under the site's URL is reloaded after the error.
        client.onReceivedError(web(activity), request(server.getUrl() + "page.html", true), HOST_LOOKUP);
        assertEquals(server.getUrl() + "page.html", shadowOf(web(activity)).getLastLoadedUrl());

        List<String> answers = new ArrayList<>();
        // The handler records its answer; null stands for the error details, and the only answer
        // given is cancel.
        client.onReceivedSslError(web(activity), new SslErrorHandler() {
            public void proceed() { answers.add("proceed"); }
            public void cancel() { answers.add("cancel"); }
        }, null);
        assertEquals(Arrays.asList("cancel"), answers);
    }

    @Test
    public void withoutReaderLinkOr2DScannerTheBridgeAndKeyDoNothing() {
        // AppState is shared between tests, so the link is saved here and put back at the end.
        Object link = ReflectionHelpers.getField(state, "link");
        ReflectionHelpers.setField(state, "link", null);
        Webview activity = start();
        ReflectionHelpers.setField(activity, "scanner2D", null);
        // Without a link the power query returns -1, and with scanner2D null the 2D scanner cannot
        // be selected.
        assertEquals(-1, bridge(activity).getOutputPower());
        assertFalse(bridge(activity).select2DScaner());
        // Key down and up with no link start no scan, so the page gets no script at all.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F4));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F4));
        idle();
        assertTrue(page.isEmpty());
        ReflectionHelpers.setField(state, "link", link);
    }

    static WebChromeClient.FileChooserParams accepting(String type) {
        return new WebChromeClient.FileChooserParams() {
            // Answers only the mode and the accept type, with capture off.
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {type}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    @Test
    public void fileInputCameraOrChooser() {
        Webview activity = start();
        WebChromeClient chrome = shadowOf(web(activity)).getWebChromeClient();
        List<Uri> chosen = new ArrayList<>();
        ValueCallback<Uri[]> input = uris -> chosen.add(uris[0]);

        // An image accept type starts the camera.
        chrome.onShowFileChooser(web(activity), input, accepting("image/*"));
        IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // An OK result with no data gives the page a Uri whose path is the one handed to the media
        // provider, a plain path with no scheme.
        activity.onActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        assertEquals(scanned.get(0), chosen.get(0).getPath());
        assertFalse(scanned.get(0).contains(":"));

        // Any other type starts a chooser whose wrapped intent carries that type; the data Uri of
        // its result goes to the page unchanged.
        chrome.onShowFileChooser(web(activity), input, accepting("application/pdf"));
        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("application/pdf", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Uri file = Uri.parse("content://files/1");
        activity.onActivityResult(chooser.requestCode, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, chosen.get(1));
    }

    @Test
    public void takePhotoOnceWithTheLocationKeptForTheNextStart() throws Exception {
        // Location permission is granted before start so the photo names can carry coordinates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Webview activity = start();
        // startCommand with flags 0 and start id 1 runs the service, which then receives the
        // simulated location.
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(55.75);
        location.setLongitude(37.61);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();

        assertTrue(bridge(activity).takePhoto());
        // A second call while the camera is still open returns false; the canceled result below
        // makes the next call succeed again.
        assertFalse(bridge(activity).takePhoto());
        IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        activity.onActivityResult(camera.requestCode, Activity.RESULT_CANCELED, null);
        assertTrue(bridge(activity).takePhoto());
        // A fresh Webview still names its photo with the coordinates seen earlier.
        assertTrue(bridge(start()).takePhoto());
        // Three accepted calls give three paths, each ending in the latitude and longitude, as in
        // _55.75_37.61.jpeg.
        for (String photo : scanned) assertTrue(photo, photo.endsWith("_55.75_37.61.jpeg") && !photo.contains(":"));
        assertEquals(3, scanned.size());
    }

    @Test
    public void fastTidOffIsTurnedOn() throws Exception {
        start();
        // Passes once, after start, the module's fastTid holds 0x8D.
        pump(() -> module.fastTid == (byte) 0x8D);
    }

    /** A MIFARE Classic 1K card (NfcA SAK 0x08) whose tag service takes connect and close. */
    static Intent card(String action) {
        return card(action, (short) 0x08, TagTechnology.MIFARE_CLASSIC);
    }

    static Intent card(String action, short sak, int tech) {
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", sak);
        nfcA.putByteArray("atqa", new byte[] {0x04, 0x00});
        // The tag service returns true for boolean methods, 0 for int methods and null for the
        // rest, which covers connect and close.
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] {INfcTag.class},
                (p, method, a) -> method.getReturnType() == boolean.class ? (Object) true : method.getReturnType() == int.class ? (Object) 0 : null);
        byte[] uid = {0x04, (byte) 0xA2, 0x3B, 0x12};
        // The NfcA extras carry sak and atqa; the second technology gets an empty bundle.
        Tag tag = new Tag(uid, new int[] {TagTechnology.NFC_A, tech}, new Bundle[] {nfcA, new Bundle()}, 0, 0L, service);
        return new Intent(action).putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, uid);
    }

    void assertOneReading() throws Exception {
        // Exactly one upload must reach the server, and its first reading carries the UID 04A23B12
        // as tid, the card type and a positive timestamp.
        assertEquals(1, server.readings.size());
        JSONObject reading = new JSONObject(server.readings.get(0)).getJSONArray("readings").getJSONObject(0);
        assertEquals("04A23B12", reading.getString("tid"));
        assertEquals("MiFare Classic 1K", reading.getString("card_type"));
        assertTrue(reading.getLong("timestamp") > 0);
    }

    @Test
    public void nfcCardToPageAndServer() throws Exception {
        start().onNewIntent(card(NfcAdapter.ACTION_TECH_DISCOVERED));
        JSONObject tag = new JSONArray(tags()).getJSONArray(0).getJSONObject(0);
        // The page gets the UID as hex, the card type without spaces as PC, and NFC as TYPE.
        assertEquals("04A23B12", tag.getString("UID"));
        assertEquals("MiFareClassic1K", tag.getString("PC"));
        assertEquals("NFC", tag.getString("TYPE"));
        assertOneReading();
    }

    @Test
    public void nfcUltralightIsNotNamedAsClassicPlus() throws Exception {
        start().onNewIntent(card(NfcAdapter.ACTION_TECH_DISCOVERED, (short) 0x00, TagTechnology.MIFARE_ULTRALIGHT));
        assertEquals("MiFareUltralight", new JSONArray(tags()).getJSONArray(0).getJSONObject(0).getString("PC"));
        // The server's Ultralight card_type ends with a space, unlike the page's PC.
        assertEquals("MiFare Ultralight ", new JSONObject(server.readings.get(0)).getJSONArray("readings").getJSONObject(0).getString("card_type"));
    }

    @Test
    public void otherIntentOrServerDown() {
        Webview activity = start();
        // A non-NFC intent sends nothing to the page.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW));
        assertEquals(0, page.size());
        server.stop();
        // With the server stopped, the card still reaches the page once and no reading is stored.
        activity.onNewIntent(card(NfcAdapter.ACTION_TAG_DISCOVERED));
        assertEquals(1, page.size());
        assertTrue(server.readings.isEmpty());
    }

    @Test
    public void getNfcActivitySendsCard() throws Exception {
        // Building GetNFCActivity with a card intent uploads the reading.
        Robolectric.buildActivity(GetNFCActivity.class, card(NfcAdapter.ACTION_TECH_DISCOVERED)).setup();
        assertOneReading();
    }

    @Test
    public void getNfcActivityWithNfcOffStartsNoDispatch() {
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
        GetNFCActivity activity = Robolectric.buildActivity(GetNFCActivity.class).setup().pause().get();
        // With NFC off, the activity neither enables nor disables the adapter's dispatch for
        // itself across resume and pause.
        assertNotSame(activity, shadowOf(NfcAdapter.getDefaultAdapter(app)).getEnabledActivity());
        assertNotSame(activity, shadowOf(NfcAdapter.getDefaultAdapter(app)).getDisabledActivity());
    }
}
