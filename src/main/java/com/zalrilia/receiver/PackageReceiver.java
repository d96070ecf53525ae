package com.zalrilia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalrilia.info.AdConfig;
import com.zalrilia.info.AdView;
import com.zalrilia.model.AdItem;

public class PackageReceiver extends BroadcastReceiver {

	private AdView.PackageListener listener;

	public void setListener(AdView.PackageListener listener) {
		this.listener = listener;
	}

	/**
	 * Writes the shared static AdConfig.sourcePackage, so the last call from any receiver wins.
	 */
	public void setPackage(String pack) {
		AdConfig.sourcePackage = pack;
		Log.i("ZalriLia", "ZalriLiaPackageReceiver setMyPack = " + AdConfig.sourcePackage);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (AdConfig.debug) {
			Log.i("ZalriLia", "ZalriLiaPackageReceiver action = " + action);
		}

		// True only for ACTION_PACKAGE_ADDED. Removals and every other action report false.
		boolean packageAdded = false;
		if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {// 패키지설치 true
			packageAdded = true;
		}

		if (AdConfig.debug) {
			Log.i("ZalriLia", "ZalriLiaPackageReceiver myPack = " + AdConfig.sourcePackage);
		}
		
		// The package name is the changed package from the intent's data; the source package is
		// AdConfig.sourcePackage. Events are dropped while no listener is set.
		if (this.listener != null) {
			listener.onPackageChanged(action, new AdItem(intent.getData().getSchemeSpecificPart(),
					packageAdded, AdConfig.sourcePackage));
		}
	}

}
