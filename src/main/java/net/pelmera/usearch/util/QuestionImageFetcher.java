package net.pelmera.usearch.util;

import android.content.Context;
import android.graphics.Bitmap;

public class QuestionImageFetcher extends ImageFetcher {
    private static final String TAG = "QuestionImageFetcher";

    /**
     * Both constructors call initDiskCacheInternal() only after super() has run, as Java requires.
     */
    public QuestionImageFetcher(Context context, int imageWidth, int imageHeight) {
        super(context, imageWidth, imageHeight);
        initDiskCacheInternal();
    }

    public QuestionImageFetcher(Context context, int imageSize) {
        super(context, imageSize);
        initDiskCacheInternal();
    }

    /**
     * Clears the last error and loads the bitmap for the given URL.
     *
     * @param url The URL of the image
     * @return The loaded bitmap
     */
    public Bitmap fetchImage(String url) {
        // Clearing first means getError() never reports an error left over from an earlier fetch.
        mError = null;
        return processBitmap(url);
    }

    /**
     * Clears the last error and loads the raw image bytes for the given URL.
     *
     * @param url The URL of the image
     * @return The loaded data
     */
    public byte[] fetchRawImage(String url) {
        mError = null;
        return processByteArray(url);
    }

    /**
     * Null unless a failure was stored after the latest fetch began.
     */
    public Exception getError() {
        return mError;
    }
}
