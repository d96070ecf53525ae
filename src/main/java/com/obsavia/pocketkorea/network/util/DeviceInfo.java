/*
 * Gives ServiceClient the device's Android id and the app's version name as strings, and turns a
 * missing id or an unreadable package into an empty string instead of a null or an exception.
 */
package com.obsavia.pocketkorea.network.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

/**
 * Device and app facts sent with ServiceClient's requests.
 */
public class DeviceInfo {

	public static String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
