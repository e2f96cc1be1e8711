/*
 * Hosts a web page in a WebView and connects it to the device's readers. UHF tags from the shared
 * AppState listener or the UhfWebApiBridge, 2D barcodes from ScannerController and NFC Mifare
 * cards from new intents are turned into JSON and passed to the page by evaluateJavascript calls
 * to tagRead, barcodeRead, start/stop and startScan/stopScan. onCreate sets things up in order:
 * broadcast receiver, optional native 2D scanner, the bridge exposed to scripts, the start URL and
 * the offline zip archive. Requests under baseUrl are answered from that archive, and the F4 key
 * drives scanning in whichever mode setScanMode last chose.
 */
package com.daltavel.uhf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.Toast;

import com.location.LocationService;

import app.tag.TagRead;
import scanner.ScannerController;
import app.stats.FileUtils;
import app.stats.SettingsReader;
import app.stats.StatsSendTask;
import app.stats.StringUtils;
import ru.obnorio.android.mifarecard.MifareCardReader;
import sdk.debug.trace.Tracer;
import device.serial.callback.PacketCallback;
import sdk.location.ErrorListener;
import sdk.location.LocationSaver;
import sdk.location.LocationSaverFactory;
import app.reader.state.AppState;
import app.serial.SerialLink;
import app.ui.LanguageActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

import otl.uhf.R;

public class Webview extends LanguageActivity implements ErrorListener {
    private final static String TAG = "WebView";
    /**
     * Set once by the static block; onCreate creates scanner2D only when it is true, so a failed
     * native load leaves 2D scanning unavailable.
     */
    private static boolean libraryLoaded;

    static {
        try {
            // An UnsatisfiedLinkError is swallowed, so the activity still starts on devices
            // without the native library; libraryLoaded then stays false.
            System.loadLibrary("serial_port");
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    private WebView webView;
    /**
     * Created in onCreate and exposed to page scripts; the key handler, the tag listener and the
     * request handlers all assume it is non-null.
     */
    private UhfWebApiBridge scanner;
    /**
     * Handles the two local broadcasts registered in onCreate and unregistered in onDestroy:
     * location updates refresh lastLocation, and an ImpinjFastTid status report can re-enable that
     * reader mode.
     */
    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            switch (action) {
                case "com.location.location_changed":
                    Bundle extras = intent.getExtras();
                    // A broadcast without extras is ignored rather than clearing the stored
                    // location.
                    if (extras == null) return;
                    Location location = (Location) extras.get("location");
                    updateLocation(location);
                    break;
                case "com.reader.helper.refresh.impinjFastTid":
                    Bundle data = intent.getExtras();
                    if (data == null) return;
                    // A missing status reads as -1, so only an explicit 0 triggers the two setting
                    // commands below.
                    byte status = data.getByte("status", (byte) -1);
                    if (status == 0) {
                        AppState app = AppState.getInstance();
                        if (app != null) {
                            Log.i(TAG, "Mode ImpinjFastTid was turn off, turning it on");
                            byte addr = app.getConfig().readerId;
                            // Both commands go to the reader address from the current config; they
                            // differ only in the last flag and are sent in this order.
                            app.getSerialLink().sendMonzaSetting(addr, true, true);
                            app.getSerialLink().sendMonzaSetting(addr, true, false);
                        }
                    }
                // The impinjFastTid case has no break and falls through into this empty default,
                // which has no effect.
                default:
            }
        }
    };
    /**
     * The callback of the pending file request from the page; onActivityResult answers it and
     * clears it, and onShowFileChooser answers an older one with null before replacing it.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private LocalBroadcastManager localBroadcastManager;
    private LocationSaver locationSaver;
    private Location lastLocation;
    /**
     * When non-null, shouldInterceptRequest serves pages from this archive; it is opened in
     * onCreate or after storage permission is granted, and closed in onDestroy.
     */
    private ZipFile zipFile = null;
    private String zipFileName;
    /**
     * The root URL whose requests are served from the archive; it stays null when neither the demo
     * page is chosen nor the archive is among the assets, and then offline handling is skipped.
     */
    private String baseUrl = null;
    /**
     * Set on the first F4 press and cleared on release, so key repeats while F4 is held do not
     * restart the scan.
     */
    private volatile boolean scanKeyHeld = false;
    /**
     * Chooses whether F4 drives the UHF bridge or the 2D scanner; it is volatile because key
     * events and setScanMode may run on different threads.
     */
    private volatile byte scanMode = MODE_SCAN_UHF;
    /**
     * Static so that onResume can reuse it for NFC foreground dispatch; it reopens this activity
     * single-top, so a card arrives through onNewIntent.
     */
    private static PendingIntent restartIntent;
    /**
     * Cached once per process by getStorageDir.
     */
    private static File storageDir = null;
    private Uri cameraImageUri;

