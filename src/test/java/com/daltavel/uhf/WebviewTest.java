package com.daltavel.uhf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.reader.state.AppState;
import com.location.LocationService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import otl.uhf.R;
import standin.UhfReaderModule;
import standin.WebServer;

/**
 * The web client against the stand-in reader module and web server; the test plays the page: it
 * calls the bridge and records every script Webview evaluates.
 */
@RunWith(RobolectricTestRunner.class)
public class WebviewTest {
    static final String EPC1 = "E2000017220A0123456789AB", EPC2 = "300833B2DDD9014000000001";
    static final String TID1 = "E2801160200050A5C8FB0A63";

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    final Context app = RuntimeEnvironment.getApplication();
    final List<String> page = new ArrayList<>();
    final List<String> scanned = new ArrayList<>();
    WebServer server;
    UhfReaderModule module;

    @Before
    public void setUp() throws Exception {
        File site = folder.newFolder("site");
        Files.write(new File(site, "index.html").toPath(), "<h1>Live site</h1>".getBytes("UTF-8"));
        server = new WebServer(site);
        prefs().edit().putString(app.getString(R.string.saved_web_url_key), server.getUrl()).commit();
        PipedInputStream toApp = new PipedInputStream(4096), toModule = new PipedInputStream(4096);
        module = new UhfReaderModule(toModule, new PipedOutputStream(toApp));
        module.addTag(EPC1, "3000", 60, TID1);
        module.addTag(EPC2, "3000", 70, "E2801160200050A5C8FB0A64");
        module.power = 20;
        // both pipes are connected before the module reads; each frame is flushed to it at once
        AppState.getInstance().configure(toApp, new PipedOutputStream(toModule) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                super.write(b, off, len);
                flush();
            }
        });
        module.start();
        AppState.getInstance().initialize();
        // For an app targeting SDK 28 Android turns the camera's file:// output into the media
        // provider's content:// one; the media provider is missing here: this one keeps the paths.
        ContentProvider media = new ContentProvider() {
            @Override
            public Bundle call(String method, String path, Bundle extras) {
                scanned.add(path);
                Bundle out = new Bundle();
                out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/" + scanned.size()));
                return out;
            }

            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String s, String[] a) { return 0; }
            public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
        };
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        media.attachInfo(app, info);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        // Robolectric gives each test its own external storage; Webview keeps the first it sees.
        ReflectionHelpers.setStaticField(Webview.class, "storageDir", null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
    }

    /** Starts Webview with the test as its page: every evaluated script lands in page. */
    Webview start() {
        Webview activity = Robolectric.buildActivity(Webview.class).setup().get();
        ReflectionHelpers.setField(activity, "webView", new WebView(activity) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> callback) {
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

    /** Runs the main looper in 150 ms steps while the stand-ins answer, until done. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pump(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        }
        assertTrue(done.call());
    }

    void key(Activity activity, int action) {
        activity.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_F4));
    }

    /** The tags of every tagRead the page got, as one array. */
    JSONArray tags() throws Exception {
        JSONArray all = new JSONArray();
        for (String script : new ArrayList<>(page)) {
            if (!script.startsWith("tagRead(")) continue;
            JSONArray batch = new JSONArray(script.substring(8, script.length() - 2));
            for (int i = 0; i < batch.length(); i++) all.put(batch.get(i));
        }
        return all;
    }

    static WebResourceRequest request(final String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : null);
    }

    static String served(Activity activity, String url) {
        WebViewClient client = shadowOf(web(activity)).getWebViewClient();
        InputStream data = client.shouldInterceptRequest(web(activity), request(url)).getData();
        return new Scanner(data, "UTF-8").useDelimiter("\\A").next();
    }

    @Test
    public void launcherButtonsOpenWebviewAndSettingAndPermissionsAreAsked() {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        assertEquals(LocationService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions.length > 0);
        activity.findViewById(R.id.buttonReaderStart).performClick();
        assertEquals(Webview.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.buttonSettings).performClick();
        assertEquals(Setting.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loadsTheSavedUrl() {
        assertEquals(server.getUrl(), shadowOf(web(start())).getLastLoadedUrl());
    }

    @Test
    public void scanKeyRunsInventoryAndFiltersPickTheTags() throws Exception {
        Webview activity = start();
        key(activity, KeyEvent.ACTION_DOWN);
        assertEquals("start();", page.get(0));
        pump(() -> tags().toString().contains(EPC1) && tags().toString().contains(EPC2));
        key(activity, KeyEvent.ACTION_UP);
        assertEquals("stop();", page.get(page.size() - 1));

        Thread.sleep(50);
        idle();
        page.clear();
        bridge(activity).setFilters(new String[] {"30 08", null});
        key(activity, KeyEvent.ACTION_DOWN);
        pump(() -> tags().toString().contains(EPC2));
        key(activity, KeyEvent.ACTION_UP);
        assertFalse(tags().toString().contains(EPC1));

        page.clear();
        bridge(activity).setFilter("e2");
        key(activity, KeyEvent.ACTION_DOWN);
        pump(() -> tags().toString().contains(EPC1));
        key(activity, KeyEvent.ACTION_UP);
        assertFalse(tags().toString().contains(EPC2));
    }

    @Test
    public void readModeSendsReadsInBatchesAndSearchModeThroughTheTagListener() throws Exception {
        Webview activity = start();
        assertTrue(bridge(activity).setMode("READ"));
        key(activity, KeyEvent.ACTION_DOWN);
        pump(() -> AppState.getInstance().getAccessState().tagList.size() == 2);
        key(activity, KeyEvent.ACTION_UP);
        assertTrue(tags().toString().contains(EPC1 + TID1));
        assertTrue(page.stream().anyMatch(script -> script.startsWith("tagRead([{") && script.contains("},{")));

        // the tag listener holds the tags until reads pause for 100 ms: the next press sends them
        page.clear();
        assertTrue(bridge(activity).setMode("SEARCH"));
        key(activity, KeyEvent.ACTION_DOWN);
        pump(() -> AppState.getInstance().getDeviceState().records.size() == 2);
        key(activity, KeyEvent.ACTION_UP);
        Thread.sleep(150);
        key(activity, KeyEvent.ACTION_DOWN);
        pump(() -> tags().toString().contains(EPC1) && tags().toString().contains(EPC2));
        key(activity, KeyEvent.ACTION_UP);
    }

    @Test
    public void setModeRefusesUnknownModesAndChangesWhileScanning() {
        Webview activity = start();
        assertFalse(bridge(activity).setMode("FAST"));
        key(activity, KeyEvent.ACTION_DOWN);
        assertFalse(bridge(activity).setMode("READ"));
        key(activity, KeyEvent.ACTION_UP);
        assertTrue(bridge(activity).setMode("READ"));
    }

    @Test
    public void outputPowerIsReadAndSetAtMost33() throws Exception {
        UhfWebApiBridge bridge = bridge(start());
        pump(() -> bridge.getOutputPower() == 20);
        assertTrue(bridge.setOutputPower(40));
        pump(() -> bridge.getOutputPower() == 33);
        assertTrue(bridge.getMacAddr().matches("([0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2}"));
    }

    @Test
    public void downloadedZipServesTheSiteFromTheNextStartAndDeleteRemovesIt() throws Exception {
        Webview activity = start();
        String origin = server.getUrl().replace("/android/", "");
        assertFalse(bridge(activity).downloadZip(server.getUrl() + "index.html"));
        assertTrue(bridge(activity).downloadZip(origin + "/offline.zip"));
        pump(() -> origin.equals(activity.getSharedPreferences("WebView", Context.MODE_PRIVATE).getString("OfflineUrl", null)));
        File zip = new File(Environment.getExternalStorageDirectory(), "offline.zip");

        Webview next = start();
        assertEquals("<h1>Live site</h1>", served(next, server.getUrl()));
        assertTrue(bridge(next).deleteZip());
        assertFalse(zip.exists());
    }

    @Test
    public void demoSettingServesDemoZip() {
        prefs().edit().putBoolean(app.getString(R.string.saved_show_demo_page), true).commit();
        Webview activity = start();
        assertEquals("https://demo.example/", shadowOf(web(activity)).getLastLoadedUrl());
        assertTrue(served(activity, "https://demo.example/").contains("UHF demo"));
    }

    @Test
    public void hostLookupErrorWithoutZipShowsLoadingPage() throws Exception {
        // storage that can't be written (as before the permission): no copy of the zip
        ShadowEnvironment.setExternalStorageDirectory(new File(folder.newFile(), "storage").toPath());
        Webview activity = start();
        shadowOf(web(activity)).getWebViewClient().onReceivedError(web(activity), request(server.getUrl()),
                new WebResourceError() {
                    @Override
                    public int getErrorCode() {
                        return WebViewClient.ERROR_HOST_LOOKUP;
                    }

                    @Override
                    public CharSequence getDescription() {
                        return "host lookup";
                    }
                });
        assertEquals("file:///android_asset/loading.html", shadowOf(web(activity)).getLastLoadedUrl());
    }

    @Test
    public void takePhotoStartsTheCameraOnceUntilItsResult() {
        Webview activity = start();
        assertTrue(bridge(activity).takePhoto());
        IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(1, camera.requestCode);
        assertFalse(bridge(activity).takePhoto());
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertTrue(bridge(activity).takePhoto());
    }

    static WebChromeClient.FileChooserParams accepting(final String type) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {type}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    @Test
    public void fileInputTakesPhotosForImagesAndChoosesOtherFilesAndAnswersThePage() {
        Webview activity = start();
        WebChromeClient chrome = shadowOf(web(activity)).getWebChromeClient();
        final List<Uri> chosen = new ArrayList<>();
        ValueCallback<Uri[]> input = uris -> chosen.add(uris[0]);

        chrome.onShowFileChooser(web(activity), input, accepting("image/*"));
        IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        activity.onActivityResult(camera.requestCode, Activity.RESULT_OK, new Intent());
        assertEquals(scanned.get(0), chosen.get(0).getPath());

        chrome.onShowFileChooser(web(activity), input, accepting("application/pdf"));
        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals("application/pdf", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Uri file = Uri.parse("content://files/1");
        activity.onActivityResult(chooser.requestCode, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, chosen.get(1));
    }

    @Test
    public void locationFromTheServiceReachesWebviewAndIsKeptForTheNextStart() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Webview activity = start();
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(55.75);
        location.setLongitude(37.61);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();

        for (Activity webview : new Activity[] {activity, start()}) {
            scanned.clear();
            bridge(webview).takePhoto();
            assertTrue(scanned.get(0), scanned.get(0).endsWith("_55.75_37.61.jpeg"));
        }
    }

    @Test
    public void fastTidFoundOffIsTurnedOn() throws Exception {
        module.fastTid = 0;
        start();
        pump(() -> module.fastTid == (byte) 0x8D);
    }
}
