package net.pelmera.usearch.camera2.ics.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class CameraUtil {
    private static final String TAG = "CameraUtil";

    /**
     * Decodes a picture file, keeping one pixel out of factor in each direction.
     *
     * @return the bitmap, or null if the file cannot be decoded
     */
    public static Bitmap downSample(String filePath, int factor) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A factor of 4 turns a 4000x3000 file into 1000x750. The decoder may round the factor to
        // a power of two, and values below 1 act as 1.
        options.inSampleSize = factor;
        return BitmapFactory.decodeFile(filePath, options);
    }
}
