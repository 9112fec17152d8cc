package net.pelmera.usearch.camera2.ics;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.pelmera.usearch.camera2.ics.exif.ExifInterface;

public class Storage {
    private static final String TAG = "Storage";
    private static final String JPEG_POSTFIX = ".jpg";

    /**
     * Saves a JPEG picture with its EXIF data in a directory.
     *
     * @param directory the directory of the picture, or null if there is none
     * @param jpeg the JPEG bytes
     * @param exif the EXIF data of the picture
     * @param title the beginning of the file name
     * @return the path of the saved picture, or null if it could not be saved
     */
    public static String addImage(String directory, byte[] jpeg, ExifInterface exif, String title) {
        if (directory == null) return null;
        // The name is the title plus local time to the millisecond. Locale.US keeps the digits
        // ASCII whatever the device locale.
        String name = title + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        String path = new File(directory, name + JPEG_POSTFIX).getPath();
        try {
            // writeExif writes the JPEG bytes to this path. A write failure is reported as a null
            // path, just like a missing directory.
            exif.writeExif(jpeg, path);
        } catch (IOException e) {
            Log.e(TAG, "Failed to write data", e);
            return null;
        }
        Log.d(TAG, "addImage(): path => " + path + ", length => " + jpeg.length);
        return path;
    }

    /**
     * The directory of the pictures taken by the app, or null if external storage is unavailable.
     */
    public static String getCameraDirectory(Context context) {
        // The app's own pictures directory on external storage; this is null when that storage is
        // unavailable.
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return directory == null ? null : directory.getPath();
    }

    /**
     * The directory of the files that keep the app's state.
     */
    public static File getStateDirectory(Context context) {
        // Internal storage, private to the app.
        return context.getFilesDir();
    }
}
