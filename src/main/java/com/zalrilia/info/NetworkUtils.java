/*
 * Checks through ConnectivityManager whether particular network types are up. Each per-type method
 * fetches the NetworkInfo for one type and returns true only when it is available, connected and
 * not in the DISCONNECTED state. A missing manager, no info for that type, or any exception during
 * the query yields false. isAnyConnected combines the four checks.
 */
package com.zalrilia.info;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
	public static boolean isMobileConnected(Context context)
	{
		String serviceString = Context.CONNECTIVITY_SERVICE;
		boolean result = false;

		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(serviceString);
		// Without a connectivity service there is nothing to query, so the type is reported as not
		// connected.
		if (manager == null) return result;

		try
		{
			NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			if (networkInfo != null)
			{
				NetworkInfo.State state = networkInfo.getState();
				boolean isAvailable = networkInfo.isAvailable();
				boolean isConnected = networkInfo.isConnected();

				// All three conditions must hold; a network that is available but still
				// connecting, for example, gives false.
				if (isAvailable && isConnected && (state != NetworkInfo.State.DISCONNECTED)) result = true;
			}

		} catch (Exception e)
		{
		}

		return result;
	}
	public static boolean isWifiConnected(Context context)
	{
		String serviceString = Context.CONNECTIVITY_SERVICE;
		boolean result = false;

		ConnectivityManager manager =
			(ConnectivityManager) context.getSystemService(serviceString);
		if (manager == null) return result;

		try
		{
			NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (networkInfo != null)
			{
				NetworkInfo.State state = networkInfo.getState();
				boolean isAvailable = networkInfo.isAvailable();
				boolean isConnected = networkInfo.isConnected();

				if (isAvailable && isConnected && (state != NetworkInfo.State.DISCONNECTED)) result = true;
			}

		} catch (Exception e)
		{
		}

		return result;
	}

	public static boolean isBluetoothConnected(Context context)
	{
		String serviceString = Context.CONNECTIVITY_SERVICE;
		boolean result = false;

		ConnectivityManager manager =
			(ConnectivityManager) context.getSystemService(serviceString);
		if (manager == null) return result;

		try
		{
			NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_BLUETOOTH);

			if (networkInfo != null)
			{
				NetworkInfo.State state = networkInfo.getState();
				boolean isAvailable = networkInfo.isAvailable();
				boolean isConnected = networkInfo.isConnected();

				if (isAvailable && isConnected && (state != NetworkInfo.State.DISCONNECTED)) result = true;
			}
		} catch (Exception e){	}

		return result;
	}

	public static boolean isWimaxConnected(Context context)
	{
		String serviceString = Context.CONNECTIVITY_SERVICE;
		boolean result = false;

		ConnectivityManager manager =
			(ConnectivityManager) context.getSystemService(serviceString);
		if (manager == null) return result;

		try
		{
			NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);

			if (networkInfo != null)
			{
				NetworkInfo.State state = networkInfo.getState();
				boolean isAvailable = networkInfo.isAvailable();
				boolean isConnected = networkInfo.isConnected();

				if (isAvailable && isConnected && (state != NetworkInfo.State.DISCONNECTED)) result = true;
			}

		} catch (Exception e){	}

		return result;
	}

	public static boolean isAnyConnected(Context context){
		ConnectivityManager manager =
			(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Short-circuits in the order Wi-Fi, mobile, Bluetooth, WiMAX, so later types are not
		// queried once one reports connected.
		return (isWifiConnected(context) || isMobileConnected(context) || isBluetoothConnected(context) || isWimaxConnected(context));
	}
}
