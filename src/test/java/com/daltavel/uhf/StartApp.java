/*
 * Runs the app as one scenario that prints to standard output instead of asserting. Two PtyPairs
 * carry the reader and the 2D scanner, uhf.ports names both, a WebServer serves a one-page site
 * whose URL is saved in the preferences, and a local broadcast receiver echoes the reader link's
 * log and data lines. After the first activity, each click listed in start.click either opens the
 * activity it started or reprints the current screen. open and show both settle first, so the
 * reader threads can answer and the main looper can run what they posted. printed and logsShown
 * are static, so the receiver and show share them across screens.
 */
package com.daltavel.uhf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import scanner.ScannerController;
import standin.PtyPair;
import standin.Scanner2D;
import standin.UhfReaderModule;
import standin.WebServer;

/**
 * The start, run by start.sh (not part of the test suite): the app under Robolectric with the
 * stand-in reader and 2D scanner on socat pty pairs that PortScanner lists, and the stand-in web
 * site that the web URL setting points at. It opens the activity
 * start.activity, clicks the views named in start.click (ids, split by ','), following each screen
 * they open, and prints what the screens show and what the reader link did. Where a screen holds the
 * web page's bridge, it plays the page: selects the 2D scanner, and the stand-in scanner reads a code.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    /** The reader link's lines printed since the last screen: a repeated one is printed once. */
    private static final Set<String> printed = new HashSet<>();
    /** The app's errors are printed before each screen. */
    private static int logsShown = 0;

    @Test
    public void start() throws Exception
    {
        // Try-with-resources closes both pty pairs even when a step throws.
        try (PtyPair reader = new PtyPair(); PtyPair scanner = new PtyPair())
        {
            // The reader is listed as ttyS4 (rk_serial) and the scanner under
            // ScannerController.PORT_NAME, so each connector finds its own port.
            System.setProperty("uhf.ports", reader.app + "=ttyS4 (rk_serial);" + scanner.app + "=" + ScannerController.PORT_NAME);
            System.out.println("ports: " + System.getProperty("uhf.ports") + " (stand-in reader; stand-in 2D scanner)");
            UhfReaderModule module = new UhfReaderModule(new FileInputStream(reader.device), new FileOutputStream(reader.device));
            // Gives the module's inventory rounds one tag to report.
            module.addTag("E2 00 00 17 22 0A 01 23 45 67 89 AB", "3000", 60, "E2 80 11 60 20 00 50 A5 C8 FB 0A 63");
            module.start();
            Context context = RuntimeEnvironment.getApplication();
            // the web URL setting points the app at the stand-in web site on this machine
            File site = Files.createTempDirectory("site").toFile();
            Files.write(new File(site, "index.html").toPath(), "<h1>Site</h1>".getBytes("UTF-8"));
            WebServer server = new WebServer(site);
            // Stored under saved_web_url_key in the Preferences file, which is where the web
            // screen takes its start URL from.
            context.getSharedPreferences("Preferences", 0).edit().putString(context.getString(otl.uhf.R.string.saved_web_url_key), server.getUrl()).commit();
            // Both actions feed one receiver; lines from writeData are marked as received.
            IntentFilter filter = new IntentFilter("com.reader.helper.writeLog");
            filter.addAction("com.reader.helper.writeData");
            LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context c, Intent intent)
                {
                    String line = (intent.getAction().endsWith("writeData") ? "reader link: received " : "reader link: ") + intent.getStringExtra("log");
                    // Set.add returns false for a repeat, so a line already printed since the last
                    // screen is skipped; show clears the set for each new screen.
                    if (printed.add(line)) System.out.println(line);
                }
            }, filter);

            // The class is resolved in com.daltavel.uhf from start.activity, which defaults to
            // WebViewActivity.
            Activity activity = open(new Intent(context, Class.forName("com.daltavel.uhf." + System.getProperty("start.activity", "WebViewActivity"))));
            for (String id : System.getProperty("start.click", "").split(","))
            {
                // Ids are resolved by name in the otl.uhf package; an unset start.click splits
                // into one empty string, which is skipped here like an id that is not on this
                // screen.
                View view = id.isEmpty() ? null : activity.findViewById(activity.getResources().getIdentifier(id, "id", "otl.uhf"));
                if (view == null) continue;
                System.out.println("click: " + id);
                view.performClick();
                // A click that started an activity moves the walk to that screen; otherwise the
                // same screen is settled and printed again.
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next != null) activity = open(next);
                else show(activity);
            }

            View web = activity.findViewById(activity.getResources().getIdentifier("webView1", "id", "otl.uhf"));
            // A bridge is found only when the current screen has a WebView with id webView1 and an
            // interface registered as OtlAndroidApi.
            Object bridge = web instanceof WebView ? shadowOf((WebView) web).getJavascriptInterface("OtlAndroidApi") : null;
            if (bridge != null)
            {
                // Called by reflection because the bridge is held here only as an Object.
                System.out.println("page: OtlAndroidApi.select2DScaner() = " + bridge.getClass().getMethod("select2DScaner").invoke(bridge));
                // The code is written into the scanner pair's device end, which the app reads from
                // the other end as a scan.
                new Scanner2D(new FileOutputStream(scanner.device)).scan("4601234567890");
                settle();
                // Prints the last script the app ran on the page after the scan, if any.
                System.out.println("page: last call " + shadowOf((WebView) web).getLastEvaluatedJavascript());
            }
            activity.finish();
            server.stop();
        }
    }

    private static Activity open(Intent intent) throws Exception
    {
        // Builds the target class of the intent with that intent through setup, then prints its
        // first screen.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        show(activity);
        return activity;
    }

    /** Lets the reader answer, then delivers the broadcasts and posts on the main looper. */
    private static void settle() throws InterruptedException
    {
        // A fixed 700 ms wait for the reader and scanner threads; idle then runs the broadcasts
        // and posts they queued.
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void show(Activity activity) throws InterruptedException
    {
        settle();
        // Starts a new window for dropping repeated reader lines.
        printed.clear();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // logsShown carries on from where the last screen stopped, so each log entry is looked at
        // once, and only entries of level ERROR or higher are printed.
        for (; logsShown < logs.size(); logsShown++)
            if (logs.get(logsShown).type >= Log.ERROR) System.out.println("log: " + logs.get(logsShown).tag + ": " + logs.get(logsShown).msg);
        System.out.println("screen: " + activity.getClass().getSimpleName());
        show(activity.getWindow().getDecorView());
    }

    private static void show(View view)
    {
        // A view that is not visible hides its whole subtree, since the recursion stops here.
        if (view.getVisibility() != View.VISIBLE) return;
        // A WebView is shown by its last loaded URL rather than by text.
        if (view instanceof WebView)
            System.out.println("  web page " + shadowOf((WebView) view).getLastLoadedUrl());
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + view.getClass().getSimpleName() + (view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "")
                    + " \"" + ((TextView) view).getText() + "\"");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                show(((ViewGroup) view).getChildAt(i));
    }
}
