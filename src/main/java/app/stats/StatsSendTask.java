/*
 * Sends a one-off statistics request on a background thread. The vendor is the host of the web_url
 * setting, or "default" when that setting is absent, and the device id is the MAC address. Both go
 * into the path of a PUT request with an empty body. Every failure, from a malformed URL to a
 * timeout, is only logged.
 */
package app.stats;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

public class StatsSendTask extends AsyncTask<Context, Void, Void> {

    @Override
    protected Void doInBackground(Context... params) {
        try {
            Context context = params[0];
            String webUrl = SettingsReader.getString(context, "web_url", null);
            String vendor = webUrl == null ? "default" : new URL(webUrl).getHost();
            String deviceId = MacAddressProvider.getMacAddress();

            URI baseUri = new URI("https://stats.example/");
            // A reference starting with "/" replaces the base path, so the request path becomes
            // /uhf_web_stats/vendor:<host>/<mac> on the base host.
            URI uri = baseUri.resolve(String.format("/uhf_web_stats/vendor:%s/%s", vendor, deviceId));
            HttpURLConnection con = (HttpURLConnection) uri.toURL().openConnection();

            con.setDoOutput(true);
            con.setRequestMethod("PUT");
            String userAgent = String.format("uhf_web/%s", "2.6.1");
            con.setRequestProperty("User-Agent", userAgent);
            con.setReadTimeout(1000);
            con.setConnectTimeout(1000);

            try (
                    OutputStreamWriter writer = new OutputStreamWriter(con.getOutputStream());
            ) {
                writer.write("");
            }
            // Reading the response makes HttpURLConnection complete the request; the stream is
            // closed at once because the reply is not used.
            con.getInputStream().close();
            con.disconnect();

        } catch (Exception ex) {
            Log.e("SendStatsTask", "Error in send", ex);
        }
        return null;
    }

}
