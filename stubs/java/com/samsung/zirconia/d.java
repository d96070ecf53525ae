/*
 * Stand-in for the Samsung licence checker (obfuscated name com.samsung.zirconia.d), which asks a
 * licence server that can't be had here. This stand-in always refuses: a check always ends in the
 * listener's b() (licence invalid).
 */
package com.samsung.zirconia;

import android.app.Activity;

public class d {
	private b listener;

	public d(Activity activity) {
	}

	public void a(b listener) {
		this.listener = listener;
	}

	/** Runs the check. */
	public void a(boolean arg0, boolean arg1) {
		if (listener != null) {
			listener.b();
		}
	}
}
