/*
 * Downloads an ad image on a background thread, saves it as a file in the directory given by the
 * DeviceHelper passed to setStorage, decodes it, and stores the resulting BitmapDrawable in the
 * shared AdArchive cache under the file name taken from the URL. Callers set the listener and the
 * storage before calling downloadImage, because the worker reads storage.getAdImageDir() without a
 * null check. onStart is posted to the main looper, while onSuccess and onError are called
 * directly on the download thread. The volatile downloading flag turns a second downloadImage call
 * into a no-op while a download is running.
 */
package com.zalrilia.info;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.util.Log;

import com.zalrilia.archive.AdArchive;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class AdImageLoader {

	/**
	 * Progress callbacks for one download; onSuccess receives the file name that the image was
	 * cached under in AdArchive.
	 */
	public interface ImageCallback {
		void onStart();
		void onSuccess(String imageName);
		void onError(String msg);
	}

	/**
	 * When true, resolveSize uses the screen-derived size instead of the 310x359 default;
	 * addAdImage clears it after a successful decode.
	 */
	private boolean sizeFromScreen;
	private float imageWidth;
	private float imageHeight;
	/**
	 * Volatile because the calling thread reads it in downloadImage while the worker thread writes
	 * it.
	 */
	private volatile boolean downloading = false;
	private DeviceHelper storage;
	private AdArchive imageCache;
	private ImageCallback listener;
	private Activity activity;
	private Context context;

	public AdImageLoader(Context c) {
		context = c;
		imageCache = AdArchive.getInstance(c);
		// activity is kept only when the context is an Activity. onStart is posted through the main
		// looper, so any context works.
		if(c != null && c instanceof Activity) {
			activity = (Activity) c;
		}
	}

	/**
	 * Sets the fallback target size used when the stored file's real bounds cannot be read:
	 * 310x359, or the virtual screen width and banner height when sizeFromScreen is set.
	 */
	private void resolveSize() {
		imageWidth = 310;
		imageHeight = 359;
		if(sizeFromScreen) {
			imageWidth = DeviceHelper.getVirtualWidth();
			imageHeight = DeviceHelper.getBannerHeight(true);
		}
	}

	/**
	 * Works out a target size, decodes the file to at most that size and caches it. The fallback
	 * size is multiplied by AdConfig.scale. With scale left at 0 the product is 0, so it becomes
	 * 720x720. The file's own bounds replace the fallback whenever both are nonzero. A failed
	 * decode is thrown as an IOException so the caller takes its error path.
	 */
	private void addAdImage(File imgFile, String finalImageName) throws IOException {
		Bitmap iBitmap;
		if(AdConfig.debug){
			Log.i("AdKit","addAdImage is call finaName = "+finalImageName);	
		}
		resolveSize();

		try {
			imageWidth = imageWidth*AdConfig.scale;
			imageHeight = imageHeight*AdConfig.scale;
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		if(imageWidth<=0){

			imageWidth =720;
		}
		if(imageHeight<=0){

			imageHeight =720;
		}

		// Prefer the real size of the stored image when it can be read
		int widthP = 0;
		int heightP = 0;
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// Bounds-only decode reads the image header for the width and height without
			// allocating pixel memory.
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imgFile.getAbsolutePath(), opt);
			widthP = opt.outWidth;
			heightP = opt.outHeight;
			Log.i("AdKit","실제 사이즈 알아보려고 imageWidth= "+widthP+" imageHeight = " +heightP);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// For example, a stored 640x100 image yields a 640x100 target whatever the scale, so the
		// fallback only matters when the bounds read fails.
		if(widthP!=0 && heightP!=0){
			imageWidth = widthP;
			imageHeight = heightP;
		}
		iBitmap = DeviceHelper.decodeSampledBitmap(imgFile,
				(int) imageWidth, (int) imageHeight);
		if (iBitmap == null) {
			throw new IOException();
		} else {
			BitmapDrawable drawable = new BitmapDrawable(context.getResources(), iBitmap);
			if (imageCache != null) {
				try {
					imageCache.putImage(finalImageName, drawable);
					if(AdConfig.debug){
						Log.i("AdKit","addAdImage putADImage finaName = "+finalImageName+" drawable = "+drawable);	
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Resets the flag so later images go back to the default size unless it is set again.
			if(sizeFromScreen) sizeFromScreen = false;
		}
	}

	public void setListener(ImageCallback listener) {
		this.listener = listener;
	}

	public void setStorage(DeviceHelper storage) {
		this.storage = storage;
	}

	/**
	 * Returns at once, with no callback, for a null or blank URL or while another download is
	 * still running; otherwise starts a worker thread that reports through the listener.
	 */
	public void downloadImage(final String downloadUrl) {
		if (downloadUrl == null || (downloadUrl != null && downloadUrl.trim().equals(""))) {
			if(AdConfig.debug){
				Log.i("AdKit","urlStr is null");	
			}
			return;
		}
		if(downloading) return;
		Runnable runnable = new Runnable() {
			File file = null;
			String imageFileName = null;
			@Override
			public void run() {
				if(AdConfig.debug){
					Log.i("AdKit","downloadImage Thread is Start");	
				}
				// The main looper serves any context, an Activity or not.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if(listener != null)
							listener.onStart();
					}
				});
				if(AdConfig.debug){
					Log.i("AdKit","downloadImage download URL = "+downloadUrl);
				}
				// The file name is the text after the last slash, so a URL without one cannot name
				// a file.
				if(!downloadUrl.contains("/")){
					downloading = false;
					String msg = "downloadImage url 확인... url = " +downloadUrl;
					if(listener != null) listener.onError(msg);
					return;
				}
				try{
					// For example, ".../banner/a.png" gives "a.png", which is both the file name
					// on disk and the cache key.
					imageFileName = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1, downloadUrl.length());
					if(AdConfig.debug){
						Log.i("AdKit","downloadImage ImageFileName = "+imageFileName);
					}
				} catch(Exception e){
					downloading = false;
					e.printStackTrace();
					if(listener != null)
						listener.onError("download imageFileName 가져오기 실패");
					return;
				}
				file = new File(storage.getAdImageDir(), imageFileName);
				// Reuse an already downloaded image when possible
				if (file != null && file.exists() && file.length() > 0) {
					try {
						addAdImage(file, imageFileName);
						if (listener != null)
							listener.onSuccess(imageFileName);
						downloading = false;
						if(AdConfig.debug){
							Log.i("AdKit","이미지가 존재하여 addAdImage");
						}
						return;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				URL url = null;
				try {
					url = new URL(downloadUrl);
				} catch (MalformedURLException e2) {
					e2.printStackTrace();
					downloading = false;
					String errormsg = e2.getMessage();
					if(listener != null) listener.onError(errormsg);
					if(AdConfig.debug){
						Log.i("AdKit","downloadImage MalformedURLException e = "+errormsg);	
					}
					return;
				}
				if(url == null){
					if(AdConfig.debug){
						Log.i("AdKit","downloadImage url is null");	
					}
					downloading = false;
					if(listener != null) listener.onError("downloadImage url is null");
					if(AdConfig.debug){
						Log.i("AdKit","downloadImage url is null");	
					}
					return;
				}
				HttpURLConnection httpURLConnection = null;
				try {
					httpURLConnection = (HttpURLConnection) url.openConnection();
				}catch (IOException e2) {
					e2.printStackTrace();
					downloading = false;
					String errormsg = e2.getMessage();
					if(listener != null)listener.onError(errormsg);
					if(AdConfig.debug){
						Log.i("AdKit","downloadImage httpURLConnection e = "+errormsg);	
					}
					return;
				}
				if(httpURLConnection == null) {
					if(AdConfig.debug){
						Log.i("AdKit","downloadImage httpURLConnection is null");	
					}
					downloading = false;
					if(listener != null) listener.onError("downloadImage httpURLConnection is null");
					return;
				}
				// Both the connect and read waits are limited to 20 seconds; a timeout surfaces as
				// an IOException in the blocks below.
				httpURLConnection.setConnectTimeout(20000);
				httpURLConnection.setReadTimeout(20000);
				int resCode = 0;
				try {
					// Sends the request and blocks until the status line arrives.
					resCode = httpURLConnection.getResponseCode();
					String contetEnco = httpURLConnection.getContentEncoding();

					if(AdConfig.debug){
						Log.i("AdKit","downloadImage responseCode"+resCode+" encording = "+contetEnco);	
					}
				} catch (IOException e1) {
					e1.printStackTrace();
					downloading = false;
					if(AdConfig.debug){
						Log.i("AdKit","downloadImage getResponseCode error");	
					}
					if(listener != null) listener.onError("downloadImage getResponseCode error");
					return;
				}
				if(resCode == 0){
					if(AdConfig.debug){
						Log.i("AdKit","downloadImage responseCode is 0");	
					}
					downloading = false;
					if(listener != null) listener.onError("downloadImage responseCode is 0");
					if(AdConfig.debug){
						Log.i("AdKit","downloadImage Thread is END e="+"downloadImage responseCode is 0");	
					}
					return;
				}
				// On HTTP 200 the body is streamed into the file, then decoded and cached; a copy
				// or decode failure reports "errormsg = " plus the exception message.
				if (resCode == HttpURLConnection.HTTP_OK) {
					if(AdConfig.debug){
						Log.i("AdKit","downloadImage HttpURLConnection.HTTP_OK");	
					}
					InputStream inputStream = null;
					FileOutputStream fos = null;
					try {
						inputStream = httpURLConnection.getInputStream();
						fos = new FileOutputStream(file);
						// 1 MiB chunk buffer; a larger image simply takes more loop passes.
						final int BUFFER_SIZE = 1024 * 1024;
						byte[] buffer = new byte[BUFFER_SIZE];

						while (true) {
							int readBufferLength = 0;
							readBufferLength = inputStream.read(buffer);
							// read returns -1 only at end of stream, which ends the copy.
							if(readBufferLength > -1){
								fos.write(buffer, 0, readBufferLength);
							}else break;
						}
						addAdImage(file, imageFileName);
						if(AdConfig.debug){
							Log.i("AdKit","이미지 다운로드 후 addAdImage");	
						}
						if(listener != null) listener.onSuccess(imageFileName);
						if(AdConfig.debug){
							Log.i("AdKit","downloadImage 다운로드 완료?!!!");
						}
					} catch (IOException e2) {
						e2.printStackTrace();
						String errormsg = e2.getMessage();
						if(AdConfig.debug){
							Log.e("AdKit","downloadImage downloading error = "+errormsg);
						}
						if(listener != null) listener.onError("errormsg = "+errormsg);
					} finally{
						if(inputStream != null)	try {
							inputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						if(fos != null) try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						if(fos != null)try {
							fos.flush();
						} catch (IOException e) {
							e.printStackTrace();
						}
						if(httpURLConnection != null) try {
							httpURLConnection.disconnect();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}	
				}else {
					// Any other status is reported before the error body is read, for example
					// "errorcode = 404".
					if(listener != null) listener.onError("errorcode = "+resCode);
					if(AdConfig.debug){
						Log.e("AdKit","downloadImage responseCode = "+resCode);
					}
					InputStream errorStream = httpURLConnection.getErrorStream();
					String str = null;
					// The error body lines are joined after an "Error:" prefix without separators
					// and are only logged in debug mode.
					SpannableStringBuilder sb = new SpannableStringBuilder("Error:");  
					if (errorStream != null) {
						BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream));   
						try {
							while ((str = reader.readLine()) != null) {
								sb.append(str);
								if(AdConfig.debug) {
									Log.i("AdKit","downloadImage readLine = "+str);
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if(AdConfig.debug) {
						Log.i("AdKit","downloadImage errorStream = "+sb.toString());
					}
					httpURLConnection.disconnect();
				}
				// Clears the flag so the next downloadImage call can start a new worker.
				downloading = false;
				if(AdConfig.debug){
					Log.i("AdKit","downloadImage Thread is ENDED");
				}
			}
		};
		Thread th = new Thread(runnable);
		// Set on the caller's thread before the worker starts, so an immediate second call already
		// sees it and returns.
		downloading = true;
		th.start();
	}
}
