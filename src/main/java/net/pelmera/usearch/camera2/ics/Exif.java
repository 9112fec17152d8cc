package net.pelmera.usearch.camera2.ics;

import android.util.Log;

import java.io.IOException;

import net.pelmera.usearch.camera2.ics.exif.ExifInterface;

public class Exif {
    private static final String TAG = "CameraExif";

    /**
     * Returns the EXIF data of a JPEG picture (empty if it cannot be read).
     */
    public static ExifInterface getExif(byte[] jpegData) {
        ExifInterface exif = new ExifInterface();
        try {
            exif.readExif(jpegData);
        } catch (IOException e) {
            Log.w(TAG, "Failed to read EXIF data", e);
        }
        return exif;
    }
}
