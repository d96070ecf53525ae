/*
 * Most helpers are static and read the display metrics, the screen configuration, the package
 * manager or the calendar. The one instance method uses the stored context to find the cache
 * folder for ad images, and decodeSampledBitmap loads images from it no larger than the views
 * need.
 */
package com.zalrilia.info;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.File;
import java.util.Calendar;

/**
 * Device facts for the ad views: ids, today's date, screen sizes, installed packages, image
 * decoding and the folder the ad images are kept in.
 */
public class DeviceHelper {

	private Context context;

	public DeviceHelper(Context context) {
		this.context = context;
	}

	public static int nextId() {
		// generateViewId hands out ids that do not collide with the ids of layout resources.
		return View.generateViewId();
	}

	/**
	 * Today as yyyyMMdd, e.g. 20261215.
	 */
	public static int getTodayDate() {
		Calendar calendar = Calendar.getInstance();
		// Calendar.MONTH counts from 0, hence the +1, and packing the date as year*10000 +
		// month*100 + day lets dates compare as plain ints.
		return calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100
				+ calendar.get(Calendar.DAY_OF_MONTH);
	}

	public static boolean isTablet(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// Large and xlarge layouts both count as tablets, because the size values rise with the
		// screen size.
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Height in pixels of a 16:2 banner across the screen in the given orientation.
	 */
	public static float getBannerHeight(boolean portrait) {
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
		int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
		// Example: on a 1080x1920 screen, portrait gives 1080*2/16 = 135 and landscape gives
		// 1920*2/16 = 240, whatever the current rotation is.
		return (portrait ? shortSide : longSide) * 2f / 16f;
	}

	/**
	 * Screen width in density-independent pixels.
	 */
	public static int getVirtualWidth() {
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		// Example: 1080 pixels at density 3.0 gives 360.
		return (int) (metrics.widthPixels / metrics.density);
	}

	public static boolean isPackageInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reads the bounds first and decodes with the largest power-of-two sample size that keeps the
	 * image at least width x height. Null on failure.
	 */
	public static Bitmap decodeSampledBitmap(File file, int width, int height) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			int sampleSize = 1;
			if (width > 0 && height > 0) {
				// Example: a 4000x3000 image for a 1000x750 target doubles the sample size to 2,
				// then to 4, and stops because 4000/8 = 500 is below 1000, so the image decodes at
				// 1000x750; a zero or negative target keeps a sample size of 1.
				while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
					sampleSize *= 2;
				}
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;
			return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The folder the downloaded ad images are kept in, made when needed.
	 */
	public File getAdImageDir() {
		File dir = new File(context.getCacheDir(), "zalrilia");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}
