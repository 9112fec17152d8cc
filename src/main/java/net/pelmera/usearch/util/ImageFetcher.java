/*
 * Fetches images by URL through a disk cache in an http folder under the app cache directory,
 * naming each cached file by the MD5 hash of its URL. initDiskCacheInternal must run before
 * processByteArray so the cache folder is set. processByteArray downloads a file only when it is
 * not cached and then reads the cached bytes. processBitmap decodes those bytes, sampled down
 * toward the size given at construction. Failures are logged and kept in mError, and null is
 * returned.
 */
package net.pelmera.usearch.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Downloads images over HTTP and keeps them in a disk cache.
 */
public class ImageFetcher {
    private static final String TAG = "ImageFetcher";
    private static final String HTTP_CACHE_DIR = "http";
    private static final int IO_BUFFER_SIZE = 8 * 1024;

    private Context mContext;
    private int mImageWidth;
    private int mImageHeight;
    protected Exception mError;
    private File mHttpCacheDir;

    public ImageFetcher(Context context, int imageWidth, int imageHeight) {
        // The application context is kept, so a fetcher does not hold on to an activity.
        mContext = context.getApplicationContext();
        mImageWidth = imageWidth;
        mImageHeight = imageHeight;
    }

    public ImageFetcher(Context context, int imageSize) {
        this(context, imageSize, imageSize);
    }

    protected void initDiskCacheInternal() {
        mHttpCacheDir = new File(mContext.getCacheDir(), HTTP_CACHE_DIR);
        mHttpCacheDir.mkdirs();
    }

    /**
     * Loads the image at a URL, sampled down to the requested size; on failure keeps the error in mError.
     *
     * @return the bitmap, or null
     */
    protected Bitmap processBitmap(String url) {
        byte[] data = processByteArray(url);
        if (data == null) return null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = 1;
        // Doubles the sample size while both halved dimensions still reach the target. For
        // example, a 4000x3000 image with a 500x500 target goes 1, 2, 4 and stops at 4, since
        // 4000/8 = 500 but 3000/8 = 375, so it decodes at 1000x750.
        while (options.outWidth / (options.inSampleSize * 2) >= mImageWidth
                && options.outHeight / (options.inSampleSize * 2) >= mImageHeight) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Loads the bytes at a URL, from the disk cache or else over HTTP; on failure keeps the error in mError.
     *
     * @return the bytes, or null
     */
    protected byte[] processByteArray(String url) {
        File file = new File(mHttpCacheDir, hashKeyForDisk(url));
        try {
            if (!file.exists()) {
                // The download goes to a .tmp file that is renamed to the cache name only after
                // the copy finishes, so an interrupted download never looks cached.
                File tmp = new File(mHttpCacheDir, file.getName() + ".tmp");
                downloadUrlToFile(url, tmp);
                tmp.renameTo(file);
            }
            return readFile(file);
        } catch (IOException e) {
            Log.e(TAG, "processByteArray(): url => " + url + ", e.getMessage() => " + e.getMessage(), e);
            mError = e;
            return null;
        }
    }

    private static void downloadUrlToFile(String urlString, File file) throws IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
        try {
            // Any status other than 200 throws an IOException carrying the code, the message and
            // the URL, which processByteArray logs and keeps in mError.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage()
                        + ": " + urlString);
            }
            InputStream in = urlConnection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                copy(in, out);
            } finally {
                // The file stream is closed in the finally, so a failed copy does not leave the
                // temporary file open.
                out.close();
                in.close();
            }
        } finally {
            urlConnection.disconnect();
        }
    }

    private static byte[] readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            copy(in, out);
        } finally {
            in.close();
        }
        // The whole file is held in memory as one array.
        return out.toByteArray();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[IO_BUFFER_SIZE];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * A file name for a URL: the hex MD5 of the URL.
     */
    private static String hashKeyForDisk(String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // BigInteger drops leading zero digits, and %032x pads them back, so every name is 32
            // hex characters.
            return String.format("%032x", new BigInteger(1, digest.digest(key.getBytes())));
        } catch (NoSuchAlgorithmException e) {
            // Falls back to the decimal String hashCode of the URL as the file name.
            return String.valueOf(key.hashCode());
        }
    }
}
