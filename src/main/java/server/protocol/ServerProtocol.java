/*
 * Sends device readings to a server as JSON POSTs. The constructor builds the device description
 * once. openSession posts it and keeps the whole answer body as the session id, and sendReadings
 * wraps readings with that id. Both go through post, which resolves the path against the saved web
 * URL and blocks its caller until a worker thread finishes the request.
 */
package server.protocol;

import android.content.Context;
import android.util.Log;

import com.daltavel.uhf.UHFApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import otl.uhf.R;

/**
 * Reports card readings to the web site's server, at the origin of the saved web URL setting:
 * POST /session with the device's description answers a session id, POST /readings sends the
 * readings under it. Without a saved web URL nothing is sent.
 */
public class ServerProtocol {
    private static final String TAG = "ServerProtocol";

    /**
     * Built once in the constructor and sent unchanged by every openSession.
     */
    private final JSONObject device = new JSONObject();
    private String session = null;

    public ServerProtocol(String platform, String version, String device, String firmware, String serial, String mac) {
        try {
            this.device.put("platform", platform);
            this.device.put("version", version);
            this.device.put("device", device);
            this.device.put("firmware", firmware);
            this.device.put("serial", serial);
            this.device.put("mac", mac);
        } catch (JSONException e) {
            // A failed put is only logged, so the description may lack fields.
            Log.e(TAG, e.getMessage());
        }
    }

    public boolean openSession() {
        // A failed post sets session back to null, so sendReadings refuses until a session opens
        // again.
        session = post("/session", device.toString());
        return session != null;
    }

    public boolean sendReadings(JSONArray readings) {
        // No session means no request and false.
        if (session == null) return false;
        try {
            JSONObject body = new JSONObject();
            body.put("session", session);
            body.put("readings", readings);
            return post("/readings", body.toString()) != null;
        } catch (JSONException e) {
            return false;
        }
    }

    /** The answer's body, or null when there is no saved web URL, no server or no 200. */
    private String post(final String path, final String body) {
        Context context = UHFApplication.getAppContext();
        if (context == null) return null;
        final String webUrl = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE)
                .getString(context.getString(R.string.saved_web_url_key), null);
        if (webUrl == null) return null;

        // A one-element array lets the worker thread hand back its result; join makes that write
        // visible here.
        final String[] answer = new String[1];
        // The callers run on the UI thread, where Android allows no network: the request runs on
        // its own thread and is waited for.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The absolute path replaces the saved URL's path. A saved URL whose path is
                    // /a/b gives /session on the same scheme, host and port.
                    HttpURLConnection con = (HttpURLConnection) new URL(new URL(webUrl), path).openConnection();
                    // Each timeout is 3 s, and the calling thread waits through both.
                    con.setConnectTimeout(3000);
                    con.setReadTimeout(3000);
                    con.setDoOutput(true);
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = con.getOutputStream()) {
                        out.write(body.getBytes("UTF-8"));
                    }
                    // Any status but 200 leaves the answer null.
                    if (con.getResponseCode() != HttpURLConnection.HTTP_OK) return;
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    try (InputStream in = con.getInputStream()) {
                        byte[] buffer = new byte[1024];
                        int n;
                        while ((n = in.read(buffer)) != -1) data.write(buffer, 0, n);
                    }
                    answer[0] = data.toString("UTF-8");
                } catch (Exception e) {
                    Log.w(TAG, path + ": " + e);
                }
            }
        });
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            // The request thread is not stopped; its result is dropped.
            return null;
        }
        return answer[0];
    }
}