    protected ScannerController scanner2D = null;

    /**
     * Posts to the UI thread, so reader and network callbacks on any thread can call it.
     */
    private void showToast(final String toast) {
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void closeZipFile() {
        if (zipFile != null) {
            try {
                zipFile.close();
            } catch (IOException ignored) {
            }
            zipFile = null;
        }
    }

    /**
     * Copies an asset into the storage directory only when no file of that name exists yet. A
     * failed copy deletes the partial file, so the next start retries instead of keeping a broken
     * archive.
     */
    private void copyAssetToStorage(String assetName) {
        File storage = getStorageDir();
        try {
            File file = new File(storage, assetName);
            if (!file.exists()) {
                try (
                        BufferedInputStream src = new BufferedInputStream(getAssets().open(assetName, AssetManager.ACCESS_STREAMING));
                        BufferedOutputStream dest = new BufferedOutputStream(new FileOutputStream(file))
                ) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = src.read(buffer)) != -1) {
                        dest.write(buffer, 0, n);
                    }
                } catch (IOException ignored) {
                    file.delete(); // неполная копия - не архив
                }
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    private void updateLocation(Location location) {
        Log.i(TAG, "onLocationChanged: " + location);
        lastLocation = location;
    }

    /**
     * Null or empty codes are dropped. JSONObject.quote turns the text into a quoted, escaped
     * string literal, so quotes or newlines in a barcode cannot break the injected barcodeRead
     * call.
     */
    private void sendBarcodeRead(final String barcode) {
        if (barcode == null || barcode.isEmpty()) {
            Log.w(TAG, "sendBarcodeRead: attempt to send an empty value - break.");
            return;
        }
        final String quoted = JSONObject.quote(barcode);
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "sendBarcodeRead.run: invoke UI method  barcodeRead(" + quoted + ")");
                        webView.evaluateJavascript("barcodeRead(" + quoted + ");", null);
                    }
                });
    }

    /**
     * Receives batches from the bridge's inventory mode; they pass through the bridge's filter
     * before reaching the page.
     */
    private final UhfWebApiBridge.InventoryListener webEventsListener =
            new UhfWebApiBridge.InventoryListener() {
                @Override
                public void onTagsReceived(TagRead[] tags) {
                    handleTags(tags);
                }
            };

    /**
     * Shared by the inventory listener and NFC reads. When the bridge has filters, only tags whose
     * uid matches are kept, so a batch may shrink to an empty array and still be sent.
     */
    private void handleTags(TagRead[] tags) {

        if (scanner.hasFilters()) {
            List<TagRead> filtered = new ArrayList<>(tags.length);
            for (TagRead tag : tags) {
                if (scanner.matchesFilter(tag.uid)) {
                    filtered.add(tag);
                }
            }
            sendTagsToPage(filtered.toArray(new TagRead[0]));
        } else {
            sendTagsToPage(tags);
        }
    }

    /**
     * Builds one JSON array literal and calls the page's tagRead with it on the UI thread. Null or
     * empty input still sends "[]". A single tag skips the JSONArray by wrapping its JSON text in
     * brackets.
     */
    private void sendTagsToPage(final TagRead[] tags) {

        String s; // строка для вызова метода JS
        if (tags == null || tags.length == 0) {
            s = "[]";
        } else {
            if (tags.length == 1) { // один тэг?
                // массив из одного JSON-представления
                s = '[' + tags[0].toJson().toString() + ']';
            } else {
                // массив из N JSON-представлений
                JSONArray data = new JSONArray();
                for (TagRead tag : tags) {
                    JSONObject jsonTag = tag.toJson();
                    data.put(jsonTag);
                }
                s = data.toString();
            }
        }
        // A final copy is needed because the Runnable below captures it.
        final String json = s;
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        webView.evaluateJavascript("tagRead(" + json + ");", null);
                    }
                });
    }

    /**
     * Sends whatever the tag listener has buffered at once, even an empty buffer, by giving it a
     * null tag with forceSend set.
     */
    public void flushTags() {
        tagListener.onTag(null, true);
    }

    @SuppressLint("ApplySharedPref")
    public void saveOfflineUrl(URI url) {
        SharedPreferences prefs = getSharedPreferences("WebView", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String offlineUrl = null;
        if (url != null) {
            int port = url.getPort();
            String protocol = url.getScheme();
            offlineUrl = url.getScheme() + "://" + url.getHost();
            // порт указывается, только если он задан и отличается от стандартного
            if (port != -1
                    && (("http".equals(protocol) && port != 80)
                    || ("https".equals(protocol) && port != 443))) {
                offlineUrl += ':' + String.valueOf(port);
            }
        }
        editor.putString("OfflineUrl", offlineUrl);
        editor.commit(); // сохраняем данные в синхронном режиме
    }

    private volatile boolean fileChooserBusy = false;

    /**
     * Marks the chooser busy and hands the last known location to locationSaver. It returns false
     * while a previous request is still busy, and the flag is cleared by onFailure or by
     * onActivityResult for request 1.
     */
    public boolean tryAcquireChooser() {
        if (!fileChooserBusy) {
            locationSaver.save(this, lastLocation);
            fileChooserBusy = true;
            return true;
        }
        return false;
    }

    @Override
    public void onFailure(String error) {
        fileChooserBusy = false;
        if (error != null) {
            showToast(error);
        }
    }

    /**
     * Buffers tags that AppState reports outside inventory mode and sends them in batches. A tag
     * that fails the bridge filter is dropped before buffering.
     */
    private AppState.TagListener tagListener =
            new AppState.TagListener() {
                private final ArrayList<TagRead> buffer = new ArrayList<TagRead>(100);
                private final TagRead[] emptyTags = new TagRead[0];
                private long lastTime = 0;

                @Override
                public void onTag(TagRead tag, boolean forceSend) {
                    // In INVENTORY mode tags reach the page only through webEventsListener, so
                    // this path stays silent to avoid double delivery.
                    if (scanner.getMode() == UhfWebApiBridge.ScanMode.INVENTORY) {
                        return;
                    }
                    if (tag != null && !scanner.matchesFilter(tag.uid)) {
                        return;
                    }

                    final long now = System.currentTimeMillis();
                    // dt is measured from the previous call, not the previous send. Example: calls
                    // at 1000, 1050 and 1160 ms give dt 0, 50 and 110, so the third call sends all
                    // three buffered tags.
                    long dt = lastTime == 0 ? 0 : now - lastTime;
                    if (tag != null) {
                        buffer.add(tag);
                    }
                    if (dt >= 100 || forceSend) {
                        sendTagsToPage(buffer.toArray(emptyTags));
                        buffer.clear();
                    }
                    // After a forced send lastTime returns to 0, so the next call starts a fresh
                    // interval with dt 0 and is buffered.
                    lastTime = forceSend ? 0 : now;
                }

                @Override
                public void clear() {
                    buffer.clear();
                }
            };

    /**
     * Turns F4 into scan start and stop for the current mode and maps Back to WebView history. F4
     * events return false without reaching super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        int action = event.getAction();

        if (keyCode == KeyEvent.KEYCODE_F4 && action == KeyEvent.ACTION_DOWN) {
            if (!scanKeyHeld) {
                scanKeyHeld = true;
                // In UHF mode the page gets start() only when the bridge reports that the scan
                // actually started.
                if (scanMode == MODE_SCAN_UHF) {
                    if (scanner.start()) {
                        runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        webView.evaluateJavascript("start();", null);
                                    }
                                });
                        scanner.reportNewTags();
                    }
                } else {
                    // QR mode is set only when scanner2D exists, so it is non-null here; canScan's
                    // result is passed to the page's startScan.
                    final Boolean isStartScan = scanner2D.canScan();
                    runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG, "dispatchKeyEvent.run: invoke UI method  startScan(" + isStartScan.toString() + ")");
                                    webView.evaluateJavascript("startScan(" + isStartScan.toString() + ");", null);
                                }
                            });
                }
            }
            return false;
        } else if (keyCode == KeyEvent.KEYCODE_F4 && action == KeyEvent.ACTION_UP) {
            scanKeyHeld = false;
            if (scanMode == MODE_SCAN_UHF) {
                // New tags are reported before stop, so tags read up to the release are not lost.
                scanner.reportNewTags();
                // When the bridge refuses to stop, the page is not told to stop either.
                if (!scanner.stop()) {
                    return false;
                }
                runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                webView.evaluateJavascript("stop();", null);
                            }
                        });
            } else {
                runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "dispatchKeyEvent.run: invoke UI method  stopScan()");
                                webView.evaluateJavascript("stopScan();", null);
                            }
                        });
            }
            return false;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && action == KeyEvent.ACTION_DOWN) {
            // While the page has history, Back navigates within it and the event is consumed.
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
            super.onBackPressed();
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            fileChooserBusy = false;
        }
        if (requestCode == 1 || requestCode == 2) {
            Uri result = null;
            if (resultCode == Activity.RESULT_OK) {
                // Получаем URI файла; камера с EXTRA_OUTPUT возвращает пустой интент
                result = data == null ? null : data.getData();
                // A camera given EXTRA_OUTPUT returns no data URI, so the file URI prepared in
                // onShowFileChooser is used and then cleared.
                if (result == null) {
                    result = cameraImageUri;
                    cameraImageUri = null;
                }
            }

            if (filePathCallback != null) {
                // Clearing the callback after answering makes sure each page request gets exactly
                // one reply.
                filePathCallback.onReceiveValue(result == null ? null : new Uri[]{result});
                filePathCallback = null;
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    // при создании инстанции
    @Override
    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState); // в базовом классе

        // WebViewActivity.tracingEnabled is read as a static flag; tracing attaches before any
        // other setup.
        if (WebViewActivity.tracingEnabled) {
            Tracer.attach(this);
        }
        // Starts from the saved location, so tryAcquireChooser has a value before the first
        // location broadcast arrives.
        lastLocation = LocationService.getSavedLocation(this);
        Log.i(TAG, "saved location: " + lastLocation);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.location.location_changed");
        filter.addAction("com.reader.helper.refresh.impinjFastTid");
        localBroadcastManager.registerReceiver(eventReceiver, filter);

        CookieManager.getInstance().setAcceptCookie(true);

        setContentView(R.layout.webview);

        locationSaver = LocationSaverFactory.create(this);

        Log.i(TAG, "onCreate: getScanner(...)");
        try {
            // Without the native library scanner2D stays null, and setScanMode will then refuse QR
            // mode.
            if (libraryLoaded) {
                scanner2D = ScannerController.getInstance(barcodeCallback);
            } else {
                Log.e(TAG, "Library libserial_port.so is not loaded (arch: " +
                        System.getProperty("os.arch") + ")!");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error calling Scanner2D.getScanner(): ", e);
        }

        webView = (WebView) findViewById(R.id.webView1);

        webView.getSettings().setJavaScriptEnabled(true); // включаем поддержку скриптов

        // The listener must be set before the page loads, since inventory results go only to
        // webEventsListener.
        scanner = new UhfWebApiBridge(this);
        // заставляем зависимый объект нас слушать
        scanner.setListener(webEventsListener);

        // Page scripts reach the bridge as the global OtlAndroidApi.
        webView.addJavascriptInterface(
                scanner, "OtlAndroidApi"); // в коде сайта как переменная OtlAndroidApi

        SharedPreferences values = getSharedPreferences("Preferences", MODE_PRIVATE);
        // The start URL comes from preferences with a built-in default, and SettingsReader's
        // web_url value overrides both below.
        String url = values.getString(getString(R.string.saved_web_url_key),
                "https://203.0.113.10:1099/android/");
        boolean useDemo = values.getBoolean(getString(R.string.saved_show_demo_page), false);
        // The demo flag picks which archive is opened; both archives are copied out regardless.
        zipFileName = useDemo ? "demo.zip" : "offline.zip";
        File storageDir = getStorageDir();
        for (String asset : new String[] {"demo.zip", "offline.zip"}) {
            copyAssetToStorage(asset);
        }
        url = SettingsReader.getString(this, "web_url", url);

        try {
            // Writes the app's version string into a file in the storage directory; failures are
            // ignored.
            File file = new File(storageDir, "otl.uhf.version");
            try (PrintStream out = new PrintStream(new FileOutputStream(file))) {
                out.print("2.6.1");
            }
        } catch (Exception ignored) {
        }

        if (useDemo) {
            url = "https://demo.example/";
            baseUrl = url;
        } else {
            try {
                String[] assets = getAssets().list("");
                if (Arrays.asList(assets).contains(zipFileName)) {
                    // Resolving "/" against the start URL keeps only scheme, host and port, so a
                    // page under /android/ makes the server root the prefix served from the
                    // archive.
                    baseUrl = new URL(new URL(url), "/").toString();
                }
            } catch (IOException ignored) {
            }
        }

        try {
            // extractZipFile returns null when the copy failed, and the ZipFile constructor then
            // throws; the catch leaves zipFile null, which turns interception off.
            zipFile = new ZipFile(extractZipFile());
            Log.i(TAG, "Zip file comment: " + zipFile.getComment());
        } catch (Exception e) {
            Log.e(TAG, "WebViewClient#onPageStarted: " + e.getMessage());
        }

        final Webview webview = this;
        final byte[] emptyByteArray = new byte[0];
        // обработчик для встроенного браузера
        webView.setWebViewClient(
                new WebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        // Each new page starts with no tag filter and in INVENTORY mode, so
                        // settings from the previous page do not carry over.
                        scanner.setFilter(null);
                        scanner.setMode(UhfWebApiBridge.ScanMode.INVENTORY);
                    }

                    // отдаём файлы сайта из офлайнового zip-архива
                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

                        if (zipFile == null) {
                            return null;
                        }

                        String uri = request.getUrl().toString();
                        String path = StringUtils.removePrefix(uri, baseUrl);
                        // An unchanged string means the prefix was absent, so requests from other
                        // origins use the network.
                        if (path.equals(uri)) {
                            // Если URL из другого источника, то пусть открывает обычное соединение
                            return null;
                        }
                        path = StringUtils.removePrefix(path, "android/");

                        // The last '?' is used, so everything after it is dropped as the query.
                        int index = path.lastIndexOf('?');
                        if (index != -1) {
                            path = path.substring(0, index);
                        }
                        if (path.isEmpty()) {
                            path = "index.html";
                        }

                        String mimeType, ext = FileUtils.getFileExtension(
                                path); // получаем из uri расширение файла
                        switch (ext) {
                            case ".js":
                                mimeType = "application/javascript";
                                break;
                            case ".css":
                                mimeType = "text/css";
                                break;
                            case ".png":
                                mimeType = "image/png";
                                break;
                            case ".jpg":
                            case ".jpeg":
                                mimeType = "image/jpeg";
                                break;
                            case ".svg":
                                mimeType = "image/svg+xml";
                                break;
                            case ".mp3":
                                mimeType = "audio/mpeg";
                                break;
                            case ".wav":
                                mimeType = "audio/x-wav";
                                break;
                            case ".htm":
                            case ".html":
                                mimeType = "text/html";
                                break;
                            default:
                                // Unknown extensions, and paths without one, are served as generic
                                // binary.
                                mimeType = "application/octet-stream";
                        }

                        ZipEntry zipEntry = zipFile.getEntry(path);

                        if (zipEntry != null) {
                            try {
                                InputStream inputStream =
                                        new BufferedInputStream(zipFile.getInputStream(zipEntry));
                                return new WebResourceResponse(mimeType, "utf-8", inputStream);
                            } catch (IOException ignored) {
                            }
                        }

                        // A path under baseUrl that is missing from the archive gets an empty 404
                        // instead of falling back to the network.
                        return new WebResourceResponse(
                                "application/octet-stream",
                                "utf-8",
                                HttpURLConnection.HTTP_NOT_FOUND,
                                "Not Found",
                                new HashMap<String, String>(0),
                                new ByteArrayInputStream(emptyByteArray));
                    }

                    // сетевая ошибка "хост не найден"
                    @Override
                    public void onReceivedError(
                            WebView view, WebResourceRequest request, WebResourceError error) {
                        // Only host-lookup failures are handled, and only when there is an offline
                        // origin.
                        if (error.getErrorCode() == WebViewClient.ERROR_HOST_LOOKUP
                                && baseUrl != null) {
                            if (zipFile == null) {
                                // офлайнового архива нет - показываем страницу загрузки
                                view.loadUrl("file:///android_asset/loading.html");
                                view.clearHistory(); // очищаем данные об адресе сайта
                            } else if (request.isForMainFrame() && request.getUrl().toString().startsWith(baseUrl)) {
                                // страница сайта, запрошенная до архива: загрузим заново из архива
                                view.loadUrl(request.getUrl().toString());
                            }
                        }
                    }

                    // обрабатываем запрос на авторизации на веб-сервере
                    @Override
                    public void onReceivedHttpAuthRequest(
                            WebView view, HttpAuthHandler handler, String host, String realm) {
                        // Credentials stored in the WebView database for this host and realm are
                        // used first; without one of each, the built-in pair is sent.
                        WebViewDatabase db =
                                WebViewDatabase.getInstance(webview); // получаем экземпляр БД
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // API 26+ (Oreo+)
                            // пытаемся получить сохранённые данные для авторизации
                            String[] credentials = db.getHttpAuthUsernamePassword(host, realm);
                            if (credentials != null && credentials.length == 2) {
                                Log.d(TAG, "<WebViewClient> : use stored credentials");
                                handler.proceed(credentials[0], credentials[1]); // вводим данные
                            } else {
                                Log.d(TAG, "<WebViewClient> : use DEFAULT credentials");
                                // используем учётные данные по умолчанию
                                String bLogin = "HTTP_AUTH_USER_PLACEHOLDER";
                                String bPass = "HTTP_AUTH_PASSWORD_PLACEHOLDER";

                                handler.proceed(bLogin, bPass); // вводим данные
                            }
                        } else {
                            // Below API 26 the stored-credential lookup is not used and the
                            // request is always cancelled.
                            handler.cancel(); // без хранилища учётных данных запрос отменяется
                        }
                    }

                    @Override
                    public void onReceivedSslError(
                            final WebView webView, SslErrorHandler handler, SslError error) {

                        // страница с ошибкой сертификата не загружается
                        handler.cancel();
                    }
                });

        // обработчик выбора файлов встроенного браузера
        WebChromeClient webChromeClient =
                new WebChromeClient() {

                    // запрос выбора файла от веб-контента
                    @Override
                    public boolean onShowFileChooser(
                            WebView webView,
                            ValueCallback<Uri[]> filePathCallback2, // колл-бэк для передачи URI выбранного файла
                            WebChromeClient.FileChooserParams fileChooserParams) { // контейнер параметров
                        // WebView expects every callback to be answered, so an unanswered earlier
                        // request is completed with null before it is replaced.
                        if (filePathCallback != null) {
                            filePathCallback.onReceiveValue(null); // прежний запрос отвечен пустым
                        }
                        filePathCallback = filePathCallback2;

                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);

                        String[] acceptTypes = fileChooserParams.getAcceptTypes(); // получаем допустимые типы файлов
                        String mode = acceptTypes.length > 0 ? acceptTypes[0] : null; // берём первый тип файла
                        if ("image/*".equals(mode)) { // допустимо читать только фотографии?
                            // While a capture is in progress, a new image request is accepted but
                            // no second camera is started.
                            if (fileChooserBusy) {
                                return true; // уже читаем
                            }

                            fileChooserBusy = true;
                            final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss",
                                                                               Locale.US);
                            // The photo goes to a timestamped JPEG in the external storage root.
                            // Its URI is kept in cameraImageUri because the camera result carries
                            // no data.
                            String path = Environment.getExternalStorageDirectory().toString() + '/'
                                    + dateFormat.format(new Date()) + ".jpeg";

                            cameraImageUri = Uri.fromFile(new File(path));

                            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                            startActivityForResult(captureIntent, 1);

                            return true;
                        } else {
                            // With no type given, the chooser falls back to images.
                            if (mode == null || mode.equals("")) {
                                intent.setType("image/*");
                            } else {
                                intent.setType(mode);
                            }
                            startActivityForResult(Intent.createChooser(intent, "File Chooser"),
                                                   2); // стартуем менеджер выбора файлов
                        }

                        return true;
                    }
                };
        webView.setWebChromeClient(webChromeClient);

        StatsSendTask task = new StatsSendTask();
        // StatsSendTask runs as an AsyncTask, so the page load below does not wait for it.
        task.execute(this);

        // заставляем встроенный браузер открыть страницу сайта нашего адреса
        webView.loadUrl(url);


        showToast(url);


        // Flags value 0 creates or reuses the PendingIntent with default behaviour.
        restartIntent = PendingIntent.getActivity(
                this, 0, new Intent(this, Webview.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                0);

        // Lets the page play audio, such as read sounds, without a user gesture.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.getSettings().setDomStorageEnabled(true);

        new MifareCardReader(this);

        // RFID-считыватель
        AppState app = AppState.getInstance();
        if (app != null) {
            SerialLink link = null;
            // getSerialLink may throw NullPointerException when no reader is attached; the catch
            // treats that like a missing link.
            try {
                link = app.getSerialLink();
            } catch (NullPointerException ignored) {
            }
            if (link != null) {
                // The same listener is registered for both tag streams, so they share one buffer
                // and one send interval.
                app.setTagListener(tagListener);
                app.setSecondTagListener(tagListener);
                // Queries the Monza setting of the configured reader; when a status of 0 is
                // broadcast, eventReceiver turns ImpinjFastTid back on.
                link.queryMonzaSetting(app.getConfig().readerId);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(eventReceiver);
        }

        closeZipFile();

        scanner.setListener(null);
        scanner.setScanListener(null);

        AppState app = AppState.getInstance();
        if (app != null) {
            app.setTagListener(null);
            app.setSecondTagListener(null);
        }

        if (scanner2D != null) {
            scanner2D.finiScanner();
        }
    }

    // разбираем интент на предмет обнаружения метки
    @Override
    public void onNewIntent(Intent intent) {
        Log.i(TAG, "onNewIntent: Discovered NFC tag with intent: " + intent);
        TagRead tag = MifareCardReader.resolveIntent(intent);
        if (tag != null) {
            Log.i(TAG, "NFC tag has been read: " + tag.toJson());
            handleTags(new TagRead[] {tag});
        } else {
            Log.w(TAG, "NFC tag can't be read");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume, so NFC dispatch is active only while the activity is in front.
        MifareCardReader.stopForegroundDispatch(this);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Request 255 is handled here. Once the first permission is granted and an offline origin
        // exists without an open archive, it retries opening the archive and reloads baseUrl so
        // pages come from it.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 255 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Разрешение получено
            if (baseUrl != null && zipFile == null) {
                try {
                    zipFile = new ZipFile(extractZipFile());
                    webView.loadUrl(baseUrl);
                } catch (Exception ignored) {
                }
            }
        }
    }

    // при старте активного окна
    @Override
    protected void onResume() {
        super.onResume();
        MifareCardReader.startForegroundDispatch(this, restartIntent);
    }

    /**
     * Drops buffered tags without sending them to the page.
     */
    public void clearTagBuffer() {
        tagListener.clear();
    }

    /**
     * Only scheme and host are used, so cookies are looked up for the origin without port or path.
     */
    public String getCookie(URI uri) {
        return CookieManager.getInstance().getCookie(uri.getScheme() + "://" + uri.getHost());
    }

    /**
     * Caches the external storage root on first use and creates it when missing; later calls
     * return the cached File.
     */
    public File getStorageDir() {
        if (storageDir == null) {
            storageDir = Environment.getExternalStorageDirectory();
            if (!storageDir.exists()) {
                storageDir.mkdirs();
            }
        }
        return storageDir;
    }

    /**
     * Copies the selected archive out of the assets on first use. It returns the file, or null
     * when it neither existed nor could be copied; a partial copy is deleted first.
     */
    public File extractZipFile() {
        File storageDir = getStorageDir();
        File file = new File(storageDir, zipFileName);
        if (!file.exists()) {
            try (
                    InputStream in = getAssets().open(zipFileName, AssetManager.ACCESS_STREAMING);
                    FileOutputStream out = new FileOutputStream(file)
            ) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException ignored) {
                file.delete(); // неполная копия - не архив
            }
        }
        if (file.exists()) {
            return file;
        }
        return null;
    }

    /**
     * Rejects values other than the two mode constants and accepts a repeat of the current mode
     * without side effects. QR mode requires scanner2D. Entering QR returns runScan's result and
     * entering UHF stops the 2D scan. scanMode changes before runScan, so false here reports the
     * scan start, not the mode.
     */
    boolean setScanMode(byte mode) {
        if (mode != MODE_SCAN_QR && mode != MODE_SCAN_UHF) {
            return false;
        }

        if (scanMode == mode) {
            return true;
        }
        if (mode == MODE_SCAN_QR && scanner2D == null) {
            return false; // без библиотеки 2D-сканера нет
        }

        scanMode = mode;
        boolean result = true;
        switch (scanMode) {
            case MODE_SCAN_QR: {
                result = scanner2D.runScan();
                break;
            }
            case MODE_SCAN_UHF: {
                // Reaching UHF from a different mode means QR was active, and QR is set only with
                // a non-null scanner2D.
                scanner2D.stopScan();
                break;
            }
        }

        return result;
    }

    /**
     * Runs for each packet from the 2D scanner. The bytes are decoded with the platform default
     * charset and forwarded through sendBarcodeRead, which ignores empty results.
     */
    PacketCallback barcodeCallback =
            new PacketCallback() {
                @Override
                public void receive(byte[] ar) {
                    Log.d(TAG,
                          "RXCallback.callback: get 2D bytes[" + ar.length + "]");

                    String barcode = new String(ar);

                    Log.i(TAG, "RXCallback.callback: send value = '" + barcode + "'.");
                    sendBarcodeRead(barcode);
                }
            };

    /**
     * Byte constants shared by scanMode and setScanMode; any other value is rejected there.
     */
    static final byte MODE_SCAN_UHF = 1;
    static final byte MODE_SCAN_QR = 2;
}
