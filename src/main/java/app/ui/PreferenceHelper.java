/*
 * Static wrapper around the default SharedPreferences. init must be called before any read or
 * write, since every other method uses the prefs field it sets.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceHelper 
{
	private static SharedPreferences prefs;

	private static SharedPreferences.Editor editor;

	public static void saveBoolean(String key, boolean val)
	{
		editor = prefs.edit();
		editor.putBoolean(key, val);
		// commit writes synchronously; its success result is not checked.
		editor.commit();
	}

	public static void saveString(String key, String val)
	{
		editor = prefs.edit();
		editor.putString(key, val);
		editor.commit();
	}

	public static boolean getBoolean(String key, boolean defVal)
	{
		return prefs.getBoolean(key, defVal);
	}

	public static String getString(String key, String defVal)
	{
		return prefs.getString(key, defVal);
	}

	public static void init(Context context)
	{
		// Later calls keep the preferences from the first context.
		if (prefs == null)
		{
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
		}
	}
}
