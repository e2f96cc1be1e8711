/*
 * The Application object, which every other class reaches through a static instance. It records
 * the screens that register, so that onTerminate can finish them. It connects the reader only
 * while AppState has no link, and it passes log lines on as local broadcasts that the pages feed
 * into their LogList.
 */
package com.daltavel.uhf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import app.reader.state.AppState;
import app.ui.LanguageActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: keeps the screens it opened, so that exit can close them, and connects the
 * reader for the first screen that asks.
 */
public class UHFApplication extends Application {
	/**
	 * Set in onCreate; static callers that run before it get null.
	 */
	private static UHFApplication instance;
	private final List<Activity> activities = new ArrayList<Activity>();

	public static UHFApplication getInstance() {
		return instance;
	}

	public static Context getAppContext() {
		// Returns null instead of throwing when the application has not been created yet.
		return instance == null ? null : instance.getApplicationContext();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	/**
	 * Opens the reader's port unless a link is already there.
	 */
	public void init(LanguageActivity activity) {
		if (AppState.getInstance().getSerialLink() == null) {
			// Creating the connector is all that happens here; the link check stops a second
			// screen from starting another connection.
			new SerialPortConnector(null, activity);
		}
	}

	public void addActivity(Activity activity) {
		// Skips duplicates, so a screen that registers twice is finished only once.
		if (!activities.contains(activity)) {
			activities.add(activity);
		}
	}

	@Override
	public void onTerminate() {
		for (Activity activity : activities) {
			activity.finish();
		}
		activities.clear();
		super.onTerminate();
	}

	public void writeLog(String log, int type) {
		// Every page that registers for this action gets each line, and type 0x10 is shown as a
		// success.
		Intent intent = new Intent("com.reader.helper.writeLog");
		intent.putExtra("log", log);
		intent.putExtra("type", type);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
