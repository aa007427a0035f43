/*
 * Stand-in for the Cocos2d-x engine's helper: the engine's preferences, its
 * writable path, the native login entry (which only logs here) and exiting.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class Cocos2dxHelper {
	private static final String PREFS_NAME = "Cocos2dxPrefsFile";
	private static Activity sActivity;

	public static void init(Activity activity) {
		sActivity = activity;
	}

	private static SharedPreferences getPreferences() {
		return sActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static void setIntegerForKey(String key, int value) {
		getPreferences().edit().putInt(key, value).commit();
	}

	public static void setStringForKey(String key, String value) {
		getPreferences().edit().putString(key, value).commit();
	}

	public static String getCocos2dxWritablePath() {
		return sActivity.getFilesDir().getAbsolutePath();
	}

	public static String getCocos2dxPackageName() {
		return sActivity.getPackageName();
	}

	/** The native game library's entry; it is not rebuilt, so this logs what it gets. */
	public static void nativeOnLoginResultCallback(String uid, String session, String name) {
		Log.d("cocos2dx", "nativeOnLoginResultCallback uid=" + uid + " session=" + session + " name=" + name);
	}

	public static void exitGame() {
		sActivity.finish();
	}
}
