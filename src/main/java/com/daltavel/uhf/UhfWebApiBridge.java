/*
 * Exposes a UHF tag reader and an offline ZIP archive to page JavaScript through methods marked
 * @JavascriptInterface, plus Java-side start/stop and listener hooks. start and stop pick one of
 * two loops by ScanMode, and both are driven by one Runnable that reposts itself on a Handler.
 * Inventory results pile up in the shared DeviceState records, and reportNewTags hands only the
 * ones added since its last call to an InventoryListener. Filters set from JavaScript are cut down
 * to upper-case hex prefixes that matchesFilter tests against an EPC. downloadZip fetches an
 * archive with the page's cookie on an AsyncTask, checks its first bytes, and on success saves the
 * URL as the offline one.
 */
package com.daltavel.uhf;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;

import app.state.Config;
import app.state.DeviceState;
import app.reader.state.AppState;
import app.stats.FileUtils;
import app.stats.MacAddressProvider;
import app.tag.TagRead;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** @noinspection JavascriptInterface*/
public class UhfWebApiBridge {
    private final static String TAG = "UhfWebApiBridge";

    private final Webview webview;
    /**
     * Index into state.records of the first record not yet reported; reportNewTags advances it,
     * and startInventory sets it back to 0.
     */
    private int lastTagNum = 0;
    /**
     * Upper-case hex prefixes; null means no filtering.
     */
    private String[] filters = null;

    private DeviceState state;
    /**
     * mode, reading and inventoryStarted are written by setMode, start and stop and read by the
     * poll loop, and WebView runs JavaScript interface calls on its own thread, so they are
     * volatile to keep writes visible across threads.
     */
    volatile private boolean reading = false;
    private volatile boolean inventoryStarted = false;
    volatile private ScanMode mode = ScanMode.INVENTORY;
    private AppState reader = null;

