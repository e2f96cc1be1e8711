/*
 * Base activity that applies the saved UI language and reacts to the close-system-dialogs
 * broadcast. onCreate reads the stored code, default "ru", and setLanguage applies it and saves it
 * again. A HomeKeyReceiver is created in onStart, registered in onResume and unregistered in
 * onPause. On the "recentapps" reason it calls ModuleManager.a().d(false) and sets
 * recentAppsPressed, which makes later onStart calls pass true to d.
 */
package app.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import com.nativec.tools.ModuleManager;

import java.util.Locale;

public class LanguageActivity extends Activity {
	   protected boolean recentAppsPressed = false;

	   protected void setLanguage(final String language) {
	      final Resources resources = getResources();
	      final Configuration config = resources.getConfiguration();
	      final DisplayMetrics dm = resources.getDisplayMetrics();
	      // Codes other than "en" and "ru" fall through to Simplified Chinese.
	      if (language.equals("en")) {
	         config.locale = Locale.ENGLISH;
	      } else if (language.equals("ru")) {
	         config.locale = new Locale("ru", "RU");
	      } else {
	         config.locale = Locale.SIMPLIFIED_CHINESE;
	      }
	      resources.updateConfiguration(config, dm);
	      PreferenceHelper.saveString("language", language);
	   }

	   @Override
	   protected void onCreate(final Bundle savedInstanceState) {
	      super.onCreate(savedInstanceState);
	      // init must run before getString, since PreferenceHelper reads a static field that stays
	      // null until init sets it.
	      PreferenceHelper.init(this);
	      final String language = PreferenceHelper.getString("language", "ru");
	      setLanguage(language);
	   }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the menu key; other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU)
			return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (receiverRegistered) {
			try {
				// unregisterReceiver throws IllegalArgumentException for a receiver that is not
				// registered; that is ignored and the flag is still cleared.
				unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
				// ignore
			}
			receiverRegistered = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!receiverRegistered) {
			registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
			receiverRegistered = true;
		}
	}

	private HomeKeyReceiver receiver;
	private boolean receiverRegistered;

	@Override
	protected void onStart() {
		super.onStart();
		// Replacing the receiver here leaves no registration behind, because onPause has already
		// unregistered the old one.
		receiver = new HomeKeyReceiver();
		if (recentAppsPressed) {
			ModuleManager.a().d(true);
		}
	}

	private class HomeKeyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra("reason");
				if (reason != null) {
					if (!reason.equals("homekey")) {
						if (reason.equals("recentapps")) {
							ModuleManager.a().d(false);
							recentAppsPressed = true;
						}
					}
				}
			}
		}
	}

}
