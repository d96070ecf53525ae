/*
 * Wraps one private SharedPreferences file and a few platform queries in static calls, so every
 * screen reads and writes its settings under the same keys. The getters fall back to null, false
 * or 0 for an absent key, and hasKey tells an absent key apart from a stored default. Every writer
 * uses commit, which writes synchronously, so the value is on disk when the call returns.
 */
package com.obsavia.pocketkorea.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;

/**
 * Static helpers shared by the screens: stored settings and flags (one preferences file), the
 * network type, free space, the storage root, the bold font and the app version.
 */
public class AppUtils {

	/**
	 * Name of the single preferences file; changing it makes every stored setting, the login key
	 * included, look absent.
	 */
	private static final String PREF_NAME = "pocketkorea";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	// 저장된 문자열, 없으면 null
	public static String getString(Context context, String key) {
		return prefs(context).getString(key, null);
	}

	public static void putString(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).commit();
	}

	// 저장된 boolean, 없으면 false
	public static boolean getBoolean(Context context, String key) {
		return prefs(context).getBoolean(key, false);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).commit();
	}

	/**
	 * Returns 0 for an absent key, so check hasKey when 0 is also a meaningful stored value.
	 */
	public static int getInt(Context context, String key) {
		return prefs(context).getInt(key, 0);
	}

	public static void putInt(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).commit();
	}

	public static boolean hasKey(Context context, String key) {
		return prefs(context).contains(key);
	}

	public static void removeKey(Context context, String key) {
		prefs(context).edit().remove(key).commit();
	}

	/**
	 * -1 without a connection, 1 on Wi-Fi, 0 on any other network.
	 */
	public static int getNetworkType(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service is treated the same as having no network.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return -1;
		// Example: a connected mobile network gives 0 and a connected Wi-Fi network gives 1.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 0;
	}

	// 해당 경로의 사용 가능한 바이트 수
	public static long getFreeSpace(String path) {
		// getUsableSpace returns 0 for a path that does not name an existing file or partition, so
		// a wrong path reads as a full disk.
		return new File(path).getUsableSpace();
	}

	public static String getDefaultStoragePath(Context context) {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static Typeface getTypeface(Context context, String fontName) {
		return Typeface.createFromAsset(context.getAssets(), fontName);
	}

	/**
	 * The app's version code, -1 when it can't be read.
	 */
	public static int getAppLoginVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}
}