    private InventoryListener listener = null;
    /**
     * A Handler built with no arguments binds to the constructing thread's Looper, so every poll
     * runs on that thread.
     */
    private Handler poller = new Handler();
    /**
     * One self-reposting poll step. In READ mode it ends the chain once reading is false and
     * otherwise repeats every 40 ms. In the other modes it checks no flag and repeats every 150
     * ms, so only removeCallbacks in stopInventory ends it.
     */
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (mode == ScanMode.READ){
                if (!reading) { // Stopped
                    return;
                }
                // Read 6 words from memory bank 2, starting at word 0
                reader.getSerialLink().readTag(reader.getConfig().readerId, (byte) 2, (byte) 0,(byte) 6, null);
                poller.postDelayed(this, 40);
            } else {
                reader.runLoopInventory();
                reportNewTags();
                poller.postDelayed(this, 150);
            }
        }
    };

    public UhfWebApiBridge(Webview webview) {
        this.webview = webview;
        // Asks the reader for its output power at once. A NullPointerException anywhere in the
        // chain leaves reader null, which start, getOutputPower and setOutputPower test before
        // touching the link.
        try {
            reader = AppState.getInstance();
            state = reader.getDeviceState();
            Config config = reader.getConfig();
            reader.getSerialLink().getOutputPower(config.readerId);
        } catch (NullPointerException e) {
            Log.e(TAG, "Error: " + e.getLocalizedMessage());
            reader = null; // no reader link: the bridge answers as without a reader
        }
    }

    /**
     * Resets counters and the session before setting inventoryStarted and lastTagNum, so reporting
     * starts from an empty record list at index 0.
     */
    private void startInventory() {
        Log.d("WebAPI", String.format("startInventory start - StartedInventory: %s; lastTagNum = %d; buf size = %d",
                this.inventoryStarted ? "Started" : "Stopped", this.lastTagNum, this.state.records.size()));

        if (this.inventoryStarted) {
            return;
        }
        this.state.resetCounters();
        this.state.antennas.add((byte) 0);
        this.refreshSession();
        this.inventoryStarted = true;
        this.lastTagNum = 0;

        Log.d("WebAPI", String.format("startInventory start_2 - StartedInventory: %s; lastTagNum = %d; buf size = %d",
                this.inventoryStarted ? "Started" : "Stopped", this.lastTagNum, this.state.records.size()));

        if (this.state.antennas.size() <= 0) {
            Log.e("WebAPI", "startInventory - Antenna is empty");
            return;
        }

        this.state.locked = true;
        this.state.repeat = 3;
        this.state.active = false;

        Log.d("WebAPI","startInventory - invoke clearInventoryTotal()");
        // Totals are cleared and the running flag set before the first inventory round, which runs
        // at once rather than waiting the first 150 ms of the poll.
        reader.clearInventoryTotal();
        reader.setInventoryRunning(true);
        Log.d("WebAPI","startInventory - invoke runLoopInventory()");
        reader.runLoopInventory();

        Log.d("WebAPI","startInventory - set Callbacks");
        // Removing pending callbacks first keeps a single poll chain even if one was already
        // queued.
        poller.removeCallbacks(pollRunnable);
        poller.postDelayed(pollRunnable, 150);
    }

    /**
     * Clears the flag first, so a poll that is already queued finds reportNewTags returning early,
     * then cancels the poll and resets state and totals.
     */
    private void stopInventory() {
        Log.d("WebAPI", "stopInventory");
        this.inventoryStarted = false;

        reader.setInventoryRunning(false);
        this.state.resetCounters();
        poller.removeCallbacks(pollRunnable);
        this.state.active = false;
        reader.clearInventoryTotal();
        this.refreshSession();
        this.state.antennas.add((byte) 0);
        if (this.state.antennas.size() <= 0) {
            Log.e("WebAPI", "antenna is empty");
        }
    }

    @JavascriptInterface
    public boolean deleteZip() {
        webview.saveOfflineUrl(null);
        File zip = webview.extractZipFile();
        if (zip.exists()) {
            return zip.delete();
        } else {
            return false;
        }
    }

    @JavascriptInterface
    public boolean downloadZip(String url) {
        try {
            URL fullUrl = new URL(url);
            final URI uri = fullUrl.toURI();
            // Only URLs whose path extension is ".zip" are taken; anything else, or a malformed
            // URL, returns false.
            if (!".zip".equals(FileUtils.getFileExtension(fullUrl.getPath()))) {
                return false;
            }
            // The WebView's cookie for this URI is sent with the request.
            String cookie = webview.getCookie(uri);
            ZipDownloadTask downloadTask = new ZipDownloadTask(webview.getCacheDir(), cookie, webview.extractZipFile());
            downloadTask.setCallback(new DownloadCallback() {
                @Override
                public void onDownloaded() {
                    webview.saveOfflineUrl(uri);
                }
            });
            downloadTask.execute(fullUrl);
            // True means the download was scheduled, not that it finished.
            return true;
        } catch (Exception e) {
            Log.e(TAG, "downloadZip: " + e.getMessage());
            return false;
        }
    }

    public ScanMode getMode() {
        return this.mode;
    }

    @JavascriptInterface
    public String getMacAddr() {
        return MacAddressProvider.getMacAddress();
    }

    @JavascriptInterface
    public int getOutputPower() {
        if(reader == null)
            return -1;
        Config config = reader.getConfig();
        // Sends a power query, then answers from config.outputPower as it stands. The first byte
        // is read as unsigned, so byte -1 gives 255; -1 means no reader or no stored value.
        reader.getSerialLink().getOutputPower(config.readerId);
        if(config.outputPower != null && config.outputPower.length != 0)
            return config.outputPower[0] & 0xFF;
        else
            return -1;
    }

    /**
     * True when no filters are set or the EPC is null or empty; otherwise the EPC must start with
     * one of the filters. The EPC is compared as given, so "E200" matches "E2001234" but not
     * "e2001234" or "3000E200".
     */
    public boolean matchesFilter(String epc) {
        if (this.filters == null || this.filters.length == 0 || epc == null || epc.length() == 0) {
            return true;
        }

        for (String filter: this.filters) {
            if (filter != null && epc.startsWith(filter)) {
                return true;
            }
        }

        return false;
    }

    public boolean hasFilters() {
        return this.filters != null && this.filters.length > 0;
    }

    public interface InventoryListener {
        void onTagsReceived(TagRead[] tag);
    }

    public interface ScanListener {
    }

    public enum ScanMode {
        INVENTORY,
        SEARCH,
        READ
    }

    /**
     * Copies only the records added since the last call. With 10 records and lastTagNum 7 it
     * builds an array of 3 from records 7 to 9 and sets lastTagNum to 10. In SEARCH mode the index
     * still advances but the listener is not called, so those tags are never forwarded later.
     */
    public void reportNewTags()
    {
        if(!this.inventoryStarted) {
            return;
        }
        if(this.state.records.isEmpty() || this.state.records.size() == this.lastTagNum) {
            return;
        }

        TagRead[] tagList = new TagRead[this.state.records.size() - this.lastTagNum];

        for(int i = this.lastTagNum; i < this.state.records.size(); i++) {
            tagList[i - this.lastTagNum] = new TagRead(this.state.records.get(i));
        }

        this.lastTagNum = this.state.records.size();

        if (this.mode == ScanMode.SEARCH) {
            return;
        }

        if (listener != null) {
            listener.onTagsReceived(tagList);
        }
    }

    public void refreshSession() {
        Log.d("WebAPI", "refresh() start");
        this.state.resetAll();
    }

    @JavascriptInterface
    public boolean select2DScaner() {
        Log.i(TAG, "select2DScaner: invoked");
        return webview.setScanMode(Webview.MODE_SCAN_QR);
    }

    @JavascriptInterface
    public boolean selectUHF() {
        Log.i(TAG, "selectUHF: invoked");
        return webview.setScanMode(Webview.MODE_SCAN_UHF);
    }

    @JavascriptInterface
    public void setFilter(String filter) {
        Log.i(TAG, "setFilter: " + filter);
        if (filter == null) {
            this.filters = null;
            return;
        }

        // Upper-cases the input and removes every non-hex character; "e2-00 x1" becomes "E2001".
        // Input with nothing left clears the filters instead of keeping the old ones.
        String validValue = filter.toUpperCase().replaceAll("[^0-9A-F]", "");
        if (validValue.length() == 0) {
            Log.w(TAG, "setFilter - invalid filter value ignored!");
            this.filters = null;
            return;
        }

        this.filters = new String[] { validValue };
    }

    @JavascriptInterface
    public void setFilters(String[] filters) {
        Log.i(TAG, "setFilters: [" + Arrays.toString(filters) + "]");
        if (filters == null) {
            this.filters = null;
            return;
        }

        List<String> temp = new ArrayList<>(filters.length);
        for (String filter: filters) {
            if (filter != null) {
                String validValue = filter.toUpperCase().replaceAll("[^0-9A-F]", "");
                if (validValue.length() > 0) {
                    temp.add(validValue);
                }
            }
        }

        if (temp.size() == 0) {
            Log.w(TAG, "setFilters - invalid filter values ignored!");
            this.filters = null;
            return;
        }

        this.filters = temp.toArray(new String[0]);
    }

    public void setListener(InventoryListener listener) {
        this.listener = listener;
    }

    public void setScanListener(ScanListener listener) {
    }

    @JavascriptInterface
    public boolean setMode(String mode) {
        Log.i(TAG, "setMode: "+this.mode);
        ScanMode newValue;
        if(this.inventoryStarted || this.reading) {
            return false;
        }
        try {
            newValue = ScanMode.valueOf(mode);
        } catch (IllegalArgumentException e) {
            return false;
        }
        this.mode = newValue;
        return true;
    }

    /**
     * Sets the mode with no running check, unlike the JavaScript version.
     */
    public void setMode(ScanMode mode) {
        this.mode = mode;
    }

    @JavascriptInterface
    public boolean setOutputPower(int power) {
        Log.i(TAG, "setOutputPower: "+power);
        if(reader == null)
            return false;
        byte value = 0;
        if(power >= 0) {
            value = power > 33 ? 33 : (byte)power;
        }
        Config config = reader.getConfig();
        reader.getSerialLink().setOutputPower(config.readerId, value);
        return true;
    }

    /**
     * False when there is no reader or the chosen loop is already running. READ mode clears the
     * WebView tag buffer and starts polling after 40 ms; SEARCH clears the buffer, and INVENTORY
     * does not, before startInventory.
     */
    public boolean start() {
        if (reader == null) {
            return false;
        }
        if (this.mode == ScanMode.READ) {
            if (!this.reading) {
                this.webview.clearTagBuffer();
                this.reading = true;

                poller.removeCallbacks(pollRunnable);
                poller.postDelayed(pollRunnable, 40);
                return true;
            }
        } else {
            if(!this.inventoryStarted) {
                if (this.mode == ScanMode.SEARCH) this.webview.clearTagBuffer();
                this.startInventory();
                return true;
            }
        }

        return false;
    }

    /**
     * Mirrors start: READ flushes the WebView tags and cancels the poll. The inventory modes stop
     * and reset the session, and SEARCH also flushes. False when nothing of the current mode was
     * running.
     */
    public boolean stop() {
        if (this.mode == ScanMode.READ) {
            if (reading) {
                reading = false;
                this.webview.flushTags();

                poller.removeCallbacks(pollRunnable);
                return true;
            }
        } else {
            if(this.inventoryStarted) {
                this.stopInventory();
                this.refreshSession();
                if (this.mode == ScanMode.SEARCH) this.webview.flushTags();
                return true;
            }
        }
        return false;
    }

    @JavascriptInterface
    public boolean takePhoto() {
        return webview.tryAcquireChooser();
    }

    /** @noinspection SameParameterValue*/
    private interface DownloadCallback {
        void onDownloaded();
    }

    private static class ZipDownloadTask extends AsyncTask<URL, Integer, String> {
        private final String cookie;
        private final File cacheDir;
        private final File outputFile;
        private DownloadCallback callback = null;

        public ZipDownloadTask(File cacheDir, String cookie, File output) {
            this.cookie = cookie;
            this.cacheDir = cacheDir;
            this.outputFile = output;
        }

        /**
         * Downloads into a temp file in cacheDir, checks its first four bytes against ZIP_MAGIC,
         * copies it over outputFile, and deletes the temp file. Any exception or a failed check
         * cancels the task, so onPostExecute and the callback do not run.
         */
        @Override
        protected String doInBackground(URL... sUrl) {
            if (this.isCancelled()) return null;

            try {
                URLConnection connection = sUrl[0].openConnection();
                connection.setRequestProperty("Cookie", this.cookie);
                connection.connect();

                // The temp file keeps a partial or wrong download away from outputFile until the
                // check passes.
                File tempFile = File.createTempFile("offline-", ".zip", cacheDir);

                try (InputStream input = new BufferedInputStream(connection.getInputStream(), 8192);
                     OutputStream output = new FileOutputStream(tempFile)) {
                    byte data[] = new byte[4096];

                    int count;
                    while ((count = input.read(data)) > 0) {
                        output.write(data, 0, count);
                    }
                    output.flush();
                    Log.i(TAG, "File has been downloaded to " + tempFile);
                }

                byte[] ZIP_MAGIC = new byte[] { 0x50, 0x4B, 0x03, 0x04 };
                byte[] header = new byte[4];
                Arrays.fill(header, (byte)0);
                try (FileInputStream fis = new FileInputStream(tempFile)) {
                    DataInputStream dis = new DataInputStream(fis);
                    // EOF is ignored so that a file shorter than four bytes reaches the comparison
                    // instead of the outer catch.
                    try {
                        dis.readFully(header);
                    } catch (EOFException ignore) {}
                    dis.close();
                }

                boolean correct = true;
                for (int i = 0; i < 4; i++) {
                    if (ZIP_MAGIC[i] != header[i]) {
                        Log.w(TAG, "DownloadFileTask#doInBackground: wrong ZIP magic");
                        correct = false;
                        break;
                    }
                }

                // A rejected file is deleted and outputFile is left as it was.
                if (!correct) {
                    tempFile.delete();
                    this.cancel(true); // no archive: nothing is saved as the offline copy
                    return null;
                }

                // The old archive is deleted only after the new one has passed the check; the data
                // then moves by copy, and the temp file is deleted after the copy succeeds.
                outputFile.delete();
                try (InputStream is = new FileInputStream(tempFile);
                     OutputStream output = new FileOutputStream(outputFile)) {
                    byte data[] = new byte[4096];

                    int count;
                    while ((count = is.read(data)) > 0) {
                        output.write(data, 0, count);
                    }
                    output.flush();
                }

                Log.i(TAG, "DownloadFileTask#doInBackground: ZIP moved to " + outputFile);

                tempFile.delete();
            } catch (Exception e) {
                Log.e(TAG, "DownloadFileTask#doInBackground: " + e.getMessage());
                this.cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            if (this.callback != null) this.callback.onDownloaded();
        }

        /**
         * Returns this so the call can be chained; it must be set before execute for onPostExecute
         * to see it.
         */
        public ZipDownloadTask setCallback(DownloadCallback callback) {
            this.callback = callback;
            return this;
        }
    }
}
