package net.pelmera.usearch.camera2.ics.exif;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The EXIF data of a JPEG picture.
 */
public class ExifInterface {
    /**
     * This stays null until readExif succeeds. writeExif does not use it.
     */
    private android.media.ExifInterface mExif;

    /**
     * Reads the EXIF data of a JPEG picture.
     *
     * @param jpeg the JPEG bytes
     * @throws IOException if the EXIF data cannot be read
     */
    public void readExif(byte[] jpeg) throws IOException {
        mExif = new android.media.ExifInterface(new ByteArrayInputStream(jpeg));
    }

    /**
     * Writes a JPEG picture with the EXIF data read from it to a file.
     *
     * @param jpeg the JPEG bytes that this EXIF data was read from
     * @param path the file to write
     * @throws IOException if the file cannot be written
     */
    public void writeExif(byte[] jpeg, String path) throws IOException {
        // the bytes still hold their EXIF segment: they are written as they are
        OutputStream out = new FileOutputStream(path);
        // The finally block closes the file even when the write throws.
        try {
            out.write(jpeg);
        } finally {
            out.close();
        }
    }
}
