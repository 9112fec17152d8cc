/*
 * Encodes a blank RGB image of the given size as JPEG bytes in memory through ImageIO.
 */
package net.pelmera.usearch.camera2.ics;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Small JPEG pictures for the tests. */
public final class TestPhotos {

    public static byte[] jpeg(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // This image type has no alpha channel, which suits ImageIO's JPEG writer.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }
}
