/*
 * Sends JSON POST requests to one of two ad hosts and turns the ad list reply into AdInfo objects.
 * startInfoRequest works on a new thread and fills AdArchive with empty section lists. Through a
 * main-looper Handler it posts onRequestStart, then either onInfoList or onError, and in both
 * cases onRequestEnd. Clicks and impressions go through report, which sends on its own thread,
 * never calls the listener and only logs failures. debugMode picks the host when each request is
 * sent, so it also applies to an existing manager.
 */
package com.zalrilia.info;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalrilia.archive.AdArchive;
import com.zalrilia.model.AdInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

/**
 * Talks to the ad server: fetches the ad list and reports impressions and clicks. Requests run on
 * their own thread; the listener is called on the main thread.
 */
public class AdServerManager {

	private static final String LIVE_HOST = "https://ad.example";
	private static final String TEST_HOST = "https://adtest.example";

	private Context context;
	private boolean debugMode = false;
	private boolean logEnabled = false;
	private RequestListener listener;
	/**
	 * Bound to the main looper, so every listener call runs on the UI thread in the order it was
	 * posted.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public AdServerManager(Context context) {
		this.context = context;
	}

	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}

	public void setLogEnabled(boolean logEnabled) {
		this.logEnabled = logEnabled;
	}

	public void setListener(RequestListener listener) {
		this.listener = listener;
	}

	/**
	 * Asks for the ad list of this app in this store. Every kind and pad number present gets an
	 * empty list in AdArchive before onInfoList, so the caller can file the ads into them.
	 */
	public void startInfoRequest(final MarketStore.Store store, final String packageName, boolean z) {
		// The listener is captured once, so a later setListener does not redirect this request's
		// callbacks; with a null listener every callback does nothing.
		final RequestListener target = listener;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Posted through the same handler before the network call starts, so
				// onRequestStart always runs before the result callbacks.
				deliverStart(target);
				try {
					JSONObject request = new JSONObject();
					request.put("store", String.valueOf(store));
					request.put("package", packageName);
					JSONObject reply = new JSONObject(post("/ad/list", request));
					JSONArray ads = reply.getJSONArray("ads");
					final ArrayList<AdInfo> infoList = new ArrayList<AdInfo>();
					AdArchive archive = AdArchive.getInstance(context);
					for (int i = 0; i < ads.length(); i++) {
						AdInfo info = new AdInfo(ads.getJSONObject(i));
						infoList.add(info);
						// Both keys share AdArchive's section names: an ad with kind 2 and padNum
						// 5 creates sections "2" and "5", and a kind and a padNum with the same
						// number share one list.
						putEmptyList(archive, Integer.toString(info.getKind()));
						putEmptyList(archive, Integer.toString(info.getPadNum()));
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (target != null) {
								target.onInfoList(infoList);
								target.onRequestEnd();
							}
						}
					});
				} catch (final Exception e) {
					log("ad list request failed: " + e);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (target != null) {
								// String.valueOf turns a missing exception message into the text
								// "null" instead of passing null to the listener.
								target.onError(String.valueOf(e.getMessage()));
								target.onRequestEnd();
							}
						}
					});
				}
			}
		}).start();
	}

	public void sendClick(int adId, int index) {
		report("/ad/click", adId, index);
	}

	/**
	 * Reports that the ad was shown.
	 */
	public void sendInfoRequest(int adId, int index) {
		report("/ad/impression", adId, index);
	}

	private void putEmptyList(AdArchive archive, String section) {
		// Adds a list only when the section has none, so lists that earlier requests already
		// filled are kept.
		if (archive.getAdList(section) == null) {
			archive.putAdList(section, new ArrayList<AdInfo>());
		}
	}

	private void deliverStart(final RequestListener target) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (target != null) target.onRequestStart();
			}
		});
	}

	private void report(final String path, final int adId, final int index) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject request = new JSONObject();
					request.put("adId", adId);
					request.put("index", index);
					post(path, request);
				} catch (Exception e) {
					log("report failed: " + e);
				}
			}
		}).start();
	}

	private String post(String path, JSONObject body) throws Exception {
		URL url = new URL((debugMode ? TEST_HOST : LIVE_HOST) + path);
		HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		// Connecting and reading each time out after 15 seconds, and the timeout comes back to the
		// caller as an exception.
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		OutputStream os = conn.getOutputStream();
		os.write(body.toString().getBytes("UTF-8"));
		os.close();
		// Any status other than 200 becomes an exception with a message such as "HTTP 404", which
		// startInfoRequest hands to onError.
		if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK) {
			throw new Exception("HTTP " + conn.getResponseCode());
		}
		InputStream is = conn.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = is.read(buffer)) != -1) {
			bytes.write(buffer, 0, count);
		}
		is.close();
		// The whole body is buffered before it is decoded as UTF-8, so a multi-byte character
		// split across two 4096-byte reads stays intact.
		return bytes.toString("UTF-8");
	}

	private void log(String message) {
		if (logEnabled || AdConfig.debug) {
			Log.i("ZalriLia", message);
		}
	}

	public interface RequestListener {
		void onRequestStart();

		void onInfo(AdInfo info);

		void onError(String message);

		void onInfoList(ArrayList<AdInfo> infoList);

		void onRequestEnd();

		void onServiceEvent(String event);
	}
}
