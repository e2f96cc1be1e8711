/*
 * Launcher-style activity that reads two flags from settings, starts the location service, and
 * connects the serial reader through SerialPortConnector. It then starts MIFARE/NFC reading and
 * wires buttons that open Webview or Setting. The static flags set here are read by other screens.
 * onResume restarts the reader link only if the serial connection succeeded in onCreate.
 */
package com.daltavel.uhf;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import app.serial.SerialLink;
import app.reader.state.AppState;
import app.ui.LanguageActivity;
import app.util.activity.ActivityUtils;

import com.location.LocationService;

import app.stats.SettingsReader;

import otl.uhf.R;

import ru.obnorio.android.mifarecard.MifareCardReader;

public class WebViewActivity extends LanguageActivity {
    /**
     * Joins each element's toString() with the delimiter, adding none after the last. An empty
     * array yields an empty string, and a null element throws a NullPointerException.
     */
    private static String join(String delimiter, Object[] array) {
        StringBuilder builder = new StringBuilder();

        for(int i = 0; i < array.length; i++) {
            builder.append(array[i].toString());

            if (i != array.length - 1)
                builder.append(delimiter);
        }

        return builder.toString();
    }

    /**
     * Static so other screens can read it. Reset from settings on each onCreate; when true, the
     * settings button is hidden and Webview is opened at once.
     */
    public static boolean hideTechMenu = false;

    /** Read from settings.xml beside hideTechMenu; Webview attaches the Tracer when it is set. */
    public static boolean tracingEnabled = false;

	private NfcAdapter nfcAdapter;

	private SerialLink readerConnection;
	private AppState uhfReader;

    private TextView settingsButton;
    private TextView readerStartButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        hideTechMenu = SettingsReader.getBoolean(getBaseContext(), "hide_tech_menu", false);
        tracingEnabled = SettingsReader.getBoolean(getBaseContext(), "tracing_enabled", false);
        // Defaults are applied only when the tech menu is visible.
        if(!hideTechMenu) ActivityUtils.applyDefaults(this);

        startService(new Intent(WebViewActivity.this, LocationService.class));

		setContentView(R.layout.activity_webview);

        SerialPortConnector connector = new SerialPortConnector(savedInstanceState, this);
        if(connector.getSerialPort() == null) {
            Log.e("WVA", "Error of connecting to comport");
        } else {
            try {
                // Reached only when a port was opened, so readerConnection stays null otherwise
                // and onResume skips the reader restart.
                this.uhfReader = AppState.getInstance();
                this.readerConnection = this.uhfReader.getSerialLink();
            } catch (Exception ex) {
                // Returning here also skips NFC setup and both button bindings.
                return;
            }
        }

		try {
			new MifareCardReader(this);
			nfcAdapter = MifareCardReader.getAdapter();
			Thread.yield();
			Log.d("WVA", (nfcAdapter == null ? "NFC activity Adapter is NULL" : "NFC activity started successfully: " + (nfcAdapter.isEnabled() ? "en" : "dis") + "abled"));
            // The NFC check only logs; a disabled adapter is not acted on.
            if(nfcAdapter != null && !nfcAdapter.isEnabled()) {
            }
		} catch (RuntimeException e) {
			Log.e("WVA", "Error of connecting to NFC");
		}

        // openWebview Button Click
        this.readerStartButton = (TextView) findViewById(R.id.buttonReaderStart);
        this.readerStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent myIntent = new Intent(WebViewActivity.this, Webview.class);
                    WebViewActivity.this.startActivity(myIntent);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        });


        // openSettings Button Click
        this.settingsButton = (TextView) findViewById(R.id.buttonSettings);
        // With the tech menu hidden, the settings button is removed and Webview is launched
        // straight from onCreate instead of waiting for a tap.
        if(hideTechMenu) {
            this.settingsButton.setVisibility(View.GONE);
            try {
                Intent myIntent = new Intent(WebViewActivity.this, Webview.class);
                WebViewActivity.this.startActivity(myIntent);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        else this.settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent myIntent = new Intent(WebViewActivity.this, Setting.class);
                    WebViewActivity.this.startActivity(myIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // grantResults is an int[], which cannot be passed as Object[], so each value is converted
        // to a String before join.
        String[] s = new String[grantResults.length];
        for(int i = 0; i < grantResults.length; i++) s[i] = Integer.toString(grantResults[i]);

        Log.i("onRequestPermissions", "requestCode: " + requestCode + ", permissions: [" + join(", ", permissions) + "], grantResults: [" + join(", ", s) + "]");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restarts the reader whenever the activity resumes and the link reports it is no longer
        // alive.
        if(this.readerConnection != null && !this.readerConnection.isReaderAlive()) this.readerConnection.startReader();
    }
}
