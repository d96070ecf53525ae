/*
 * Stores four values: an int under "zalriliaToday", plus booleans under "zalriliaToast",
 * "zalriliaInstall" and "zalriliaNotToday". Each value has a setter that commits at once and a
 * getter that falls back to 0 or false when the key was never written. Callers share one object
 * through getInstance, and all logging is gated on AdConfig.debug.
 */
package com.zalrilia.info.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.zalrilia.info.AdConfig;

/**
 * Singleton over the "ZALRILIA_S" preferences file. If the file could not be opened, every setter
 * does nothing and every getter returns its default.
 */
public class ZalriLiaPref {

	/**
	 * Created lazily by getInstance and kept until the process ends. Only the first caller's
	 * context is used, and later contexts are ignored.
	 */
	private static ZalriLiaPref instance = null;

	private Context context;
	private SharedPreferences prefs;

	private ZalriLiaPref(Context context) {
		this.context = context;
		// With a null context, prefs stays null. Because the instance is cached, that no-op object
		// is then returned on every later call too.
		if(context != null) {
			int mode = 0;
			// SDK above 10 means API 11 or later, where MODE_MULTI_PROCESS exists and rereads the
			// file for other processes. Otherwise mode 0 is used, which is MODE_PRIVATE.
			if(Build.VERSION.SDK_INT > 10) mode = Context.MODE_MULTI_PROCESS;
			try {
				prefs = context.getSharedPreferences("ZALRILIA_S", mode);
            } catch(Exception e) {
            	e.printStackTrace();
            }
		}
	}

	public static ZalriLiaPref getInstance(Context context) {
		// This check-then-create has no locking; whichever call gets here first decides the
		// context.
		if(instance == null) {
			instance = new ZalriLiaPref(context);

			if(AdConfig.debug) Log.i("ZalriLia", "new ZalriLiaPref() is called");
		}
		return instance;
	}	

	public void setToday(int value) {

		if(prefs == null) {
			if(AdConfig.debug) Log.i("ZalriLia", "sharedPreferences is null ");
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();

		if(editor == null) {
			if(AdConfig.debug) Log.i("ZalriLia", "editor is null ");
			return;
		}

		editor.putInt("zalriliaToday", value);
		// commit writes to storage synchronously before returning, so a getter called right after
		// sees the new value.
		editor.commit();

		if(AdConfig.debug) Log.i("ZalriLia", "addToday is ok value = " + value);
	}

	public void setShowToast(boolean value) {

		if(prefs == null) {
			if(AdConfig.debug) Log.i("ZalriLia", "sharedPreferences is null ");
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();

		if(editor == null) {
			if(AdConfig.debug) Log.i("ZalriLia", "editor is null ");
			return;
		}

		editor.putBoolean("zalriliaToast", value);
		editor.commit();

		if(AdConfig.debug) Log.i("ZalriLia", "setShowToast is ok value = " + value);
	}

	public boolean getShowToast() {
		boolean value = false;

		if(prefs == null) {
			if(AdConfig.debug) Log.i("ZalriLia", "sharedPreferences is null");
			return value;
		}

		// Returns false when the key is absent, which matches the fallback used when prefs is
		// null.
		value = prefs.getBoolean("zalriliaToast", false);

		if(AdConfig.debug) Log.i("ZalriLia", "getShowToast is ok value = " + value);

		return value;
	}

	public void setAppInstall(boolean value) {

		if(prefs == null) {
			if(AdConfig.debug) Log.i("ZalriLia", "sharedPreferences is null ");
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();

		if(editor == null) {
			if(AdConfig.debug) Log.i("ZalriLia", "editor is null ");
			return;
		}

		editor.putBoolean("zalriliaInstall", value);
		editor.commit();

		if(AdConfig.debug) Log.i("ZalriLia", "setAppInstall is ok value = " + value);
	}

	public boolean getAppInstall() {
		boolean value = false;

		if(prefs == null) {
			if(AdConfig.debug) Log.i("ZalriLia", "sharedPreferences is null");
			return value;
		}

		value = prefs.getBoolean("zalriliaInstall", false);

		if(AdConfig.debug) Log.i("ZalriLia", "getAppInstall is ok value = " + value);

		return value;
	}


	public void setNotToday(boolean value) {

		if(prefs == null) {
			if(AdConfig.debug) Log.i("ZalriLia", "sharedPreferences is null ");
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();

		if(editor == null) {
			if(AdConfig.debug) Log.i("ZalriLia", "editor is null ");
			return;
		}

		editor.putBoolean("zalriliaNotToday", value);
		editor.commit();

		if(AdConfig.debug) Log.i("ZalriLia", "setShowToday is ok value = " + value);
	}

	public boolean getNotToday() {
		boolean value = false;

		if(prefs == null) {
			if(AdConfig.debug) Log.i("ZalriLia", "sharedPreferences is null");
			return value;
		}

		value = prefs.getBoolean("zalriliaNotToday", false);

		if(AdConfig.debug) Log.i("ZalriLia", "getShowToday is ok value = " + value);

		return value;
	}

	public int getToday() {
		int value = 0;

		if(prefs == null) {
			if(AdConfig.debug) Log.i("ZalriLia", "sharedPreferences is null");
			return value;
		}

		// Gives 0 both when the key was never set and when setToday stored 0; the two cases look
		// the same to callers.
		value = prefs.getInt("zalriliaToday", 0);

		if(AdConfig.debug) Log.i("ZalriLia", "getShowToday is ok value = " + value);

		return value;
	}

}
