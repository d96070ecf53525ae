/*
 * Writes a bitmap as a JPEG at quality 100 under the external storage root and records where it
 * went in static fields. Those fields are set before the write is tried, so they hold the last
 * requested location even when saving failed.
 */
package com.obsavia.pocketkorea.util;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageSaver {

    public static String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static String currentFolder = "";
    public static String currentPath   = "";

    public static void saveBitmap(Bitmap bitmap, String folder, String filename) {
        currentFolder = folder;
        currentPath = storageRoot + "/" + folder + "/";

        try {
            File dir = new File(currentPath);
            if (!dir.isDirectory()) {
                dir.mkdir();
            }

            FileOutputStream fos = new FileOutputStream(currentPath + filename);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            // Failures are only logged, so callers get no sign that the file was not written.
            Log.e("FileNotFoundException", e.getMessage());
        } catch (IOException e) {
            Log.e("IOException", e.getMessage());
        }
    }
}
