/*
 * Turns on remote debugging for every WebView of the process, not only the given activity's, and
 * logs that activity's class name.
 */
package sdk.debug.trace;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

/** Debug tracing of the web screens: their WebViews become open to the remote debugging tools. */
public class Tracer {
    public static void attach(Activity activity) {
        WebView.setWebContentsDebuggingEnabled(true);
        Log.i("Tracer", "tracing " + activity.getLocalClassName());
    }
}
