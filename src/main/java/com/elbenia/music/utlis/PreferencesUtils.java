/*
 * Reads and writes string and boolean settings in a single private preferences file, reached
 * through the application instance. It also formats times and JSON values for display. Writes use
 * commit, so the value is on disk when the call returns.
 */
package com.elbenia.music.utlis;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.elbenia.music.application.MyApplication;

import org.json.JSONObject;

/**
 * The app's one preferences file, and small formatting helpers.
 */
public class PreferencesUtils {
	private static final String NAME = "elbenia";

	private static SharedPreferences getSharePre() {
		return MyApplication.instance().getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static String getSharePreStr(String key) {
		// A key that was never stored reads as "", so callers cannot tell it apart from a stored
		// empty string.
		return getSharePre().getString(key, "");
	}

	public static boolean getSharePreBoolean(String key) {
		return getSharePre().getBoolean(key, false);
	}

	public static void putSharePre(String key, String value) {
		getSharePre().edit().putString(key, value).commit();
	}

	public static void putSharePre(String key, boolean value) {
		getSharePre().edit().putBoolean(key, value).commit();
	}

	/**
	 * Counts whole seconds and does not wrap minutes at an hour. For example, 125900 ms is 125 s
	 * and shows as "02:05", while 3725000 ms shows as "62:05".
	 */
	public static String formatLongTime(long ms) {
		long seconds = ms / 1000;
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * The value as a string, "" when the key is missing or null.
	 */
	public static String isNull(JSONObject json, String key) {
		return json.isNull(key) ? "" : json.optString(key);
	}

	public static void showMsg(String text) {
		Toast.makeText(MyApplication.instance(), text, Toast.LENGTH_SHORT).show();
	}
}
